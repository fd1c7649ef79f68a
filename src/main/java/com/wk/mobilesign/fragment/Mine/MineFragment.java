/*
 * Shows the signed-in user's profile on the mine screen and handles taps on its menu rows.
 * initView binds the views and click handlers once. onResume reads the stored profile strings from
 * SPUtils again each time the fragment comes back to the foreground, so values written elsewhere,
 * such as by logout, appear without reloading the view. When the stored userIdentity is not "1", a
 * background user-info request may replace the identity hint, and a tap on the identity row
 * fetches user info again to decide which verification screen to open. Logout clears the stored
 * session and returns to the login screen.
 */
package com.wk.mobilesign.fragment.Mine;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.tellafen.identity.Interface.SecondVerifyCorpManager;
import com.tellafen.identity.Interface.SecondVerifyManager;
import com.wk.checkupdatelibrary.checkupdate.CheckUpdate;
import com.wk.mobilesign.R;
import com.wk.mobilesign.activity.Login.LoginActivity;
import com.wk.mobilesign.activity.Login.RegisterSuccess3Activity;
import com.wk.mobilesign.activity.Mine.AboutUsActivity;
import com.wk.mobilesign.activity.Mine.AgreementActivity;
import com.wk.mobilesign.activity.Mine.SafetyActivity;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesign.baseUI.BaseFragment;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.MyUrl;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.IdentityUtils;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesignaar.bean.UserInfoBean;
import com.wk.mobilesignaar.settings.Setting;

import java.util.HashSet;

import org.json.JSONObject;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Copies of values kept in SPUtils, refreshed on every onResume; click handling and the
     * verification branches read these copies rather than storage.
     */
    private String userIdentity = "";
    /**
     * Set only by getUserInfo from the server's realAuthId and read by identity(); it keeps its
     * last value between taps.
     */
    private String secondVerifyCode = "";
    private String idCardName = "";
    private String phoneNumber = "";
    private String isCompany = "";
    private String companyName = "";
    private String passCode = "";

    private ImageView ivHeadImg;
    private TextView tvHeadDescription, tvName, tvPhone, tvIsIdentity, tvLogout, tvIdentityDescription;
    private LinearLayout llIsIdentity, llCheckUpdate, llAboutUs, llAgreement, llCustomerService,llSafety;

    @Override
    protected int createViewLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        ivHeadImg = rootView.findViewById(R.id.iv_mine_head_img);
        tvHeadDescription = rootView.findViewById(R.id.tv_mine_head_description);
        tvName = rootView.findViewById(R.id.tv_mine_name);
        tvPhone = rootView.findViewById(R.id.tv_mine_phone);
        llIsIdentity = rootView.findViewById(R.id.ll_mine_identity);
        tvIsIdentity = rootView.findViewById(R.id.tv_mine_is_identity);
        tvIdentityDescription = rootView.findViewById(R.id.tv_identity_description);
        llCheckUpdate = rootView.findViewById(R.id.ll_mine_check_update);
        llAboutUs = rootView.findViewById(R.id.ll_mine_about_us);
        llCustomerService = rootView.findViewById(R.id.ll_mine_customer_service);
        llAgreement = rootView.findViewById(R.id.ll_mine_agreement);
        llSafety=rootView.findViewById(R.id.ll_mine_safety);
        tvLogout = rootView.findViewById(R.id.tv_mine_logout);

        llIsIdentity.setOnClickListener(this);
        llCheckUpdate.setOnClickListener(this);
        llAboutUs.setOnClickListener(this);
        llCustomerService.setOnClickListener(this);
        llAgreement.setOnClickListener(this);
        llSafety.setOnClickListener(this);
        tvLogout.setOnClickListener(this);
        // The safety row stays visible only when the setting "showReg" is exactly "1"; any other
        // value hides it.
        if (!Setting.getSetting(getContext(),"showReg").equals("1")){
            llSafety.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Missing keys default to empty strings, so the equals checks below compare against ""
        // instead of failing on a missing value.
        userIdentity = SPUtils.getString("userIdentity", "");
        idCardName = SPUtils.getString("idCardName", "");
        phoneNumber = SPUtils.getString("phoneNumber", "");
        isCompany = SPUtils.getString("isCompany", "");
        companyName = SPUtils.getString("companyName", "");
        passCode = SPUtils.getString("passCode", "");
        // Only the exact string "1" counts as verified. Empty or any other value hides the name,
        // puts the background image on the identity row and shows the explanatory hint.
        if (userIdentity.equals("1")) {
            tvName.setVisibility(View.VISIBLE);
            llIsIdentity.setBackgroundColor(getResources().getColor(R.color.transparent));
            tvIsIdentity.setText("已认证");
            tvIdentityDescription.setVisibility(View.GONE);
        } else {
            tvName.setVisibility(View.GONE);
            llIsIdentity.setBackgroundResource(R.mipmap.img_identity_bg);
            tvIsIdentity.setText("实名认证");
            tvIdentityDescription.setVisibility(View.VISIBLE);
        }
        // Only "0" selects the personal header and name. An empty value, as left by logout, falls
        // into the company branch and shows companyName.
        if (isCompany.equals("0")) {//个人版
            ivHeadImg.setImageResource(R.mipmap.img_mine_head_person);
            tvHeadDescription.setText("个人版");
            tvName.setText(idCardName);
        } else {//单位版
            ivHeadImg.setImageResource(R.mipmap.img_mine_head_company);
            tvHeadDescription.setText("单位版");
            tvName.setText(companyName);
        }
        // An empty stored phone number hides the phone line rather than showing a blank row.
        if (phoneNumber.equals("")) {
            tvPhone.setVisibility(View.GONE);
        } else {
            tvPhone.setVisibility(View.VISIBLE);
            tvPhone.setText(phoneNumber);
        }
        // Verified users skip the request. For everyone else the lookup may replace the hint with
        // a more specific status.
        if (!userIdentity.equals("1")) {
            getUserInfo2();
        }
    }

    /**
     * Runs without a progress dialog and only ever changes tvIdentityDescription. A reply
     * containing "<html>" is treated as not JSON and ignored, and so is a reply with a non-zero
     * status. When a realAuthId is present, the identity SDK is asked for the second verification
     * result using the app MAC key and app ID string resources. The personal manager is used when
     * isCompany is "0" and the corporate one otherwise. Exceptions from that call are only logged,
     * leaving the hint as it was.
     */
    private void getUserInfo2() {
        String url = MyUrl.GETUSERINFO + "?passCode=" + SPUtils.getString("passCode", "");
        SendRequest.getUserInfo(url, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                if (!response.contains("<html>")) {
                    UserInfoBean mBean = JSON.parseObject(response, UserInfoBean.class);
                    if (mBean.getStatus() == 0) {
                        // A null or empty realAuthId means verification was never started, so the
                        // else branch shows the not-yet-verified hint instead of querying the SDK.
                        if (mBean.getData().getRealAuthId() != null && !TextUtils.isEmpty(mBean.getData().getRealAuthId())) {
                            if (isCompany.equals("0")) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("secondVerifyCode", mBean.getData().getRealAuthId());
                                    SecondVerifyManager secondVerifyManager = new SecondVerifyManager(getActivity());
                                    JSONObject jsonObject2 = secondVerifyManager.getSecondVerifyResult(jsonObject, getString(R.string.interface_appMacKey), getString(R.string.interface_appID));
                                    Log.e("wk", "jsonObject2==" + jsonObject2.toString());
                                    // Personal case: any return code other than "0000" shows the
                                    // manual review hint, and "0000" leaves the current text
                                    // untouched.
                                    if (!jsonObject2.getString("returnCode").equals("0000")) {
                                        tvIdentityDescription.setText("实名认证为人工审核状态，可点击“实名认证”查看认证状态");
                                    }
                                } catch (Exception e) {
                                    Log.e("wkException", e.toString());
                                }
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("verifyModel", "50001");
                                    jsonObject.put("secondVerifyCode", mBean.getData().getRealAuthId());
                                    SecondVerifyCorpManager secondVerifyCorpManager = new SecondVerifyCorpManager(getActivity());
                                    JSONObject jsonObject2 = secondVerifyCorpManager.getSecondVerifyCorpResult(jsonObject, getString(R.string.interface_appMacKey), getString(R.string.interface_appID));
                                    Log.e("wk", "jsonObject2==" + jsonObject2.toString());
                                    // Corporate case: "1001" shows the hint that the legal-person
                                    // check passed and the payment page is next. "1002" and "1003"
                                    // both show the manual review hint, and any other code leaves
                                    // the text unchanged.
                                    if (jsonObject2.getString("returnCode").equals("1001")) {
                                        tvIdentityDescription.setText("实名认证法人认证已通过，可点击“实名认证”进入打款页面");
                                    } else if (jsonObject2.getString("returnCode").equals("1002")) {
                                        tvIdentityDescription.setText("实名认证为人工审核状态，可点击“实名认证”查看认证状态");
                                    } else if (jsonObject2.getString("returnCode").equals("1003")) {
                                        tvIdentityDescription.setText("实名认证为人工审核状态，可点击“实名认证”查看认证状态");
                                    }
                                } catch (Exception e) {
                                    Log.e("wkException", e.toString());
                                }
                            }
                        } else {
                            //您尚未完成实名认证，体验快捷、合法的网络文件签署请完成实名认证
                            tvIdentityDescription.setText("您尚未完成实名认证，体验快捷、合法的网络文件签署请完成实名认证");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("wkFailure", throwable.toString());
                // The fragment may be detached by the time the failure arrives; getActivity() then
                // returns null and the toast is skipped.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called after showMyDialog from the identity row tap. Both callbacks call hideMyDialog first,
     * so the dialog is dismissed on every outcome, including an HTML reply or a detached fragment.
     * On status 0 it stores realAuthId and hands off to identity(); otherwise it toasts the server
     * message.
     */
    private void getUserInfo() {
        String url = MyUrl.GETUSERINFO + "?passCode=" + SPUtils.getString("passCode", "");
        SendRequest.getUserInfo(url, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                hideMyDialog();
                Log.e("wkSuccess", response);
                if (getActivity() == null) {
                    return;
                }
                if (response.contains("<html>")) {
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                UserInfoBean mBean = JSON.parseObject(response, UserInfoBean.class);
                if (mBean.getStatus() == 0) {
                    secondVerifyCode = mBean.getData().getRealAuthId();
                    identity();
                } else {
                    // Concatenating with "" turns a null message into the text "null" instead of
                    // throwing.
                    Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                hideMyDialog();
                Log.e("wkFailure", throwable.toString());
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A null or empty secondVerifyCode opens RegisterSuccess3Activity with fromType 1 to start
     * verification. Otherwise IdentityUtils checks the existing verification, choosing the
     * personal or company variant by the same isCompany "0" rule used elsewhere in the class.
     */
    private void identity() {
        if (TextUtils.isEmpty(secondVerifyCode)) {
            startActivity(new Intent(getActivity(), RegisterSuccess3Activity.class).putExtra("fromType", 1));
        } else {
            if (isCompany.equals("0")) {//个人版
                IdentityUtils.checkSecondVerify(getActivity(), secondVerifyCode);//获取二次认证状态
            } else {//单位版
                IdentityUtils.checkSecondVerify2(getActivity(), secondVerifyCode);//获取二次认证状态
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_mine_identity:
                // This row does nothing for verified users; the check uses the copy loaded at the
                // last onResume.
                if (!userIdentity.equals("1")) {
                    showMyDialog();
                    getUserInfo();
                }
                break;
            case R.id.ll_mine_check_update:
                checkUpdate();
                break;
            case R.id.ll_mine_customer_service:
                break;
            case R.id.ll_mine_about_us:
                startActivity(new Intent(getActivity(), AboutUsActivity.class));
                break;
            case R.id.ll_mine_agreement:
                startActivity(new Intent(getActivity(), AgreementActivity.class));
                break;
            case R.id.ll_mine_safety:
                startActivity(new Intent(getActivity(), SafetyActivity.class));
                break;
            case R.id.tv_mine_logout:
                logout();
                break;
        }
    }

    private void checkUpdate() {
        // Passes check type 1, the platform label and the installed versionName to the update
        // library. A missing package or a null activity after detach throws inside the try, and
        // that exception is only logged.
        int checkType = 1;
        try {
            String platform = "android";
            String appid = "YOUR_UPDATE_APP_ID";
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info;
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            String ver = info.versionName;
            CheckUpdate.getInstance(getActivity()).getCheckData(checkType, platform, appid, ver);
        } catch (Exception e) {
            Log.e("wk", e.toString());
        }
    }

    /**
     * Turns off auto-login and blanks each stored session and profile key that this class reads,
     * plus several others. It also empties the authSealSN set, marks the application as logged out
     * and clears the push alias by setting it to an empty string. The login screen starts only
     * after that, and finishing the host activity removes the signed-in screen from the back
     * stack.
     */
    private void logout() {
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
        ((MyApplication) getActivity().getApplication()).setLogin(false);
        JPushInterface.setAlias(getActivity(), "", null);

        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }
}
