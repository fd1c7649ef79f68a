/*
 * Captures a handwritten signature on a transparent off-screen bitmap and can stamp a fingerprint
 * image onto it. Touch coordinates are divided by the page zoom and fed through a four-point
 * sliding window. Each new point becomes a cubic Bézier segment, drawn as dots whose width shrinks
 * as the smoothed pen speed rises. Every point also widens a trim rectangle, which the crop
 * methods and the fingerprint placement read later. A handler on the creating thread receives
 * fingerprint results: message 2 keeps the signature-only bitmap, then message 1 or 3 rebuilds the
 * drawing bitmap from it with the fingerprint on top.
 */
package com.quasadex.pdf.seal.written.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.artifex.mupdf.PageView;
import com.artifex.mupdf.R;
import com.artifex.mupdf.ReaderView;
import com.quasadex.pdf.fingerprint.FingerPrint;
import com.quasadex.pdf.fingerprint.FingerprintHelper;
import com.quasadex.pdf.seal.IPDFConfig;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFView;
import com.quasadex.pdf.seal.util.PDFConstant;
import com.quasadex.pdf.seal.written.utils.Bezier;
import com.quasadex.pdf.seal.written.utils.ControlTimedPoints;
import com.quasadex.pdf.seal.written.utils.TimedPoint;

import java.util.ArrayList;
import java.util.List;

public class SignaturePad extends View implements View.OnTouchListener {

	private Context context;

	private List<TimedPoint> mPoints;
	private float mLastTouchX;
	private float mLastTouchY;
	private float mLastVelocity;
	private float mLastWidth = 2.0f;
	private RectF mDirtyRect;
	private float mVelocityFilterWeight;
	private OnSignedListener mOnSignedListener;
	private boolean mIsEmpty;
	private Rect mTrimRect;
	/**
	 * Starts as "0", becomes "1" when fingerprint init reports false and "2" when it reports true
	 * (message 4).
	 */
	public String isShutUp = "0";
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so every
	 * case below runs on that thread and may touch the bitmaps and call invalidate.
	 */
	private Handler mhandler =new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 0:
				speaker((String)msg.obj);
				break;
			case 1:
				draw((FingerPrint)msg.obj);
				break;
			case 2:
				// Stores a reference to the current drawing bitmap, not a copy; draw() then swaps
				// in a new drawing bitmap, so this one stays as the fingerprint-free layer.
				mSignatureBitmapWithOutFinger=getTransparentSignatureBitmap();
				break;
			case 3:
				draw((FingerPrint)msg.obj);
				break;
			case 4:
				boolean msgbool=(Boolean)msg.obj;
				if (!msgbool) {
					isShutUp="1";
				} else {
					isShutUp="2";
				}
				break;
			case 5:
				Toast.makeText(context, "指纹录入前后不一致!", Toast.LENGTH_LONG).show();
			}
		};
	};

	private int mMinWidth = 2;
	private int mMaxWidth = 5;
	private Paint mPaint = new Paint();
	private Path mPath = new Path();
	private Bitmap mSignatureBitmapWithOutFinger = null;
	private Bitmap mSignatureBitmap = null;
	private Canvas mSignatureBitmapCanvas = null;
	private boolean fingerFlag = false;
	private IPDFConfig mConfig;
	private FingerprintHelper fpHelper;
	private boolean onfinger=false;
	
	public ImageView fiv=null;
	public ImageView siv=null;
	public ImageView placeHolder=null;
	public View notice=null;

	private class DrawPath {
		public Path path;
		public Paint paint;
	}
	

	/**
	 * Returns the bounds of the drawn content as {left, top, right, bottom}, as read by
	 * checkTransparentSignatureBitmap.
	 */
	protected native  int[] GetImageBounds(Bitmap bitmap);
	static {
	    // Runs once when the class loads; if the library cannot be found, loading the class fails
	    // with UnsatisfiedLinkError.
	    System.loadLibrary("image-rect");
	}

	public SignaturePad(Context context) {
		super(context);
		this.context=context;
		// Ignore initialization code that is run in the layout editor
		if (isInEditMode()) {
			return;
		}

		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND); // 设置线段连接处的样式为圆弧
		mPaint.setStrokeJoin(Paint.Join.ROUND); // 设置两条线段连接处的样式为圆弧
		
		// A view built in code smooths velocity with weight 0.3, while the XML constructor
		// defaults to 0.9 unless the attribute sets it.
		setVelocityFilterWeight(0.3f);
		
		mDirtyRect = new RectF();
		
		clear();
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public SignaturePad(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		
		// Ignore initialization code that is run in the layout editor
		if (isInEditMode()) {
			return;
		}

		// Fingerprint support is decided once here from the app config; setFingerFlag changes only
		// the flag, not whether fpHelper exists.
		mConfig = PDFApplication.getConfig();
		this.fingerFlag = mConfig.isFingerprint();
		if (fingerFlag) {
			fpHelper = new FingerprintHelper((Activity)context, mhandler);
			int times = mConfig.getFingerprintTimes();
			fpHelper.setFingerprintTimes(times);
			// init() runs off the UI thread on a thread with its own Looper, and its boolean
			// result comes back as message 4; the Looper keeps this thread alive after the result
			// is sent.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Looper.prepare();
					boolean msgbool=fpHelper.init();
					Message msg=Message.obtain();
					msg.what=4;
					msg.obj=msgbool;
					mhandler.sendMessage(msg);
					Looper.loop();
				}
			}).start();
		}
		
		// 获取SignaturePad节点的属性值
		TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.SignaturePad, 0, 0);
		try {
			// Defaults are 3dp and 7dp, converted by convertDpToPx using the horizontal dpi.
			mMinWidth = styledAttributes.getDimensionPixelSize(R.styleable.SignaturePad_minWidth, convertDpToPx(3));
			mMaxWidth = styledAttributes.getDimensionPixelSize(R.styleable.SignaturePad_maxWidth, convertDpToPx(7));
			mVelocityFilterWeight = styledAttributes.getFloat(R.styleable.SignaturePad_velocityFilterWeight, 0.9f);
			mPaint.setColor(styledAttributes.getColor(R.styleable.SignaturePad_penColor, Color.BLACK));
		} finally {
			styledAttributes.recycle();
		}

		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND); // 设置线段连接处的样式为圆弧
		mPaint.setStrokeJoin(Paint.Join.ROUND); // 设置两条线段连接处的样式为圆弧
		mPaint.setStrokeWidth(mLastWidth);   
		mDirtyRect = new RectF();
		clear();
	}

	/**
	 * 设置画笔颜色 为R.color.res
	 * @param colorRes
	 */
	public void setPenColorRes(int colorRes) {
		try {
			setPenColor(getResources().getColor(colorRes));
		} catch (Resources.NotFoundException ex) {
			setPenColor(getResources().getColor(0));
		}
	}

	/**
	 * 设置画笔颜色 为color
	 * @param color
	 */
	public void setPenColor(int color) {
		mPaint.setColor(color);
		mPaint.setAlpha(255); 
		// DARKEN keeps the darker of the stroke and what is already on the bitmap, so strokes over
		// earlier ink do not lighten it.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
	}
	// 橡皮擦
	public void setEraserColor(int color){
		mPaint.setColor(color);
		mPaint.setAlpha(0); 
		// CLEAR with alpha 0 makes every later dot wipe pixels back to transparent instead of
		// painting.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	/**
	 * 设置最小笔触宽度
	 * @param minWidth
	 */
	public void setMinWidth(float minWidth) {
		// The value is given in dp; any result under 1 px is replaced with 5 px.
		mMinWidth = convertDpToPx(minWidth);
		if(mMinWidth < 1) mMinWidth = 5;
		// Integer division: minimum 3 and maximum 7 give a starting width of 5.
		mLastWidth = (mMinWidth + mMaxWidth)/2;
		mPaint.setStrokeWidth(mLastWidth);
	}

	/**
	 * 设置最大笔触宽度
	 * @param maxWidth
	 */
	public void setMaxWidth(float maxWidth) {
		mMaxWidth = convertDpToPx(maxWidth);
		// Unlike the minimum, a small maximum is raised only to 2 px.
		if(mMaxWidth < 2) mMaxWidth = 2;
		mLastWidth = (mMinWidth + mMaxWidth)/2;
		mPaint.setStrokeWidth(mLastWidth);
	}

	/**
	 * 设置速度平滑权重
	 * @param velocityFilterWeight
	 */
	public void setVelocityFilterWeight(float velocityFilterWeight) {
		mVelocityFilterWeight = velocityFilterWeight;
	}

	/**
	 * 清除画板
	 */
	public void clear() {
		// A fresh list plus reset velocity and width mean the next stroke starts with no curve
		// history.
		mPoints = new ArrayList<TimedPoint>();
		mLastVelocity = 0;
		mLastWidth = (mMinWidth + mMaxWidth) / 2;
		mPath.reset();
		mTrimRect = null;
		onfinger=false;
		// Both bitmaps are released; the next stroke recreates the drawing bitmap lazily through
		// ensureSignatureBitmap.
		if (mSignatureBitmap != null) {
			mSignatureBitmap.recycle();
			mSignatureBitmap = null;
		}
		if (mSignatureBitmapWithOutFinger != null) {
			mSignatureBitmapWithOutFinger.recycle();
			mSignatureBitmapWithOutFinger = null;
		}
		setIsEmpty(true);
		invalidate();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		// The super result is ignored: touches count as handled only while PDFView.isScale is
		// true.
		return  PDFView.isScale;
		
	}
	private float eventX;
	private float eventY;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// While a fingerprint is being taken, touches are swallowed and nothing is drawn.
		if (onfinger) {
			return true;
		}
		// Maps view pixels into unscaled bitmap space; with wscale 2, a touch at x=200 lands at
		// x=100, and onDraw scales the bitmap back up by the same factor.
		eventX = event.getX()/PageView.wscale;
		eventY = event.getY()/PageView.wscale;
				
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(false);
				// Dropping the previous points keeps a new stroke from joining the curve of the
				// last one.
				mPoints.clear();
				mPath.moveTo(eventX, eventY);
				mLastTouchX = eventX;
				mLastTouchY = eventY;

				break;
			case MotionEvent.ACTION_MOVE:
				getParent().requestDisallowInterceptTouchEvent(false);
				// Points are added only while PDFView.isScale is true and PDFView.isScan is false;
				// otherwise the move is ignored.
				if(PDFView.isScale&&!PDFView.isScan)
				addPoint(new TimedPoint(eventX, eventY));
				
				break;
				
			case MotionEvent.ACTION_UP:
				// The dirty rectangle is reset to span the touch-down and touch-up points before
				// the last point draws into it.
				if(PDFView.isScale&&!PDFView.isScan){
					resetDirtyRect(eventX, eventY);
					addPoint(new TimedPoint(eventX, eventY));
					getParent().requestDisallowInterceptTouchEvent(true);
					setIsEmpty(false);
				}
			default:
				break;
		}
		
		// Pads the dirty rectangle by the maximum stroke width so that dots centred on its edge
		// are repainted whole.
		invalidate(
				(int)(mDirtyRect.left - mMaxWidth),
				(int)(mDirtyRect.top - mMaxWidth),
				(int)(mDirtyRect.right + mMaxWidth),
				(int)(mDirtyRect.bottom+mMaxWidth));


		return PDFView.isScale;
	}

	@Override
	protected void onDraw(Canvas canvas) {	//签名动作如果在画布上，则直接在画布上画上签名的位图
		// The bitmap is drawn scaled by wscale only while the reader is scaling or finished; at
		// other times onDraw paints nothing.
		if (ReaderView.mScaling&&mSignatureBitmap != null) {		
			Matrix matrix=new Matrix();
			matrix.setScale(PageView.wscale, PageView.wscale);
			canvas.drawBitmap( mSignatureBitmap,matrix, mPaint);
			} 
		if(ReaderView.isfinish)
		{            
			if (mSignatureBitmap != null) {		
				Matrix matrix=new Matrix();
				matrix.setScale(PageView.wscale, PageView.wscale);
				canvas.drawBitmap( mSignatureBitmap,matrix, mPaint);
				}
		}  
	}
	
	public void setOnSignedListener(OnSignedListener listener) {
		mOnSignedListener = listener;
	}

	/**
	 * 画板是否为空
	 * @return is Empty
	 */
	public boolean isEmpty() {
		return mIsEmpty;
	}

	/**
	 * 获得背景透明的图片
	 * @return
	 */
	public Bitmap getTransparentSignatureBitmap() { 
		ensureSignatureBitmap();
		return mSignatureBitmap;
	}

	/**
	 * Crops to the native content bounds and returns null when nothing has been drawn or the
	 * content is under 5 px in both directions.
	 */
	public Bitmap checkTransparentSignatureBitmap() { 
		ensureSignatureBitmap();
		
		synchronized(mSignatureBitmap) {	
			// Locks on the bitmap so that other code holding the same lock cannot use it during
			// the scan and crop.
			int tmp[] = GetImageBounds( mSignatureBitmap);
			if(mTrimRect!= null) {
				mTrimRect.left = tmp[0];
				mTrimRect.right = tmp[2];
				mTrimRect.top = tmp[1];
				mTrimRect.bottom = tmp[3];
				Log.e("createBitmap::::::","++"+mTrimRect.left+"++"+mTrimRect.top+"++"+mTrimRect.right+"++"+mTrimRect.bottom);
				// Both sides must be small to reject: bounds 10,10 to 12,40 give a 2×30 box, which
				// is still cropped.
				if(mTrimRect.right - mTrimRect.left < 5 && mTrimRect.bottom - mTrimRect.top < 5)
					return null;
				Log.e("createBitmap::::::","++"+mTrimRect.left+"++"+mTrimRect.top+"++"+mTrimRect.right+"++"+mTrimRect.bottom);
				return Bitmap.createBitmap(mSignatureBitmap, mTrimRect.left, mTrimRect.top, mTrimRect.right-mTrimRect.left, mTrimRect.bottom-mTrimRect.top);
			} else 
				return null;
		}
	}
	
	/**
	 * Starts from the stroke-built trim rectangle and pushes each edge outward until that edge
	 * line holds no ink, then crops to the result.
	 */
	public Bitmap getTransparentSignatureBitmap(boolean withTrimWhiteSpace) {
		if(!withTrimWhiteSpace) return getTransparentSignatureBitmap();
		
		ensureSignatureBitmap();
		int imgHeight=mSignatureBitmap.getHeight();
		int imgWidth=mSignatureBitmap.getWidth();
		int xMin = 1;
		int yMin = 1;
		int xMax = getWidth() - 1;
		int yMax = getHeight() - 1; 

		Log.e("imgHeight||||||",imgHeight+"++"+imgWidth+"+"+mTrimRect);

		// No rectangle, or one with zero width, means nothing to crop, so null is returned.
		if(mTrimRect!=null&&mTrimRect.right!=mTrimRect.left)
		{
			if (mTrimRect.left<0) {
				mTrimRect.left=0;
			} else {
				// Each time the left column touches ink, the edge moves left by mMaxWidth and the
				// scan restarts along the new column.
				for (int i = 0; i < imgHeight;i++){			//去除背景无用区域
								
					if(mSignatureBitmap.getPixel(mTrimRect.left, i)!=Color.TRANSPARENT){
						mTrimRect.left=mTrimRect.left-mMaxWidth;
						i=0;
						// Stops before a negative x would be passed to getPixel, which would
						// throw.
						if (mTrimRect.left<0) {
							break;
						}
					}
				}
			}
			if (mTrimRect.top<0) {
				mTrimRect.top=0;
			} else {
				for (int i = 0; i < imgWidth; i++){
					if(mSignatureBitmap.getPixel(i, mTrimRect.top)!=Color.TRANSPARENT){
						mTrimRect.top=mTrimRect.top-mMaxWidth;
						i=0;
						if (mTrimRect.top<0) {
							break;
						}
					}
				}
			}
			if (mTrimRect.right>getWidth()) {
				mTrimRect.right=getWidth()-1;
			} else {
				for (int i = 0; i < imgHeight; i++){
					if(mSignatureBitmap.getPixel(mTrimRect.right, i)!=Color.TRANSPARENT){
						mTrimRect.right=mTrimRect.right+mMaxWidth;
						i=0;
						if (mTrimRect.right>getWidth()-1) {
							break;
						}
					}
				}
			}
			if (mTrimRect.bottom>getHeight()) {
				mTrimRect.bottom=getHeight()-1;
			} else {
				for (int i = 0; i < imgWidth; i++){
					if(mSignatureBitmap.getPixel(i, mTrimRect.bottom)!=Color.TRANSPARENT){
						mTrimRect.bottom=mTrimRect.bottom+mMaxWidth;
						i=0;
						if (mTrimRect.bottom>getHeight()-1) {
							break;
						}
					}
				}
			}

			xMin = mTrimRect.left ;
			xMax = mTrimRect.right;
			yMin = mTrimRect.top;
			yMax = mTrimRect.bottom;
			
    		// Edges pushed past the bitmap are pulled back inside; negative minimums become 1, and
    		// maximums beyond the view become width or height minus 1.
    		if(xMin < 0) xMin = 1;
	    	if(yMin < 0) yMin = 1;
	    	if(xMax > getWidth()) xMax = getWidth() - 1;
	    	if(yMax > getHeight()) yMax= getHeight() - 1;
	    	
	    	// A box narrower or shorter than one maximum stroke width counts as empty.
	    	if(xMax - xMin < mMaxWidth || yMax - yMin < mMaxWidth) return null;
	    	
		} else {
			return null;
		}
		
		// The final box is written back so that getBitmapLoc centres the fingerprint on the
		// cropped area.
		mTrimRect.top=yMin;
		mTrimRect.bottom=yMax;
		mTrimRect.left=xMin;
		mTrimRect.right=xMax;
		return Bitmap.createBitmap(mSignatureBitmap, xMin, yMin, xMax- xMin, yMax - yMin);
	}

	/**
	 * Grows the trim rectangle to cover the point plus a maximum stroke width on every side,
	 * clamped to the view.
	 */
	private void extendRect(TimedPoint newPoint) {
		if(mTrimRect == null) {
			// The first rectangle is not clamped, so its left or top can start negative, which the
			// trimming code later corrects.
			mTrimRect = new Rect((int)newPoint.x - mMaxWidth, (int)newPoint.y - mMaxWidth,
					(int)newPoint.x + mMaxWidth, (int)newPoint.y + mMaxWidth);
		}
		int tmp = (int)(newPoint.x - mMaxWidth);
		if(mTrimRect.left > tmp) mTrimRect.left = (tmp>0 ? tmp : 0);
		tmp = (int)(newPoint.x + mMaxWidth);
		if(mTrimRect.right < tmp) mTrimRect.right = (tmp < getWidth() ? tmp : getWidth()-1);
		tmp = (int)(newPoint.y - mMaxWidth);
		if(mTrimRect.top > tmp) mTrimRect.top = (tmp > 0 ? tmp : 0);
		tmp = (int)(newPoint.y + mMaxWidth);
		if(mTrimRect.bottom < tmp) mTrimRect.bottom = (tmp < getHeight() ? tmp : getHeight()-1);
	}


	/**
	 * Keeps a window of four points and draws the middle segment between points 1 and 2 each time
	 * a point arrives.
	 */
	private void addPoint(TimedPoint newPoint) {
		extendRect(newPoint);
		
		mPoints.add(newPoint);
		if (mPoints.size() > 2) {
			// The third point of a stroke makes the list [p0,p0,p1,p2], so the first segment runs
			// from p0 to p1; after the removal below the size stays at 3 before each add.
			if (mPoints.size() == 3) mPoints.add(0, mPoints.get(0)); // 首次时复制第一个点作为起点
			
			// The segment's first control point comes from the triple before it and its second
			// from the triple after, which keeps the joins between segments smooth.
			ControlTimedPoints tmp = calculateCurveControlPoints(mPoints.get(0), mPoints.get(1), mPoints.get(2));
			TimedPoint c2 = tmp.c2;
			
			tmp = calculateCurveControlPoints(mPoints.get(1), mPoints.get(2), mPoints.get(3));
			TimedPoint c3 = tmp.c1;

			Bezier curve = new Bezier(mPoints.get(1), c2, c3, mPoints.get(2));

			TimedPoint startPoint = curve.startPoint;
			TimedPoint endPoint = curve.endPoint;

			float velocity = endPoint.velocityFrom(startPoint);
			velocity = Float.isNaN(velocity) ? 0.0f : velocity;

			// Low-pass filter: with weight 0.9, new speed 2 and last speed 1, the smoothed value
			// is 0.9×2 + 0.1×1 = 1.9.
			velocity = mVelocityFilterWeight * velocity + (1 - mVelocityFilterWeight) * mLastVelocity;

			// 笔画的宽度设置为和速度成反比
			float newWidth = strokeWidth(velocity);
			addBezier(curve, mLastWidth, newWidth);

			mLastVelocity = velocity;
			mLastWidth = newWidth;

			// 删除第一个输入的值
			mPoints.remove(0);
		}
		
	}

	// 根据三次贝塞尔曲线 画点
	private void addBezier(Bezier curve, float startWidth, float endWidth) {
		// Needs the view laid out, because the bitmap is sized from getWidth() and getHeight().
		ensureSignatureBitmap();
		float originalWidth = mPaint.getStrokeWidth();
		float widthDelta = endWidth - startWidth;
		// Roughly one dot per pixel of curve length; a segment shorter than 1 px gives 0 steps and
		// draws nothing.
		float drawSteps = (float) Math.floor(curve.length());

		for (int i = 0; i < drawSteps; i++) {

			float t = ((float)i) / drawSteps;

			float tt = t*t;
			float ttt = tt * t;
			float u = 1 - t;
			float uu = u*u;
			float uuu = uu * u;

			float x = uuu * curve.startPoint.x;
			
			x += 3 * uu * t * curve.control1.x;
			x += 3 * u * tt * curve.control2.x;
			x += ttt * curve.endPoint.x;

			float y = uuu * curve.startPoint.y;
			y += 3 * uu * t * curve.control1.y;
			y += 3 * u * tt * curve.control2.y;
			y += ttt * curve.endPoint.y;

			// Width follows t cubed, so it stays near startWidth and changes mostly near the end
			// of the segment.
			mPaint.setStrokeWidth(startWidth + ttt * widthDelta);
			if (mSignatureBitmapCanvas != null) {
				mSignatureBitmapCanvas.drawPoint(x, y, mPaint);
			}
			expandDirtyRect(x, y);

		}
		
        // Repaints a screen-sized area at the page offsets held in PageView, not just the dirty
        // rectangle.
        invalidate(
        		(int)PageView.templeftoff,
				(int)PageView.temptopoff,
				(int)(PageView.templeftoff+PDFConstant.screenWidth),
    	        (int)(PageView.temptopoff+PDFConstant.screenHeight));
		
		// Restores the width so later drawing with the shared paint starts from the value it had
		// before this segment.
		mPaint.setStrokeWidth(originalWidth);
	}

	// 根据出发点、停顿点和终点 定位控制点
	private ControlTimedPoints calculateCurveControlPoints(TimedPoint s1, TimedPoint s2, TimedPoint s3) {
		float dx1 = s1.x - s2.x;
		float dy1 = s1.y - s2.y;
		float dx2 = s2.x - s3.x;
		float dy2 = s2.y - s3.y;

		TimedPoint m1 = new TimedPoint((s1.x + s2.x) / 2.0f, (s1.y + s2.y) / 2.0f);
		TimedPoint m2 = new TimedPoint((s2.x + s3.x) / 2.0f, (s2.y + s3.y) / 2.0f);

		float l1 = (float)Math.sqrt(dx1*dx1 + dy1*dy1);
		float l2 = (float)Math.sqrt(dx2*dx2 + dy2*dy2);

		float dxm = (m1.x - m2.x);
		float dym = (m1.y - m2.y);
		// With legs of 3 and 1, k is 0.25, so cm sits a quarter of the way from m2 to m1; if all
		// three points coincide, k is 0/0 and the control points are NaN.
		float k = l2 / (l1 + l2);
		TimedPoint cm = new TimedPoint(m2.x + dxm*k, m2.y + dym*k);

		float tx = s2.x - cm.x;
		float ty = s2.y - cm.y;

		return new ControlTimedPoints(new TimedPoint(m1.x + tx, m1.y + ty), new TimedPoint(m2.x + tx, m2.y + ty));
	}

	// 笔的宽度 和速度成反比
	private float strokeWidth(float velocity) {
		// Float division: maximum 14, minimum 6 and speed 0.5 give 14/1.5 ≈ 9.3; speed 1.9 gives
		// about 4.8, so the minimum 6 is used.
		return Math.max(mMaxWidth / (velocity + 1), mMinWidth);
	}

	/**
	 * Widens the rectangle only; with else-if, a single point moves at most one edge per axis.
	 */
	private void expandDirtyRect(float historicalX, float historicalY) {
		if (historicalX < mDirtyRect.left) {
			mDirtyRect.left = historicalX;
		} else if (historicalX > mDirtyRect.right) {
			mDirtyRect.right = historicalX;
		}

		if (historicalY < mDirtyRect.top) {
			mDirtyRect.top = historicalY;
		} else if (historicalY > mDirtyRect.bottom) {
			mDirtyRect.bottom = historicalY;
		}
	}

	private void resetDirtyRect(float eventX, float eventY) {
		mDirtyRect.left = Math.min(mLastTouchX, eventX);
		mDirtyRect.right = Math.max(mLastTouchX, eventX);
		mDirtyRect.top = Math.min(mLastTouchY, eventY);
		mDirtyRect.bottom = Math.max(mLastTouchY, eventY);
	}

	/**
	 * Notifies the listener on every call, even when the value does not change.
	 */
	private void setIsEmpty(boolean newValue) {
		mIsEmpty = newValue;
		if (mOnSignedListener != null) {
			if (mIsEmpty) {
				mOnSignedListener.onClear();
			} else {
				mOnSignedListener.onSigned();
			}
		}
	}

	/**
	 * Lazily creates a view-sized ARGB_4444 bitmap and its canvas; width or height 0 makes
	 * createBitmap throw IllegalArgumentException.
	 */
	private void ensureSignatureBitmap() {
		if (mSignatureBitmap == null) {
			try {
				mSignatureBitmap = Bitmap.createBitmap(
						getWidth(), getHeight(), Bitmap.Config.ARGB_4444); 
				mSignatureBitmapCanvas = new Canvas(mSignatureBitmap);
			} catch (java.lang.OutOfMemoryError e) {
				if (mSignatureBitmap != null) {
					mSignatureBitmap.recycle();
					mSignatureBitmap = null;
				}
				e.printStackTrace();
				System.gc();
				// After an OutOfMemoryError it collects garbage and retries once; a second failure
				// propagates to the caller.
				mSignatureBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
				mSignatureBitmapCanvas = new Canvas(mSignatureBitmap);
			}
		}
	}

	// 返回Dip对应的像素值
	private int convertDpToPx(float dp){
		// Uses horizontal dpi: with xdpi 320, 3dp becomes 6 px.
		return Math.round(getResources().getDisplayMetrics().xdpi * (1.0f/160) * dp);
	}

	// 签名状态回调
	public interface OnSignedListener {
		public void onClear();
		public void onSigned();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		return false;
	}


	/**
	 * 指纹显示方法
	 */
	 private void draw(FingerPrint fp)
	 {
		 // Expects message 2 to have set the fingerprint-free bitmap and a stroke to exist so
		 // getBitmapLoc is not null; each call rebuilds from that layer, so only the latest
		 // fingerprint shows.
		 Log.i("gpf++++", "质量："+fp.getQuality()+"图片："+fp.getFpImg());
		 // The old drawing bitmap is not recycled here, because after message 2 it is the
		 // fingerprint-free layer copied below.
		 mSignatureBitmap =Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
		 mSignatureBitmapCanvas =new Canvas(mSignatureBitmap);
		 mSignatureBitmapCanvas.drawBitmap(mSignatureBitmapWithOutFinger, 0, 0, null);
		 
		 // 增加图片大小处理
		 Bitmap before=fp.getFpImg();// 缩放指纹图片
		 Matrix matrix=new Matrix();
		 // Shrinks the image to 40%, so a 250×350 scan becomes 100×140.
		 matrix.postScale(0.4f, 0.4f);
		 Bitmap nowBit=Bitmap.createBitmap(before, 0, 0, before.getWidth(), before.getHeight(), matrix,true);
		 
		  int w = nowBit.getWidth();             //指纹图片像素显示
          int h = nowBit.getHeight();
          int[] pixels = new int[w * h];
          nowBit.getPixels(pixels, 0, w, 0, 0, w, h);
          for(int z =0;z<pixels.length;z++){
                     int pixel =pixels[z];
                     // 以蓝色通道的反相值作为透明度，生成红色的指纹图
                     int black = 255 - pixel & 0xff;
                     // The subtraction binds before the mask, so a pixel with blue 0 gives alpha
                     // 255 and pure red, and blue 255 gives alpha 0, fully transparent.
                     pixels[z] = black << 24 | 0xff0000 | 255 - black << 8 | 255 - black;
          }
          
          Bitmap bitmap=Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_4444);
          nowBit.recycle();
          nowBit=bitmap;
		 Point p = getBitmapLoc();
		 // Centres the fingerprint on the trim rectangle in bitmap coordinates.
		 mSignatureBitmapCanvas.drawBitmap(nowBit, p.x - nowBit.getWidth()/2, p.y - nowBit.getHeight()/2, null);
		 nowBit.recycle();
		 invalidate(
				(int)(mDirtyRect.left - mMaxWidth),
				(int)(mDirtyRect.top-mMaxWidth),
				(int)(mDirtyRect.right + mMaxWidth),
				(int)(mDirtyRect.bottom+mMaxWidth));
	 }
	 
	
	 
	 @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void speaker(String s){
		// Only logs the text passed in message 0.
		Log.i("gpf+++++++++", s);
		
	}
	 
	/***
	 * 获取在屏幕的哪个地方画图片
	 */
	public Point getBitmapLoc(){
		// Null means nothing has been drawn yet.
		if(mTrimRect==null){
			return null;
		}
		Log.e("222222222",""+(mTrimRect.right + mTrimRect.left) / 2
				+(mTrimRect.top + mTrimRect.bottom) / 2
				+"++"+PageView.templeftoff+"sss"+PageView.temptopoff+"++"+PageView.scale);
		// Integer midpoint: left 10 and right 41 give x = 25.
		return new Point((mTrimRect.right + mTrimRect.left) / 2
				        ,(mTrimRect.top + mTrimRect.bottom) / 2);
	}

	public FingerprintHelper getFpHelper() {
		return fpHelper;
	}

	public void setFpHelper(FingerprintHelper fpHelper) {
		this.fpHelper = fpHelper;
	}

	public boolean isFingerFlag() {
		return fingerFlag;
	}

	public void setFingerState(boolean flag) {
		// While true, onTouchEvent ignores input, so fingerprint capture cannot be disturbed by
		// stray strokes.
		this.onfinger=flag;
	}
	
	
	
	public void setFingerFlag(boolean fingerFlag) {
		this.fingerFlag = fingerFlag;
	}

	public Bitmap getmSignatureBitmapWithOutFinger() {
		return mSignatureBitmapWithOutFinger;
	}

	public void setmSignatureBitmapWithOutFinger(
			Bitmap mSignatureBitmapWithOutFinger) {
		this.mSignatureBitmapWithOutFinger = mSignatureBitmapWithOutFinger;
	}
	
	
}
