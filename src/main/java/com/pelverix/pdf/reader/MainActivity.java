/*
 * Main screen of the reader, with three tabs: recent files, open a file, and settings. A row of
 * text labels is built in initView, and each tab's fragment is added the first time it is shown,
 * then hidden or shown later. Tapping the current tab again calls its onTabReselect, and the back
 * key goes first to the current fragment. The screen orientation comes from the configuration, set
 * before the layout is loaded.
 */
package com.pelverix.pdf.reader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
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
	/**
	 * TABS and FRAGMENTS are parallel arrays: index i gives the label, the fragment tag and the
	 * fragment class, so they must keep the same order and length.
	 */
	private static final String[] TABS = { "最近", "打开", "设置" };
	private static final Class<?>[] FRAGMENTS = { FileListHistoryFragment.class, FileListOpenFragment.class, SettingFragment.class };

	/**
	 * -1 until the first setCurrentTab, so no tab counts as selected when the tabs are built.
	 */
	private int mCurrentTab = -1;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_reader_main;
	}

	/** 屏幕方向："0"竖屏，"1"横屏，"2"自动 */
	@Override
	protected void onBeforeSetContentLayout() {
		// "1" gives landscape and "2" follows the sensor; any other value, including null, gives
		// portrait.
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
		LinearLayout tabs = (LinearLayout) findViewById(R.id.ll_main_tabs);
		for (int i = 0; i < TABS.length; i++) {
			final int tab = i;
			TextView indicator = new TextView(this);
			indicator.setText(TABS[i]);
			indicator.setGravity(Gravity.CENTER);
			indicator.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A tap on another tab switches to it; a tap on the tab already shown is
					// passed to its fragment instead.
					if (mCurrentTab != tab) {
						setCurrentTab(tab);
						return;
					}
					Fragment f = getSupportFragmentManager().findFragmentByTag(TABS[tab]);
					if (f instanceof OnTabReselectListener)
						((OnTabReselectListener) f).onTabReselect();
				}
			});
			// Weight 1 with width 0 gives each label an equal share of the row.
			tabs.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		// Selects the first tab here, which also sets mCurrentTab before any back press can read
		// it.
		setCurrentTab(0);
	}

	/** 显示第tab个标签页（首次显示时创建），标签文字高亮 */
	public void setCurrentTab(int tab) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Adds the chosen fragment if it has no instance under its tag yet, otherwise shows it,
		// and hides every other fragment that exists, so each tab's state survives switching. The
		// label colours are updated in the same pass.
		for (int i = 0; i < TABS.length; i++) {
			Fragment f = fm.findFragmentByTag(TABS[i]);
			if (i == tab && f == null)
				ft.add(R.id.realtabcontent, Fragment.instantiate(this, FRAGMENTS[i].getName()), TABS[i]);
			else if (i == tab)
				ft.show(f);
			else if (f != null)
				ft.hide(f);
			((TextView) ((LinearLayout) findViewById(R.id.ll_main_tabs)).getChildAt(i)).setTextColor(i == tab ? 0xFF2B6CB0 : 0xFF555555);
		}
		// commitNow applies the change at once, so a later findFragmentByTag in the click handler
		// or onBackPressed finds the fragment just added.
		ft.commitNow();
		mCurrentTab = tab;
	}

	@Override
	public void initData() {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item uses the id that onOptionsItemSelected checks for.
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
		// The current fragment gets the back key first; only when it returns false does the
		// activity handle it.
		Fragment f = getSupportFragmentManager().findFragmentByTag(TABS[mCurrentTab]);
		if (f instanceof BaseFragment && ((BaseFragment) f).onBackPressed())
			return;
		super.onBackPressed();
	}
}
