/*
 * Stands in for the e-ink engine's document node: a parent and typed attributes.
 */
package com.elnovex.eink.data;

import java.util.HashMap;
import java.util.Map;

public abstract class Node2 {
    Style mParent;
    private final Map<Class<?>, Object> mAttributes = new HashMap<Class<?>, Object>();

    public Style getParent() {
        return mParent;
    }

    public <T> T getAttribute(Class<T> type) {
        return type.cast(mAttributes.get(type));
    }

    public void setAttribute(Object attribute) {
        mAttributes.put(attribute.getClass(), attribute);
    }
}
