/*
 * Runs the same amount-submission flow as MoneyActivity, with three differences in how it starts
 * and reports. The app MAC key and app ID come from intent extras when given, otherwise from
 * resources, and they are kept in fields used by the background request. On creation and on each
 * new intent the model's return code is preset from its person return code, and a person code of
 * "1002" forwards the model at once. next() either starts the sdk_end_corp activity or broadcasts
 * the model, chosen by the identity_result_type resource. After a reply, handleMessage overwrites
 * the return code and message, then next() reports the model and the activity finishes.
 */
package com.tellafen.identity.corp.context;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tellafen.identity.R;
import com.tellafen.identity.asynctask.IDoInBackground;
import com.tellafen.identity.asynctask.IIsViewActive;
import com.tellafen.identity.asynctask.IPostExecute;
import com.tellafen.identity.asynctask.IPreExecute;
import com.tellafen.identity.asynctask.IPublishProgress;
import com.tellafen.identity.asynctask.MyAsyncTask;
import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;

import org.json.JSONObject;

/***
 * 打款验证
 *
 */
public class MoneyAuthActivity extends BaseActivity {

    // 提交
    private static final int HANDLER_COMMIT = 0x01;
    private CorpInfoModel corpInfoModel;

    private EditText money_money_et;
    private ProgressDialog progressDialog;
    /**
     * Sign outgoing requests and verify replies; set in initData and replaced in onNewIntent.
     */
    private String interface_appMacKey;
    private String interface_appID;

    @Override
    protected int setContentViewId() {
        return R.layout.identity_activity_money;
    }

    @Override
    protected boolean initData(Intent intent, Bundle savedInstanceState) {
        interface_appMacKey = intent.getStringExtra("interface_appMacKey");
        interface_appID = intent.getStringExtra("interface_appID");
        // A missing or empty extra falls back to the resource value, so a caller can override the
        // key and ID or leave them as built.
        if(TextUtils.isEmpty(interface_appMacKey)){
            interface_appMacKey =getString(R.string.interface_appMacKey);
        }
        if(TextUtils.isEmpty(interface_appID)){
            interface_appID =getString(R.string.interface_appID);
        }
        corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        // Presets the return code the model will carry if it is forwarded before any submit:
        // person code "1001" or "1002" gives "1001", and any other value, null included, gives
        // "0002". For example, "1002" yields "1001".
        if (corpInfoModel != null) {
            if("1001".equals(corpInfoModel.getPersonReturnCode())){
                corpInfoModel.setReturnCode("1001");
            }else if("1002".equals(corpInfoModel.getPersonReturnCode())){
                corpInfoModel.setReturnCode("1001");
            }else{
                corpInfoModel.setReturnCode("0002");
            }
        }
        // 没有数据模型或二次验证码时无法继续
        if (corpInfoModel == null || TextUtils.isEmpty(corpInfoModel.getSecondVerifyCode())) {
            // The return code is preset before this check, so a model without a second verify code
            // still has one set, but the method returns false.
            return false;
        }
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Amount field, buttons, filter and dialog are set up the same way as in MoneyActivity.
        money_money_et = (EditText) findViewById(R.id.money_money_et);

        findViewById(R.id.identity_money_next_tv).setOnClickListener(this);
        findViewById(R.id.money_next_tv).setOnClickListener(this);

        PalUtils.filterPrice(money_money_et);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.identity_submiting));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // With person code "1002" the model, preset to return code "1001", is reported
        // immediately; the activity is not finished here, so the screen remains open.
        if ("1002".equals(corpInfoModel.getPersonReturnCode())) {
            next();
        }
    }

    /**
     * For an activity instance that receives a new intent: re-reads the key, app ID and model,
     * repeats the return-code preset and the immediate forward for person code "1002".
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        interface_appMacKey = intent.getStringExtra("interface_appMacKey");
        interface_appID = intent.getStringExtra("interface_appID");
        if(TextUtils.isEmpty(interface_appMacKey)){
            interface_appMacKey =getString(R.string.interface_appMacKey);
        }
        if(TextUtils.isEmpty(interface_appID)){
            interface_appID =getString(R.string.interface_appID);
        }
        corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        if("1001".equals(corpInfoModel.getPersonReturnCode())){
            corpInfoModel.setReturnCode("1001");
        }else if("1002".equals(corpInfoModel.getPersonReturnCode())){
            corpInfoModel.setReturnCode("1001");
        }else{
            corpInfoModel.setReturnCode("0002");
        }
        if ("1002".equals(corpInfoModel.getPersonReturnCode())) {
            next();
        }
    }

    @Override
    protected void initTitle() {

    }


    @Override
    protected void onClicked(View v) {
        // Skipping reports the model with its preset return code and closes the screen.
        if (v.getId() == R.id.identity_money_next_tv) {
            next();
            finish();
        } else if (v.getId() == R.id.money_next_tv) {
            submit();
        }
    }


    @Override
    protected void handleMessage(BaseActivity activity, Message msg) {
        // Same handling as MoneyActivity: cancel the dialog, then either a failure toast, or store
        // the reply, report the model and finish.
        if (msg.what == HANDLER_COMMIT) {
            progressDialog.cancel();
            if (msg.obj == null) {
                PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_submit_fail));
            } else {
                try {
                    JSONObject result = (JSONObject) msg.obj;
                    String returnCode = result.getString("returnCode");
                    String returnMessage = result.getString("returnMessage");
                    // Overwrites the preset return code, so a submitted reply always replaces the
                    // value chosen in initData or onNewIntent.
                    corpInfoModel.setReturnCode(returnCode);
                    corpInfoModel.setReturnMessage(returnMessage);
                    if ("0000".equals(returnCode)) {//如果回调的code为0000 为验证通过
                        String corpname = result.getString("corpname");
                        String uscc = result.getString("uscc");
                        String occ = result.getString("occ");
                        String bankaccount = result.getString("bankaccount");
                        String accountname = result.getString("accountname");
                        String bankname = result.getString("bankname");
                        String bankbranch = result.getString("bankbranch");
                        String bankcode = result.getString("bankcode");
                        String fullName = result.getString("fullName");
                        String cardNumber = result.getString("cardNumber");
                        corpInfoModel.setCorpname(corpname);
                        corpInfoModel.setUscc(uscc);
                        corpInfoModel.setOcc(occ);
                        corpInfoModel.setBankaccount(bankaccount);
                        corpInfoModel.setAccountname(accountname);
                        corpInfoModel.setBankname(bankname);
                        corpInfoModel.setBankbranch(bankbranch);
                        corpInfoModel.setBankcode(bankcode);
                        corpInfoModel.setFullName(fullName);
                        corpInfoModel.setCardNumber(cardNumber);
                        next();//返回数据
                        finish();
                    } else if ("9999".equals(returnCode) || "1002".equals(returnCode)) {
                        PalUtils.showShortToast(getApplicationContext(), PalUtils.isEmpty(returnMessage) ? getString(R.string.identity_submit_fail) : returnMessage);
                        next();//返回数据
                        finish();
                    } else {
                        PalUtils.showShortToast(getApplicationContext(), PalUtils.isEmpty(returnMessage) ? getString(R.string.identity_submit_fail) : returnMessage);
                        next();//返回数据
                        finish();
                    }
                } catch (Exception e) {
                    // A reply missing any expected key ends here; the model keeps the return code
                    // already stored, and nothing is reported until the user acts again.
                    e.printStackTrace();
                    PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_submit_fail));
                }
            }
        }
    }

    /***
     * 返回点击
     */
    @Override
    public void onBackPressed() {
        // Back also reports the model, after the default back handling runs.
        super.onBackPressed();
        next();//返回数据
    }

    /***
     * 返回
     */
    private void next() {
        // A resource value of exactly "0" starts the end activity with the model; any other value
        // passes the model and the identity_corp_verify_brc action string to PalUtils.sendBrc
        // instead.
        if ("0".equals(getString(R.string.identity_result_type))) {
            Intent intent = new Intent(getString(R.string.sdk_end_corp));
            intent.putExtra("ITT_MODEL", corpInfoModel);
            startActivity(intent);
        } else {
            PalUtils.sendBrc(getApplicationContext(), corpInfoModel, getString(R.string.identity_corp_verify_brc));
        }
    }

    /**
     * Same request as MoneyActivity, except that the MAC key and app ID come from the fields
     * filled in from extras or resources.
     */
    private void submit() {
        final String money = money_money_et.getText().toString().trim();
        // A blank amount only shows the hint toast and starts no request.
        if (PalUtils.isEmpty(money)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_money_money_hint));
            return;
        }
        MyAsyncTask.newBuilder()
                //加载进度条
                .setPreExecute(new IPreExecute() {
                    @Override
                    public void onPreExecute() {
                        progressDialog.show();
                    }
                })

                .setDoInBackground(new IDoInBackground<String, Integer, JSONObject>() {
                    @Override
                    public JSONObject doInBackground(IPublishProgress<Integer> publishProgress, String... strings) {
                        try {
                            if (corpInfoModel != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("verifyModel", "20001");
                                jsonObject.put("money", money);
                                jsonObject.put("secondVerifyCode", corpInfoModel.getSecondVerifyCode());
                                String data = PalUtils.encrypt(HttpUtil.json_urlencode(jsonObject));
                                // Signing with the field key means a key passed by extra must also
                                // be the one the server uses for the reply MAC checked below.
                                String macValue = SHA256.getHmacMd5Str(interface_appMacKey, data).toLowerCase();
                                JSONObject dataJson = new JSONObject();
                                dataJson.put("data", data);
                                dataJson.put("appId", interface_appID);
                                dataJson.put("interfaceCode", "40001");
                                dataJson.put("codeType", HbTxConfig.codeType);
                                dataJson.put("macValue", macValue);
                                String dataJsonString = HttpUtil.json_urlencode(dataJson);
                                String resultStr = PalUtils.httpPost(getString(R.string.interface_url_base),dataJsonString);
                                if (!PalUtils.isEmpty(resultStr)){
                                    JSONObject resultJson = new JSONObject(resultStr);
                                    String returnmacValue = resultJson.getString("macValue");
                                    // Recomputed with the same key and lowercased; a mismatch
                                    // skips decryption and returns null.
                                    String returnZy = SHA256.getHmacMd5Str(interface_appMacKey, resultJson.getString("data")).toLowerCase();
                                    // 校验返回数据的MAC值
                                    if (returnZy.equals(returnmacValue)) {
                                        String deCodeData = PalUtils.decrypt(resultJson.getString("data"));
                                        String deCodeData2 = URLDecoder.decode(deCodeData, "utf-8");
                                        // Decrypt, then URL-decode as UTF-8, the reverse of how
                                        // the request data was built.
                                        return new JSONObject(deCodeData2);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Any failure, including a null model or an exception, ends here and shows
                        // as the generic failure toast.
                        return null;
                    }
                })

                .setViewActive(new IIsViewActive() {
                    @Override
                    public boolean isViewActive() {
                        // Reports the activity as inactive once BaseActivity's isDestroyed flag is
                        // set.
                        return !isDestroyed;
                    }
                })

                .setPostExecute(new IPostExecute<JSONObject>() {
                    @Override
                    public void onPostExecute(JSONObject result) {
                        // Results reach handleMessage only through the handler; with no handler
                        // the result is dropped and the dialog stays up.
                        if (getWeakRefHandler() != null) {
                            Message message = new Message();
                            message.what = HANDLER_COMMIT;
                            message.obj = result;
                            getWeakRefHandler().sendMessage(message);
                        }
                    }
                })

                .start();
    }
}
