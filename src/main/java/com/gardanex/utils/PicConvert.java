/*
 * Rescales an Android bitmap toward a 960 × 640 reference size in one of two ways: convertSize
 * makes the shorter and longer sides reach targets, and convertTotalSize caps the pixel count.
 * Each builds a uniform Matrix scale, produces a new bitmap with Bitmap.createBitmap, then
 * recycles the input when a different bitmap came back.
 */
package com.gardanex.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.io.IOException;

/**
 * 按照一定比例转换图片的尺寸，以及大小
 * 
 */
public class PicConvert {

	private static final String TAG = "PicConvert";
	// 图片尺寸规范标准
	private static int baseWidth = 960;
	private static int baseHeight = 640;

	private static int miniWidth = 854;
	private static int miniHeight = 480;

	private static int ratio = 60;

	/**
	 * 按标准尺寸缩放图片尺寸，原图会被回收
	 * 
	 * @param bitmap
	 * @return 缩放后的图片，宽高都小于最小尺寸时返回null
	 * @throws IOException
	 */
	public static Bitmap convertSize(Bitmap bitmap) throws IOException {
		Matrix matrix;
		float scaleWidth; // 宽缩放比率
		float scaleHeight; // 高缩放比率
		// 图片的真实尺寸
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		Log.i(TAG, "the source size:" + width + "*" + height);
		// 缩放后的图片
		Bitmap resultBitmap;
		// Portrait images measure width against 640 and height against 960; square images take the
		// landscape path.
		if (height > width) {
			if (width < baseHeight || height < baseWidth) {
				// 宽高都小于最小尺寸时不处理
				if (width < miniHeight && height < miniWidth) {
					return null;
				}
				scaleWidth = baseHeight / width;
				scaleHeight = baseWidth / height;
				// The larger ratio makes both sides reach at least their targets, so smaller
				// images are enlarged. E.g. portrait 500 × 900: max(640/500 = 1.28, 960/900 ≈
				// 1.067) = 1.28 gives 640 × 1152.
				float temp = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
				scaleWidth = temp;
				scaleHeight = temp;

				// 取得想要缩放的matrix参数
				matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				// 得到新的图片
				resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
			} else {
				// 计算缩放比例并以比例缩小
				scaleWidth = baseHeight / width;
				scaleHeight = baseWidth / height;
				float temp = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
				scaleWidth = temp;
				scaleHeight = temp;

				// 取得想要缩放的matrix参数
				matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				// 得到新的图片
				resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
			}
		} else {
			// 取宽高缩放比例中较大的一个进行缩放
			if (width < baseWidth || height < baseHeight) {
				// 宽高都小于最小尺寸时不处理
				if (width < miniWidth && height < miniHeight) {
					return null;
				}
				scaleWidth = baseWidth / width;
				scaleHeight = baseHeight / height;
				float temp = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
				scaleWidth = temp;
				scaleHeight = temp;

				// 取得想要缩放的matrix参数
				matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				// 得到新的图片
				resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
			} else {
				// 大于标准尺寸以计算的放比例进行缩放
				scaleWidth = baseWidth / width;
				scaleHeight = baseHeight / height;
				// E.g. landscape 1920 × 1080: max(0.5, 0.593) = 0.593 gives about 1138 × 640,
				// which covers the 960 × 640 box rather than fitting inside it.
				float temp = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
				scaleWidth = temp;
				scaleHeight = temp;

				// 取得想要缩放的matrix参数
				matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				// 得到新的图片
				resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
			}
		}
		// The identity check stops the returned bitmap from being recycled if createBitmap hands
		// back the source object; otherwise the passed bitmap must not be reused.
		if (resultBitmap != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return resultBitmap;
	}

	/**
	 * 等比例缩小图片尺寸 图片像素占用空间,按照一定的规则进行压缩,图片总像素大于标准数值的,压缩至该标准 小于该标准数值的,无需处理
	 * 
	 * @param bitmap
	 * @return
	 * @throws IOException
	 */
	public static Bitmap convertTotalSize(Bitmap bitmap) throws IOException {
		// 图片真是尺寸
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		Log.i(TAG, "the source size:" + width + "*" + height);
		// 计算压缩比例
		float base = width * height;
		float baseStuff = baseWidth * baseHeight;
		Bitmap resultBitmap;
		// At or below 614400 pixels the input is returned unchanged and not recycled.
		if ((base) > baseStuff) {
			// 压缩图片
			float scale = (float) Math.sqrt((baseStuff) / (base));
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} else {
			resultBitmap = bitmap;
		}

		Log.i(TAG, "the source size:" + resultBitmap.getWidth() + "*" + resultBitmap.getHeight());

		return resultBitmap;
	}

}
