/*
 * Gets a service number, asks the server which pending operation belongs to it, checks that the
 * current user may perform it, and opens the matching screen for signing, sealing, encryption,
 * decryption or identity verification. initData copies the launching intent's extras into fields
 * and then either starts the QR scanner or goes straight to the request. onActivityResult pulls
 * the service number out of the scan and calls getData. getData fills opType, appName and the
 * payload fields from the response before calling a launcher method, because each launcher builds
 * its intent from those fields. The activity finishes itself after any server response it handles.
 */
package com.wk.mobilesignaar.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.activity.CaptureActivity;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.bean.GetUnSignBean;
import com.wk.mobilesignaar.bean.ServiceNoBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.SendRequest;

import java.io.Serializable;

import org2.bouncycastle.util.encoders.Base64;

/**
 * 二维码业务编号解析----只针对项目内二维码，判断具体操作
 */
public class ToScanActivity extends BaseActivity{
    /**
     * Request code that lets onActivityResult tell the scanner's result apart from other results.
     */
    private static int QR_SCAN_CODE = 0xA1;
    private String passCode = "";//证书口令
    private String commonCert = "";
    private String userId = ""; //用户标识符
    private String serviceNo = ""; //业务单号
    private String userType = "0"; //用户类型
    /**
     * Stays -1 until a successful response sets it. Every launcher runs after that, so the screen
     * it opens always receives the server's value.
     */
    private int opType = -1; //操作类型
    private String appName = "";
    private String originalB64 = ""; //原文的base64字符串
    private String pdfJson = ""; //pdf信息
    private String mCardId = ""; //用户身份证号
    private String userName = ""; //用户姓名
    private String userIdentity = "" ;//用户是否实名 0:未实名
    /**
     * Not read here; it is only passed on to the seal screen.
     */
    private Serializable authSealSNSet; // 授权盖章印章SN码列表
    private String signCertB64 = "";
    private String sealImgB64Array = "";

    @Override
    public int intiLayout() {
        return R.layout.activity_to_scan;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {
        passCode = getIntent().getStringExtra("passCode");
        commonCert = getIntent().getStringExtra("commonCert");
        userId = getIntent().getStringExtra("userId");
        serviceNo = getIntent().getStringExtra("serviceNo");
        authSealSNSet = getIntent().getSerializableExtra("authSealSNSet");
        userType = getIntent().getStringExtra("userType");
        mCardId = getIntent().getStringExtra("cardId");
        userName = getIntent().getStringExtra("userName");
        userIdentity = getIntent().getStringExtra("userIdentity");
        // Without a passCode the screen closes at once. With one, a serviceNo supplied by the
        // caller skips the scanner; otherwise the number must come from a QR scan.
        if (!TextUtils.isEmpty(passCode)){
            if (TextUtils.isEmpty(serviceNo)){
                startActivityForResult(new Intent(this,CaptureActivity.class),QR_SCAN_CODE);
            }else {
                getData();
            }
        }else {
            Toast.makeText(this,"passCode为空",Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("wk","requestCode=="+requestCode);
        // With no result intent there is nothing to parse, so the screen closes without any
        // request.
        if (data == null){
            finish();
            return;
        }
        if (requestCode == QR_SCAN_CODE){
            String scanResult = data.getExtras().getString("qr_scan_result");
            Log.e("wk","scanResult=="+scanResult);
            try {
                // Two QR formats are accepted. Text starting with the configured head keeps only
                // what follows it: with a four-character head, the head plus "123" yields "123".
                if (!TextUtils.isEmpty(scanResult) && scanResult.startsWith(getString(R.string.qrcode_head))){
                    serviceNo = scanResult.substring(getString(R.string.qrcode_head).length());
                }else {
                    // Any other scan is read as Base64-encoded JSON carrying a serviceNo field.
                    // Bad Base64 or bad JSON throws, which lands in the catch below and closes the
                    // screen.
                    String serviceNoJson = new String(Base64.decode(scanResult));
                    Log.e("wk","serviceNoJson=="+serviceNoJson);
                    ServiceNoBean mBean = JSON.parseObject(serviceNoJson,ServiceNoBean.class);
                    serviceNo = mBean.getServiceNo();
                }
                // The server request is made only for a non-empty number.
                if (!TextUtils.isEmpty(serviceNo)){
                    getData();
                }else {
                    Toast.makeText(this,"业务编号为空",Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
                Log.e("wkException",e.toString());
                Toast.makeText(this,"二维码无效",Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Sends passCode and serviceNo to the server. The response's opType picks the branch, and each
     * branch stores the fields its launcher needs before calling it.
     */
    private void getData(){
        SendRequest.getSignResult(getApplicationContext(), passCode, serviceNo, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess",response);
                // An HTML page in place of JSON counts as no usable data, so the screen closes
                // before parsing.
                if (response.contains("<html>")){
                    Toast.makeText(ToScanActivity.this,"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                GetUnSignBean mBean = JSON.parseObject(response,GetUnSignBean.class);
                // Status 0 means the response carries an operation. Any other status only shows
                // the server's message.
                if (mBean.getStatus() == 0){
                    opType = mBean.getData().getOpType();
                    appName = mBean.getData().getAppName();
                    // Every operation except 14 needs a user who has already passed identity
                    // verification ("0" means not verified). Operation 14 itself is offered only
                    // to unverified users.
                    if (opType!=14 && userIdentity.equals("0")){
                        Toast.makeText(ToScanActivity.this,"请先实名认证",Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    if (opType == 0 || opType == 15){//签名
                        originalB64 = mBean.getData().getOriginalB64();
                        sign();
                    }else if (opType == 1){
                        // The operation is allowed only when the server's userId equals the local
                        // one or is the literal "everybody".
                        if (userId.equals(mBean.getData().getUserId()) || "everybody".equals(mBean.getData().getUserId())){
                            originalB64 = mBean.getData().getOriginalB64();
                            sign();
                        }else {
                            Toast.makeText(ToScanActivity.this,"用户错误，没有权限进行该操作!",Toast.LENGTH_LONG).show();
                        }
                    }else if (opType == 2 || opType == 9 || opType == 16){
                        // SEAL_VERIFY为"0"时不校验用户
                        if (getString(R.string.SEAL_VERIFY).equals("0") || userId.equals(mBean.getData().getUserId()) || "everybody".equals(mBean.getData().getUserId())){
                            // pdfJson is stored only on the allowed path, because seal() forwards
                            // it.
                            pdfJson = mBean.getData().getPdfJson();
                            seal();
                        }else {
                            Toast.makeText(ToScanActivity.this,"用户错误，没有权限进行该操作!",Toast.LENGTH_LONG).show();
                        }

                    }else if (opType == 6){
                        originalB64 = mBean.getData().getOriginalB64();
                        sign();
                    }else if (opType == 10){//身份证签名
                        originalB64 = mBean.getData().getOriginalB64();

                        // The card number is read from the raw "data" object, not from the bean.
                        // Signing goes ahead only when the local card id is non-empty and equal to
                        // it. A missing key is refused the same way as a mismatch.
                        String data = JSON.parseObject(response).getString("data");
                        JSONObject dataObject = JSON.parseObject(data);
                        if (dataObject.containsKey("cardId")){
                            String cardId = (String) dataObject.get("cardId");
                            if (!TextUtils.isEmpty(mCardId) && mCardId.equals(cardId)){
                                sign();
                            }else {
                                Toast.makeText(getApplicationContext(), "用户错误，没有权限进行该操作!", Toast.LENGTH_LONG).show();
                            }
                        }else {
                            Toast.makeText(getApplicationContext(), "用户错误，没有权限进行该操作!", Toast.LENGTH_LONG).show();
                        }
                    }else if (opType == 12){//加密
                        if (userId.equals(mBean.getData().getUserId()) || "everybody".equals(mBean.getData().getUserId())){
                            encrypt();
                        }else {
                            Toast.makeText(ToScanActivity.this,"用户错误，没有权限进行该操作!",Toast.LENGTH_LONG).show();
                        }
                    }else if (opType == 13){//解密
                        if (userId.equals(mBean.getData().getUserId()) || "everybody".equals(mBean.getData().getUserId())){
                            decrypt();
                        }else {
                            Toast.makeText(ToScanActivity.this,"用户错误，没有权限进行该操作!",Toast.LENGTH_LONG).show();
                        }
                    }else if (opType == 14){//实名认证
                        // Identity verification is started only for a user whose flag is "0". The
                        // certificate and seal images it needs come from this response.
                        if (userIdentity.equals("0")){
                            signCertB64 = mBean.getData().getSignCert();
                            sealImgB64Array = mBean.getData().getSealImgB64Array();
                            identity();
                        }else {
                            Toast.makeText(ToScanActivity.this,"已实名认证",Toast.LENGTH_LONG).show();
                        }
                    }
                }else {
                    // Prefixing an empty string keeps a null message from breaking the toast call.
                    Toast.makeText(ToScanActivity.this,""+mBean.getMsg(),Toast.LENGTH_LONG).show();
                }
                // Reached after every branch, including refusals, so this screen never stays
                // behind the screen it opened.
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                // Unlike the success path, a network failure leaves the activity open after the
                // toast.
                Log.e("wkFailure",e.toString());
                Toast.makeText(ToScanActivity.this,"请检查网络",Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used for opTypes 0, 1, 6, 10 and 15. Forwards the original text as Base64 along with opType,
     * so the sign screen can tell these cases apart.
     */
    private void sign(){
        startActivity(new Intent(ToScanActivity.this,SignActivity.class)
                .putExtra("passCode",passCode).putExtra("commonCert",commonCert).putExtra("serviceNo",serviceNo)
                .putExtra("opType",opType).putExtra("appName",appName).putExtra("originalB64",originalB64));

    }

    /**
     * Used for opTypes 2, 9 and 16. This is the only launcher that passes the user's id, user type
     * and the authorized seal list.
     */
    private void seal(){
        startActivity(new Intent(ToScanActivity.this,SealActivity.class)
                .putExtra("passCode",passCode).putExtra("commonCert",commonCert).putExtra("serviceNo",serviceNo)
                .putExtra("pdfJson",pdfJson).putExtra("authSealSNSet",authSealSNSet)
                .putExtra("userType",userType).putExtra("userId",userId).putExtra("opType",opType));
    }

    /**
     * Passes only credentials, serviceNo and appName. No payload from the response is forwarded.
     */
    private void encrypt(){
        startActivity(new Intent(ToScanActivity.this,EncryptActivity.class)
                .putExtra("passCode",passCode).putExtra("commonCert",commonCert).putExtra("serviceNo",serviceNo)
                .putExtra("appName",appName));
    }

    /**
     * Carries the same extras as encrypt(), but opens the decryption screen.
     */
    private void decrypt(){
        startActivity(new Intent(ToScanActivity.this,DecryptActivity.class)
                .putExtra("passCode",passCode).putExtra("commonCert",commonCert).putExtra("serviceNo",serviceNo)
                .putExtra("appName",appName));
    }

    /**
     * This is the only launcher that leaves out commonCert. In its place it passes the user's
     * name, user type and the signing certificate and seal images taken from the response.
     */
    private void identity(){//实名认证
        startActivity(new Intent(ToScanActivity.this,IdentityActivity.class)
                .putExtra("passCode",passCode).putExtra("serviceNo",serviceNo).putExtra("appName",appName)
                .putExtra("userName",userName).putExtra("userType",userType).putExtra("signCertB64",signCertB64)
                .putExtra("sealImgB64Array",sealImgB64Array));
    }
}
