/*
 * Stands in for the e-ink SDK's view attributes: values by key; a listener hears each change.
 */
package com.elnovex.widget;

import java.util.HashMap;
import java.util.Map;

public class Attributes {
    private final Map<String, Object> mValues = new HashMap<String, Object>();
    private AttributesChangeListener mListener;

    public void putValue(String key, Object value) {
        Object old = mValues.put(key, value);
        if (mListener != null) {
            mListener.onChange(key, old, value);
        }
    }

    public Object getValue(String key) {
        return mValues.get(key);
    }

    public void setAttributesChangeListener(AttributesChangeListener listener) {
        mListener = listener;
    }

    public interface AttributesChangeListener {
        void onChange(String key, Object oldValue, Object newValue);
    }
}
