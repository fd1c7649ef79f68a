/*
 * Lists recently opened files grouped under today, yesterday and earlier headers, rebuilt from the
 * stored history on creation, on each resume and when its tab is reselected. Each history record
 * becomes a document row holding the parsed path plus the whole record, so the row menu can remove
 * exactly that record. Tapping a document opens it in the PDF viewer if the file still exists, and
 * the row menu offers details, deleting one entry or clearing all history.
 */
package com.pelverix.pdf.reader.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.adapter.FileListAdapter;
import com.pelverix.pdf.reader.adapter.FileListItem;
import com.pelverix.pdf.reader.base.BaseFragment;
import com.pelverix.pdf.reader.interf.OnTabReselectListener;
import com.pelverix.pdf.reader.ui.FileDetailActivity;
import com.pelverix.pdf.reader.ui.PDFViewActivity;
import com.pelverix.pdf.reader.util.FileHistory;
import com.pelverix.pdf.reader.widget.ScrollLayout;

import java.io.File;
import java.util.List;

public class FileListHistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, OnTabReselectListener {

    /**
     * These view fields belong to this instance and point at the views it created.
     */
    private ListView mLvFileList;
    private TextView mTvListTitle;
    private RelativeLayout mRlListTitleLayout;
    private LinearLayout mLlListTitleLayout;
    private FileListAdapter fileListAdapter;

    private ScrollLayout mScrollLayout;
    private LayoutInflater mInflater;

    /**
     * Set to the position whose menu was last opened; the menu listener itself uses the captured
     * position instead.
     */
    private int mSelectFileIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_file_browser, container, false);
        mRlListTitleLayout = (RelativeLayout) view.findViewById(R.id.rl_file_browser_title);
        // The shared browser layout's title bar is hidden; this view shows only the list.
        mRlListTitleLayout.setVisibility(View.GONE);
        initViews(view);


        return view;
    }

    private void initViews(View view) {
        mScrollLayout = (ScrollLayout) view.findViewById(R.id.scrolllayout);
        mScrollLayout.setIsScroll(false);
        mLvFileList = (ListView) view.findViewById(R.id.lv_file_browser_list);

        // The anonymous subclass sends each row's menu tap to showFileMenu after the adapter's own
        // handling.
        fileListAdapter = new FileListAdapter(mInflater) {
            @Override
            public void onMenuClick(View view, int position) {
                super.onMenuClick(view, position);
                showFileMenu(view, position);
            }
        };

        mLvFileList.setAdapter(fileListAdapter);
        mLvFileList.setOnItemClickListener(this);
        mLvFileList.setOnScrollListener(this);


        refreshFileList();

    }

    // 显示文件操作菜单
    private void showFileMenu(View view, final int position) {
        mSelectFileIndex = position;

        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = getActivity().getMenuInflater();

        inflater.inflate(R.menu.menu_file_history, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The row is looked up when an item is chosen, using the position captured when
                // the menu was opened.
                FileListItem fileItem = (FileListItem) fileListAdapter.getItem(position);
                if (R.id.menu_file_history_infor == item.getItemId()) {
                    File file = new File(fileItem.mPath);
                    // Details open only for files still on disk; a missing file gets a toast
                    // instead.
                    if (file.exists()) {
                        Intent intent = new Intent(getActivity(), FileDetailActivity.class);
                        intent.putExtra("FILE_PATH", fileItem.mPath);
                        getActivity().startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "文件不存在", Toast.LENGTH_SHORT).show();
                    }
                } else if (R.id.menu_file_history_delete == item.getItemId()) {
                    FileHistory.removeHistory(getActivity(), fileItem.mHistoryRecord);
                    // Deleting one record rebuilds the whole list, so a group left empty loses its
                    // header too.
                    refreshFileList();
                } else if (R.id.menu_file_history_clean == item.getItemId()) {
                    FileHistory.removeHistoryAll(getActivity());
                    // Clearing all history empties the adapter directly, since a rebuild would
                    // find no records in any group.
                    fileListAdapter.clear();
                    fileListAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        popup.show();
    }


    private void refreshFileList() {
        // Rebuilds from scratch: each of the three groups adds its header only when it has
        // records, then adds those records in the order the history returns them.
        fileListAdapter.clear();
        List<String> todayRecord = FileHistory.getHistoryToday(getActivity());
        if (todayRecord.size() > 0) {
            fileListAdapter.add(new FileListItem(FileListItem.Type.CAT, "今天", null, null));
            for (int i = 0; i < todayRecord.size(); i++) {
                addItemToAdapter(todayRecord.get(i));
            }
        }

        List<String> yesterdayRecord = FileHistory.getHistoryYesterday(getActivity());
        if (yesterdayRecord.size() > 0) {
            fileListAdapter.add(new FileListItem(FileListItem.Type.CAT, "昨天", null, null));
            for (int i = 0; i < yesterdayRecord.size(); i++) {
                addItemToAdapter(yesterdayRecord.get(i));
            }
        }

        List<String> beforeRecord = FileHistory.getHistoryYesterdayBefore(getActivity());
        if (beforeRecord.size() > 0) {
            fileListAdapter.add(new FileListItem(FileListItem.Type.CAT, "更早", null, null));
            for (int i = 0; i < beforeRecord.size(); i++) {
                addItemToAdapter(beforeRecord.get(i));
            }
        }


        fileListAdapter.notifyDataSetChanged();
    }

    private void addItemToAdapter(String historyRecord) {

        // A record is "key:path:time". The path is the text between the first and the last colon,
        // so "x:/a.pdf:1" gives "/a.pdf", and a path may itself contain ':'.
        String filePath = historyRecord.substring(historyRecord.indexOf(':') + 1, historyRecord.lastIndexOf(':'));
        // The full record is kept with the row so delete can hand it back to the history store
        // unchanged.
        fileListAdapter.add(new FileListItem(FileListItem.Type.DOC, "文件", filePath, historyRecord));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        FileListItem fileItem = (FileListItem) fileListAdapter.getItem(position);
        // Header rows ignore taps, and a document whose file is gone does nothing.
        if (FileListItem.Type.DOC == fileItem.mType) {
            File file = new File(fileItem.mPath);
            if (file.exists()) {
                FileHistory.addHistory(getActivity(), fileItem.mPath);

                // The plain path is parsed as a URI with no scheme and sent as the intent data.
                Uri uri = Uri.parse(fileItem.mPath);
                Intent intent = new Intent(getActivity(), PDFViewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivityForResult(intent, 0);
            }

        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onResume() {
        // Refreshing here picks up history changes made while the fragment was away, such as the
        // open recorded before the viewer started; on first display the list is therefore built
        // twice, once in initViews and once here.
        super.onResume();

        //刷新文件列表
        refreshFileList();
    }

    @Override
    public void onTabReselect() {
        // Reselecting the tab rebuilds the list the same way as resuming.
        refreshFileList();
    }

}
