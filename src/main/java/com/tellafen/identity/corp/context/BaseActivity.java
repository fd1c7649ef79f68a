/*
 * Base for these screens: the final onCreate runs a fixed sequence of setContentViewId,
 * registration with ActivityCollector, then initData, and calls initView and initTitle only if
 * initData accepts the data. Clicks pass a PalUtils.isDClick() check before reaching onClicked. A
 * WeakRefHandler routes messages to the subclass's handleMessage while the activity is still
 * reachable, and onDestroy unregisters the activity and drops the handler.
 */
package com.tellafen.identity.corp.context;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.util.ActivityCollector;

import java.lang.ref.WeakReference;

/**
 * Content: Activity 基类
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    private WeakRefHandler weakRefHandler = new WeakRefHandler(this);

    protected boolean isDestroyed;
    protected Context mContext;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initData and initView so that subclasses can already look up
        // views there.
        setContentView(setContentViewId());
        ActivityCollector.addActivity(this);
        mContext = this;
        if (initData(getIntent(), savedInstanceState)) {
            isDestroyed = false;
            initView(savedInstanceState);
            initTitle();
        } else {
            // On rejected data the activity finishes before initView or initTitle run, and it
            // stays registered with ActivityCollector until onDestroy.
            finish();
        }
    }

    protected final boolean isAlreadyDestroyed() {
        return isFinishing() || isDestroyed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
        isDestroyed = true;
        // Removing all callbacks and messages with a null token keeps queued messages from
        // reaching a destroyed activity, and after this getWeakRefHandler returns null.
        weakRefHandler.removeCallbacksAndMessages(null);
        weakRefHandler = null;
    }

    @Override
    public final void onClick(View v) {
        // When isDClick() reports true, the click is dropped and onClicked is not called.
        if (PalUtils.isDClick()) return;
        onClicked(v);
    }

    /**
     * 设置Activity的加载view
     */
    protected abstract int setContentViewId();

    /**
     * 从Intent或者savedInstanceState中获取Activity需要的数据
     *
     * @param intent             传入的intent
     * @param savedInstanceState bundle
     * @return true   数据可用
     * false 数据不可用，此时结束Activity
     */
    protected abstract boolean initData(Intent intent, Bundle savedInstanceState);

    /**
     * 用于初始化Activity中的组件
     */
    protected abstract void initView(Bundle savedInstanceState);

    /**
     * 显示标题
     */
    protected abstract void initTitle();

    /**
     * 监听点击事件
     */
    protected abstract void onClicked(View v);

    /**
     * 取得弱引用Handler
     */
    protected WeakRefHandler getWeakRefHandler() {
        return weakRefHandler;
    }

    /**
     * 处理弱引用Handler发送的消息
     */
    protected abstract void handleMessage(BaseActivity weakRefActivity, Message msg);

    protected static class WeakRefHandler extends Handler {

        private WeakReference<BaseActivity> weakRefActivity;

        public WeakRefHandler(BaseActivity activity) {
            weakRefActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets pending messages outlive the activity without keeping it in
            // memory, and messages arriving after it is collected are ignored.
            if (weakRefActivity.get() == null) return;
            weakRefActivity.get().handleMessage(weakRefActivity.get(), msg);
        }
    }
}
