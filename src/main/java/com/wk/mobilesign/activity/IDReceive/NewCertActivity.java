/*
 * Runs the step after identity verification: it reads the verification outcome from the launching
 * intent, reports it to the server in updateUser, and for a verified user enrolls a certificate
 * into a new file device and then binds it to the account. Control passes from initData to
 * updateUser to newCert, which works on a background thread and sends the "com.NewCert.success"
 * broadcast. The receiver registered in initData catches it and calls bindingCertCn, which moves
 * on and finishes. Fields carry state between these stages: the identity values feed the requests,
 * and cert, signCertB64 and deviceType are filled by newCert before the broadcast that leads to
 * bindingCertCn reading them.
 */
package com.wk.mobilesign.activity.IDReceive;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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

import org.json.JSONObject;

public class NewCertActivity extends BaseActivity {

    private Device device;
    /**
     * Created in newCert for each enrollment attempt; requestNew and then doNew are called on this
     * same instance.
     */
    private OnlineEnroll onlineEnroll;
    private String passCode = "";
    private String phoneNumber = "";
    private String idCardName = "";
    private String idCardNumber = "";
    /**
     * Raw verification result JSON, read only when fromType is 0.
     */
    private String smrzJson = "";
    private String returnCode = "";
    /**
     * Second-verification code sent to updateUser; it is non-empty only when the result code is
     * "1001".
     */
    private String checkRealId = "";
    /**
     * "1" means real-name verified and "0" means not verified; it decides in updateUser whether a
     * certificate is requested.
     */
    private String userIdentity = "";
    /**
     * Selects how initData reads the intent: 0 parses a JSON result, 1 takes name and number as
     * already verified, and 2 or 3 report an unverified user. It also picks the toast and
     * navigation shown later.
     */
    private int fromType = 0;
    private Cert cert;
    private String signCertB64 = "";
    private String deviceType = "";

    @Override
    public int intiLayout() {
        return R.layout.activity_new_cert;
    }

    @Override
    public void initView() {
        // The "please wait" dialog stays up across the requests; only the network callbacks in
        // updateUser and bindingCertCn hide it.
        createMyDialog("请稍候···");
        showMyDialog();
    }

    @Override
    public void initData() {
        // listen for the broadcast sent once the certificate has been issued
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.NewCert.success");
        // Registered before any request is sent, so the success broadcast from newCert cannot
        // arrive before a receiver exists.
        this.registerReceiver(broadcastReceiver, filter);

        Intent intent = getIntent();
        if (intent != null) {
            ActivityCollector.finishAll();
            fromType = intent.getIntExtra("fromType", 0);
            if (fromType == 0) {
                smrzJson = intent.getStringExtra("jbResult");
                Log.e("wk ", "smrzJson==" + smrzJson);
                // With a missing or empty result string, no request is made and the screen keeps
                // waiting.
                if (!TextUtils.isEmpty(smrzJson)) {
                    try {
                        JSONObject resultJson = new JSONObject(smrzJson);
                        returnCode = resultJson.getString("returnCode");
                        // "0000" counts as verified. Name and ID number come from intent extras
                        // rather than the JSON and are saved for later screens.
                        if (returnCode.equals("0000")) {
                            idCardName = intent.getStringExtra("fullName");
                            idCardNumber = intent.getStringExtra("cardNumber");
                            Log.e("wk", idCardName + "||||" + idCardNumber);
                            SPUtils.setString("idCardName", idCardName);
                            SPUtils.setString("idCardNumber", idCardNumber);
                            checkRealId = "";
                            userIdentity = "1";
                            updateUser();
                        } else if (returnCode.equals("1001")) {
                            // "1001" still reports the user as unverified but forwards
                            // secondVerifyCode to the server.
                            checkRealId = resultJson.getString("secondVerifyCode");
                            Log.e("wk", "checkRealId==" + checkRealId);
                            userIdentity = "0";
                            updateUser();
                        } else {
                            checkRealId = "";
                            userIdentity = "0";
                            updateUser();
                        }
                    } catch (Exception e) {
                        Log.e("wkException", e.toString());
                        checkRealId = "";
                        userIdentity = "0";
                        updateUser();
                    }
                }
            } else if (fromType == 1) {
                idCardName = intent.getStringExtra("fullName");
                idCardNumber = intent.getStringExtra("cardNumber");
                Log.e("wk", idCardName + "||||" + idCardNumber);
                SPUtils.setString("idCardName", idCardName);
                SPUtils.setString("idCardNumber", idCardNumber);
                checkRealId = "";
                userIdentity = "1";
                updateUser();
            } else if (fromType == 2 || fromType == 3) {
                checkRealId = "";
                userIdentity = "0";
                updateUser();
            }
        }

    }

    private void updateUser() {
        // Read here rather than at startup. newCert and bindingCertCn reuse these field values
        // later.
        passCode = SPUtils.getString("passCode", "");
        phoneNumber = SPUtils.getString("phoneNumber", "");

        String appid = getString(R.string.ms_appid);
        SendRequest.updateUser(passCode, phoneNumber, idCardNumber, idCardName, userIdentity, checkRealId, "", "0", "", appid, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                // A body containing "<html>" is treated as an error page instead of JSON and is
                // not parsed.
                if (response.contains("<html>")) {
                    Toast.makeText(NewCertActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                } else {
                    MainBean mBean = JSON.parseObject(response, MainBean.class);
                    // Status 0 means the server accepted the update. Only then is userIdentity
                    // stored and, for a verified user, enrollment started.
                    if (mBean.getStatus() == 0) {
                        // remember the real-name verification status
                        SPUtils.setString("userIdentity", userIdentity);
                        SPUtils.setString("isCompany", "0");
                        // The dialog is left showing here because enrollment and binding continue
                        // behind it.
                        if (userIdentity.equals("1")) {// only verified users get a certificate
                            newCert();
                        } else {// real-name verification not passed
                            if (fromType == 0) {
                                startActivity(new Intent(NewCertActivity.this, MainActivity.class));
                            } else if (fromType == 2) {
                                Toast.makeText(NewCertActivity.this, "实名认证人工审核未通过，请重新认证", Toast.LENGTH_SHORT).show();
                            } else if (fromType == 3) {
                                Toast.makeText(NewCertActivity.this, "实名认证人工审核未通过，可点击“我的-实名认证”重新认证", Toast.LENGTH_SHORT).show();
                            }
                            finish();
                        }
                    } else {
                        // Any non-zero status shows the server's message. Only flow type 0 returns
                        // to the main screen before finishing.
                        Toast.makeText(NewCertActivity.this, "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                        if (fromType == 0) {
                            startActivity(new Intent(NewCertActivity.this, MainActivity.class));
                        }
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                Log.e("wkFailure", e.toString());
                Toast.makeText(NewCertActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void newCert() {
        // Device creation, enrollment and syncing all run on this worker thread, and the result
        // goes back by broadcast.
        new Thread(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                try {
                    // create the file certificate device
                    String stringDate = WKUtils.GetStringDateOnlyNumber();
                    // The device name joins the holder's name with a digits-only date string, so
                    // each enrollment gets its own file. A ms_certLocation of "0" keeps it in
                    // memory and any other value puts it on the SD card.
                    device = CertUtil.getProviderManager(NewCertActivity.this).createFileDevice(idCardName + stringDate, FileType.BKS,
                            "0".equals(getApplicationContext().getString(R.string.ms_certLocation)) ? ProviderManager.FileDevicePosition.Memory : ProviderManager.FileDevicePosition.SDCard);
                    device.open();
                    // The device must be opened and logged in before doNew can write keys and the
                    // certificate into it.
                    device.login("123456");
                 
                    onlineEnroll = new OnlineEnroll(NewCertActivity.this, MyUrl.ONLINE_URL);

                    RequestForm rf = new RequestForm();
                    rf.SetStringItem("ProjectID", Setting.getSetting(NewCertActivity.this, "projectid"));
                    rf.SetStringItem("DivID", "个人");
                    rf.SetStringItem("UserName", idCardName);
                    rf.SetStringItem("OperatorName", idCardName);
                    rf.SetStringItem("IdentityCard", idCardNumber);
                    rf.SetStringItem("OperatorPhone", phoneNumber);

                    rf.SetStringItem("appopenmoney", "0");
                    rf.SetStringItem("TOKENTYPE", "1");

                    // requestNew registers the form and returns an acceptance number, and doNew
                    // needs that number to complete issuance into the device. The two calls must
                    // run in this order.
                    String acceptNo = onlineEnroll.requestNew(rf);
                    String timeCode = WKUtils.GetUniversalCodeUtils();
                    onlineEnroll.doNew(acceptNo, device, timeCode, idCardName, false);

                    ProviderManager providerManager = CertUtil.getProviderManager(getApplicationContext());
                    // The provider manager is reset before the signing certificate at index 0 is
                    // read back from the device.
                    providerManager.reset();
                    cert = device.getSignCert(0);
                    // NO_WRAP yields one continuous Base64 string of the DER certificate, which
                    // bindingCertCn sends as is.
                    signCertB64 = Base64.encodeToString(cert.getX509Certificate().getEncoded(), Base64.NO_WRAP);
                    deviceType = device.getDeviceInfo().getDeviceName();

                    // Sync errors are only printed, so a failed sync does not stop the success
                    // broadcast.
                    try {
                        // sync data
                        TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                        SyncUtils.example(getApplicationContext(), passCode, tm.getDeviceId(), cert, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e("wk", "doNewSuccess");
                    // certificate obtained, send broadcast
                    Intent intent = new Intent();
                    intent.setAction("com.NewCert.success");
                    // Binding does not happen here. The receiver picks up this broadcast and calls
                    // bindingCertCn.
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
                            // sync data
                            TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                            SyncUtils.example(getApplicationContext(), passCode, tm.getDeviceId(), cert, false);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        Log.e("wk", "doNewSignCertSuccess");
                        // certificate obtained, send broadcast
                        Intent intent = new Intent();
                        intent.setAction("com.NewCert.success");
                        sendBroadcast(intent);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        if (fromType == 0) {// go back to the app's main screen
                            startActivity(new Intent(NewCertActivity.this, MainActivity.class));
                        }
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    if (fromType == 0) {// go back to the app's main screen
                        startActivity(new Intent(NewCertActivity.this, MainActivity.class));
                    }
                    finish();
                }
            }

        }).start();
    }

    private void bindingCertCn() {

        // The stored "deviceId" preference is sent here, which is separate from the telephony
        // device ID passed to the sync.
        String phoneDeviceSN = SPUtils.getString("deviceId", "");
        // Relies on passCode, signCertB64 and deviceType having been set by updateUser and newCert
        // before the broadcast.
        SendRequest.bindingCertCnByPassCode(passCode, signCertB64, deviceType, "0", phoneDeviceSN, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                hideMyDialog();
                Log.e("wkSuccess", response);
                if (response.contains("<html>")) {
                    Toast.makeText(NewCertActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                } else {
                    BindCertBean mBean = JSON.parseObject(response, BindCertBean.class);
                    if (mBean.getStatus() == 0) {
                        // The subject item read from the issued certificate is saved as
                        // "commonCert" only when binding succeeds.
                        String commonCert = cert.getSubjectItem(7, 0);
                        Log.e("wk", "commonCert==" + commonCert);
                        SPUtils.setString("commonCert", commonCert);
                        SPUtils.setString("isCompany", "0");
                    } else {
                        Toast.makeText(NewCertActivity.this, "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                    // Whether binding succeeded or not, the flow navigates, announces
                    // "com.to.sealGuide" and finishes.
                    if (fromType == 0) {
                        startActivity(new Intent(NewCertActivity.this, MainActivity.class));
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.to.sealGuide");
                    sendBroadcast(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                Log.e("wkFailure", e.toString());
                Toast.makeText(NewCertActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });


    }


    // receiver that binds the newly issued certificate
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The hash check is paired with an exact equals test, so bindingCertCn runs only for
            // the "com.NewCert.success" action.
            if ((action.hashCode() == -175376020 && action.equals("com.NewCert.success") ? (byte) 0 : -1) == 0) {
                bindingCertCn();
            }
        }
    };

    // unregister the broadcast receiver
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in initData, so the receiver does not outlive the
        // activity.
        unregisterReceiver(broadcastReceiver);
    }

}
