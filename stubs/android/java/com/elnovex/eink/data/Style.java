/*
 * Stands in for the e-ink engine's style node: a node other nodes hang under (paragraphs, blocks).
 */
package com.elnovex.eink.data;

public abstract class Style extends Node2 {
    /** Makes this the parent of node. */
    protected void adopt(Node2 node) {
        node.mParent = this;
    }
}
