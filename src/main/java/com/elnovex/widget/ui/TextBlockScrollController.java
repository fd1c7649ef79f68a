/*
 * Scrolls a text block vertically by writing a ScrollAttribute onto its render item, clamped
 * between its top padding and the negative overflow of its layout. mFlipTextNode and
 * mTextBlockNodeRI are set together by setTextBlockNode and name the block that the padding,
 * bounds, transform and layout lookups read. handleFinger picks the block on down and adds each
 * move's vertical delta. On up it publishes the value under KEY_TEXTBLOCK_SCROLL in the view
 * attributes. anchorLayoutScroll instead jumps a block straight to its lowest scroll. setHandler
 * must be called before handleFinger.
 */
package com.elnovex.widget.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.elnovex.eink.attribute.BoundsAttribute;
import com.elnovex.eink.attribute.PaddingAttribute;
import com.elnovex.eink.attribute.ScrollAttribute;
import com.elnovex.eink.attribute.TransformAttribute;
import com.elnovex.eink.attribute.ViewModeAttribute;
import com.elnovex.eink.data.Node2;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.text.TextBlockNode;
import com.elnovex.eink.render.InkRenderer;
import com.elnovex.eink.render.LayoutInfo;
import com.elnovex.eink.render.NodeSelector;
import com.elnovex.eink.render.RenderItem;
import com.elnovex.eink.util.GeometryUtils;
import com.elnovex.widget.Attributes;
import com.elnovex.widget.InkView;

public class TextBlockScrollController {
    private TextBlockInputUI mInputUI;
    /**
     * Result of the last getScroll call; in handleFinger it briefly holds the raw move delta.
     */
    private float mScroll;
    private Handler mHandler;
    private InkView mInkView;
    private Attributes mAttributes;
    private TextBlockNode mFlipTextNode;
    private RenderItem mTextBlockNodeRI;
    /**
     * Last finger position. It is moved after every move, so each delta is measured from the
     * previous move and not from the down.
     */
    private PointF mFingerDown = new PointF();
    /**
     * Overshoot allowed past either limit before getScroll snaps back.
     */
    private static final float SCROLL_TOLERANCE = 5f;

    private NodeSelector.Filter mTextBlockNodeFilter = new NodeSelector.Filter() {
        public boolean onSelect(Node2 node) {
            if (node instanceof TextBlockNode) {
                return true;
            }
            return false;
        }
    };

    /**
     * The input UI must already have an InkView, since its attributes are read at once.
     */
    public TextBlockScrollController(TextBlockInputUI inputUI) {
        mInputUI = inputUI;
        setInkView(mInputUI.getInkView());
    }

    /**
     * Scrollable when the layout is taller than the bounds minus vertical padding. Example: bounds
     * height 300 with padding 10/10 leaves 280, so a layout height of 400 scrolls.
     */
    private boolean canScroll() {
        RectF padding = getPadding();
        return getLayoutInfo().getHeight() > getLayoutBounds().height() - padding.top - padding.bottom;
    }

    /**
     * Maps the layout bounds through the block's transform. With no transform the attribute's own
     * RectF is returned, and null is returned when there are no bounds.
     */
    private RectF getBoundsByMatrix() {
        RectF layoutBounds = getLayoutBounds();
        Matrix matrix = getTransform();
        RectF retRectF;
        if (layoutBounds == null) {
            return null;
        } else if (matrix == null) {
            retRectF = layoutBounds;
        } else {
            retRectF = new RectF();
            GeometryUtils.transform(layoutBounds, matrix, retRectF);
        }
        return retRectF;
    }

    private TextBlockNode getCursorNode() {
        Cursor cursor = mInputUI.getCursor();
        return null == cursor ? null : cursor.getTextBlockNode();
    }

    private InkRenderer getInkRenderer() {
        return mInkView != null ? mInkView.getInkEditor().getRenderer() : null;
    }

    private LayoutInfo getLayoutInfo() {
        return getInkRenderer().getLayoutInfo(mFlipTextNode);
    }

    private RectF getOriginalBounds(Node2 node, boolean bShape) {
        RenderItem ri = getInkRenderer().getRenderItem(node);
        return ri != null ? ri.getBounds(true, bShape) : null;
    }

    /**
     * Padding as left/top/right/bottom insets, or an all-zero rect when the block has none.
     */
    private RectF getPadding() {
        RectF retRectF = new RectF();
        PaddingAttribute padding = mFlipTextNode.getAttribute(PaddingAttribute.class);
        return padding != null ? padding.getValue() : retRectF;
    }

    private Matrix getTransform() {
        TransformAttribute transformNode = mTextBlockNodeRI.getAttribute(TransformAttribute.class);
        if (transformNode == null) {
            return null;
        }
        return transformNode.getValue();
    }

    /**
     * Shifts bounds down by scroll, or up when scroll is negative.
     */
    private void minusScroll(RectF bounds, float scroll) {
        bounds.top += scroll;
        bounds.bottom += scroll;
    }

    /**
     * Falls back to the cursor's block when none is current, then sets that block's render item
     * scroll to 0.
     */
    private void resetScroll() {
        if (mFlipTextNode == null) {
            mFlipTextNode = getCursorNode();
        }
        ScrollAttribute oldScroll = new ScrollAttribute(0f);
        getInkRenderer().getRenderItem(mFlipTextNode).setAttribute(oldScroll);
    }

    private void setInkView(InkView inkView) {
        mInkView = inkView;
        mAttributes = mInkView.getAttributes();
    }

    /**
     * Makes next the current block and, when its content overflows, sets its scroll to -maxScroll,
     * the lowest value getScroll allows. Example: layout 400, bounds 300, padding 10/10 gives
     * maxScroll 120 and scroll -120. It returns true only for a scrollable block in view mode 2
     * with isTextBlockSel set, leaving the scroll untouched. A non-scrollable block with a nonzero
     * scroll is reset to 0.
     */
    public boolean anchorLayoutScroll(TextBlockNode next, final boolean isTextBlockSel) {
        setTextBlockNode(next);
        if (mTextBlockNodeRI == null) {
            return false;
        }

        ScrollAttribute scrollNode = mTextBlockNodeRI.getAttribute(ScrollAttribute.class);
        float oldScroll = 0f;
        oldScroll = (scrollNode != null) ? scrollNode.getValue() : 0f;

        if (canScroll()) {
            ViewModeAttribute view = next.getAttribute(ViewModeAttribute.class);
            if (view != null && isTextBlockSel
                    && view.getValue() == 2) {
                return true;
            }

            NodeSequence elements = mFlipTextNode.getChildren();
            if (elements != null && elements.size() != 0) {
                RectF dim = getLayoutBounds();
                RectF paddings = getPadding();
                float maxScroll = getLayoutInfo().getHeight() - (dim.height() - paddings.top - paddings.bottom);
                // Without a cursor or its char node the scroll is left as it is.
                if (mInputUI.getCursor() == null || mInputUI.getCursor().getCharNode() == null) {
                    return false;
                }
                scrollNode = new ScrollAttribute(-maxScroll);
                mTextBlockNodeRI.setAttribute(scrollNode);

                // The value is read back from the render item before it is published to the
                // attributes.
                scrollNode = mTextBlockNodeRI.getAttribute(ScrollAttribute.class);
                mAttributes.putValue("KEY_TEXTBLOCK_SCROLL", (scrollNode != null) ? scrollNode.getValue() : 0f);
                getInkRenderer().invalidate(getBoundsByMatrix());
            }
        } else {
            if (oldScroll != 0f) {
                resetScroll();
            }
        }
        return false;
    }

    /**
     * Returns null when no renderer is available.
     */
    RectF getBounds(Node2 node) {
        InkRenderer inkRenderer = getInkRenderer();
        return inkRenderer != null ? inkRenderer.getBounds(node, true) : null;
    }

    /**
     * Insets bounds by the block's padding. Example: (0,0,200,300) with 10 on each side gives
     * (10,10,190,290).
     */
    public RectF getBoundsByPadding(RectF bounds) {
        RectF padding = getPadding();
        return new RectF(
                bounds.left + padding.left,
                bounds.top + padding.top,
                bounds.right - padding.right,
                bounds.bottom - padding.bottom);
    }

    /**
     * Returns null when the render item has no BoundsAttribute.
     */
    protected RectF getLayoutBounds() {
        BoundsAttribute dim = mTextBlockNodeRI.getAttribute(BoundsAttribute.class);
        if (dim == null) {
            return null;
        }
        return dim.getValue();
    }

    /**
     * Adds minus to the stored scroll and clamps the sum. A value above padding.top + 5 becomes
     * padding.top, and one below -(maxScroll + 5) becomes -maxScroll. Values inside the tolerance
     * are returned as is. Example: padding.top 10, stored -50, minus 70 gives 20, which is above
     * 15, so the result is 10. A block without a ScrollAttribute is reset and 0 is returned.
     */
    public float getScroll(float minus) {
        if (mFlipTextNode == null) {
            mFlipTextNode = getCursorNode();
        }
        if (mFlipTextNode == null) {
            return 0f;
        }

        RenderItem flipTextNodeRI = getInkRenderer().getRenderItem(mFlipTextNode);
        ScrollAttribute scrollNode = flipTextNodeRI.getAttribute(ScrollAttribute.class);
        if (scrollNode == null) {
            resetScroll();
            return 0f;
        }

        mScroll = scrollNode.getValue() + minus;
        RectF padding = getPadding();
        if (mScroll > padding.top + SCROLL_TOLERANCE) {
            mScroll = padding.top;
        } else {
            RectF dim = getLayoutBounds();
            float contentHeight = dim.height() - padding.top - padding.bottom;
            float maxScroll = getLayoutInfo().getHeight() - contentHeight;
            if (mScroll < -(maxScroll + SCROLL_TOLERANCE)) {
                mScroll = -maxScroll;
            }
        }
        return mScroll;
    }

    /**
     * Returns 0 when the anchor's render item has no ScrollAttribute.
     */
    float getTextBlockScroll(TextBlockNode anchor) {
        RenderItem ri = getInkRenderer().getRenderItem(anchor);
        ScrollAttribute scrollNode = ri.getAttribute(ScrollAttribute.class);
        return (scrollNode != null) ? scrollNode.getValue() : 0f;
    }

    /**
     * Always returns true. A down sends message 102 and switches to the text block under the
     * finger; if no block is found the previous one stays. A move applies the clamped delta, sends
     * message 100 and invalidates the block's transformed bounds.
     */
    public boolean handleFinger(MotionEvent event) {
        ScrollAttribute scrollNode;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mHandler.sendEmptyMessage(102);
                mFingerDown.set(x, y);

                Node2 node = getInkRenderer().getNodeFinder().findNode(mFingerDown,
                        mTextBlockNodeFilter);
                if (node != null) {
                    setTextBlockNode((TextBlockNode)node);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mFlipTextNode != null && mTextBlockNodeRI != null && canScroll()) {
                    // Example: previous y 200 and current y 230 give delta 30; with a stored
                    // scroll of -40, getScroll(30) yields -10.
                    mScroll = y - mFingerDown.y;
                    scrollNode = new ScrollAttribute(getScroll(mScroll));
                    mTextBlockNodeRI.setAttribute(scrollNode);
                    mHandler.sendEmptyMessage(100);
                    mFingerDown.set(x, y);
                    getInkRenderer().invalidate(getBoundsByMatrix());
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mFlipTextNode != null && mTextBlockNodeRI != null && canScroll()) {
                    scrollNode = mTextBlockNodeRI.getAttribute(ScrollAttribute.class);
                    mAttributes.putValue(
                            "KEY_TEXTBLOCK_SCROLL", (scrollNode != null) ? scrollNode.getValue() : 0f);
                }
                break;
        }
        return true;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * The render item is looked up now and not refreshed later, so a new node must come through
     * here.
     */
    public void setTextBlockNode(TextBlockNode next) {
        mFlipTextNode = next;
        mTextBlockNodeRI = getInkRenderer().getRenderItem(mFlipTextNode);
    }

    public interface OnTextPatternScrollListener {
        void onTextPatternAction(boolean flag);
    }
}
