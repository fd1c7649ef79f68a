/*
 * Sends an image to the general text recognition endpoint and returns the service's reply as a
 * string. The four static overloads differ in two ways: the image comes from a file path or a
 * Bitmap, and the request goes through either HttpClientHelper.postData or postData4Https. Each
 * overload builds a JSON body of uid, isText and the encoded image, and puts key, a fixed code and
 * whitelist in the query string. The uid is read from the static HWCloudManager.UID at each call,
 * so it must be set beforehand. A null path or bitmap, key or whitelist returns
 * ResultNullError.getValue() without any request.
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

// 通用文本识别
public class GeneralTextLanguage {

	/**
	 * Decodes the file in two passes so that a large photo is never fully loaded: the first pass
	 * reads only its dimensions, and the second decodes a subsampled copy sized from the 960 by
	 * 640 target. Any exception is printed and the method returns null.
	 */
	public static String GeneralTextDiscern(String isText, String picPath,
			String androidKey, String whitelist) {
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
			// isText is not part of the null check; a null isText leaves the key out of the body,
			// because JSONObject.put removes a key when given a null value.
			data.put("isText", isText);
			data.put("image", pic);

			String urlStr = "http://api.gardanex.com/rt/ws/v1/ocr/generaltext/recg" + "?key=" + androidKey
					+ "&code=" + "9c56015f-af3c-4b82-a4eb-dc34efa54683" + "&whitelist="
					+ whitelist;
			// 发送Post请求,urlStr请求地址，data请求数据。
			result = HttpClientHelper.postData(urlStr, data.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Encodes the caller's Bitmap as it is, with no downsampling, so its full size goes into the
	 * request body.
	 */
	public static String GeneralTextDiscern(String isText, Bitmap bitmap,
			String androidKey, String whitelist) {
		String result = null;

		if (bitmap == null || androidKey == null || whitelist == null) {
			return ResultNullError.getValue();
		}

		try {
			String pic = BitmapUtil.encodeBitmapData(bitmap);

			JSONObject data = new JSONObject();
			// 设置UID
			data.put("uid", HWCloudManager.UID);
			data.put("isText", isText);
			data.put("image", pic);

			String urlStr = "http://api.gardanex.com/rt/ws/v1/ocr/generaltext/recg" + "?key=" + androidKey
					+ "&code=" + "9c56015f-af3c-4b82-a4eb-dc34efa54683" + "&whitelist="
					+ whitelist;
			// 发送Post请求,urlStr请求地址，data请求数据。
			result = HttpClientHelper.postData(urlStr, data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Works like the path overload but posts through postData4Https; only JSONException is caught,
	 * so other exceptions from decoding or posting reach the caller instead of yielding null.
	 */
	public static String GeneralTextDiscern4Https(String isText, String picPath,
			String androidKey, String whitelist) {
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
			data.put("isText", isText);
			data.put("image", pic);

			String urlStr = "https://api.gardanex.com/rt/ws/v1/ocr/generaltext/recg" + "?key=" + androidKey
					+ "&code=" + "9c56015f-af3c-4b82-a4eb-dc34efa54683" + "&whitelist="
					+ whitelist;
			// 发送Post请求,urlStr请求地址，data请求数据。
			result = HttpClientHelper.postData4Https(urlStr, data.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Bitmap form of the HTTPS request, with the same narrow catch and no resizing.
	 */
	public static String GeneralTextDiscern4Https(String isText, Bitmap bitmap,
			String androidKey, String whitelist) {
		String result = null;

		if (bitmap == null || androidKey == null || whitelist == null) {
			return ResultNullError.getValue();
		}

		try {
			String pic = BitmapUtil.encodeBitmapData(bitmap);

			JSONObject data = new JSONObject();
			// 设置UID
			data.put("uid", HWCloudManager.UID);
			data.put("isText", isText);
			data.put("image", pic);

			String urlStr = "https://api.gardanex.com/rt/ws/v1/ocr/generaltext/recg" + "?key=" + androidKey
					+ "&code=" + "9c56015f-af3c-4b82-a4eb-dc34efa54683" + "&whitelist="
					+ whitelist;
			// 发送Post请求,urlStr请求地址，data请求数据。
			result = HttpClientHelper.postData4Https(urlStr, data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

}
