/*
 * Stands in for the e-ink engine's editable node list: the children of their owner, which becomes
 * their parent.
 */
package com.elnovex.eink.data;

import com.elnovex.eink.data.impl.NodeList2;

import java.util.ArrayList;
import java.util.List;

public class ContainerNode extends NodeList2 {
    private final Style mOwner;

    public ContainerNode(Style owner) {
        super(new ArrayList<Node2>());
        mOwner = owner;
    }

    public void add(Node2 node) {
        insert(size(), node);
    }

    public void addAll(NodeSequence nodes) {
        insertAll(size(), nodes);
    }

    public void insert(int index, Node2 node) {
        mList.add(index, node);
        mOwner.adopt(node);
    }

    /** Null inserts nothing. */
    public void insertAll(int index, NodeSequence nodes) {
        if (nodes == null) {
            return;
        }
        List<Node2> list = nodes.toList();
        for (int i = 0; i < list.size(); i++) {
            insert(index + i, list.get(i));
        }
    }

    public void remove(Node2 node) {
        mList.remove(node);
    }

    public void removeAll(NodeSequence nodes) {
        mList.removeAll(nodes.toList());
    }

    public void clear() {
        mList.clear();
    }
}
