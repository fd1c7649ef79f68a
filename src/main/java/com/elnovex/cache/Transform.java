package com.elnovex.cache;

import android.graphics.Matrix;

/**
 * Document to view mapping of a cache: getDocTransform gives the inverse of getViewTransform.
 */
public interface Transform {
    void getViewTransform(Matrix matrix);

    void getDocTransform(Matrix matrix);
}
