/*
 * Confirms a real-name identity check and then hands off to MSaarReceiveActivity. initData reads
 * the launch extras, shows the app name, and parses the Base64 signing certificate to get its
 * subject name, closing the screen if parsing fails. Tapping confirm forwards at once when no
 * userName was given. Otherwise userName must equal that subject name, and an online certificate
 * list query must show that the certificate's personal or unit type matches userType. identity()
 * builds the forwarding intent from the fields that initData filled.
 */
package com.wk.mobilesignaar.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.ObjectFactory;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.activity.IDReceive.MSaarReceiveActivity;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.bean.OnlineCertListBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.SendRequest;

import java.net.URLDecoder;

public class IdentityActivity extends BaseActivity implements View.OnClickListener {

    private String passCode = "";
    private String serviceNo = "";
    private String appName = "";
    private String userName = "";
    private String userType = "0";//0个人、1单位
    /**
     * Base64 signing certificate from the launching intent; initData parses it into cert and
     * derives certName from it.
     */
    private String signCertB64 = "";
    private String sealImgB64Array = "";

    private TextView tvAppName;
    private TextView tvConfirm;
    /**
     * Parsed form of signCertB64; its subject items supply certName and the key for the online
     * certificate lookup.
     */
    private Cert cert = null;
    /**
     * Subject item (0,0) of cert, compared with userName and forwarded to the next screen; it
     * stays empty if parsing fails.
     */
    private String certName = "";

    @Override
    public int intiLayout() {
        return R.layout.activity_identity;
    }

    @Override
    public void initView() {
        tvAppName = findViewById(R.id.tv_identity_app_name);
        tvConfirm = findViewById(R.id.tv_identity_confirm);
        tvConfirm.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Every field is overwritten from the intent, so the defaults above are replaced even when
        // an extra is absent (getStringExtra then returns null).
        passCode = getIntent().getStringExtra("passCode");
        serviceNo = getIntent().getStringExtra("serviceNo");
        appName = getIntent().getStringExtra("appName");
        userName = getIntent().getStringExtra("userName");
        userType = getIntent().getStringExtra("userType");
        signCertB64 = getIntent().getStringExtra("signCertB64");
        sealImgB64Array = getIntent().getStringExtra("sealImgB64Array");

        tvAppName.setText(appName + "实名认证确认");

        try {
            // A certificate that cannot be parsed closes the screen with a toast, leaving certName
            // empty.
            cert = ObjectFactory.getInstance(this).createCert();
            cert.parse(signCertB64);
            certName = cert.getSubjectItem(0, 0);
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            Toast.makeText(this, "证书解析失败", Toast.LENGTH_LONG).show();
            finish();
        }


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_identity_confirm) {

            // An empty userName skips every check and goes straight to identity(); a non-empty one
            // must equal the certificate subject name before the online type check runs.
            if (userName.equals("")) {
                identity();
            } else {
                if (userName.equals(certName)) {
                    SendRequest.certListQuery(getApplicationContext(), certName, new MOkCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            Log.e("wkSuccess", result);

                            // An HTML body is treated as a server error page rather than data.
                            if (result.contains("<html>")) {
                                Toast.makeText(IdentityActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_LONG).show();
                                return;
                            }
                            Log.e("wk", "==" + URLDecoder.decode(result));
                            // The body arrives URL-encoded and is decoded before fastjson maps it
                            // onto OnlineCertListBean.
                            OnlineCertListBean mBean = JSON.parseObject(URLDecoder.decode(result), OnlineCertListBean.class);
                            if (mBean.isSuccess()) {
                                String userType1 = "";
                                // The last returned certificate whose CN matches decides
                                // userType1: a user_cert_type starting with "user" gives "0"
                                // (personal), anything else gives "1". With no match userType1
                                // stays empty, so the comparison below fails unless userType is
                                // also empty.
                                for (int i = 0; i < mBean.getData().getCertList().size(); i++) {
                                    // subject item 7 is matched against the online cert CN
                                    if (cert.getSubjectItem(7, 0).equals(mBean.getData().getCertList().get(i).getCert_cn())) {
                                        if (mBean.getData().getCertList().get(i).getUser_cert_type().startsWith("user")) {
                                            userType1 = "0";
                                        } else {
                                            userType1 = "1";
                                        }
                                    }
                                }

                                if (userType.equals(userType1)) {
                                    identity();
                                } else {
                                    Toast.makeText(IdentityActivity.this, "用户不一致", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(IdentityActivity.this, "查询不到证书列表信息", Toast.LENGTH_LONG).show();
                            }


                        }

                        @Override
                        public void onFailure(Throwable err) {
                            Log.e("wkFailure", err.toString());
                            Toast.makeText(IdentityActivity.this, "请检查网络", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Toast.makeText(this, "用户不一致", Toast.LENGTH_LONG).show();
                }
            }
            // Reached on every confirm path, so the screen closes whichever branch ran, including
            // the mismatch toasts.
            finish();
        }
    }

    /**
     * Passes the service number, pass code and seal images on, using the certificate's subject
     * name as certName rather than the supplied userName.
     */
    private void identity() {
        startActivity(new Intent(this, MSaarReceiveActivity.class)
                .putExtra("serviceNo", serviceNo)
                .putExtra("passCode", passCode)
                .putExtra("sealImgB64Array", sealImgB64Array)
                .putExtra("certName", certName));
    }
}
