/*
 * Lists the user's seals, each with its picture decoded from bytes and a check box mirroring its
 * checked flag, and appends one extra cell after them for adding a seal or a signature.
 */
package com.wk.mobilesignaar.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.bean.SignatureBean;

import java.util.ArrayList;

/**
 * The own seals of the stamping screen, each with its check box, and last an "add" cell.
 */
public class SealLeftAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<SignatureBean> list;
    private final String userType;

    public SealLeftAdapter(Context context, ArrayList<SignatureBean> list, String userType) {
        this.context = context;
        this.list = list;
        this.userType = userType;
    }

    @Override
    public int getCount() {
        // One more than the number of seals: the last position is the add cell, and getItem
        // returns null for it.
        return list.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on each call, ignoring convertView, so the add cell's emptied
        // check box never ends up in a seal row.
        View view = LayoutInflater.from(context).inflate(R.layout.item_seal_list, null);
        ImageView image = view.findViewById(R.id.iv_item_seal_list);
        CheckBox box = view.findViewById(R.id.cb_item_seal_list);
        if (position < list.size()) {
            byte[] pic = list.get(position).getiSealParser().getSealPic();
            image.setImageBitmap(BitmapFactory.decodeByteArray(pic, 0, pic.length));
            box.setChecked(list.get(position).isChecked());
        } else {
            image.setImageResource(R.mipmap.ms_seal_add);
            box.setButtonDrawable(null);
            // userType "1" labels the cell 添加印章 (add seal); any other value, null included, gives
            // 添加签名 (add signature).
            box.setText("1".equals(userType) ? "添加印章" : "添加签名");
        }
        return view;
    }
}
