/*
 * Stands in for the e-ink engine's text block: paragraphs, whose characters its children list runs
 * through in order; paragraphs are removed from and inserted into the block through that list.
 */
package com.elnovex.eink.data.text;

import com.elnovex.eink.data.ContainerNode;
import com.elnovex.eink.data.Node2;
import com.elnovex.eink.data.NodeContainer;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.Style;
import com.elnovex.eink.data.impl.NodeList2;

import java.util.ArrayList;
import java.util.List;

public class TextBlockNode extends Style implements NodeContainer {
    private final ContainerNode mParagraphs = new ContainerNode(this);

    private final ContainerNode mChars = new ContainerNode(this) {
        @Override
        public List<Node2> toList() {
            List<Node2> all = new ArrayList<Node2>();
            for (Node2 p : mParagraphs.toList()) {
                all.addAll(((ParagraphNode) p).getChildren().toList());
            }
            return all;
        }

        @Override
        public Node2 get(int index) {
            return toList().get(index);
        }

        @Override
        public int size() {
            return toList().size();
        }

        @Override
        public void insert(int index, Node2 node) {
            mParagraphs.insert(index, node);
        }

        @Override
        public void remove(Node2 node) {
            mParagraphs.remove(node);
        }
    };

    public TextBlockNode(String... paragraphs) {
        for (String p : paragraphs) {
            mParagraphs.add(new ParagraphNode(p));
        }
    }

    public NodeSequence getChildren() {
        return mChars;
    }

    public NodeSequence getChildrenOfType(Class<?> type) {
        return type == ParagraphNode.class ? new NodeList2(mParagraphs.toList()) : null;
    }
}
