/*
 * Activity that titles itself and hosts a FileDetailFragment in R.id.fl_file_detail, with a back
 * button and no data loading or click handling of its own.
 */
package com.pelverix.pdf.reader.ui;

import android.view.View;

import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.base.BaseActivity;
import com.pelverix.pdf.reader.fragment.FileDetailFragment;

/**
 * 文件详情（extra FILE_PATH）
 */
public class FileDetailActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_file_detail;
	}

	@Override
	protected boolean hasBackButton() {
		return true;
	}

	@Override
	public void initView() {
		setTitle("文件信息");
		// After recreation the fragment manager already holds the restored fragment, so adding
		// only when none is found avoids a second copy.
		if (getSupportFragmentManager().findFragmentById(R.id.fl_file_detail) == null)
			getSupportFragmentManager().beginTransaction().add(R.id.fl_file_detail, new FileDetailFragment()).commit();
	}

	@Override
	public void initData() {
	}

	@Override
	public void onClick(View v) {
	}
}
