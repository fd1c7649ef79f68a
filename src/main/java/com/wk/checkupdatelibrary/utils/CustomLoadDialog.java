package com.wk.checkupdatelibrary.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * The update check's loading dialog: a spinner in the given theme.
 */
public class CustomLoadDialog extends Dialog {

    public CustomLoadDialog(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
