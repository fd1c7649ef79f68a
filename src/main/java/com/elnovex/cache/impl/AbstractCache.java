/*
 * Base for Cache implementations that stores the callback, transform and size limit, with empty
 * defaults for invalidate, setCanvasSize, draw and setViewport.
 */
package com.elnovex.cache.impl;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.elnovex.cache.Cache;
import com.elnovex.cache.Transform;

public abstract class AbstractCache implements Cache {

    protected Callback mCallback;
    
    protected Transform mTransfrom;
    
    /**
     * Zero until setMaxSize is called.
     */
    protected int mMaxSize;
    
    public void invalidate(RectF rectF) {
    }

    public void setMaxSize(int maxSize) {
        this.mMaxSize = maxSize;
    }

    public void setCanvasSize(int width, int height){
        
    }
    
    public void draw(Canvas canvas) {
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
    
    public void setTransform(Transform transform) {
        // A null transform is ignored, so the previous one stays in use.
        if (transform != null) {
            mTransfrom = transform;
        }
    }

    public void setViewport(Rect visibleContent) {
    }

}
