/*
 * Lists authorized seals, one row per PDFSealModel, with the seal picture, a state label, the
 * company's seal name and the authorization's end date. Below API 21 the picture is downsampled
 * before decoding; on newer versions it is decoded at full size. The state label compares the
 * parsed authEnd date with the current time on each bind, so the same entry can show as active on
 * one bind and expired on a later one. Rows are recycled through a ViewHolder kept as the view's
 * tag.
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

import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.utils.BitmapManager;
import com.wk.mobilesignaar.utils.WKUtils;
import com.wk.mobilesignaar.utils.check.model.PDFSealModel;

import java.util.Date;
import java.util.List;

/**
 * 被授权印章 适配器
 */
public class BeAuthorizedSealAdapter extends BaseAdapter {

    private Context context;
    private List<PDFSealModel> list;

    public BeAuthorizedSealAdapter(Context context, List<PDFSealModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's four child views, which are looked up once when the row is inflated.
     */
    static final class ViewHolder {
        ImageView ivSeal;
        TextView tvState;
        TextView tvSealName;
        TextView tvEndTime;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_be_authorized_seal, null);
            viewHolder = new ViewHolder();
            viewHolder.ivSeal = (ImageView) convertView.findViewById(R.id.iv_item_be_authorized_seal_img);
            viewHolder.tvState = (TextView) convertView.findViewById(R.id.tv_item_be_authorized_seal_state);
            viewHolder.tvSealName = (TextView) convertView.findViewById(R.id.tv_item_be_authorized_seal_name);
            viewHolder.tvEndTime = (TextView) convertView.findViewById(R.id.tv_item_be_authorized_seal_end_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        byte[] data = list.get(position).getIpdfSeal().getPictureData();
        Bitmap bitmap;
        // Below API 21 the picture is decoded in two passes. The first pass uses
        // inJustDecodeBounds, so only the image size is read into opt and no pixels are allocated.
        // The second pass uses the inSampleSize that BitmapManager.computeSampleSize derives from
        // that size, -1 and the 128 * 128 limit. A sample size of 2, for example, keeps every
        // second pixel in each direction, which is a quarter of the pixels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //防止大图OOM
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            int size = BitmapManager.computeSampleSize(opt, -1, 128 * 128);
            opt.inSampleSize = size;
            // inJustDecodeBounds must be reset here; otherwise the second call would again read
            // only the size and return no bitmap.
            opt.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        } else {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        viewHolder.ivSeal.setImageBitmap(bitmap);

        // Any exception from reading or parsing authEnd is logged, and the state label is cleared
        // of text and background.
        try {
            Date date = WKUtils.GetDateString(list.get(position).getAuthEnd());

            // A date equal to or later than now counts as active; both sides are milliseconds
            // since the epoch.
            if (date.getTime() >= System.currentTimeMillis()) {
                viewHolder.tvState.setText("生效中");
                viewHolder.tvState.setBackgroundResource(R.mipmap.img_bg_green);
            } else {
                viewHolder.tvState.setText("已失效");
                viewHolder.tvState.setBackgroundResource(R.mipmap.img_bg_black);
            }
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            viewHolder.tvState.setText("");
            // Resource id 0 removes the background, so a recycled row shows no green or black
            // image left from an earlier item.
            viewHolder.tvState.setBackgroundResource(0);
        }

        // The name is the item's company name plus a fixed suffix. The end time shows the raw
        // authEnd string, not the parsed date.
        viewHolder.tvSealName.setText(list.get(position).getCompanyName() + "用章");
        viewHolder.tvEndTime.setText("有效期至 " + list.get(position).getAuthEnd());

        return convertView;
    }
}
