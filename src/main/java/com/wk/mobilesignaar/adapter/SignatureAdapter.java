/*
 * Backs a list or grid of signatures, one cell per SignatureBean, showing the seal picture decoded
 * from its parser's bytes and a checkbox that mirrors the bean's checked flag. getView reuses
 * recycled cells through a ViewHolder kept in the view's tag.
 */
package com.wk.mobilesignaar.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.bean.SignatureBean;

import java.util.List;

public class SignatureAdapter extends BaseAdapter {

    private Context context;
    private List<SignatureBean> signatureBeanList;

    public SignatureAdapter(Context context, List<SignatureBean> iSealParserList) {
        this.context = context;
        this.signatureBeanList = iSealParserList;
    }

    @Override
    public int getCount() {
        return signatureBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        return signatureBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    static final class ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The layout is inflated and its child views looked up only when no recycled cell is
        // passed in; the holder is then attached as the tag for later reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_seal_list, null); //可以适配listview和gridview

            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_item_seal_list);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_item_seal_list);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        byte[] data = signatureBeanList.get(position).getiSealParser().getSealPic();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        viewHolder.imageView.setImageBitmap(bitmap);
        // The checkbox is set from the bean on every bind, because a recycled cell would otherwise
        // keep the previous row's state. It only displays the flag: no listener is attached here
        // to write a change back to the bean.
        viewHolder.checkBox.setChecked(signatureBeanList.get(position).isChecked());

        return convertView;
    }
}
