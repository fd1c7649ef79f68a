/*
 * Adapts one of two lists to rows of the file list, choosing which one from the "fileType"
 * preference in SPUtils, read on every call, so getCount, getItem and getView always agree as long
 * as that value does not change between them. When the value is "0" (also the default when unset),
 * rows come from the local file records; for any other value they come from the file-bank entries.
 * A selection mode switched by isLongClick adds a check icon and a grey background to selected
 * rows.
 */
package com.wk.mobilesign.adapter.File;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wk.mobilesign.R;
import com.wk.mobilesign.utils.WKUtils;
import com.wk.mobilesignaar.bean.FileBankListBean;
import com.wk.mobilesignaar.bean.LocalFileInfoBean;
import com.wk.mobilesignaar.utils.SPUtils;

import java.util.List;

public class FileAdapter extends BaseAdapter {

    private Context context;
    /**
     * Local file records, used only in mode "0"; list2 holds the file-bank entries used in every
     * other mode.
     */
    private List<LocalFileInfoBean> list;
    private List<FileBankListBean.DataBean> list2;
    /**
     * Selection mode flag; false until isLongClick(true) is called.
     */
    private boolean isLongClick;

    public FileAdapter(Context context, List<LocalFileInfoBean> list, List<FileBankListBean.DataBean> list2) {
        this.context = context;
        this.list = list;
        this.list2 = list2;
    }
    /**
     * Only stores the flag; rows already on screen change only when getView runs again, such as
     * after notifyDataSetChanged.
     */
    public void isLongClick(boolean isLongClick){
        this.isLongClick=isLongClick;
    }

    @Override
    public int getCount() {
        // In mode "0" the count is the size of list, otherwise the size of list2; getItem uses the
        // same test so positions map to the same list.
        if (SPUtils.getString("fileType", "0").equals("0")) {
            return list.size();
        }
        return list2.size();
    }

    @Override
    public Object getItem(int i) {
        if (SPUtils.getString("fileType", "0").equals("0")) {
            return list.get(i);
        }
        return list2.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_file, null);
            viewHolder = new ViewHolder();
            viewHolder.ivType1 = view.findViewById(R.id.iv_item_file_type1);
            viewHolder.ivIsSelect=view.findViewById(R.id.iv_item_file_is_select);
            viewHolder.tvType1 = view.findViewById(R.id.tv_item_file_type1);
            viewHolder.tvName = view.findViewById(R.id.tv_item_file_name);
            viewHolder.tvTime = view.findViewById(R.id.tv_item_file_time);
            viewHolder.tvSize = view.findViewById(R.id.tv_item_file_size);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // A recycled row keeps the state of the row it last showed, so each branch sets every
        // visibility and background it depends on.
        if (SPUtils.getString("fileType", "0").equals("0")) {
            String filePath = list.get(i).getFilePath();
            // Shows only the text after the last slash: "/sdcard/docs/a.pdf" gives "a.pdf"; with
            // no slash lastIndexOf returns -1, so the whole path is shown.
            viewHolder.tvName.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
            viewHolder.tvTime.setText(WKUtils.isToday(list.get(i).getReceiveTime()));
            // Signed files get the signed icon and hide tvType1; anything other than the exact
            // string "true" counts as unsigned.
            if (list.get(i).getIsSign().equals("true")) {
                viewHolder.ivType1.setImageResource(R.mipmap.img_file_file_sign);
                viewHolder.tvType1.setVisibility(View.GONE);
            } else {
                viewHolder.ivType1.setImageResource(R.mipmap.img_file_file_unsign);
                viewHolder.tvType1.setVisibility(View.VISIBLE);
            }
            // In selection mode the check icon is shown and a selected row gets the EBEBEB
            // background; outside it the icon is hidden and every row is white.
            if(isLongClick){
                viewHolder.ivIsSelect.setVisibility(View.VISIBLE);
                if(list.get(i).isSelect()){
                    viewHolder.ivIsSelect.setImageResource(R.mipmap.img_item_file_list_select);
                    view.setBackgroundColor(context.getResources().getColor(R.color.color_EBEBEB));
                }else{
                    viewHolder.ivIsSelect.setImageResource(R.mipmap.img_item_file_list_unselect);
                    view.setBackgroundColor(context.getResources().getColor(R.color.white));
                }
            }else{
                viewHolder.ivIsSelect.setVisibility(View.GONE);
                view.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
            viewHolder.tvSize.setText(list.get(i).getFileSize());
            // Set visible again because the file-bank branch hides this view and the row may be
            // recycled from it.
            viewHolder.tvSize.setVisibility(View.VISIBLE);
        } else {
            // File-bank entries are shown as their display name plus ".pdf", so "contract" appears
            // as "contract.pdf".
            viewHolder.tvName.setText(list2.get(i).getFileShowName() + ".pdf");
            viewHolder.tvTime.setText(WKUtils.isToday(list2.get(i).getCreateDate()));
            // File-bank rows have no unsigned tag and no size, so both views are hidden.
            viewHolder.tvType1.setVisibility(View.GONE);
            viewHolder.tvSize.setVisibility(View.GONE);
            if(isLongClick){
                viewHolder.ivIsSelect.setVisibility(View.VISIBLE);
                if(list2.get(i).isSelect()){
                    viewHolder.ivIsSelect.setImageResource(R.mipmap.img_item_file_list_select);
                    view.setBackgroundColor(context.getResources().getColor(R.color.color_EBEBEB));
                }else{
                    viewHolder.ivIsSelect.setImageResource(R.mipmap.img_item_file_list_unselect);
                    view.setBackgroundColor(context.getResources().getColor(R.color.white));
                }
            }else{
                viewHolder.ivIsSelect.setVisibility(View.GONE);
                view.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }
        return view;
    }

    final static class ViewHolder {
        ImageView ivType1,ivIsSelect;
        TextView tvType1, tvName, tvTime, tvSize;
    }
}
