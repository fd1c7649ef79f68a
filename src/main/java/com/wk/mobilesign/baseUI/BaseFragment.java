/*
 * Base for fragments that inflates a layout from a subclass-supplied id, then calls initView and
 * initData in that order on every onCreateView. It keeps one reusable progress dialog, shown only
 * while the fragment is running and cancelled in onDestroy.
 */
package com.wk.mobilesign.baseUI;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public abstract class BaseFragment extends Fragment {
    private ProgressDialog pDialog;
    private boolean isRunning;

    /**
     * 加载布局
     *
     * @return 布局资源ID
     */
    protected abstract int createViewLayoutId();

    /**
     * 初始化view
     */
    protected abstract void initView(View view, Bundle savedInstanceState);

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 初始化数据
     */
    protected abstract void initData();

    @Override
    public void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // A layout id of 0 skips inflation, so initView gets a null view and the fragment returns
        // no view.
        if (createViewLayoutId() != 0) {
            view = inflater.inflate(createViewLayoutId(), container, false);
        }
        // Runs each time the view is created, so a fragment whose view is rebuilt calls initView
        // and initData again.
        initView(view, savedInstanceState);
        initData();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a dialog that may still be open when the fragment is destroyed.
        if (pDialog != null) {
            pDialog.cancel();
        }
    }

    /**
     * The dialog is built on getActivity(), so the fragment must be attached on the first call;
     * later calls only change the message and settings.
     */
    public void createMyDialog(String msg) {
        if (pDialog == null) {
            pDialog = new ProgressDialog(getActivity());
        }
        pDialog.setMessage(msg);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(true);
        pDialog.setProgressStyle(0);
    }


    public void showMyDialog() {
        if (pDialog != null) {
            try {
                // Only the running flag is checked here, unlike the activity version, which also
                // checks isFinishing; a BadTokenException is printed, not thrown.
                if (isRunning) {
                    pDialog.show();
                }
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    public void hideMyDialog() {
        if (pDialog != null) {
            pDialog.cancel();
        }
    }

}
