/*
 * Backs a file-browser list with FileListItem rows, choosing the icon, the text and which widgets
 * are visible by item type. add appends an item and refreshes the view, and each getView inflates
 * a fresh row. Taps on a document row's menu icon go to onMenuClick with the row position, which
 * does nothing unless a subclass overrides it.
 */
package com.pelverix.pdf.reader.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.pdf.reader.R;

import java.util.LinkedList;

public class FileListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final LinkedList<FileListItem> mItems;

    public FileListAdapter(LayoutInflater inflater) {
        mInflater = inflater;
        mItems = new LinkedList<>();
    }

    /**
     * Does not call notifyDataSetChanged, so the list on screen changes only after the next add or
     * an explicit notify.
     */
    public void clear() {
        mItems.clear();
    }

    public void add(FileListItem item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * CAT returns 0 here, but category rows hide the icon, so getView never asks for it.
     */
    private int iconForType(FileListItem.Type type) {
        switch (type) {
            case PARENT:
                return R.mipmap.ic_doument_folder;
            case DIR:
                return R.mipmap.ic_doc_folder;
            case DOC:
                return R.mipmap.ic_doc_pdf;
            default:
                return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row.
        View v = mInflater.inflate(R.layout.list_cell_filebrowser, null);

        FileListItem item = mItems.get(position);

        final TextView fileName = (TextView) v.findViewById(R.id.tv_file_browser_itme_name);

        ImageView fileIcon = (ImageView) v.findViewById(R.id.tv_file_browser_itme_icon);
        ImageView fileMenu = (ImageView) v.findViewById(R.id.iv_file_browser_itme_menu);

        TextView fileInfo = (TextView) v.findViewById(R.id.tv_file_browser_itme_info);

        if (FileListItem.Type.DOC == item.mType) {
            fileName.setText(item.mTitle);

            fileIcon.setImageResource(iconForType(item.mType));

            String lastTime = String.format("%s    %s", item.mTime, item.mFileLen);
            fileInfo.setText(lastTime);

            // The position is stored on the menu view and read back when it is clicked.
            fileMenu.setTag(position);
            fileMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMenuClick(view, (Integer)fileMenu.getTag());
                }
            });
        } else if (FileListItem.Type.CAT == item.mType) {
            // Category rows act as grey headers: only the name stays visible.
            fileName.setTextColor(Color.GRAY);
            fileName.setText(item.mTitle);

            // hide all other item
            fileIcon.setVisibility(View.GONE);
            fileInfo.setVisibility(View.GONE);
            fileMenu.setVisibility(View.GONE);
        } else {
            // PARENT and DIR rows show only the name and the icon.
            fileName.setText(item.mTitle);
            fileIcon.setImageResource(iconForType(item.mType));

            fileInfo.setVisibility(View.GONE);
            fileMenu.setVisibility(View.GONE);
        }

        return v;
    }

    public void onMenuClick(View view, int position) {

    }
}
