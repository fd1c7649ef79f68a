/*
 * Initialises third-party SDKs once per process before any activity starts: the speech utility
 * with the app id from resources, then the OCR access token by license, then the OCR camera's
 * local quality-control model. Exceptions thrown during setup are shown as a toast before
 * super.onCreate. Asynchronous SDK failures are only logged.
 */
package com.tellafen.identity;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.ui.camera.CameraNativeHelper;
import com.tellafen.identity.corp.common.PalUtils;
import com.iflytek.cloud.SpeechUtility;

public class SpeechApp extends Application {
    @Override
    public void onCreate() {

        try {
            initSpeechApp(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        super.onCreate();
    }
    /**
     * Static and public, so it can be rerun with any Context; the speech utility is created before
     * the OCR token request.
     */
    public static void initSpeechApp(Context cont) {
        SpeechUtility.createUtility(cont, "appid=" +  cont.getString(R.string.identity_app_id));
        initAccessToken(cont);
    }


//	（百度OCR）使用AK/SK的方式初始化
private static void initAccessTokenWithAkSk(Context cont, String ak, String sk) {
	PalUtils.showLogE("asf",cont.getPackageName());
	OCR.getInstance(cont).initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
		@Override
		public void onResult(AccessToken accessToken) {
			PalUtils.showLogE("baidu_ocr", "licence方式获取token成功");
		}
		@Override
		public void onError(OCRError error) {
			error.printStackTrace();
			PalUtils.showLogE("baidu_ocr", " licence方式获取token失败");
		}
	}, cont.getApplicationContext(),  ak, sk);
}

//	（百度OCR）使用license方式初始化
private static void initAccessToken(final Context cont) {
	// The token request is asynchronous, and the local model setup below starts immediately
	// without waiting for it, using the license held by the same OCR instance.
	OCR.getInstance(cont).initAccessToken(new OnResultListener<AccessToken>() {
		@Override
		public void onResult(AccessToken accessToken) {
			PalUtils.showLogE("baidu_ocr", "licence方式获取token成功");
		}
		@Override
		public void onError(com.baidu.ocr.sdk.exception.OCRError ocrError) {
			ocrError.printStackTrace();
			PalUtils.showLogE("baidu_ocr", " licence方式获取token失败");
		}
	}, cont.getApplicationContext());

	// 初始化本地质量控制模型
	CameraNativeHelper.init(cont, OCR.getInstance(cont).getLicense(),
			new CameraNativeHelper.CameraNativeInitCallback() {
				@Override
				public void onError(int errorCode, Throwable e) {

					String msg;
					// Codes 10, 11 and 12 get fixed messages; any other code is logged as its
					// number alone.
					switch (errorCode) {
						case 10:
							msg = "加载so失败，请确保apk中存在ui部分的so";
							break;
						case 11:
							msg = "授权本地质量控制token获取失败";
							break;
						case 12:
							msg = "本地质量控制";
							break;
						default:
							msg = String.valueOf(errorCode);
					}
					PalUtils.showLogE("baidu_ocr", msg);
				}
			});

}
}
