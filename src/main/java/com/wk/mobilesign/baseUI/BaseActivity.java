/*
 * Base for activities that runs a fixed startup sequence and owns one reusable progress dialog.
 * Subclasses supply the layout id, then build views, then load data. The dialog is shown only
 * while the activity is resumed and not finishing, and it is cancelled when the activity is
 * destroyed.
 */
package com.wk.mobilesign.baseUI;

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

import com.wk.mobilesign.R;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * True from onCreate or onResume until onPause; showMyDialog checks it so the dialog is not
     * shown while the activity is in the background.
     */
    private boolean isRunning;
    protected Context mContext;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        mContext = this;
        setStatusBar();
        // The layout is set before initView so views can be looked up there, and initData runs
        // last so it can fill views that already exist.
        setContentView(intiLayout());
        initView();
        initData();
    }

    public void setStatusBar() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.background_main));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }


    /**
     * 加载布局
     *
     * @return 布局资源ID
     */
    public abstract int intiLayout();

    /**
     * 初始化view
     */
    public abstract void initView();

    /**
     * 初始化数据
     */
    public abstract void initData();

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
        // Cancels a dialog that may still be open so it is not left attached to a window that is
        // gone.
        if (pDialog != null) {
            pDialog.cancel();
        }
    }

    /**
     * Creates the dialog on the first call only and reuses it afterwards; each call replaces its
     * message. Touching outside does not close it, Back does, and style 0 is the spinner style. It
     * must be called before showMyDialog, which does nothing while pDialog is null.
     */
    public void createMyDialog(String msg) {
        if (pDialog == null) {
            pDialog = new ProgressDialog(mContext);
        }
        pDialog.setMessage(msg);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(true);
        pDialog.setProgressStyle(0);
    }


    public void showMyDialog() {
        try {
            // Shows the dialog only when all three hold; a BadTokenException from a window that is
            // no longer valid is printed instead of thrown.
            if (!((Activity) mContext).isFinishing() && pDialog != null && isRunning) {
                pDialog.show();
            }
        }catch (WindowManager.BadTokenException e){
            e.printStackTrace();
        }
    }

    public void hideMyDialog() {
        if (pDialog != null) {
            pDialog.cancel();
        }
    }

}
