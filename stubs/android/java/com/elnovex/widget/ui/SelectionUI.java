/*
 * Stands in for the e-ink SDK's selection UI: a stylus lasso selects the page nodes it touches and
 * hands them to onSelectedChanged; actions go to the ink view's undo stack.
 */
package com.elnovex.widget.ui;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.eink.data.Node2;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.impl.NodeList2;
import com.elnovex.eink.render.InkRenderer;
import com.elnovex.eink.util.undo.UndoStack;
import com.elnovex.widget.InkView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectionUI {
    protected final SelectionState mSelectionState = new SelectionState();
    protected boolean mHasPerformedLongPress;
    private InkView mInkView;
    private final RectF mLasso = new RectF();
    private RectF mExtendButton;

    public InkView getInkView() {
        return mInkView;
    }

    public boolean isSelected() {
        return mSelectionState.isSelected();
    }

    public void clearSelection() {
        mSelectionState.clearSelected();
        refreshSelection();
    }

    public void endEdit() {
        mSelectionState.clearSelected();
    }

    public void refreshSelection() {
    }

    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLasso.set(event.getX(), event.getY(), event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_MOVE:
            mLasso.union(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            mLasso.union(event.getX(), event.getY());
            InkRenderer renderer = mInkView.getInkEditor().getRenderer();
            List<Node2> selected = new ArrayList<Node2>();
            for (Node2 node : renderer.getNodes()) {
                RectF b = renderer.getBounds(node, true);
                if (b != null && RectF.intersects(b, mLasso)) {
                    selected.add(node);
                }
            }
            mSelectionState.mSelected = !selected.isEmpty();
            onSelectedChanged(new NodeList2(selected));
            break;
        }
        return true;
    }

    public boolean onHover(View view, MotionEvent event) {
        return false;
    }

    public void onLoad(InkView view) {
        mInkView = view;
    }

    public void onUnload() {
        mInkView = null;
    }

    public void onViewPortChanged(Rect oldViewPort, Rect newViewPort) {
    }

    public void onViewSizeChanged(int width, int height) {
    }

    protected void getSelectBounds(RectF retRectF) {
    }

    protected void onSelectedChanged(NodeSequence elements) {
    }

    protected void addAndDoAction(UndoStack.Action action) {
        mInkView.addAndDoAction(action);
    }

    protected boolean longPressDeal(View view, MotionEvent event) {
        return false;
    }

    protected void resetLongPressCallback(View view) {
    }

    protected boolean isSelectionAndFingle(MotionEvent event) {
        return false;
    }

    protected void hideCopyPasteEntendButton() {
        mExtendButton = null;
    }

    protected void showCopyPasteExtendButton(int type, RectF bounds) {
        mExtendButton = new RectF(bounds);
    }

    /** Where the copy and paste buttons show, null when hidden. */
    public RectF getExtendButtonBounds() {
        return mExtendButton;
    }

    public static class SelectionState {
        boolean mSelected;

        public boolean isSelected() {
            return mSelected;
        }

        public void clearSelected() {
            mSelected = false;
        }
    }
}
