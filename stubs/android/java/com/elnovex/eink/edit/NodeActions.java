/*
 * Stands in for the e-ink engine's edits of node lists as undoable actions.
 */
package com.elnovex.eink.edit;

import com.elnovex.eink.data.ContainerNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.util.undo.action.Action;

public final class NodeActions {
    public static Action createRemoveAction(final ContainerNode container, final NodeSequence nodes) {
        final int index = container.indexOf(nodes.get(0));
        return new Action() {
            public void redo() {
                container.removeAll(nodes);
            }

            public void undo() {
                container.insertAll(index, nodes);
            }
        };
    }

    public static Action createInsertAction(final ContainerNode container, final int index, final NodeSequence nodes) {
        return new Action() {
            public void redo() {
                container.insertAll(index, nodes);
            }

            public void undo() {
                container.removeAll(nodes);
            }
        };
    }

    private NodeActions() {
    }
}
