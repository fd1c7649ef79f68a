/*
 * Stands in for the e-ink engine's character of text.
 */
package com.elnovex.eink.data.text;

import com.elnovex.eink.data.Node2;

public class CharNode extends Node2 {
    private final String mText;

    public CharNode(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
