/*
 * Backs a list of PDF seals, one row per PDFSealModel, showing the seal picture decoded from its
 * byte data, its name, and a highlighted background when the entry is checked. getView inflates
 * item_seal_right only when no recycled view is passed in, and caches the child views in a
 * ViewHolder stored as the view's tag. The list is held by reference and not copied, so changes
 * the owner makes to entries or checked flags appear once the list is redrawn.
 */
package com.wk.mobilesignaar.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.bean.PDFSealModel;

import java.util.List;

public class SealRightAdapter extends BaseAdapter{

    private Context context;
    private List<PDFSealModel> list;

    public SealRightAdapter(Context context, List<PDFSealModel> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * 获取列表项的个数
     * @return 列表项的个数
     */
    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * 获取position指定的列表项
     * @param position 列表项的位置
     * @return 列表项的数据
     */
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * 获取列表项的ID
     * @param position 列表项的位置
     * @return 列表项的ID
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id shifts when entries are added or removed
        // before it.
        return position;
    }

    /*
     定义ViewHolder
      */
    class ViewHolder {
        LinearLayout linearLayout;
        ImageView imageView;
        TextView textView;
    }

    /*
     获取每个列表项的视图
     @param position 列表项的位置
     @param convertView 可在此基础上快速初始化视图项
     @param parent 列表项所属于的列表视图
     @return 每个列表项的视图
      */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available; otherwise the holder saved as its
        // tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_seal_right, null);
            viewHolder = new ViewHolder();
            viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_seal_right);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_item_seal_right);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.tv_item_seal_right);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The picture is decoded at full size from the seal's bytes on every bind, with no
        // downsampling.
        byte[] data = list.get(position).getIpdfSeal().getPictureData();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        viewHolder.imageView.setImageBitmap(bitmap);
        viewHolder.textView.setText(list.get(position).getIpdfSeal().getName());

        // Both branches set a color because a recycled row keeps the background of whatever row it
        // last showed.
        if (list.get(position).isChecked()) {
            viewHolder.linearLayout.setBackgroundColor(context.getResources().getColor(R.color.yellow_main));
        } else {
            viewHolder.linearLayout.setBackgroundColor(context.getResources().getColor(R.color.background_main));
        }
        return convertView;
    }
}
