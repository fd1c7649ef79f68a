/*
 * Renders a view into a bitmap and writes it as a PNG file on a worker thread, reporting the file
 * through a callback. shotViewAsImage first wraps a view in a popup window, optionally shows it,
 * and captures its content with a no-op callback. convertViewToBitmap lays the view out at its
 * content size on the calling thread, before the worker thread starts.
 */
package com.quasadex.pdf.seal.util;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrintUtil {

	private static final String TAG = "PrintUtil";
	
	/**
	 * Default folder for takeScreenShot calls without a path: the external storage root, read once
	 * per instance.
	 */
	public String SCREEN_SHOTS_LOCATION = Environment.getExternalStorageDirectory().getPath();
 
	private BluetoothAdapter mBluetoothAdapter;
	
	public PrintUtil(){
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	public interface TakeScreenShotCallBack{
		void excute(File file);
	}
	
	/**
	 * No-op callback used by shotViewAsImage, so its saved file is not passed anywhere.
	 */
	TakeScreenShotCallBack mCallback = new TakeScreenShotCallBack() {
		@Override
		public void excute(File file) {
		}
	};
	
	public  void takeScreenShot(View view,String name, TakeScreenShotCallBack callback) throws Exception {
		takeScreenShot(view, name,SCREEN_SHOTS_LOCATION, callback);
	}

	public void shotViewAsImage(View parent, View view, boolean isShow){
		PopupWindow popupWindow = getPopuptWindow(view);
		// The popup only goes on screen when isShow is set; the capture is taken from its content
		// view either way and saved under a timestamp name in SCREEN_SHOTS_LOCATION.
		if(isShow){
			popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);			
		}
		try {
			takeScreenShot(popupWindow.getContentView(), null, mCallback);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	protected PopupWindow getPopuptWindow(View popupWindow_view) {
		PopupWindow popupWindow = new PopupWindow(popupWindow_view,
				LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		return popupWindow;
	}
	
	/**
	 * 指定路径生成view的bitmap文件（未指定名称时文件命名格式：yyyyMMddHHmmss.png）
	 * @param view
	 * @param name
	 * @param path
	 * @param callback
	 * @throws Exception
	 */
	public void takeScreenShot(View view,String name, String path, TakeScreenShotCallBack callback) throws Exception {
		
		final Bitmap bitmap = convertViewToBitmap(view);
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				Canvas canvas = new Canvas(bitmap);
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				Paint paint = new Paint();
				
				paint.setColor(Color.YELLOW);
				String n = null;
				// A null or empty name falls back to a yyyyMMddHHmmss timestamp, so two captures
				// within the same second share a file name and the later one overwrites.
				if (name==null || "".equals(name)) {
					SimpleDateFormat simple = new SimpleDateFormat("yyyyMMddHHmmss");
					n = simple.format(new Date());
				}else {
					n = name;
				}
				canvas.drawText("", w-w/2, h-h/10, paint);
				canvas.save();
				canvas.restore();
				File file = null;
				try {
					File sddir = new File(path);
					if (!sddir.exists()) {
						sddir.mkdirs();
					}
					file = new File(path+File.separator+n+".png");
					FileOutputStream fos = new FileOutputStream(file);
					// PNG is lossless, so the quality argument 0 does not lower image quality.
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
					fos.close();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					// On any failure the callback still runs, with a null file.
					file = null;
				}
				// The callback runs on this worker thread, not the UI thread.
				callback.excute(file);
			}
		};
		new Thread(runnable).start();
	}


	/** 将view转为bitmap */
	public Bitmap convertViewToBitmap(View view) {
		
		// UNSPECIFIED specs let the view take its content size; layout at the origin then applies
		// that size before the drawing cache is built.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();

		return bitmap;
	}
}
