/*
 * Stands in for the e-ink engine's node with children.
 */
package com.elnovex.eink.data;

public interface NodeContainer {
    NodeSequence getChildren();

    NodeSequence getChildrenOfType(Class<?> type);
}
