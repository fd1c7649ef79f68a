/*
 * Stands in for the e-ink engine's undoable edit.
 */
package com.elnovex.eink.util.undo.action;

import com.elnovex.eink.util.undo.UndoStack;

public interface Action extends UndoStack.Action {
}
