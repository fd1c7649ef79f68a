/*
 * Takes the result of an identity check, updates the user on the server and, for a verified
 * company user, enrolls and binds a new certificate. initData registers a receiver for
 * "com.NewCert.success", sets userIdentity and checkRealId from the fromType extra and the
 * returned model, then calls updateUser. When updateUser succeeds with userIdentity "1", newCert
 * enrolls a certificate into a new file device on a worker thread, fills cert, signCertB64 and
 * deviceType, sets certReady and sends the broadcast. On the main thread the receiver consumes
 * certReady and calls bindingCertCn, which stores the certificate's subject item, opens
 * MainActivity when fromType is 0, sends "com.to.sealGuide" and finishes.
 */
package com.wk.mobilesign.activity.IDReceive;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.CertResponseInstallException;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.ActivityCollector;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.MyUrl;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.CertUtil;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesign.utils.WKUtils;
import com.wk.mobilesignaar.bean.BindCertBean;
import com.wk.mobilesignaar.bean.MainBean;
import com.wk.mobilesignaar.settings.Setting;
import com.wk.mobilesignaar.utils.check.SyncUtils;

public class IdentityReceiveActivity extends BaseActivity {

    /**
     * These values are sent to the server by updateUser; passCode and phoneNumber are reloaded
     * from SPUtils inside updateUser and reused later by newCert and bindingCertCn.
     */
    private String passCode = "", phoneNumber = "", companyName = "", Email = "";
    private String idCardName = "", idCardNumber = "", checkRealId = "", userIdentity = "";
    /**
     * 0 means the intent carries a CorpInfoModel under "ITT_MODEL"; 1 and 2 skip that model and go
     * straight to updateUser with userIdentity "0".
     */
    private int fromType = 0;//启动模式
    /**
     * cert, signCertB64 and deviceType are written on the enrollment thread and read by
     * bindingCertCn on the main thread after the broadcast.
     */
    private Cert cert;//证书实例
    private String signCertB64 = "", deviceType = "";
    private Device device;
    private OnlineEnroll onlineEnroll;
    /**
     * The flag is volatile because the enrollment thread writes it and the receiver reads it on
     * the main thread. It is set just before the broadcast and cleared by the receiver, so one
     * enrollment leads to one bind.
     */
    private volatile boolean certReady = false;

    @Override
    public int intiLayout() {
        return R.layout.activity_identity_receive;
    }

    @Override
    public void initView() {
        // The dialog stays up through updateUser and enrollment, and is hidden only by a network
        // failure or the bind response.
        createMyDialog("请稍候···");
        showMyDialog();
    }

    @Override
    public void initData() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.NewCert.success");
        // The receiver is registered before updateUser can start newCert, so the success broadcast
        // cannot arrive before a listener exists.
        registerReceiver(broadcastReceiver, intentFilter);
        Intent intent = getIntent();
        if (null != intent) {
            // Activities tracked by ActivityCollector are finished before the result is handled.
            ActivityCollector.finishAll();
            fromType = intent.getIntExtra("fromType", 0);
            if (fromType == 0) {
                CorpInfoModel corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
                // For "0000" the name and ID number are saved and userIdentity becomes "1", which
                // later leads to enrollment. For "1001" the second verify code is kept as
                // checkRealId with userIdentity "0". For "0002" the screen simply finishes, and
                // any other code sends userIdentity "0" with an empty checkRealId.
                if (corpInfoModel.getReturnCode() != null) {
                    if (corpInfoModel.getReturnCode().equals("0000")) {
                        companyName = corpInfoModel.getCorpname();
                        idCardName = corpInfoModel.getFullName();
                        idCardNumber = corpInfoModel.getCardNumber();
                        Log.e("wk", idCardName + "||||" + idCardNumber);
                        SPUtils.setString("idCardName", idCardName);
                        SPUtils.setString("idCardNumber", idCardNumber);
                        checkRealId = "";
                        userIdentity = "1";
                        updateUser();
                    } else if (corpInfoModel.getReturnCode().equals("1001")) {
                        checkRealId = corpInfoModel.getSecondVerifyCode();
                        Log.e("wk", "checkRealId==" + checkRealId);
                        userIdentity = "0";
                        updateUser();
                    } else if (corpInfoModel.getReturnCode().equals("0002")) {
                        finish();
                    } else {
                        checkRealId = "";
                        userIdentity = "0";
                        updateUser();
                    }
                } else {
                    Log.e("wk", "null==corpInfoModel.getReturnCode()");
                    finish();
                }
            } else if (fromType == 1 || fromType == 2) {
                checkRealId = "";
                userIdentity = "0";
                updateUser();
            }
        }
    }

    private void updateUser() {
        passCode = SPUtils.getString("passCode", "");
        phoneNumber = SPUtils.getString("phoneNumber", "");
        Email = SPUtils.getString("Email", "");
        String appid = getString(R.string.ms_appid);
        SendRequest.updateUser(passCode, phoneNumber, idCardNumber, idCardName, userIdentity, checkRealId,
                Email, "1", companyName, appid, new MOkCallBack() {
                    @Override
                    public void onSuccess(String json) {
                        Log.e("wkSuccess", json);
                        // A body containing "<html>" is treated as unusable; only a toast is
                        // shown, and the screen and dialog stay open.
                        if (json.contains("<html>")) {
                            Toast.makeText(IdentityReceiveActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        MainBean mBean = JSON.parseObject(json, MainBean.class);
                        // On status 0 the identity and the company flag are saved. For "1" the
                        // flow continues to enrollment with the dialog still showing; otherwise
                        // fromType 0 opens MainActivity, 1 or 2 show a retry hint, and the screen
                        // finishes.
                        if (mBean.getStatus() == 0) {
                            SPUtils.setString("userIdentity", userIdentity);
                            SPUtils.setString("isCompany", "1");
                            if (userIdentity.equals("1")) {
                                newCert();
                            } else {
                                if (fromType == 0) {
                                    startActivity(new Intent(IdentityReceiveActivity.this, MainActivity.class));
                                } else if (fromType == 1) {
                                    Toast.makeText(IdentityReceiveActivity.this, "实名认证人工审核未通过，请重新认证", Toast.LENGTH_SHORT).show();
                                } else if (fromType == 2) {
                                    Toast.makeText(IdentityReceiveActivity.this, "实名认证人工审核未通过，可点击“我的-实名认证”重新认证", Toast.LENGTH_SHORT).show();
                                }
                                finish();
                            }
                        } else {
                            Toast.makeText(IdentityReceiveActivity.this, "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        hideMyDialog();
                        Log.e("wkFailure", t.toString());
                        Toast.makeText(IdentityReceiveActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Runs the blocking enrollment off the main thread; its only link back to the UI is the
     * broadcast, or startActivity and finish on failure.
     */
    private void newCert() {
        new Thread(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                try {
                    String DateOnlyNumber = WKUtils.GetStringDateOnlyNumber();
                    // The device name joins companyName with a digits-only date string. The BKS
                    // file goes to memory when ms_certLocation is "0" and to the SD card
                    // otherwise.
                    device = CertUtil.getProviderManager(IdentityReceiveActivity.this).createFileDevice(
                            companyName + DateOnlyNumber, FileType.BKS,
                            "0".equals(getApplicationContext().getString(R.string.ms_certLocation)) ?
                                    ProviderManager.FileDevicePosition.Memory : ProviderManager.FileDevicePosition.SDCard
                    );
                    // The device must be opened and logged in before doNew writes the enrolled
                    // certificate into it.
                    device.open();
                    device.login("123456");
                    onlineEnroll = new OnlineEnroll(IdentityReceiveActivity.this, MyUrl.ONLINE_URL);
                    RequestForm requestForm = new RequestForm();
                    // requestNew submits this form and returns an accept number. doNew then uses
                    // that number with a universal code and idCardName to install the certificate
                    // on the device.
                    requestForm.SetStringItem("ProjectID", Setting.getSetting(IdentityReceiveActivity.this, "projectid"));
                    requestForm.SetStringItem("DivID", "个人");
                    requestForm.SetStringItem("UserName", companyName);
                    requestForm.SetStringItem("OperatorName", companyName);
                    requestForm.SetStringItem("IdentityCard", idCardNumber);
                    requestForm.SetStringItem("OperatorPhone", phoneNumber);
                    requestForm.SetStringItem("appopenmoney", "0");
                    requestForm.SetStringItem("TOKENTYPE", "1");
                    String AcceptNo = onlineEnroll.requestNew(requestForm);
                    String UniversalCodeUtils = WKUtils.GetUniversalCodeUtils();
                    onlineEnroll.doNew(AcceptNo, device, UniversalCodeUtils, idCardName, false);
                    // The provider is reset after installation, and the device's sign certificate
                    // at index 0 is then read and encoded without line breaks for the bind
                    // request.
                    ProviderManager providerManager = CertUtil.getProviderManager(getApplicationContext());
                    providerManager.reset();
                    cert = device.getSignCert(0);
                    signCertB64 = Base64.encodeToString(cert.getX509Certificate().getEncoded(), Base64.NO_WRAP);
                    deviceType = device.getDeviceInfo().getDeviceName();
                    // Errors from reading the device id or from SyncUtils.example are only printed
                    // and do not stop the bind.
                    try {
                        TelephonyManager mTm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                        String imei = mTm.getDeviceId();
                        SyncUtils.example(getApplicationContext(), passCode, imei, cert, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e("wk", "doNewSuccess");
                    // certReady is set before sendBroadcast, so the receiver's check sees true;
                    // setPackage keeps the broadcast within this app's package.
                    certReady = true;
                    Intent intent = new Intent();
                    intent.setAction("com.NewCert.success");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                } catch (CertResponseInstallException e) {
                    e.printStackTrace();
                    try {
                        ProviderManager providerManager = CertUtil.getProviderManager(getApplicationContext());
                        providerManager.reset();
                        cert = device.getSignCert(0);
                        signCertB64 = Base64.encodeToString(cert.getX509Certificate().getEncoded(), Base64.NO_WRAP);
                        deviceType = device.getDeviceInfo().getDeviceName();
                        try {
                            TelephonyManager mTm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                            String imei = mTm.getDeviceId();
                            SyncUtils.example(getApplicationContext(), passCode, imei, cert, true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Log.e("wk", "doNewSignCertSuccess");
                        certReady = true;
                        Intent intent = new Intent();
                        intent.setAction("com.NewCert.success");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (fromType == 0) {
                            startActivity(new Intent(IdentityReceiveActivity.this, MainActivity.class));
                        }
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    if (fromType == 0) {
                        startActivity(new Intent(IdentityReceiveActivity.this, MainActivity.class));
                    }
                    finish();
                }
            }
        }).start();
    }

    /**
     * Called only from the receiver, so it runs on the main thread after cert and signCertB64 have
     * been filled; it also sends the device type and the stored deviceId.
     */
    private void bindingCertCn() {
        String phoneDeviceSN = SPUtils.getString("deviceId", "");
        SendRequest.bindingCertCnByPassCode(passCode, signCertB64, deviceType, "0", phoneDeviceSN, new MOkCallBack() {
            @Override
            public void onSuccess(String json) {
                hideMyDialog();
                Log.e("wkSuccess", json);
                if (json.contains("<html>")) {
                    Toast.makeText(IdentityReceiveActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                BindCertBean mBean = JSON.parseObject(json, BindCertBean.class);
                // On status 0 the certificate's subject item (7, 0) is saved as "commonCert", the
                // value that the auto seal option on the personal seal guide matches against.
                // Whatever the status, the code goes on to navigate, send "com.to.sealGuide" and
                // finish.
                if (mBean.getStatus() == 0) {
                    String commonCert = cert.getSubjectItem(7, 0);
                    Log.e("wk", "commonCert==" + commonCert);
                    SPUtils.setString("commonCert", commonCert);
                    SPUtils.setString("companyName", companyName);
                    SPUtils.setString("isCompany", "1");
                } else {
                    Toast.makeText(IdentityReceiveActivity.this, "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                }
                if (fromType == 0) {
                    startActivity(new Intent(IdentityReceiveActivity.this, MainActivity.class));
                }
                Intent intent = new Intent();
                intent.setAction("com.to.sealGuide");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                hideMyDialog();
                Log.e("wkFailure", t.toString());
                Toast.makeText(IdentityReceiveActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "com.NewCert.success" is the only action registered in initData, so it is the only
            // case handled.
            switch (intent.getAction()) {
                case "com.NewCert.success":
                    // The flag is cleared before binding so a repeated broadcast cannot bind the
                    // same certificate twice.
                    if (certReady && cert != null) {
                        certReady = false;
                        bindingCertCn();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with registerReceiver in initData, so the receiver is released when the
        // activity is destroyed.
        unregisterReceiver(broadcastReceiver);
    }
}
