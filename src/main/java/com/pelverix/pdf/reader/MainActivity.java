package com.pelverix.pdf.reader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelverix.pdf.reader.base.BaseActivity;
import com.pelverix.pdf.reader.base.BaseFragment;
import com.pelverix.pdf.reader.fragment.FileListHistoryFragment;
import com.pelverix.pdf.reader.fragment.FileListOpenFragment;
import com.pelverix.pdf.reader.fragment.SettingFragment;
import com.pelverix.pdf.reader.interf.OnTabReselectListener;
import com.pelverix.pdf.reader.ui.AboutUsActivity;
import com.quasadex.pdf.seal.PDFApplication;

/**
 * 阅读器主界面：最近文件、打开文件、设置三个标签，菜单"关于"；按设置的屏幕方向显示
 */
public class MainActivity extends BaseActivity {
	private static final String[] TABS = { "最近", "打开", "设置" };
	private static final Class<?>[] FRAGMENTS = { FileListHistoryFragment.class, FileListOpenFragment.class, SettingFragment.class };

	private FragmentTabHost mTabHost;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_reader_main;
	}

	/** 屏幕方向："0"竖屏，"1"横屏，"2"自动 */
	@Override
	protected void onBeforeSetContentLayout() {
		String orientation = PDFApplication.getConfig().getScreenOrientation();
		if ("1".equals(orientation))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if ("2".equals(orientation))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void initView() {
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		for (int i = 0; i < TABS.length; i++)
			mTabHost.addTab(mTabHost.newTabSpec(TABS[i]).setIndicator(TABS[i]), FRAGMENTS[i], null);
		for (int i = 0; i < TABS.length; i++) {
			final int tab = i;
			mTabHost.getTabWidget().getChildTabViewAt(i).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mTabHost.getCurrentTab() != tab) {
						mTabHost.setCurrentTab(tab);
						return;
					}
					Fragment f = getSupportFragmentManager().findFragmentByTag(TABS[tab]);
					if (f instanceof OnTabReselectListener)
						((OnTabReselectListener) f).onTabReselect();
				}
			});
		}
	}

	@Override
	public void initData() {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_main_about, Menu.NONE, "关于");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_main_about) {
			startActivity(new Intent(this, AboutUsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentByTag(TABS[mTabHost.getCurrentTab()]);
		if (f instanceof BaseFragment && ((BaseFragment) f).onBackPressed())
			return;
		super.onBackPressed();
	}
}
