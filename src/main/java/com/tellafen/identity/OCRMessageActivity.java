/*
 * Shows the ID card fields that OCR read on the previous screen and lets the user confirm them.
 * The confirm tap checks the ID number through VerifyStateManager before continuing. When
 * idcardPic is "2", onCreate at once starts a back-side capture, using either the Baidu OCR camera
 * or the module's own CameraActivity, and onActivityResult keeps the resulting image path or
 * finishes the screen. next() branches on the verification mode copied from TxSDKActivity: mode
 * "1" forwards every field to the next local screen, while any other mode runs a worker thread
 * that posts a DES-encrypted, MAC-signed request and, on success, opens Alipay with the returned
 * URL. The worker thread reports progress and errors only by sending numbered messages to handler,
 * which shows dialogs built in onCreateDialog.
 */
package com.tellafen.identity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.Interface.VerifyStateManager;
import com.tellafen.identity.cam.camera.CameraActivity;
import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.BitmapManager;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 显示身份证 OCR 识别信息
 */
public class OCRMessageActivity extends BaseActivity {
    /**
     * Holder name and ID number; the next-button click overwrites both from the text views, so
     * next() always sends what is on screen at that moment.
     */
    private String name;
    private String num;
    private TextView nametext = null;
    private TextView numtext = null;
    private TextView addresstext = null;
    private TextView sextext = null;
    private TextView nationtext = null;
    private TextView birthtext = null;
    private ImageView headimage = null;
    private Button returnBtn = null;
    private Button nextBtn = null;
    /**
     * Base64 portrait and front photo reference received from the launching intent; both are
     * forwarded unchanged by next().
     */
    private String headimgbase64;
    private String takeimg;
    /**
     * Text for dialog 5; the worker thread assigns it before sending message 5.
     */
    private String messagestr = "";
    /**
     * The base URL comes from a string resource, while the app ID and MAC key are copied from
     * TxSDKActivity statics in onCreate and used to sign requests and check responses.
     */
    private String interface_url_base = "";
    private String interface_appID = "";
    private String interface_appMacKey = "";
    /**
     * Raw response body of the server call; "1" and "2" are handled as failure codes, and anything
     * else is parsed as JSON.
     */
    private String deCodeData = null;
    AlertDialog.Builder builder = null;
    /**
     * Progress dialog created for dialog id 1; the alert buttons, the Alipay decline button and
     * onResume dismiss it.
     */
    ProgressDialog dialog = null;
    private int type;// 1：个人，2：企业
    /**
     * Read only when type is 2 and forwarded to the next screen only in that case.
     */
    private CorpInfoModel corpInfoModel;
    /**
     * Both are handed back to TxSDKActivity by the return button; idcardPic equal to "2" also
     * triggers the back-side capture in onCreate.
     */
    private String idcardPic;
    private String hideConfirm;
    /**
     * Created lazily by showProgress and reused on later calls.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Marks results coming from the Baidu OCR camera in onActivityResult.
     */
    private static final int REQUEST_CODE_CAMERA = 1999;
    /**
     * takeimgBack is the accepted back-side image path and may stay null when no capture ran;
     * takeimgBacktemp is the path chosen before launching the Baidu camera and is copied into
     * takeimgBack only when that camera reports a back-side result.
     */
    private String takeimgBack;
    private String takeimgBacktemp;
    /**
     * Verification mode from TxSDKActivity.rzleixing; it must not be null, because onCreate and
     * next() call equals on it. "1" selects the local path in next(), and any other value selects
     * the server path.
     */
    private String iszmrz;
    private boolean bd = false;//是否调用百度OCR

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_message);
        interface_url_base = getResources().getString(R.string.interface_url_base);
        // Mode and credentials are read from static fields, so TxSDKActivity must have filled them
        // before this screen starts.
        iszmrz = TxSDKActivity.rzleixing;
        interface_appID = TxSDKActivity.interface_appID;
        interface_appMacKey = TxSDKActivity.interface_appMacKey;
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, which behaves like the personal case because
        // only 2 is checked.
        type = intent.getIntExtra("ITT_TYPE", 0);
        if (type == 2) {
            corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        }
        // The getString calls below need the extras bundle to exist; a launch without extras would
        // throw here.
        Bundle bundle = intent.getExtras();
        name = bundle.getString("name");
        num = bundle.getString("num");
        String address = bundle.getString("address");
        String sex = bundle.getString("sex");
        String nation = bundle.getString("nation");
        String birth = bundle.getString("birth");
        //将字符串转换为 Bitmap 对象
        Bitmap cardhead = BitmapManager.base64ToBitmap(bundle.getString("cardhead"));
        headimgbase64 = bundle.getString("cardhead");
        takeimg = bundle.getString("takeimg");
        idcardPic = bundle.getString("idcardPic");
        hideConfirm = intent.getStringExtra("hideConfirm");
        bd =intent.getBooleanExtra("bd",false);

        nametext = (TextView) findViewById(R.id.peoplename);
        numtext = (TextView) findViewById(R.id.peoplecardnum);
        addresstext = (TextView) findViewById(R.id.address);
        sextext = (TextView) findViewById(R.id.sex);
        nationtext = (TextView) findViewById(R.id.nation);
        birthtext = (TextView) findViewById(R.id.birth);
        headimage = (ImageView) findViewById(R.id.peopleheadimg);

        nametext.setText(name);
        numtext.setText(num);
        addresstext.setText(address);
        nationtext.setText(nation);
        sextext.setText(sex);
        birthtext.setText(birth);
        // When base64ToBitmap yields null, the image view keeps its layout default instead of
        // being cleared.
        if (cardhead != null) {
            headimage.setImageBitmap(cardhead);
        }

        returnBtn = (Button) findViewById(R.id.return_firsh);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh TxSDKActivity with the original capture options and phone number,
                // without finishing this screen.
                Intent intent = new Intent(OCRMessageActivity.this, TxSDKActivity.class);
                intent.putExtra("idcardPic", idcardPic);
                intent.putExtra("hideConfirm", hideConfirm);
                intent.putExtra("telno", TxSDKActivity.telno);
                intent.putExtra("bd",bd);
                startActivity(intent);
            }
        });
        nextBtn = (Button) findViewById(R.id.next_message);
        // Only the relabelling depends on the mode here; the branching happens in next().
        if (iszmrz.equals("1")) {
            nextBtn.setText("下一步");
        }
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block repeated taps during verification; it is re-enabled on a valid
                // result or an exception, and an invalid result finishes the screen instead.
                nextBtn.setEnabled(false);
                name = nametext.getText().toString();
                num = numtext.getText().toString();
                //判断数据正确性返回实名方式
                try {
                    // The verification request carries only the ID number; the name is not checked
                    // at this step.
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("idcard",num);
                    VerifyStateManager secondVerifyManager = new VerifyStateManager(getApplicationContext());
                    JSONObject secondVerifyResult = secondVerifyManager.getSecondVerifyResult(jsonObject, interface_appMacKey, interface_appID);

                    // The result is unused, but getString throws JSONException when the key is
                    // missing, so a reply without returnCode, returnMessage or, further down,
                    // mcode lands in the catch block.
                    secondVerifyResult.getString("returnCode");
                    String result_returnMessage = secondVerifyResult.getString("returnMessage");

                    if (secondVerifyResult.has("valid")){//具备此结果表示接口正常响应
                        boolean result_valid = secondVerifyResult.getBoolean("valid");
                        String result_messsage = secondVerifyResult.getString("message");
                        secondVerifyResult.getInt("mcode");
                        // Example: valid=true calls next(); valid=false toasts the server message,
                        // opens VerifyStateActivity with it and finishes this screen.
                        if (result_valid){
                            nextBtn.setEnabled(true);
                            next();
                        }else {
                            Toast.makeText(getApplicationContext(), result_messsage, Toast.LENGTH_SHORT).show();
                            Intent intent1=new Intent(OCRMessageActivity.this,VerifyStateActivity.class);
                            intent1.putExtra("message",result_messsage);
                            startActivity(intent1);
                            finish();
                        }
                    }else {
                        Toast.makeText(getApplicationContext(), result_returnMessage, Toast.LENGTH_SHORT).show();
                        Intent intent1=new Intent(OCRMessageActivity.this,VerifyStateActivity.class);
                        intent1.putExtra("message",result_returnMessage);
                        startActivity(intent1);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    nextBtn.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "连接不到服务器，请检查网络或者联系服务商", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //身份证正面返回界面，启动反面拍摄
        if (savedInstanceState == null && !TextUtils.isEmpty(idcardPic) && "2".equals(idcardPic)) {
            // The surrounding check uses savedInstanceState == null so that a recreated activity
            // does not launch the camera a second time; bd picks the Baidu OCR camera, otherwise
            // the module camera is started with 2.
            if(bd) {
                startBaiduOCR();
            }else {
                CameraActivity.toCameraActivity(this, 2);
            }
        }
    }

    /**
     * Builds a timestamped output path such as
     * <external>/quasadex/identity/<millis>idcardBack.jpg, makes sure the folder exists, and
     * launches the Baidu camera for the back side with REQUEST_CODE_CAMERA, so that
     * onActivityResult can accept the file.
     */
    private void startBaiduOCR(){
        /*****************************************百度OCR拍摄证件反面**************************************/
        String dirFirstFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quasadex/identity";
        final File dirFirstFolder1 = new File(dirFirstFolder);
        if (!dirFirstFolder1.exists()) {//如果该文件夹不存在，则进行创建
            dirFirstFolder1.mkdirs();
        }
        // Kept in a field because the camera writes to this path, while its result reports only
        // the content type.
        takeimgBacktemp = dirFirstFolder + "/" + System.currentTimeMillis() + "idcardBack.jpg";
        Intent intent = new Intent(OCRMessageActivity.this, com.baidu.ocr.ui.camera.CameraActivity.class);
        //保存图片路径
        intent.putExtra("outputFilePath", takeimgBacktemp);
        //配置是否启用本地算法扫描证件
        intent.putExtra("nativeEnable",
                true);
        //配置是否启用原生手动拍照
        boolean nativeManual = false;
        // Manual native capture is enabled only when the identity_ocr_auto resource is exactly
        // "1"; any other value leaves it off.
        String manualStr = getString(R.string.identity_ocr_auto);
        if("1".equals(manualStr)){
            nativeManual = true;
        }
        intent.putExtra("nativeEnableManual",
                nativeManual);
        intent.putExtra("contentType", "IDCardBack");
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
        /*******************************end*****************************/
    }


    //进度框展示
    private void showProgress(String title, String message, int theme) {
        // The dialog is built once, so theme only matters on the first call; later calls reuse it
        // and only update the title and message, and an empty title leaves the previous title in
        // place.
        if (mProgressDialog == null) {
            if (theme > 0) {
                mProgressDialog = new ProgressDialog(this, theme);
            } else {
                mProgressDialog = new ProgressDialog(this);
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
        }
        if (!TextUtils.isEmpty(title)) {
            mProgressDialog.setTitle(title);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * Does nothing when showProgress has never run.
     */
    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * 返回上一页面是否是身份证背面
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two callers report here: the module camera with request 17 and result 18, and the Baidu
        // camera with REQUEST_CODE_CAMERA. Every unusable result finishes the screen, because it
        // cannot continue without a back-side image.
        String path;
        // Result 18 with a non-empty path is accepted; an empty path, or request 17 with any other
        // result code, finishes.
        if (requestCode == 17 && resultCode == 18) {
            path = CameraActivity.getImagePath(data);
            if (!TextUtils.isEmpty(path)) {
                takeimgBack = path;
            } else {
                Toast.makeText(getApplicationContext(), "请拍摄身份证照片", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        if (requestCode == 17 && resultCode != 18) {
            Toast.makeText(getApplicationContext(), "请拍摄身份证照片", Toast.LENGTH_SHORT).show();
            finish();
        }
        //百度OCR拍摄回调
        if (requestCode == REQUEST_CODE_CAMERA) {
            // The Baidu result code is not checked. Missing data, a missing content type or a
            // front-side type each finish; only IDCardBack accepts the path prepared in
            // startBaiduOCR.
            if (data != null) {
                String contentType = data.getStringExtra("contentType");
                if (!TextUtils.isEmpty(contentType)) {
                    if ("IDCardFront".equals(contentType)) {
                        Toast.makeText(getApplicationContext(), "请拍摄身份证照片", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if ("IDCardBack".equals(contentType)) {
                        takeimgBack = takeimgBacktemp;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请拍摄身份证照片", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(), "请拍摄身份证照片", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


    /**
     * 认证成功，控制跳转界面
     */
    private void next() {
        String address = addresstext.getText().toString();
        String sextemp = sextext.getText().toString();
        // Sex is sent as a code: "男" maps to "1", and every other text, including an empty one,
        // maps to "0".
        String sex = "0";
        if (sextemp.equals("男")) {
            sex = "1";
        } else {
            sex = "0";
        }
        String nation = nationtext.getText().toString();
        String birth = birthtext.getText().toString();
        if (iszmrz.equals("1")) {//自研
            Intent intent;
            // The cardback resource set to "1" routes to IdCardBackgroundActivity, otherwise to
            // FaceLiveActivity; both receive the same extras.
            if (getApplication().getString(R.string.cardback).equals("1")){
                intent = new Intent(OCRMessageActivity.this,IdCardBackgroundActivity.class);
            }else {
                intent = new Intent(OCRMessageActivity.this,FaceLiveActivity.class);
            }
            intent.putExtra("name", name);
            intent.putExtra("num", num);
            intent.putExtra("address", address);
            intent.putExtra("sex", sex);
            intent.putExtra("nation", nation);
            intent.putExtra("birth", birth);
            intent.putExtra("cardhead", headimgbase64);
            intent.putExtra("takeimg", takeimg);
            intent.putExtra("takeimgBack", takeimgBack);
            intent.putExtra("cardback", "");
            intent.putExtra("ITT_TYPE", type);
            if (type == 2) {
                intent.putExtra("ITT_MODEL", corpInfoModel);
            }
            startActivity(intent);
        } else { // 服务器
            // The server call runs off the UI thread, so every UI change in it goes through
            // handler messages.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //显示进度框
                    Message message = new Message();
                    // Message 4 makes handler show dialog 1, the cancelable progress dialog.
                    message.what = 4;
                    handler.sendMessage(message);
                    JSONObject dataJson = new JSONObject();
                    try {
                        dataJson.put("cert_name", name);
                        dataJson.put("cert_no", num);
                        dataJson.put("verifyModel", "10010");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String secretkey = "DES_SECRET_KEY_PLACEHOLDER";
                    try {
                        // The URL-encoded payload is DES-encrypted with secretkey, and the MAC is
                        // computed over the encrypted string, not the plain JSON.
                        String data = DES.encrypt(HttpUtil.json_urlencode(dataJson), secretkey);
                        JSONObject content = new JSONObject();
                        content.put("data", data);
                        content.put("appId", interface_appID);
                        content.put("interfaceCode", "0002");
                        content.put("codeType", HbTxConfig.codeType);
                        // Lowercased so that it matches the lowercase recomputation the response
                        // check uses.
                        String macValue = SHA256.getHmacMd5Str(interface_appMacKey, data).toLowerCase();
                        content.put("macValue", macValue);
                        String reqjson = HttpUtil.json_urlencode(content);
                        deCodeData = HttpUtil.httpPost(interface_url_base, reqjson);

                        // Body "1" sends message 3 and body "2" sends message 2; handler maps
                        // these to dialogs 3 and 4, which show the same connection error text.
                        if (deCodeData.equals("1")) {
                            Message message2 = new Message();
                            message2.what = 3;
                            handler.sendMessage(message2);
                        } else if (deCodeData.equals("2")) {
                            Message message2 = new Message();
                            message2.what = 2;
                            handler.sendMessage(message2);
                        } else {
                            JSONObject datajson = null;
                            //返回deCodeData是纯json
                            JSONObject returncontent = new JSONObject(deCodeData);
                            String returnmacValue = returncontent.getString("macValue");
                            String returnZy = SHA256.getHmacMd5Str(interface_appMacKey, returncontent.getString("data")).toLowerCase();
                            // The response data is used only when the MAC recomputed over its data
                            // field equals the returned macValue; it is then DES-decrypted and
                            // URL-decoded as UTF-8 before parsing.
                            if (returnZy.equals(returnmacValue)) {
                                String deCodeData1 = URLDecoder.decode(DES.decrypt(returncontent.getString("data"), secretkey), "utf-8");
                                datajson = new JSONObject(deCodeData1);

                            } else {
                                Message message2 = new Message();
                                message2.what = 5;
                                messagestr = "安全性检验失败";
                                handler.sendMessage(message2);
                            }
                            // Return code "0000" counts as success and hands returnUrl to
                            // doVerify; any other code shows returnMessage through dialog 5.
                            if (!datajson.getString("returnCode").equals("0000")) {
                                Message message2 = new Message();
                                message2.what = 5;
                                messagestr = datajson.getString("returnMessage");
                                handler.sendMessage(message2);
                            } else {
                                doVerify(datajson.getString("returnUrl"));
                            }
                        }
                    } catch (Exception e) {
                        // Failures here are only printed, so the progress dialog remains until the
                        // user cancels it or onResume dismisses it.
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } // else end
    }

    //检查
    private String parameterNotEmpty(String name, String num, String address, String nation, String birth, String headimgbase64) {
        String result = "";
        if (name.equals("")) {
            result = result + "用户名";
        }
        if (num.equals("")) {
            result = result + "身份证号";
        }
        if (address.equals("")) {
            result = result + "住址";
        }
        if (nation.equals("")) {
            result = result + "民族";
        }
        if (birth.equals("")) {
            result = result + "出生日期";
        }
        if (headimgbase64.equals("")) {
            result = result + "证件照";
        }
        if (!result.equals("")) {
            result = result + "为空，请重新拍摄";
        }
        return result;
    }

    /**
     * 拼装 URL，启动支付宝实名认证
     *
     * @param returnUrl 在子线程中调用的HTTP获取数据
     */
    private void doVerify(String returnUrl) {
        // Called from the worker thread. The return URL is URL-encoded into an alipays scheme link
        // with a fixed appId parameter; when no app handles that scheme, message 1 asks the user
        // to install it.
        if (hasApplication()) {//启动支付宝
            Intent action = new Intent(Intent.ACTION_VIEW);
            action.setData(Uri.parse("alipays://platformapi/startapp?" +
                    "appId=20000067&url=" + URLEncoder.encode(returnUrl)));
            startActivity(action);
        } else { // 未安装支付宝
            Message message2 = new Message();
            message2.what = 1;
            handler.sendMessage(message2);
        }
    }

    //判断是否安装了支付宝
    private boolean hasApplication() {
        // Alipay counts as installed when at least one activity resolves a VIEW intent for the
        // bare alipays scheme.
        PackageManager manager = getPackageManager();
        Intent action = new Intent(Intent.ACTION_VIEW);
        action.setData(Uri.parse("alipays://"));
        List list = manager.queryIntentActivities(action,
                PackageManager.GET_RESOLVED_FILTER);
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }


    // 创建对话框
    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity.showDialog calls this only the first time an id is shown and reuses the
        // returned dialog afterwards; ids without a case return null.
        if (dialog != null) {
            dialog.dismiss();
        }
        switch (id) {
            case 1:
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = new ProgressDialog(this);
                dialog.setTitle("请稍候");
                dialog.setIndeterminate(true);
                dialog.setMessage("认证中，请稍候。。。");
                dialog.setCancelable(true);
                return dialog;

            case 2:
                if (dialog != null) {
                    dialog.dismiss();
                }
                builder = new AlertDialog.Builder(this);
                builder.setMessage("请求超时，请重新认证");
                builder.setTitle("错误信息");
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The alert closes itself on its button, so the handler only
                                // dismisses the progress dialog stored in the field.
                                OCRMessageActivity.this.dialog.dismiss();
                            }
                        });
                return builder.create();

            case 3:
            case 4:
                if (dialog != null) {
                    dialog.dismiss();
                }
                builder = new AlertDialog.Builder(this);
                builder.setMessage("连接不到服务器，请检查网络或者联系服务商");
                builder.setTitle("错误信息");
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                OCRMessageActivity.this.dialog.dismiss();
                            }
                        });

                return builder.create();


            case 5:
                if (dialog != null) {
                    dialog.dismiss();
                }
                builder = new AlertDialog.Builder(this);
                builder.setMessage(messagestr);
                builder.setTitle("友情提示");
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                OCRMessageActivity.this.dialog.dismiss();
                            }
                        });

                return builder.create();
        }
        return null;
    }

    /**
     * Created while the activity is constructed on the main thread, so messages from the worker
     * thread are handled on the UI thread. Message 1 asks to install Alipay, 2 shows dialog 4, 3
     * shows dialog 3, 4 shows the progress dialog 1, and 5 shows dialog 5.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    //未安装支付宝时提示下载
                    new AlertDialog.Builder(OCRMessageActivity.this)
                            .setMessage("是否下载并安装支付宝完成认证?")
                            .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the download page in whatever app handles the VIEW
                                    // intent.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://m.alipay.com"));
                                    startActivity(intent);
                                }
                            }).setNegativeButton("算了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining only closes the progress dialog; the screen stays open.
                            if (OCRMessageActivity.this.dialog != null) {
                                OCRMessageActivity.this.dialog.dismiss();
                            }
                        }
                    }).show();

                    break;
                case 2:
                    showDialog(4);// 超时

                    break;
                case 3:
                    showDialog(3);

                    break;
                case 4:
                    showDialog(1);//显示认证中，请稍候

                    break;
                case 5:
                    showDialog(5);
                    break;
            }
        }


    }; // handler

    @Override
    protected void onResume() {
        super.onResume();

        // Clears a leftover progress dialog when the user comes back, for example after the Alipay
        // step.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
} // class
