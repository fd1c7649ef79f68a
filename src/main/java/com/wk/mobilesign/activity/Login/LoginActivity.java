/*
 * Drives the account-and-password login screen. initView wires the clickable views and hides the
 * find-password, register and WX-login entries unless the settings "showReg" and "showWX" equal
 * "1". onClick dispatches on the view id. The login branch validates the trimmed fields, stores
 * the telephony device id under "deviceId" and passes it to loginSync. loginSync runs
 * SyncUtils.login and then syncCertAndSeal inside MyAsyncTask, and the background step returns
 * "success" or a message string. onPostExecute uses that string either to save the auto-login
 * choice and open MainActivity, or to toast the message. A static reference to the live instance
 * is kept between initData and onDestroy.
 */
package com.wk.mobilesign.activity.Login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.asynctask.IDoInBackground;
import com.tellafen.identity.asynctask.IIsViewActive;
import com.tellafen.identity.asynctask.IPostExecute;
import com.tellafen.identity.asynctask.IPreExecute;
import com.tellafen.identity.asynctask.IPublishProgress;
import com.tellafen.identity.asynctask.MyAsyncTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesign.baseUI.BaseActivity;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesign.utils.WKUtils;
import com.wk.mobilesignaar.bean.LoginBean;
import com.wk.mobilesignaar.settings.Setting;
import com.wk.mobilesignaar.utils.check.SyncUtils;

/**
 * Views are bound in initView and handled by this class's onClick. Username and password are
 * re-read from the fields on every click, before the switch.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText etUsername, etPassword;
    private ImageView ivSelect, ivWXLogin;
    private TextView tvFindPassword, tvLogin, tvRegister;

    /**
     * Trimmed copies of the input fields, overwritten at the start of each onClick. The background
     * success branch reads username again to choose which preference key stores it.
     */
    private String username = "", password = "";
    /**
     * Starts at 1 to match the selected image set in initView. It is saved as "isAutoLogin" only
     * after a successful login, so toggling it leaves nothing stored if login fails.
     */
    private int isSelect = 1;       // 1--自动登录 0--不自动登录
    /**
     * Set in onDestroy and read by the task's isViewActive callback.
     */
    private boolean isDestroyed = false;

    /**
     * Assigned in initData and cleared in onDestroy.
     */
    public static LoginActivity loginActivity = null;

    @Override
    public void setStatusBar() {
        super.setStatusBar();
        // The status-bar colour and the layout-fullscreen flag are applied only on API 21 and
        // above; below that only the base class setup runs.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.transparent));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public int intiLayout() {
        return R.layout.activity_login;
    }

    @Override
    public void initView() {
        etUsername = findViewById(R.id.et_login_username);
        etPassword = findViewById(R.id.et_login_password);
        ivSelect = findViewById(R.id.iv_login_select);
        tvFindPassword = findViewById(R.id.tv_login_find_password);
        tvLogin = findViewById(R.id.tv_login_login);
        tvRegister = findViewById(R.id.tv_login_register);
        ivWXLogin = findViewById(R.id.iv_login_wx_login);

        ivSelect.setOnClickListener(this);
        tvFindPassword.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        ivWXLogin.setOnClickListener(this);

        ivSelect.setImageResource(R.mipmap.img_login_select);

        // Any setting value other than exactly "1", for example an empty string, hides both the
        // find-password and register links.
        if (!Setting.getSetting(this.getApplicationContext(), "showReg").equals("1")) {
            tvFindPassword.setVisibility(View.GONE);
            tvRegister.setVisibility(View.GONE);
        }
        if (!Setting.getSetting(this.getApplicationContext(), "showWX").equals("1")) {
            ivWXLogin.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        loginActivity = this;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View v) {
        // Read before the switch so every branch, including the async login, sees the current
        // trimmed text. Whitespace-only input becomes empty and fails the checks below.
        username = etUsername.getText().toString().trim();
        password = etPassword.getText().toString().trim();

        switch (v.getId()) {
            case R.id.iv_login_select:      // 自动登录
                // Toggle: 0 becomes 1 with the selected image, and any other value becomes 0 with
                // the unselected image.
                if (isSelect == 0) {
                    ivSelect.setImageResource(R.mipmap.img_login_select);
                    isSelect = 1;
                } else {
                    ivSelect.setImageResource(R.mipmap.img_login_unselect);
                    isSelect = 0;
                }
                break;
            case R.id.tv_login_find_password:       // 忘记密码
                startActivity(new Intent(this, FindPasswordActivity.class));
                break;
            case R.id.tv_login_login:       // 登录

                // 隐藏键盘
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding happens before the empty checks, so the keyboard closes even when
                // validation then returns early.
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                // 非空校验
                if (TextUtils.isEmpty(username)) {
                    Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The device id is written to preferences and then read back, so loginSync
                // receives whatever SPUtils returns for "deviceId", with an empty-string fallback.
                // Register3Activity.getCode reads the same key.
                TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                String myIMSI = tm.getDeviceId();
                SPUtils.setString("deviceId", myIMSI);

                String deviceId = SPUtils.getString("deviceId", "");
                loginSync(username, password, deviceId);
                break;
            case R.id.tv_login_register:        // 注册
                // fromType 0 with an empty wxid selects Register3Activity's plain registration
                // mode.
                startActivity(new Intent(this, Register3Activity.class).putExtra("fromType", 0).putExtra("wxid", ""));
                break;
            case R.id.iv_login_wx_login:        // 微信登录
                // This branch only sends the SendAuth request through the shared API object. It
                // neither waits for nor handles the response here.
                if (MyApplication.iwxapi.isWXAppInstalled()) {
                    //发送授权登录信息
                    SendAuth.Req req = new SendAuth.Req();
                    //应用的作用域，获取个人信息
                    req.scope = "snsapi_userinfo";
                    //用于保持请求和回调的状态，授权请求后原样带回给第三方
                    req.state = "ms_微信登录";
                    MyApplication.iwxapi.sendReq(req);
                } else {
                    Toast.makeText(mContext, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        // Cleared only if the static still points at this instance, so a newer LoginActivity that
        // already replaced it is not nulled.
        if (loginActivity == this) {
            loginActivity = null;
        }
    }

    /**
     * pnoraccount is the raw account text and deviceId may be empty. Pre-execute shows the
     * progress dialog, and post-execute always hides it before branching on the result.
     */
    private void loginSync(final String pnoraccount, final String userPwd, final String deviceId) {
        MyAsyncTask.newBuilder()
                .setPreExecute(new IPreExecute() {
                    @Override
                    public void onPreExecute() {
                        createMyDialog("请稍候···");
                        showMyDialog();
                    }
                })
                .setDoInBackground(new IDoInBackground<String, Integer, String>() {
                    @Override
                    public String doInBackground(IPublishProgress<Integer> publishProgress, String... params) {
                        try {

                            String userType = "1";

                            String appid = getString(R.string.ms_appid);
                            String appmark = Setting.getSetting(getApplicationContext(), "appmark");
                            String pnoraccountNew;
                            // When an appmark setting exists, the account sent is account plus
                            // appmark plus userType. For example, "user01" with appmark "ab"
                            // becomes "user01ab1". With no appmark the account is sent unchanged.
                            if (TextUtils.isEmpty(appmark)) {
                                pnoraccountNew = pnoraccount;
                            } else {
                                pnoraccountNew = pnoraccount + appmark + (TextUtils.isEmpty(userType) ? "" : userType);
                            }


                            // 执行登录并同步证书和印章
                            LoginBean loginBean = SyncUtils.login(getApplicationContext(), pnoraccountNew, userPwd, deviceId, appid);
                            // Status 0 means success. Profile fields are saved first, then the
                            // certificate and seal sync runs using the passCode and company flag
                            // just returned.
                            if (loginBean.getStatus() == 0) {
                                // The login name is stored under phoneNumber when WKUtils.isPhone
                                // accepts it, otherwise under Email.
                                if (WKUtils.isPhone(username)) {
                                    SPUtils.setString("phoneNumber", username);
                                } else {
                                    SPUtils.setString("Email", username);
                                }
                                SPUtils.setString("userIdentity", loginBean.getData().getUserIdentity());
                                SPUtils.setString("userId", loginBean.getData().getUserId());
                                SPUtils.setString("passCode", loginBean.getData().getPassCode());
                                SPUtils.setString("idCardName", loginBean.getData().getName());
                                SPUtils.setString("idCardNumber", loginBean.getData().getIdCard());
                                // A null or empty company flag is stored as "0", while
                                // SyncUtils.isCo below still receives the raw value.
                                if (loginBean.getData().getIscompany() != null && !loginBean.getData().getIscompany().equals("")) {
                                    SPUtils.setString("isCompany", loginBean.getData().getIscompany());
                                } else {
                                    SPUtils.setString("isCompany", "0");
                                }
                                SPUtils.setString("companyName", loginBean.getData().getCompanyName());
                                SPUtils.setString("wxid", loginBean.getData().getWxid());

                                // Runs on the background thread. If it throws, the catch below
                                // returns the exception message and the user stays on this screen,
                                // although the preferences above were already written.
                                SyncUtils.syncCertAndSeal(getApplicationContext(), SyncUtils.isCo(loginBean.getData().getIscompany()),
                                        loginBean.getData().getPassCode(), deviceId);
                                return "success";
                            } else {
                                // The server message is preferred, and a null or empty msg falls
                                // back to a generic error string.
                                if (null != loginBean.getMsg() && !TextUtils.isEmpty(loginBean.getMsg())) {
                                    return loginBean.getMsg();
                                } else {
                                    return "错误";
                                }
                            }
                        } catch (Exception e) {
                            // The exception message becomes the result. It may be null, which
                            // differs from "success" and therefore goes to the toast branch.
                            return e.getMessage();
                        }
                    }
                })
                .setViewActive(new IIsViewActive() {
                    @Override
                    public boolean isViewActive() {
                        // Returns false once onDestroy has set the flag.
                        return !isDestroyed;
                    }
                })
                .setPostExecute(new IPostExecute<String>() {
                    @Override
                    public void onPostExecute(String result) {
                        hideMyDialog();
                        // Only the exact string "success" counts as success; any server or
                        // exception message goes to the toast.
                        if ("success".equals(result)) {
                            // The auto-login choice and the application's login flag are set
                            // before MainActivity starts. finish then removes the login screen
                            // from the back stack.
                            SPUtils.setInt("isAutoLogin", isSelect);
                            ((MyApplication) getApplication()).setLogin(true);
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).start();
    }
}
