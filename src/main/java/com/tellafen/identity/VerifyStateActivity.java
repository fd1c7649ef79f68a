/*
 * Shows the "message" extra centred in a padded text view, with no other controls.
 */
package com.tellafen.identity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Why the identity server refused the ID number (extra "message").
 */
public class VerifyStateActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setPadding(40, 40, 40, 40);
        // A missing extra leaves the text empty, since TextView shows null as "".
        message.setText(getIntent().getStringExtra("message"));
        setContentView(message);
    }
}
