/*
 * Carries out a server-driven decryption request for an encryption certificate held on this
 * device. initData picks the certificate whose subject item matches the commonCert extra. Tapping
 * confirm posts the certificate to the server, then getSignResult polls every four seconds until
 * both wrapped keys, skey and nkey, arrive. decrypt opens each key with PKCS#7 using that
 * certificate, runs a DESede symmetric operation with one key over the other, and posts the result
 * back. The type field tells the shared qrCodeSign callback which of the two submissions it is
 * answering. Errors end the activity, and a decryption error is first reported to the server with
 * qrCodeSign2.
 */
package com.wk.mobilesignaar.activity;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Pkcs7;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.bean.GetUnSignBean;
import com.wk.mobilesignaar.bean.MainBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.utils.CertUtil;

import java.util.ArrayList;
import java.util.List;

public class DecryptActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Standard JCA transformation name: triple DES in CBC mode with PKCS5 padding, passed to the
     * device when creating the symmetric crypter.
     */
    private static String alg = "DESede/CBC/PKCS5Padding";

    private String passCode = "";
    private String commonCert = "";
    private String serviceNo = "";
    private String appName = "";
    private String skey = "";
    private String nkey = "";
    /**
     * Stays null when no stored encryption certificate matches commonCert; initData then finishes
     * the activity, so onClick never runs with a null certificate.
     */
    private Cert cryptCert = null;
    /**
     * Output of the symmetric operation in decrypt; its Base64 form is what gets sent back to the
     * server.
     */
    private byte[] miwen;
    /**
     * 0 while the certificate itself is being submitted, and 1 once the decrypted result is being
     * sent; qrCodeSign's success callback uses it to choose between polling and finishing.
     */
    private int type = 0;

    private TextView tvAppName, tvConfirm;

    /**
     * Main-thread handler used to schedule the polling retries; onDestroy clears it.
     */
    private Handler handler = new Handler();

    @Override
    public int intiLayout() {
        return R.layout.activity_decrypt;
    }

    @Override
    public void initView() {
        tvAppName = findViewById(R.id.tv_decrypt_app_name);
        tvConfirm = findViewById(R.id.tv_decrypt_confirm);
        tvConfirm.setOnClickListener(this);
        // Builds the wait dialog that showMyDialog and hideMyDialog toggle during the network
        // steps.
        createMyDialog("请稍候···");
    }

    @Override
    public void initData() {
        passCode = getIntent().getStringExtra("passCode");
        commonCert = getIntent().getStringExtra("commonCert");
        serviceNo = getIntent().getStringExtra("serviceNo");
        appName = getIntent().getStringExtra("appName");

        try {
            List<Cert> allEncryptCertList = new ArrayList<>();
            // The provider is reset before counting so the certificate list is read fresh, then
            // each certificate is fetched by index.
            CertUtil.getProviderManager(DecryptActivity.this).reset();
            int certCount = CertUtil.getProviderManager(DecryptActivity.this).getEncryptCertCount();
            for (int i = 0; i < certCount; i++) {
                allEncryptCertList.add(CertUtil.getProviderManager(DecryptActivity.this).getEncryptCert(i));
            }

            for (int i = 0; i < allEncryptCertList.size(); i++) {
                // Compares commonCert with the subject item at (7, 0); with no break, the last
                // matching certificate wins if several match.
                if (commonCert.equals(allEncryptCertList.get(i).getSubjectItem(7, 0))) {
                    cryptCert = allEncryptCertList.get(i);
                }
            }
        } catch (Exception e) {
            Log.e("wkException", e.toString());
        }

        // Certificate lookup failures land here as well, because exceptions above only log and
        // leave cryptCert null.
        if (cryptCert == null) {
            Toast.makeText(DecryptActivity.this, "证书不存在", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            tvAppName.setText(appName + "解密确认");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_decrypt_confirm) {
            showMyDialog();
            try {
                // First submission: an empty bakkey plus the DER certificate in unwrapped Base64,
                // sent while type is still 0.
                qrCodeSign("", Base64.encodeToString(cryptCert.getX509Certificate().getEncoded(), Base64.NO_WRAP));
            } catch (Exception e) {
                hideMyDialog();
                Log.e("wkException", e.toString());
                Toast.makeText(DecryptActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void getSignResult() {
        SendRequest.getSignResult(getApplicationContext(), passCode, serviceNo, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                // An HTML body means the backend returned a page instead of JSON, so the flow is
                // abandoned instead of parsing it.
                if (response.contains("<html>")) {
                    hideMyDialog();
                    Toast.makeText(DecryptActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                GetUnSignBean mBean = JSON.parseObject(response, GetUnSignBean.class);
                if (mBean.getStatus() == 0) {
                    skey = mBean.getData().getSkey();
                    nkey = mBean.getData().getNkey();
//                    解密
                    if (TextUtils.isEmpty(skey) || TextUtils.isEmpty(nkey)) {
                        // Either key missing means the server is not ready yet; the call is
                        // repeated every 4000 ms until both are present, a non-zero status comes
                        // back or the network fails.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getSignResult();
                            }
                        }, 4000);
                    } else {
                        // Both keys are non-empty here, so decrypt can Base64-decode them.
                        decrypt();
                    }
                } else {
                    hideMyDialog();
                    Toast.makeText(DecryptActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                hideMyDialog();
                Log.e("wkFailure", throwable.toString());
                Toast.makeText(DecryptActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void decrypt() {
        try {
            // The certificate's container gives the device that holds the private key; the device
            // is opened and logged into before any unenveloping.
            Device device = cryptCert.getContainer().getDevice();
            device.open();
            device.login("123456");
            // Both values are Base64 PKCS#7 envelopes addressed to cryptCert; nkey yields the
            // symmetric key material and skey the data it is applied to.
            byte[] decNKey = Pkcs7.unenvelop(Base64.decode(nkey, Base64.NO_WRAP), cryptCert);
            byte[] decSKey = Pkcs7.unenvelop(Base64.decode(skey, Base64.NO_WRAP), cryptCert);
            // The unwrapped nkey bytes become an SKey under the label "skey_ms" for the crypter
            // below.
            SKey key = new SKey("skey_ms", decNKey);
            // The crypter is built with the DESede/CBC transformation and flag true, then applied
            // once to the unwrapped skey bytes.
            SymCrypter symCrypter = device.createSymCrypter(alg, true, key);
            miwen = symCrypter.symCrypt(decSKey);
            // Set before sending so the shared callback treats the next success as final instead
            // of polling again.
            type = 1;
            qrCodeSign(Base64.encodeToString(miwen, Base64.NO_WRAP), "");
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            Toast.makeText(DecryptActivity.this, "解密失败", Toast.LENGTH_LONG).show();
            // Any failure to open the device, unenvelope or run the crypter is reported to the
            // server with code "-1" and the message, after which the activity finishes.
            qrCodeSign2("-1", "P7解密失败");
        }
    }

    /**
     * Shared submit step: bakkey carries the decrypted result and encryptCertB64 the certificate,
     * with whichever one is unused left empty.
     */
    private void qrCodeSign(String bakkey, String encryptCertB64) {
        SendRequest.qrCodeSign(getApplicationContext(), serviceNo, passCode, commonCert, "", bakkey, encryptCertB64, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                if (response.contains("<html>")) {
                    hideMyDialog();
                    Toast.makeText(DecryptActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                MainBean mBean = JSON.parseObject(response, MainBean.class);
                if (mBean.getStatus() == 0) {
                    // With type 1 the result has been delivered, so the flow ends; with type 0 the
                    // server has accepted the certificate, so polling for the keys begins.
                    if (type == 1) {
                        Toast.makeText(DecryptActivity.this, "数据发送成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        getSignResult();
                    }
                } else {
                    Toast.makeText(DecryptActivity.this, mBean.getMsg() + "", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                hideMyDialog();
                Log.e("wkFailure", throwable.toString());
                Toast.makeText(DecryptActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Error report: sends only a code and message, and closes the activity whether the request
     * succeeds or fails.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all callbacks stops pending poll retries after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
