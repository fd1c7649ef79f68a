/*
 * Wraps an inflated overlay layout whose SealImageView lets the user place a seal image on a page
 * and then confirm or cancel. Each show overload loads the image, sizes and centers the view, and
 * bounds it by PageView.width and PageView.height. Confirm and cancel are wired either to taps on
 * the image itself, when btnOk is null, or to the two given buttons. Confirm passes a point in the
 * image view's parent coordinates to onClickOK, and cancel calls onClickCancel. show and hidden
 * fade the background in or out.
 */
package com.quasadex.pdf.seal.sign;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.artifex.mupdf.PageView;
import com.artifex.mupdf.R;

public class SealSignView
{
	public View mView;
	private boolean mIsShowing = false;
	private SealImageView mSealImageView;
	private OnMenuClickListener mMenuClickListener = null;

	public SealImageView getmSealImageView() {
		return mSealImageView;
	}

	public void setmSealImageView(SealImageView mSealImageView) {
		this.mSealImageView = mSealImageView;
	}

	public SealSignView(Context context)
	{
		// context must be an Activity, since its layout inflater is taken through a cast. The
		// layout must hold signer_seal_image as a SealImageView.
		Activity parantActivity = (Activity)context;
		mView = parantActivity.getLayoutInflater().inflate(R.layout.seal_sign_layout, null);
		
		mSealImageView = (SealImageView)mView.findViewById(R.id.signer_seal_image);
		mView.setVisibility(View.INVISIBLE);
		mSealImageView.setVisibility(View.INVISIBLE);
		// Both views start hidden until show, and the seal is drawn at 75% opacity.
		mSealImageView.setAlpha((float)0.75);
	}
	
	public void show(byte[] sealImageData, final RectF imageRect, Point position, String title, String message, View btnOk, View btnCan, OnMenuClickListener listener)
	{
		mMenuClickListener = listener;
		mSealImageView.loadImage(sealImageData);
		// Size comes from the rectangle truncated to int; a rect from 10.5 to 110.2 gives a width
		// of 99.
		final int width  = (int)(imageRect.right - imageRect.left);
		final int height = (int)(imageRect.bottom - imageRect.top);
		mSealImageView.setImageSize(width, height);
		mSealImageView.setPosition(position);
		mSealImageView.setSreenRegion(PageView.width, PageView.height);
		// With no OK button, confirm and cancel come from taps on the image. listener is called
		// there without a null check, so it must be set.
		if(btnOk == null)
		{

			mSealImageView.onSingleClick(new SealImageView.OntapSignCancleListener() {
				@Override
				public boolean tapOnSign() {
					Log.e("QQQQQQQ",""+"111111111111"+mSealImageView.getWidth()+"+"+mSealImageView.getHeight()+"+"+imageRect.left+"+"+imageRect.top);
					Point pti = null;
					// x is either left plus mSignWidth + 5 or left plus half of width and
					// mDrawableWidth, as the comparison picks. y is always top + height/2 +
					// mSignHeight + 10.
					if((mSealImageView.mSignWidth+5-mSealImageView.mImageWidth/2)>mSealImageView.mDrawableWidth/2){
						 pti=new Point(mSealImageView.getLeft()+mSealImageView.mSignWidth+5,mSealImageView.getTop()+height/2+mSealImageView.mSignHeight+10);
					}else {
						 pti=new Point(mSealImageView.getLeft()+(width+ mSealImageView.mDrawableWidth)/2,mSealImageView.getTop()+height/2+mSealImageView.mSignHeight+10);
					}
					mMenuClickListener.onClickOK(pti);
					return true;
				}

				@Override
				public boolean tapOnCanle() {
					mMenuClickListener.onClickCancel();
					return true;
				}
			});
		}
		else
		{
			// With buttons, btnCan must be non-null too. OK reports the center of the image view:
			// left 100, top 200 and size 80x40 give (140, 220).
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) 
				{
					if(mMenuClickListener != null)
					{
						Log.e("onclick~~~~~~~~~~~","1111111");
						Point pti=new Point(mSealImageView.getLeft()+mSealImageView.getWidth()/2,mSealImageView.getTop()+mSealImageView.getHeight()/2);
						mMenuClickListener.onClickOK(pti);
					}
				}
			});
			
			btnCan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) 
				{
					Log.e("onclick~~~~~~~~~~~","0000000");
					if(mMenuClickListener != null)
					{
						mMenuClickListener.onClickCancel();
					}
				}
			});
		}
		mSealImageView.setVisibility(View.VISIBLE);
		showBackground();
	}

	/**
	 * Works like the other show but takes a decoded Bitmap and an explicit size. In the tap path,
	 * the first branch puts the OK point 20 px rather than 10 px further down.
	 */
	public void show(Bitmap sealImage, final int width, final int height, Point position, View btnOk, View btnCan, final OnMenuClickListener listener)
	{
		mMenuClickListener = listener;
		mSealImageView.loadImage(sealImage);
		mSealImageView.setImageSize(width, height);
		mSealImageView.setPosition(position);
		mSealImageView.setSreenRegion(PageView.width, PageView.height);
		if(btnOk == null)
		{

			mSealImageView.onSingleClick(new SealImageView.OntapSignCancleListener() {
				@Override
				public boolean tapOnSign() {
					Log.e("qqqqqqqqqq",""+"111111111111"+mSealImageView.getWidth()+"+"+mSealImageView.getHeight()+"+");
					Point pti = null;
					if((mSealImageView.mSignWidth+5-mSealImageView.mImageWidth/2)>mSealImageView.mDrawableWidth/2){
						 pti=new Point(mSealImageView.getLeft()+mSealImageView.mSignWidth+5,mSealImageView.getTop()+height/2+mSealImageView.mSignHeight+20);
					}else {
						 pti=new Point(mSealImageView.getLeft()+(width+ mSealImageView.mDrawableWidth)/2,mSealImageView.getTop()+height/2+mSealImageView.mSignHeight+10);
					}
					mMenuClickListener.onClickOK(pti);
					return true;
				}

				@Override
				public boolean tapOnCanle() {
					mMenuClickListener.onClickCancel();
					return true;
				}
			});
		}
		else
		{
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
					if(mMenuClickListener != null)
					{
						Point pti=new Point(mSealImageView.getLeft()+mSealImageView.getWidth()/2,mSealImageView.getTop()+mSealImageView.getHeight()/2);
						mMenuClickListener.onClickOK(pti);
					}

				}
			});

			btnCan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
                    Log.e("onclick~~~~~~~~~~~","0000000");
					if(mMenuClickListener != null)
					{
						mMenuClickListener.onClickCancel();
					}
				}
			});
		}
		mSealImageView.setVisibility(View.VISIBLE);
		showBackground();
	}

	public void hidden()
	{
		// Listeners set by show stay attached after hiding.
		mSealImageView.setVisibility(View.INVISIBLE);
		hiddenBackground();
	}

	private void showBackground()
	{
		// The view is made visible before the 200 ms fade from transparent to opaque starts.
		mView.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);
		mView.setAnimation(animation);
        animation.startNow();
	}
	
	private void hiddenBackground()
	{
		// The view is set invisible first, then a 200 ms fade from opaque to transparent is
		// attached.
		mView.setVisibility(View.INVISIBLE);
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(200);
		mView.setAnimation(animation);
        animation.startNow();
	}
	
	public interface OnMenuClickListener
	{
		/**
		 * pt is built from the image view's getLeft and getTop, so it is in its parent's
		 * coordinates.
		 */
		public void onClickOK(Point pt);
		public void onClickCancel();
	}
}
