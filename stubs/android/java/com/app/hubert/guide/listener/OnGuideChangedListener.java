package com.app.hubert.guide.listener;

import com.app.hubert.guide.core.Controller;

/** Stands in for NewbieGuide's (com.app.hubert) guide listener: shown, removed. */
public interface OnGuideChangedListener {
    void onShowed(Controller controller);

    void onRemoved(Controller controller);
}
