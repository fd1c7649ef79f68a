/*
 * A pen-input layout for signing over a PDF page. It wraps the drawing, stroke and export calls of
 * the base handwriting layout, scales its transform to the page zoom while the reader scales, and
 * turns the drawn strokes into a trimmed bitmap. checkTransparentSignatureBitmap exports the whole
 * canvas, asks a native routine for the bounds of the drawn pixels, crops to them, and keeps both
 * the full bitmap and the trim rectangle. clearBitmap resets the strokes, that bitmap and the
 * rectangle. On devices that are not phones, stylus presses raise the view and go to the listener,
 * which expects setListener to have been called first.
 */
package com.quasadex.pdf.seal.written.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.artifex.mupdf.PageView;
import com.artifex.mupdf.ReaderView;
import com.elnovex.eink.api.PennableLayout;
import com.elnovex.epen.scrawl.Scrawl;
import com.elnovex.widget.ExportData;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFView;

public class SignaturePadP extends PennableLayout {
    private static final String ACTION_PEN_SELECT = "com.elnovex.SWITCHPENFINISH";
    private Rect mTrimRect;
    Scrawl.HandwritingEventListener listener = null;

    public SignaturePadP(Context context) {
        super(context);
    }


    public SignaturePadP(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignaturePadP(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Scrawl.HandwritingEventListener getListener() {
        return listener;
    }

    public void setListener(Scrawl.HandwritingEventListener listener) {
        this.listener = listener;
    }




    public void setStrokeColor(int color){
        super.setStrokeColor(color);
    }

    public void setStrokeWidth(float width){
        // The requested width is divided by PageView.scale before it reaches the base layout; a
        // width of 6 at scale 2 is stored as 3.
        super.setStrokeWidth(width/PageView.scale);
    }

    public int getStrokeColor(){
        return super.getStrokeColor();
    }

    public float getStrokeWidth(){
        return super.getStrokeWidth();
    }

    public void clear(){
        super.clear();
    }

    public void setSideKeyEnable(boolean sideKeyEnable){
        super.setSideKeyEnable(sideKeyEnable);
    }


    public Object[] getData(){
        return super.getCanvasGraphicsNodeData();
    }

    public void add(Object node){
        super.append(node);
    }

    public void setTransform(Matrix transform){
        super.setTransform(transform);
    }

    public Rect computeBounds(Rect bounds){
        return super.computeBounds(bounds);
    }

    public ExportData[] exportData(RectF rectF){
        return super.exportData(rectF);
    }


    public Object[] select(RectF docBounds, PennableLayout.SelectMode selectMode){
        // Converts the enum to its mode value and calls the base overload that takes it.
        return select(docBounds, selectMode.mode);
    }



    /**
     * The trim rectangle comes from checkTransparentSignatureBitmap, or is computed once here with
     * computeBounds and cached. A rectangle of zero width is treated as empty and gives null.
     * Otherwise its center is returned: left 10, right 30, top 20 and bottom 60 give (20, 40).
     */
    public Point getBitmapLoc() {
        if (mTrimRect == null) {
            mTrimRect = computeBounds(new Rect());
        }
        if (mTrimRect.left == mTrimRect.right) {
            return null;
        }
        return new Point((mTrimRect.right + mTrimRect.left) / 2, (mTrimRect.top + mTrimRect.bottom) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While the reader is scaling, every redraw resets the transform to a uniform
        // PageView.wscale scale; both branches build the same matrix.
        if (ReaderView.mScaling) {
            if (mSignatureBitmap != null) {
                Matrix matrix = new Matrix();
                matrix.setScale(PageView.wscale, PageView.wscale);
                    setTransform(matrix);
            } else {
                Matrix matrix = new Matrix();
                matrix.setScale(PageView.wscale, PageView.wscale);

                    setTransform(matrix);

            }
        }
        if (ReaderView.isfinish) {
            // The flag is cleared first, so this reset runs once each time the reader sets it
            // rather than on every draw.
            ReaderView.isfinish = false;
            if (mSignatureBitmap != null) {
                Matrix matrix = new Matrix();
                Log.e("canvas~~~~~~~~~", canvas.getHeight()+"++"+canvas.getWidth()+"++"+
                mSignatureBitmap.getHeight()+"++"+mSignatureBitmap.getWidth()+"++"+ PageView.wscale);
                matrix.setScale(PageView.wscale, PageView.wscale);

                    setTransform(matrix);

            } else {
                Matrix matrix = new Matrix();
                matrix.setScale(PageView.wscale, PageView.wscale);

                    setTransform(matrix);
            }
        }

        // Raising the view on every draw keeps it above its siblings.
        bringToFront();

        super.onDraw(canvas);
    }

    //触摸屏
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // super.onTouchEvent runs once here; its result is logged and returned.
        boolean handled = super.onTouchEvent(motionEvent);
        Log.e("SignaturePadP", "+"+handled);
        // This applies only when PDFView.isTK is false. On phones every touch is declined so that
        // it reaches the views below. On other devices a stylus down raises this view and reports
        // the stroke start to the listener. In all other cases the result from the base handler is
        // returned.
        if (!PDFView.isTK) {//笔
            if (PDFApplication.isPhone) {
                // 手机默认 不经过最上层
                return false;
            }
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN
                    && motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                bringToFront();
                listener.onStrokeStart(motionEvent);
            }
        }
        return handled;
    }

    Bitmap mSignatureBitmap;

    /**
     * 清除bitmap
     */
    public void clearBitmap() {
        // Strokes are cleared, the bitmap is recycled, and dispose then releases the base
        // resources. The null trim rectangle makes getBitmapLoc compute it again.
        clear();
        mTrimRect = null;
        if (mSignatureBitmap != null) {
            mSignatureBitmap.recycle();
            mSignatureBitmap = null;
        }
        dispose();
    }

    /**
     * 截取bitmap画布并保存bitmap
     */
    public Bitmap checkTransparentSignatureBitmap() {
        // The previous export is recycled before a new one replaces it.
        if (mSignatureBitmap != null) {
            mSignatureBitmap.recycle();
            mSignatureBitmap = null;
        }
        // 获取全局截图 并裁边
        mSignatureBitmap = exportBitmap();
        Log.e("mSignatureBitmap", mSignatureBitmap.getWidth()+"+"+mSignatureBitmap.getHeight());
        mTrimRect = new Rect();
        // Native bounds come as [left, top, right, bottom]. Each is clamped to this view's own
        // size, in the bitmap's coordinates.
        int[] bound = GetImageBounds(mSignatureBitmap);
        if (mTrimRect != null) {
            int left = bound[0] < 0 ? 0 : bound[0];
            mTrimRect.left = left;
            int right = bound[2] > getWidth() ? getWidth() : bound[2];
            mTrimRect.right = right;
            int top = bound[1] < 0 ? 0 : bound[1];
            mTrimRect.top = top;
            int bottom = bound[3] > getHeight() ? getHeight() : bound[3];
            mTrimRect.bottom = bottom;
            Log.e("createBitmap::::::", "++"+left+"++"+top+"++"+right+"++"+bottom+"++"+PageView.wscale);
            // Returns null only when both sides are under 5 px, so a thin stroke measuring 100 by
            // 2 still yields a bitmap.
            if (right - left < 5 && bottom - top < 5) {
                return null;
            }
            // Crops the kept full export to the clamped rectangle; the export itself stays in
            // mSignatureBitmap until the next call or clearBitmap.
            return Bitmap.createBitmap(mSignatureBitmap,
                    left,
                    top,
                    right - left,
                    bottom - top
            );
        }
        return null;
    }

    static {
        // Loads the native image-rect library, which provides GetImageBounds, when the class is
        // first loaded.
        System.loadLibrary("image-rect");
    }

    /**
     * Implemented in the native library loaded above; the caller reads indexes 0 to 3 of its
     * result.
     */
    protected native int[] GetImageBounds(Bitmap m_BitmapData);


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Lays out the children as the base does, then logs the child count and each child's
        // transition name, which needs API 21.
        super.onLayout(changed, left, top, right, bottom);
        Log.e("childcount",getChildCount()+"");
        for (int i = 0; i < getChildCount(); i++) {
            Log.e("childddddd",getChildAt(i).getTransitionName()+"");
        }
    }
}
