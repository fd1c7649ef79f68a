/*
 * Stands in for the e-ink engine's undo stack: actions done, undone and redone in order.
 */
package com.elnovex.eink.util.undo;

import java.util.ArrayDeque;
import java.util.Deque;

public class UndoStack {
    private final Deque<Action> mDone = new ArrayDeque<Action>();
    private final Deque<Action> mUndone = new ArrayDeque<Action>();

    public void addAndDo(Action action) {
        action.redo();
        mDone.push(action);
        mUndone.clear();
    }

    public boolean undo() {
        if (mDone.isEmpty()) {
            return false;
        }
        Action a = mDone.pop();
        a.undo();
        mUndone.push(a);
        return true;
    }

    public interface Action {
        void redo();

        void undo();
    }
}
