/*
 * Handles the WeChat SDK callback after the user authorizes login, and turns the returned auth
 * code into an app session or a registration step. The SDK's handleIntent, called from onCreate,
 * onNewIntent and onActivityResult, dispatches to onReq or onResp. A successful response posts the
 * code to the server with wxLogin. Server status 0 starts a background task that saves the user
 * profile into SPUtils and syncs certificates and seals, then opens MainActivity. Status -404 goes
 * to registration, and every other outcome ends on a toast, LoginActivity or a plain finish. The
 * activity shows no layout of its own and always finishes once the response is handled.
 */
package com.wk.mobilesign.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tellafen.identity.asynctask.IDoInBackground;
import com.tellafen.identity.asynctask.IIsViewActive;
import com.tellafen.identity.asynctask.IPostExecute;
import com.tellafen.identity.asynctask.IPreExecute;
import com.tellafen.identity.asynctask.IPublishProgress;
import com.tellafen.identity.asynctask.MyAsyncTask;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.Login.LoginActivity;
import com.wk.mobilesign.activity.Login.Register3Activity;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesignaar.bean.LoginBean;
import com.wk.mobilesignaar.utils.check.SyncUtils;

/**
 * Entry activity the WeChat SDK targets; it implements IWXAPIEventHandler so handleIntent can call
 * back into onReq and onResp.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Set only in onDestroy; the background task reads it through isViewActive to tell whether
     * this activity has been destroyed.
     */
    private boolean isDestroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parses the launching intent with the shared SDK instance from MyApplication, which
        // synchronously calls onReq or onResp on this activity.
        MyApplication.iwxapi.handleIntent(getIntent(), WXEntryActivity.this);
    }

    //微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are only logged; the activity stays open, since nothing here
        // calls finish.
        Log.e("wk", "onReq==" + JSON.toJSONString(req));
    }

    //第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        Log.e("wk", "onResp==" + JSON.toJSONString(resp));
        // Only ERR_OK goes on to the server; cancel, deny and any other error code just close this
        // screen.
        int result = resp.errCode;
        switch (result) {
            case BaseResp.ErrCode.ERR_OK:
                //            登录成功
                Log.e("wk", "微信登录成功");
                // Serializing the response and reading its "code" property gets the auth code
                // without casting resp to a concrete response type.
                String json = JSON.toJSONString(resp);
                String code = JSON.parseObject(json).getString("code");
                // The device id saved earlier under "deviceId" is sent along; if none was stored,
                // an empty string is sent.
                String deviceCode = SPUtils.getString("deviceId", "");
                String appid = getString(R.string.ms_appid);
                // The server exchanges the WeChat code for an account; the callback below branches
                // on the integer "status" in the JSON reply.
                SendRequest.wxLogin(code, deviceCode, appid, new MOkCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        Log.e("wkSuccess", "wxLogin response received");
                        JSONObject jsonObject = JSON.parseObject(response);
                        // Status 0 means the WeChat account is bound to a user, so the profile in
                        // the response is saved locally before entering the main screen.
                        if (jsonObject.getIntValue("status") == 0) {
                            //                        保存登录信息
                            final ProgressDialog pDialog = new ProgressDialog(WXEntryActivity.this);
                            pDialog.setMessage("请稍候···");
                            pDialog.setCanceledOnTouchOutside(false);
                            pDialog.setCancelable(true);
                            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // The builder runs its stages in order: the pre-execute stage shows
                            // the dialog, the background stage writes preferences and syncs, and
                            // the post-execute stage navigates based on the returned string.
                            MyAsyncTask.newBuilder().setPreExecute(new IPreExecute() {
                                @Override
                                public void onPreExecute() {
                                    pDialog.show();
                                }
                            }).setDoInBackground(new IDoInBackground<String, Integer, String>() {
                                @Override
                                public String doInBackground(IPublishProgress<Integer> publishProgress, String... strings) {
                                    try {
                                        // The same response is parsed again into LoginBean so the
                                        // profile fields can be read through typed getters; the
                                        // status is checked a second time on that bean.
                                        LoginBean loginBean = JSON.parseObject(response, LoginBean.class);
                                        if (loginBean.getStatus() == 0) {
//                                    0 login成功
                                            SPUtils.setString("phoneNumber", JSON.parseObject(response).getJSONObject("data").getString("phoneNumber"));
//                                    获取账户类型
                                            SPUtils.setString("userIdentity", loginBean.getData().getUserIdentity());
//                                    获取userId
                                            SPUtils.setString("userId", loginBean.getData().getUserId());
//                                    获取passCode
                                            SPUtils.setString("passCode", loginBean.getData().getPassCode());
//                                    获取身份证名字
                                            SPUtils.setString("idCardName", loginBean.getData().getName());
//                                    获取身份证号
                                            SPUtils.setString("idCardNumber", loginBean.getData().getIdCard());
//                                    获取是否是企业账号
                                            if (loginBean.getData().getIscompany() != null && !loginBean.getData().getIscompany().equals("")) {
                                                // A non-empty iscompany value is stored as is; null
                                                // or empty becomes "0", so isCompany is never left
                                                // unset after this login.
                                                SPUtils.setString("isCompany", loginBean.getData().getIscompany());
                                            } else {
                                                SPUtils.setString("isCompany", "0");
                                            }
//                                    获取企业名称
                                            SPUtils.setString("companyName", loginBean.getData().getCompanyName());

//                                                获取微信id
                                            SPUtils.setString("wxid", loginBean.getData().getWxid());

//                                    登录后同步证书、章到本地
                                            SyncUtils.syncCertAndSeal(getApplicationContext(), SyncUtils.isCo(loginBean.getData().getIscompany()), loginBean.getData().getPassCode(), SPUtils.getString("deviceId", ""));
//                                    同步测试pdf
                                            SyncUtils.examplePDF(WXEntryActivity.this);
                                            // Reached only after every preference write and both
                                            // sync calls finished without throwing; the
                                            // post-execute stage treats exactly "success" as a
                                            // completed login.
                                            return "success";
                                        } else {
                                            // "login" sends the user back to the regular login
                                            // screen.
                                            return "login";
                                        }
                                    } catch (Exception e) {
                                        // Any exception becomes its message, which matches neither
                                        // marker and ends up in the toast branch of onPostExecute.
                                        return e.getMessage();
                                    }

                                }
                            }).setViewActive(new IIsViewActive() {
                                @Override
                                public boolean isViewActive() {
                                    // True until onDestroy runs, so the task can check whether the
                                    // activity is still alive before touching it.
                                    return !isDestroyed;
                                }
                            }).setPostExecute(new IPostExecute<String>() {
                                @Override
                                public void onPostExecute(String result) {
                                    // The dialog is dismissed on every outcome before the result
                                    // is checked.
                                    pDialog.cancel();
                                    if ("success".equals(result)) {
                                        // LoginActivity keeps a static reference to itself;
                                        // finishing it here removes the login screen from the back
                                        // stack before MainActivity opens.
                                        if (LoginActivity.loginActivity!=null){
                                            LoginActivity.loginActivity.finish();
                                        }
                                        ((MyApplication) getApplication()).setLogin(true);
                                        // setLogin(true) has just marked the application as logged
                                        // in, so MainActivity starts in the signed-in state.
                                        startActivity(new Intent(WXEntryActivity.this, MainActivity.class));
                                        finish();
                                    } else if ("login".equals(result)) {
                                        startActivity(new Intent(WXEntryActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        // Failures reported as exception text are shown to the
                                        // user, then the user is returned to login.
                                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                                        startActivity(new Intent(WXEntryActivity.this, LoginActivity.class));
                                        finish();
                                    }
                                }
                            }).start();

                        } else if (jsonObject.getIntValue("status") == -404) {
                            //        跳转新手机号注册界面
                            startActivity(new Intent(WXEntryActivity.this, Register3Activity.class)
                                    .putExtra("fromType", 1).putExtra("wxid", jsonObject.getString("data")));
                            // Status -404 opens Register3Activity with fromType 1, and the "data"
                            // string from the reply is passed on as wxid so registration can bind
                            // the phone number to this WeChat account.
                            finish();
                        } else {
                            // Any other status shows a generic WeChat-login failure toast.
                            Toast.makeText(WXEntryActivity.this, "微信登录失败", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // A network or transport failure shows a hint to check the network and
                        // closes the screen.
                        Log.e("wkFailure", throwable.toString());
                        Toast.makeText(WXEntryActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
                break;
            // A user cancel or a denied authorization only gets a log line; no toast is shown
            // before finishing.
            case BaseResp.ErrCode.ERR_USER_CANCEL:
//            取消
                Log.e("wk", "微信登录取消");
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
//            拒绝
                Log.e("wk", "微信登录拒绝");
                finish();
                break;
            // Any unlisted error code closes the activity silently.
            default:
                finish();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy so isViewActive reports false from then on.
        isDestroyed = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results delivered through onActivityResult are passed to the SDK as well, so onResp can
        // also be triggered from this path.
        MyApplication.iwxapi.handleIntent(data, WXEntryActivity.this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first launched the activity.
        this.setIntent(intent);
        // If the SDK does not handle the new intent, the activity finishes instead of staying on
        // screen with nothing to show.
        if (!MyApplication.iwxapi.handleIntent(intent, WXEntryActivity.this)) {
            finish();
        }
    }
}
