/*
 * Runs the startup flow that ends on the login screen or the main screen. initData creates two
 * folders on external storage, registers a receiver for "update.no.do", then checks the dangerous
 * permissions. With all permissions held it stores the device id and starts an update check. When
 * the receiver gets the no-update action, Mthd.initSetting runs, and its success calls
 * isAutoLogin, which reads the stored flag. An auto login runs on a MyAsyncTask that copies the
 * returned user fields into SPUtils, syncs the certificate and seal, and routes by the result
 * string. The isDestroyed flag is shared with that task so the task can learn whether the activity
 * is gone.
 */
package com.wk.mobilesign.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.tellafen.identity.asynctask.IDoInBackground;
import com.tellafen.identity.asynctask.IIsViewActive;
import com.tellafen.identity.asynctask.IPostExecute;
import com.tellafen.identity.asynctask.IPreExecute;
import com.tellafen.identity.asynctask.IPublishProgress;
import com.tellafen.identity.asynctask.MyAsyncTask;
import com.wk.checkupdatelibrary.checkupdate.CheckUpdate;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.Login.LoginActivity;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesignaar.bean.LoginBean;
import com.wk.mobilesignaar.settings.Mthd;
import com.wk.mobilesignaar.utils.check.SyncUtils;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 闪屏页
 */


public class SplashActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    // 获取手机存储读写权限编码
    private static final int PERMISSION = 101;
    // 手机危险权限组
    private String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
    };

    /**
     * 获取更新检测结果
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // A null action is skipped, only "update.no.do" is handled, and every other action is
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "update.no.do":
                        Log.e("app", "不更新");
                        // Errors thrown directly by initSetting are shown as a toast with the
                        // exception text, and its onFailure message is shown the same way; in both
                        // cases the flow stops on the splash screen.
                        try {
                            // 当不需要更新时初始化配置
                            Mthd.initSetting(
                                    SplashActivity.this.getApplicationContext(),
                                    new Mthd.LoginCallback() {
                                        @Override
                                        public void onPreExecute() {

                                        }

                                        @Override
                                        public void onSuccess() {
                                            // 验证是否需要自动登录
                                            isAutoLogin();
                                        }

                                        @Override
                                        public void onFailure(String msg) {
                                            SyncUtils.showShortToast(SplashActivity.this.getApplicationContext(), msg);
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                            SyncUtils.showShortToast(SplashActivity.this.getApplicationContext(), e.toString());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Set in onDestroy and read by the auto-login task's isViewActive.
     */
    private boolean isDestroyed = false;

    @Override
    public int intiLayout() {
        return R.layout.activity_splash;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {
        // Folder creation failures are only logged. mkdir makes a single level, and its result is
        // not checked.
        try {
            File file1 = new File(Environment.getExternalStorageDirectory() + "/tellafen");
            if (!file1.exists()) {
                file1.mkdir();
            }
            File file2 = new File(Environment.getExternalStorageDirectory() + "/yizhengqian");
            if (!file2.exists()) {
                file2.mkdir();
            }
        } catch (Exception e) {
            Log.e("appException", e.toString());
        }
        // 注册广播接收者
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update.no.do");
        registerReceiver(broadcastReceiver, intentFilter);
        // 开始动态获取权限检测
        getPermissions();
    }

    /**
     * 手机权限获取
     */
    @SuppressLint("MissingPermission")
    private void getPermissions() {
        // When every permission is already held, the device id is saved and the update check
        // starts. Otherwise EasyPermissions shows the request, and the answer comes back through
        // onRequestPermissionsResult.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            SPUtils.setString("deviceId", tm.getDeviceId());
            checkUpdate();
        } else {
            EasyPermissions.requestPermissions(this, "需以下权限才能正常使用", PERMISSION, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted and
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // EasyPermissions reports granted and denied lists separately, so with a partial grant
        // both this method and onPermissionsDenied run.
        checkUpdate();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only shows a toast; nothing here asks again.
        Toast.makeText(this, "需前往设置开启权限", Toast.LENGTH_LONG).show();
    }

    /**
     * 版本更新检测
     */
    private void checkUpdate() {
        // The check sends type 0, the platform "android", the app id and the installed
        // versionName. If the package lookup fails, version stays "". The answer comes back as a
        // broadcast that the receiver above handles.
        int type = 0;
        String platform = "android";
        String appid = "YOUR_APP_ID";
        String version = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            Log.e("app", e.toString());
        }
        CheckUpdate.getInstance(this)
                .getCheckData(type, platform, appid, version);
    }

    /**
     * 是否需要自动登录
     */
    private void isAutoLogin() {
        // An unset flag reads as 0 and opens the login screen, 1 starts an auto login with the
        // stored passCode and deviceId, and any other value does nothing.
        int isAutoLogin = SPUtils.getInt("isAutoLogin", 0);
        if (isAutoLogin == 0) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (isAutoLogin == 1) {
            String passCode = SPUtils.getString("passCode", "");
            String deviceId = SPUtils.getString("deviceId", "");
            autoLoginSync(passCode, deviceId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the receivers are removed so that a task finishing later reports the view as
        // inactive.
        isDestroyed = true;
        // 注销广播接收者
        unregisterReceiver(broadcastReceiver);
        // 注销检测更新的广播接收者
        CheckUpdate.getInstance(this);
        // The update checker's static receiver is removed too; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(CheckUpdate.broadcastReceiver);
    }

    /**
     * 自动登录
     *
     * @param passCode 登录凭证
     * @param deviceId 设备编号
     */
    private void autoLoginSync(final String passCode, final String deviceId) {
        // The pre step shows a waiting dialog. The background step returns "success", "login" or
        // an exception message, and the post step hides the dialog and routes on that string.
        MyAsyncTask.newBuilder()
                .setPreExecute(new IPreExecute() {
                    @Override
                    public void onPreExecute() {
                        SplashActivity.this.createMyDialog("请稍候···");
                        SplashActivity.this.showMyDialog();
                    }
                })
                .setDoInBackground(new IDoInBackground<String, Integer, String>() {
                    // Holds the outcome set by doInBackground; it stays null until a branch
                    // assigns it.
                    String result = null;

                    @Override
                    public String doInBackground(IPublishProgress<Integer> iPublishProgress, String... strings) {
                        try {
                            LoginBean loginBean = SyncUtils.autoLogin(SplashActivity.this.getApplicationContext(), passCode);
                            // Status 0 means the login worked. The user fields are stored, and the
                            // stored passCode is replaced with the one returned.
                            if (loginBean.getStatus() == 0) {
                                SPUtils.setString("userIdentity", loginBean.getData().getUserIdentity());
                                SPUtils.setString("userId", loginBean.getData().getUserId());
                                SPUtils.setString("passCode", loginBean.getData().getPassCode());
                                SPUtils.setString("idCardName", loginBean.getData().getName());
                                SPUtils.setString("idCardNumber", loginBean.getData().getIdCard());
                                // A null or empty company flag is stored as "0".
                                if (loginBean.getData().getIscompany() == null || loginBean.getData().getIscompany().equals("")) {
                                    SPUtils.setString("isCompany", "0");
                                } else {
                                    SPUtils.setString("isCompany", loginBean.getData().getIscompany());
                                }
                                SPUtils.setString("companyName", loginBean.getData().getCompanyName());
                                SPUtils.setString("wxid", loginBean.getData().getWxid());
                                // 同步证书印章
                                boolean isCo = SyncUtils.isCo(loginBean.getData().getIscompany());
                                SyncUtils.syncCertAndSeal(SplashActivity.this.getApplicationContext(), isCo, loginBean.getData().getPassCode(), deviceId);
                                result = "success";
                            } else {
                                result = "login";
                            }
                        } catch (Exception e) {
                            // getMessage can return null, and a null result falls to the final
                            // else branch.
                            result = e.getMessage();
                        }
                        return result;
                    }
                })
                .setViewActive(new IIsViewActive() {
                    @Override
                    public boolean isViewActive() {
                        // Reports whether the activity still exists, so the task can tell if the
                        // view is still active.
                        return !isDestroyed;
                    }
                })
                .setPostExecute(new IPostExecute<String>() {
                    @Override
                    public void onPostExecute(String s) {
                        SplashActivity.this.hideMyDialog();
                        // "success" marks the app logged in and opens the main screen, and "login"
                        // opens the login screen. Any other text is shown as a toast before the
                        // login screen opens, and every branch finishes the splash.
                        if ("success".equals(s)) {
                            ((MyApplication) SplashActivity.this.getApplication()).setLogin(true);
                            SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            SplashActivity.this.finish();
                        } else if ("login".equals(s)) {
                            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                            finish();
                        } else {
                            Toast.makeText(SplashActivity.this.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                })
                .start();
    }
}
