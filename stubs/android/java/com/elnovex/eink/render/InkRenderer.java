/*
 * Stands in for the e-ink engine's renderer: the page's nodes, each with a render item, and the
 * layout of text blocks in fixed cells (20 x 30) inside their bounds, less padding, moved by scroll.
 */
package com.elnovex.eink.render;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.elnovex.eink.attribute.BoundsAttribute;
import com.elnovex.eink.attribute.PaddingAttribute;
import com.elnovex.eink.attribute.ScrollAttribute;
import com.elnovex.eink.data.Node2;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.text.CharNode;
import com.elnovex.eink.data.text.ParagraphNode;
import com.elnovex.eink.data.text.TextBlockNode;
import com.elnovex.eink.style.SolidBackground;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InkRenderer {
    public static final float CHAR_WIDTH = 20;
    public static final float LINE_HEIGHT = 30;

    private final List<Node2> mNodes = new ArrayList<Node2>();
    private final Map<Node2, RenderItem> mItems = new HashMap<Node2, RenderItem>();
    private final RectF mDirty = new RectF();
    private final Runnable mOnInvalidate;

    public InkRenderer(Runnable onInvalidate) {
        mOnInvalidate = onInvalidate;
    }

    /** Puts node on the page with its bounds. */
    public void add(Node2 node, RectF bounds) {
        mNodes.add(node);
        getRenderItem(node).setAttribute(new BoundsAttribute(bounds));
    }

    public List<Node2> getNodes() {
        return mNodes;
    }

    public RenderItem getRenderItem(Node2 node) {
        RenderItem ri = mItems.get(node);
        if (ri == null) {
            ri = new RenderItem();
            mItems.put(node, ri);
        }
        return ri;
    }

    public void getViewTransform(Matrix matrix) {
        matrix.reset();
    }

    public RectF getBounds(Node2 node, boolean transformed) {
        if (node instanceof CharNode) {
            RectF r = new RectF();
            layout((TextBlockNode) node.getParent().getParent(), node, r);
            return r;
        }
        return getRenderItem(node).getBounds(transformed, false);
    }

    public LayoutInfo getLayoutInfo(Node2 node) {
        return new LayoutInfo(layout((TextBlockNode) node, null, null) * LINE_HEIGHT);
    }

    /** Lays the block out; puts the bounds of target into out; returns the number of lines. */
    private int layout(TextBlockNode block, Node2 target, RectF out) {
        RenderItem ri = getRenderItem(block);
        RectF b = ri.getBounds(false, false);
        PaddingAttribute pa = block.getAttribute(PaddingAttribute.class);
        RectF pad = pa != null ? pa.getValue() : new RectF();
        ScrollAttribute sa = ri.getAttribute(ScrollAttribute.class);
        float scroll = sa != null ? sa.getValue() : 0;
        int perLine = Math.max(1, (int) ((b.width() - pad.left - pad.right) / CHAR_WIDTH));
        int line = 0;
        NodeSequence paragraphs = block.getChildrenOfType(ParagraphNode.class);
        for (int p = 0; p < paragraphs.size(); p++) {
            NodeSequence chars = ((ParagraphNode) paragraphs.get(p)).getChildren();
            for (int i = 0; i < chars.size(); i++) {
                if (chars.get(i) == target) {
                    float x = b.left + pad.left + (i % perLine) * CHAR_WIDTH;
                    float y = b.top + pad.top + scroll + (line + i / perLine) * LINE_HEIGHT;
                    out.set(x, y, x + CHAR_WIDTH, y + LINE_HEIGHT);
                    ri.getTransform().mapRect(out);
                }
            }
            line += Math.max(1, (chars.size() + perLine - 1) / perLine);
        }
        return line;
    }

    /** Gives the nodes the background colour. */
    public void setBackground(TextBlockNode block, NodeSequence nodes, int color) {
        for (int i = 0; i < nodes.size(); i++) {
            getRenderItem(nodes.get(i)).setAttribute(new SolidBackground(color));
        }
    }

    /** Null invalidates all. */
    public void invalidate(RectF dirty) {
        if (dirty == null) {
            mDirty.set(-1e9f, -1e9f, 1e9f, 1e9f);
        } else {
            mDirty.union(dirty);
        }
        mOnInvalidate.run();
    }

    public RectF getDirty() {
        return mDirty;
    }

    public NodeFinder getNodeFinder() {
        return new NodeFinder();
    }

    /** Finds the topmost page node under a point that the filter takes. */
    public class NodeFinder {
        public Node2 findNode(PointF point, NodeSelector.Filter filter) {
            for (int i = mNodes.size() - 1; i >= 0; i--) {
                Node2 node = mNodes.get(i);
                RectF b = getBounds(node, true);
                if (b != null && b.contains(point.x, point.y) && filter.onSelect(node)) {
                    return node;
                }
            }
            return null;
        }
    }
}
