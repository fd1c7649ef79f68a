/*
 * Shows usage records of an authorization, one row per DataBean: the sealed file's name, the
 * sealing time and the name of the person who sealed, the last two each behind a fixed label. Rows
 * are recycled through a ViewHolder kept as the view's tag, so every field is rewritten on each
 * bind.
 */
package com.wk.mobilesignaar.adapter.SignatureManage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.bean.AuthorizationUseBean;

import java.util.List;

public class AuthorizationUseAdapter extends BaseAdapter {

    private Context context;
    private List<AuthorizationUseBean.DataBean> list;

    public AuthorizationUseAdapter(Context context, List<AuthorizationUseBean.DataBean> list) {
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
     * Holds a row's three text views so recycled rows skip the lookups.
     */
    static final class ViewHolder {
        TextView tvFileName;
        TextView tvName;
        TextView tvTime;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_authorization_use, null);
            viewHolder = new ViewHolder();
            viewHolder.tvFileName = (TextView) convertView.findViewById(R.id.tv_item_authorization_use_file_name);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_authorization_use_time);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_item_authorization_use_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvFileName.setText(list.get(position).getSealFileName());
        // The label and value are joined by string concatenation, so a null date shows as the text
        // null after the label.
        viewHolder.tvTime.setText("盖章时间 " + list.get(position).getSealDate());
        viewHolder.tvName.setText("盖章人 " + list.get(position).getName());
        // When the name is null or empty, the sealer's line is hidden rather than showing the bare
        // label. The VISIBLE branch is needed because a recycled row may have been hidden by an
        // earlier item.
        if (TextUtils.isEmpty(list.get(position).getName())) {
            viewHolder.tvName.setVisibility(View.GONE);
        } else {
            viewHolder.tvName.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
