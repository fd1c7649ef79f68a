/*
 * Enrolls a new signing certificate into a newly created file device, binds it to a pass code on
 * the server, creates and uploads one seal per supplied image, then starts the QR-code signing
 * task and closes the screen. Enrollment runs on a worker thread. That thread fills the cert
 * fields and posts message 0 to the handler, or message 1 on failure, and binding then continues
 * on the main thread. Seals are handled strictly one at a time: each successful upload starts the
 * next index until keySealCount is reached, and then qrCodeSign runs. The progress dialog opened
 * in initView stays up through the whole chain.
 */
package com.wk.mobilesignaar.activity.IDReceive;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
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
import com.pelverix.pdf.reader.interf.ISealCreateListener;
import com.pelverix.pdf.reader.util.GetSealByCert;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.bean.BindCertBean;
import com.wk.mobilesignaar.bean.MainBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.MyUrl;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.settings.Setting;
import com.wk.mobilesignaar.utils.CertUtil;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.WKUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class MSaarReceiveActivity extends BaseActivity {

    /**
     * passCode, serviceNo, certName and the seal string come from the launching intent;
     * phoneNumber and Email are read from stored preferences.
     */
    private String passCode = "", serviceNo = "", sealImgB64String = "", certName = "", phoneNumber = "", Email = "";
    private Cert cert = null;
    /**
     * These are written by the enrollment thread before it posts message 0, and are then read by
     * the bind, seal and sign requests on the main thread.
     */
    private String commonCert = "", signCertB64 = "", deviceType = "";
    /**
     * Each entry is either an image on its own or "image|width|height".
     */
    private String[] sealImgB64Array;
    private Device device;
    /**
     * This is set once the binding succeeds, and saveSeal compares it with i+1 to decide whether
     * another seal remains.
     */
    private int keySealCount = 0;

    /**
     * The handler is built when the activity is constructed on the main thread, so handleMessage
     * runs there and can start network requests and show toasts.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                bindingCertCn();
            } else if (msg.what == 1) {
                Toast.makeText(MSaarReceiveActivity.this, "新办失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    @Override
    public int intiLayout() {
        return R.layout.activity_msaar_receive;
    }

    @Override
    public void initView() {
        createMyDialog("同步key中签章...");
        showMyDialog();
    }

    @Override
    public void initData() {
        // The "sealImgB64Array" extra carries a single comma-joined string, not an array.
        passCode = getIntent().getStringExtra("passCode");
        serviceNo = getIntent().getStringExtra("serviceNo");
        sealImgB64String = getIntent().getStringExtra("sealImgB64Array");
        certName = getIntent().getStringExtra("certName");
        phoneNumber = SPUtils.getString("phoneNumber", "");
        Email = SPUtils.getString("Email", "");
        // split always yields at least one element. For example, "a,b" gives two seals, and an
        // empty string gives one empty entry.
        sealImgB64Array = sealImgB64String.split(",");
        //开始新办
        newCert();
    }

    /**
     * 新办
     */
    private void newCert() {
        // Device creation and online enrollment block, so they run off the main thread.
        new Thread(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                try {
                    String stringDate = WKUtils.GetStringDateOnlyNumber();
                    // The device name gets a numeric date suffix so that each enrollment creates a
                    // new device. A resource value of "0" stores it in memory; any other value
                    // stores it on the SD card.
                    device = CertUtil.getProviderManager(MSaarReceiveActivity.this)
                            .createFileDevice(certName + stringDate,
                                    FileType.BKS,
                                    "0".equals(getString(R.string.ms_certLocation)) ? ProviderManager.FileDevicePosition.Memory : ProviderManager.FileDevicePosition.SDCard);
                    // The device must be opened and logged in before enrollment can write a
                    // certificate into it.
                    device.open();
                    device.login("123456");
                    OnlineEnroll onlineEnroll = new OnlineEnroll(MSaarReceiveActivity.this,
                            MyUrl.getInstance(getApplicationContext()).getOnlineUrl());
                    RequestForm rf = new RequestForm();
                    rf.SetStringItem("ProjectID", Setting.getSetting(getApplicationContext(), "projectid"));
                    rf.SetStringItem("DivID", "个人");
                    rf.SetStringItem("UserName", certName);
                    rf.SetStringItem("OperatorName", certName);
                    rf.SetStringItem("IdentityCard", "");
                    rf.SetStringItem("OperatorPhone", "");
                    rf.SetStringItem("appopenmoney", "0");
                    rf.SetStringItem("TOKENTYPE", "1");
                    // requestNew returns an acceptance number. doNew uses that number and a fresh
                    // time code to install the issued certificate into the device.
                    String acceptNo = onlineEnroll.requestNew(rf);
                    String timeCode = WKUtils.GetUniversalCodeUtils();
                    onlineEnroll.doNew(acceptNo, device, timeCode, certName, false);
                    Log.e("wk", "doNewSuccess");
                    final ProviderManager providerManager = CertUtil.getProviderManager(getApplicationContext());
                    // The provider manager is reset before the signing certificate is read back
                    // from the device at index 0.
                    providerManager.reset();
                    deviceType = device.getDeviceInfo().getDeviceName();
                    cert = device.getSignCert(0);
                    commonCert = cert.getSubjectItem(7, 0);
                    Log.e("wk", "commonCert==" + commonCert);
                    // The DER encoding is Base64-encoded without line breaks. That is the form
                    // sent to the binding request and to seal creation.
                    signCertB64 = Base64.encodeToString(cert.getX509Certificate().getEncoded(),Base64.NO_WRAP);

                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                } catch (CertResponseInstallException e) {
                    e.printStackTrace();
                    try {
                        final ProviderManager providerManager = CertUtil.getProviderManager(getApplicationContext());
                        providerManager.reset();
                        deviceType = device.getDeviceInfo().getDeviceName();
                        cert = device.getSignCert(0);
                        commonCert = cert.getSubjectItem(7, 0);
                        Log.e("wk", "commonCert==" + commonCert);

                        signCertB64 = Base64.encodeToString(cert.getX509Certificate().getEncoded(),Base64.NO_WRAP);

                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        handler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    finish();
                }
            }
        }).start();
    }

    /**
     * 绑定证书
     */
    private void bindingCertCn() {
        // The device id comes from preferences and is empty if it was never stored.
        String phoneDeviceSN = SPUtils.getString("deviceId", "");
        SendRequest.bindingCertCnByPassCode(getApplicationContext(),
                passCode, signCertB64, deviceType, "0", phoneDeviceSN, new MOkCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        Log.e("wkSuccess", response);
                        // An HTML body means the server returned a page instead of JSON. It is
                        // treated as a failure before any parsing.
                        if (response.contains("<html>")) {
                            Toast.makeText(MSaarReceiveActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                            hideMyDialog();
                            finish();
                            return;
                        }
                        BindCertBean mBean = JSON.parseObject(response, BindCertBean.class);
                        // Status 0 means the certificate is bound. Its common value is then
                        // persisted, and the seal chain starts at index 0.
                        if (mBean.getStatus() == 0) {
                            SPUtils.setString("commonCert", commonCert);
                            keySealCount = sealImgB64Array.length;
                            Log.e("wk","keySealCount=="+keySealCount);
                            if (keySealCount > 0) {
                                newSeal(sealImgB64Array[0], 0);
                            } else {
                                //开启签署任务
                                qrCodeSign();
                            }
                        } else {
                            Toast.makeText(MSaarReceiveActivity.this, "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    // On a network failure the dialog is hidden, but the screen stays open.
                    @Override
                    public void onFailure(Throwable e) {
                        hideMyDialog();
                        Log.e("wkFailure", e.toString());
                        Toast.makeText(MSaarReceiveActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 新章
     *
     * @param sealB64
     */
    private void newSeal(final String sealB64, final int i) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("certB64", signCertB64);
            // For example, "abc|120|80" sends sealB64 "abc", sealWidth "120" and sealHeight "80",
            // while "abc" alone sends only sealB64.
            if (sealB64.contains("|")) {
                String[] sealInfo = sealB64.split("\\|");
                jsonObject.put("sealB64", sealInfo[0]);
                Log.e("wk", "sealB64==" + sealInfo[0]);
                jsonObject.put("sealWidth", sealInfo[1]);
                Log.e("wk", "sealWidth==" + sealInfo[1]);
                jsonObject.put("sealHeight", sealInfo[2]);
                Log.e("wk", "sealHeight==" + sealInfo[2]);
            } else {
                jsonObject.put("sealB64", sealB64);
                Log.e("wk", "sealB64_2==" + sealB64);
            }
            // Seal name and owner come from subject item (0,0). The start and expiry are the
            // certificate's validity dates in epoch milliseconds.
            jsonObject.put("sealName", cert.getSubjectItem(0, 0) + "的签章");
            jsonObject.put("userType", 1);
            jsonObject.put("userName", commonCert);
            jsonObject.put("sealOwner", cert.getSubjectItem(0, 0));
            jsonObject.put("sealStart", cert.getNotBefore().getTime());
            jsonObject.put("sealExprie", cert.getNotAfter().getTime());
            new GetSealByCert(MSaarReceiveActivity.this).CreateSeal(jsonObject.toString(), new ISealCreateListener() {
                @Override
                public void onSealCreateSuccess(String json) {
                    Log.e("wk", "onSealCreateSuccessJson==" + json);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // The picture path is URL-encoded as UTF-8 before it is passed on as a
                        // request parameter.
                        final String picPath = URLEncoder.encode(jsonObject.getString("picture"), "UTF-8");
                        final String sealSN = jsonObject.getString("sealSerialNumber");
                        final String sealBase64 = jsonObject.getString("sealBase64");
                        // runOnUiThread makes saveSeal start from the main thread, whichever
                        // thread delivers this callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveSeal(picPath, sealSN, sealBase64,i);
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("wkException", ex.toString());
                        stopOnSealError();
                    }
                }

                @Override
                public void onSealCreateFailed(String json) {
                    Log.e("wk", "onSealCreateFailed==" + json);
                    stopOnSealError();
                }
            });
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            stopOnSealError();
        }
    }

    /**
     * This is the common exit for seal-step failures. It posts to the UI thread because it is
     * called from the creation listener and from catch blocks.
     */
    private void stopOnSealError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideMyDialog();
                Toast.makeText(MSaarReceiveActivity.this, "新办失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * 上传签章
     *
     * @param picPath
     */
    private void saveSeal(String picPath, final String sealSN,String sealBase64,final int i) {
        SendRequest.saveSeal(getApplicationContext(), passCode,
                cert.getSubjectItem(0, 0) + "的签章", picPath,
                "", sealSN, sealBase64,SPUtils.getString("deviceId",""), commonCert, "", new MOkCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        Log.e("wkSuccess", response);
                        // An HTML reply only shows a toast here; the chain still continues to the
                        // next step.
                        if (response.contains("<html>")) {
                            Toast.makeText(MSaarReceiveActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                        }
                        // With three seals, indexes 0 and 1 lead to newSeal for 1 and 2; at index
                        // 2, 3 < 3 fails, so qrCodeSign runs.
                        if (i+1 < keySealCount) {
                            newSeal(sealImgB64Array[i + 1], i+1);
                        } else {
                            //开启签署任务
                            qrCodeSign();
                        }
                    }

                    // A failed upload shows a toast, and no further seal or signing request
                    // follows.
                    @Override
                    public void onFailure(Throwable e) {
                        Log.e("wkFailure", e.toString());
                        Toast.makeText(MSaarReceiveActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 扫码签署
     */
    private void qrCodeSign() {
        // This is the final step. It links the service number, pass code and bound certificate,
        // and passes empty strings for the last two values.
        SendRequest.qrCodeSign(getApplicationContext(), serviceNo, passCode,
                commonCert, "", "", new MOkCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        Log.e("wkSuccess", response);
                        if (response.contains("<html>")) {
                            Toast.makeText(MSaarReceiveActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                            hideMyDialog();
                            finish();
                            return;
                        }
                        MainBean mBean = JSON.parseObject(response, MainBean.class);
                        // Status 0 records user identity "1" in preferences. Any other status only
                        // shows the server message.
                        if (mBean.getStatus() == 0) {
                            SPUtils.setString("userIdentity", "1");
                        } else {
                            Toast.makeText(MSaarReceiveActivity.this, "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                        // Whatever the status, a parsed reply closes the dialog and the screen.
                        hideMyDialog();
                        finish();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        hideMyDialog();
                        Log.e("wkFailure", e.toString());
                        Toast.makeText(MSaarReceiveActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are cleared so that an enrollment result posted after destruction does
        // not start binding.
        handler.removeCallbacksAndMessages(null);
    }

}
