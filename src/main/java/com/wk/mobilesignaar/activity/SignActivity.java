/*
 * Confirms and performs a signature with a locally held certificate for a request passed in by
 * intent, then sends the result to the server. initData reads the request extras, picks the
 * signing certificate whose subject item matches commonCert and labels the screen by opType; if
 * nothing matches, the screen closes at once. The confirm button calls sign, which opens and logs
 * in to the certificate's device, signs the Base64-decoded original data and posts the Base64
 * signature through SendRequest.qrCodeSign. Every completed request closes the screen, except a
 * reply containing "<html>".
 */
package com.wk.mobilesignaar.activity;

import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tellafen.crypto.Cert;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.bean.MainBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.utils.CertUtil;

import java.util.ArrayList;
import java.util.List;

import org2.bouncycastle.util.encoders.Base64;

public class SignActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvAppName;
    private TextView tvConfirm;
    /**
     * Certificate chosen in initData; null means no match, in which case initData finishes the
     * screen.
     */
    private Cert signCert;
    private String passCode = "";
    private String commonCert = "";
    private String serviceNo = "";
    private String appName = "";
    /**
     * Base64 of the data to sign; for opType 10 it holds a comma-separated list of such values.
     */
    private String originalB64 = "";
    private String pdfJson = "";
    /**
     * Stays -1 when the extra is missing; that value matches no label branch and takes the
     * single-signature path in sign().
     */
    private int opType = -1;

    @Override
    public int intiLayout() {
        return R.layout.activity_sign;
    }

    @Override
    public void initView() {
        tvAppName = (TextView) findViewById(R.id.tv_sign_app_name);
        tvConfirm = (TextView) findViewById(R.id.tv_sign_confirm);
        tvConfirm.setOnClickListener(this);
    }

    @Override
    public void initData() {
        passCode = getIntent().getStringExtra("passCode");
        commonCert = getIntent().getStringExtra("commonCert");
        serviceNo = getIntent().getStringExtra("serviceNo");
        opType = getIntent().getIntExtra("opType",-1);
        appName = getIntent().getStringExtra("appName");
        originalB64 = getIntent().getStringExtra("originalB64");
        try {
            List<Cert> allSignCertList = new ArrayList<>();
            // The provider is reset before its sign certificates are counted and read by index.
            CertUtil.getProviderManager(this).reset();
            int certCount = CertUtil.getProviderManager(this).getSignCertCount();
            for (int i = 0; i < certCount; i++) {
                allSignCertList.add(CertUtil.getProviderManager(this).getSignCert(i));
            }
            for (int i = 0; i < allSignCertList.size(); i++) {
                // If commonCert is null this call throws, and like any provider error it is only
                // logged, leaving signCert null. When several certificates match, the last one is
                // kept.
                if (commonCert.equals(allSignCertList.get(i).getSubjectItem(7, 0))) {
                    signCert = allSignCertList.get(i);
                }
            }
        }catch (Exception e){
            Log.e("wkException",e.toString());
        }
        if (signCert == null) {
            Toast.makeText(this, "证书不存在", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // 0 is login, 1 and 10 are signing, 6 is registration and 15 is seal revocation; any
            // other value keeps the layout's default text.
            if(opType==0) {
                tvAppName.setText(appName+"登录确认");
            }
            else if(opType==1) {
                tvAppName.setText(appName+"签名确认");
            }else if(opType==6) {
                tvAppName.setText(appName+"注册确认");
            }else if(opType==10) {
                tvAppName.setText(appName+"签名确认");
            }else if(opType==15){
                tvAppName.setText(appName+"撤章确认");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_sign_confirm) {
            sign();
        }
    }

    private void sign() {
        // opType 10 signs several items: for originalB64 "A,B", A and B are decoded and signed
        // separately and the request sends "sigA,sigB", with a comma added only before items after
        // the first.
        if(opType==10) {
            try {
                    // The device must be opened and logged in before Cert.sign can use its key.
                    signCert.getContainer().getDevice().open();
                    signCert.getContainer().getDevice().login("123456");
                    String[] oB64 = originalB64.split(",");
                    String signB64="";
                    for(int i=0;i<oB64.length;i++) {
                        byte[] DecodeOriginalB64 = Base64.decode(oB64[i]);
                        // In this path any non-RSA certificate is signed with SM3WithSM2, while
                        // the single path below checks isSM2Cert.
                        byte[] signData = signCert.sign(signCert.isRSACert() ? "SHA1WithRSA" : "SM3WithSM2", DecodeOriginalB64);
                        String s = new String(org2.bouncycastle.util.encoders.Base64.encode(signData), "utf-8");
                        signB64 = signB64+(i==0?"":",")+s;
                    }
                    SendRequest.qrCodeSign(getApplicationContext(), serviceNo, passCode, commonCert, signB64, "", "", new MOkCallBack() {
                        @Override
                        public void onSuccess(String response) {
                            Log.e("wkSuccess", response);
                            // An HTML reply returns without calling finish, so the screen stays
                            // open.
                            if(response.contains("<html>")){
                                Toast.makeText(SignActivity.this,"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_SHORT).show();
                                return;
                            }
                            MainBean mBean = JSON.parseObject(response, MainBean.class);
                            // Status 0 reports success; otherwise the server's msg is shown. The
                            // screen closes in both cases.
                            if(mBean.getStatus()==0){
                                Toast.makeText(SignActivity.this,"数据发送成功",Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(SignActivity.this,""+mBean.getMsg(),Toast.LENGTH_SHORT).show();
                            }
                            finish();
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Log.e("wkFailure", throwable.toString());
                            Toast.makeText(SignActivity.this,"请检查网络",Toast.LENGTH_SHORT).show();

                            finish();
                        }
                    });

            } catch (Exception e) {
                // Decode, device and signing errors are only logged here, with no toast, before
                // the screen closes.
                Log.e("wkException",e.toString());
                finish();
            }
            // Keeps the batch request from also running the single-signature path below.
            return;
        }
        try{
                byte[] DecodeOriginalB64 = Base64.decode(originalB64);
                signCert.getContainer().getDevice().open();
                signCert.getContainer().getDevice().login("123456");
                // If the certificate is neither RSA nor SM2, signData stays this zero-length
                // array, and its empty encoding is what gets sent.
                byte[] signData= new byte[0];
                if(signCert.isRSACert()){
                    signData=signCert.sign("SHA1WithRSA",DecodeOriginalB64);
                }
                else if(signCert.isSM2Cert()){
                    signData=signCert.sign("SM3WithSM2",DecodeOriginalB64);
                }

                // The Base64 bytes are turned into a String so they can be passed to qrCodeSign.
                String signB64 = new String(org2.bouncycastle.util.encoders.Base64.encode(signData), "utf-8");

                SendRequest.qrCodeSign(getApplicationContext(), serviceNo, passCode, commonCert, signB64, "","", new MOkCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        Log.e("wkSuccess", response);
                        if(response.contains("<html>")){
                            Toast.makeText(SignActivity.this,"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        MainBean mBean = JSON.parseObject(response, MainBean.class);
                        if(mBean.getStatus()==0){
                            Toast.makeText(SignActivity.this,"数据发送成功",Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(SignActivity.this,""+mBean.getMsg(),Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.e("wkFailure", throwable.toString());
                        Toast.makeText(SignActivity.this,"请检查网络",Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } catch (Exception e) {
            // Unlike the batch path, a failure here also shows a toast.
            Log.e("wkException", e.toString());
            Toast.makeText(SignActivity.this,"签名失败",Toast.LENGTH_SHORT).show();
            finish();
            }


    }
}
