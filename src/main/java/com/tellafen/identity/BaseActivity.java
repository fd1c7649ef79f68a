package com.tellafen.identity;

import android.app.Activity;
import android.os.Bundle;

import com.tellafen.identity.util.ActivityCollector;

/**
 * The identity flow's plain screens: each is kept in the flow's list while open, so that the
 * flow's end closes them all.
 */
public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }
}
