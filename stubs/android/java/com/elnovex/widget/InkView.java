/*
 * Stands in for the e-ink SDK's ink view: a page of nodes laid out by the renderer, an overlay
 * canvas, attributes, an undo stack, and the pen mode settings.
 */
package com.elnovex.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elnovex.eink.render.InkRenderer;
import com.elnovex.eink.util.undo.UndoStack;

public class InkView extends View {
    private final InkCanvas mInkCanvas = new InkCanvas();
    private final Attributes mAttributes = new Attributes();
    private final UndoStack mUndoStack = new UndoStack();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final InkEditor mEditor = new InkEditor();
    private int mPattern;
    private boolean mSideKeyEnable;
    private boolean mSelectedMode;

    public InkView(Context context) {
        super(context);
    }

    public InkCanvas getInkCanvas() {
        return mInkCanvas;
    }

    public InkEditor getInkEditor() {
        return mEditor;
    }

    public Attributes getAttributes() {
        return mAttributes;
    }

    public UndoStack getUndoStack() {
        return mUndoStack;
    }

    public void addAndDoAction(UndoStack.Action action) {
        mUndoStack.addAndDo(action);
        invalidate();
    }

    public int getCurrentPattern() {
        return mPattern;
    }

    public void setCurrentPattern(int pattern) {
        mPattern = pattern;
    }

    public boolean isSideKeyEnable() {
        return mSideKeyEnable;
    }

    public void setSideKeyEnable(boolean enable) {
        mSideKeyEnable = enable;
    }

    public boolean isSelectedMode() {
        return mSelectedMode;
    }

    public void setSelectedMode(boolean selectedMode) {
        mSelectedMode = selectedMode;
    }

    @Override
    public Handler getHandler() {
        // Android's View.getHandler gives null while the view is not attached to a window. This
        // stub falls back to its own handler on the main looper in that case, so a caller here
        // always gets a handler.
        Handler h = super.getHandler();
        return h != null ? h : mHandler;
    }

    public class InkEditor {
        private final InkRenderer mRenderer = new InkRenderer(new Runnable() {
            public void run() {
                invalidate();
            }
        });

        public InkRenderer getRenderer() {
            return mRenderer;
        }
    }
}
