/*
 * Adapts a list of FileManageBean entries, each wrapping a File, to rows showing a type icon, the
 * file name, the last-modified time and the size. Every field comes from the File itself at bind
 * time, so a row reflects the disk as it is when drawn.
 */
package com.wk.mobilesign.adapter.File;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wk.mobilesign.R;
import com.wk.mobilesign.bean.FileManageBean;
import com.wk.mobilesign.utils.WKUtils;

import java.util.List;

public class FileManageAdapter extends BaseAdapter {

    private Context context;
    private List<FileManageBean> list;

    public FileManageAdapter(Context context, List<FileManageBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_file_manage, null);
            viewHolder = new ViewHolder();
            viewHolder.ivType = view.findViewById(R.id.iv_item_file_manage_type);
            viewHolder.tvName = view.findViewById(R.id.tv_item_file_manage_pdf_name);
            viewHolder.tvSize = view.findViewById(R.id.tv_item_file_manage_pdf_size);
            viewHolder.tvTime = view.findViewById(R.id.tv_item_file_manage_pdf_time);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Any absolute path containing ".pdf" gets the PDF icon, for example "/docs/report.pdf";
        // every other file gets the office icon.
        if(list.get(i).getFile().getAbsolutePath().contains(".pdf")){
            viewHolder.ivType.setImageResource(R.mipmap.img_pdf);
        }else{
            viewHolder.ivType.setImageResource(R.mipmap.img_office);
        }
        viewHolder.tvName.setText(list.get(i).getFile().getName());
        // lastModified gives milliseconds since the epoch, or 0 when the file does not exist, and
        // WKUtils.GetStringDate formats that number.
        viewHolder.tvTime.setText(WKUtils.GetStringDate(list.get(i).getFile().lastModified()));
        // If reading the size throws, the error is logged under the "wkSize" tag and the size view
        // keeps whatever text it had before.
        try {
            viewHolder.tvSize.setText(WKUtils.getFileSize(list.get(i).getFile()));
        }catch (Exception e){
            Log.e("wkSize",e.toString());
        }

        return view;
    }

    final static class ViewHolder {
        private ImageView ivType;
        private TextView tvName;
        private TextView tvSize;
        private TextView tvTime;
    }
}
