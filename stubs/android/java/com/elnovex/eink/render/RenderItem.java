/*
 * Stands in for the e-ink engine's render item of a node: its bounds, transform and scroll as
 * attributes.
 */
package com.elnovex.eink.render;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.elnovex.eink.attribute.BoundsAttribute;
import com.elnovex.eink.attribute.TransformAttribute;

import java.util.HashMap;
import java.util.Map;

public class RenderItem {
    private final Map<Class<?>, Object> mAttributes = new HashMap<Class<?>, Object>();

    public <T> T getAttribute(Class<T> type) {
        return type.cast(mAttributes.get(type));
    }

    public void setAttribute(Object attribute) {
        mAttributes.put(attribute.getClass(), attribute);
    }

    /** The bounds in document coordinates, through the item's transform when transformed is set. */
    public RectF getBounds(boolean transformed, boolean shape) {
        BoundsAttribute b = getAttribute(BoundsAttribute.class);
        if (b == null) {
            return null;
        }
        RectF r = new RectF(b.getValue());
        TransformAttribute t = getAttribute(TransformAttribute.class);
        if (transformed && t != null) {
            t.getValue().mapRect(r);
        }
        return r;
    }

    Matrix getTransform() {
        TransformAttribute t = getAttribute(TransformAttribute.class);
        return t == null ? new Matrix() : t.getValue();
    }
}
