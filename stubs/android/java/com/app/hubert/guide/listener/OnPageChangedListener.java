package com.app.hubert.guide.listener;

/** Stands in for NewbieGuide's (com.app.hubert) page listener. */
public interface OnPageChangedListener {
    void onPageChanged(int page);
}
