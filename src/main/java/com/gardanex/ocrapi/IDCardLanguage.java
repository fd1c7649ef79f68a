/*
 * Sends identity card images to two recognition endpoints and returns each reply as a string: one
 * endpoint takes full photos, the other takes images already cropped to the card. Every method
 * follows the same path: it rejects null input with ResultNullError.getValue() and turns a file
 * path or Bitmap into an encoded image string. It then wraps that string in JSON with
 * HWCloudManager.UID and posts it with the key, a fixed per-endpoint code and the whitelist in the
 * query. The plain variants call postData and add empty lang and color fields; the 4Https variants
 * call postData4Https and send only uid and image.
 */
package com.gardanex.ocrapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gardanex.HWCloudManager;
import com.gardanex.ResultNullError;
import com.gardanex.utils.BitmapUtil;
import com.gardanex.utils.HttpClientHelper;

import org.json.JSONException;
import org.json.JSONObject;

// 身份证识别
public class IDCardLanguage {

	/**
	 * The bounds-only first decode fills the options' width and height without allocating pixels;
	 * calculateInSampleSize then picks the subsampling for a 960 by 640 target, and the second
	 * decode produces the reduced Bitmap. If anything throws, the stack trace is printed and null
	 * is returned, so callers must handle both null and the error value.
	 */
	public static String idCardDiscern(String picPath, String androidKey,
			String whitelist) {
		String result = null;
		if (picPath == null || androidKey == null || whitelist == null) {
			return ResultNullError.getValue();
		}

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picPath, opts);
			opts.inSampleSize = BitmapUtil.calculateInSampleSize(opts, 960,
					640);
			// 这里一定要将其设置回false，因为之前我们将其设置成了true
			opts.inJustDecodeBounds = false;
			Bitmap bit = BitmapFactory.decodeFile(picPath, opts);
			String pic = BitmapUtil.encodeBitmapData(bit);

			JSONObject data = new JSONObject();
			// 设置UID
			data.put("uid", HWCloudManager.UID);
			// lang and color are sent as empty strings rather than left out; the 4Https variants
			// omit both keys.
			data.put("lang", "");
			data.put("color", "");
			data.put("image", pic);

			String urlStr = "https://api.gardanex.com/rt/ws/v1/ocr/idcard/recg" + "?key=" + androidKey
					+ "&code=" + "8d497db3-7341-4f1f-875a-2f5444884515" + "&whitelist="
					+ whitelist;

			// 发送Post请求,urlStr请求地址，data请求数据。
			result = HttpClientHelper.postData(urlStr, data.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

		// result is still null here when an exception was caught before postData returned.
		return result;
	}

	/**
	 * Takes the Bitmap as supplied and skips the subsampling that the path overload applies, so a
	 * large Bitmap produces a correspondingly large encoded body.
	 */
	public static String idCardDiscern(Bitmap bitmap, String androidKey,
			String whitelist) {
		String result = null;

		if (bitmap == null || androidKey == null || whitelist == null) {
			return ResultNullError.getValue();
		}

		try {
			String pic = BitmapUtil.encodeBitmapData(bitmap);

			JSONObject data = new JSONObject();
			// 设置UID
			data.put("uid", HWCloudManager.UID);
			data.put("lang", "");
			data.put("color", "");
			data.put("image", pic);
			// 发送Post请求,urlStr请求地址，data请求数据。
			String urlStr = "https://api.gardanex.com/rt/ws/v1/ocr/idcard/recg" + "?key=" + androidKey
					+ "&code=" + "8d497db3-7341-4f1f-875a-2f5444884515" + "&whitelist="
					+ whitelist;
			result = HttpClientHelper.postData(urlStr, data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Only JSONException is caught here, so a failure in decoding, encoding or postData4Https
	 * reaches the caller instead of becoming a null result.
	 */
	public static String idCardDiscern4Https(String picPath, String androidKey,
			String whitelist) {
		String result = null;
		if (picPath == null || androidKey == null || whitelist == null) {
			return ResultNullError.getValue();
		}

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picPath, opts);
			opts.inSampleSize = BitmapUtil.calculateInSampleSize(opts, 960,
					640);
			// 这里一定要将其设置回false，因为之前我们将其设置成了true
			opts.inJustDecodeBounds = false;
			Bitmap bit = BitmapFactory.decodeFile(picPath, opts);
			String pic = BitmapUtil.encodeBitmapData(bit);

			JSONObject data = new JSONObject();
			// 设置UID
			data.put("uid", HWCloudManager.UID);
			// The body holds only uid and image, without the lang and color keys that
			// idCardDiscern sends.
			data.put("image", pic);

			String urlStr = "https://api.gardanex.com/rt/ws/v1/ocr/idcard/recg" + "?key=" + androidKey
					+ "&code=" + "8d497db3-7341-4f1f-875a-2f5444884515" + "&whitelist="
					+ whitelist;

			// 发送Post请求,urlStr请求地址，data请求数据。
			result = HttpClientHelper.postData4Https(urlStr, data.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Bitmap counterpart of the path-based HTTPS call, with the same narrow JSONException catch
	 * and no downsampling.
	 */
	public static String idCardDiscern4Https(Bitmap bitmap, String androidKey,
			String whitelist) {
		String result = null;

		if (bitmap == null || androidKey == null || whitelist == null) {
			return ResultNullError.getValue();
		}

		try {
			String pic = BitmapUtil.encodeBitmapData(bitmap);

			JSONObject data = new JSONObject();
			// 设置UID
			data.put("uid", HWCloudManager.UID);
			data.put("image", pic);
			// 发送Post请求,urlStr请求地址，data请求数据。
			String urlStr = "https://api.gardanex.com/rt/ws/v1/ocr/idcard/recg" + "?key=" + androidKey
					+ "&code=" + "8d497db3-7341-4f1f-875a-2f5444884515" + "&whitelist="
					+ whitelist;
			result = HttpClientHelper.postData4Https(urlStr, data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	// 传入切过的图片
	public static String idCardCropDiscern(String picPath, String androidKey,
			String whitelist) {
		// Uses the cropped endpoint and its own code, and otherwise matches idCardDiscern step for
		// step, including the empty lang and color fields and the catch-all that yields null.
		String result = null;

		if (picPath == null || androidKey == null || whitelist == null) {
			return ResultNullError.getValue();
		}

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picPath, opts);
			opts.inSampleSize = BitmapUtil.calculateInSampleSize(opts, 960,
					640);
			// 这里一定要将其设置回false，因为之前我们将其设置成了true
			opts.inJustDecodeBounds = false;
			Bitmap bit = BitmapFactory.decodeFile(picPath, opts);
			String pic = BitmapUtil.encodeBitmapData(bit);

			JSONObject data = new JSONObject();
			// 设置UID
			data.put("uid", HWCloudManager.UID);
			data.put("lang", "");
			data.put("color", "");
			data.put("image", pic);

			// Each endpoint path is sent with its own code value, so changing a path means keeping
			// its matching code beside it.
			String urlStr = "https://api.gardanex.com/rt/ws/v1/ocr/idcard/cropped/recg" + "?key=" + androidKey
					+ "&code=" + "56bc30ea-2229-4891-9c92-8a022f10889f" + "&whitelist="
					+ whitelist;

			// 发送Post请求,urlStr请求地址，data请求数据。
			result = HttpClientHelper.postData(urlStr, data.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Bitmap overload of the cropped request; the image is encoded without resizing.
	 */
	public static String idCardCropDiscern(Bitmap bitmap, String androidKey,
			String whitelist) {
		String result = null;

		if (bitmap == null || androidKey == null || whitelist == null) {
			return ResultNullError.getValue();
		}

		try {
			String pic = BitmapUtil.encodeBitmapData(bitmap);

			JSONObject data = new JSONObject();
			// 设置UID
			data.put("uid", HWCloudManager.UID);
			data.put("lang", "");
			data.put("color", "");
			data.put("image", pic);
			// 发送Post请求,urlStr请求地址，data请求数据。
			String urlStr = "https://api.gardanex.com/rt/ws/v1/ocr/idcard/cropped/recg" + "?key=" + androidKey
					+ "&code=" + "56bc30ea-2229-4891-9c92-8a022f10889f" + "&whitelist="
					+ whitelist;
			result = HttpClientHelper.postData(urlStr, data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Cropped request over postData4Https from a file, subsampled to the 960 by 640 target like
	 * the others; only JSONException is caught.
	 */
	public static String idCardCropDiscern4Https(String picPath, String androidKey,
			String whitelist) {
		String result = null;

		if (picPath == null || androidKey == null || whitelist == null) {
			return ResultNullError.getValue();
		}

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picPath, opts);
			opts.inSampleSize = BitmapUtil.calculateInSampleSize(opts, 960,
					640);
			// 这里一定要将其设置回false，因为之前我们将其设置成了true
			opts.inJustDecodeBounds = false;
			Bitmap bit = BitmapFactory.decodeFile(picPath, opts);
			String pic = BitmapUtil.encodeBitmapData(bit);

			JSONObject data = new JSONObject();
			// 设置UID
			data.put("uid", HWCloudManager.UID);
			data.put("image", pic);

			String urlStr = "https://api.gardanex.com/rt/ws/v1/ocr/idcard/cropped/recg" + "?key=" + androidKey
					+ "&code=" + "56bc30ea-2229-4891-9c92-8a022f10889f" + "&whitelist="
					+ whitelist;

			// 发送Post请求,urlStr请求地址，data请求数据。
			result = HttpClientHelper.postData4Https(urlStr, data.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Bitmap form of the HTTPS cropped request, with uid and image as the only body fields.
	 */
	public static String idCardCropDiscern4Https(Bitmap bitmap, String androidKey,
			String whitelist) {
		String result = null;

		if (bitmap == null || androidKey == null || whitelist == null) {
			return ResultNullError.getValue();
		}

		try {
			String pic = BitmapUtil.encodeBitmapData(bitmap);

			JSONObject data = new JSONObject();
			// 设置UID
			data.put("uid", HWCloudManager.UID);
			data.put("image", pic);
			// 发送Post请求,urlStr请求地址，data请求数据。
			String urlStr = "https://api.gardanex.com/rt/ws/v1/ocr/idcard/cropped/recg" + "?key=" + androidKey
					+ "&code=" + "56bc30ea-2229-4891-9c92-8a022f10889f" + "&whitelist="
					+ whitelist;
			result = HttpClientHelper.postData4Https(urlStr, data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
