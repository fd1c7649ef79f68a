/*
 * Shows a guide screen with a skip action and three ways to create a personal seal; all use
 * userType 0. The handwriting and photo choices open NewSealActivity with type 0 or 1 and finish
 * at once. The auto choice shows a wait dialog and starts a background thread. That thread finds
 * the stored sign certificate whose subject item matches the saved "commonCert" value, draws a
 * seal image from the certificate's name and submits a bind request. It reports the outcome to the
 * main-thread handler as what 0 or 1, and the handler hides the dialog, shows a toast and finishes
 * the screen.
 */
package com.wk.mobilesign.activity.Guide;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesignaar.activity.SignatureManage.NewSealActivity;
import com.wk.mobilesignaar.utils.CertUtil;
import com.wk.mobilesignaar.utils.check.SyncUtils;
import com.wk.mobilesignaar.utils.check.model.SealRequest;

import java.util.ArrayList;
import java.util.List;

public class PerSealGuideActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvSkip;
    private LinearLayout llHandwriting, llSquareSeal, llAutoSeal;

    @Override
    public int intiLayout() {
        return R.layout.activity_per_seal_guide;
    }

    @Override
    public void initView() {
        tvSkip = (TextView) findViewById(R.id.tv_per_seal_guide_skip);
        llHandwriting = (LinearLayout) findViewById(R.id.ll_per_seal_guide_handwriting);
        llSquareSeal = (LinearLayout) findViewById(R.id.ll_per_seal_guide_take_photo);
        llAutoSeal = (LinearLayout) findViewById(R.id.ll_per_seal_guide_auto_make);

        tvSkip.setOnClickListener(this);
        llHandwriting.setOnClickListener(this);
        llSquareSeal.setOnClickListener(this);
        llAutoSeal.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_per_seal_guide_skip:
                finish();
                break;
            case R.id.ll_per_seal_guide_handwriting:
                startActivity(new Intent(PerSealGuideActivity.this, NewSealActivity.class)
                        .putExtra("userType", 0)
                        .putExtra("type", 0));
                finish();
                break;
            case R.id.ll_per_seal_guide_take_photo:
                startActivity(new Intent(PerSealGuideActivity.this, NewSealActivity.class)
                        .putExtra("userType", 0)
                        .putExtra("type", 1));
                finish();
                break;
            case R.id.ll_per_seal_guide_auto_make:
                // Unlike the other branches, this one leaves the screen open; the handler finishes
                // it once the background work reports back, and the dialog created here is the one
                // the handler hides.
                createMyDialog("请稍候···");
                showMyDialog();
                autoNewSeal();
                break;
        }
    }

    /**
     * 自动生成印章并申请绑定
     */
    private void autoNewSeal() {
        // Certificate lookup and the bind request run on a worker thread; this thread touches the
        // UI only by sending a Message to the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cert cert = null;
                    List<Cert> allSignCertList = new ArrayList<>();
                    // The provider is reset first, and then every sign certificate is collected
                    // into a list by index, 0 to certCount - 1, before any matching is done.
                    CertUtil.getProviderManager(PerSealGuideActivity.this).reset();
                    int certCount = CertUtil.getProviderManager(PerSealGuideActivity.this).getSignCertCount();//获得签名证书数
                    for (int i = 0; i < certCount; i++) {
                        allSignCertList.add(CertUtil.getProviderManager(PerSealGuideActivity.this).getSignCert(i));//获得签名证书实例
                    }
                    String commonCert = SPUtils.getString("commonCert", "");
                    // The loop never breaks, so if several certificates match "commonCert", the
                    // last one wins; if none match, cert stays null and the failure message is
                    // sent.
                    for (int j = 0; j < allSignCertList.size(); j++) {
                        if (commonCert.equals(allSignCertList.get(j).getSubjectItem(7, 0))) {
                            cert = allSignCertList.get(j);
                        }
                    }
                    if (cert != null) {
                        String passCode = SPUtils.getString("passCode", "");
                        String deviceId = SPUtils.getString("deviceId", "");
                        String certName = cert.getSubjectItem(0, 0);
                        // The seal image is drawn from the certificate's subject item (0, 0) and
                        // compressed toward a 25 * 1024 = 25600 byte target. It is then
                        // Base64-encoded with DEFAULT flags, while the certificate itself is
                        // encoded with NO_WRAP.
                        Bitmap sealBitmap = SyncUtils.genSealBitmap(PerSealGuideActivity.this, certName);
                        byte[] sealBts = SyncUtils.compressBitmapToBytesBySize(sealBitmap, 25 * 1024);
                        String sealB64 = Base64.encodeToString(sealBts, Base64.DEFAULT);
                        // The request carries the matched certificate, the stored passCode and
                        // deviceId, and a fixed seal name; seal type and seal id are sent empty.
                        SealRequest sealRequest = new SealRequest(false);
                        sealRequest.setCertB64(Base64.encodeToString(cert.getX509Certificate().getEncoded(), Base64.NO_WRAP));
                        sealRequest.setPassCode(passCode);
                        sealRequest.setSealB64(sealB64);
                        sealRequest.setSealName("系统自动生成印章");
                        sealRequest.setSealType("");
                        sealRequest.setSealId("");
                        sealRequest.setDeviceSN(deviceId);
                        // Success is assumed when this call returns without throwing; any
                        // exception it raises lands in the catch below and is reported as what 1.
                        SyncUtils.newSealApplyBind(PerSealGuideActivity.this, sealRequest);
                        Log.e("wk", "newSealApplyBind==success");
                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } else {
                        Log.e("wk", "证书不存在，系统不能自动生成印章");
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideMyDialog();
            if (msg.what == 0) {
                Toast.makeText(PerSealGuideActivity.this, "办理成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PerSealGuideActivity.this, "办理失败", Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    };
}
