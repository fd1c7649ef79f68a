/*
 * Feeds a list view with one row per seal parser, showing the seal picture, whether the seal is
 * still in effect, its name and its issue time. getView inflates a row layout only when no
 * recycled view is supplied, and caches the row's four child views in a ViewHolder stored as the
 * view's tag. Every call rewrites all four views from the parser at that position, so a recycled
 * row never keeps a previous seal's content. The adapter reads the caller's list directly, so
 * getCount follows that list's current size.
 */
package com.wk.mobilesignaar.adapter.SignatureManage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasadex.seseal.ISealParser;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.utils.BitmapManager;
import com.wk.mobilesignaar.utils.WKUtils;

import java.util.Date;
import java.util.List;

public class SignatureAdapter extends BaseAdapter {
    private Context context;
    private List<ISealParser> iSealParserList;

    public SignatureAdapter(Context context, List<ISealParser> iSealParserList) {
        this.context = context;
        this.iSealParserList = iSealParserList;
    }

    @Override
    public int getCount() {
        return iSealParserList.size();
    }

    @Override
    public Object getItem(int position) {
        return iSealParserList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_signature, null);
            holder = new ViewHolder();
            holder.ivSignature = (ImageView) convertView.findViewById(R.id.iv_item_signature_img);
            holder.tvState = (TextView) convertView.findViewById(R.id.tv_item_signature_state);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_signature_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_signature_time);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        Bitmap bitmap;
        byte[] imageData = iSealParserList.get(position).getSealPic();
        // Below API 21 the picture is decoded twice: first with inJustDecodeBounds, so only its
        // width and height are read and no pixels are allocated, then with the inSampleSize chosen
        // from those bounds, which makes BitmapFactory decode at 1/n scale.
        if(Build.VERSION.SDK_INT < 21){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            options.inSampleSize = BitmapManager.computeSampleSize(options, -1,  128*128);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        }else{
            // From API 21 up, the full-size picture is decoded with no sampling.
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }
        holder.ivSignature.setImageBitmap(bitmap);

        // If reading the expiry time fails, the error is logged and the state view is cleared of
        // text and background.
        try {
            Date date = iSealParserList.get(position).getSealExpiryTime();
            // An expiry equal to the current millisecond still counts as in effect: with an expiry
            // of 1000 ms, a check at 999 or 1000 gives the green label and a check at 1001 gives
            // the black one.
            boolean isSignatureOK = date.getTime() >= System.currentTimeMillis();

            if(isSignatureOK){
                holder.tvState.setText("生效中");
                holder.tvState.setBackgroundResource(R.mipmap.img_bg_green);
            }else{
                holder.tvState.setText("已失效");
                holder.tvState.setBackgroundResource(R.mipmap.img_bg_black);
            }
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            holder.tvState.setText("");
            holder.tvState.setBackgroundResource(0);
        }

        holder.tvName.setText(iSealParserList.get(position).getSealName());

        // The issue time is formatted by WKUtils.GetStringDate and prefixed with the creation-time
        // label, and unlike the expiry time no exception here is caught.
        Date date2 = iSealParserList.get(position).getIssuerTime();
        String s = WKUtils.GetStringDate(date2);
        holder.tvTime.setText("创建时间 "+s);
        return convertView;
    }

    final static class ViewHolder{
        ImageView ivSignature;
        TextView tvState;
        TextView tvName;
        TextView tvTime;
    }
}
