/*
 * Stands in for the e-ink SDK's selected shape: the bounds of the selected nodes, a handle over
 * them (9, moves) and one at their lower right corner (2, scales); a drag on a handle becomes an
 * undoable change of the nodes' transforms.
 */
package com.elnovex.widget.ui.shape;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

import com.elnovex.eink.attribute.TransformAttribute;
import com.elnovex.eink.data.Node2;
import com.elnovex.eink.render.InkRenderer;
import com.elnovex.eink.render.RenderItem;
import com.elnovex.eink.util.undo.UndoStack;
import com.elnovex.widget.ui.ShapeUI;
import com.elnovex.widget.ui.shape.resource.ResourceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class AbstractShape {
    private static final int HANDLE = 24;
    private final ShapeUI mShapeUI;
    private List<Node2> mElements = new ArrayList<Node2>();
    private final RectF mBounds = new RectF();
    private final PointF mPreview = new PointF();
    private float mMinShowSize;

    protected AbstractShape(ShapeUI shapeUI) {
        mShapeUI = shapeUI;
    }

    private InkRenderer renderer() {
        return mShapeUI.getInkView().getInkEditor().getRenderer();
    }

    public void setElements(List<Node2> elements) {
        mElements = elements;
        updateWindowBound();
    }

    public void setViewPort(Rect viewPort) {
    }

    public void setViewMatrix() {
    }

    public void setMinShowSize(float size) {
        mMinShowSize = size;
    }

    public void updateWindowBound() {
        mBounds.setEmpty();
        for (Node2 node : mElements) {
            RectF b = renderer().getBounds(node, true);
            if (b != null) {
                mBounds.union(b);
            }
        }
    }

    /** Null when the selection is smaller than the minimum shown size. */
    public HashSet<SelectionItem> getSelectionItems() {
        if (mBounds.isEmpty() || Math.max(mBounds.width(), mBounds.height()) < mMinShowSize) {
            return null;
        }
        HashSet<SelectionItem> items = new HashSet<SelectionItem>();
        Rect body = new Rect();
        mBounds.roundOut(body);
        items.add(new SelectionItem(9, body, new ColorDrawable(0x2000AAFF)));
        Rect corner = new Rect(body.right - HANDLE / 2, body.bottom - HANDLE / 2, body.right + HANDLE / 2,
                body.bottom + HANDLE / 2);
        items.add(new SelectionItem(2, corner, ResourceManager.getDefault().getDrawable("selection_item_southeast_up")));
        return items;
    }

    public void showAction(SelectionItem item, PointF from, PointF to) {
        mPreview.set(to.x - from.x, to.y - from.y);
    }

    public UndoStack.Action validateAction(SelectionItem item, PointF from, PointF to) {
        final Matrix change = new Matrix();
        if (item.mPosition == 9) {
            change.setTranslate(to.x - from.x, to.y - from.y);
        } else if (item.mPosition == 2 && mBounds.width() > 0 && mBounds.height() > 0) {
            change.setScale((mBounds.width() + to.x - from.x) / mBounds.width(),
                    (mBounds.height() + to.y - from.y) / mBounds.height(), mBounds.left, mBounds.top);
        }
        if (change.isIdentity()) {
            return null;
        }
        final List<Node2> nodes = new ArrayList<Node2>(mElements);
        final List<Matrix> before = new ArrayList<Matrix>();
        for (Node2 node : nodes) {
            TransformAttribute t = renderer().getRenderItem(node).getAttribute(TransformAttribute.class);
            before.add(t == null ? new Matrix() : t.getValue());
        }
        return new UndoStack.Action() {
            public void redo() {
                for (int i = 0; i < nodes.size(); i++) {
                    Matrix m = new Matrix(before.get(i));
                    m.postConcat(change);
                    renderer().getRenderItem(nodes.get(i)).setAttribute(new TransformAttribute(m));
                }
                updateWindowBound();
            }

            public void undo() {
                for (int i = 0; i < nodes.size(); i++) {
                    RenderItem ri = renderer().getRenderItem(nodes.get(i));
                    ri.setAttribute(new TransformAttribute(before.get(i)));
                }
                updateWindowBound();
            }
        };
    }

    public void getSelectRectF(RectF out) {
        out.set(mBounds);
    }

    public RectF getSelectedBoundForOut() {
        return new RectF(mBounds);
    }

    public void resetShapeBitmap() {
        mPreview.set(0, 0);
    }

    public void clearShapeBitmap() {
        mPreview.set(0, 0);
    }

    public void clear() {
        mElements = new ArrayList<Node2>();
        mBounds.setEmpty();
    }
}
