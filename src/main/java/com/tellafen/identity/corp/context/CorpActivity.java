/*
 * Collects a company's registration and bank-account details and a business-license photo, checks
 * them, and posts them as an encrypted, MAC-tagged request; when the reply carries returnCode
 * "1001" the filled-in CorpInfoModel is passed on to MoneyActivity. initData and onNewIntent read
 * ITT_TYPE and ITT_MODEL into legalAuth and corpInfoModel, and onResume uses legalAuth to show
 * either the auth button, which opens TxSDKActivity, or the submit button. The license image comes
 * from a bottom popup that starts the camera or the gallery, and onActivityResult stores the
 * chosen path and decoded bitmap. submit copies the form into member strings, validates them, and
 * runs a MyAsyncTask whose result reaches handleMessage through the base class's weak-reference
 * handler; handleMessage reads those same member strings back.
 */
package com.tellafen.identity.corp.context;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.tellafen.identity.R;
import com.tellafen.identity.TxSDKActivity;
import com.tellafen.identity.asynctask.IDoInBackground;
import com.tellafen.identity.asynctask.IIsViewActive;
import com.tellafen.identity.asynctask.IPostExecute;
import com.tellafen.identity.asynctask.IPreExecute;
import com.tellafen.identity.asynctask.IPublishProgress;
import com.tellafen.identity.asynctask.MyAsyncTask;
import com.tellafen.identity.config.HbTxConfig;
import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.permission.AfterPermissionGranted;
import com.tellafen.identity.permission.AppSettingsDialog;
import com.tellafen.identity.permission.EasyPermissions;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the permission callbacks so EasyPermissions can report grant results here, and the
 * popup dismiss listener so the window dimming set in showPop is undone however the popup closes.
 */
public class CorpActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks,
        PopupWindow.OnDismissListener {

    /**
     * Request codes passed to startActivityForResult, used by onActivityResult to tell a camera
     * capture from a gallery pick.
     */
    private static final int CAM_ITT = 0;
    private static final int PIC_ITT = 1;
    private static final int PERMISSION_CODE_INIT = 1;
    private static final int PERMISSION_CODE_POP = 2;
    /**
     * Message.what used to route the submit result from the background task to handleMessage.
     */
    private static final int HANDLER_COMMIT = 1;

    /**
     * hasPermission requires every permission in this array, so the picker popup opens only when
     * both storage and camera are granted.
     */
    private static final String[] PERMISSION_ARRAY = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    private EditText corp_corpname_et;
    private EditText corp_uscc_et;
    private EditText corp_occ_et;
    private EditText corp_bankaccount_et;
    private EditText corp_accountname_et;
    private EditText corp_bankname_et;
    private EditText corp_bankbranch_et;
    private EditText corp_bankcode_et;
    private EditText corp_banktype_et;

    private ImageView corp_license_im;
    /**
     * Suffix appended after a millisecond timestamp in cam, giving names shaped like
     * "<millis>license.jpg".
     */
    private String mCamImgName = "license.jpg";
    /**
     * Camera output folder, set in initData; mLicensePath is set by cam before the capture starts
     * or by the gallery branch of onActivityResult.
     */
    private String mRootPath;
    private String mLicensePath;
    /**
     * Decoded license image; submit refuses to continue while this is null, and the background
     * task compresses it for upload.
     */
    private Bitmap mLicenseBitmap;
    private PopupWindow pop;
    private LinearLayout pop_corp_ll;
    /**
     * True when the starting intent carried ITT_TYPE 1; it selects which buttons onResume shows.
     */
    private boolean legalAuth = false;
    /**
     * Read from the intent only when legalAuth is true; submit stops with a toast while it is
     * null.
     */
    private CorpInfoModel corpInfoModel;
    private ProgressDialog progressDialog;

    /**
     * Form values captured by submit before the request starts, then copied into corpInfoModel by
     * handleMessage once the reply arrives.
     */
    private String corpname;
    private String uscc;
    private String occ;
    private String bankaccount;
    private String accountname;
    private String bankname;
    private String bankbranch;
    private String bankcode;
    private String banktype;

    @Override
    protected int setContentViewId() {
        return R.layout.identity_activity_corp;
    }

    @Override
    protected boolean initData(Intent intent, Bundle savedInstanceState) {
        // The request is made up front, but initialization continues whether or not permissions
        // are granted; showPop checks them again before opening the picker.
        if (!hasPermission()) EasyPermissions.requestPermissions(this, getString(R.string.identity_perm_request),
                PERMISSION_CODE_INIT, PERMISSION_ARRAY);
        this.mRootPath = PalUtils.getCachePath(getApplicationContext()) + File.separator + "license";
        // A missing extra defaults to 0, so only an explicit ITT_TYPE of 1 turns on submit mode.
        this.legalAuth = intent.getIntExtra("ITT_TYPE", 0) == 1;
        if (legalAuth) {
            this.corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the fields are updated here; the button visibility changes on the onResume that
        // follows. When ITT_TYPE is not 1, the previously loaded corpInfoModel is kept.
        this.legalAuth = intent.getIntExtra("ITT_TYPE", 0) == 1;
        if (legalAuth) {
            this.corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        this.corp_corpname_et = (EditText) findViewById(R.id.corp_corpname_et);
        this.corp_uscc_et = (EditText) findViewById(R.id.corp_uscc_et);
        this.corp_occ_et = (EditText) findViewById(R.id.corp_occ_et);
        this.corp_bankaccount_et = (EditText) findViewById(R.id.corp_bankaccount_et);
        this.corp_accountname_et = (EditText) findViewById(R.id.corp_accountname_et);
        this.corp_bankname_et = (EditText) findViewById(R.id.corp_bankname_et);
        this.corp_bankbranch_et = (EditText) findViewById(R.id.corp_bankbranch_et);
        this.corp_bankcode_et = (EditText) findViewById(R.id.corp_bankcode_et);
        this.corp_banktype_et = (EditText) findViewById(R.id.corp_banktype_et);
        this.corp_license_im = (ImageView) findViewById(R.id.corp_license_im);
        this.corp_license_im.setOnClickListener(this);
        findViewById(R.id.corp_corpname_tv).setOnClickListener(this);
        // This view gets a listener but is hidden, so its branch in onClicked cannot be reached
        // while it stays GONE.
        findViewById(R.id.corp_corpname_tv).setVisibility(View.GONE);
        findViewById(R.id.corp_next_tv).setOnClickListener(this);
        findViewById(R.id.corp_auth_tv).setOnClickListener(this);
        // The dialog cannot be cancelled by back or outside taps, so it stays up until
        // handleMessage closes it.
        this.progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.identity_submiting));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Must run before any click reaches showPop, which uses pop and pop_corp_ll.
        this.initPop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Visibility is set here instead of in initView so that a legalAuth value changed by
        // onNewIntent takes effect when the screen comes back.
        if (legalAuth) {
            findViewById(R.id.corp_next_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.corp_auth_tv).setVisibility(View.GONE);
            findViewById(R.id.corp_legalauth_ll).setVisibility(View.GONE);
        } else {
            findViewById(R.id.corp_next_tv).setVisibility(View.GONE);
            findViewById(R.id.corp_auth_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.corp_legalauth_ll).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void onClicked(View v) {
        if (v.getId() == R.id.corp_license_im) {
            showPop();
        } else if (v.getId() == R.id.corp_corpname_tv) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_test));
        } else if (v.getId() == R.id.corp_auth_tv) {
            auth();
        } else if (v.getId() == R.id.corp_next_tv) {
            submit();
        }
    }

    @Override
    protected void handleMessage(final BaseActivity instance, Message msg) {
        // The progress dialog is closed first, on every outcome. A null obj means the background
        // task returned null: a person result that was not "0000", an empty response, a MAC
        // mismatch, or any exception.
        if (msg.what == HANDLER_COMMIT) {
            progressDialog.cancel();
            if (msg.obj == null) {
                PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_submit_fail));
                return;
            }
            try {
                JSONObject result = (JSONObject) msg.obj;
                // JSONObject.getString throws when a key is absent, so a reply without returnCode
                // or returnMessage lands in the catch and shows the generic failure toast.
                String returnCode = result.getString("returnCode");
                String returnMessage = result.getString("returnMessage");
                // Only returnCode "1001" with a loaded model continues; any other code shows the
                // server's message, or the generic failure text when that message is empty.
                if ("1001".equals(returnCode)&&corpInfoModel != null) {
                    String secondVerifyCode = result.getString("secondVerifyCode");
                    corpInfoModel.setReturnCode(returnCode);
                    corpInfoModel.setReturnMessage(returnMessage);
                    corpInfoModel.setSecondVerifyCode(secondVerifyCode);
                    // These fields still hold the values submit read, because submit assigns them
                    // before it starts the task.
                    corpInfoModel.setCorpname(corpname);
                    corpInfoModel.setUscc(uscc);
                    corpInfoModel.setOcc(occ);
                    corpInfoModel.setBankaccount(bankaccount);
                    corpInfoModel.setAccountname(accountname);
                    corpInfoModel.setBankname(bankname);
                    corpInfoModel.setBankbranch(bankbranch);
                    corpInfoModel.setBankcode(bankcode);
                    corpInfoModel.setBankcode(banktype);
                    // next starts MoneyActivity and finishes this one.
                    next(corpInfoModel);
                } else {
                    PalUtils.showShortToast(getApplicationContext(),
                            PalUtils.isEmpty(returnMessage) ? getString(R.string.identity_submit_fail) : returnMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_submit_fail));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so any earlier license bitmap stays in place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAM_ITT) {
                // The camera writes to the path chosen in cam, so an OK result with no file at
                // that path is reported as no picture.
                if (!new File(mLicensePath).exists()) {
                    PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_no_pic));
                } else {
                    this.mLicenseBitmap = PalUtils.decodeBitmap(mLicensePath, getApplicationContext());
                    this.corp_license_im.setImageBitmap(mLicenseBitmap);
                }
            } else if (requestCode == PIC_ITT) {
                try {
                    // getPicPath turns the returned content into a file path; any exception while
                    // resolving or decoding is shown as a toast with its message.
                    this.mLicensePath = PalUtils.getPicPath(getApplicationContext(), data);
                    if (!new File(mLicensePath).exists()) {
                        PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_no_pic));
                    } else {
                        this.mLicenseBitmap = PalUtils.decodeBitmap(mLicensePath, getApplicationContext());
                        this.corp_license_im.setImageBitmap(mLicenseBitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PalUtils.showShortToast(getApplicationContext(), e.getMessage());
                }
            }
        }
    }

    private boolean hasPermission() {
        return EasyPermissions.hasPermissions(this, PERMISSION_ARRAY);
    }

    /**
     * Body is empty; it only pairs the init request code with an annotated method.
     */
    @AfterPermissionGranted(PERMISSION_CODE_INIT)
    private void afterPermissionGrantedInit() {
    }

    @AfterPermissionGranted(PERMISSION_CODE_POP)
    private void showPop() {
        if (hasPermission()) {
            // Dims the activity window to alpha 0.5 while the popup is shown; onDismiss sets it
            // back to 1.0.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.5f;
            getWindow().setAttributes(lp);
            pop_corp_ll.startAnimation(AnimationUtils.loadAnimation(CorpActivity.this,
                    R.anim.identity_pop_bottom_on));
            View view = this.getLayoutInflater().inflate(R.layout.identity_activity_corp, null);
            // Gravity.BOTTOM with zero offsets places the popup against the bottom edge of the
            // window.
            this.pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        } else {
            // Without permissions the popup is not shown; the request uses the code that matches
            // this method's annotation.
            EasyPermissions.requestPermissions(this, getString(R.string.identity_perm_request),
                    PERMISSION_CODE_POP, PERMISSION_ARRAY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the platform result to EasyPermissions, which reports back through
        // onPermissionsGranted or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,
                this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a permanent denial opens the app-settings dialog; an ordinary denial does nothing,
        // so the user can tap again to be asked again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) new AppSettingsDialog
                .Builder(this).setRationale(R.string.identity_perm_denied).build().show();
    }

    @Override
    public void onDismiss() {
        // Runs on every dismissal, including taps outside the popup and back presses, so the
        // dimming never outlives the popup.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
    }

    private void initPop() {
        this.pop = new PopupWindow(this);
        View view = this.getLayoutInflater().inflate(R.layout.identity_pop_corp, null);
        this.pop_corp_ll = (LinearLayout) view.findViewById(R.id.pop_corp_ll);
        this.pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background together with focusable and outside-touchable lets taps outside
        // close the popup, which then calls onDismiss.
        this.pop.setBackgroundDrawable(new BitmapDrawable());
        this.pop.setFocusable(true);
        this.pop.setOutsideTouchable(true);
        this.pop.setContentView(view);
        this.pop.setAnimationStyle(R.style.identity_anim_pop_bottom);
        this.pop.setOnDismissListener(this);
        // Tapping the popup's root area closes it without choosing a source.
        view.findViewById(R.id.pop_corp_root_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CorpActivity.this.pop.dismiss();
                CorpActivity.this.pop_corp_ll.clearAnimation();
            }
        });
        view.findViewById(R.id.pop_corp_cam_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The capture or pick is started before dismissal; either way the popup closes and
                // its slide-in animation is cleared.
                CorpActivity.this.cam();
                CorpActivity.this.pop.dismiss();
                CorpActivity.this.pop_corp_ll.clearAnimation();
            }
        });
        view.findViewById(R.id.pop_corp_pic_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CorpActivity.this.pic();
                CorpActivity.this.pop.dismiss();
                CorpActivity.this.pop_corp_ll.clearAnimation();
            }
        });
    }

    private void cam() {
        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(mRootPath);
        // Creates the cache folder on the first capture.
        if (!file.exists()) file.mkdirs();
        // The timestamp prefix gives each capture a new file, so an earlier license photo is not
        // overwritten.
        this.mLicensePath = mRootPath + File.separator + System.currentTimeMillis() + mCamImgName;
        Uri fileUri = Uri.fromFile(new File(mLicensePath));
        if (Build.VERSION.SDK_INT >= 24) {
            Uri contentUri = PalUtils.getContentUriFromUri(getApplicationContext(), fileUri);
            camIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            camIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            camIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        }
        this.startActivityForResult(camIntent, CAM_ITT);
    }

    private void pic() {
        // Accepts any image type; the result arrives under PIC_ITT.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        this.startActivityForResult(intent, PIC_ITT);
    }

    /**
     * Runs after the presence checks in submit and checks format and length in a fixed order; the
     * first failure throws, and submit shows its message as a toast. Company name, USCC and OCC
     * are not checked here.
     */
    private void judgeValue() throws Exception {
        if (TextUtils.isEmpty(bankaccount) || bankaccount.length() > 24 || !isBankCard(bankaccount)) {
            throw new Exception("银行卡号校验错误");
        } else if (TextUtils.isEmpty(accountname) || accountname.length() > 50 || !isName(accountname)) {
            throw new Exception("账户名称校验错误");
        } else if (TextUtils.isEmpty(bankbranch) || bankbranch.length() > 50 || !isName(bankbranch)) {
            throw new Exception("支行名称校验错误");
        } else if (TextUtils.isEmpty(bankcode) || bankcode.length() > 50 || !isBankcode(bankcode)) {
            throw new Exception("银行行号校验错误");
        } else if (TextUtils.isEmpty(banktype) || banktype.length() > 10 || !isBankType(banktype)) {
            throw new Exception("银行简码校验错误");
        } else if (TextUtils.isEmpty(bankname) || bankname.length() > 50 || !isName(bankname)) {
            throw new Exception("银行名称校验错误");
        }
    }

    //正则
    public static boolean matchesRegex(String regex, String inputValue) {
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(inputValue).matches();
    }

    /**
     * 验证 15-24位银行卡号
     */
    public static boolean isBankCard(String bankCard) {
        // Allows only 15 to 24 digits with no spaces: a 16-digit number passes, while 14 digits or
        // a number containing a space fails.
        String regex = "^\\d{15,24}$";
        return matchesRegex(regex, bankCard);
    }

    /**
     * 验证 账户名称、支行名称、银行名称
     */
    public static boolean isName(String value) {
        // Allows either only characters in the CJK range shown, or Latin words separated by single
        // spaces with at most one trailing space; "Acme Trading" passes, while a double space or
        // mixed scripts fail.
        String regex = "^([\\u4e00-\\u9fa5]+|[a-zA-Z]+(\\s[a-zA-Z]+)*\\s?)$";
        return matchesRegex(regex, value);
    }

    /**
     * 验证银行行号
     */
    public static boolean isBankcode(String value) {
        // Because matches() is anchored, exactly twelve digits are needed: "123456789012" passes
        // and eleven digits fail.
        String regex = "(\\d){12}";
        return matchesRegex(regex, value);
    }

    /**
     * 验证银行简码
     */
    public static boolean isBankType(String value) {
        // Only uppercase ASCII letters, at least one; "ABC" passes and "abc" fails, and judgeValue
        // also limits the length to 10.
        String regex = "^[A-Z]+$";
        return matchesRegex(regex, value);
    }

    private void submit() {
        // Without a model from the legal-auth step, nothing is read or sent.
        if (corpInfoModel == null) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_legalauth));
            return;
        }
        // Values are trimmed and kept in fields so that the request and handleMessage use the same
        // snapshot even if the user edits the form afterwards.
        this.corpname = corp_corpname_et.getText().toString().trim();
        this.uscc = corp_uscc_et.getText().toString().trim();
        this.occ = corp_occ_et.getText().toString().trim();
        this.bankaccount = corp_bankaccount_et.getText().toString().trim();
        this.accountname = corp_accountname_et.getText().toString().trim();
        this.bankname = corp_bankname_et.getText().toString().trim();
        this.bankbranch = corp_bankbranch_et.getText().toString().trim();
        this.bankcode = corp_bankcode_et.getText().toString().trim();
        this.banktype = corp_banktype_et.getText().toString().trim();
        // Presence checks follow the form's order and stop at the first gap; the license bitmap is
        // checked between OCC and the bank fields.
        if (PalUtils.isEmpty(corpname)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_corpname_hint));
            return;
        } else if (PalUtils.isEmpty(uscc)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_uscc_hint));
            return;
        } else if (PalUtils.isEmpty(occ)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_occ_hint));
            return;
        } else if (mLicenseBitmap == null) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_license_hint));
            return;
        } else if (PalUtils.isEmpty(bankaccount)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankaccount_hint));
            return;
        } else if (PalUtils.isEmpty(accountname)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_accountname_hint));
            return;
        } else if (PalUtils.isEmpty(bankname)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankname_hint));
            return;
        } else if (PalUtils.isEmpty(bankbranch)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankbranch_hint));
            return;
        } else if (PalUtils.isEmpty(bankcode)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankcode_hint));
            return;
        } else if (PalUtils.isEmpty(banktype)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_banktype_hint));
            return;
        }
        try {
            judgeValue();
        }catch (Exception e){
            e.printStackTrace();
            PalUtils.showShortToast(getApplicationContext(),e.getMessage());
            return;
        }
        // The pre-execute step shows the dialog, the background step does the network exchange,
        // and the post-execute step only forwards the result as a Message, so all UI work happens
        // in handleMessage.
        MyAsyncTask.newBuilder()
                .setPreExecute(new IPreExecute() {
                    @Override
                    public void onPreExecute() {
                        CorpActivity.this.progressDialog.show();
                    }
                })
                .setDoInBackground(new IDoInBackground<String, Integer, JSONObject>() {
                    @Override
                    public JSONObject doInBackground(IPublishProgress<Integer> publishProgress,
                                                     String... strings) {

                        String interface_appID = getString(R.string.interface_appID);
                        String interface_appMacKey = getString(R.string.interface_appMacKey);
                        try {
                            if (corpInfoModel != null) {
                                // getJbResult must hold JSON from the earlier person check that
                                // has returnCode "0000" and a non-empty secondVerifyCode;
                                // otherwise no request is sent and null is returned.
                                JSONObject personJsonObject =
                                        new JSONObject(corpInfoModel.getJbResult());
                                String returnCode = personJsonObject.getString("returnCode");
                                String secondPersonVerifyCode = personJsonObject.getString("secondVerifyCode");
                                if (!TextUtils.isEmpty(returnCode) &&
                                        !TextUtils.isEmpty(secondPersonVerifyCode) &&
                                        "0000".equals(returnCode)) {
                                    // The bitmap is compressed toward 80 * 1024 = 81920 bytes
                                    // before Base64; Base64.DEFAULT also inserts line breaks into
                                    // the output.
                                    String license = Base64.encodeToString(
                                            PalUtils.compressBitmapToBytesBySize(mLicenseBitmap, 80 * 1024), Base64.DEFAULT);
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("verifyModel", "20001");
                                    jsonObject.put("corpname", corpname);
                                    jsonObject.put("uscc", uscc);
                                    jsonObject.put("occ", occ);
                                    jsonObject.put("bankaccount", bankaccount);
                                    jsonObject.put("accountname", accountname);
                                    jsonObject.put("bankname", bankname);
                                    jsonObject.put("bankbranch", bankbranch);
                                    jsonObject.put("bankcode", bankcode);
                                    jsonObject.put("bankType", banktype);
                                    jsonObject.put("license", "20001");
                                    jsonObject.put("secondPersonVerifyCode", secondPersonVerifyCode);
                                    // The inner JSON is URL-encoded and then encrypted, and the
                                    // MAC is computed over that encrypted string with the app MAC
                                    // key.
                                    String data = PalUtils.encrypt(HttpUtil.json_urlencode(jsonObject));
                                    String macValue = SHA256.getHmacMd5Str(interface_appMacKey, data).toLowerCase();
                                    // The outer envelope carries the app ID, the MAC and the
                                    // encoded license image alongside the encrypted data.
                                    JSONObject dataJson = new JSONObject();
                                    dataJson.put("data", data);
                                    dataJson.put("appId", interface_appID);
                                    dataJson.put("interfaceCode", "20001");
                                    dataJson.put("codeType", HbTxConfig.codeType);
                                    dataJson.put("macValue", macValue);
                                    dataJson.put("license", license);

                                    String postBody = HttpUtil.json_urlencode(dataJson);
                                    String resultStr = PalUtils.httpPost(getString(R.string.interface_url_base), postBody);
                                    if (!PalUtils.isEmpty(resultStr)) {
                                        JSONObject resultJson = new JSONObject(resultStr);
                                        // The MAC is recomputed over the reply's data and compared
                                        // with the one returned; any difference returns null,
                                        // which handleMessage reports as a failure.
                                        String returnmacValue = resultJson.getString("macValue");
                                        String computedMac = SHA256.getHmacMd5Str(interface_appMacKey, resultJson.getString("data")).toLowerCase();
                                        if (!computedMac.equals(returnmacValue)) return null;
                                        // Decrypts and then URL-decodes as UTF-8, the reverse of
                                        // the request's encode-then-encrypt order.
                                        String decodedData = URLDecoder.decode(PalUtils.decrypt(resultJson.getString("data")), "utf-8");
                                        return new JSONObject(decodedData);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception, including missing reply keys, is only logged, and the
                            // task returns null.
                            e.printStackTrace();
                        }
                        return null;
                    }
                })
                .setViewActive(new IIsViewActive() {
                    @Override
                    public boolean isViewActive() {
                        // Reports the base class's isDestroyed flag so MyAsyncTask can tell
                        // whether the activity is still alive.
                        return !CorpActivity.this.isDestroyed;
                    }
                })
                .setPostExecute(new IPostExecute<JSONObject>() {
                    @Override
                    public void onPostExecute(JSONObject result) {
                        // The result is sent only when the base class still provides a handler; it
                        // is delivered to handleMessage with what set to HANDLER_COMMIT.
                        if (CorpActivity.this.getWeakRefHandler() != null) {
                            Message message = new Message();
                            message.what = HANDLER_COMMIT;
                            message.obj = result;
                            CorpActivity.this.getWeakRefHandler().sendMessage(message);
                        }
                    }
                })
                .start();
    }

    private void auth() {
        // Opens the legal-representative step with ITT_TYPE 1; this activity is not finished, so
        // it can receive the next intent through onNewIntent.
        Intent intent = new Intent(CorpActivity.this, TxSDKActivity.class);
        intent.putExtra("type","1");
        intent.putExtra("interface_appMacKey","");
        intent.putExtra("interface_appID","");
        intent.putExtra("ITT_TYPE", 1);
        startActivity(intent);
    }

    private void next(CorpInfoModel corpInfoModel) {
        Intent intent = new Intent(CorpActivity.this, MoneyActivity.class);
        intent.putExtra("ITT_MODEL", corpInfoModel);
        startActivity(intent);
        // Finishing removes this form from the back stack once the model has been passed on.
        finish();
    }
}
