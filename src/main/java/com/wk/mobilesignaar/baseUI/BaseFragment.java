/*
 * Base fragment that mirrors the activity base: it owns one progress dialog and tracks isRunning,
 * which is set in onCreate and onResume and cleared in onPause. onCreateView inflates the layout
 * id from createViewLayoutId without attaching it to the container. It then calls initView and
 * initData before returning the view.
 */
package com.wk.mobilesignaar.baseUI;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public abstract class BaseFragment extends Fragment {
    private boolean isRunning;
    private ProgressDialog pDialog;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = null;
        final int layoutId = createViewLayoutId();
        // A layout id of 0 leaves contentView null, and initView is still called with that null
        // view, so subclasses must handle it.
        if (layoutId != 0) {
            contentView = inflater.inflate(layoutId, container, false);
        }
        //Fragment创建了，初始化数据
        initView(contentView, savedInstanceState);
        initData();
        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(pDialog != null) {
            pDialog.cancel();
        }
    }

    public void createMyDialog(String str) {
        if(pDialog == null)
            pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(str);
        pDialog.setCanceledOnTouchOutside(false);//用户不能通过点击对话框之外的地方取消对话框
        pDialog.setCancelable(true);//对话框能关闭
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//环形转圈样式
    }

    public void showMyDialog() {
        if(pDialog != null){
            try {
                // The show is skipped while paused, and a BadTokenException is caught and printed,
                // so a call after the window is gone does not throw.
                if (isRunning) {
                    pDialog.show();
                }
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    public void hideMyDialog() {
        if(pDialog != null){
            pDialog.cancel();
        }
    }

    /**
     * 返回布局资源ID，为0时不创建视图
     */
    protected abstract int createViewLayoutId();

    protected abstract void initView(View contentView, Bundle savedInstanceState);

    protected abstract void initData();
}
