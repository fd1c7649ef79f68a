/*
 * Base activity that fixes the startup order for its subclasses and owns one shared progress
 * dialog. onCreate colours the status bar, sets the layout id returned by intiLayout, and then
 * calls initView and initData, so the views exist before data is bound. isRunning is true from
 * onCreate or onResume until onPause, and showMyDialog shows the dialog only while it is true.
 */
package com.wk.mobilesignaar.baseUI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import com.wk.mobilesignaar.R;

public abstract class BaseActivity extends FragmentActivity {
    private ProgressDialog pDialog;
    protected Context mContext;
    public boolean isRunning;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;

        mContext = this;
        setStatusBar();
        setContentView(intiLayout());
        initView();
        initData();
    }


    /**
     * 设置状态栏颜色
     */
    public void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.background_main ));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(pDialog != null) {
            pDialog.cancel();
        }


    }
    /**
     * Builds the dialog on the first call and afterwards only updates its message, so
     * createMyDialog must come before showMyDialog or nothing appears.
     */
    public void createMyDialog(String str) {
        if(pDialog == null)
            pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(str);
        pDialog.setCanceledOnTouchOutside(false);//用户不能通过点击对话框之外的地方取消对话框
        pDialog.setCancelable(true);//对话框能关闭
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//环形转圈样式
    }

    public void showMyDialog() {
        try {
            // Skipping the show while paused or finishing, and catching BadTokenException, keeps a
            // late call from failing once the window is gone.
            if (!((Activity) mContext).isFinishing() && pDialog != null && isRunning) {
                pDialog.show();
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    public void hideMyDialog() {
        if (null != pDialog) {
            pDialog.cancel();
        }
    }

    public abstract int intiLayout();
    public abstract void initView();
    public abstract void initData();
}
