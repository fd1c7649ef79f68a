/*
 * Serialises verification outcomes into an encrypted string: the value is wrapped in a JSON
 * object, encoded as UTF-8, encrypted by AesUtils with one fixed key that both methods share, and
 * Base64-encoded.
 */
package com.quasadex.seseal.verify.result;

import com.quasadex.seseal.AesUtils;

import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org3.bouncycastle.util.encoders.Base64;

/**
 * 结果工具类
 */
public class ResultUtils {

	/**
	 * 生成印章验证结果字符串
	 * 
	 * @param list
	 * @return
	 * @throws Exception
	 */
	public static String toVerifyResultString(List<ResultDetail> list) throws Exception {
		// Each ResultDetail becomes one array element under the key resultDetail.
		JSONArray jsonarray = JSONArray.fromObject(list);
		JSONObject obj = new JSONObject();
		obj.put("resultDetail", jsonarray);
		return new String(Base64.encode(AesUtils.encrypt(obj.toString().getBytes("UTF-8"), "PLACEHOLDER_KEY_")));
	}

	/**
	 * 生成验证结果字符串
	 * 
	 * @param result
	 * @return
	 * @throws Exception
	 */
	public static String toVerifyResultString(Result result) throws Exception {
		JSONObject obj = new JSONObject();
		// The single Result is nested under the key result.
		obj.put("result", JSONObject.fromObject(result));
		return new String(Base64.encode(AesUtils.encrypt(obj.toString().getBytes("UTF-8"), "PLACEHOLDER_KEY_")));
	}
}
