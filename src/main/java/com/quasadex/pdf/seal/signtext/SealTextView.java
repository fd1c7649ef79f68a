/*
 * Shows a text annotation as a movable overlay view. draw(String) renders the text into an
 * offscreen bitmap that also has room for a move handle and two icons, SignOk and SignCan. onDraw
 * paints that bitmap with a dashed frame, puts the handle on the frame's top edge and the two
 * icons below it, and saves the frame in rect. onTouchEvent moves the view by re-laying it out
 * while one finger drags and steps its bounds on a pinch when zoom is enabled. On release it
 * slides the view back inside the region from setSreenRegion. A release without movement goes
 * through handler to tapOnSign and tapOnCancle, which hit-test against the saved rect and notify
 * the listener set by onSingleClick.
 */
package com.quasadex.pdf.seal.signtext;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.artifex.mupdf.R;

/**
 * 详细功能：处理签注图片显示，移动，放大缩小
 */
public class SealTextView extends View {
    // State After Drag Event
    private int mEventMode = 0; // 事件模式
    /**
     * NONE, DRAG and ZOOM are the values mEventMode takes in onTouchEvent; only ACTION_DOWN enters
     * DRAG, and only ACTION_POINTER_DOWN with zoom enabled enters ZOOM.
     */
    static final int NONE = 0; // 无
    static final int DRAG = 1; // 拖动
    static final int ZOOM = 2; // 缩放
    /**
     * BIGGER and SMALLER are never stored in mEventMode; they are only passed to setScale to pick
     * the direction of one zoom step.
     */
    static final int BIGGER = 3; // 放大
    static final int SMALLER = 4; // 缩小

    /******************************* ZOOM Size **************************************/
    private float mZoomScale = 0.04f; // 每次缩放的大小
    /**
     * When false, a second finger never switches the mode to ZOOM, so pinches are ignored and
     * setScale is never reached.
     */
    private boolean mIsZoomEnable = false; // 控制是否允许缩放

    /**************************** ZOOM & DRAG Size **********************************/
    private float mPointerLenBefore; // 缩放前两指之间的距离
    /**
     * The baseline mPointerLenBefore is replaced by this value only after a zoom step fires, so
     * small finger movements add up until they pass the 5 px threshold.
     */
    private float mPointerLenAfter; // 缩放后两指之间的距离
    /**
     * Grab offset of the finger inside the view at ACTION_DOWN; the view is laid out at the raw
     * point minus this offset so it does not jump under the finger.
     */
    private int mDragStartX; // 拖动的起点X
    private int mDragStartY; // 拖动的起点Y
    /**
     * Raw point from the previous event; each ACTION_MOVE lays the view out from it before
     * replacing it with the current raw point.
     */
    private int mDragStopX; // 拖动的终点X
    private int mDragStopY; // 拖动的终点Y

    /**
     * ********************* DRAG Animation**********************************
     */
    private TranslateAnimation transAnimation; // 平移动画
    /**
     * Used only by dragInsideScreen; while both stay 0 (setSreenRegion never called), the
     * snap-back after a drag is skipped.
     */
    private int mScreenW, mScreenH; // 当前屏幕宽高（看成是pdf的宽高）

    /***************************** CLICK Size ******************************************/
    int mClickDownX = 0; // 记录手指点击时的X
    /**
     * Compared with mClickTempX/Y on ACTION_UP; local coordinates are truncated to int, so a tap
     * counts only if both ends fall on the same integer pixel.
     */
    int mClickDownY = 0; // 记录手指点击时的Y
    int mClickTempX = 0; // 抬起手指时的X
    int mClickTempY = 0; // Y

    /**************************** Main Controller ***********************************/
    private Bitmap mSignTextBitmap = null; // 第一次获取到，在画时需要
    private Point mControlPoint = new Point(); // 控制的位置
    /**
     * Drawn centred on the top edge of the frame, 10 px in from its right side; its intrinsic size
     * feeds the bitmap width and the frame insets.
     */
    private Drawable controlDrawable; // 控制缩放 旋转的图片
    /**
     * SignOk supplies the size used for both icons; SignCan is assumed to match it in the bounds
     * set in onDraw.
     */
    private Drawable SignOk;
    private Drawable SignCan;

    public int mDrawableWidth; // 该点图片的宽
    public int mDrawableHeight; // 该点图片的高
    /**
     * Set from SignOk's intrinsic size; reserves the strip of mSignHeight + 10 px under the text
     * in the bitmap, and sets the height of the tap areas.
     */
    public int mSignWidth; // 该点图片的宽
    public int mSignHeight; // 该点图片的高

    /**
     * Layout size applied by setImageSize; setPosition uses half of it to centre the view on a
     * point.
     */
    public int mImageWidth;
    public int mImageHeight;
    /**
     * Canvas over mSignTextBitmap; onDraw reads its clip bounds, which with no clip set equal the
     * whole bitmap, to rebuild rect.
     */
    private Canvas mSignTextBitmapCanvas = null;
    private Paint mPaint = new Paint(); // 画笔

    /**
     * Set through onSingleClick; while null, taps are still posted to the handler, but nothing is
     * called.
     */
    private OntapSignCancleListener ontapSignCancleListener = null;

    private MotionEvent ClickEvent = null;

    public SealTextView(Context context) {
        super(context);
    }

    /**
     * Only this constructor builds the dashed frame paint and loads the three drawables, and draw
     * and onDraw rely on the sizes read here.
     */
    public SealTextView(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(getResources().getColor(R.color.green));
        mPaint.setStrokeWidth(3);
        // Intervals {5, 5, 5, 5} give 5 px dashes with 5 px gaps for the frame drawn around the
        // text.
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Forces software rendering for this view on HONEYCOMB and later.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (controlDrawable == null) {
            controlDrawable = getContext().getResources().getDrawable(
                    R.drawable.icon_drag_move);
        }
        if (SignOk == null) {
            SignOk = getContext().getResources().getDrawable(
                    R.drawable.icon_sign_ok);
        }
        if (SignCan == null) {
            SignCan = getContext().getResources().getDrawable(
                    R.drawable.icon_sign_can);
        }
        // These four sizes are read once here; draw, onDraw and the tap checks all depend on them,
        // so changing the icons changes every layout calculation.
        mDrawableWidth = controlDrawable.getIntrinsicWidth();
        mDrawableHeight = controlDrawable.getIntrinsicHeight();

        mSignWidth = SignOk.getIntrinsicWidth();
        mSignHeight = SignOk.getIntrinsicHeight();
    }

    /**
     * Sets the bounds that dragInsideScreen keeps the view inside, in the same coordinates as
     * getLeft/getTop.
     */
    public void setSreenRegion(int paramInt1, int paramInt2) {
        mScreenW = paramInt1;
        mScreenH = paramInt2;
    }

    public Bitmap getmSignTextBitmap() {
        return mSignTextBitmap;
    }

    public void setmSignTextBitmap(Bitmap mSignTextBitmap) {
        this.mSignTextBitmap = mSignTextBitmap;
    }

    public void setZoomEnable(boolean paramBoolean) {
        this.mIsZoomEnable = paramBoolean;
    }

    /****************
     * 画图
     *****************/
    int measuredWidth;
    /**
     * The text size from the last draw call; onDraw repeats draw's branch test with measuredWidth
     * so the frame matches the bitmap layout.
     */
    int measureHeight;

    /**
     * Rebuilds the bitmap for new text and must run before onDraw shows anything. A throwaway
     * TextView measures the text at 12 sp monospace, matching the TextPaint below, because
     * setTextSize(float) on a TextView uses sp units.
     */
    public void draw(String mSignText) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(12);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setText(mSignText);
        int spec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        tv.measure(spec, spec);
        // The 20 px added here is padding; the branch below and onDraw both use this padded width.
        measuredWidth = tv.getMeasuredWidth() + 20;
        measureHeight = tv.getMeasuredHeight();
        Log.e("cccs111111", measuredWidth + "sss" + measureHeight);
        if (mSignTextBitmap != null) {
            mSignTextBitmap.recycle();
            mSignTextBitmap = null;
            System.gc();
        }

        // Picks the wider of two layouts. If the two icons side by side (2 * mSignWidth + 10) are
        // wider than the text plus the handle, the bitmap takes the icon width. Example:
        // mSignWidth 40, measuredWidth 50, mDrawableWidth 30 gives 40 + 5 - 25 = 20 > 15, so the
        // bitmap is 90 px wide.
        if ((mSignWidth + 5 - measuredWidth / 2 > mDrawableWidth / 2)) {

            // Height is the text height plus half the handle plus the icon strip (mSignHeight +
            // 10), so the icons fit under the text.
            mSignTextBitmap = Bitmap.createBitmap(mSignWidth * 2 + 10,
                    measureHeight + mDrawableHeight / 2 + mSignHeight + 10,
                    Bitmap.Config.ARGB_4444);
            mSignTextBitmapCanvas = new Canvas(mSignTextBitmap);
        } else {
            // The text is wider, so the width is the text plus half a handle on each side; for
            // measuredWidth 120 and mDrawableWidth 30 that is 150 px.
            mSignTextBitmap = Bitmap.createBitmap(measuredWidth
                            + mDrawableWidth,
                    measureHeight + mDrawableHeight / 2 + mSignHeight + 10,
                    Bitmap.Config.ARGB_4444);
            mSignTextBitmapCanvas = new Canvas(mSignTextBitmap);
        }

        // Blank or whitespace-only text leaves the bitmap transparent, but onDraw still draws the
        // frame, handle and icons for it.
        if (!mSignText.trim().equals("")) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            // DARKEN keeps the darker of text and existing pixels, so on the fresh transparent
            // bitmap the text shows as drawn.
            textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            textPaint.setColor(Color.BLACK);
            // 12 sp converted to pixels so the drawn text has the size the TextView measured.
            textPaint.setTextSize(sp2px(12));
            textPaint.setTypeface(Typeface.MONOSPACE); // 等宽字体
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setStrokeJoin(Paint.Join.ROUND);

            // The text starts half a handle in from the left, and its baseline sits at the
            // measured text height.
            mSignTextBitmapCanvas.drawText(mSignText, mDrawableWidth / 2,
                    measureHeight, textPaint);
        }

        // Requests onDraw so the new bitmap and frame replace the old ones.
        invalidate();
    }

    public int sp2px(int sp) {
        float desity = getContext().getResources().getDisplayMetrics().scaledDensity;
        // Rounds to the nearest pixel; 12 sp at scaledDensity 2.0 gives 24.5, which truncates to
        // 24.
        return (int) (sp * desity + 0.5f);
    }

    /**
     * Drops the bitmap and its canvas; onDraw draws nothing until draw is called again.
     */
    public void clear() {
        if (mSignTextBitmap != null) {
            mSignTextBitmap.recycle();
            mSignTextBitmap = null;
        }
        if (mSignTextBitmapCanvas != null) {
            mSignTextBitmapCanvas = null;
        }
    }

    /**
     * Hit-tests the right half of the area under the frame, where SignOk is drawn. It uses rect
     * from the latest onDraw offset by the view's left/top, compared with the event's raw
     * coordinates. The vertical band runs from 10 px below the frame to mSignHeight + 50 px below
     * it, 40 px deeper than the icon.
     */
    public boolean tapOnSign(MotionEvent event) {
        Log.e("tapOnSign!!!!!!!!!!",
                (rect.left + rect.right) / 2 + getLeft() + "+"
                        + (rect.right + getLeft()) + "+"
                        + (rect.bottom + mSignHeight + getTop()) + "+"
                        + (rect.bottom + getTop()) + "////////"
                        + event.getRawX() + "+" + event.getRawY() + "+"
                        + getLeft() + "//////////|" + getTop() + "+" + getRight()
                        + "+" + getBottom());
        if ((event.getRawX() > ((rect.left + rect.right) / 2 + getLeft()))
                && (event.getRawX() < (rect.right + getLeft()))
                && (event.getRawY() > rect.bottom + getTop() + 10)
                && (event.getRawY() < rect.bottom + getTop() + mSignHeight + 50))
            return true;
        else
            return false;
    }

    /**
     * Same vertical band as tapOnSign but the left half, from rect.left to the centre. Because
     * both tests use a strict comparison against the centre, a tap can trigger at most one of
     * them.
     */
    public boolean tapOnCancle(MotionEvent event) {
        Log.e("tapOnCancel!!!!!!!!!!",
                rect.left + "+" + ((rect.left + rect.right) / 2 - 5) + "+"
                        + (rect.bottom + mSignHeight + 10) + "+"
                        + (rect.bottom + 10));
        if ((event.getRawX() > (rect.left + getLeft()) && event.getRawX() < (rect.left
                + rect.right) / 2 + getLeft())
                && (event.getRawY() > rect.bottom + getTop() + 10)
                && (event.getRawY() < rect.bottom + getTop() + mSignHeight + 50))
            return true;
        else
            return false;
    }

    /**
     * Frame from the last onDraw: the bitmap bounds inset at the sides and with the icon strip
     * removed from the bottom; the tap tests read it, so onDraw must have run first.
     */
    Rect rect;

    /**
     * Draws nothing until draw has created the bitmap. The bitmap is drawn at its own pixel size
     * at (0,0), so zoom steps change the view bounds but not the rendered bitmap.
     */
    @Override
    protected void onDraw(Canvas paramCanvas) {
        super.onDraw(paramCanvas);

        if (mSignTextBitmap != null) {
            if ((mSignWidth + 5 - measuredWidth / 2 > mDrawableWidth / 2)) {
                Log.e("111111", "1111111");
                paramCanvas.drawBitmap(mSignTextBitmap, 0, 0, null);
                Log.e("weight",
                        paramCanvas.getHeight() + "++" + paramCanvas.getWidth()
                                + "++" + mSignTextBitmapCanvas.getWidth()
                                + "++" + mSignTextBitmapCanvas.getHeight());
                rect = mSignTextBitmapCanvas.getClipBounds();
                // The side inset is half the difference between icon width and text width, so the
                // frame hugs the text. With the 90 px example and inset 20, rect runs from 20 to
                // 70, centred at 45.
                rect.left = rect.left + mSignWidth + 5 - measuredWidth / 2;
                // Removes the icon strip so the frame only surrounds the text and handle area.
                rect.bottom = rect.bottom - mSignHeight - 10;
                rect.right = rect.right - (mSignWidth + 5 - measuredWidth / 2);
                paramCanvas.drawRect(rect, mPaint);
                if (controlDrawable != null) {
                    // The handle is centred 10 px left of the frame's top-right corner, on the top
                    // edge.
                    controlDrawable.setBounds(rect.right - 10 - mDrawableWidth
                                    / 2, rect.top - mDrawableHeight / 2,
                            rect.right - 10 + mDrawableWidth / 2, rect.top
                                    + mDrawableHeight / 2);
                    controlDrawable.draw(paramCanvas);
                }
                if (SignOk != null) {
                    // SignOk sits right of the frame centre with a 5 px gap; in the 90 px example
                    // it spans 50 to 90, ending at the bitmap's right edge.
                    SignOk.setBounds((rect.left + rect.right) / 2 + 5, rect.bottom
                                    + 10, (rect.left + rect.right) / 2 + 5 + mSignWidth,
                            rect.bottom + mSignHeight + 10);
                    SignOk.draw(paramCanvas);
                }
                if (SignCan != null) {
                    // SignCan mirrors SignOk left of the centre; in the 90 px example it spans 0
                    // to 40.
                    SignCan.setBounds((rect.left + rect.right) / 2 - 5 - mSignWidth,
                            rect.bottom + 10, (rect.left + rect.right) / 2 - 5,
                            rect.bottom + mSignHeight + 10);
                    SignCan.draw(paramCanvas);
                }
            } else {
                paramCanvas.drawBitmap(mSignTextBitmap, 0, 0, null);
                Log.e("weight",
                        paramCanvas.getHeight() + "++" + paramCanvas.getWidth()
                                + "++" + mSignTextBitmapCanvas.getWidth()
                                + "++" + mSignTextBitmapCanvas.getHeight());
                Log.e("111111", "222222222222222===" + (mSignWidth + 5 - mImageWidth / 2));
                rect = mSignTextBitmapCanvas.getClipBounds();
                // Here the inset is half a handle on each side, the same offset draw used to place
                // the text.
                rect.left = rect.left + mDrawableWidth / 2;
                rect.bottom = rect.bottom - mSignHeight - 10;
                rect.right = rect.right - mDrawableWidth / 2;
                paramCanvas.drawRect(rect, mPaint);
                if (controlDrawable != null) {
                    controlDrawable.setBounds(rect.right - 10 - mDrawableWidth
                                    / 2, rect.top - mDrawableHeight / 2, rect.right - 10
                                    + mDrawableWidth / 2, rect.top
                                    + mDrawableHeight / 2);
                    controlDrawable.draw(paramCanvas);
                }
                if (SignOk != null) {
                    SignOk.setBounds((rect.left + rect.right) / 2 + 5, rect.bottom
                                    + 10, (rect.left + rect.right) / 2 + 5 + mSignWidth,
                            rect.bottom + mSignHeight + 10);
                    SignOk.draw(paramCanvas);
                }
                if (SignCan != null) {
                    SignCan.setBounds((rect.left + rect.right) / 2 - 5 - mSignWidth,
                            rect.bottom + 10, (rect.left + rect.right) / 2 - 5,
                            rect.bottom + mSignHeight + 10);
                    SignCan.draw(paramCanvas);
                }
            }
        }
    }

    TextPaint textPaint;

    /**
     * Loads "fonts/<name>.ttf" from the app assets and returns null when loading throws a
     * RuntimeException or yields no typeface.
     */
    protected Typeface ConfigTypeface(String paramString) {
        // 配置字体库
        AssetManager am = getContext().getAssets();
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(am, "fonts/" + paramString + ".ttf");
        } catch (RuntimeException e) {
            return null;
        }
        if (tf != null) {
            return tf;
        } else {
            return null;
        }
    }

    /**
     * Needs existing layout params, so the view must already have them, for example from being
     * added to a parent.
     */
    public void setImageSize(int paramInt1, int paramInt2) {
        mImageWidth = paramInt1;
        mImageHeight = paramInt2;

        ViewGroup.LayoutParams para = getLayoutParams();
        para.height = mImageHeight;
        para.width = mImageWidth;
        setLayoutParams(para);
    }

    /**
     * Centres the view on the point using margins, so the parent must use
     * FrameLayout.LayoutParams. Example: point (300, 400) with image size 200x100 gives margins
     * 200 and 350.
     */
    public void setPosition(Point paramPoint) {
        int x = paramPoint.x;
        int y = paramPoint.y;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.leftMargin = x - (mImageWidth / 2);
        params.topMargin = y - (mImageHeight / 2);
        setLayoutParams(params);
    }

    /**
     * @param event
     * @return if event dispathed to us, return true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the view keeps receiving the rest of every gesture that starts
        // on it.
        super.onTouchEvent(event);

        // One Finger Will Trigger Event
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // First Finger Down
            case MotionEvent.ACTION_DOWN:

                mEventMode = DRAG;

                mClickDownX = (int) event.getX();
                mClickDownY = (int) event.getY();
                mDragStopX = (int) event.getRawX(); // 在父视图的X
                mDragStopY = (int) (event.getRawY()); // 在父视图的Y
                mDragStartX = (int) event.getX(); // 在本视图的X
                // Y offset is the raw Y minus the view's top, while X uses the local getX;
                // ACTION_MOVE subtracts both from raw points.
                mDragStartY = (int) (mDragStopY - this.getTop()); // 在本视图的Y

                // Handle Zoom
                if (event.getPointerCount() == 2 && true == mIsZoomEnable) {
                    // Sets the pinch baseline only when two pointers are reported here.
                    mPointerLenBefore = getPointerSpacing(event);
                }
                break;

            // Finger UP(The Last One In SCreen.)
            case MotionEvent.ACTION_UP:
                mEventMode = NONE;
                // Judge click is enable and not to ZOOM & DRAG
                mClickTempX = (int) event.getX();
                // Tap detection uses local coordinates, so it compares positions within the view
                // at down and up.
                mClickTempY = (int) event.getY();
                if (Math.abs(mClickTempX - mClickDownX) < 1
                        && Math.abs(mClickTempY - mClickDownY) < 1) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    // A copy is posted because the handler runs after this dispatch returns, when
                    // the framework may already have recycled the original event.
                    msg.obj = MotionEvent.obtain(event);
                    handler.sendMessage(msg);
                }
                // Runs after every release, tap or drag, so a view left partly outside the region
                // slides back.
                dragInsideScreen();
                break;

            // Finger Moving
            case MotionEvent.ACTION_MOVE:
                // The guard skips layout when the jump since the last layout is 88 px or more
                // horizontally or 85 px or more vertically. Example: previous raw X 300, grab
                // offset 40, left 250 gives 10, so the view moves to left 260.
                if (mEventMode == DRAG) {
                    // Handle Check Region Too Large
                    if ((Math.abs(mDragStopX - mDragStartX - this.getLeft()) < 88)
                            && (Math.abs(mDragStopY - mDragStartY
                            - this.getTop()) < 85)) {
                        // Lays out at the previous raw point minus the grab offset.
                        layout(mDragStopX - mDragStartX, mDragStopY
                                - mDragStartY, mDragStopX + this.getWidth()
                                - mDragStartX, mDragStopY - mDragStartY
                                + this.getHeight());
                    }
                    // The current raw point is recorded for the next move, also after a move
                    // outside the region, so the drag goes on.
                    mDragStopX = (int) event.getRawX();
                    mDragStopY = (int) event.getRawY();
                }
                // Move After First Finger Down. and Pointer Count = 2
                else if (mEventMode == ZOOM) {
                    // ...LOL Zoom Handle
                    if (getPointerSpacing(event) > 10f) {
                        // Only one step fires per event, and only when the spacing has changed by
                        // more than 5 px since the last step. Example: baseline 100, then 103 does
                        // nothing, then 107 grows once and sets the baseline to 107.
                        mPointerLenAfter = getPointerSpacing(event);
                        float gapLenght = mPointerLenAfter - mPointerLenBefore;
                        if (gapLenght == 0) {
                            break;
                        } else if (Math.abs(gapLenght) > 5f) {
                            if (gapLenght > 0) {
                                setScale(mZoomScale, BIGGER);
                            } else {
                                setScale(mZoomScale, SMALLER);
                            }
                            mPointerLenBefore = mPointerLenAfter;
                        }
                    }
                }
                break;

            // Second Finger Come
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinches that start with the fingers 10 px or less apart are not treated as zoom.
                if (getPointerSpacing(event) > 10f && true == mIsZoomEnable) {
                    mEventMode = ZOOM;
                    mPointerLenBefore = getPointerSpacing(event);
                }
                break;

            // Second Finger UP
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting one of two fingers ends both zoom and drag; the remaining finger does
                // nothing until a new ACTION_DOWN.
                mEventMode = NONE;
                break;
            }
        }
        return true;
    }

    // Judge CLick Position And Handle Zoom And Rotate
    @SuppressWarnings("unused")
    private int JudgeStatus(float px, float py) {
        PointF touchPoint = new PointF(px, py); // Touch Point
        // Current Control Point(Rotate Point)
        PointF controlPointF = new PointF(mControlPoint);

        // Distance Between TouchPoint And ControlPoint
        float distanceToControl = distance4PointF(touchPoint, controlPointF);

        // If touchPoint in scope of controlPoint, return 2, otherwise 1
        if (distanceToControl < Math.min(mDrawableWidth / 2, mDrawableHeight / 2)) {
            return 2;
        }
        return 1;
    }

    /**
     * 计算两点之间的距离
     */
    private float distance4PointF(PointF pf1, PointF pf2) {
        float disX = pf2.x - pf1.x;
        float disY = pf2.y - pf1.y;
        return (float) Math.sqrt(disX * disX + disY * disY);
    }

    // Get Two Finger Pointer`s Length
    private float getPointerSpacing(MotionEvent event) {
        // 通过三角函数得到两点间的距离
        float x = event.getX(0) - event.getX(1);
        // Uses only the first two pointers; callers check the pointer count or mode before relying
        // on it.
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Handle When stop Drag Or Zoom 调整图片拖动位置
    private void dragInsideScreen() {
        // With no region set there is nothing to clamp against.
        if (mScreenW == 0 && mScreenH == 0) {
            return;
        }

        // Offsets from the clamped position back to where the drag left the view; the slide
        // animation starts from there.
        int disX = 0, disY = 0;

        // Y valid or out region
        if (this.getHeight() <= mScreenH || this.getTop() < 0) {
            // up region
            if (this.getTop() < 0) {
                // current Y
                int dis = this.getTop();
                // adjust Y in valid region
                layout(this.getLeft(), 0, this.getRight(), 0 + this.getHeight());
                // map dragged to current
                disY = dis - this.getTop();
            }
            // down region
            else if (this.getBottom() > mScreenH) {
                // map current to dragged
                disY = this.getHeight() - mScreenH + this.getTop();
                // adjust Y in valid region
                layout(this.getLeft(), mScreenH - this.getHeight(),
                        this.getRight(), mScreenH);
            }
        }

        // X valid
        if (this.getWidth() <= mScreenW) {
            // left x < 0
            if (this.getLeft() < 0) {
                // Negative left becomes the start offset, so the animation slides right into
                // place.
                disX = this.getLeft();
                // Vertical clamping above only runs if the view fits in height or sticks out
                // above; horizontal clamping runs only if the view fits in width.
                layout(0, this.getTop(), 0 + this.getWidth(), this.getBottom());
            }
            // right x > screenW
            else if (this.getRight() > mScreenW) {
                // map current to dragged
                disX = this.getWidth() - mScreenW + this.getLeft();
                // adjust X in valid region
                layout(mScreenW - this.getWidth(), this.getTop(), mScreenW,
                        this.getBottom());
            }
        }
        // Modifed Relative To out Region
        if (disX != 0 || disY != 0) {
            // Animates from the old position (disX, disY) to 0 over 500 ms. Example: mScreenH 800,
            // height 100, top 750 gives disY 50 and a new top of 700.
            transAnimation = new TranslateAnimation(disX, 0, disY, 0);
            transAnimation.setDuration(500);
            this.startAnimation(transAnimation);
        }
    }

    // Handle Zoom Mode
    private void setScale(float scaleSize, int add) {
        // Left
        // Bigger:Left -  scaleWidth = Width * Size;
        // Smaller:Left + scaleWidth = Width * Size;
        if (add == BIGGER) {
            // Each side moves by the truncated product of the current size and scaleSize, and all
            // arguments are read before layout runs. Width 200 at 0.04 gives 8 px per side, or 216
            // px in total. Below 25 px the step truncates to 0, so nothing changes.
            layout(this.getLeft() - (int) (this.getWidth() * scaleSize),
                    this.getTop() - (int) (this.getHeight() * scaleSize),
                    this.getRight() + (int) (this.getWidth() * scaleSize),
                    this.getBottom() + (int) (this.getHeight() * scaleSize));
        } else if (add == SMALLER) {
            layout(this.getLeft() + (int) (this.getWidth() * scaleSize),
                    this.getTop() + (int) (this.getHeight() * scaleSize),
                    this.getRight() - (int) (this.getWidth() * scaleSize),
                    this.getBottom() - (int) (this.getHeight() * scaleSize));
        }
    }

    /**
     * Stores the listener the handler calls after a tap lands on either icon area.
     */
    protected void onSingleClick(OntapSignCancleListener listener) {
        this.ontapSignCancleListener = listener;
    }

    public interface OntapSignCancleListener {
        public boolean tapOnSign();

        public boolean tapOnCanle();
    }

    /**
     * Handles every posted tap copy, whatever msg.what is, and runs it on the thread that created
     * the view, because the no-argument Handler binds to the current looper.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            ClickEvent = (MotionEvent) msg.obj;
            if (ontapSignCancleListener != null) {
                // Both checks run, but their areas split at the frame centre, so at most one
                // callback fires per tap.
                if (tapOnSign(ClickEvent)) {
                    ontapSignCancleListener.tapOnSign();
                }
                if (tapOnCancle(ClickEvent)) {
                    ontapSignCancleListener.tapOnCanle();
                }
            }
        }

    };
}
