/*
 * Overlay view that, for one selected seal, draws a black outline around its widget rectangle and
 * a verify icon and a restore icon side by side just above it. tapOnSignature finds the seal under
 * a point through the shared pool in PDFSealVerifier, show stores that seal's page, index and
 * rectangle, and onDraw paints from that rectangle after scaling the canvas by PageView.scale.
 * tapOnVerify and tapOnDelete test a point against the left and right icon areas, which meet at
 * the rectangle's horizontal center. show has to run first, because it sets rec, the icons and the
 * paint that drawing and tap tests use.
 */
package com.quasadex.pdf.seal.verify;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;

import com.artifex.mupdf.PageView;
import com.artifex.mupdf.R;
import com.quasadex.pdf.seal.IPDFSignature;
import com.quasadex.pdf.seal.IPDFViewListener;

public class SealVerifyView extends View {
    private Paint paint;

    /*当前绘制印章在当前绘制页的位置*/
    private int mSealPage, mSealIndex;
    /*按钮是否可见*/
    private boolean mIsVisible;

    /*验章按钮*/
    private View mBtnSealVerify = null;

    private Drawable verify;
    private Drawable delete;
    /*删章按钮*/
    private View mBtnSealDelete = null;

    private Bitmap mSignatureBitmap = null;
    private Canvas mSignatureBitmapCanvas = null;

    private int mDrawableWidth;
    private int mDrawableHeight;

    SealSignature sealSignature;

    private Paint mPaint;

    private IPDFViewListener mMainListener = null;
    private OnMenuClickListener mListener = null;

    private Activity mParantActivity;
    RectF rec = null;

    /**
     * The context is cast to Activity, so any other Context throws ClassCastException here.
     */
    public SealVerifyView(Context context) {
        super(context);
        mIsVisible = false;

        mParantActivity = (Activity) context;
    }

    public void setListener(IPDFViewListener listener) {
        this.mMainListener = listener;
    }

    public boolean isShowing() {
        return mIsVisible;
    }

    /**
     * Also keeps the hit seal in sealSignature, or null when nothing is hit.
     */
    public SealSignature tapOnSignature(int page, PointF location) {
        sealSignature = PDFSealVerifier.mSealSignaturePool.hitSealAnnot(page, location.x, location.y);
        Log.e("signature", "ccccccc" + sealSignature);
        if (sealSignature == null)
            return null;
        else {
            return sealSignature;
        }
    }

    /**
     * The verify area ends at the rectangle's center and 10 units above its top, sized from the
     * icon's intrinsic size; e.g. rec 100..300 wide, top 500, icon 64x32 gives x in (136, 200) and
     * y in (458, 490), bounds exclusive, with no scale applied to the point.
     */
    public boolean tapOnVerify(PointF location) {
        return ((location.x > ((rec.left + rec.right) / 2) - mDrawableWidth && (location.x < (rec.left + rec.right) / 2))
                && (location.y > rec.top - 10 - mDrawableHeight && location.y < rec.top - 10));
    }

    /**
     * Mirror of tapOnVerify: the area starts at the rectangle's center and extends one icon width
     * to the right.
     */
    public boolean tapOnDelete(PointF location) {
        return ((location.x > (rec.left + rec.right) / 2 && location.x < ((rec.left + rec.right) / 2) + mDrawableWidth)
                && (location.y > rec.top - 10 - mDrawableHeight && location.y < rec.top - 10));
    }

    /**
     * True once show has loaded the icons.
     */
    public boolean getVerify() {
        return verify != null;
    }

    /**
     * @param signature 当前要显示菜单的签章
     */
    public void show(SealSignature signature) {
        int page = signature.getPage();
        int index = signature.getIndex();

        // Nothing changes when this same seal is already shown.
        if ((true == mIsVisible) && (index == mSealIndex) && (page == mSealPage))
            return;

        if (verify == null) {
            /*验章图片*/
            verify = this.getContext().getResources().getDrawable(R.drawable.icon_verify);
        }
        if (delete == null) {
            /*删章图片*/
            delete = this.getContext().getResources().getDrawable(R.drawable.icon_recover);
        }

        // Both hit areas use the verify icon's size; the restore icon's size is never read.
        mDrawableWidth = verify.getIntrinsicWidth();
        mDrawableHeight = verify.getIntrinsicHeight();


        mSealPage = page;
        mSealIndex = index;
        mIsVisible = true;

        // A new 3-pixel black stroke paint is made on each show and is used for the outline.
        mPaint = new Paint();

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.BLACK);//设置画笔颜色
        mPaint.setStrokeWidth(3);    //设置画笔宽度

        rec = signature.getWidgetRect();

        this.invalidate();
    }

    private void reDraw() {
        synchronized (this) {
            if (mSignatureBitmapCanvas != null) {
                mSignatureBitmapCanvas = null;
            }

            if (mSignatureBitmap != null && !mSignatureBitmap.isRecycled()) {
                mSignatureBitmap.recycle();
                mSignatureBitmap = null;
            }
            System.gc();
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /*measure 控件的视图*/
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Invalidates after each layout pass so the outline and icons are redrawn at the new size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        this.invalidate();
    }

    @Override
    /*用于绘制图形，附带一个Canvas参数*/
    protected void onDraw(Canvas canvas) {
        Log.e("cccccsew1########", rec + "+++" + PageView.scale);
        //不存在验章信息，不创建绘制一些界面
        if (rec != null) {
            // rec is in page units, so the canvas is scaled before drawing rather than the
            // rectangle.
            canvas.scale(PageView.scale, PageView.scale);
            canvas.drawRect(rec, mPaint);
            float recwh = rec.right - rec.left;

            // For widths outside 50..200 the icons use a fixed 160-wide row; e.g. rec 0..400 with
            // top 100 gives verify 120..200, restore 200..280, both spanning y 50..90.
            if (recwh > 200 || recwh < 50) {
                float recsize = 160;
                if (verify != null) {
                    verify.setBounds((int) (rec.left + rec.right - recsize) / 2, (int) (rec.top - 10 - (recsize / 4)), (int) (rec.left + rec.right) / 2, (int) rec.top - 10);
                    verify.draw(canvas);
                }
                if (delete != null) {
                    delete.setBounds((int) (rec.left + rec.right) / 2, (int) (rec.top - 10 - (recsize / 4)), (int) (rec.left + rec.right + recsize) / 2, (int) rec.top - 10);
                    delete.draw(canvas);
                }
            } else {
                // Otherwise the icons split the rectangle's width in half and are a quarter of
                // that width tall; e.g. rec 50..150 with top 200 gives verify 50..100, restore
                // 100..150, y 165..190.
                if (verify != null) {
                    verify.setBounds((int) rec.left, (int) (rec.top - 10 - (recwh / 4)), (int) (rec.left + rec.right) / 2, (int) rec.top - 10);
                    verify.draw(canvas);
                }
                if (delete != null) {
                    delete.setBounds((int) (rec.left + rec.right) / 2, (int) (rec.top - 10 - (recwh / 4)), (int) rec.right, (int) rec.top - 10);
                    delete.draw(canvas);
                }
            }
        }
    }

    /**
     * Callbacks for the verify and delete icons, each given the signature concerned.
     */
    public interface OnMenuClickListener {
        /**
         * 验章点击事件
         */
        void onClickVerify(IPDFSignature signature);

        /**
         * 删章点击事件
         */
        void onClickDelete(IPDFSignature signatrue);
    }

}
