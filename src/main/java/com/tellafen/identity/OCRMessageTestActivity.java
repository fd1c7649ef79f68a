/*
 * Shows the ID-card fields read by OCR (name and number editable), runs an identity check on the
 * number when the user taps next, then continues the verification. If the check reports valid, or
 * if it throws, next() either forwards every field to a liveness flow when the static setting
 * rzleixing is "1", or posts an encrypted name-and-number request on a worker thread and opens the
 * returned URL through the alipays scheme. The worker thread reports progress and errors only
 * through handler codes 1 to 5, which are mapped to showDialog ids. The shared dialog field holds
 * the progress dialog that most paths dismiss.
 */
package com.tellafen.identity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.Interface.VerifyStateManager;
import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.BitmapManager;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OCRMessageTestActivity extends BaseActivity {
	private EditText nametext = null;
	private EditText numtext = null;
	private TextView addresstext = null;
	private TextView sextext = null;
	private TextView nationtext = null;
	private TextView birthtext = null;
	private ImageView headimage = null;
	private Button returnBtn = null;
	private Button nextBtn = null;
	private String name;
	private String num;
	/**
	 * Compared with "1" in onCreate and next(), so it must be non-null once onCreate has copied it
	 * from TxSDKActivity.
	 */
	private String iszmrz;  //是否活体认证：1 是 ，0 否
	private String headimgbase64;  //照片
	private String  takeimg;//自拍照
	/**
	 * Written by the worker thread just before it posts code 5, then read as the text of dialog id
	 * 5.
	 */
	private String messagestr = "";
	private String interface_url_base = "";
	private String interface_appID = "";
	private String interface_appMacKey = "";
	/**
	 * Holds the raw response of the last two-factor POST, whose values "1" and "2" are treated as
	 * transport failures.
	 */
	private String deCodeData = null;
	AlertDialog.Builder builder = null;
	/**
	 * Only onCreateDialog id 1 assigns this progress dialog; handler, alert buttons and onResume
	 * all dismiss it through this field.
	 */
	ProgressDialog dialog=null;
	/**
	 * Read from ITT_TYPE with default 0; only 2 carries a CorpInfoModel, which next() passes on
	 * under ITT_MODEL.
	 */
	private int type;
	private CorpInfoModel corpInfoModel;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocr_message_test);
		interface_url_base = getResources().getString(R.string.interface_url_base);
		iszmrz = TxSDKActivity.rzleixing;
		interface_appID = TxSDKActivity.interface_appID;
		interface_appMacKey = TxSDKActivity.interface_appMacKey;
		Intent intent = getIntent();
		type = intent.getIntExtra("ITT_TYPE", 0);
		if (type == 2) {
			corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
		}
		Bundle bundle = intent.getExtras();
		name = bundle.getString("name");
		num = bundle.getString("num");
		String address = bundle.getString("address");
		String sex = bundle.getString("sex");
		String nation = bundle.getString("nation");
		String birth = bundle.getString("birth");
		// The same base64 extra is decoded here for display and kept raw in headimgbase64 for
		// forwarding; a null bitmap just leaves the image view empty.
		Bitmap cardhead = BitmapManager.base64ToBitmap(bundle.getString("cardhead"));
		headimgbase64 = bundle.getString("cardhead");
		takeimg = bundle.getString("takeimg");
		nametext= (EditText)findViewById(R.id.peoplename);
		numtext= (EditText)findViewById(R.id.peoplecardnum);
		addresstext= (TextView)findViewById(R.id.address);
		sextext= (TextView)findViewById(R.id.sex);
		nationtext= (TextView)findViewById(R.id.nation);
		birthtext= (TextView)findViewById(R.id.birth);
		headimage= (ImageView)findViewById(R.id.peopleheadimg);

		nametext.setText(name);
		numtext.setText(num);
		addresstext.setText(address);
		nationtext.setText(nation);
		sextext.setText(sex);
		birthtext.setText(birth);
		if(cardhead != null){
			headimage.setImageBitmap(cardhead);
		}
		returnBtn = (Button)findViewById(R.id.return_firsh);
		returnBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(OCRMessageTestActivity.this,TxSDKActivity.class);
    			startActivity(intent);
    		}
    	});
		nextBtn = (Button)findViewById(R.id.next_message);
		// With liveness enabled only the button label changes; the click logic is the same in both
		// modes.
		if(iszmrz.equals("1")){ //是活体认证
			nextBtn.setText("下一步");
		}
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled to block repeated taps; it is re-enabled only on the valid and
				// exception paths, because the invalid paths finish the activity.
				nextBtn.setEnabled(false);
				// 身份证校验
				name = nametext.getText().toString();
				num = numtext.getText().toString();
				try {
					JSONObject body = new JSONObject();
					body.put("idcard", num);
					Context cont = getApplicationContext();
					VerifyStateManager verifyManager = new VerifyStateManager(cont);
					// Sends only the card number, signed with the same MAC key and app id as the
					// two-factor request.
					JSONObject mlkitObj = verifyManager.getSecondVerifyResult(body, interface_appMacKey, interface_appID);
					// The value is discarded, but getString throws if returnCode is missing, which
					// sends the flow to the catch block and on to next().
					mlkitObj.getString("returnCode");
					String mlkitMsg = mlkitObj.getString("returnMessage");
					// A response without valid is a failure whose returnMessage is shown on
					// VerifyStateActivity; with valid, the message field supplies that text
					// instead.
					if (mlkitObj.has("valid")) {
						boolean valid = mlkitObj.getBoolean("valid");
						String message = mlkitObj.getString("message");
						mlkitObj.getInt("mcode");
						if (valid) {
							nextBtn.setEnabled(true);
							next();
						} else {
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(OCRMessageTestActivity.this, VerifyStateActivity.class);
							intent.putExtra("message", message);
							startActivity(intent);
							// 结束当前页面
							finish();
						}
					} else {
						Toast.makeText(getApplicationContext(), mlkitMsg, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(OCRMessageTestActivity.this, VerifyStateActivity.class);
						intent.putExtra("message", mlkitMsg);
						startActivity(intent);
						// 结束当前页面
						finish();
					}
	 			} catch(Exception e){
					e.printStackTrace();
					nextBtn.setEnabled(true);
					next();
				}
    		}
    	});
	}

	private void next() {
		final String address = addresstext.getText().toString();
		String sextxt = sextext.getText().toString();
		// Only the exact text 男 maps to "1"; any other text, including empty, becomes "0".
		String sex = sextxt.equals("男") ? "1" : "0";
		final String nation = nationtext.getText().toString();
		String birth = birthtext.getText().toString();

		if(iszmrz.equals("1")){ //如果是活体认证，连转几个页面
			Intent intent;
			// The cardback resource set to "1" inserts a back-of-card capture step before face
			// liveness; any other value goes straight to FaceLiveActivity.
			if(getApplication().getString(R.string.cardback).equals("1")){//是否需要身份证背面录制
				intent = new Intent(OCRMessageTestActivity.this,IdCardBackgroundActivity.class);
			}else{
				intent = new Intent(OCRMessageTestActivity.this,FaceLiveActivity.class);
			}
			intent.putExtra("name", name);
			intent.putExtra("num", num);
			intent.putExtra("address", address);
			intent.putExtra("sex", sex);
			intent.putExtra("nation",nation);
			intent.putExtra("birth", birth);
			intent.putExtra("cardhead", headimgbase64);
			intent.putExtra("takeimg",takeimg);
			// Sent empty because no back image exists yet at this point.
			intent.putExtra("cardback", "");
			intent.putExtra("ITT_TYPE", type);
			if (type == 2) {
				intent.putExtra("ITT_MODEL", corpInfoModel);
			}
			startActivity(intent);
		} else{  //不是活体认证
			// The network exchange runs off the UI thread, and every UI change goes through
			// handler messages.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Message loadMessage = new Message();
					// Code 4 makes the handler show dialog id 1, the indeterminate progress
					// dialog.
					loadMessage.what=4;
					handler.sendMessage(loadMessage);
					JSONObject data = new JSONObject();
					try {
						data.put("cert_name", name); //姓名
						data.put("cert_no", num); //身份证号
						data.put("verifyModel", "10010"); //二要素验证
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String secretkey="YOUR_DES_KEY";
					try {
						// The payload JSON is URL-encoded and DES-encrypted; macValue is the
						// lowercase HMAC of that ciphertext under interface_appMacKey.
						String deData = DES.encrypt(HttpUtil.json_urlencode(data),secretkey);
						JSONObject params = new JSONObject();
						params.put("data", deData);
						params.put("appId", interface_appID);
						params.put("interfaceCode","0002");
						params.put("codeType", HbTxConfig.codeType);

						//对传值做HmacMD5生成macValue字段的值
						String md5Str = SHA256.getHmacMd5Str(interface_appMacKey, deData).toLowerCase();
						params.put("macValue", md5Str);
						JSONObject datajson = null;
						String reqjson = HttpUtil.json_urlencode(params);
						deCodeData = HttpUtil.httpPost(interface_url_base,reqjson);
						// httpPost signals failure with the strings "1" and "2": "1" becomes code
						// 3 and "2" code 4 via what 2, and both dialogs show the same connection
						// message.
						if(deCodeData.equals("1")){
							loadMessage = new Message();
							loadMessage.what=3;
							handler.sendMessage(loadMessage);
						}else if(deCodeData.equals("2")){
							loadMessage = new Message();
							loadMessage.what=2;
							handler.sendMessage(loadMessage);
						}else{
							JSONObject parametersObj = new JSONObject(deCodeData);
							String macValueStr= parametersObj.getString("macValue");
							String macseDatastr = parametersObj.getString("data");

							//数据解密验证

							String macZy = (SHA256.getHmacMd5Str(interface_appMacKey, macseDatastr)).toLowerCase();  //对返回数据进行签名验证，防止篡改数据
							// This local shadows the field, so the field keeps the raw encrypted
							// response.
							String deCodeData;
							if(macZy.equals(macValueStr)){
								deCodeData = URLDecoder.decode(DES.decrypt(parametersObj.getString("data"), secretkey), "utf-8");
								datajson = new JSONObject(deCodeData);
							}else{
								loadMessage = new Message();
								loadMessage.what=5;
								messagestr="安全性检验失败";
								handler.sendMessage(loadMessage);
							}
							//判断系统是否异常
							String errorcode= datajson.getString("returnCode");
							// Only returnCode "0000" continues to doVerify with returnUrl; any
							// other code shows returnMessage through dialog id 5.
							if(!errorcode.equals("0000")){
								loadMessage = new Message();
								loadMessage.what=5;
								messagestr = datajson.getString("returnMessage");
								handler.sendMessage(loadMessage);
							}else{
								doVerify(datajson.getString("returnUrl")); // 跳转要认证的链接
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}

	}
   
    @SuppressWarnings("unused")
	private String parameterNotEmpty(String name,String num,String address,String nation,String birth,String headimgbase64){
		String err = "";
		String message = "";
		if(name.equals("")){
			err += "用户名";
		}
		if(num.equals("")){
			err += "身份证号";
		}
		if(address.equals("")){
			err += "住址";
		}
		if(nation.equals("")){
			err += "民族";
		}
		if(birth.equals("")){
			err += "出生日期";
		}
		if(headimgbase64.equals("")){
			err += "证件照";
		}
		if(!err.equals("")){
			message = err + "为空，请重新拍摄";
		}
		return message;
	}


	/**
	 * 调用支付宝认证
	 */
	private void doVerify(String alipayUrl) {    	
		// When no app handles the alipays scheme, code 1 asks the user to download it instead.
		if (hasApplication()) {   
			Intent intent = new Intent(Intent.ACTION_VIEW);
			//支付宝H5认证入口
			intent.setData(Uri.parse("alipays://platformapi/startapp?appId=20000067&url="
					+ URLEncoder.encode(alipayUrl)));
			startActivity(intent);
		} else {
			Message loadMessage = new Message();
			loadMessage.what=1;
			handler.sendMessage(loadMessage);
		}
    }

	/**
	 * 支付宝检验是否安装
	 */
    private boolean hasApplication() {
		PackageManager manager = getPackageManager();
		Intent action = new Intent(Intent.ACTION_VIEW);
		action.setData(Uri.parse("alipays://"));
		List<ResolveInfo> list = manager.queryIntentActivities(action, PackageManager.GET_RESOLVED_FILTER);
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}
    
    /**
     * Created with no Looper argument, so it runs messages on the thread that builds the activity;
     * the worker thread relies on this to touch the UI.
     */
    Handler handler =new Handler() {  
    	@Override  
    	public void handleMessage(Message msg) {  
    		// Maps worker codes to dialog ids: 2 to 4, 3 to 3, 4 to 1 and 5 to 5, while 1 builds
    		// the install prompt directly.
    		switch (msg.what) {
    		case 1:
    		    new AlertDialog.Builder(OCRMessageTestActivity.this)  
    			.setMessage("是否下载并安装支付宝完成认证?")  
    			.setPositiveButton("好的", new DialogInterface.OnClickListener() {     public void onClick(DialogInterface dialog, int which) { 
    				Intent intent = new Intent(Intent.ACTION_VIEW);
    				intent.setData(Uri.parse("https://m.alipay.com"));
    				startActivity(intent);
    			}     
    			}) 
    			.setNegativeButton("算了", new DialogInterface.OnClickListener() {      
    				public void onClick(DialogInterface dialog1, int which) {   
    					// Dismisses the progress dialog held in the field, not this prompt, which
    					// the button closes on its own.
    					if(dialog != null){
    		    			dialog.dismiss();
    		    		}
    				}    
    			}) 
    			.show(); 
    			break;
    		case 2:
    			showDialog(4);
    			break;
	    	case 3:
	    		showDialog(3);
				break;
			case 4:
				showDialog(1);
				break;
			case 5:
				showDialog(5);
				break;
    		}
    	}   
    };
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any progress dialog still showing is closed before the requested dialog is built.
		if(dialog!=null){
			dialog.dismiss();
		}
		// showDialog caches each dialog by id, so this method runs only on the first request of an
		// id, and id 5 takes messagestr only when it is first built.
		switch (id) {
		case 1:
			if(dialog!=null){
				dialog.dismiss();
			}
			dialog = new ProgressDialog(this);
			dialog.setTitle("请稍候");  
			dialog.setIndeterminate(true);
			dialog.setMessage("认证中，请稍候。。。");  
			dialog.setCancelable(true);//按返回键可取消对话框
			return dialog;
		case 2:
			if(dialog!=null){
	    		dialog.dismiss();
	    	}
			builder = new AlertDialog.Builder(this);
			builder.setMessage("请求超时，请重新认证");
			builder.setTitle("错误信息");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {  
					// The alert closes itself on button press; this call clears the progress
					// dialog still stored in the field.
					OCRMessageTestActivity.this.dialog.dismiss();
				}  
			});
			return builder.create();
		case 3:
		case 4:
			/**
			 * 与服务器连接有问题
			 * */
			if(dialog!=null){
	    		dialog.dismiss();
	    	}
			builder = new AlertDialog.Builder(this);
			builder.setMessage("连接不到服务器，请检查网络或者联系服务商");
			builder.setTitle("错误信息");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OCRMessageTestActivity.this.dialog.dismiss();
				}
			});
			return builder.create();
		case 5:
			if(dialog!=null){
	    		dialog.dismiss();
	    	}
			builder = new AlertDialog.Builder(this);
			builder.setMessage(messagestr);
			builder.setTitle("友情提示");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OCRMessageTestActivity.this.dialog.dismiss();
				}
			});
			return builder.create();
		default:
			break;
		}
		return null;
	}
	@Override  
	protected void onResume() {  
		super.onResume();  
		// Clears a progress dialog left open, e.g. when returning from the liveness screens or the
		// browser.
		if(dialog != null){
			dialog.dismiss();
		}
	}
}
