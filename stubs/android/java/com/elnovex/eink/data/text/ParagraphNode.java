/*
 * Stands in for the e-ink engine's paragraph: the parent of its characters.
 */
package com.elnovex.eink.data.text;

import com.elnovex.eink.data.ContainerNode;
import com.elnovex.eink.data.Node2;
import com.elnovex.eink.data.NodeContainer;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.Style;
import com.elnovex.eink.data.impl.ParentRef;

public class ParagraphNode extends Style implements NodeContainer, ParentRef {
    private final ContainerNode mChars = new ContainerNode(this);

    /** A paragraph of one character node per character of text. */
    public ParagraphNode(String text) {
        for (int i = 0; i < text.length(); i++) {
            mChars.add(new CharNode(text.substring(i, i + 1)));
        }
    }

    public NodeSequence getChildren() {
        return mChars;
    }

    public NodeSequence getChildrenOfType(Class<?> type) {
        return type == CharNode.class ? mChars : null;
    }

    /** Moves the characters of paragraph other to the end of this one. */
    public void merge(Node2 other) {
        ContainerNode chars = (ContainerNode) ((ParagraphNode) other).getChildren();
        mChars.addAll(chars);
        chars.clear();
    }
}
