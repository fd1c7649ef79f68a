/*
 * Shows a file screen whose two child fragments, an office list and a PDF list, share one
 * container and are switched by hiding one and showing or adding the other. The fragments live in
 * fragmentArr, and position tracks the visible one. A rank button toggles a full-width popup with
 * three sort rows. Picking a row closes the popup and sends a broadcast whose action is chosen by
 * the sort kind and by whether the office list is showing. The back key closes an open popup
 * before it finishes the activity.
 */
package com.wk.mobilesign.activity.File;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.fragment.File.FileOfficeFragment;
import com.wk.mobilesign.fragment.File.FilePDFFragment;

public class FileManageActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llTop;
    private ImageView ivBack;
    private ImageView ivRank;
    private LinearLayout llRank;
    private TextView tvOffice;
    private TextView tvPDF;
    private TextView tvPic;
    /**
     * Created on the first setUp by initPopupWindow and reused after that, so its rows and
     * listeners are bound only once.
     */
    private PopupWindow popupWindow;
    /**
     * True only while the popup is shown. Only setUp and setDown change it, and they also swap the
     * arrow icon.
     */
    private boolean isUp = false;
    /**
     * initData refills both entries on every creation, reusing fragments the manager restored.
     * Index 0 is the office list, 1 the PDF list.
     */
    private Fragment[] fragmentArr = new Fragment[2];
    /**
     * Index in fragmentArr of the visible fragment, or -1 before the first changeFragment. The
     * rank rows use it to pick the office or pdf broadcast suffix.
     */
    private int position = -1;
    /**
     * This field and the five below come from the popup layout and stay null until initPopupWindow
     * runs. The rows can only be clicked while the popup exists, so setRankUnselect never sees
     * them null.
     */
    private LinearLayout llDefault;
    private LinearLayout llTime;
    private LinearLayout llName;
    private ImageView ivDefault;
    private ImageView ivTime;
    private ImageView ivName;

    @Override
    public int intiLayout() {
        return R.layout.activity_file_manage;
    }

    @Override
    public void initView() {
        llTop = (LinearLayout) findViewById(R.id.ll_file_manage_top);
        ivBack = (ImageView) findViewById(R.id.iv_file_manage_back);
        ivRank = (ImageView) findViewById(R.id.iv_file_manege_rank);
        llRank = (LinearLayout) findViewById(R.id.ll_file_manege_rank);
        tvOffice = (TextView) findViewById(R.id.tv_file_manege_office);
        tvPDF = (TextView) findViewById(R.id.tv_file_manege_pdf);
        tvPic = (TextView) findViewById(R.id.tv_file_manege_pic);

        // Every click, including the popup rows, goes to onClick, which switches on the view id.
        ivBack.setOnClickListener(this);
        llRank.setOnClickListener(this);
        tvOffice.setOnClickListener(this);
        tvPDF.setOnClickListener(this);
        tvPic.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // These tags match the ones changeFragment passes to add. After recreation the manager's
        // restored fragments are reused instead of being added a second time.
        Fragment office = getSupportFragmentManager().findFragmentByTag("office");
        Fragment pdf = getSupportFragmentManager().findFragmentByTag("pdf");
        fragmentArr[0] = office != null ? office : new FileOfficeFragment();
        fragmentArr[1] = pdf != null ? pdf : new FilePDFFragment();
        // Position restarts at -1, so changeFragment will not hide a restored PDF list; hiding it
        // here leaves only the office list visible.
        if (pdf != null) {
            getSupportFragmentManager().beginTransaction().hide(pdf).commitAllowingStateLoss();
        }
        // The first switch is posted to this thread's looper, so it runs after initData returns
        // instead of inside it.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                changeFragment(0);
            }
        }, 1);
    }

    private void changeFragment(int position) {
        // Choosing the visible index does nothing, so no transaction is built.
        if (position == this.position) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (this.position != -1) {
            transaction.hide(fragmentArr[this.position]);
        }
        // Example, going from 0 to 1 the first time: the office list is hidden, the PDF list is
        // not yet added, so it is added with tag "pdf", and position becomes 1.
        if (fragmentArr[position].isAdded()) {
            transaction.show(fragmentArr[position]);
        } else {
            transaction.add(R.id.fl_file_manege, fragmentArr[position], position == 0 ? "office" : "pdf").show(fragmentArr[position]);
        }
        // commitAllowingStateLoss still commits after the state is saved, accepting that this
        // change may be missing from the saved state.
        transaction.commitAllowingStateLoss();
        this.position = position;
    }

    /**
     * Resets all three tabs; each tab case then highlights only its own tab.
     */
    private void setAllUnselect() {
        tvOffice.setTextColor(getResources().getColor(R.color.color_333));
        tvPDF.setTextColor(getResources().getColor(R.color.color_333));
        tvPic.setTextColor(getResources().getColor(R.color.color_333));
        tvOffice.setBackgroundColor(getResources().getColor(R.color.white));
        tvPDF.setBackgroundColor(getResources().getColor(R.color.white));
        tvPic.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_file_manage_back:
                finish();
                break;
            // The same rank control opens or closes the popup, depending on isUp.
            case R.id.ll_file_manege_rank:
                if (isUp) {
                    setDown();
                } else {
                    setUp();
                }
                break;
            case R.id.tv_file_manege_office:
                changeFragment(0);
                setAllUnselect();
                tvOffice.setTextColor(getResources().getColor(R.color.white));
                tvOffice.setBackgroundColor(getResources().getColor(R.color.yellow_main));
                break;
            case R.id.tv_file_manege_pdf:
                changeFragment(1);
                setAllUnselect();
                tvPDF.setTextColor(getResources().getColor(R.color.white));
                tvPDF.setBackgroundColor(getResources().getColor(R.color.yellow_main));
                break;
            // Only the tab colours change here; the shown fragment stays as it was.
            case R.id.tv_file_manege_pic:
                setAllUnselect();
                tvPic.setTextColor(getResources().getColor(R.color.white));
                tvPic.setBackgroundColor(getResources().getColor(R.color.yellow_main));
                break;
            // The three rank rows follow one pattern: mark the chosen row, close the popup, then
            // broadcast. Position 0 sends the office action, and any other position sends the pdf
            // action.
            case R.id.ll_file_rank_default:
                setRankUnselect();
                ivDefault.setImageResource(R.mipmap.img_item_file_list_select);
                setDown();
                if (position == 0) {
                    Intent intent = new Intent();
                    intent.setAction("com.rankDefault.office");
                    sendBroadcast(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.rankDefault.pdf");
                    sendBroadcast(intent);
                }
                break;
            // Same steps as the default row, with the time action.
            case R.id.ll_file_rank_time:
                setRankUnselect();
                ivTime.setImageResource(R.mipmap.img_item_file_list_select);
                setDown();
                if (position == 0) {
                    Intent intent = new Intent();
                    intent.setAction("com.rankTime.office");
                    sendBroadcast(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.rankTime.pdf");
                    sendBroadcast(intent);
                }
                break;
            // Same steps as the default row, with the name action.
            case R.id.ll_file_rank_name:
                setRankUnselect();
                ivName.setImageResource(R.mipmap.img_item_file_list_select);
                setDown();
                if (position == 0) {
                    Intent intent = new Intent();
                    intent.setAction("com.rankName.office");
                    sendBroadcast(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.rankName.pdf");
                    sendBroadcast(intent);
                }
                break;
        }
    }

    /**
     * 初始化菜单选项
     */
    private void initPopupWindow() {
        View parentView = View.inflate(this, R.layout.item_file_rank, null);
        //将布局放入PopupWindow中
        popupWindow = new PopupWindow(parentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Outside touches do not dismiss the popup. It is closed only by the rank button, a row
        // choice or the back key.
        popupWindow.setOutsideTouchable(false);

        llDefault = (LinearLayout) parentView.findViewById(R.id.ll_file_rank_default);
        llTime = (LinearLayout) parentView.findViewById(R.id.ll_file_rank_time);
        llName = (LinearLayout) parentView.findViewById(R.id.ll_file_rank_name);
        ivDefault = (ImageView) parentView.findViewById(R.id.iv_file_rank_default);
        ivTime = (ImageView) parentView.findViewById(R.id.iv_file_rank_time);
        ivName = (ImageView) parentView.findViewById(R.id.iv_file_rank_name);

        llDefault.setOnClickListener(this);
        llTime.setOnClickListener(this);
        llName.setOnClickListener(this);
    }

    /**
     * PopupWindow显示
     */
    private void showPopupWindow() {
        // The popup is built lazily on first show.
        if (popupWindow == null) {
            initPopupWindow();
        }
        //Android 7.0 及以上将高度设为顶栏下方的剩余屏幕高度
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            popupWindow.showAsDropDown(llTop, 0, 0);
        } else {
            // On N and above the height is the screen height minus the top bar's bottom edge.
            // Example: 1920 minus 240 gives 1680, so the popup fills the area below the bar.
            Rect visibleFrame = new Rect();
            llTop.getGlobalVisibleRect(visibleFrame);
            int height = llTop.getResources().getDisplayMetrics().heightPixels - visibleFrame.bottom;
            popupWindow.setHeight(height);
            popupWindow.showAsDropDown(llTop, 0, 0);
        }
    }

    /**
     * popupWindow隐藏
     */
    private void dismissPopupWindow() {
        // Guards against a popup that has not been created yet.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void setRankUnselect() {
        ivDefault.setImageResource(R.mipmap.img_item_file_list_unselect);
        ivTime.setImageResource(R.mipmap.img_item_file_list_unselect);
        ivName.setImageResource(R.mipmap.img_item_file_list_unselect);
    }

    /**
     * Marks the popup closed, resets the arrow and dismisses it, keeping isUp in step with what is
     * on screen.
     */
    private void setDown() {
        isUp = false;
        ivRank.setImageResource(R.mipmap.img_down);
        dismissPopupWindow();
    }

    private void setUp() {
        isUp = true;
        ivRank.setImageResource(R.mipmap.img_up);
        showPopupWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open popup. Only when the popup is closed does it finish, and
        // either way the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isUp) {
                setDown();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
