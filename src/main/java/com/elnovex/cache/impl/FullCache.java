/*
 * Keeps an off-screen bitmap, at most mMaxSize on each side, of the area around what is visible,
 * and repaints it only where it has been marked dirty. The invalidate methods merge areas into a
 * locked dirty region and notify the callback. draw slides the bitmap's window when the visible
 * clip leaves it, repaints the dirty region through the callback's onDraw, then blits the bitmap.
 * When the clip does not fit the bitmap, draw renders straight to the canvas instead.
 */
package com.elnovex.cache.impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;

import com.elnovex.cache.TempCache;
import com.elnovex.utils.latest.Log;

@SuppressLint("WrongCall")
public class FullCache extends AbstractCache {
    private static final int DEFAULT_CANVAS_WIDTH = 768;
    private static final int DEFAULT_CANVAS_HEIGHT = 1024;

    // 整个画布的尺寸
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Uncapped size from the latest setCanvasSize; calcCacheRect uses it to bound the window's
     * left and top.
     */
    private int mTotalWidth;
    private int mTotalHeight;
    
    // 涂改过的笔画区域
    private final Region mPendingDirtyRegion = new Region();

    // 缓存bitmap的坐标
    private int mLeft;
    private int mTop;

    // 当前客户端请求的区域(也就是视口在doc中的位置)
    private final Rect mRequestRect = new Rect();

    // 当前视口
    private final Rect mViewport = new Rect(0, 0,
            FullCache.DEFAULT_CANVAS_WIDTH, FullCache.DEFAULT_CANVAS_HEIGHT);

    private final Rect mIntersectRect = new Rect();

    /**
     * SRC replaces pixels, alpha included, so shifted cache content is copied exactly.
     */
    private final Paint mPaint = new Paint();

    private TempCache mTempCache;
    private Bitmap mCacheBitmap;
    private Canvas mCacheCanvas;
    private int mTopSaveCount;

    public FullCache() {
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mTempCache = TempCache.getTempCache();
    }

    public void setCanvasSize(int w, int h){
        // Lets the shared temp cache retry allocation after an earlier out-of-memory failure.
        mTempCache.resetFlag();
        if(w < 1 || h < 1){
            return;
        }
        // Each axis keeps the largest size asked for so far and is then capped: after 1000x800, a
        // call with 3000x600 and mMaxSize 2048 gives 2048x800.
        mWidth = Math.max(mWidth, w);
        mHeight = Math.max(mHeight, h);
        
        if (mCacheBitmap != null) {
            mCacheCanvas = null;
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }
        
        // If setMaxSize was never called the cap is 0, so clear() returns early and no bitmap is
        // made.
        if(mWidth > mMaxSize){
            mWidth = mMaxSize;
        }
        if(mHeight > mMaxSize){
            mHeight = mMaxSize;
        }
        mTotalWidth = w;
        mTotalHeight = h;
        
        // 重新设置map的大小
        mViewport.right = mViewport.left + mWidth;
        mViewport.bottom = mViewport.top + mHeight;

        // 需要将画布清空并刷新
        clear();
    }

    @Override
    public void clear() {
        if (mWidth == 0 || mHeight == 0) {
            return;
        }

        if (mCacheBitmap != null
                && (mCacheBitmap.getWidth() != mWidth || mCacheBitmap
                        .getHeight() != mHeight)) {
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }

        if (mCacheBitmap == null) {
            try {
                mCacheBitmap = Bitmap.createBitmap(mWidth, mHeight,
                        Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
                // A zero size makes calcCacheRect return false for any request at least 2 pixels
                // wide or tall, so draw renders directly.
                mHeight = 0;
                mWidth = 0;
            }
        }

        if (mCacheBitmap != null) {
            if (mCacheCanvas == null) {
                mCacheCanvas = new Canvas(mCacheBitmap);
                mTopSaveCount = mCacheCanvas.save();
            } else {
                // Unwind to the base save level first so the clear is not limited by a leftover
                // clip.
                mCacheCanvas.restoreToCount(mTopSaveCount);
                clearCanvas();
                mTopSaveCount = mCacheCanvas.save();
            }
            invalidate();
        }
    }

    private void clearCanvas() {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCacheCanvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void invalidate(RectF rectF) {
    	Log.print("refresh", "FullCache onInvalidate(): rectF="+(rectF==null?rectF:rectF.toString()));
        if (rectF == null) {
            invalidate();
        } else {
            Rect rect = new Rect();
            // Rounds outward, e.g. (1.2, 3.7, 5.1, 6.0) becomes (1, 3, 6, 6), so partly covered
            // pixels are repainted.
            rectF.roundOut(rect);

            invalidate(rect);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // 获取当前需要刷新的区域(在canvas坐标系里面，也就是origin00的坐标系)
        canvas.getClipBounds(mRequestRect);
        // Also trims mRequestRect to the visible part, which calcCacheRect then fits; nothing is
        // drawn if the two do not meet.
        if (mRequestRect.intersect(mViewport)) {
            if (updateBitmap()) {
                Log.print("cachedraw", "fullcache draw cacheBitmap");
                canvas.drawBitmap(mCacheBitmap, mLeft, mTop, null);
            } else {
                Log.print("cachedraw", "fullcache draw RendererTree");
                canvas.save();
                Matrix matrix = new Matrix();
                mTransfrom.getViewTransform(matrix);
                canvas.concat(matrix);

                mCallback.onDraw(canvas);

                canvas.restore();
            }
        }
    }

    @Override
    public void dispose() {
        mCacheCanvas = null;
        
        if(mCacheBitmap!=null){
            mCacheBitmap.recycle();
        }
        
        mCacheBitmap = null;
        
        // This is the shared instance from TempCache.getTempCache, so its scratch bitmap is
        // dropped for every holder; setCanvasSize must not be called after this.
        mTempCache.dispose();
        mTempCache = null;
    }

    private void invalidate() {
        invalidate((Rect) null);
    }

    /**
     * paint() reads and empties the region under the same lock; the callback gets the bounds of
     * all pending dirty area, not just this rect.
     */
    private void invalidate(Rect rect) {
        synchronized (mPendingDirtyRegion) {
            if (rect == null) {
                // Null means everything: the widest region a Region holds (its width must fit an int).
                mPendingDirtyRegion.set(Integer.MIN_VALUE / 2, Integer.MIN_VALUE / 2,
                        Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
            } else {
                mPendingDirtyRegion.union(rect);
            }

            if (mCallback != null) {
                Region region = mPendingDirtyRegion;
                RectF rectf = new RectF(region.getBounds());
                Log.print("refresh", "FullCache invalidate rectf = " + rectf.toString());
                mCallback.onInvalidate(rectf);
            }
        }
    }

    // 刷新屏幕坐标上的脏矩形
    private void invalidateScreen(Region screenRegion) {
        RectF rectF = new RectF();
        Rect bounds = new Rect();
        Matrix matrix = new Matrix();

        // 获取doc变换矩阵
        mTransfrom.getDocTransform(matrix);

        RegionIterator iter = new RegionIterator(screenRegion);
        // 依次遍历所有的需要刷新的脏区域
        synchronized (mPendingDirtyRegion) {
            // mapRect works on single rectangles, so the region is mapped piece by piece, rounding
            // outward.
            while (iter.next(bounds)) {
                rectF.set(bounds);
                // 进行坐标系的转换映射
                matrix.mapRect(rectF);
                rectF.roundOut(bounds);
                mPendingDirtyRegion.op(bounds, Region.Op.UNION);
            }
        }
    }

    private Canvas getCacheCanvas() {
        Canvas canvas = mCacheCanvas;
        // Drops any transform and clip left by the previous user, then saves again so the next
        // call can do the same.
        canvas.restoreToCount(mTopSaveCount);
        mTopSaveCount = canvas.save();
        return canvas;
    }

    // 计算要缓存的区域
    private boolean calcCacheRect() {
    	Log.print("test", "calcCacheRect() mWidth = " + mWidth + ",mHeight = " + mHeight + ", mRequestRect = " + mRequestRect.toString());
    	
        // 超出范围的大小了,直接使用矢量绘制
        int wDelta = (mWidth - mRequestRect.width()) / 2;
        int hDelta = (mHeight - mRequestRect.height()) / 2;
        if (wDelta < 0 || hDelta < 0) {
            return false;
        }

        int l = mLeft;
        int t = mTop;
        // The window moves only when the request sticks out of it, and is then centred on it:
        // mLeft 0, mWidth 2048, request 1420..2500 and wDelta 484 give l = 936.
        if (mLeft > mRequestRect.left) {
            l = Math.max(0, mRequestRect.left - wDelta);
        } else if (mLeft + mWidth < mRequestRect.right) {
            l = Math.min(mTotalWidth, mRequestRect.right - mWidth + wDelta);
        }

        if (mTop > mRequestRect.top) {
            t = Math.max(0, mRequestRect.top - hDelta);
        } else if (mTop + mHeight < mRequestRect.bottom) {
            t = Math.min(mTotalHeight, mRequestRect.bottom - mHeight + hDelta);
        }

        if (l != mLeft || t != mTop) {
            boolean invalid = true;

            mIntersectRect.set(l, t, l + mWidth, t + mHeight);
            if (mIntersectRect.intersect(mLeft, mTop, mLeft + mWidth, mTop + mHeight)) {
                // 需要平移缓存的区域
                Canvas canvas = mTempCache.prepareTempBitmap(mWidth, mHeight);

                if (canvas != null) {
                    canvas.save();
                    canvas.translate(mLeft - l, mTop - t);
                    canvas.drawBitmap(mCacheBitmap, 0, 0, mPaint);
                    canvas.restore();

                    canvas = getCacheCanvas();
                    // The clip limits the copy to the area just written, since the scratch bitmap
                    // may be larger and hold stale pixels elsewhere.
                    canvas.clipRect(mLeft - l, mTop - t, mLeft - l + mWidth,
                            mTop - t + mHeight);
                    canvas.drawBitmap(mTempCache.getTempBitmap(), 0, 0, mPaint);

                    // 刷新重叠部分以外的区域
                    Region screenRegion = new Region(l, t, l + mWidth, t + mHeight);
                    screenRegion.op(mIntersectRect, Region.Op.DIFFERENCE);

                    invalidateScreen(screenRegion);
                    invalid = false;
                }
            }

            // No overlap, or no scratch bitmap: the whole cache is repainted.
            if (invalid) {
                invalidate();
            }

            mLeft = l;
            mTop = t;
        }

        return true;
    }

    // 失校时更新Bitmap缓存
    private boolean updateBitmap() {
        if (!calcCacheRect()) {
            return false;
        }

        Canvas canvas = getCacheCanvas();

        Matrix matrix = new Matrix();
        mTransfrom.getViewTransform(matrix);
        // Moves content at (mLeft, mTop) in view space onto the bitmap's origin.
        matrix.postTranslate(-mLeft, -mTop);
        canvas.concat(matrix);

        paint(canvas);

        return true;
    }

    private void paint(Canvas canvas) {
        new Path();
        Path srcPath = null;
        synchronized (mPendingDirtyRegion) {
            // Taking the path and emptying the region in one locked step keeps invalidations made
            // during onDraw for the next draw.
            srcPath = mPendingDirtyRegion.getBoundaryPath();
            Log.print("test", " bound = " + mPendingDirtyRegion.getBounds());
            mPendingDirtyRegion.setEmpty();
        }
        if (!srcPath.isEmpty()) {
            // Left unrestored here; the next getCacheCanvas call restores past it.
            canvas.save();

            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            canvas.clipPath(srcPath);
            Log.print("clear", "FullCache clear");

            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            mCallback.onDraw(canvas);
        }
    }

    @Override
    public void setViewport(Rect visibleContent) {
        mViewport.set(visibleContent);
    }
}
