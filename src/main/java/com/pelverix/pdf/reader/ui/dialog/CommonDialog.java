/*
 * Dialog built in code as a vertical stack of an optional title, a content frame and a row of two
 * equal-width buttons. Title and buttons stay hidden until set. Content is either a caller's view
 * or a ListView made by setItems, and setting content again replaces the previous one.
 */
package com.pelverix.pdf.reader.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 通用对话框：标题、内容（视图或选项列表）和确定/取消按钮
 */
public class CommonDialog extends Dialog {
	private final TextView mTitle;
	private final FrameLayout mContent;
	private final LinearLayout mButtons;
	private final Button mPositive;
	private final Button mNegative;

	public CommonDialog(Context context) {
		super(context);
		// Must come before setContentView, since a window feature has to be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		mTitle = new TextView(context);
		mTitle.setTextSize(18);
		mTitle.setTextColor(Color.BLACK);
		mTitle.setPadding(30, 24, 30, 24);
		mTitle.setVisibility(View.GONE);
		mContent = new FrameLayout(context);
		mContent.setPadding(20, 0, 20, 0);
		mButtons = new LinearLayout(context);
		mButtons.setVisibility(View.GONE);
		mNegative = new Button(context);
		mPositive = new Button(context);
		mNegative.setVisibility(View.GONE);
		mPositive.setVisibility(View.GONE);
		// Zero width with weight 1 gives each button half the row; the second button gets its own
		// copy of the params.
		LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		// The negative button is added first, so it sits on the left.
		mButtons.addView(mNegative, half);
		mButtons.addView(mPositive, new LinearLayout.LayoutParams(half));
		root.addView(mTitle);
		root.addView(mContent);
		root.addView(mButtons);
		setContentView(root);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
		mTitle.setVisibility(View.VISIBLE);
	}

	public void setContent(View view) {
		mContent.removeAllViews();
		mContent.addView(view);
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		setButton(mPositive, text, listener, DialogInterface.BUTTON_POSITIVE);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		setButton(mNegative, text, listener, DialogInterface.BUTTON_NEGATIVE);
	}

	private void setButton(Button button, String text, final DialogInterface.OnClickListener listener, final int which) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		mButtons.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a listener, dismissing is left to that listener; with none, the button just
				// dismisses.
				if (listener != null)
					listener.onClick(CommonDialog.this, which);
				else
					dismiss();
			}
		});
	}

	/** 单选列表，checked为选中项（-1无） */
	public void setItems(CharSequence[] items, int checked, AdapterView.OnItemClickListener listener) {
		ListView list = listView(new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_single_choice, items), listener);
		// Single-choice mode lets setItemChecked mark the initial row; -1 or any negative value
		// leaves none checked.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (checked >= 0)
			list.setItemChecked(checked, true);
	}

	public void setItems(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
		listView(adapter, listener);
	}

	private ListView listView(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
		ListView list = new ListView(getContext());
		list.setAdapter(adapter);
		// Item clicks go straight to the caller's listener and do not dismiss the dialog.
		list.setOnItemClickListener(listener);
		setContent(list);
		return list;
	}
}
