/*
 * Shows a seal image as a movable, pinch-resizable overlay inside a FrameLayout, outlined by a
 * dashed border with a drag icon at its bottom-right corner. loadImage sets the bitmap with opaque
 * white made transparent. setImageSize sizes the view and builds the paint and icon that onDraw
 * needs, and setPosition centers it on a point, so these run in that order before drawing. Touch
 * events move the view with layout(), or resize it with setFrame() while two fingers spread or
 * pinch. On release it slides back inside the region given to setSreenRegion, and the four corner
 * points are recomputed on each placement or drag.
 */
package com.quasadex.pdf.seal.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.artifex.mupdf.R;

public class SealImageView_old1 extends ImageView
{
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int BIGGER = 3;
	static final int SMALLER = 4;

	/**
	 * Current gesture: DRAG from the first touch, ZOOM after a second finger lands far enough
	 * away, NONE after any finger lifts. BIGGER and SMALLER only serve as arguments to setScale.
	 */
	private int mEventMode = NONE;

	/**
	 * Bounds used by dragInsideScreen. Both stay 0 until setSreenRegion is called, and while both
	 * are 0 no snapping happens.
	 */
	private int mScreenW;
	private int mScreenH;
	public int mImageWidth;
	public int mImageHeight;

	private int mDrawableWidth;
	private int mDrawableHeight;
	private Drawable controlDrawable;
	private Rect mDestRect;
	private Rect mSrcRect;
	private Paint mPaint;

	/**
	 * Fraction of the current width and height added to or removed from each side per zoom step.
	 */
	private float mZoomScale = 0.04f;
	private boolean mIsZoomEnable = false;
	/**
	 * Corner points of the view in its parent's coordinates, updated by setPosition and each drag
	 * move; LTpoint gets the top-left corner.
	 */
	private Point LTpoint = new Point();
	private Point RTpoint = new Point();
	private Point LBpoint = new Point();
	private Point RBpoint = new Point();
	int mClickDownX = 0;
	int mClickDownY = 0;
	int mClickTempX = 0;
	int mClickTempY = 0;
	int tempX = 0;
	int tempY = 0;
	Bitmap bitmap = null;
	Bitmap canbitmap = null;
	private TranslateAnimation transAnimation;
	private Canvas tempcanvas;

	public SealImageView_old1(Context context) {
		super(context);
	}

	public SealImageView_old1(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setSreenRegion(int width, int height)
	{
		mScreenW = width;
		mScreenH = height;
	}

	public void setZoomEnable(boolean isEnable)
	{
		mIsZoomEnable = isEnable;
	}
	/**
	 * picData must not be null, because its length is read before decoding.
	 */
	public boolean loadImage(byte[] picData) {

		// If the bytes cannot be decoded, decodeByteArray returns null and false is returned.
		Bitmap bitmap_tmp=BitmapFactory.decodeByteArray(picData, 0, picData.length);
		if (bitmap_tmp == null) {
			return false;
		}
		int width = bitmap_tmp.getWidth();
		int height = bitmap_tmp.getHeight();
		// Reads every pixel as a packed ARGB int; a 300x200 image fills 60000 entries.
		int[]  argb = new int[width * height];
		bitmap_tmp.getPixels(argb, 0, width, 0, 0, width, height);

		// -1 is 0xFFFFFFFF, opaque white, and 0 is fully transparent, so the white background
		// around the seal becomes see-through. Near-white pixels are left as they are.
		for (int z = 0; z < argb.length; z++) {
			if (argb[z] == -1) {
				argb[z] = 0;
			}
		}
		Log.e("cccccc", width + "++" + height);
		// ARGB_4444 keeps the alpha channel the loop just set, at four bits per channel.
		Bitmap bitmap = Bitmap.createBitmap(argb, width, height,
				Bitmap.Config.ARGB_4444);
		setImageBitmap(bitmap);
		return true;
	}

	/**
	 * Must run before the first draw, since onDraw uses mPaint and controlDrawable, which are only
	 * created here. The view must already have layout params, and their size is overwritten with
	 * the given one.
	 */
	public void setImageSize(int width, int height)
	{
		mImageWidth = width;
		mImageHeight = height;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE); //镂空
		mPaint.setColor(getResources().getColor(R.color.black));//画笔颜色
		mPaint.setStrokeWidth(3);
		// Dashes of 5 px drawn and 5 px gap, repeating from phase 0.
		mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 0));
		if(Build.VERSION.SDK_INT >= 11)
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The icon is loaded once and reused on later calls; only its intrinsic size is read
		// again.
		if (controlDrawable == null) {
			controlDrawable = getContext().getResources().getDrawable(
					R.drawable.icon_drag_move);
		}
		mDrawableWidth = controlDrawable.getIntrinsicWidth();
		mDrawableHeight = controlDrawable.getIntrinsicHeight();
		ViewGroup.LayoutParams para = this.getLayoutParams(); 
		para.height = mImageHeight;
		para.width = mImageWidth;
		setLayoutParams(para);
	}
	
	private Path mPath = new Path();
	/**
	 * Centers the view on position through FrameLayout margins, so the parent must be a
	 * FrameLayout. For center (200,300) and size 100x60 the margins are 150 and 270, and the
	 * corners span 150..250 by 270..330. Integer halving means an odd width of 101 still spans
	 * only 100 between the left and right corner points.
	 */
	public void setPosition(Point position)
	{
		int centerX = position.x;
		int centerY = position.y;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
		
		//图片左上角在PDF页的坐标
		//看见的图片尺寸是放大以后的尺寸，但是top，left是通过传进去的size算的，也就是没放大以前的尺寸
		
		params.leftMargin = centerX - mImageWidth / 2;
		params.topMargin = centerY - mImageHeight /2;
		//用来保存签名图片在的框的四个点
		LTpoint.x = centerX - mImageWidth / 2;
		LTpoint.y = centerY - mImageHeight /2;

		RTpoint.x = mImageWidth / 2 + centerX;
		RTpoint.y = centerY - mImageHeight /2;

		LBpoint.x = centerX - mImageWidth / 2;
		LBpoint.y = mImageHeight /2 + centerY;

		RBpoint.x = mImageWidth / 2 + centerX;
		RBpoint.y = mImageHeight /2 + centerY;
		
		// The margins take effect only once the new params are set and a layout pass runs.
		setLayoutParams(params);
		invalidate();
	}

	//用于记录手指之间的距离
	private float mPointerLenBefore;
	private float mPointerLenAfter;

	@Override  
	public boolean onTouchEvent(MotionEvent event) 
	{  
		switch (event.getAction() & MotionEvent.ACTION_MASK) 
		{  		
		case MotionEvent.ACTION_DOWN:  
			// Records where the finger went down, in view-local coordinates for tap detection and
			// in raw screen coordinates for dragging.
			mEventMode = DRAG;  
			mClickDownX = (int)event.getX();
			mClickDownY = (int)event.getY();

			//坐标基准是整个屏幕，getRawX少一个点的宽度，也就是签章图片的左边会缩短点的宽度
			//但是其他的比如	mDragStopX，LTpoint.x还是基于屏幕的，但是getX以及其他变换都是基于签章图片的
			mDragStopX = (int)event.getRawX();
			mDragStopY = (int)event.getRawY();
			mDragStartX = (int)event.getX();
			// mDragStartY is built from the raw Y minus the view's top, while mDragStartX is the
			// local X.
			mDragStartY = mDragStopY - getTop();
			if(event.getPointerCount()==2 && true == mIsZoomEnable) 
			{  
				//记录值
				mPointerLenBefore = getPointerSpacing(event);  
			}  
			break;  
		case MotionEvent.ACTION_UP:  
			//恢复事件  
			mEventMode = NONE;
			//监听单击事件
			mClickTempX = (int)event.getX();
			mClickTempY = (int)event.getY();

			// Counts as a tap only when the lift point has the same integer coordinates as the
			// down point.
			if(Math.abs(mClickTempX - mClickDownX) < 1 && Math.abs(mClickTempY - mClickDownY) < 1)
			{
				onSingleClick();
			}
			// Snaps back inside the region after every release, taps included.
			dragInsideScreen();
			break;  
		case MotionEvent.ACTION_POINTER_UP:  
			//恢复事件  
			mEventMode = NONE;  
			break;  
			//多点触摸
		case MotionEvent.ACTION_POINTER_DOWN:  
			// Zoom starts only when zooming is enabled and the two fingers are more than 10 px
			// apart.
			if (getPointerSpacing(event) > 10 &&  true == mIsZoomEnable) 
			{  
				mEventMode = ZOOM;
				mPointerLenBefore = getPointerSpacing(event);  
			}  
			break;  
		case MotionEvent.ACTION_MOVE:
			//一个点单击拖动
			if (mEventMode == DRAG) 
			{  
				//在允许的范围內才能移动图片
				if(Math.abs(mDragStopX - mDragStartX - getLeft()) < 88 && Math.abs(mDragStopY - mDragStartY - getTop()) < 85)
				{
					// The new left and top are the raw position saved by the previous event minus
					// the down offset. The move is applied only while they stay within 88 and 85
					// px of the current left and top, so a bigger jump leaves the view in place.
					// For raw X 300, offset 40 and left 250, the new left is 260.
					layout(mDragStopX - mDragStartX, mDragStopY - mDragStartY,
							mDragStopX + getWidth() - mDragStartX, mDragStopY - mDragStartY  
							+ getHeight());

					LTpoint.x = mDragStopX - mDragStartX;
					LTpoint.y = mDragStopY - mDragStartY;

					RTpoint.x = mDragStopX + getWidth() - mDragStartX ;
					RTpoint.y = mDragStopY - mDragStartY ;

					LBpoint.x = mDragStopX - mDragStartX ;
					LBpoint.y = mDragStopY - mDragStartY + getHeight();

					RBpoint.x = mDragStopX + getWidth() - mDragStartX ;
					RBpoint.y = mDragStopY - mDragStartY + getHeight();
					
					//存新的变换后的坐标
					mDragStopX = (int)event.getRawX();
					mDragStopY = (int)event.getRawY();

				}
				invalidate();
			} 
			//两个点平移收缩
			else if(mEventMode == ZOOM)
			{
				//只有两个触摸点的时候才启动
				if (getPointerSpacing(event) > 10f) 
				{
					//这次手指间距离
					mPointerLenAfter = getPointerSpacing(event);			
					// Changes of 5 px or less keep the old reference spacing, so small changes add
					// up until one step fires. Each step resizes by mZoomScale once, however large
					// the change.
					float gapLenght = mPointerLenAfter - mPointerLenBefore;
					if (gapLenght == 0) 
					{
						break;
					} 
					//手指间距大于一个常量值
					else if(Math.abs(gapLenght) > 5f)
					{
						if(gapLenght > 0)
						{
							setScale(mZoomScale,BIGGER);
						}
						else
						{
							setScale(mZoomScale,SMALLER);
						}
						mPointerLenBefore = mPointerLenAfter;

					}
				}	
			}
			break;  
		}
		return super.onTouchEvent(event);  
	}  

	//弹起事件
	protected void onSingleClick()
	{
		
	}

	//画图
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Log.e("weight",""+canvas.getHeight()+canvas.getWidth() );

		
		// The frame is drawn around the canvas clip bounds. The icon is centered on their
		// bottom-right corner, so it extends half its size past the right and bottom edges.
		Rect rect = canvas.getClipBounds();
		canvas.drawRect(rect, mPaint);

		//绘制拖动图标
		controlDrawable.setBounds(rect.right-mDrawableWidth/2,rect.bottom-mDrawableHeight/2,rect.right+mDrawableWidth/2,rect.bottom+mDrawableHeight/2);
		controlDrawable.draw(canvas);
	}

	//后续所有的动画以及偏移都是通过修改left，right，top，bottom这四个值来实现
	//这四个变化都是相对于整个屏幕的
	private int mDragStartX;
	private int mDragStartY;
	private int mDragStopX;
	private int mDragStopY;


	/** 计算两点之间的距离	 */
	private float getPointerSpacing(MotionEvent event) {
		// Needs at least two pointers, since index 1 is read; fingers at (0,0) and (30,40) give
		// 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	//拖入屏幕，弹性拖动
	private void dragInsideScreen()
	{
		// Both sizes 0 means no region has been set, so nothing is moved.
		if(mScreenW == 0 && mScreenH == 0)
		{
			return;
		}
		int  disX = 0;
		int  disY = 0;

		//要根据边界判断，所以要知道父frame布局的宽高
		if(getHeight() > mScreenH && getTop() >= 0)
		{

		}
		else
		{
			//向上移动
			if(getTop() < 0)
			{
				// disY ends as the old top minus the new top of 0. For a top of -30 it is -30, so
				// the animation below starts 30 px above the new place and slides down.
				disY = getTop();
				layout(getLeft(), 0, getRight(),  
						getHeight() + 0);
				disY = disY - getTop();
			}
			//向下移动
			else if(getBottom() > mScreenH)
			{
				// For region height 800, view height 100 and top 750, disY is 50 and the new top
				// is 700.
				disY = getHeight() - mScreenH + getTop();
				layout(getLeft(), mScreenH - getHeight(), getRight(),  
						mScreenH);
			}
		}

		// A view wider than the region is never moved sideways.
		if(getWidth() > mScreenW)
		{
		}
		else
		{
			//向左移动
			if(getLeft() < 0)
			{
				disX = getLeft();
				layout(0, getTop(), getWidth() + 0,  
						getBottom());

			}
			//向右移动
			else if(getRight() > mScreenW)
			{
				disX = getWidth() - mScreenW + getLeft();
				layout( mScreenW - getWidth(), getTop(),  mScreenW, 
						getBottom());

			}
		}
		if(disX != 0 || disY != 0)
		{
			// Animates from the old offset back to 0 over 500 ms, so the view appears to slide
			// from where it was released into its new laid-out place.
			transAnimation = new TranslateAnimation(disX, 0, disY, 0);  
			transAnimation.setDuration(500); 
			startAnimation(transAnimation); 
		}
	}

	//伸缩放大
	private void setScale(float temp,int flag)
	{
		// Moves each edge by temp times the current size, truncated to int. With 0.04, a 100 px
		// wide view grows to 108, and a view under 25 px wide no longer changes horizontally.
		// setFrame changes only the bounds, not the layout params or the corner points.
		if(flag == BIGGER)
		{  
			setFrame(getLeft() - (int)(getWidth() * temp),  
					getTop() - (int)(getHeight() * temp),  
					getRight() + (int)(getWidth() * temp),  
					getBottom() + (int)(getHeight() * temp));  
		}
		else if(flag == SMALLER)
		{
			setFrame(getLeft() + (int)(getWidth() * temp),  
					getTop() + (int)(getHeight() * temp),  
					getRight() - (int)(getWidth() * temp),  
					getBottom() - (int)(getHeight() * temp));  
		}
	}

}
