/*
 * Stands in for the e-ink engine's reference to a node's own children.
 */
package com.elnovex.eink.data.impl;

import com.elnovex.eink.data.NodeSequence;

public interface ParentRef {
    NodeSequence getChildren();
}
