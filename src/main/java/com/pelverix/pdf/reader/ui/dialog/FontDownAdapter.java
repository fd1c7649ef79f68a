/*
 * List adapter over FontSelectBean rows that binds a name, a check mark and a ProgressButton per
 * row, reusing recycled views. It forwards every button click to one listener, which reads the row
 * from the button's tag.
 */
package com.pelverix.pdf.reader.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.beans.FontSelectBean;

import java.util.List;

/**
 * 时间字体列表：字体名、当前选中标记和下载按钮（按钮的tag为行号）
 */
public class FontDownAdapter extends BaseAdapter implements View.OnClickListener {
	public interface InnerItemOnclickListener {
		void itemClick(View v);
	}

	private final List<FontSelectBean> mList;
	private InnerItemOnclickListener mListener;

	public FontDownAdapter(List<FontSelectBean> list) {
		mList = list;
	}

	public void setOnInnerItemOnClickListener(InnerItemOnclickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cell_font_down, parent, false);
		FontSelectBean bean = mList.get(position);
		((TextView) v.findViewById(R.id.tv_font_name)).setText(bean.getFontName());
		// A getChecked value of 0 shows the mark; any other value hides it but keeps its space.
		v.findViewById(R.id.iv_font_checked).setVisibility(bean.getChecked() == 0 ? View.VISIBLE : View.INVISIBLE);
		ProgressButton button = (ProgressButton) v.findViewById(R.id.pb_dialog);
		// Tag and click listener are reset on every bind, so a recycled row reports its current
		// position.
		button.setTag(position);
		button.setOnClickListener(this);
		// A downloaded font gets a disabled button with the downloaded label.
		button.setEnabled(!bean.isDownFont());
		button.setText(bean.isDownFont() ? "已下载" : "下载");
		return v;
	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped while no listener is set.
		if (mListener != null)
			mListener.itemClick(v);
	}
}
