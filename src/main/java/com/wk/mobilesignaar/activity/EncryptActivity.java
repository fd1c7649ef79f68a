/*
 * Sends this device's encryption certificate to the server for a given service number after the
 * user confirms. initData looks up the stored encryption certificate whose subject item matches
 * the commonCert extra and keeps its DER bytes as Base64. If none is found, the server is sent
 * error code "-2" and the activity closes. Otherwise tapping confirm posts the certificate through
 * qrCodeSign and finishes after the reply.
 */
package com.wk.mobilesignaar.activity;

import android.text.TextUtils;
import android.util.Base64;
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

public class EncryptActivity extends BaseActivity implements View.OnClickListener {

    private String passCode = "";
    private String commonCert = "";
    private String serviceNo = "";
    private String appName = "";
    /**
     * Base64 of the matched certificate's DER encoding; it stays empty if no certificate matched
     * or the lookup threw.
     */
    private String certB64 = "";

    private TextView tvAppName, tvConfirm;

    @Override
    public int intiLayout() {
        return R.layout.activity_encrypt;
    }

    @Override
    public void initView() {
        tvAppName = findViewById(R.id.tv_encrypt_app_name);
        tvConfirm = findViewById(R.id.tv_encrypt_confirm);
        tvConfirm.setOnClickListener(this);
    }

    @Override
    public void initData() {
        passCode = getIntent().getStringExtra("passCode");
        commonCert = getIntent().getStringExtra("commonCert");
        serviceNo = getIntent().getStringExtra("serviceNo");
        appName = getIntent().getStringExtra("appName");

        try {
            List<Cert> allEncryptCertList = new ArrayList<>();
            // The provider is reset before counting so the list reflects the certificates
            // currently stored, then each one is fetched by index.
            CertUtil.getProviderManager(EncryptActivity.this).reset();
            int certCount = CertUtil.getProviderManager(EncryptActivity.this).getEncryptCertCount();
            for (int i = 0; i < certCount; i++) {
                allEncryptCertList.add(CertUtil.getProviderManager(EncryptActivity.this).getEncryptCert(i));
            }
            for (int i = 0; i < allEncryptCertList.size(); i++) {
                // Matches commonCert against subject item (7, 0); with no break, a later match
                // overwrites certB64.
                if (commonCert.equals(allEncryptCertList.get(i).getSubjectItem(7, 0))) {
                    certB64 = Base64.encodeToString(allEncryptCertList.get(i).getX509Certificate().getEncoded(), Base64.NO_WRAP);
                }
            }
        } catch (Exception e) {
            Log.e("wkException", e.toString());
        }

        if (TextUtils.isEmpty(certB64)) {
            Toast.makeText(EncryptActivity.this, "证书不存在", Toast.LENGTH_SHORT).show();
            // A missing certificate is reported to the server with code "-2"; qrCodeSign2 then
            // finishes the activity when the request completes.
            qrCodeSign2("-2", "证书不存在");
        } else {
            tvAppName.setText(appName + "加密确认");
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_encrypt_confirm) {
            // Guards the confirm tap in case the activity is still showing while the error report
            // is in flight.
            if (certB64.equals("")) {
                Toast.makeText(EncryptActivity.this, "证书base64为空", Toast.LENGTH_SHORT).show();
            } else {
                encrypt();
            }
        }
    }

    private void encrypt() {
        // Same request used for decryption, sent with empty bakkey and the certificate in the last
        // argument.
        SendRequest.qrCodeSign(getApplicationContext(), serviceNo, passCode, commonCert, "", "", certB64, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                // An HTML reply is treated as backend unavailability; this branch returns without
                // finishing, so the user can tap confirm again.
                if (response.contains("<html>")) {
                    Toast.makeText(EncryptActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainBean mBean = JSON.parseObject(response, MainBean.class);
                if (mBean.getStatus() == 0) {
                    Toast.makeText(EncryptActivity.this, "数据发送成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(EncryptActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                }
                // Any JSON reply ends the activity, whether its status reported success or carried
                // an error message.
                finish();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("wkFailure", throwable.toString());
                Toast.makeText(EncryptActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Reports an error code and message, and finishes regardless of the request's outcome.
     */
    private void qrCodeSign2(String erroeCode, String errorMsg) {
        SendRequest.qrCodeSign(getApplicationContext(), serviceNo, passCode, erroeCode, errorMsg, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                finish();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("wkFailure", throwable.toString());
                finish();
            }
        });
    }
}
