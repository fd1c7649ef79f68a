/*
 * Stands in for the e-ink engine's node selector; only its filter is used.
 */
package com.elnovex.eink.render;

import com.elnovex.eink.data.Node2;

public final class NodeSelector {
    public interface Filter {
        boolean onSelect(Node2 node);
    }

    private NodeSelector() {
    }
}
