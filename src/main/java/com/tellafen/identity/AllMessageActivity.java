/*
 * Shows the identity data and ID-card and live face images passed in by the caller, then submits
 * them for personal or corporate verification. onCreate reads the intent extras into fields, fills
 * the views and starts a one-shot face-detection thread whose bitmap is posted back through
 * mainHandler. The verify button builds a request JSON and hands it to jsonHttpJson or
 * jsonHttpJsonCo, which run on a worker thread: they wrap the payload in a MAC-signed envelope,
 * call httpPost, check the reply's MAC and then either report an error or open HTSdkEndActivity.
 * Progress and errors reach the UI thread as handler messages whose what codes double as dialog
 * ids in onCreateDialog.
 */
package com.tellafen.identity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.BitmapManager;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Holds every collected value of one verification session as fields; the worker threads read these
 * fields directly, so onCreate must fill them before either button can be pressed.
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class AllMessageActivity extends BaseActivity {
	
	// 认证类型，2为法人实名认证
	private int type;
 	// 法人认证时需要额外填写的参数
 	private CorpInfoModel corpInfoModel;
	
	// Decoded server reply, set on the worker thread and read there to choose between the error
	// dialog and HTSdkEndActivity.
	JSONObject datajson1 = null;
	TextView txt1;
	TextView txt2;
	TextView addresstxt;
	TextView birthtxt;
	TextView nationtxt;
	TextView sextxt;
	// Copied from TxSDKActivity's static field once, when this activity object is constructed, so
	// later changes there are not seen here.
	private String rzleixing = TxSDKActivity.rzleixing;
	ImageView cardimgbm;
	ImageView liveimgbm;
	Bitmap srcFace;
	// Static, so the value is shared by every instance of this activity; each onCreate overwrites
	// it from the intent, and it is forwarded unchanged to FaceLiveActivity and HTSdkEndActivity.
	private static String takeimg = null;
	private static String takeimgBack = null;
	private static String cardback = null;
	FaceDetector faceDetector = null;// 人脸检测
	// Sizes both the FaceDetector limit and the face array, so findFaces fills at most this many
	// entries.
	final int N_MAX = 2;// 检测的最大人脸数
	FaceDetector.Face[] face;
	Button huotibtn,rzBtn;
	String tag = "renlian";
	// Endpoint loaded in onCreate; its suffix decides whether personal requests are DES-encrypted.
	private String interface_url_base = "";
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//自定义界面
		setContentView(R.layout.identity_all_message);
		interface_url_base = getResources().getString(R.string.interface_url_base);
		Intent intent = getIntent();
		// 根据UI逻辑判断是个人认证还是法人认证
		type = intent.getIntExtra("ITT_TYPE", 0);
		// corpInfoModel is read only for type 2 and stays null otherwise; jsonHttpJsonCo
		// dereferences it and is only called when type is 2.
		if(type==2)
			this.corpInfoModel = (CorpInfoModel)intent.getSerializableExtra("ITT_MODEL");
		// Both images arrive as Base64 strings; they are sent as they are in zjPicData and picData
		// and decoded to bitmaps only for display.
		zhengjianzhao64 = intent.getStringExtra("cardhead"); 
		huotizhao64 = intent.getStringExtra("livehead");
		name = intent.getStringExtra("name");
		num=intent.getStringExtra("cardnum");
		address = intent.getStringExtra("address");
		sex=intent.getStringExtra("sex");
		nation=intent.getStringExtra("nation");
		birth=intent.getStringExtra("birth");
		takeimg = intent.getStringExtra("takeimg");
		takeimgBack = intent.getStringExtra("takeimgBack");
		cardback = intent.getStringExtra("cardback");
		cardimgbm = (ImageView) findViewById(R.id.cardimg);
		liveimgbm = (ImageView) findViewById(R.id.huotiimg);
		txt1 = (TextView) findViewById(R.id.textname);
		txt2 = (TextView) findViewById(R.id.textnum);
		addresstxt = (TextView) findViewById(R.id.address);
		birthtxt = (TextView) findViewById(R.id.birth);
		nationtxt = (TextView) findViewById(R.id.nation);
		sextxt = (TextView) findViewById(R.id.sex);
		
		// 识别的身份证图片
		cardimgbm.setImageBitmap(BitmapManager.base64ToBitmap(zhengjianzhao64));
		// The live image goes through face detection first; its view is filled later on the UI
		// thread, when checkFaceThread posts the bitmap through mainHandler.
		interceptFace(BitmapManager.base64ToBitmap(huotizhao64));
		txt1.setText(name);
		txt2.setText(num);
		addresstxt.setText(address);
		birthtxt.setText(birth);
		nationtxt.setText(nation);
		// Display mapping: only "0" shows 女; "1", any other value and null all show 男.
		if (sex!=null) {
			if (sex.equals("0")) {
				sextxt.setText("女");
			}else{
				sextxt.setText("男");	
			}
		}else {
			sextxt.setText("男");
		}
		
		huotibtn = (Button) findViewById(R.id.huotibtn);
		// Sends the user back to FaceLiveActivity to redo the live capture, forwarding every
		// collected field except the current live image.
		huotibtn.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				Intent fanhui = new Intent(AllMessageActivity.this,FaceLiveActivity.class);
				fanhui.putExtra("name", name);
				fanhui.putExtra("num", num);
				fanhui.putExtra("address", address);
				fanhui.putExtra("sex", sex);
				fanhui.putExtra("nation", nation);
				fanhui.putExtra("birth", birth);
				fanhui.putExtra("cardhead", zhengjianzhao64);
				fanhui.putExtra("takeimg",takeimg);
				fanhui.putExtra("takeimgBack", takeimgBack);
				fanhui.putExtra("cardback",cardback);
				startActivity(fanhui);
			}
		});
		
		rzBtn = (Button) findViewById(R.id.renzhengbtn);
		rzBtn.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				// Type 2 builds the corporate request with verifyModel and license 50001 plus the
				// CorpInfoModel fields; every other type builds the personal request with
				// verifyModel 10100 and the type as a string.
				if (type==2) {
					JSONObject json = new JSONObject();
					try {
						json.put("fullName", name);
						json.put("verifyModel", "50001");
						json.put("cardNumber", num);
						json.put("mobile", TxSDKActivity.telno);
						json.put("address", address);
						// Request mapping: only "1" is sent as "1"; null and every other value are
						// sent as "0".
						if (sex!=null) {
							if (sex.equals("1")) {
								json.put("sex", "1");
							}else{
								json.put("sex", "0");
							}
						}else {
							json.put("sex", "0");
						}
						json.put("nation", nation);
						json.put("birth", birth);
						json.put("zjPicData", zhengjianzhao64);
						json.put("picData", huotizhao64);
						// 法人所需参数
						json.put("corpname",corpInfoModel.getCorpname());
						json.put("uscc", corpInfoModel.getUscc());
						json.put("occ", corpInfoModel.getOcc());
						json.put("bankaccount", corpInfoModel.getBankaccount());
						json.put("accountname", corpInfoModel.getAccountname());
						json.put("bankname", corpInfoModel.getBankname());
						json.put("bankbranch", corpInfoModel.getBankbranch());
						json.put("bankcode", corpInfoModel.getBankcode());
						json.put("bankType", corpInfoModel.getBanktype());
						json.put("license", "50001");
						
						// When PalUtils.PASS_AUTH is set the request carries an extra test key;
						// nothing else in this code changes for that flag.
						if (PalUtils.PASS_AUTH) {
							json.put("test", "test");
						}
						
						// Exceptions from JSONObject.put or from starting the thread are only
						// printed, so the buttons stay enabled and nothing is shown.
						jsonHttpJsonCo(json);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					JSONObject json = new JSONObject();
					try {
						json.put("fullName", name);
						json.put("verifyModel", "10100");
						json.put("cardNumber", num);
						json.put("mobile", TxSDKActivity.telno);
						json.put("address", address);
						if (sex!=null) {
							if (sex.equals("1")) {
								json.put("sex", "1");
							}else{
								json.put("sex", "0");
							}
						}else {
							json.put("sex", "0");
						}
						json.put("nation", nation);
						json.put("birth", birth);
						json.put("zjPicData", zhengjianzhao64);
						json.put("picData", huotizhao64);
						// Sent as a string, so type 0 becomes "0".
						json.put("type", type + "");
						
						if (PalUtils.PASS_AUTH) {
							json.put("test", "test");
						}
						
						jsonHttpJson(json);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	//参数
	private String name = null, num = null, address = null, sex=null,nation=null,birth = null;
	private String zhengjianzhao64 = null;// 证件照
	private String huotizhao64 = null;// 活体
	AlertDialog.Builder builder = null;
	String errormessage;
	ProgressDialog dialog = null;// 进度条

	
	// Builds the dialogs for the ids the handler passes to showDialog: 1 is the cancellable,
	// indeterminate progress dialog, 9 shows the server's returnMessage, 2 and 3 report a timeout,
	// and 4 reports a connection failure. The error cases dismiss the progress dialog first, so
	// dialog must already hold it; it does, because each worker thread sends message 1 before any
	// call that can raise 3, 4 or 9. Any other id returns null.
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 9:
			dialog.dismiss();
			builder = new AlertDialog.Builder(this);
			builder.setMessage(errormessage);
			builder.setTitle("错误信息");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						
						// Only dismisses the progress dialog once more; the alert itself closes
						// through the default behaviour of its button.
						public void onClick(DialogInterface dialog, int which) {
							  if (AllMessageActivity.this.dialog != null) {
								  AllMessageActivity.this.dialog.dismiss();
							  }
						}
					});
			return builder.create();
		case 1:
			dialog = new ProgressDialog(AllMessageActivity.this);
			dialog.setTitle("请稍候");
			dialog.setIndeterminate(true);
			dialog.setMessage("认证中，请稍候。。。");
			dialog.setCancelable(true);
			return dialog;
		case 2:
			
			dialog.dismiss();
			builder = new AlertDialog.Builder(this);
			builder.setMessage("请求超时，请重新认证");
			builder.setTitle("错误信息");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							  if (AllMessageActivity.this.dialog != null) {
								  AllMessageActivity.this.dialog.dismiss();
							  }
						}
					});
			return builder.create();
		case 3:
			
			dialog.dismiss();
			builder = new AlertDialog.Builder(this);
			builder.setMessage("请求超时，请重新认证");
			builder.setTitle("错误信息");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							  if (AllMessageActivity.this.dialog != null) {
								  AllMessageActivity.this.dialog.dismiss();
							  }
						}
					});
			return builder.create();
		case 4:
			
			dialog.dismiss();
			builder = new AlertDialog.Builder(this);
			builder.setMessage("连接不到服务器，请检查网络或者联系服务商");
			builder.setTitle("错误信息");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							  if (AllMessageActivity.this.dialog != null) {
								  AllMessageActivity.this.dialog.dismiss();
							  }
						}
					});
			return builder.create();
		}
		return null;
	}



	// Runs again when the user comes back from FaceLiveActivity or HTSdkEndActivity; dismissing
	// the progress dialog and re-enabling both buttons undoes what message 1 did, so a new
	// submission is possible.
	@Override
	protected void onResume() {
		if (dialog != null) {
			dialog.dismiss();
		}
		rzBtn.setEnabled(true);
		rzBtn.setClickable(true);
		huotibtn.setEnabled(true);
		huotibtn.setClickable(true);
		super.onResume();
	}

	
	
	// Runs the personal request off the UI thread, because httpPost blocks on the network. The
	// envelope holds data, appId, interfaceCode 0000, codeType and macValue, which is the
	// lowercase output of SHA256.getHmacMd5Str keyed with the app MAC key over the exact data
	// string, and it is sent form-urlencoded. The reply must carry data and macValue; the MAC is
	// recomputed over the returned data, and only a match leads to decoding.
	private JSONObject jsonHttpJson(JSONObject json1) throws Exception {
		final JSONObject json = json1;
		Thread thread = new Thread(new Runnable() {

			
			public void run() {
				try {
					Message message = new Message();
					// Message 1 shows the progress dialog and disables both buttons before any
					// network work, and onCreateDialog relies on this when it later dismisses that
					// dialog.
					message.what = 1;
					handler.sendMessage(message);
					String interface_appID = TxSDKActivity.interface_appID;
					String mackey = TxSDKActivity.interface_appMacKey;
					// 地址以interfaces结尾时数据不加密
					String data;
					if (interface_url_base.endsWith("interfaces")) {
						data = json.toString();
					} else {
						data = DES.encrypt(HttpUtil.json_urlencode(json), "DES_KEY_PLACEHOLDER");
					}
					JSONObject dataJson = new JSONObject();
					dataJson.put("data", data);
					dataJson.put("appId", interface_appID);
					dataJson.put("interfaceCode", "0000");
					dataJson.put("codeType", HbTxConfig.codeType);
					String macValue = SHA256.getHmacMd5Str(mackey, data).toLowerCase();
					dataJson.put("macValue", macValue);
					String reqjson = HttpUtil.json_urlencode(dataJson);
					// On a non-200 status or an exception, httpPost has already posted message 3
					// or 4 and returns an empty string; new JSONObject on that string throws, the
					// outer catch prints it, and the thread ends.
					String result = httpPost(interface_url_base, reqjson);

					JSONObject returncontent = new JSONObject(result);
					String returnmacValue = returncontent.getString("macValue");
					String returnZy = SHA256.getHmacMd5Str(mackey, returncontent.getString("data")).toLowerCase();
					if (returnZy.equals(returnmacValue)) {
						String deCodeData;
						if (interface_url_base.endsWith("interfaces")) {
							deCodeData = returncontent.getString("data");
						} else {
							deCodeData = DES.decrypt(returncontent.getString("data"), "DES_KEY_PLACEHOLDER");
						}
						// The decrypted or plain data is URL-decoded once more before parsing,
						// even though httpPost already decoded each response line.
						deCodeData = URLDecoder.decode(deCodeData, "utf-8");
						datajson1 = new JSONObject(deCodeData);
						//返回码是1003或1004
						if (datajson1.getString("returnCode").equals("1003")||datajson1.getString("returnCode").equals("1004")) {
							Message message1 = new Message();
							message1.what = 9;
							message1.obj = datajson1.getString("returnMessage");
							handler.sendMessage(message1);
						} else {
							Intent intent2 = new Intent(
									AllMessageActivity.this,HTSdkEndActivity.class);
							intent2.putExtra("picData", huotizhao64);
							intent2.putExtra("idPicHead", zhengjianzhao64);
							intent2.putExtra("fullName", name);
							intent2.putExtra("cardNumber", num);
							intent2.putExtra("jbResult", datajson1.toString());
							intent2.putExtra("takeimg",takeimg );
							intent2.putExtra("takeimgBack", takeimgBack);
							intent2.putExtra("cardback",cardback);
							intent2.putExtra("ITT_TYPE", type);
							if(type==2)
								intent2.putExtra("ITT_MODEL", corpInfoModel);
							startActivity(intent2);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// Returns right after start() without waiting, so the outcome reaches the user only
		// through handler messages or the started activity.
		thread.start();
		if (datajson1 == null) {
			return datajson1;
		} else {
			return datajson1;
		}

	}
	
	// Corporate counterpart of jsonHttpJson: the payload is always DES-encrypted whatever the URL
	// suffix, interfaceCode is 50001, and the envelope also carries the license from
	// corpInfoModel. The MAC covers only the data string, so the license is not part of it.
	private JSONObject jsonHttpJsonCo(JSONObject json1) throws Exception {
		final JSONObject json = json1;
		Thread thread = new Thread(new Runnable() {

			
			public void run() {
				try {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
					String interface_appID = TxSDKActivity.interface_appID;
					String mackey = TxSDKActivity.interface_appMacKey;
					String data = DES.encrypt(HttpUtil.json_urlencode(json), "DES_KEY_PLACEHOLDER");
					JSONObject dataJson = new JSONObject();
					dataJson.put("data", data);
					dataJson.put("appId", interface_appID);
					dataJson.put("interfaceCode", "50001");
					dataJson.put("codeType", HbTxConfig.codeType);
					String macValue = SHA256.getHmacMd5Str(mackey, data).toLowerCase();
					dataJson.put("macValue", macValue);
					dataJson.put("license", corpInfoModel.getLicense());
					String reqjson = HttpUtil.json_urlencode(dataJson);
					String result = httpPost(interface_url_base, reqjson);

					JSONObject returncontent = new JSONObject(result);
					String returnmacValue = returncontent.getString("macValue");
					String returnZy = SHA256.getHmacMd5Str(mackey, returncontent.getString("data")).toLowerCase();
				
					// A MAC mismatch skips everything below, so no dialog or activity follows;
					// response data here is always DES-decrypted.
					if (returnZy.equals(returnmacValue)) {
						String deCodeData = DES.decrypt(returncontent.getString("data"), "DES_KEY_PLACEHOLDER");
						deCodeData = URLDecoder.decode(deCodeData, "utf-8");
						datajson1 = new JSONObject(deCodeData);
						//返回码是1003或1004
						if (datajson1.getString("returnCode").equals("1003")||datajson1.getString("returnCode").equals("1004")) {
							Message message1 = new Message();
							message1.what = 9;
							message1.obj = datajson1.getString("returnMessage");
							handler.sendMessage(message1);
						} else {
							Intent intent2 = new Intent(
									AllMessageActivity.this,HTSdkEndActivity.class);
							intent2.putExtra("picData", huotizhao64);
							intent2.putExtra("idPicHead", zhengjianzhao64);
							intent2.putExtra("fullName", name);
							intent2.putExtra("cardNumber", num);
							intent2.putExtra("jbResult", datajson1.toString());
							intent2.putExtra("takeimg",takeimg );
							intent2.putExtra("takeimgBack", takeimgBack);
							intent2.putExtra("cardback",cardback);
							intent2.putExtra("ITT_TYPE", type);
							if(type==2)
								intent2.putExtra("ITT_MODEL", corpInfoModel);
							startActivity(intent2);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		thread.start();
		if (datajson1 == null) {
			return datajson1;
		} else {
			return datajson1;
		}

	}
	/**
	 * 向指定URL发送POST方法的请求
	 * 
	 * @param url
	 *            发送请求的URL
	 * @param reqjson
	 *            请求参数，已编码的字符串形式。
	 * @return URL 所代表远程资源的响应
	 * @throws Exception
	 */
	public String httpPost(String url, String reqjson)
			throws Exception {
		OutputStreamWriter out = null;
		InputStream in = null;
		// reqjson is already form-urlencoded and is written as the whole UTF-8 body, which matches
		// the declared Content-Type.
		String param = reqjson.toString();
		String result = "";
		StringBuffer buffer = new StringBuffer();
		try {
			URL console = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) console
					.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			conn.addRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;  charset=UTF-8");
			// Both limits are 30 seconds; a timeout throws into the catch below, which posts
			// message 4 rather than 3.
			conn.setConnectTimeout(30000);// 连接超时30秒
			conn.setReadTimeout(30000);// 读取超时30秒
			conn.setDoOutput(true);
			conn.setDoInput(true);
			out = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
			out.write(param);
			out.flush();
			out.close();
			// Only status 200 reads a body; any other status posts message 3 and returns the empty
			// result.
			if (conn.getResponseCode() == 200) {
				System.out.println("接口对接成功");
				in = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "utf-8"));
				String line;
				while ((line = reader.readLine()) != null) {// while循环读出数据 --将数据添加到StringBuffer中
					// Each line is URL-decoded and appended with no separator, so a body made of
					// the lines "a%3D1" and "b" yields "a=1b".
					buffer.append(java.net.URLDecoder.decode(line, "utf-8"));
				}
				reader.close();
				in.close();
				// An empty body leaves result as the empty string set above.
				if (!buffer.toString().equals("")) {
					result = buffer.toString();
				}
			} else {
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			System.out.println("发送 POST 请求出现异常！" + e);
			Message message = new Message();
			message.what = 4;
			handler.sendMessage(message);
			e.printStackTrace();
		}

		// 使用finally块来关闭输入流
		finally {
			// The streams are closed again here so that any left open by an exception are
			// released; closing the writer a second time has no effect.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

		}
		return result;
	}

	// Created on the thread that constructs the activity, the UI thread, so the worker threads
	// route every dialog and button change through it. Message 1 locks both buttons, while 2, 3, 4
	// and 9 show their dialog and unlock them. For 9, errormessage must be set before showDialog
	// because onCreateDialog reads it.
	@SuppressWarnings("deprecation")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// made again each time, so onCreateDialog ends the wait and shows this message
			removeDialog(msg.what);
			switch (msg.what) {
			case 1:
				showDialog(1);
				rzBtn.setEnabled(false);
				rzBtn.setClickable(false);
				huotibtn.setEnabled(false);
				huotibtn.setClickable(false);
				break;
			case 2:
				showDialog(2);
				rzBtn.setEnabled(true);
				rzBtn.setClickable(true);
				huotibtn.setEnabled(true);
				huotibtn.setClickable(true);
				break;
			case 3:
				showDialog(3);
				rzBtn.setEnabled(true);
				rzBtn.setClickable(true);
				huotibtn.setEnabled(true);
				huotibtn.setClickable(true);
				break;
			case 4:
				showDialog(4);
				rzBtn.setEnabled(true);
				rzBtn.setClickable(true);
				huotibtn.setEnabled(true);
				huotibtn.setClickable(true);
				break;
			case 9:
				errormessage = msg.obj.toString();
				showDialog(9);
				rzBtn.setEnabled(true);
				rzBtn.setClickable(true);
				huotibtn.setEnabled(true);
				huotibtn.setClickable(true);
				break;
			}
		}
	};
	
	/*
	  * based on the face to recognize
	  */
		Handler mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// What 0 carries the bitmap from checkFaceThread and shows it; 1, sent by
				// interceptFace, is only logged; other codes fall to default.
				switch (msg.what) {//判断标志位
				case 0: // 显示检测后的图片
					Bitmap b=(Bitmap) msg.obj;
					liveimgbm.setImageBitmap(b);
					break;
				case 1:
					Log.i("message1", "message1");
					break;
				default:
					break;
				}
			}
		};
	// A Thread can be started only once, so interceptFace, which starts it, must run only once per
	// activity instance, as onCreate does.
	Thread checkFaceThread = new Thread() {
		@Override
		public void run() {
			Bitmap faceBitmap=detectFace();
			mainHandler.sendEmptyMessage(2);
			Message m=new Message();
			m.what=0;
			m.obj=faceBitmap;
			mainHandler.sendMessage(m);
		}
	}; 
	private void interceptFace(Bitmap facebp) {
		// FaceDetector works only on RGB_565 bitmaps, hence the copy; srcFace, faceDetector and
		// face are set here and then used by detectFace on the worker thread.
		srcFace = facebp.copy(Bitmap.Config.RGB_565, true);
		int w = srcFace.getWidth();
		int h = srcFace.getHeight();
		faceDetector = new FaceDetector(w, h, N_MAX);// 创建一个人脸定位器
		face = new FaceDetector.Face[N_MAX];
		mainHandler.sendEmptyMessage(1);
		checkFaceThread.start();// 开始检测线程
	}

	public Bitmap detectFace() {
		// 利用人脸定位器将每一张人脸定位，返回识别到的人脸个数。
		int nFace = faceDetector.findFaces(srcFace, face);// 进行人脸识别
		Log.i("renlian", "检测到人脸：n = " + nFace);
		for (int j = 0; j < nFace; j++) {
			FaceDetector.Face f = face[j];
			PointF midPoint = new PointF(); // 保存两眼中的点
			float dis = f.eyesDistance();// 得到两眼间的距离，也是人脸的大小;保存在变量dis，dis即等于人脸宽度，也等于高度。
			f.getMidPoint(midPoint);// 经两眼间的中点，赋予给变量midPoint。
			// Example: dis 40.7 with mid point (100, 80) gives dd 40 and eye points (79, 80) and
			// (120, 80).
			int dd = (int) dis;// 向下取整
			Point eyeLeft = new Point((int) (midPoint.x - dis / 2),
					(int) midPoint.y);
			Point eyeRight = new Point((int) (midPoint.x + dis / 2),
					(int) midPoint.y);
			Rect face = new Rect((int) (midPoint.x + dd), (int) (midPoint.y + dd),
					(int) (midPoint.x - dd), (int) (midPoint.y - dd));
			Log.i("zuoyan", "左眼坐标 x = " + eyeLeft.x + "y = " + eyeLeft.y);
		}
		// 到此结束人脸检测
		Log.i(tag, "保存完毕");
		// The source bitmap is returned unchanged; the loop above only logs positions.
		return srcFace;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
