/*
 * Drives startup and login for the app. initSetting and loginSync do their network work in a
 * MyAsyncTask background step and report through LoginCallback: onPreExecute comes from the task's
 * pre-execute step, and onSuccess or onFailure from its post-execute step. loginSync saves the
 * session fields to SPUtils, syncs certificates and seals, and loads seals through PDFApplication
 * before it reports success. logout blanks those same keys. toScan goes ahead only when a
 * commonCert value is stored, and init points both shared-preference holders at the MobileSign_APP
 * file and installs the license.
 */
package com.wk.mobilesignaar.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.tellafen.crypto.imp.LICENSE;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.pelverix.pdf.reader.util.StaticData;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.asynctask.IDoInBackground;
import com.wk.mobilesignaar.asynctask.IIsViewActive;
import com.wk.mobilesignaar.asynctask.IPostExecute;
import com.wk.mobilesignaar.asynctask.IPreExecute;
import com.wk.mobilesignaar.asynctask.IPublishProgress;
import com.wk.mobilesignaar.asynctask.MyAsyncTask;
import com.wk.mobilesignaar.bean.LoginBean;
import com.wk.mobilesignaar.utils.AppUtils;
import com.wk.mobilesignaar.utils.PublicStaticData;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.check.SyncUtils;

import java.util.HashSet;

public class Mthd {

    /**
     * 登录回调
     */
    public interface LoginCallback {
        /**
         * Invoked from the task's pre-execute step, before the background work runs.
         */
        void onPreExecute();

        void onSuccess();

        /**
         * errorMessage is the server's msg, the fallback text error, or an exception's message,
         * and that message can be null.
         */
        void onFailure(String errorMessage);
    }


    /**
     * Runs only SyncUtils.initSetting in the background. The literal string success is the only
     * success marker; any exception is turned into its message and passed to onFailure, so an
     * exception without a message yields onFailure(null).
     */
    @SuppressLint("MissingPermission")
    public static void initSetting(Context context, LoginCallback loginCallback) {
        MyAsyncTask.newBuilder()
                .setPreExecute(new IPreExecute() {
                    @Override
                    public void onPreExecute() {
                        loginCallback.onPreExecute();
                    }
                })
                .setDoInBackground(new IDoInBackground<String, Integer, String>() {
                    @Override
                    public String doInBackground(IPublishProgress<Integer> publishProgress, String... strings) {

                        try {
                            SyncUtils.initSetting(context);
                            return "success";
                        } catch (Exception e) {

                            return e.getMessage();
                        }
                    }
                }).setViewActive(new IIsViewActive() {
            @Override
            public boolean isViewActive() {
                return true;
            }
        }).setPostExecute(new IPostExecute<String>() {
            @Override
            public void onPostExecute(String result) {
                if ("success".equals(result)) {
                    loginCallback.onSuccess();
                } else {
                    loginCallback.onFailure(result);
                }
            }
        }).start();
    }


    /**
     * Reads the device id synchronously on the calling thread, before the task starts. getDeviceId
     * needs phone-state permission and the lint check is only suppressed, so a SecurityException
     * from it reaches the caller with no callback fired.
     */
    @SuppressLint("MissingPermission")
    public static void loginSync(final Context context, final String pnoraccount, final String userPwd, final String userType, LoginCallback loginCallback) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The id is stored in preferences and read back into a final local so the anonymous
        // background class can capture it; logout later blanks the stored copy.
        SPUtils.setString("deviceId", tm.getDeviceId());
        final String deviceId = SPUtils.getString("deviceId", "");
        MyAsyncTask.newBuilder()
                .setPreExecute(new IPreExecute() {
                    @Override
                    public void onPreExecute() {
                        loginCallback.onPreExecute();
                    }
                })
                .setDoInBackground(new IDoInBackground<String, Integer, String>() {
                    @Override
                    public String doInBackground(IPublishProgress<Integer> publishProgress, String... strings) {

                        try {
                            SyncUtils.initSetting(context);
                            String appid = context.getString(R.string.ms_appid);
                            String appmark = Setting.getSetting(context, "appmark");
                            // The login name gets appmark and then userType appended, but only
                            // when appmark is non-empty. Account user1, appmark A and userType 2
                            // give user1A2, while an empty appmark drops userType as well.
                            String pnoraccountNew = pnoraccount;
                            if (!TextUtils.isEmpty(appmark)) {
                                pnoraccountNew += (appmark + (TextUtils.isEmpty(userType) ? "" : userType));
                            }

                            LoginBean loginBean = SyncUtils.login(context, pnoraccountNew, userPwd, deviceId, appid);
                            // Status 0 is the only success branch. Any other status returns the
                            // server message, or the text error when that message is null or
                            // empty.
                            if (loginBean.getStatus() == 0) {
                                // An iscompany of "0" stores the entered account as phoneNumber;
                                // any other value, null included, stores it as Email. The stored
                                // account is the one the user typed, not the suffixed one sent to
                                // login.
                                if ("0".equals(loginBean.getData().getIscompany())) {
                                    SPUtils.setString("phoneNumber", pnoraccount);
                                } else {
                                    SPUtils.setString("Email", pnoraccount);
                                }
                                SPUtils.setString("userIdentity", loginBean.getData().getUserIdentity());
                                SPUtils.setString("userId", loginBean.getData().getUserId());
                                SPUtils.setString("passCode", loginBean.getData().getPassCode());
                                SPUtils.setString("idCardName", loginBean.getData().getName());
                                SPUtils.setString("idCardNumber", loginBean.getData().getIdCard());

                                // A null or empty iscompany is saved as 2, so isCompany is never
                                // left empty after a successful login.
                                if (loginBean.getData().getIscompany() == null || loginBean.getData().getIscompany().equals("")) {
                                    SPUtils.setString("isCompany", "2");
                                } else {
                                    SPUtils.setString("isCompany", loginBean.getData().getIscompany());
                                }
                                SPUtils.setString("companyName", loginBean.getData().getCompanyName());
                                //这里要同步证书、印章
                                SyncUtils.syncCertAndSeal(context, SyncUtils.isCo(loginBean.getData().getIscompany()), loginBean.getData().getPassCode(), deviceId);

                                // Reached only when syncCertAndSeal returns normally. If it
                                // throws, the session values above are already saved but the
                                // result is the exception's message, so onFailure fires with the
                                // preferences partly filled.
                                return "success";
                            } else {
                                if (loginBean.getMsg() != null && !TextUtils.isEmpty(loginBean.getMsg())) {
                                    return loginBean.getMsg();
                                } else {
                                    return "error";
                                }
                            }
                        } catch (Exception e) {

                            // getMessage can be null, in which case onFailure receives null.
                            return e.getMessage();
                        }
                    }
                }).setViewActive(new IIsViewActive() {
            @Override
            public boolean isViewActive() {
                return true;
            }
        }).setPostExecute(new IPostExecute<String>() {
            @Override
            public void onPostExecute(String result) {
                if ("success".equals(result)) {
                    // Success is reported only after PDFApplication finishes loading seals, so
                    // onSuccess arrives later than the background result.
                    PDFApplication.asyncLoadSeals(new PDFApplication.AsyncTaskListener() {
                        @Override
                        public void onExecutePre() {

                        }

                        @Override
                        public void onExecuteSuccess() {
                            loginCallback.onSuccess();
                        }

                        @Override
                        public void onExecuteFail(PDFException e) {
                            // A seal-load failure still counts as a successful login. onSuccess is
                            // called, and then the PDFException message is shown as a short toast
                            // on the application context.
                            loginCallback.onSuccess();
                            SyncUtils.showShortToast(context.getApplicationContext(), e.getMessage());
                        }
                    });


                } else {
                    loginCallback.onFailure(result);
                }
            }
        }).start();
    }

    /**
     * Blanks every session key that loginSync writes, plus deviceId and commonCert. It also sets
     * isAutoLogin to 0 and replaces authSealSN with an empty set, and leaves the keys read by
     * Setting.getSetting untouched.
     */
    public static void logout() {
        SPUtils.setInt("isAutoLogin", 0);
        SPUtils.setString("deviceId", "");
        SPUtils.setString("phoneNumber", "");
        SPUtils.setString("Email", "");
        SPUtils.setString("userId", "");
        SPUtils.setString("passCode", "");
        SPUtils.setString("userIdentity", "");
        SPUtils.setString("isCompany", "");
        SPUtils.setString("companyName", "");
        SPUtils.setString("idCardName", "");
        SPUtils.setString("idCardNumber", "");
        SPUtils.setString("commonCert", "");
        SPUtils.setSet("authSealSN", new HashSet<String>());
    }

    /**
     * Scanning requires a stored commonCert. When none is stored, the "" default makes the check
     * fail, so a short not-found toast is shown and AppUtils.toScan is never called.
     */
    public static void toScan(Context context, final String serviceNo) {
        String commonCert = SPUtils.getString("commonCert", "");
        if (TextUtils.isEmpty(commonCert)) {
            Toast.makeText(context.getApplicationContext(), "未找到证书", Toast.LENGTH_SHORT).show();
            return;
        }
        AppUtils.toScan(context, serviceNo);


    }

    /**
     * Both static preference holders get the same private MobileSign_APP file. LICENSE receives
     * the context before the license string from resources, and callers must handle the checked
     * Exception this method declares.
     */
    public static void init(Context context) throws Exception {
        PublicStaticData.mySharedPreferences = context.getSharedPreferences("MobileSign_APP", Context.MODE_PRIVATE);
        StaticData.mySharedPreferences = context.getSharedPreferences("MobileSign_APP", Context.MODE_PRIVATE);
        String license = context.getString(R.string.app_license);
        LICENSE.getInstance().setContext(context);
        LICENSE.getInstance().setLicense(license);

    }
}
