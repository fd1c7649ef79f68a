/*
 * Drives touch editing of the current selection on an InkView. When the selection changes it
 * builds a SingleShape for one element or a MultipleShape for several, and an inner painter puts
 * that shape's selection items on the ink canvas as drawables. A stylus down on an item starts an
 * action. Moves preview it, and any other action such as up or cancel validates it into an undo
 * action applied through addAndDoAction. A down elsewhere falls back to SelectionUI's selection
 * handling or clears the selection. mActiveShape, mSelectedItems and the painter share state, so
 * refreshSelection must run after the shape, view port or view size changes; that keeps the
 * hit-test set and the drawn items in step.
 */
package com.elnovex.widget.ui;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.util.undo.UndoStack;
import com.elnovex.widget.Attributes;
import com.elnovex.widget.InkCanvas;
import com.elnovex.widget.InkView;
import com.elnovex.widget.ui.shape.AbstractShape;
import com.elnovex.widget.ui.shape.MultipleShape;
import com.elnovex.widget.ui.shape.SelectionItem;
import com.elnovex.widget.ui.shape.SingleShape;

import java.util.HashSet;

public class ShapeUI extends SelectionUI implements Attributes.AttributesChangeListener {
    /**
     * Shape built from the current selection. It is null when nothing is selected, after
     * clearSelection, and after endEdit.
     */
    private AbstractShape mActiveShape;

    /**
     * Items of mActiveShape fetched in refreshSelection. The same set is used for hit-testing in
     * getSelectionItem and by the painter to add and remove drawables, so the painter must clean
     * before this field is replaced.
     */
    private HashSet<SelectionItem> mSelectedItems = null;
    private OnSelectionItemClickListener mClickListener;
    private float mMinShowSize;
    /**
     * Set on each stylus down and used to route the rest of the gesture in onTouch. mOnAction
     * means an item was hit and not consumed by beforeClick. mOnSelection means no item was hit
     * and the side key or selected mode asks for selection.
     */
    private boolean mOnAction = false;
    private boolean mOnSelection = false;
    /**
     * Item hit at the last down, or null. doAction previews and commits against it.
     */
    private SelectionItem mSelectionItem = null;
    /**
     * Press position of the last down. It is the start point for showAction and validateAction,
     * and getIntentPoint hands out this same object.
     */
    private PointF mFirstPointF = new PointF();
    private SelectionItemsCanvasPainter mSelectionItemsPainter;
    private boolean mIntentTranslate = false;
    /**
     * Copied from each new view port in onViewPortChanged and passed to every shape built in
     * onSelectedChanged.
     */
    private Rect mShapeViewPort = new Rect();

    /**
     * Refuses events only when a view is attached and its current pattern is 1; with no view every
     * event passes.
     */
    private boolean acceptEventInCurrPattern() {
        InkView inkView = getInkView();
        return inkView == null || inkView.getCurrentPattern() != 1;
    }

    /**
     * Runs an item action for one event. A down hides the copy/paste extend button and then
     * previews like a move. Pointer down and up are ignored so extra fingers neither preview nor
     * commit. Every other action commits the change from mFirstPointF to point.
     */
    private void doAction(MotionEvent event, PointF point) {
        SelectionItem item;
        int evtType = event.getActionMasked();
        switch (evtType) {
            case android.view.MotionEvent.ACTION_POINTER_DOWN:
            case android.view.MotionEvent.ACTION_POINTER_UP:
                break;
            case android.view.MotionEvent.ACTION_DOWN:
                startAction();
                hideCopyPasteEntendButton();
                // fall through
            case android.view.MotionEvent.ACTION_MOVE:
                if (mSelectionItem != null) {
                    mActiveShape.showAction(mSelectionItem, mFirstPointF, point);
                }
                break;
            default:
                item = mSelectionItem;
                if (item != null) {
                    UndoStack.Action action;
                    // A null action means nothing changes. No undo entry is pushed and afterClick
                    // is not called, but the selection is still refreshed below.
                    action = mActiveShape.validateAction(item, mFirstPointF, point);
                    if (action != null) {
                        addAndDoAction(action);
                        // After a committed action on an item at position 7 the selection is
                        // cleared. mSelectionItem still holds the hit item, so afterClick receives
                        // it in that case too.
                        if (mSelectionItem.mPosition == 7) {
                            clearSelection();
                        }
                        if (mClickListener != null) {
                            mClickListener.afterClick(mSelectionItem);
                        }
                    }

                    refreshSelection();
                    // When a view exists, showing the extend button is posted to its handler and
                    // runs on a later pass of that thread's loop, after refreshSelection's work.
                    // Without a view the same check runs inline. Either way the button appears
                    // only while selected and with a non-empty select rect.
                    Runnable showTextExtendBtn = new Runnable() {
                        @Override
                        public void run() {
                            if (mSelectionState.isSelected()) {
                                RectF r = new RectF();
                                mActiveShape.getSelectRectF(r);
                                if (!r.isEmpty()) {
                                    showCopyPasteExtendButton(2, r);
                                }
                            }
                        }
                    };
                    InkView inkView = getInkView();
                    if (inkView != null) {
                        inkView.getHandler().post(showTextExtendBtn);
                    } else {
                        if (mSelectionState.isSelected()) {
                            RectF r = new RectF();
                            mActiveShape.getSelectRectF(r);
                            if (!r.isEmpty()) {
                                showCopyPasteExtendButton(2, r);
                            }
                        }
                    }
                }
                // The shape bitmap is reset and endAction runs for every committing event, even
                // when no item was hit.
                if (mActiveShape != null) {
                    mActiveShape.resetShapeBitmap();
                }
                endAction();
                break;
        }
    }

    /**
     * Hit-tests the selection items at the down point and sets up routing for the gesture. It
     * returns true only when beforeClick consumes the hit item. That early return leaves mOnAction
     * false, and mSelectionItem and mFirstPointF keep their values from the previous gesture.
     */
    private boolean doActionDown(MotionEvent event) {
        boolean result = false;
        mOnSelection = false;
        mOnAction = false;

        SelectionItem selectionItem = getSelectionItem(event.getX(), event.getY());

        if (selectionItem != null) {
            if ((null != mClickListener) &&
                    (true == mClickListener.beforeClick(selectionItem))) {
                result = true;
                return result;
            }
            mOnAction = true;
            // The pressed item stays on screen, drawn pressed, while other non-persistent items
            // are removed. For an item at position 9, hide(null) removes every item.
            if (selectionItem.mPosition != 9) {
                setBlockSelectionItemsPaint(true, selectionItem);
            } else {
                setBlockSelectionItemsPaint(true, null);
            }
        }

        mSelectionItem = selectionItem;
        mFirstPointF.set(event.getX(), event.getY());
        isIntentTranslate(mSelectionItem);
        // Selection is only considered when no item action started.
        if (!mOnAction) {
            mOnSelection = isSelection(event);
        }

        return result;
    }

    /**
     * The finger path only records the hit item; no action starts here.
     */
    private void doFingleActionDown(MotionEvent event) {
        mSelectionItem = getSelectionItem(event.getX(), event.getY());
    }

    /**
     * Returns an item whose area contains (x, y), or null. An item at position 9 gives way to a
     * later hit, but any other kept hit is final. Example: iteration meets A(9), B(3), C(5) → A,
     * then B, and C is skipped. HashSet order is unspecified, so which of two overlapping non-9
     * items wins is not fixed.
     */
    private SelectionItem getSelectionItem(float x, float y) {
        SelectionItem selectionItem = null;

        if (null != mSelectedItems) {
            for (SelectionItem item : mSelectedItems) {
                if (item.intersectsItem(x, y)) {
                    if (selectionItem == null || selectionItem.mPosition == 9) {
                        selectionItem = item;
                    }
                }
            }
        }
        return selectionItem;
    }

    /**
     * Needs an attached InkView. A held secondary button counts only when the side key is enabled;
     * otherwise the view's selected mode decides.
     */
    private boolean isSelection(MotionEvent event) {
        if (getInkView().isSideKeyEnable() && (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) == MotionEvent.BUTTON_SECONDARY) {
            return true;
        }
        return getInkView().isSelectedMode();
    }

    /**
     * A stylus as first pointer is always accepted. Any other tool type is accepted only while
     * something is selected.
     */
    protected boolean acceptEvent(MotionEvent event) {
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS
                || isSelected();
    }

    @Override
    public void clearSelection() {
        // The shape bitmap is released before the reference is dropped.
        if (mActiveShape != null) {
            mActiveShape.clearShapeBitmap();
        }
        mActiveShape = null;
        super.clearSelection();
    }

    /**
     * Hook run after each committing event in doAction; empty here.
     */
    protected void endAction() {
    }

    @Override
    public void endEdit() {
        // The painter cleans while mSelectedItems still lists its drawables. Nulling the set first
        // would leave the items on the canvas.
        super.endEdit();
        mActiveShape = null;
        if (mSelectionItemsPainter != null) {
            mSelectionItemsPainter.clean();
        }
        mSelectedItems = null;
    }

    public PointF getIntentPoint() {
        return mFirstPointF;
    }

    public boolean getIntentTranslate() {
        return mIntentTranslate;
    }

    /**
     * Leaves retRectF unchanged when there is no shape or nothing is selected.
     */
    @Override
    protected void getSelectBounds(RectF retRectF) {
        if (mActiveShape != null && mSelectionState.isSelected()) {

            RectF selectedBounds = new RectF();
            selectedBounds = mActiveShape.getSelectedBoundForOut();
            retRectF.set(selectedBounds);
        }
    }

    /**
     * Sets mIntentTranslate to true for items at position 9 or 4 and to false otherwise. The only
     * caller passes mSelectionItem, so its null check also covers item.
     */
    public void isIntentTranslate(SelectionItem item) {

        if (mSelectionItem == null) {
            this.mIntentTranslate = false;
            return;
        }

        if (item.mPosition == 9 ||
                item.mPosition == 4) {
            this.mIntentTranslate = true;
        } else {
            this.mIntentTranslate = false;
        }
    }

    @Override
    public void onChange(String key, Object oldValue, Object newValue) {
    }

    /**
     * While selected, hovers are consumed here and the base hover handling is skipped.
     */
    @Override
    public boolean onHover(View view, MotionEvent event) {
        if (isSelected()) {
            return true;
        } else {
            return super.onHover(view, event);
        }
    }

    @Override
    public void onLoad(InkView view) {
        super.onLoad(view);
        // The painter exists only from here until onUnload.
        Attributes attributes = view.getAttributes();
        attributes.setAttributesChangeListener(this);
        mSelectionItemsPainter = new SelectionItemsCanvasPainter();
    }

    /**
     * A null or empty sequence leaves no shape. One element builds a SingleShape, and several
     * build a MultipleShape whose bitmap is reset at once. With no shape, or a shape without
     * selection items, the selected state is cleared. Otherwise the min show size is applied
     * before the items are fetched.
     */
    @Override
    protected void onSelectedChanged(NodeSequence elements) {
        mActiveShape = null;
        if (elements == null || elements.size() == 0) {
            // nothing selected
        } else if (elements.size() == 1) {
            SingleShape singleShape = new SingleShape(this);
            singleShape.setElements(elements.getElements());
            mActiveShape = singleShape;
            mActiveShape.setViewPort(mShapeViewPort);
        } else {
            MultipleShape multiShape = new MultipleShape(this);
            multiShape.setElements(elements.getElements());
            mActiveShape = multiShape;
            mActiveShape.setViewPort(mShapeViewPort);
            mActiveShape.resetShapeBitmap();
        }

        if (mActiveShape == null || (mActiveShape.getSelectionItems() == null)) {
            mSelectionState.clearSelected();
        } else {
            mActiveShape.setMinShowSize(mMinShowSize);
            refreshSelection();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Checks run in order: the pattern gate, then eraser events swallowed while selected, then
        // non-accepted events sent to long-press handling.
        if (!acceptEventInCurrPattern()) {
            return false;
        }

        if (isSelected()
                && event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
            return true;
        }

        if (!acceptEvent(event)) {
            // After a finger long press, a down records the hit item and forces selection routing,
            // and each move hit-tests again. All of these are consumed.
            if (longPressDeal(view, event)) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    doFingleActionDown(event);
                    mOnSelection = true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    doFingleActionDown(event);
                }
                return true;
            }
            return false;
        }
        isSelectionAndFingle(event);
        boolean consumed = false;
        float x = event.getX();
        float y = event.getY();
        int evtType = event.getAction();

        switch (evtType) {
            case android.view.MotionEvent.ACTION_DOWN:
                // When beforeClick consumed the down, the whole event is reported as not handled.
                if (doActionDown(event)) {
                    return false;
                }
                // fall through
            default:
                PointF point = new PointF(x, y);
                if (mOnAction) {
                    doAction(event, point);
                    consumed = true;
                } else if (mOnSelection) {
                    consumed = super.onTouch(view, event);
                }

                // A down that neither hits an item nor starts a selection clears the current
                // selection and is consumed, so a tap outside deselects.
                if (evtType == android.view.MotionEvent.ACTION_DOWN && !consumed && isSelected()) {
                    clearSelection();
                    consumed = true;
                }
                break;
        }
        // A stylus down clears the long-press flag. Until then a flag set earlier marks every
        // event as consumed.
        if (evtType == android.view.MotionEvent.ACTION_DOWN
                && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            mHasPerformedLongPress = false;
        }
        if (mHasPerformedLongPress) {
            consumed = true;
        }
        if (evtType == android.view.MotionEvent.ACTION_UP || evtType == android.view.MotionEvent.ACTION_CANCEL) {
            resetLongPressCallback(view);
        }
        return consumed;
    }

    @Override
    public void onUnload() {
        // The painter cleans before it is dropped so its drawables leave the canvas. The shape is
        // cleared but its reference is kept.
        if (mSelectionItemsPainter != null) {
            mSelectionItemsPainter.clean();
        }
        mSelectionItemsPainter = null;
        if (mActiveShape != null) {
            mActiveShape.clear();
        }
        super.onUnload();
    }

    @Override
    public void onViewPortChanged(Rect oldViewPort, Rect newViewPort) {
        // The shared rect is updated before the base class is notified.
        mShapeViewPort.set(newViewPort);
        super.onViewPortChanged(oldViewPort, newViewPort);
    }

    @Override
    public void onViewSizeChanged(int width, int height) {
        super.onViewSizeChanged(width, height);
        refreshSelection();
    }

    /**
     * The order matters. Old drawables are removed while mSelectedItems still names them. The
     * shape's matrix and window bound are recomputed before its items are fetched, and only then
     * are the new drawables added.
     */
    @Override
    public void refreshSelection() {
        if (mSelectionItemsPainter != null) {
            mSelectionItemsPainter.clean();
        }
        mSelectedItems = null;
        if (mActiveShape != null) {
            mActiveShape.setViewMatrix();
            mActiveShape.updateWindowBound();
            mSelectedItems = mActiveShape.getSelectionItems();
            if (mSelectionItemsPainter != null) {
                mSelectionItemsPainter.reinitialize();
            }
        }
    }

    /**
     * When block is true, all items are hidden except skip and persistent ones, or every item when
     * skip is null. When block is false, every item is added again.
     */
    public void setBlockSelectionItemsPaint(boolean block, SelectionItem skip) {
        if (block) {
            mSelectionItemsPainter.hide(skip);
        } else {
            mSelectionItemsPainter.reinitialize();
        }
    }

    /**
     * Applied to a shape only at the next onSelectedChanged.
     */
    public void setMinShowSize(float value) {
        this.mMinShowSize = value;
    }

    public void setOnSelectionItemClickListener(
            OnSelectionItemClickListener listener) {
        this.mClickListener = listener;
    }

    protected void startAction() {
    }

    /**
     * beforeClick returning true consumes the down on that item. afterClick runs only after an
     * action was validated and applied.
     */
    public interface OnSelectionItemClickListener {
        boolean beforeClick(SelectionItem item);

        void afterClick(SelectionItem item);
    }

    /**
     * mVisible marks that item drawables are on the canvas. mHide marks that a hide with a pressed
     * item has run, so later hides do nothing until reinitialize.
     */
    protected class SelectionItemsCanvasPainter {

        boolean mVisible = false;
        boolean mHide = false;

        /**
         * Only StateListDrawables change: index 1 when pressed, index 0 otherwise.
         */
        private void setPressState(Drawable d, boolean id) {
            if (d instanceof StateListDrawable) {
                ((StateListDrawable) d).selectDrawable(id ? 1 : 0);
            }
        }

        /**
         * Returns each drawable to the unpressed state and removes it. It does nothing when not
         * visible and does not reset mHide.
         */
        protected void clean() {
            if (mVisible) {
                InkView inkView = getInkView();
                if (inkView != null && ShapeUI.this.mSelectedItems != null) {
                    InkCanvas canvas = inkView.getInkCanvas();
                    for (SelectionItem selectItem : mSelectedItems) {
                        Drawable itemDrawable = selectItem.getDrawable();
                        setPressState(itemDrawable, false);
                        canvas.removeDrawable(itemDrawable);
                    }
                }
                mVisible = false;
            }
        }

        protected void hide(SelectionItem item) {
            if (null == item) {
                clean();
            } else if (mVisible && !mHide) {
                InkView inkView = getInkView();
                if (inkView != null && ShapeUI.this.mSelectedItems != null) {
                    InkCanvas canvas = inkView.getInkCanvas();
                    for (SelectionItem selectItem : mSelectedItems) {
                        if (selectItem != item
                                && !selectItem.isPersistent()) {
                            canvas.removeDrawable(selectItem.getDrawable());
                        }
                    }
                    setPressState(item.getDrawable(), true);
                }
                mHide = true;
            }
        }

        /**
         * Items at position 9 go to canvas slot 0 and all others to slot 1. mVisible is set even
         * when no view or no items exist.
         */
        protected void reinitialize() {
            InkView inkView = getInkView();
            if (inkView != null && ShapeUI.this.mSelectedItems != null) {
                for (SelectionItem selectItem : mSelectedItems) {
                    InkCanvas canvas = inkView.getInkCanvas();
                    if (selectItem.mPosition == 9) {
                        canvas.addDrawable(0,
                                selectItem.getDrawable());
                    } else {
                        canvas.addDrawable(1,
                                selectItem.getDrawable());
                    }
                }
            }
            mVisible = true;
            mHide = false;
        }
    }
}
