/*
 * Lists the user's own seals, one row per ISealParser. Each row shows the seal picture, an active
 * or invalid state from the seal's expiry time, its name, its creation time and a file count taken
 * from a parallel string array. Pictures are downsampled below API 21 and decoded at full size on
 * newer versions. Rows are recycled through a ViewHolder kept as the view's tag, so every field is
 * rewritten on each bind.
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

/**
 * 印章管理：自己的印章列表 适配器
 */
public class SealManageAdapter extends BaseAdapter {

    private Context context;
    private List<ISealParser> iSealParserList;
    /**
     * Parallel to iSealParserList: entry i is the file count shown for seal i. It must either be
     * empty, so that every row shows 0, or hold at least as many entries as the list.
     */
    private String[] count;

    public SealManageAdapter(Context context, List<ISealParser> iSealParserList, String[] count) {
        this.context = context;
        this.iSealParserList = iSealParserList;
        this.count = count;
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
        return position;
    }

    static final class ViewHolder {
        ImageView ivSeal;
        TextView tvState;
        TextView tvSealName;
        TextView tvStartTime;
        TextView tvFileNumber;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_seal_manage, null);
            viewHolder = new ViewHolder();
            viewHolder.ivSeal = (ImageView) convertView.findViewById(R.id.iv_item_seal_manage_img);
            viewHolder.tvState = (TextView) convertView.findViewById(R.id.tv_item_seal_manage_state);
            viewHolder.tvSealName = (TextView) convertView.findViewById(R.id.tv_item_seal_manage_seal_name);
            viewHolder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_item_seal_manage_start_time);
            viewHolder.tvFileNumber = (TextView) convertView.findViewById(R.id.tv_item_seal_manage_file_number);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        byte[] data = iSealParserList.get(position).getSealPic(); //防止大图加载OOM
        Bitmap bitmap;
        // Below API 21 the picture is decoded in two passes. The first, with inJustDecodeBounds,
        // only reads the size into opt. The second decodes using the inSampleSize that
        // BitmapManager.computeSampleSize derives from that size and the 128 * 128 limit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            int size = BitmapManager.computeSampleSize(opt, -1, 128 * 128);
            opt.inSampleSize = size;
            // The flag must be cleared, or the second decode would again return no bitmap.
            opt.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        } else {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        // Any exception from the expiry date is logged, and the state label is cleared of text
        // and background.
        try {
            // A null date also lands in the catch, because date.getTime() then throws a
            // NullPointerException.
            Date date = iSealParserList.get(position).getSealExpiryTime();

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
            viewHolder.tvState.setBackgroundResource(0);
        }

        // The bitmap decoded above is applied after the state check, whether or not that check
        // failed.
        viewHolder.ivSeal.setImageBitmap(bitmap);
        viewHolder.tvSealName.setText(iSealParserList.get(position).getSealName());

        // The issuer time is shown as the creation time, formatted by WKUtils.GetStringDate.
        Date date = iSealParserList.get(position).getIssuerTime();
        viewHolder.tvStartTime.setText("创建时间 " + WKUtils.GetStringDate(date));
        // With count = {"3", "0"} the first row shows 3 and the second shows 0; with an empty
        // array every row shows 0 whatever its position.
        viewHolder.tvFileNumber.setText(count.length == 0 ? "0" : count[position]);

        return convertView;
    }
}
