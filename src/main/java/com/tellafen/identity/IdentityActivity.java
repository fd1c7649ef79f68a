/*
 * Dispatches an identity check based on the ITT_VERIFY_TYPE extra and turns the outcome into this
 * activity's result. initData registers a receiver for the person and corporate broadcast actions,
 * then starts TxSDKActivity or CorpAuthActivity for a result. When a matching broadcast arrives,
 * the receiver copies the ITT_MODEL fields into a RESULT_OK intent and finishes every activity
 * tracked by ActivityCollector. A returning child result also finishes them, but sets no result.
 * The receiver is unregistered in onDestroy.
 */
package com.tellafen.identity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.tellafen.identity.corp.context.BaseActivity;
import com.tellafen.identity.corp.context.CorpAuthActivity;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.ActivityCollector;

/**
 * 实名认证
 */
public class IdentityActivity extends BaseActivity {

    // 请求码
    private static final int RQT_CODE_IDENTITY_PERSON_VERIRY = 1000;
    /**
     * Both request codes are only passed to startActivityForResult; onActivityResult never
     * compares them.
     */
    private static final int RQT_CODE_IDENTITY_CORP_VERIRY = 1001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Closes all tracked activities whatever the request or result code; no result is set on
        // this path.
        ActivityCollector.finishAll();
    }

    @Override
    protected int setContentViewId() {
        return R.layout.identity_activity_identity;
    }

    @Override
    protected boolean initData(Intent intent, Bundle savedInstanceState) {
        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        // Registered before any child starts, so a broadcast sent while a child screen is showing
        // reaches this receiver; onDestroy unregisters the same instance.
        filter.addAction(getString(R.string.identity_person_verify_brc));
        filter.addAction(getString(R.string.identity_corp_verify_brc));
        // From API 33 a runtime receiver needs an export flag, and RECEIVER_NOT_EXPORTED limits
        // delivery to this app; older versions instead require senders to hold the package-named
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // 按认证类型跳转：个人或对公
        if (getString(R.string.identity_person_verify_brc).equals(
                intent.getStringExtra("ITT_VERIFY_TYPE"))) {
            // Person flow: type goes as the string "1", with credentials, phone and identity
            // fields copied from this activity's own intent.
            Intent intent11 = new Intent(this, TxSDKActivity.class);
            intent11.putExtra("type", "1");
            intent11.putExtra("interface_appMacKey", intent.getStringExtra("interface_appMacKey"));
            intent11.putExtra("interface_appID", intent.getStringExtra("interface_appID"));
            intent11.putExtra("idcardPic", intent.getStringExtra("idcardPic"));
            intent11.putExtra("hideConfirm", intent.getStringExtra("hideConfirm"));
            intent11.putExtra("telno", intent.getStringExtra("telno"));
            intent11.putExtra("realName", intent.getStringExtra("realName"));
            intent11.putExtra("realIdcard",intent.getStringExtra("realIdcard"));
            startActivityForResult(intent11, RQT_CODE_IDENTITY_PERSON_VERIRY);
        } else if(getString(R.string.identity_corp_verify_brc).equals(
                intent.getStringExtra("ITT_VERIFY_TYPE"))){
            // Corporate flow forwards the verify type, credentials, idcardPic and hideConfirm, but
            // not telno, realName or realIdcard.
            Intent intent11 = new Intent(this, CorpAuthActivity.class);
            intent11.putExtra("ITT_VERIFY_TYPE", getString(R.string.identity_corp_verify_brc));
            intent11.putExtra("interface_appMacKey", intent.getStringExtra("interface_appMacKey"));
            intent11.putExtra("interface_appID", intent.getStringExtra("interface_appID"));
            intent11.putExtra("idcardPic", intent.getStringExtra("idcardPic"));
            intent11.putExtra("hideConfirm", intent.getStringExtra("hideConfirm"));
            startActivityForResult(intent11, RQT_CODE_IDENTITY_CORP_VERIRY);
        }

        // Returns true even when ITT_VERIFY_TYPE matches neither action, in which case no child is
        // started.
        return true;
    }

    @Override
    protected void initTitle() {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
    }

    @Override
    protected void onClicked(View v) {
    }

    @Override
    protected void handleMessage(BaseActivity mActivity, Message msg) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(broadcastReceiver);
    }

    // 广播接收器
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intent1 = new Intent();
            // The action decides how much of the model is copied. The person branch copies eight
            // fields; the corporate branch copies those same eight plus the person and corporate
            // result codes and messages, the second verify code, and the corporate and bank
            // details.
            CorpInfoModel corpInfoModel = (CorpInfoModel) intent
                    .getSerializableExtra("ITT_MODEL");
            if (getString(R.string.identity_person_verify_brc).equals(
                    intent.getAction())) {
                intent1.putExtra("fullName", corpInfoModel.getFullName());
                intent1.putExtra("cardNumber",
                        corpInfoModel.getCardNumber());
                intent1.putExtra("jbResult", corpInfoModel.getJbResult());
                intent1.putExtra("picData", corpInfoModel.getPicData());
                intent1.putExtra("idPicHead", corpInfoModel
                        .getIdPicHead());
                intent1.putExtra("takeimg", corpInfoModel.getTakeimg());
                intent1.putExtra("takeimgBack", corpInfoModel.getTakeimgBack());
                intent1.putExtra("telno", corpInfoModel.getTelno());

                IdentityActivity.this.setResult(RESULT_OK, intent1);
            } else if (getString(R.string.identity_corp_verify_brc).equals(
                    intent.getAction())) {
                intent1.putExtra("fullName", corpInfoModel.getFullName());
                intent1.putExtra("cardNumber", corpInfoModel.getCardNumber());
                intent1.putExtra("jbResult", corpInfoModel.getJbResult());
                intent1.putExtra("picData", corpInfoModel.getPicData());
                intent1.putExtra("idPicHead", corpInfoModel.getIdPicHead());
                intent1.putExtra("takeimg", corpInfoModel.getTakeimg());
                intent1.putExtra("takeimgBack",
                        corpInfoModel.getTakeimgBack());
                intent1.putExtra("telno", corpInfoModel.getTelno());
                intent1.putExtra("personReturnCode",
                        corpInfoModel.getPersonReturnCode());
                intent1.putExtra("personReturnMessage",
                        corpInfoModel.getPersonReturnMessage());
                intent1.putExtra("returnCode", corpInfoModel.getReturnCode());
                intent1.putExtra("returnMessage",
                        corpInfoModel.getReturnMessage());
                intent1.putExtra("secondVerifyCode",
                        corpInfoModel.getSecondVerifyCode());
                intent1.putExtra("corpname", corpInfoModel.getCorpname());
                intent1.putExtra("uscc", corpInfoModel.getUscc());
                intent1.putExtra("occ", corpInfoModel.getOcc());
                intent1.putExtra("bankaccount", corpInfoModel.getBankaccount());
                intent1.putExtra("accountname", corpInfoModel.getAccountname());
                intent1.putExtra("bankname", corpInfoModel.getBankname());
                intent1.putExtra("bankbranch", corpInfoModel.getBankbranch());
                intent1.putExtra("bankcode", corpInfoModel.getBankcode());
                intent1.putExtra("banktype", corpInfoModel.getBanktype());
                intent1.putExtra("license", corpInfoModel.getLicense());

                IdentityActivity.this.setResult(RESULT_OK, intent1);
            }

            // Runs for every received broadcast, after setResult in both matching branches, so the
            // result is set before the tracked activities close.
            ActivityCollector.finishAll();
        }
    };
}
