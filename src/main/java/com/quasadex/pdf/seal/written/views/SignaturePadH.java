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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.artifex.mupdf.PageView;
import com.artifex.mupdf.R;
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

// 本页面 电子印章
public class SignaturePadH extends View implements View.OnTouchListener {
	// 加载计算图像边界的动态库
	static {
		// GetImageBounds is implemented in this native library, so it must be loaded before
		// checkTransparentSignatureBitmap is called.
		System.loadLibrary("image-rect");
	}

	public interface OnSignedListener {
		void onClear();

		void onSigned();
	}

	public String isShutUp = "0";
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 输出提示信息
			case 0:
				speaker((String) msg.obj);
				break;
			// 绘图
			case 1:
				draw((FingerPrint) msg.obj);
				break;
			// 通过获取没有指纹时点的笔迹保存到mSignatureBitmapWithOutFinger
			case 2:
				// getTransparentSignatureBitmap returns the live mSignatureBitmap, so this keeps
				// that very object. draw() then replaces mSignatureBitmap with a new bitmap, which
				// leaves this one as the ink without the fingerprint.
				mSignatureBitmapWithOutFinger = getTransparentSignatureBitmap();
				break;
			// 绘图
			case 3:
				draw((FingerPrint) msg.obj);
				break;
			case 4:
				// An init result of false sets "1" and true sets "2".
				boolean isShut = (Boolean) msg.obj;
				if (!isShut) {
					isShutUp = "1";
				} else {
					isShutUp = "2";
				}
				break;
			// 弹出 指纹前后不对
			case 5:
				Toast.makeText(context, "指纹录入前后不一致!", Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}
		}
	};
	private Context context;
	private int mMinWidth = 2;
	private int mMaxWidth = 5;
	private float mVelocityFilterWeight;
	private float mLastWidth = 2;

	/**
	 * Optional listener that will be notified when the signature is cleared
	 * or signed.
	 */
	private OnSignedListener mOnSignedListener;

	/**
	 * Paint used to draw the spline.
	 */
	private Paint mPaint = new Paint();

	/**
	 * Stores the path drawn by the user.
	 */
	private Path mPath = new Path();

	/**
	 * Stores whether or not anything has been drawn or not. A signature is
	 * assumed if there is one or more draw operations.
	 */
	private boolean mIsEmpty;

	/**
	 * Holds the previous active x-coordinate.
	 */
	private float mLastTouchX;

	/**
	 * Holds the previous active y-coordinate.
	 */
	private float mLastTouchY;

	/**
	 * Holds the previous velocity of the line being drawn.
	 */
	private float mLastVelocity;

	/**
	 * Holds the extent of the signature in the view, used to crop the final
	 * bitmap.
	 */
	private Rect mTrimRect;

	/**
	 * Holds the updated area of the expanded signature. Used by the
	 * invalidate() method to only repaint what's necessary.
	 */
	private RectF mDirtyRect;

	/**
	 * Holds all previous active coordinates.
	 */
	private List<TimedPoint> mPoints;

	private Bitmap mSignatureBitmapWithOutFinger = null; // 一个坐标位的没有指纹的笔迹
	private Bitmap mSignatureBitmap = null; // 一个坐标位的全部笔迹
	private Canvas mSignatureBitmapCanvas = null;

	private boolean fingerFlag = false;
	private FingerprintHelper fpHelper;
	private boolean onfinger = false;
	public ImageView fiv = null;
	public ImageView siv = null;
	public ImageView placeHolder = null;
	private float eventX;
	private float eventY;

	// 保存bitmap的边界
	int[] bound = new int[4];

	public View notice = null;

	private IPDFConfig mConfig ;

	@TargetApi(14)
	public SignaturePadH(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if (isInEditMode()) {
			return;
		}
		
		mConfig = PDFApplication.getConfig();
		
		this.fingerFlag = mConfig.isFingerprint(); // 设置是否显示指纹控件
		if (fingerFlag) {
			fpHelper = new FingerprintHelper((Activity) context, mhandler);
			int times = mConfig.getFingerprintTimes(); // 设置指纹输入次数
			fpHelper.setFingerprintTimes(times);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Gives the worker thread a message queue; loop() keeps the thread running
					// after init has posted its result as message 4.
					Looper.prepare();
					boolean isOk = fpHelper.init();
					Message msg = Message.obtain();
					msg.what = 4;
					msg.obj = isOk;
					mhandler.sendMessage(msg);
					Looper.loop();
				}
			}).start();
		}

		// Defaults are 3dp and 7dp widths and weight 0.9. The other constructor keeps 2 and 5 px,
		// weight 0.3, and no fingerprint setup.
		TypedArray styledAttributes = context.getTheme()
				.obtainStyledAttributes(attrs, R.styleable.SignaturePad, 0, 0);
		try {
			mMinWidth = styledAttributes.getDimensionPixelSize(
					R.styleable.SignaturePad_minWidth,
					convertDpToPx(3));
			mMaxWidth = styledAttributes.getDimensionPixelSize(
					R.styleable.SignaturePad_maxWidth,
					convertDpToPx(7));
			mVelocityFilterWeight = styledAttributes.getFloat(
					R.styleable.SignaturePad_velocityFilterWeight, 0.9f);
			mPaint.setColor(styledAttributes.getColor(
					R.styleable.SignaturePad_penColor, Color.BLACK));
		} finally {
			styledAttributes.recycle();
		}

		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(mLastWidth);

		mDirtyRect = new RectF();

		clear();
	}

	public SignaturePadH(Context context) {
		super(context);
		this.context = context;
		if (isInEditMode()) {
			return;
		}

		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		setVelocityFilterWeight(0.3f);
		mDirtyRect = new RectF();

		clear();
	}

	/**
	 * Set the pen color from a given resource.
	 * 
	 * @param colorRes
	 *            the color resource.
	 */
	public void setPenColorRes(int colorRes) {
		try {
			setPenColor(getResources().getColor(colorRes));
		} catch (Resources.NotFoundException ex) {
			setPenColor(getResources().getColor(0));
		}
	}

	/**
	 * Set the pen color.
	 * 
	 * @param color
	 *            the color of the ink stroke.
	 */
	public void setPenColor(int color) {
		mPaint.setColor(color);
		mPaint.setAlpha(255);
		// DARKEN keeps the darker colour where strokes overlap.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
	}

	public void setEraserColor(int color) {
		mPaint.setColor(color);
		mPaint.setAlpha(0);
		// CLEAR with alpha 0 erases pixels to transparent instead of painting.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * Set the minimum width of a stroke in pixel.
	 * 
	 * @param minWidth
	 *            the width in dp.
	 */
	public void setMinWidth(float minWidth) {
		mMinWidth = convertDpToPx(minWidth);
		// A minimum below 1px becomes 5, and a maximum below 2px becomes 2. The starting width is
		// their integer midpoint: (3+7)/2 = 5.
		if (mMinWidth < 1)
			mMinWidth = 5;
		mLastWidth = (mMinWidth + mMaxWidth) / 2;
		mPaint.setStrokeWidth(mLastWidth);
	}

	/**
	 * Set the maximum width of a stroke in pixel.
	 * 
	 * @param maxWidth
	 *            the width in dp.
	 */
	public void setMaxWidth(float maxWidth) {
		mMaxWidth = convertDpToPx(maxWidth);
		if (mMaxWidth < 2)
			mMaxWidth = 2;
		mLastWidth = (mMinWidth + mMaxWidth) / 2;
		mPaint.setStrokeWidth(mLastWidth);
	}

	/**
	 * Set the velocity filter weight.
	 */
	public void setVelocityFilterWeight(float velocityFilterWeight) {
		mVelocityFilterWeight = velocityFilterWeight;
	}

	/**
	 * Clears the signature and empties the canvas.
	 */
	public void clear() {
		mPoints = new ArrayList<TimedPoint>();
		mLastVelocity = 0;
		mLastWidth = (mMinWidth + mMaxWidth) / 2;
		mPath.reset();
		// A null mTrimRect makes the next point start a new trim rectangle.
		mTrimRect = null;
		onfinger = false;
		if (mSignatureBitmap != null) {
			mSignatureBitmap.recycle();
			mSignatureBitmap = null;
		}
		if (mSignatureBitmapWithOutFinger != null) {
			mSignatureBitmapWithOutFinger.recycle();
			mSignatureBitmapWithOutFinger = null;
		}
		// Clearing always notifies onClear.
		setIsEmpty(true);
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The return value comes only from PDFView.isScale, whatever super decided.
		super.dispatchTouchEvent(ev);
		return PDFView.isScale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;

		// While a fingerprint is being taken, touches are consumed without drawing.
		if (onfinger)
			return true;

		// 按页面缩放比例换算触点坐标
		eventX = event.getX() / PageView.wscale;
		eventY = event.getY() / PageView.wscale;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(false);
			// DOWN adds no point; a stroke's first point is its first accepted MOVE. mLastWidth
			// and mLastVelocity carry over from the previous stroke.
			mPoints.clear();
			mPath.moveTo(eventX, eventY);
			mLastTouchX = eventX;
			mLastTouchY = eventY;
			break;
		case MotionEvent.ACTION_MOVE:
			getParent().requestDisallowInterceptTouchEvent(false);
			// Ink is recorded only when PDFView.isScale is true and PDFView.isScan is false.
			if (PDFView.isScale && !PDFView.isScan) {
				addPoint(new TimedPoint(eventX, eventY));
			}

			break;

		case MotionEvent.ACTION_UP:
			if (PDFView.isScale && !PDFView.isScan) {
				resetDirtyRect(eventX, eventY);
				addPoint(new TimedPoint(eventX, eventY));
				// 拦截父控件对touch的响应。为了让本view也能相应touch事件
				getParent().requestDisallowInterceptTouchEvent(true);
				setIsEmpty(false);
			}

			break;

		default:
			return PDFView.isScale;
		}

		return PDFView.isScale;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mSignatureBitmap != null){
			Matrix m = new Matrix();
			m.setScale(PageView.wscale, PageView.wscale);
			canvas.drawBitmap(mSignatureBitmap, m, null);
		}
	}

	public void setOnSignedListener(OnSignedListener listener) {
		mOnSignedListener = listener;
	}

	/**
	 * @return Returns whether this SignaturePad instance is empty.
	 */
	public boolean isEmpty() {
		return mIsEmpty;
	}

	/**
	 * @return Returns a signature bitmap.
	 */
	public Bitmap getTransparentSignatureBitmap() {
		// 这里向外部开放接口，要保证内部返回数据的完整性
		ensureSignatureBitmap();
		return mSignatureBitmap;
	}

	/**
	 * 适合转换电子印章时
	 * 
	 * @return Returns a signature bitmap.
	 */
	public Bitmap checkTransparentSignatureBitmap() {
		ensureSignatureBitmap();
		// The native call reads the pixels under the bitmap's lock; the result is read as left,
		// top, right, bottom.
		synchronized (mSignatureBitmap) {
			bound = GetImageBounds(mSignatureBitmap);
		}
		if (mTrimRect != null) {
			mTrimRect.left = bound[0];
			mTrimRect.right = bound[2];
			mTrimRect.top = bound[1];
			mTrimRect.bottom = bound[3];
			Log.e("createBitmap::::::", "++" + mTrimRect.left + "++"
					+ mTrimRect.top + "++" + mTrimRect.right + "++"
					+ mTrimRect.bottom);
			// Rejected only when both width and height are under 5 pixels; a thin line in one
			// direction passes.
			if ((mTrimRect.right - mTrimRect.left < 5)
					&& (mTrimRect.bottom - mTrimRect.top) < 5) {
				return null;
			}

			Log.e("createBitmap::::::", "++" + mTrimRect.left + "++"
					+ mTrimRect.top + "++" + mTrimRect.right + "++"
					+ mTrimRect.bottom);
			return Bitmap.createBitmap(mSignatureBitmap,
					mTrimRect.left, mTrimRect.top, mTrimRect.right
							- mTrimRect.left, mTrimRect.bottom - mTrimRect.top);
		}
		// Without mTrimRect nothing was drawn, so there is nothing to crop.
		return null;
	}

	/**
	 * Return the bitmap of the current drawing. If {@code trimBlankSpace} is
	 * true, the bitmap is cropped to the drawn area.
	 * 
	 * @param trimBlankSpace
	 *            crops the blank space around the signature if true.
	 * @return a bitmap, or null if nothing usable was drawn.
	 */
	public Bitmap getTransparentSignatureBitmap(boolean trimBlankSpace) {
		int imgHeight = 0;
		int imgWidth = 0;
		int min_x = 0;
		int max_x = 0;
		int min_y = 0;
		int max_y = 0;

		if (!trimBlankSpace) {
			// 这里向外部开放接口，要保证内部返回数据的完整性
			return this.getTransparentSignatureBitmap();
		} else {
			ensureSignatureBitmap();
			imgHeight = mSignatureBitmap.getHeight();
			imgWidth = mSignatureBitmap.getWidth();
			Log.e("imgHeight||||||", imgHeight + "++" + imgWidth + "+"
					+ mTrimRect);
			int colorTrim = 0;

			// Each edge moves outward by mMaxWidth while any non-transparent pixel lies on it, so
			// thick ink is not cut off; colorTrim 0 is fully transparent.
			if (mTrimRect != null && mTrimRect.right != mTrimRect.left) {
				// new left
				if (mTrimRect.left < 0)
					mTrimRect.left = 0;
				else {
					breakP: for (int i = 0; i < imgHeight; i++) {
						if (mSignatureBitmap.getPixel(mTrimRect.left, i) != colorTrim) {
							mTrimRect.left -= mMaxWidth;
							i = 0;
							if (mTrimRect.left < 0)
								break breakP;
						}
					}
				}

				// new top
				if (mTrimRect.top < 0)
					mTrimRect.top = 0;
				else {
					breakP: for (int i = 0; i < imgWidth; i++) {
						if (mSignatureBitmap.getPixel(i, mTrimRect.top) != colorTrim) {
							mTrimRect.top -= mMaxWidth;
							i = 0;
							if (mTrimRect.top < 0)
								break breakP;
						}
					}
				}

				// new right
				if (mTrimRect.right > getWidth())
					mTrimRect.right = getWidth() - 1;
				else {
					breakP: for (int i = 0; i < imgHeight; i++) {
						if (mSignatureBitmap.getPixel(mTrimRect.right, i) != colorTrim) {
							mTrimRect.right += mMaxWidth;
							i = 0;
							if (mTrimRect.right > getWidth() - 1)
								break breakP;
						}
					}
				}

				// new bottom
				if (mTrimRect.bottom > getHeight())
					mTrimRect.bottom = getHeight() - 1;
				else {
					breakP: for (int i = 0; i < imgWidth; i++) {
						if (mSignatureBitmap.getPixel(i, mTrimRect.bottom) != colorTrim) {
							mTrimRect.bottom += mMaxWidth;
							i = 0;
							if (mTrimRect.bottom > getHeight() - 1)
								break breakP;
						}
					}
				}
				min_x = mTrimRect.left;
				max_x = mTrimRect.right;
				min_y = mTrimRect.top;
				max_y = mTrimRect.bottom;
				if (min_x < 0)
					min_x = 1;
				if (min_y < 0)
					min_y = 1;
				if (max_x > getWidth())
					max_x = getWidth() - 1;
				if (max_y > getHeight())
					max_y = getHeight() - 1;
				// Returns null when either side is narrower than one maximum stroke width.
				if (max_x - min_x < mMaxWidth || max_y - min_y < mMaxWidth)
					return null;
				mTrimRect.top = min_y;
				mTrimRect.bottom = max_y;
				mTrimRect.left = min_x;
				mTrimRect.right = max_x;
				return Bitmap.createBitmap(mSignatureBitmap, min_x,
						min_y, max_x - min_x, max_y - min_y);
			} else {
				return null;
			}
		}
	}

	/**
	 * Extends the trim rectangle to include the given point.
	 */
	private void extendRect(TimedPoint newPoint) {
		// 第一次绘图时mTrimRect是空的，赋初值为点的坐标加减最大笔宽
		if (mTrimRect == null) {
			// The first rectangle is the point plus or minus mMaxWidth and is not clamped, so its
			// left or top can be negative.
			mTrimRect = new Rect((int) newPoint.x - mMaxWidth,
					(int) newPoint.y - mMaxWidth, (int) newPoint.x + mMaxWidth,
					(int) newPoint.y + mMaxWidth);
		}

		// Extend the trim rectangle, clamped to the view.
		int tmp = (int) (newPoint.x - mMaxWidth);
		if (mTrimRect.left > tmp) {
			mTrimRect.left = tmp > 0 ? tmp : 0;
		}

		tmp = (int) (newPoint.x + mMaxWidth);
		if (mTrimRect.right < tmp) {
			mTrimRect.right = tmp < getWidth() ? tmp : getWidth() - 1;
		}
		tmp = (int) (newPoint.y - mMaxWidth);
		if (mTrimRect.top > tmp) {
			mTrimRect.top = tmp > 0 ? tmp : 0;

		}
		tmp = (int) (newPoint.y + mMaxWidth);
		if (mTrimRect.bottom < tmp) {
			mTrimRect.bottom = tmp < getHeight() ? tmp : getHeight() - 1;
		}
	}

	/**
	 * Add a new point to the signature.
	 */
	private void addPoint(TimedPoint newPoint) {
		extendRect(newPoint);
		mPoints.add(newPoint);
		// Drawing starts only once three points exist. On the first curve the first point is
		// duplicated so the list holds four and the opening segment is drawn too; after remove(0)
		// the list keeps three points between calls.
		if (mPoints.size() > 2) {
			if (mPoints.size() == 3)
				mPoints.add(0, mPoints.get(0)); // To get nicer first curve

			// c2 is the outgoing control of point 1 and c3 the incoming control of point 2, so the
			// curve runs from point 1 to point 2 and stays smooth at both joins.
			ControlTimedPoints tmp = calculateCurveControlPoints(mPoints.get(0),
					mPoints.get(1), mPoints.get(2));
			TimedPoint c2 = tmp.c2;
			tmp = calculateCurveControlPoints(mPoints.get(1), mPoints.get(2),
					mPoints.get(3));
			TimedPoint c3 = tmp.c1;
			Bezier curve = new Bezier(mPoints.get(1), c2, c3, mPoints.get(2));

			TimedPoint startPoint = curve.startPoint;
			TimedPoint endPoint = curve.endPoint;

			float velocity = endPoint.velocityFrom(startPoint);
			// A NaN velocity is turned into zero so it cannot spread into mLastVelocity and every
			// later width.
			velocity = Float.isNaN(velocity) ? 0.0f : velocity;

			// Low-pass filter on speed: with weight 0.9, a raw 2.0 after a previous 1.0 gives
			// 0.9*2 + 0.1*1 = 1.9, so one jittery sample cannot swing the width.
			velocity = mVelocityFilterWeight * velocity
					+ (1 - mVelocityFilterWeight) * mLastVelocity;

			// The new width is a function of the velocity. Higher velocities
			// correspond to thinner strokes.
			float newWidth = strokeWidth(velocity);

			// The Bezier's width starts out as last curve's final width, and
			// gradually changes to the stroke width just calculated. The new
			// width calculation is based on the velocity between the Bezier's
			// start and end mPoints.
			addBezier(curve, mLastWidth, newWidth);

			mLastVelocity = velocity;
			mLastWidth = newWidth;
			// Remove the first element from the list, so that we always have no
			// more than 4 mPoints in mPoints array.
			mPoints.remove(0);
		}
	}

	private void addBezier(Bezier curve, float startWidth, float endWidth) {
		ensureSignatureBitmap();
		float originalWidth = mPaint.getStrokeWidth();
		float widthDelta = endWidth - startWidth;
		// About one dot per unit of curve length; a curve shorter than 1 draws nothing.
		float drawSteps = (float) Math.floor(curve.length());

		for (int i = 0; i < drawSteps; i++) {
			// Calculate the Bezier (x, y) coordinate for this step.
			float t = ((float) i) / drawSteps;
			float tt = t * t;
			float ttt = tt * t;
			float u = 1 - t;
			float uu = u * u;
			float uuu = uu * u;

			float x = uuu * curve.startPoint.x; // 应该是一个值，视觉上是一个点
			x += 3 * uu * t * curve.control1.x;
			x += 3 * u * tt * curve.control2.x;
			x += ttt * curve.endPoint.x;

			float y = uuu * curve.startPoint.y;
			y += 3 * uu * t * curve.control1.y;
			y += 3 * u * tt * curve.control2.y;
			y += ttt * curve.endPoint.y;

			// Set the incremental stroke width and draw.
			mPaint.setStrokeWidth(startWidth + ttt * widthDelta);
			if (mSignatureBitmapCanvas != null) { // 必须验证是否已经创建
				mSignatureBitmapCanvas.drawPoint(x, y, mPaint);
			}

			expandDirtyRect(x, y);
		}
		// Repaints a screen-sized area at the page offsets, not mDirtyRect.
		invalidate((int) PageView.templeftoff, (int) PageView.temptopoff,
				(int) (PageView.templeftoff + PDFConstant.screenWidth),
				(int) (PageView.temptopoff + PDFConstant.screenHeight));

		// The stroke width was changed per dot; it is restored so other drawing uses the old
		// width.
		mPaint.setStrokeWidth(originalWidth);
	}

	/**
	 * Takes the midpoints of both segments, splits the line between them in the ratio of the
	 * segment lengths, then shifts both midpoints so that split point lands on s2; the two results
	 * are the controls before and after s2.
	 */
	private ControlTimedPoints calculateCurveControlPoints(TimedPoint s1,
			TimedPoint s2, TimedPoint s3) {
		float dx1 = s1.x - s2.x;
		float dy1 = s1.y - s2.y;
		float dx2 = s2.x - s3.x;
		float dy2 = s2.y - s3.y;

		TimedPoint m1 = new TimedPoint((s1.x + s2.x) / 2.0f, (s1.y + s2.y) / 2.0f);
		TimedPoint m2 = new TimedPoint((s2.x + s3.x) / 2.0f, (s2.y + s3.y) / 2.0f);

		float l1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
		float l2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);

		float dxm = (m1.x - m2.x);
		float dym = (m1.y - m2.y);
		float k = l2 / (l1 + l2);
		TimedPoint cm = new TimedPoint(m2.x + dxm * k, m2.y + dym * k);

		float tx = s2.x - cm.x;
		float ty = s2.y - cm.y;
		
		return new ControlTimedPoints(new TimedPoint(m1.x + tx, m1.y + ty), new TimedPoint(m2.x + tx, m2.y + ty));
	}

	private float strokeWidth(float velocity) {
		// Faster strokes are thinner but never below mMinWidth; with max 7 and min 3, velocity 1
		// gives 3.5 and velocity 3 gives 1.75, raised to 3.
		return Math.max(mMaxWidth / (velocity + 1), mMinWidth);
	}

	/**
	 * Expands the dirty region to include the given point.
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

	/**
	 * Resets the dirty region when the motion event occurs.
	 */
	private void resetDirtyRect(float eventX, float eventY) {
		mDirtyRect.left = Math.min(mLastTouchX, eventX);
		mDirtyRect.right = Math.max(mLastTouchX, eventX);
		mDirtyRect.top = Math.min(mLastTouchY, eventY);
		mDirtyRect.bottom = Math.max(mLastTouchY, eventY);
	}

	/**
	 * Sets the empty state and notifies the listener, if any.
	 * 
	 * @param newValue
	 *            true if view is empty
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
	 * ARGB_4444 halves memory compared with ARGB_8888. On OutOfMemoryError it recycles, calls gc
	 * and retries once; a second failure is thrown to the caller.
	 */
	private void ensureSignatureBitmap() {
		if (mSignatureBitmap == null) {
			try {
				mSignatureBitmap = Bitmap.createBitmap(getWidth(),
						getHeight(), Bitmap.Config.ARGB_4444);
				mSignatureBitmapCanvas = new Canvas(mSignatureBitmap);
			} catch (OutOfMemoryError ex) {
				// Clear Memory if was allocated
				if (mSignatureBitmap != null) {
					mSignatureBitmap.recycle();
					mSignatureBitmap = null;
				}
				ex.printStackTrace();
				System.gc();
				mSignatureBitmap = Bitmap.createBitmap(getWidth(),
						getHeight(), Bitmap.Config.ARGB_4444);
				mSignatureBitmapCanvas = new Canvas(mSignatureBitmap);
			}
		}
	}

	private int convertDpToPx(float dp) {
		// Uses horizontal dpi over 160: at 320 xdpi, 3dp becomes 6px.
		return Math.round(getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
	}

	public Point getBitmapLoc() {
		if (mTrimRect == null)
			return null;
		Log.e("222222222", "" + (mTrimRect.right + mTrimRect.left) / 2
				+ (mTrimRect.top + mTrimRect.bottom) / 2 + "++"
				+ PageView.templeftoff + "sss" + PageView.temptopoff + "++"
				+ PageView.scale);

		return new Point((mTrimRect.right + mTrimRect.left) / 2,
				(mTrimRect.top + mTrimRect.bottom) / 2);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	// 本地化分析画图
	private void draw(FingerPrint fp) {
		// Message 2 must come first so mSignatureBitmapWithOutFinger is set, and some ink must
		// exist so getBitmapLoc is non-null. The old mSignatureBitmap is replaced without being
		// recycled.
		Log.i("gpf++++", "质量：" + fp.getQuality()
				+ "图片：" + fp.getFpImg());
		mSignatureBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_4444);
		mSignatureBitmapCanvas = new Canvas(mSignatureBitmap);
		mSignatureBitmapCanvas.drawBitmap(mSignatureBitmapWithOutFinger,
				0.0f, 0.0f, null);
		Bitmap bitMap = fp.getFpImg();

		// 对指纹bitmap进行缩放
		Matrix matrix = new Matrix();
		// The fingerprint image is drawn at 40% of its size.
		matrix.postScale(0.4f, 0.4f); // 长和宽放大缩小的比例
		Bitmap nowBit = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(),
				bitMap.getHeight(), matrix, true);
		// 将指纹bitmap转为红色，透明度取自反色后的灰度
		int width = nowBit.getWidth(); // 获取位图的宽
		int height = nowBit.getHeight(); // 获取位图的高
		int[] pixels = new int[width * height]; // 通过位图的大小创建像素点数组

		nowBit.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int color = pixels[i];
			// Only the lowest byte, blue, is read as the grey level. A dark pixel (0) becomes
			// opaque red 0xFFFF0000, and a white one (255) gets alpha 0.
			int black = (255 - color) & 0xFF;
			pixels[i] = (black << 24) | 0xFF0000 | ((255 - black) << 8)
					| (255 - black);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height,
				Bitmap.Config.ARGB_4444);
		nowBit.recycle();
		nowBit = bitmap;

		Point p = this.getBitmapLoc();

		// The fingerprint is centred on the middle of the trim rectangle.
		mSignatureBitmapCanvas.drawBitmap(nowBit,
				p.x - nowBit.getWidth() / 2, p.y - nowBit.getHeight() / 2,
				null);
		nowBit.recycle();
		invalidate((int) (mDirtyRect.left - mMaxWidth), (int) (mDirtyRect.top - mMaxWidth),
				(int) (mDirtyRect.right + mMaxWidth),
				(int) (mDirtyRect.bottom + mMaxWidth));
    	
	}

	@TargetApi(14)
	private void speaker(String txt) {
		Log.i("gpf+++++++++", txt);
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

	public void setFingerState(boolean onfinger) {
		this.onfinger = onfinger;

	}

	protected native int[] GetImageBounds(Bitmap bitmap);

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

	private class DrawPath {
		public Path path;
		public Paint paint;
	}

}
