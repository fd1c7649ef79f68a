/*
 * Shows a seal image as a movable overlay with a green dashed frame, a drag icon on one corner,
 * and a confirm/cancel icon pair under or over the frame. The user can drag it and, if enabled,
 * pinch to resize it; on release it slides back inside the screen area and reports a tap on either
 * icon to a listener. Call loadImage first to fill bitmap, then setImageSize to create the paint,
 * icons and layout size, then setPosition. onDraw reads bitmap and mPaint and chooses isBottom,
 * and touch handling keeps the four corner points that the tap tests compare against raw screen
 * coordinates.
 */
package com.quasadex.pdf.seal.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.artifex.mupdf.PageView;
import com.artifex.mupdf.R;
import com.quasadex.pdf.seal.PDFApplication;

public class SealImageView extends ImageView {

	/**
	 * Holds NONE, DRAG or ZOOM; BIGGER and SMALLER are never stored here and only tell setScale
	 * which way to resize.
	 */
	private int mEventMode = 0;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int BIGGER = 3;
	static final int SMALLER = 4;

	private Paint mPaint;
	private Rect mSrcRect, mDestRect;
	public int mImageWidth, mImageHeight;
	/**
	 * mDragStartX/Y is the touch offset inside the view taken at press, and mDragStopX/Y is the
	 * last raw screen position, so a new left edge is stop minus start.
	 */
	private int mDragStartX, mDragStartY, mDragStopX, mDragStopY;
	private float mPointerLenBefore, mPointerLenAfter;

	/**
	 * Fraction of the current width and height added or removed on each side per pinch step; a 200
	 * px wide view changes by 8 px per side.
	 */
	private float mZoomScale = 0.04f;
	private boolean mIsZoomEnable = false;

	private int mScreenW, mScreenH;
	/**
	 * Corners of the framed image area, in the coordinates the tap tests compare with raw screen
	 * positions; set by setPosition and by each drag step.
	 */
	private Point LTpoint = new Point();
	private Point RTpoint = new Point();
	private Point LBpoint = new Point();
	private Point RBpoint = new Point();

	private TranslateAnimation transAnimation;

	private Drawable controlDrawable;
	private Drawable SignOk, SignCan;
	public int mDrawableWidth, mDrawableHeight;
	public int mSignWidth, mSignHeight;

	/**
	 * bitmap holds the seal after white pixels are made transparent; onDraw scales it on every
	 * pass, so it must be loaded before the view is drawn.
	 */
	Bitmap bitmap = null, canbitmap = null;
	private Canvas tempcanvas;

	public SealImageView(Context context) {
		super(context);

	}

	public SealImageView(Context paramContext,
			AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);

	}

	public void setSreenRegion(int screen_width, int screen_height) {

		mScreenW = screen_width;

		mScreenH = screen_height;

	}

	public void setZoomEnable(boolean bZoom) {

		mIsZoomEnable = bZoom;
	}

	/**
	 * Decodes the bytes, turns every pixel equal to -1 (opaque white) fully transparent and stores
	 * an ARGB_4444 copy in bitmap, so only exact white is removed and near-white stays visible. A
	 * 300x100 image needs a 30000-int pixel array. If the bytes cannot be decoded, decodeByteArray
	 * returns null and the next line throws, so true is the only value returned.
	 */
	public boolean loadImage(byte[] imgBuffer) {

		int width, height;
		Bitmap bitmap_tmp = BitmapFactory.decodeByteArray(imgBuffer, 0, imgBuffer.length);
		width = bitmap_tmp.getWidth();
		height = bitmap_tmp.getHeight();
		int pixels[] = new int[width * height];

		// 获取新生成的bitmap位图的所有像素的rgb数据

		bitmap_tmp.getPixels(pixels, 0, width, 0, 0, width, height);

		// 将白色像素设为透明

		for (int i = 0; i < pixels.length; i++)

		{
			if (pixels[i] == -1) {
				pixels[i] = 0x0;
			}
		}

		bitmap = Bitmap.createBitmap(pixels, width, height,
				Bitmap.Config.ARGB_4444);

		return true;

	}
	/**
	 * Same white-to-transparent pass as the byte version, applied to an already decoded bitmap;
	 * the result goes into a new bitmap and the input's pixels are only read.
	 */
	public boolean loadImage(Bitmap imgBuffer) {

		int width, height;
		Bitmap bitmap_tmp = imgBuffer;
		width = bitmap_tmp.getWidth();
		height = bitmap_tmp.getHeight();
		int pixels[] = new int[width * height];

		// 获取新生成的bitmap位图的所有像素的rgb数据

		bitmap_tmp.getPixels(pixels, 0, width, 0, 0, width, height);

		// 将白色像素设为透明

		for (int i = 0; i < pixels.length; i++)

		{
			if (pixels[i] == -1) {
				pixels[i] = 0x0;
			}
		}

		bitmap = Bitmap.createBitmap(pixels, width, height,
				Bitmap.Config.ARGB_4444);

		return true;

	}

	/**
	 * The image size set here is the size onDraw scales the seal to. Layout height leaves one icon
	 * row plus a 10 px gap above and below the image. The width test checks whether half the
	 * confirm/cancel pair, measured from the center with a 5 px gap, sticks out past half the
	 * image by more than half the drag icon: with image 100, icon 60, drag icon 40, 15 > 20 fails
	 * and width is 140; with image 60, 35 > 20 holds and width is 130.
	 */
	public void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE); // 设置非填充
		mPaint.setColor(getResources().getColor(R.color.green));
		mPaint.setStrokeWidth(3);
		mPaint.setPathEffect(new DashPathEffect(new float[]{5,5,5,5}, 0));

		// The dashed frame and icons are drawn with this view rendered in a software layer.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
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
		mDrawableWidth = controlDrawable.getIntrinsicWidth();
		mDrawableHeight = controlDrawable.getIntrinsicHeight();
		mSignWidth = SignOk.getIntrinsicWidth();
		mSignHeight = SignOk.getIntrinsicHeight();

		ViewGroup.LayoutParams para;
		// 取控件当前的布局参数
		para = getLayoutParams();
		para.height = mImageHeight + mSignHeight * 2 + 20;
		if (mSignWidth + 5 - mImageWidth / 2 > mDrawableWidth / 2) {
			para.width = mSignWidth * 2 + 10;
		} else {
			para.width = mImageWidth + mDrawableWidth;
		}
		Log.e("signOk", mImageHeight + "+" + mImageWidth + "+" + mSignWidth+"+" + mSignHeight+"+"+ para.height + "+" + para.width);
		// 使设置好的布局参数应用到控件中
		setLayoutParams(para);

	}

	/**
	 * Takes the center point and turns it into FrameLayout margins, so the parent must be a
	 * FrameLayout. The image corners are derived the same way onDraw places the image: centered in
	 * the view width and one icon row plus 10 px below the top. Example: center (300,400), image
	 * 100x100, icon height 60, width 140 gives margins 250 and 320 and an image top-left at
	 * (270,390).
	 */
	public void setPosition(Point centerPoint) {
		int nX = centerPoint.x;
		int nY = centerPoint.y;

		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) getLayoutParams();
		param.leftMargin = nX - mImageWidth / 2;
		param.topMargin = nY - (mImageHeight+mSignHeight) / 2;
		int imgLeft = param.leftMargin + (param.width - mImageWidth) / 2;
		int imgTop = param.topMargin + mSignHeight + 10;
		LTpoint.x = imgLeft;
		LTpoint.y = imgTop;
		RTpoint.x = imgLeft + mImageWidth;
		RTpoint.y = imgTop;
		LBpoint.x = imgLeft;
		LBpoint.y = imgTop + mImageHeight;
		RBpoint.x = imgLeft + mImageWidth;
		RBpoint.y = imgTop + mImageHeight;
		setLayoutParams(param);
		invalidate();
	}
	/**
	 * Tap tests run on the main message loop rather than inside onTouchEvent. The event is a copy
	 * made with MotionEvent.obtain, because the framework reuses the original after dispatch, and
	 * it is recycled here after the checks. The two hit areas meet at the center line with strict
	 * bounds, so one tap fires at most one callback.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ClickEvent=(MotionEvent)msg.obj;
			if(ontapSignCancleListener!=null){
				if (tapOnSign(ClickEvent)) {
					ontapSignCancleListener.tapOnSign();
				}
				if (tapOnCancle(ClickEvent)) {
					ontapSignCancleListener.tapOnCanle();
				}

			}
			ClickEvent.recycle();

		}
	};
	/**
	 * Press and release positions in view-local coordinates, compared against each other to decide
	 * whether a touch counts as a tap.
	 */
	int mClickDownX = 0;

	int mClickDownY = 0;

	int mClickTempX = 0;

	int mClickTempY = 0;

	int tempX = 0;

	int tempY = 0;
	/**
	 * A release counts as a tap when it lies within 100 px of the press on both axes: press
	 * (50,60) and release (120,150) differ by 70 and 90, so it is a tap even though the finger
	 * moved.
	 */
	public final int MIN_CLICK_DISTANCE =100;//摁下和松开之间的最小距离，可控制点击事件的成功率

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// super.onTouchEvent runs on every event through this log call, so the ImageView's own
		// press handling still happens.
		Log.e("SealImageViewOnTouch",super.onTouchEvent(event)+"");
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mEventMode = DRAG;
				mClickDownX = (int)event.getX();
				mClickDownY = (int)event.getY();
				mDragStopX = (int) event.getRawX();
				mDragStopY = (int) event.getRawY();
				mDragStartX = (int) event.getX();
				mDragStartY = mDragStopY - getTop();

				if (event.getPointerCount() == 2 && true == mIsZoomEnable) {
					mPointerLenBefore = getPointerSpacing(event);
				}

				break;

			// Zoom starts only if pinching is enabled and the two fingers are more than 10 px
			// apart, which keeps getPointerSpacing from measuring near-zero gaps.
			case MotionEvent.ACTION_POINTER_DOWN:

				if (getPointerSpacing( event) > 10
						&& true == mIsZoomEnable) {
					mEventMode = ZOOM;

					mPointerLenBefore = getPointerSpacing (event);
				}

				break;

			case MotionEvent.ACTION_UP:
				mEventMode = NONE;

				mClickTempX = (int)event.getX();
				mClickTempY = (int)event.getY();
				// The tap is queued first and the view is clamped afterwards, so the tap test runs
				// after any snap-back layout has already taken place.
				if (Math.abs(mClickTempX - mClickDownX) < MIN_CLICK_DISTANCE
						&& Math.abs(mClickTempY - mClickDownY) < MIN_CLICK_DISTANCE) {
					Log.e("event",event+"");
					Message msg=Message.obtain();
					msg.what=0;
					msg.obj=MotionEvent.obtain(event);
					handler.sendMessage(msg);


				}
				dragInsideScreen();
				break;

			case MotionEvent.ACTION_POINTER_UP:
				mEventMode = NONE;
				break;

			case MotionEvent.ACTION_MOVE:

				if (mEventMode == DRAG) {

					// Moves the view to the previous event's raw position minus the press offset,
					// and only when that jump is under 88 px horizontally and 85 px vertically, so
					// large jumps are dropped. The stop position is updated afterwards, so each
					// move lays out one event behind.
					if ( Math.abs(mDragStopX - mDragStartX-getLeft()) < 88&&Math.abs(mDragStopY - mDragStartY-getTop()) < 85){

						layout(mDragStopX - mDragStartX, mDragStopY - mDragStartY,
								mDragStopX + getWidth() - mDragStartX,
								mDragStopY - mDragStartY + getHeight());

						// These corner x values are the view's own left and right edges, while the
						// y values are inset by one icon row plus 10 px from the top and bottom.
						LTpoint.x = mDragStopX - mDragStartX;
						LTpoint.y = mDragStopY - mDragStartY + mSignHeight + 10;
						RTpoint.x = mDragStopX + getWidth() - mDragStartX;
						RTpoint.y = mDragStopY - mDragStartY + mSignHeight + 10;
						LBpoint.x = mDragStopX - mDragStartX;
						LBpoint.y = mDragStopY - mDragStartY + getHeight() - mSignHeight - 10;
						RBpoint.x = mDragStopX + getWidth() - mDragStartX;
						RBpoint.y = mDragStopY - mDragStartY + getHeight() - mSignHeight - 10;
					}
					mDragStopX = (int) event.getRawX();
					mDragStopY = (int) event.getRawY();
					invalidate();
				}else if (mEventMode == ZOOM
						&& getPointerSpacing( event) > 10) {
					mPointerLenAfter = getPointerSpacing( event);
					// One resize step happens per 5 px or more of spacing change, and the baseline
					// resets only after a step, so small changes add up: from 200 px, 203 does
					// nothing, but a later 207 grows the view and makes 207 the new baseline.
					float f = mPointerLenAfter - mPointerLenBefore;

					if (f == 0) {
						;
					} else if (Math.abs(f) > 5f) {
						if (f > 0) {
							setScale(mZoomScale, BIGGER);
						} else {
							setScale(mZoomScale, SMALLER);
						}
						mPointerLenBefore = mPointerLenAfter;
					}
				}
				break;
		}
		return true;
	}

	/**
	 * Euclidean distance between pointers 0 and 1; callers use it only while a second pointer is
	 * down.
	 */
	private float getPointerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	/**
	 * rect holds the dashed frame from the last onDraw pass, and isBottom records whether that
	 * pass placed the icons below the frame (true) or above it.
	 */
	private Rect rect ;
	private boolean isBottom=true;
	/**
	 * Tests raw screen coordinates against the confirm icon area, which lies right of the frame's
	 * center x and is one icon wide. Example: LBpoint.x 100 and RBpoint.x 300 give a center of
	 * 200, so with 60 px icons the x range is 200 to 260. The y band starts at the lower corners
	 * when isBottom is true, or ends 10 px above the upper corners when it is false.
	 */
	public boolean tapOnSign(MotionEvent event) {
		if(isBottom){
			if((event.getRawX() > (LBpoint.x+RBpoint.x)/2 )&& (event.getRawX() < mSignWidth+(RBpoint.x+LBpoint.x)/2)
					&& (event.getRawY() < LBpoint.y + mSignHeight)&& (event.getRawY() > LBpoint.y) ){
				return true;
			}
			return false;
		}else{
			Log.e("tapOnSign22222",(event.getRawX()-(LBpoint.x+RBpoint.x)/2)+"++"
					+(mSignWidth+(RBpoint.x+LBpoint.x)/2-event.getRawX())+"++"
					+(event.getRawY()-LTpoint.y)+"++"+(LTpoint.y+mSignHeight-event.getRawY()));

			if((event.getRawX() > (LBpoint.x+RBpoint.x)/2)&& (event.getRawX() < mSignWidth+(RBpoint.x+LBpoint.x)/2)
					&& (event.getRawY() > LTpoint.y - 10 - mSignHeight)&& (event.getRawY() < LTpoint.y - 10) ){
				return true;
			}
			return false;
		}

	}

	/**
	 * Mirror of tapOnSign for the cancel icon left of the center line; with the same numbers its x
	 * range is 140 to 200. The log line reads rect, which is only set once onDraw has run.
	 */
	public boolean tapOnCancle(MotionEvent event) {
		Log.e("tapOnCancel!!!!!!!!!!",rect.left+"+"+((rect.left+rect.right)/2-5)+"+"+((rect.bottom+mSignHeight+10))+"+"+(rect.bottom+10)+event+getTop());


		if(isBottom){
			if((event.getRawX() > ((LBpoint.x+RBpoint.x) / 2-mSignWidth))&& (event.getRawX() < (LBpoint.x+RBpoint.x)/2 )
					&& (event.getRawY() < LBpoint.y + mSignHeight)&& (event.getRawY() > LBpoint.y) ){
				return true;
			}
			return false;
		}else{
			if((event.getRawX() > ((LBpoint.x+RBpoint.x) / 2-mSignWidth))&& (event.getRawX() < (LBpoint.x+RBpoint.x)/2 )
					&& (event.getRawY() > LTpoint.y - 10 - mSignHeight)&& (event.getRawY() < LTpoint.y - 10) ){
				return true;
			}
			return false;
		}

	}
	/**
	 * Does nothing until setSreenRegion has been called with a nonzero size. Each clamp moves the
	 * view with layout and then keeps disX/disY as the old offset minus the new one, so the 500 ms
	 * TranslateAnimation starts where the view was and slides to where it now sits. Example with
	 * temptopoff 0, screen height 1000, view height 240, icon height 60 and top 900: the bottom,
	 * 1140, is past 1060, so the top becomes 830 and disY is 70.
	 */
	private void dragInsideScreen() {
		if (mScreenW == 0 && mScreenH == 0)
		{
			return;
		}
		int disY = 0, disX = 0, right = 0, bottom = 0;
		int left = 0, top = 0;

		// The phone and other branches differ only in how the bottom overflow is tested and
		// measured; both put the bottom edge at screen height minus temptopoff plus one icon row
		// plus 10.
		if(PDFApplication.isPhone){

			// Vertical clamping runs only when the view fits into the height left after temptopoff
			// or its top is above temptopoff.
			if (getHeight() <= mScreenH - PageView.temptopoff|| getTop() < PageView.temptopoff ) {// 当前图片小于屏幕高度让上下不离开屏幕
				if (getTop() < -PageView.temptopoff) {// 上
					disY = getTop();// 应该滑回去的距离
					top = (int) -PageView.temptopoff;
					bottom = (int) -PageView.temptopoff + getHeight();

					layout(getLeft(), top, getRight(), bottom);

					disY = disY - getTop();

				} else if (getBottom() > mScreenH - PageView.temptopoff +mSignHeight) {

					disY = getHeight() - mScreenH + (int) PageView.temptopoff + getTop() - mSignHeight - 10 ;
					Log.e("11111111111111111",PageView.temptopoff+"++++"+PageView.templeftoff+getWidth()+"+mScreenW:+"+mScreenW+"+mScreenH:+"+mScreenH
							+"+getHeight:+"+getHeight()+"+getBottom:+"+getBottom()+"+disY:+"+disY+"+..+"+((int) -PageView.temptopoff
							+ mScreenH - getHeight()+10)+"+..+"+ (mScreenH - (int) PageView.temptopoff+10));

					top = (int) -PageView.temptopoff + mScreenH - getHeight()+mSignHeight+10;
					bottom = mScreenH - (int) PageView.temptopoff+mSignHeight+10;

					layout(getLeft(), top, getRight(), bottom);
				}
			}

			// Horizontal clamping runs only when the view fits inside the width left after
			// templeftoff, pinning the left edge to -templeftoff or the right edge to the screen
			// width minus templeftoff.
			if (getWidth() <= mScreenW - PageView.templeftoff) {

				if (getLeft() < -PageView.templeftoff) {// 右
					disX = getLeft() + (int) PageView.templeftoff;// 应该滑回去的距离
					left = (int) -PageView.templeftoff;
					right = left + getWidth();

					layout(left, getTop(), right, getBottom());
				} else if (getRight() > mScreenW - PageView.templeftoff) {// 左

					disX = getWidth() - mScreenW + (int) PageView.templeftoff + getLeft();
					left = (int) -PageView.templeftoff + mScreenW - getWidth();
					right = (int) -PageView.templeftoff + mScreenW;

					layout(left, getTop(), right, getBottom());
				}
			}
			if (disX != 0 || disY != 0) {
				transAnimation = new TranslateAnimation(disX, 0, disY, 0);
				transAnimation.setDuration(500);
				startAnimation(transAnimation);
			}

		}else{

			if (getHeight() <= mScreenH - PageView.temptopoff|| getTop() < PageView.temptopoff ) {// 当前图片小于屏幕高度让上下不离开屏幕
				if (getTop() < -PageView.temptopoff) {// 上
					disY = getTop();// 应该滑回去的距离
					top = (int) -PageView.temptopoff;
					bottom = (int) -PageView.temptopoff + getHeight();

					layout(getLeft(), top, getRight(), bottom);

					disY = disY - getTop();

				} else if (getBottom() - mSignHeight > mScreenH - PageView.temptopoff ) {

					disY = getBottom() - mSignHeight - mScreenH + (int) PageView.temptopoff-10 ;
					Log.e("11111111111111111",PageView.temptopoff+"++++"+PageView.templeftoff+getWidth()+"+mScreenW:+"+mScreenW+"+mScreenH:+"+mScreenH
							+"+getHeight:+"+getHeight()+"+getBottom:+"+getBottom()+"+disY:+"+disY+"+..+"+((int) -PageView.temptopoff
							+ mScreenH - getHeight()+10)+"+..+"+ (mScreenH - (int) PageView.temptopoff+10));

					top = (int) -PageView.temptopoff + mScreenH - getHeight()+mSignHeight+10;
					bottom = mScreenH - (int) PageView.temptopoff+mSignHeight+10;

					layout(getLeft(), top, getRight(), bottom);
				}
			}

			if (getWidth() <= mScreenW - PageView.templeftoff) {

				if (getLeft() < -PageView.templeftoff) {// 右
					disX = getLeft() + (int) PageView.templeftoff;// 应该滑回去的距离
					left = (int) -PageView.templeftoff;
					right = left + getWidth();

					layout(left, getTop(), right, getBottom());
				} else if (getRight() > mScreenW - PageView.templeftoff) {// 左

					disX = getWidth() - mScreenW + (int) PageView.templeftoff + getLeft();
					left = (int) -PageView.templeftoff + mScreenW - getWidth();
					right = (int) -PageView.templeftoff + mScreenW;

					layout(left, getTop(), right, getBottom());
				}
			}
			if (disX != 0 || disY != 0) {
				transAnimation = new TranslateAnimation(disX, 0, disY, 0);
				transAnimation.setDuration(500);
				startAnimation(transAnimation);
			}

		}
	}

	/**
	 * Grows or shrinks the frame by temp times the current size on each side, so 200 px at 0.04
	 * becomes 216 or 184. setFrame changes the view bounds directly, without touching layout
	 * params, mImageWidth or the corner points.
	 */
	private void setScale(float temp, int flag) {

		if (flag == BIGGER)// 当图像放大
		{
			setFrame(getLeft() - (int) (getWidth() * temp), getTop()
							- (int) (getHeight() * temp), getRight()
							+ (int) (getWidth() * temp), getBottom()
							+ (int) (getHeight() * temp));
		} else if (flag == SMALLER)// 当图像缩小时
		{
			setFrame(getLeft() + (int) (getWidth() * temp), getTop()
							+ (int) (getHeight() * temp), getRight()
							- (int) (getWidth() * temp), getBottom()
							- (int) (getHeight() * temp));
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The icons go below the frame when the view's bottom fits above the screen height minus
		// temptopoff, and above it otherwise; isBottom records this choice for the tap tests.
		if(getBottom()<=mScreenH-PageView.temptopoff){

			isBottom=true;
			// 计算缩放比例
			float scaleWidth = (float) (mImageWidth) / bitmap.getWidth();
			float scaleHeight = (float) (mImageHeight) / bitmap.getHeight();

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			// Rescales the stored seal to the current image size on every draw, with filtering on.
			Bitmap tempSign = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// Same test as setImageSize: in this branch the view is 2*icon+10 wide, so an x offset
			// of icon+5-image/2 centers the image. With image 60 and icon 60, the image starts 35
			// px in.
			if(mSignWidth+5-mImageWidth/2>mDrawableWidth/2){
				canvas.drawBitmap(tempSign, mSignWidth+5-mImageWidth/2,mSignHeight+10, null);
				Log.e("11acczxzxzxzxzxzxz",canvas.getHeight()+"++"+canvas.getWidth()+"++"+mDrawableWidth+"++"+ mDrawableHeight+"++++"+getBottom()+"+++"+mScreenH);
				rect = canvas.getClipBounds();

				Log.e("qqqqqqqqqqqqqqqq","++"+rect.left+"++"+rect.top+"++"+rect.right+"++"+rect.bottom);

				// The frame is the clip bounds inset by the image offset minus 5 px sideways and
				// by one icon row plus 10 px vertically, so it sits 5 px outside the image on each
				// side.
				rect.left=rect.left+(mSignWidth-mImageWidth/2);
				rect.top = rect.top+mSignHeight+10;
				rect.bottom =rect.bottom -(mSignHeight+10);
				rect.right =rect.right - (mSignWidth-mImageWidth/2);



				Log.e("xxxxxxxxxxxxxxxx","++"+rect.left+"++"+rect.top+"++"+rect.right+"++"+rect.bottom);

				canvas.drawRect(rect,mPaint);

				if (controlDrawable != null){
					// The drag icon straddles the frame's top-right corner when the buttons are
					// below.
					controlDrawable.setBounds(rect.right-mDrawableWidth/2, rect.top-mDrawableHeight/3, rect.right+mDrawableWidth/3, rect.top+mDrawableHeight/2);
					controlDrawable.draw(canvas);
				}

				if(SignOk != null){
					// Confirm is drawn 5 px right of the frame's center and cancel 5 px left, both
					// 10 px under the frame, matching the hit areas in the tap tests.
					SignOk.setBounds((rect.left+rect.right)/2+5, rect.bottom + 10, (rect.left+rect.right)/2+5+mSignWidth, rect.bottom + 10+ mSignHeight);
					SignOk.draw(canvas);
				}
				if (SignCan != null){
					SignCan.setBounds((rect.left+rect.right)/2-5-mSignWidth, rect.bottom + 10, (rect.left+rect.right)/2-5, rect.bottom + 10+ mSignHeight);
					SignCan.draw(canvas);
				}

			}else{
				// Here the view is image plus drag-icon width, so offsetting by half the drag icon
				// centers the image; with image 100 and drag icon 40 the offset is 20.
				canvas.drawBitmap(tempSign, mDrawableWidth/2,mSignHeight+10, null);
				Log.e("11acczxzxzxzxzxzxz",canvas.getHeight()+"++"+canvas.getWidth()+"++"+mDrawableWidth+"++"+ mDrawableHeight+"++++"+getBottom()+"+++"+mScreenH);


				rect = canvas.getClipBounds();

				Log.e("DDDDDDDDDDDDDDDD","++"+rect.left+"++"+rect.top+"++"+rect.right+"++"+rect.bottom);

				rect.left=rect.left+mDrawableWidth/2;
				rect.top = rect.top+mSignHeight+10;
				rect.bottom =rect.bottom -(mSignHeight+10);
				rect.right =rect.right - mDrawableWidth/2;

				Log.e("BBBBBBBBBBBBBBBB","++"+rect.left+"++"+rect.top+"++"+rect.right+"++"+rect.bottom);

				canvas.drawRect(rect,mPaint);

				if (controlDrawable != null){
					controlDrawable.setBounds(rect.right-mDrawableWidth/2, rect.top-mDrawableHeight/3, rect.right+mDrawableWidth/3, rect.top+mDrawableHeight/2);
					controlDrawable.draw(canvas);
				}

				if(SignOk != null){
					SignOk.setBounds((rect.left+rect.right)/2+5, rect.bottom + 10, (rect.left+rect.right)/2+5+mSignWidth, rect.bottom + 10+ mSignHeight);
					SignOk.draw(canvas);
				}
				if (SignCan != null){
					SignCan.setBounds((rect.left+rect.right)/2-5-mSignWidth, rect.bottom + 10, (rect.left+rect.right)/2-5, rect.bottom + 10+ mSignHeight);
					SignCan.draw(canvas);
				}


			}

		}else{
			isBottom=false;
			float scaleWidth = (float) (mImageWidth) / bitmap.getWidth();
			float scaleHeight = (float) (mImageHeight) / bitmap.getHeight();

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			Bitmap tempSign = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			if(mSignWidth+5-mImageWidth/2>mDrawableWidth/2){

				canvas.drawBitmap(tempSign, mSignWidth+5-mImageWidth/2,mSignHeight+10, null);
				Log.e("weight",canvas.getHeight()+""+canvas.getWidth()+""+mDrawableWidth+""+mDrawableHeight+"++++"+getBottom()+"+++"+mScreenH);
				rect = canvas.getClipBounds();
				Log.e("AAAAsssssssssAAAAAAAA","++"+rect.left+"++"+rect.top+"++"+rect.right+"++"+rect.bottom);
				rect.left=rect.left+(mSignWidth-mImageWidth/2);
				rect.top = rect.top+mSignHeight+10;
				rect.bottom =rect.bottom -(mSignHeight+10);
				rect.right =rect.right - (mSignWidth-mImageWidth/2);

				Log.e("CCCCCCdddddddCCCCCC","++"+rect.left+"++"+rect.top+"++"+rect.right+"++"+rect.bottom);

				canvas.drawRect(rect,mPaint);

				if (controlDrawable != null){
					// With the buttons above the frame, the drag icon moves to the bottom-right
					// corner so the two do not overlap.
					controlDrawable.setBounds(rect.right-mDrawableWidth/2, rect.bottom-mDrawableHeight/2, rect.right+mDrawableWidth/3, rect.bottom+mDrawableHeight/3);
					controlDrawable.draw(canvas);
				}

				if(SignOk != null){
					// Buttons sit 10 px above the frame in this layout, the region tapOnSign and
					// tapOnCancle test when isBottom is false.
					SignOk.setBounds((rect.left+rect.right)/2+5, rect.top - 10 - mSignHeight, (rect.left+rect.right)/2+5+mSignWidth, rect.top - 10);
					SignOk.draw(canvas);
				}
				if (SignCan != null){
					SignCan.setBounds((rect.left+rect.right)/2-5-mSignWidth, rect.top - 10 - mSignHeight, (rect.left+rect.right)/2-5, rect.top - 10);

					SignCan.draw(canvas);
				}

			}else{
				canvas.drawBitmap(tempSign, mDrawableWidth/2,mSignHeight+10, null);
				Log.e("weight",canvas.getHeight()+""+canvas.getWidth()+""+mDrawableWidth+""+mDrawableHeight+"++++"+getBottom()+"+++"+mScreenH);
				rect = canvas.getClipBounds();
				Log.e("AAAAAAAAAAAA","++"+rect.left+"++"+rect.top+"++"+rect.right+"++"+rect.bottom);
				rect.left=rect.left+mDrawableWidth/2;
				rect.top = rect.top+mSignHeight+10;
				rect.bottom =rect.bottom -(mSignHeight+10);
				rect.right =rect.right - mDrawableWidth/2;

				Log.e("CCCCCCCCCCCC","++"+rect.left+"++"+rect.top+"++"+rect.right+"++"+rect.bottom);

				canvas.drawRect(rect,mPaint);

				if (controlDrawable != null){
					controlDrawable.setBounds(rect.right-mDrawableWidth/2, rect.bottom-mDrawableHeight/2, rect.right+mDrawableWidth/3, rect.bottom+mDrawableHeight/3);
					controlDrawable.draw(canvas);
				}

				if(SignOk != null){
					SignOk.setBounds((rect.left+rect.right)/2+5, rect.top - 10 - mSignHeight, (rect.left+rect.right)/2+5+mSignWidth, rect.top - 10);
					SignOk.draw(canvas);
				}
				if (SignCan != null){
					SignCan.setBounds((rect.left+rect.right)/2-5-mSignWidth, rect.top - 10 - mSignHeight, (rect.left+rect.right)/2-5, rect.top - 10);
					SignCan.draw(canvas);
				}

			}
		}
	}

	/**
	 * Callbacks fired from the handler for a tap on the confirm or cancel icon; their boolean
	 * results are ignored.
	 */
	public interface OntapSignCancleListener
	{
		  boolean tapOnSign();

		  boolean tapOnCanle();
	}

	private OntapSignCancleListener ontapSignCancleListener = null;
	private Path mPath = new Path();
	/**
	 * Registers the tap listener; while none is set, taps are still queued and their copied events
	 * recycled, but no callback runs.
	 */
	protected void onSingleClick(OntapSignCancleListener ontapSignCancleListener) {
		this.ontapSignCancleListener = ontapSignCancleListener;
	}
	/**
	 * Copy of the last tap event; it is recycled right after the tap tests, so it must not be read
	 * after handleMessage finishes.
	 */
	private MotionEvent ClickEvent = null;

}
