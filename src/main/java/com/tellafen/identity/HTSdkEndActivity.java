/*
 * Shows the outcome of an identity check and routes the user onward when they press exit. onCreate
 * reads the extras and parses the jbResult JSON into returnCode, returnMessage and
 * secondVerifyCode. It then picks an icon and text from returnCode, and which codes match depends
 * on the ITT_TYPE extra. The exit listener uses that same type to open CorpActivity, or to open
 * CorpAuthActivity with the incoming model, or, for any other type, to start an action-based
 * intent or send a broadcast, passing the parsed JSON on each time. The toast helper and the
 * form-encoded HTTP POST helper stand apart from that flow.
 */
package com.tellafen.identity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.corp.context.CorpActivity;
import com.tellafen.identity.corp.context.CorpAuthActivity;
import com.tellafen.identity.model.CorpInfoModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HTSdkEndActivity extends BaseActivity {
	/**
	 * Flow selector taken from the ITT_TYPE extra, defaulting to 0; the exit button branches on 1,
	 * 2 or anything else.
	 */
	private int type;
	/**
	 * Filled only when type is 2; the type-2 exit path mutates and forwards this same object.
	 */
	private CorpInfoModel corpInfoModel;
	String result = "";
	String svcStr = "";
	private Button secoenBtn = null;
	/**
	 * Never null once onCreate's try block ends, because a failed parse leaves an empty object
	 * whose toString is "{}".
	 */
	private JSONObject datajson1 = null;
	/**
	 * Stays empty if parsing fails before this key is read, which sends the screen to its failure
	 * branch.
	 */
	private String returnCode = "";
	private String returnMessage = "";
	private TextView failReason;
	private LinearLayout layout_2;
	private String takeimg="";
	private String takeimgBack="";
	TextView txt1;
	TextView txt2;
	TextView txt3;
	private TextView txt4;
	private ImageView imageView;
	private Button exitapp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sdkend);
		Intent intent = getIntent();
		type = intent.getIntExtra("ITT_TYPE", 0);
		if (type == 2) {
			corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
		}
		imageView = (ImageView) findViewById(R.id.imageview);
		// 拿到intent传来的值
		final String picData = intent.getStringExtra("picData");
		final String idPicHead = intent.getStringExtra("idPicHead");
		final String fullName = intent.getStringExtra("fullName");
		final String cardNumber = intent.getStringExtra("cardNumber");
		final String jbResult = intent.getStringExtra("jbResult");
		 takeimg= intent.getStringExtra("takeimg");
		 takeimgBack= intent.getStringExtra("takeimgBack");
		// 定义textview用来显示返回的值
		txt1 = (TextView) findViewById(R.id.jbname);
		txt2 = (TextView) findViewById(R.id.jbnum);
		txt3 = (TextView) findViewById(R.id.jbresult);
		txt4 = (TextView) findViewById(R.id.secondVerifyCode);
		
		// 把返回的json加载到对象中
		try {
			datajson1 = new JSONObject(jbResult);
			returnCode = datajson1.getString("returnCode");
			returnMessage = datajson1.getString("returnMessage");
			result = datajson1.getString("returnCode") + "  " + datajson1.getString("returnMessage");
			svcStr = datajson1.getString("secondVerifyCode");

		} catch (Exception e) {
			result = "";
			// Replaced only when construction itself failed, so a parsed object that lacks later
			// keys is kept and forwarded as is.
			if (datajson1 == null) {
				datajson1 = new JSONObject();
			}
		}
		// Type 2 shows the identity_ok icon for 1001 and the wait icon for 1002. Every other type
		// shows identity_ok for 0000 and wait for 1001, so the same code 1001 gives a different
		// icon in each flow.
		if (type == 2) {
			if (returnCode.equals("1001")) {
				imageView.setImageResource(R.drawable.identity_ok);
				txt3.setText(returnMessage);
			} else if (returnCode.equals("1002")) {
				imageView.setImageResource(R.drawable.wait);
				txt3.setText(returnMessage);
			} else  {
				imageView.setImageResource(R.drawable.identity_fail);
				txt3.setText("认证失败");
				layout_2 = (LinearLayout) findViewById(R.id.shibai);
				layout_2.setVisibility(View.VISIBLE);
				failReason = (TextView) findViewById(R.id.failReason);
				failReason.setText(returnMessage);
			} 
		} else {
			if (returnCode.equals("0000")) {
				imageView.setImageResource(R.drawable.identity_ok);
				txt3.setText("认证成功");
			}else if (returnCode.equals("1001")) {
				imageView.setImageResource(R.drawable.wait);
				txt3.setText("自动审核未通过，待人工审核");
			} else  {
				imageView.setImageResource(R.drawable.identity_fail);
				txt3.setText("认证失败");
				layout_2 = (LinearLayout) findViewById(R.id.shibai);
				layout_2.setVisibility(View.VISIBLE);
				failReason = (TextView) findViewById(R.id.failReason);
				failReason.setText(returnMessage);
			} 
			
		}
		secoenBtn = (Button) findViewById(R.id.secondBtn);
		
		secoenBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JSONObject jo = new JSONObject();
			}
		});
		exitapp = (Button) findViewById(R.id.exitapp);
		exitapp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// picData and the related name and card values come from final locals captured in
				// onCreate, while takeimg, takeimgBack and datajson1 are read from fields at click
				// time.
				if (type == 1) {
					Intent intent = new Intent(HTSdkEndActivity.this, CorpActivity.class);
					CorpInfoModel corpInfoModel = new CorpInfoModel();
					corpInfoModel.setPicData(picData);
					corpInfoModel.setIdPicHead(idPicHead);
					corpInfoModel.setFullName(fullName);
					corpInfoModel.setCardNumber(cardNumber);
					corpInfoModel.setJbResult(datajson1.toString());
					corpInfoModel.setTakeimg(takeimg);
					corpInfoModel.setTakeimgBack(takeimgBack);
					corpInfoModel.setCardback("");
					// Credentials and phone number come from static fields on TxSDKActivity, so
					// they must be set there before this click.
					corpInfoModel.setInterface_appMacKey(TxSDKActivity.interface_appMacKey);
					corpInfoModel.setInterface_appID(TxSDKActivity.interface_appID);
					corpInfoModel.setTelno(TxSDKActivity.telno);
					intent.putExtra("ITT_MODEL", corpInfoModel);
					// Forwards the original type only when returnCode is 0000, so any other result
					// reaches CorpActivity as type 0.
					intent.putExtra("ITT_TYPE", returnCode.equals("0000") ? type : 0);
				    // With both flags, if CorpActivity is already in the task, the activities
				    // above it are cleared and that instance receives this intent through
				    // onNewIntent instead of being recreated.
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else if (type == 2) {
					Intent intent = new Intent(HTSdkEndActivity.this, CorpAuthActivity.class);
					// Reuses the model received in onCreate, so fields it already carries are kept
					// and only the person-check fields listed here are overwritten.
					corpInfoModel.setPicData(picData);
					corpInfoModel.setIdPicHead(idPicHead);
					corpInfoModel.setFullName(fullName);
					corpInfoModel.setCardNumber(cardNumber);
					corpInfoModel.setJbResult(datajson1.toString());
					corpInfoModel.setTakeimg(takeimg);
					corpInfoModel.setTakeimgBack(takeimgBack);
					corpInfoModel.setCardback("");
					corpInfoModel.setInterface_appMacKey(TxSDKActivity.interface_appMacKey);
					corpInfoModel.setInterface_appID(TxSDKActivity.interface_appID);
					corpInfoModel.setTelno(TxSDKActivity.telno);
					corpInfoModel.setPersonReturnCode(returnCode);
					corpInfoModel.setPersonReturnMessage(returnMessage);
					corpInfoModel.setSecondVerifyCode(svcStr);
					intent.putExtra("ITT_MODEL", corpInfoModel);
					// In this flow 1001 is the code that keeps the type; anything else is
					// forwarded as 0.
					intent.putExtra("ITT_TYPE", returnCode.equals("1001") ? type : 0);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else {
					// This local shadows the type field; it is a string resource that chooses
					// between an implicit intent and a broadcast.
					String type = getString(R.string.identity_result_type);
					if ("0".equals(type)) {
						// The target is resolved from the action named by the sdk_end string
						// resource, and the data goes as flat extras rather than as a model.
						Intent intent = new Intent(getString(R.string.sdk_end));
						intent.putExtra("picData", picData);
						intent.putExtra("idPicHead", idPicHead);
						intent.putExtra("fullName", fullName);
						intent.putExtra("cardNumber", cardNumber);
						intent.putExtra("jbResult", datajson1.toString());
						intent.putExtra("takeimg", takeimg);
						intent.putExtra("takeimgBack", takeimgBack);
						intent.putExtra("cardback", "");
						intent.putExtra("interface_appMacKey", TxSDKActivity.interface_appMacKey);
						intent.putExtra("interface_appID", TxSDKActivity.interface_appID);
						intent.putExtra("telno", TxSDKActivity.telno);
						startActivity(intent);
					} else {
						CorpInfoModel corpInfoModel = new CorpInfoModel();
						corpInfoModel.setPicData(picData);
						corpInfoModel.setIdPicHead(idPicHead);
						corpInfoModel.setFullName(fullName);
						corpInfoModel.setCardNumber(cardNumber);
						corpInfoModel.setJbResult(datajson1.toString());
						corpInfoModel.setTakeimg(takeimg);
						corpInfoModel.setTakeimgBack(takeimgBack);
						corpInfoModel.setTelno(TxSDKActivity.telno);
						// The action is identity_person_verify_brc, one of the two actions
						// IdentityActivity's receiver is registered for.
						PalUtils.sendBrc(getApplicationContext(), corpInfoModel, getString(R.string.identity_person_verify_brc));
					}
				}

			}
		});
	}
	
	/**
	 * Shows the toast at once and then every 3000 ms on one timer, while a second timer cancels
	 * the toast and both timers after cnt milliseconds; e.g. cnt 7000 shows it at 0, 3000 and 6000
	 * ms before cancellation.
	 */
	public void showMyToast(final Toast toast, final int cnt) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				toast.show();
			}
		}, 0, 3000);
		final Timer timer2=new Timer();
		timer2.schedule(new TimerTask() {

			@Override
			public void run() {
				toast.cancel();
				timer.cancel();
				timer2.cancel();
			}
		}, cnt);
	}

	/**
	 * Posts reqjson as the raw body with a form-encoded content type and returns the response
	 * text. It returns an empty string when the status is not 200, when the body is empty, or when
	 * any exception occurs inside the try, since those are printed and swallowed.
	 */
	public static String httpPost(final String url, final String reqjson) throws Exception {
		final String param = reqjson.toString();

		String result = "";
		StringBuffer bufferRes = new StringBuffer();// 服务器返回结果
		OutputStreamWriter out = null;
		boolean closable = false;
		InputStream in = null;
		try {
			URL realURL = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) realURL
					.openConnection();
			urlConnection.setRequestProperty("accept", "*/*");
			urlConnection.setRequestProperty("connection", "Keep-Alive");
			urlConnection
					.setRequestProperty("user-agent",
							"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			urlConnection.addRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;  charset=UTF-8");
			// 设定连接的超时时间
			urlConnection.setConnectTimeout(30 * 1000);
			// Both limits are 30 * 1000 = 30000 ms, so a stalled connect or read ends in the catch
			// block with an empty result.
			urlConnection.setReadTimeout(30 * 1000);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);

			// 写数据
			out = new OutputStreamWriter(
					urlConnection.getOutputStream(),"utf-8");
			out.write(param);
			out.flush();
			out.close();
			/** *********读数据*************** */
			int code = urlConnection.getResponseCode();
			if (code == 200) {
				System.out.println("接口对接成功");
				in = urlConnection.getInputStream();
				// Marks that the input stream was opened, so finally closes it only on the 200
				// path.
				closable = true;
				InputStreamReader inReader = new InputStreamReader(in,"utf-8");
				BufferedReader bin = new BufferedReader(inReader);
				String line = "";
				// Each line is URL-decoded and appended without its line break, so the lines
				// "a%20b" and "c" yield "a bc".
				while ((line = bin.readLine()) != null) {
					bufferRes.append(URLDecoder.decode(line, "utf-8"));
				}
				bin.close();
				inReader.close();
				in.close();
				if (!bufferRes.toString().equals("")) {
					result = bufferRes.toString();
				}

			} else {
				System.out.println("接口对接失败");
			}

		} catch (Exception e) {
			System.out.println("发送 POST 请求出现异常！" + e);
			e.printStackTrace();
		} finally {
			// 使用finally块来关闭输出流、输入流
			try {
				if (out != null) {
					out.close();
				}

				if (closable) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

}
