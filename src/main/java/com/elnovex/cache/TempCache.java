/*
 * Shares one scratch bitmap and its canvas through a lazily created singleton, held by soft
 * references so the garbage collector can reclaim them under memory pressure. prepareTempBitmap
 * reuses the pair while it is at least the requested size and still reachable, and otherwise
 * allocates one of exactly that size. After an out-of-memory failure it returns null until
 * resetFlag is called.
 */
package com.elnovex.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.lang.ref.SoftReference;

public final class TempCache {
	private static final String TAG = "TempCache";
	private static TempCache gInstance;
	private SoftReference<Canvas> mTmpCanvas;
	private SoftReference<Bitmap> mTmpBitmap;
	private int mWidth;
    private int mHeight;
    private boolean mPrepareTempBitmapFailed;

	public static TempCache getTempCache() {
	    if (gInstance == null) {
	        gInstance = new TempCache();
	    }
	    return gInstance;
	}

    public Canvas prepareTempBitmap(int width, int height) {
	    Canvas canvas = null;
        if (mTmpCanvas != null 
                && mWidth >= width 
                && mHeight >= height) {
            // The canvas may be larger than asked for: with 800x600 cached, a request for 400x300
            // returns the 800x600 canvas if it has not been reclaimed.
            canvas = mTmpCanvas.get();
        }
	    if (canvas == null){
	        if(mPrepareTempBitmapFailed){
	            return null;
	        }
	        try{
                Log.v("Cache", "create new bitmap " + width + " * " + height);
                Bitmap bitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                mTmpBitmap = new SoftReference<Bitmap>(bitmap);
                mTmpCanvas = new SoftReference<Canvas>(canvas);
                mWidth = width;
                mHeight = height;
	        }catch(OutOfMemoryError e){
	            e.printStackTrace();
	            mPrepareTempBitmapFailed = true;
	        }
        }
	    return canvas;
	}
	
    public Bitmap getTempBitmap() {
        // May return null once the soft reference has been cleared.
        return mTmpBitmap != null ? mTmpBitmap.get() : null;
    }
    
    public void resetFlag(){
        mPrepareTempBitmapFailed = false;
    }
    
    public void dispose(){
        mTmpCanvas = null;
        mTmpBitmap = null;
    }
}
