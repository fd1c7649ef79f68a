/*
 * Lists one directory at a time for browsing to PDF files: a parent row when the directory has a
 * parent, then its subdirectories, then its .pdf files, with each group sorted by name ignoring
 * case. The directory being shown and a scroll position per directory path are static, so a new
 * instance of the fragment reopens where the last one left off. refreshFileList builds one
 * Runnable that rereads the current directory, re-arms a FileObserver on it and rebuilds the
 * adapter. Navigation changes mDirectory and posts that same Runnable. onItemClick relies on the
 * adapter rows being in exactly the order the Runnable adds them.
 */
package com.pelverix.pdf.reader.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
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
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FileListOpenFragment  extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, OnTabReselectListener {
	private LayoutInflater mInflater;
	private ListView mLvSoftware, mLvTag, mLvFileList;
	private ScrollLayout mScrollLayout;
	/**
	 * Snapshots from the latest listing. After each run of mUpdateFiles, mDirs and mFiles are
	 * non-null arrays. mParent is null only when the directory has no parent, and in that case the
	 * parent row is left out.
	 */
	private File mParent, mDirs[], mFiles[];
	private Handler mHandler;
	private Runnable mUpdateFiles;
	private FileObserver mObserver;
	private LinearLayout mLlListTitleLayout;
	private TextView mTvTitlePath;
	/**
	 * Keyed by absolute directory path. The value is the first visible list row, saved when
	 * leaving a directory and restored by lastPosition after that directory is listed again.
	 */
	private static Map<String, Integer> mPositions = new HashMap<String, Integer>();
	private static File mDirectory;
	private FileListAdapter fileListAdapter;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.fragment_file_browser, container, false);
		mLlListTitleLayout = (LinearLayout) view.findViewById(R.id.ll_file_browser_title);
		mTvTitlePath = (TextView) view.findViewById(R.id.tv_file_browser_title);
		// Placeholder title ("current path"). The listing Runnable replaces it with the real
		// absolute path.
		mTvTitlePath.setText("当前路径");
		TextView tvMenu = (TextView) view.findViewById(R.id.tv_file_browser_title_menu);
		tvMenu.setVisibility(View.GONE);

		initViews(view);
		return view;
	}

	private void initViews(View view) {
		mScrollLayout = (ScrollLayout) view.findViewById(R.id.scrolllayout);
		mScrollLayout.setIsScroll(false);
		mLvFileList = (ListView) view.findViewById(R.id.lv_file_browser_list);
		// Only the first instance in the process starts at the public Downloads directory; later
		// instances reopen whatever directory was last shown.
		if (mDirectory == null) {
			mDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		}
		fileListAdapter = new FileListAdapter(mInflater) {
			@Override
			public void onMenuClick(View view, final int position) {
				super.onMenuClick(view, position);
				showFileMenu(view, position);
			}

		};
		mLvFileList.setAdapter(fileListAdapter);
		mLvFileList.setOnItemClickListener(this);

		refreshFileList();
	}

	private void showFileMenu(View view, final int position) {
		PopupMenu popup = new PopupMenu(getActivity(), view);
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.menu_file, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				FileListItem item = (FileListItem) fileListAdapter.getItem(position);
				if (R.id.menu_file_open_infor == menuItem.getItemId()) {
					Intent intent = new Intent(getActivity(), FileDetailActivity.class);
					intent.putExtra("FILE_PATH", item.mPath);
					getActivity().startActivity(intent);
				}
				return true;
			}
		});
		popup.show();
	}
	private void refreshFileList() {
		// The Handler binds to the calling thread's looper, so the listing runs on the UI thread.
		// The post at the end of this method defers the first listing until after onCreateView has
		// returned.
		mHandler = new Handler();
		mUpdateFiles = new Runnable() {
			@Override
			public void run() {
				// FileObserver events arrive off the UI thread, so they are posted to mHandler rather
				// than touching the adapter directly. The watched path follows the directory being
				// listed.
				if (mObserver != null) {
					mObserver.stopWatching();
				}
				// Watches only creation and deletion in the listed directory itself. Any such
				// event reposts this same Runnable, which then replaces this observer with a new
				// one.
				mObserver = new FileObserver(mDirectory.getPath(), FileObserver.CREATE | FileObserver.DELETE) {
					@Override
					public void onEvent(int i, String s) {
						mHandler.post(mUpdateFiles);
					}
				};
				mObserver.startWatching();
				mTvTitlePath.setText(mDirectory.getAbsolutePath());
				mParent = mDirectory.getParentFile();
				mDirs = mDirectory.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						return file.isDirectory();
					}
				});
				if (mDirs == null) {
					mDirs = new File[0];
				}
				mFiles = mDirectory.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						//如果是文件夹直接返回false
						if (file.isDirectory()) {
							return false;
						} else {
							//如果是文件,则判断文件类型是否满足要求 这样,子文件夹内的pdf文件也不显示
							String filename = file.getName();
							// Lower-casing lets names such as REPORT.PDF match as well.
							if (filename.toLowerCase().endsWith(".pdf")) {
								return true;
							} else {
								return false;
							}
						}
					}
				});
				if (mFiles == null) {
					mFiles = new File[0];
				}
				Arrays.sort(mFiles, new Comparator<File>() {
					@Override
					public int compare(final File file1, final File file2) {
						final String name1 = file1.getName();
						final String name2 = file2.getName();
						return name1.compareToIgnoreCase(name2);
					}
				});
				Arrays.sort(mDirs, new Comparator<File>() {
					@Override
					public int compare(final File file1, final File file2) {
						return file1.getName().compareToIgnoreCase(file2.getName());
					}
				});

				// Row order is parent, then directories, then files. onItemClick maps positions
				// back using the same order, so the two must change together.
				fileListAdapter.clear();
				if (mParent != null) {
					fileListAdapter.add(new FileListItem(FileListItem.Type.PARENT, "上一级目录",null,null));
				}

				for (File dir : mDirs) {
					fileListAdapter.add(new FileListItem(FileListItem.Type.DIR, dir.getName(), dir.getAbsolutePath(),null));
				}

				for (File file : mFiles) {
					fileListAdapter.add(new FileListItem(FileListItem.Type.DOC, "文件",file.getAbsolutePath(),null));
				}
				// Restores the saved scroll row for this directory, if one was recorded.
				lastPosition();
			}
		};

		mHandler.post(mUpdateFiles);
	}

	private void lastPosition() {
		String p = mDirectory.getAbsolutePath();
		if (mPositions.containsKey(p)) {
			mLvFileList.setSelection(mPositions.get(p));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int itemPosition = position;
		// Saved before mDirectory changes, so the key is the directory being left.
		mPositions.put(mDirectory.getAbsolutePath(), mLvFileList.getFirstVisiblePosition());
		// The parent row exists only when mParent is non-null, so the offset is 1 or 0. Example
		// with a parent, 2 directories and 3 files: position 0 goes up, 1 and 2 open mDirs[0] and
		// mDirs[1], and position 4 becomes 4-1-2 = 1, which is mFiles[1].
		if (position < (mParent == null ? 0 : 1)) {
			mDirectory = mParent;
			mHandler.post(mUpdateFiles);
			return;
		}
		position -= (mParent == null ? 0 : 1);
		if (position < mDirs.length) {
			mDirectory = mDirs[position];
			mHandler.post(mUpdateFiles);
			return;
		}
		position -= mDirs.length;
		// Only file rows are recorded in the open history. The path comes from mFiles at the same
		// index the adapter row was built from.
		if (position < mFiles.length) {
			//添加最近打开
			FileHistory.addHistory(getActivity(), mFiles[position].getAbsolutePath());
		}
		// The row is read by its original position, before the offsets above were subtracted. The
		// file's existence is checked again because it may have been removed since the list was
		// built.
		FileListItem listItem = (FileListItem) fileListAdapter.getItem(itemPosition);
		File file = new File(listItem.mPath);
		if (file.exists()) {
			Uri uri = Uri.parse(listItem.mPath);
			Intent intent = new Intent(getActivity(), PDFViewActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivityForResult(intent, 0);
		} else {
			Toast.makeText(getActivity(), "文件不存在" + listItem.mPath, Toast.LENGTH_SHORT).show();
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
	public void onTabReselect() {

	}


	@Override
	public void onResume() {
		super.onResume();
		// Skipped while the list is still empty, for example before the first posted listing has
		// run, so a stored row for this directory isn't replaced.
		if (mLvFileList.getCount() > 0) {
			mPositions.put(mDirectory.getAbsolutePath(), mLvFileList.getFirstVisiblePosition());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops any pending listing and stops the observer, so no further events post work that
		// touches this view hierarchy after it is gone.
		mHandler.removeCallbacks(mUpdateFiles);
		if (mObserver != null) {
			mObserver.stopWatching();
		}
	}

}
