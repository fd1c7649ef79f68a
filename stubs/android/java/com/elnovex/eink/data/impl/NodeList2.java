/*
 * Stands in for the e-ink engine's node list over a java.util.List.
 */
package com.elnovex.eink.data.impl;

import com.elnovex.eink.data.Node2;
import com.elnovex.eink.data.NodeSequence;

import java.util.ArrayList;
import java.util.List;

public class NodeList2 implements NodeSequence {
    protected final List<Node2> mList;

    public NodeList2(List<Node2> list) {
        mList = list;
    }

    public Node2 get(int index) {
        return mList.get(index);
    }

    public int size() {
        return mList.size();
    }

    public NodeSequence subSequence(int from, int to) {
        return new NodeList2(new ArrayList<Node2>(toList().subList(from, to)));
    }

    public int indexOf(Node2 node) {
        return toList().indexOf(node);
    }

    public boolean contains(Node2 node) {
        return toList().contains(node);
    }

    public List<Node2> toList() {
        return new ArrayList<Node2>(mList);
    }

    public List<Node2> getElements() {
        return toList();
    }
}
