/*
 * Stands in for the e-ink SDK's text cursor: the text block and the character it is at.
 */
package com.elnovex.widget.ui;

import com.elnovex.eink.data.text.CharNode;
import com.elnovex.eink.data.text.TextBlockNode;

public class Cursor {
    private final TextBlockNode mTextBlockNode;
    private final CharNode mCharNode;

    public Cursor(TextBlockNode textBlockNode, CharNode charNode) {
        mTextBlockNode = textBlockNode;
        mCharNode = charNode;
    }

    public TextBlockNode getTextBlockNode() {
        return mTextBlockNode;
    }

    public CharNode getCharNode() {
        return mCharNode;
    }
}
