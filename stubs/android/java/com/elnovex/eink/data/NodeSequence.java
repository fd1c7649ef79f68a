/*
 * Stands in for the e-ink engine's read-only node list.
 */
package com.elnovex.eink.data;

import java.util.List;

public interface NodeSequence {
    Node2 get(int index);

    int size();

    NodeSequence subSequence(int from, int to);

    int indexOf(Node2 node);

    boolean contains(Node2 node);

    List<Node2> toList();

    List<Node2> getElements();
}
