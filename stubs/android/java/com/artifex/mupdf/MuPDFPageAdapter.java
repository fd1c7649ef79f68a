/* Stands in for the viewer library's MuPDFPageAdapter: one MuPDFPageView per page of the core. */
package com.artifex.mupdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MuPDFPageAdapter extends BaseAdapter {
	private final Context mContext;
	private final MuPDFCore mCore;

	public MuPDFPageAdapter(Context context, MuPDFCore core) {
		mContext = context;
		mCore = core;
	}

	public int getCount() {
		return mCore.countPages();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Sets the page at once; the library finds page sizes in a background task.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		MuPDFPageView view = convertView instanceof MuPDFPageView ? (MuPDFPageView) convertView : new MuPDFPageView(mContext, mCore);
		view.setPage(position);
		return view;
	}
}
