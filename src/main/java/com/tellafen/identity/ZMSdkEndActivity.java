/*
 * Shows the outcome of an identity check whose bizNo, certName and certNo arrive as query
 * parameters of the launching Intent's URI. onCreate starts a worker that posts these with
 * interface code 1002, then verifies and decrypts the reply. The worker hands the reply to the
 * handler, which fills in the result screen and reveals the exit button. The exit button starts an
 * Intent whose action is the sdk_end string and passes on the stored result, names and
 * credentials. The second button sends the secondVerifyCode from the first reply through
 * jsonHttpJson and shows the answer as a repeated toast.
 */
package com.tellafen.identity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ZMSdkEndActivity extends BaseActivity {
	private ImageView imageView;
	TextView txt1;
	TextView txt2;
	TextView txt3;

	TextView txt4;
	Button secoenBtn;
	private LinearLayout layout_2;
	private TextView failReason;
	String svcStr="";
	private Button exitapp;
	/**
	 * Holds the first reply. It is set before the exit button is shown in either handler case, as
	 * an empty object on failure, so the exit click always has something to send.
	 */
	JSONObject datajson1 = null;
	private String interface_url_base="";
    private String interface_appID="";
	private String mackey="";

	private String certNo = "";

	private String certName = "";

	private String bizno = "";
	/**
	 * Copied from TxSDKActivity's static fields when this activity is constructed, so later
	 * changes there are not seen.
	 */
	private String rzleixing=TxSDKActivity.rzleixing;
	private String telno=TxSDKActivity.telno;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, the
	 * main thread, so handleMessage may update views.
	 */
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			if(msg.what==1)
			{
				try {
					// msg.obj is datajson1 itself; its string form is parsed again into a fresh
					// object.
					JSONObject jsonObject3=new JSONObject(msg.obj.toString());
					Log.i("ppp",jsonObject3.toString());
					String returnCode=jsonObject3.getString("returnCode");
					// Both branches read secondVerifyCode. If it is missing, the JSONException
					// skips the remaining steps and the exit button stays hidden.
					if(returnCode.equals("0000"))
					{
						imageView.setImageResource(R.drawable.identity_ok);
						txt3.setText("认证成功");
						svcStr = jsonObject3.getString("secondVerifyCode");
						exitapp.setVisibility(View.VISIBLE);
					}
					else
					{
						imageView.setImageResource(R.drawable.identity_fail);
						txt3.setText("认证失败");
						layout_2 = findViewById(R.id.shibai);
						layout_2.setVisibility(View.VISIBLE);
						failReason = findViewById(R.id.failReason);
						failReason.setText(jsonObject3.getString("returnMessage"));
						svcStr = jsonObject3.getString("secondVerifyCode");
						exitapp.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(msg.what==2)
			{
				imageView.setImageResource(R.drawable.identity_fail);
				txt3.setText("认证失败");
				// what 2 covers a MAC mismatch or any exception in the worker.
				datajson1 = new JSONObject();
				exitapp.setVisibility(View.VISIBLE);
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sdkend);
		Intent intent=getIntent();
		Uri uri = intent.getData();
		// getData() must return a URI; a launch without one throws here.
		bizno = uri.getQueryParameter("bizNo");
		certName = uri.getQueryParameter("certName");
		certNo = uri.getQueryParameter("certNo");
		interface_url_base=getResources().getString(R.string.interface_url_base);
		interface_appID=TxSDKActivity.interface_appID;
		mackey = TxSDKActivity.interface_appMacKey;

		txt1 = (TextView) findViewById(R.id.jbname);
		txt2 = (TextView) findViewById(R.id.jbnum);
		txt3 = (TextView) findViewById(R.id.jbresult);
		txt4 = (TextView) findViewById(R.id.secondVerifyCode);

		imageView = (ImageView) findViewById(R.id.imageview);
		exitapp = (Button) findViewById(R.id.exitapp);
		exitapp.setVisibility(View.GONE);
		exitapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getString(R.string.sdk_end));
				intent.putExtra("picData", "");
				intent.putExtra("idPicHead", "");
				intent.putExtra("fullName", certName);
				intent.putExtra("cardNumber", certNo);
				intent.putExtra("jbResult", datajson1.toString());
				intent.putExtra("takeimg", "");
				intent.putExtra("cardback", "");

				intent.putExtra("interface_appMacKey", mackey);
				intent.putExtra("interface_appID", interface_appID);
				intent.putExtra("telno", telno);
				// setPackage limits the Intent to components of this app.
				intent.setPackage(getPackageName());
				startActivity(intent);
			}
		});

		Thread thread=new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {
					JSONObject dataJson=new JSONObject();
					// A failure while filling the payload is only logged, and the request goes
					// ahead with whichever fields were set.
					try {
						dataJson.put("bizNo", bizno);
						dataJson.put("verifyModel","10010");
						dataJson.put("fullName",certName);
						dataJson.put("cardNumber",certNo);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					final String secretkey="aGViY2E=";
					String data = DES.encrypt(HttpUtil.json_urlencode(dataJson), secretkey);

					JSONObject content = new JSONObject();
					content.put("data", data);
					content.put("appId", interface_appID);
					content.put("interfaceCode", "1002");
					content.put("codeType",HbTxConfig.codeType);

					// The MAC is taken over the encrypted data string and lower-cased to match the
					// form of the server's macValue.
					String macValue = SHA256.getHmacMd5Str(mackey,data).toLowerCase();
					content.put("macValue", macValue);

					String reqjson = HttpUtil.json_urlencode(content);

					String deCodeData = HttpUtil.httpPost(interface_url_base,reqjson);
					Log.i("aa","aa1   "+deCodeData);

					JSONObject returncontent = new JSONObject(deCodeData);
					String returnmacValue = returncontent.getString("macValue");
					Log.i("aa","aa2   "+returnmacValue);
					String returnZy=SHA256.getHmacMd5Str(mackey,returncontent.getString("data")).toLowerCase();
					// Only a verified reply is decrypted with the same key and URL-decoded; a
					// mismatch is reported as failure with what 2.
					if(returnZy.equals(returnmacValue)){
						String result = DES.decrypt(returncontent.getString("data"), secretkey);
						result = URLDecoder.decode(result, "utf-8");
						datajson1 = new JSONObject(result);
						Log.i("aa","aa3 "+datajson1.toString());
						Message message=new Message();
						message.what=1;
						message.obj=datajson1;
						handler.sendMessage(message);

					}
					else{
						Message message=new Message();
						message.what=2;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		});
		thread.start();


		secoenBtn = (Button) findViewById(R.id.secondBtn);
		secoenBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The query waits for the server on a thread of its own; its answer is shown on this one.
				new Thread(new Runnable() {
					@Override
					public void run() {
						JSONObject dataJson = new JSONObject();
						try {
							// svcStr is still empty if the button is pressed before the first
							// reply arrives.
							dataJson.put("secondVerifyCode", svcStr);
							final JSONObject resultJson = jsonHttpJson(dataJson);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast toast = Toast.makeText(getBaseContext(),resultJson.toString(),Toast.LENGTH_LONG);
									showMyToast(toast, 10000);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

	}

	/**
	 * Shows the toast again every 3000 ms, starting at once, and cancels the toast and both timers
	 * after cnt ms. With cnt 10000 the toast is shown at 0, 3000, 6000 and 9000 ms and then
	 * cancelled at 10000.
	 */
	public void showMyToast(final Toast toast, final int cnt) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				toast.show();
			}
		}, 0, 3000);
		final Timer timer2 = new Timer();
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
	 * Builds the same envelope as the first request but with interface code 0001, and blocks the
	 * calling thread until the post finishes. Errors are only logged, so it returns null on any
	 * failure or MAC mismatch.
	 */
	private JSONObject jsonHttpJson(JSONObject json) throws Exception {
		String data = DES.encrypt(HttpUtil.json_urlencode(json), "aGViY2E=");

		JSONObject dataJson = new JSONObject();
		dataJson.put("data", data);
		dataJson.put("appId", interface_appID);
		dataJson.put("interfaceCode","0001");
		dataJson.put("codeType","SHA256");

		String macValue = SHA256.getHmacMd5Str(mackey, data).toLowerCase();
		dataJson.put("macValue", macValue);

		final String reqjson = HttpUtil.json_urlencode(dataJson);
		// The second result is kept apart: datajson1 stays the first, which the exit hands on.
		final JSONObject[] second = new JSONObject[1];
		Thread thread=new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {
					String result = HttpUtil.httpPost(interface_url_base,reqjson);
					JSONObject returncontent = new JSONObject(result);
					String returnmacValue = returncontent.getString("macValue");
					String returnZy=SHA256.getHmacMd5Str(mackey,returncontent.getString("data")).toLowerCase();
					if(returnZy.equals(returnmacValue)){
						String deCodeData = DES.decrypt(returncontent.getString("data"), "aGViY2E=");
						String temp = URLDecoder.decode(deCodeData, "utf-8");
						second[0]=new JSONObject(temp);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
		thread.join();
		return second[0];
	}




}
