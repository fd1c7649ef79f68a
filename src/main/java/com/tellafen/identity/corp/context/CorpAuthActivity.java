/*
 * Collects a company's registration details, a business license image and bank account data,
 * checks them, and passes them on to the next verification step. Tapping the license image opens a
 * bottom popup offering camera capture or gallery pick, once storage and camera permissions are
 * held. Either path sets mLicensePath, and onActivityResult decodes that file into mLicenseBitmap.
 * auth reads and trims every field, rejects empty ones, runs judgeValue's format checks, packs the
 * values and the encoded image into corpInfoModel, and starts TxSDKActivity. When a result arrives
 * through onNewIntent with an accepted return code, next opens MoneyAuthActivity and closes this
 * screen.
 */
package com.tellafen.identity.corp.context;

import android.Manifest;
import android.app.Activity;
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
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.tellafen.identity.R;
import com.tellafen.identity.TxSDKActivity;
import com.tellafen.identity.corp.common.PalUtils;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.permission.AfterPermissionGranted;
import com.tellafen.identity.permission.AppSettingsDialog;
import com.tellafen.identity.permission.EasyPermissions;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CorpAuthActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, PopupWindow.OnDismissListener {

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell a camera
     * capture (0) from a gallery pick (1).
     */
    private static final int CAM_ITT = 0;
    private static final int PIC_ITT = 1;

    /**
     * Permission request codes: INIT is used for the request made on entry, and POP for the
     * request made when the popup is opened without permission.
     */
    private static final int PERMISSION_CODE_INIT = 1;
    private static final int PERMISSION_CODE_POP = 2;

    private String interface_appMacKey;
    private String interface_appID;
    private String idcardPic, hideConfirm;
    private boolean bd;

    private PopupWindow pop;
    private LinearLayout pop_corp_ll;

    /**
     * Folder for camera captures: the app cache path from PalUtils plus a "license" subfolder, set
     * in initData and created on demand by cam.
     */
    private String mRootPath;
    /**
     * Path of the current license image, shared between cam or onActivityResult (which write it)
     * and the existence check and decode that follow; null until an image has been chosen.
     */
    private String mLicensePath;

    private String mCamImgName = "license.jpg";
    /**
     * Stays null until a camera or gallery image decodes successfully; auth refuses to submit
     * while it is null.
     */
    private Bitmap mLicenseBitmap;
    private EditText corp_corpname_et;
    private EditText corp_uscc_et;
    private EditText corp_occ_et;
    private ImageView corp_license_im;
    private String corpname;
    private String uscc;
    private String occ;
    private String accountname;
    private String bankaccount;
    private String bankname;
    private String bankbranch;
    private String bankcode;
    private String banktype;
    private EditText corp_bankaccount_et;
    private EditText corp_accountname_et;
    private EditText corp_bankname_et;
    private EditText corp_bankbranch_et;
    private EditText corp_bankcode_et;
    private EditText corp_banktype_et;
    /**
     * One model instance is reused by every auth call: each call overwrites all of its fields
     * before it is sent.
     */
    private CorpInfoModel corpInfoModel = new CorpInfoModel();
    /**
     * Both permissions must be held before the capture popup is shown; hasPermission checks the
     * whole array.
     */
    private static final String[] PERMISSION_ARRAY = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
    };

    @Override
    protected int setContentViewId() {
        return R.layout.identity_activity_corpauth;
    }

    @Override
    protected boolean initData(Intent intent, Bundle savedInstanceState) {
        // The request is asynchronous, so setup continues below even while the permission dialog
        // is up; showPop checks again later.
        if (!hasPermission()) {
            EasyPermissions.requestPermissions(this, getString(R.string.identity_perm_request), PERMISSION_CODE_INIT, PERMISSION_ARRAY);
        }

        mRootPath = PalUtils.getCachePath(getApplicationContext()) + File.separator+"license";

        // The interface key and ID come from the launching intent, and string resources serve as
        // fallbacks when the extras are missing or empty, so both are always non-empty afterwards.
        interface_appMacKey = intent.getStringExtra("interface_appMacKey");
        interface_appID = intent.getStringExtra("interface_appID");
        idcardPic = intent.getStringExtra("idcardPic");
        hideConfirm = intent.getStringExtra("hideConfirm");
        // Defaults to false when the extra is absent; the value is only forwarded to
        // TxSDKActivity.
        bd = intent.getBooleanExtra("bd", false);

        if (TextUtils.isEmpty(interface_appMacKey)) {
            interface_appMacKey = getString(R.string.interface_appMacKey);
        }
        if (TextUtils.isEmpty(interface_appID)) {
            interface_appID = getString(R.string.interface_appID);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This local variable hides the corpInfoModel field, so next receives the model from the
        // incoming intent, not the one auth filled.
        CorpInfoModel corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        idcardPic = intent.getStringExtra("idcardPic");
        hideConfirm = intent.getStringExtra("hideConfirm");
        bd = intent.getBooleanExtra("bd", false);
        // Only return codes "1001" or "1002" move on to MoneyAuthActivity; any other code, or an
        // empty one, leaves the user on this form.
        if (!TextUtils.isEmpty(corpInfoModel.getPersonReturnCode()) && ("1001".equals(corpInfoModel.getPersonReturnCode()) || "1002".equals(corpInfoModel.getPersonReturnCode()))) {
            next(corpInfoModel);
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        corp_corpname_et = findViewById(R.id.corp_corpname_et);
        corp_uscc_et = findViewById(R.id.corp_uscc_et);
        corp_occ_et = findViewById(R.id.corp_occ_et);
        corp_bankaccount_et = findViewById(R.id.corp_bankaccount_et);
        corp_accountname_et = findViewById(R.id.corp_accountname_et);
        corp_bankname_et = findViewById(R.id.corp_bankname_et);
        corp_bankbranch_et = findViewById(R.id.corp_bankbranch_et);
        corp_bankcode_et = findViewById(R.id.corp_bankcode_et);
        corp_banktype_et = findViewById(R.id.corp_banktype_et);
        corp_license_im = findViewById(R.id.corp_license_im);
        // Clicks on views registered with this activity as listener are routed to onClicked.
        corp_license_im.setOnClickListener(this);

        findViewById(R.id.corp_corpname_tv).setOnClickListener(this);
        // The name button keeps its listener but is hidden, so only the license image and the auth
        // button respond on this screen.
        findViewById(R.id.corp_corpname_tv).setVisibility(View.GONE);
        findViewById(R.id.corp_auth_tv).setOnClickListener(this);
        findViewById(R.id.corp_auth_tv).setVisibility(View.VISIBLE);

        findViewById(R.id.corp_legalauth_ll).setVisibility(View.VISIBLE);

        // The popup is built once here and reused each time showPop is called.
        initPop();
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
        }
    }

    @Override
    protected void handleMessage(BaseActivity activity, Message msg) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAM_ITT) {
                // mLicensePath was chosen by cam before the camera started; if the camera app
                // wrote nothing there, the user sees a toast and the old bitmap is kept.
                if (!new File(mLicensePath).exists()) {
                    PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_no_pic));
                    return;
                }
                mLicenseBitmap = PalUtils.decodeBitmap(mLicensePath,getApplicationContext());
                corp_license_im.setImageBitmap(mLicenseBitmap);
            } else if (requestCode == PIC_ITT) {
                try {
                    // For a gallery pick, the file path is resolved from the returned intent data;
                    // any failure while resolving or decoding is shown as a toast with the
                    // exception message.
                    mLicensePath = PalUtils.getPicPath(getApplicationContext(), data);
                    if (!new File(mLicensePath).exists()) {
                        PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_no_pic));
                        return;
                    }
                    mLicenseBitmap = PalUtils.decodeBitmap(mLicensePath,getApplicationContext());
                    corp_license_im.setImageBitmap(mLicenseBitmap);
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
     * Left empty: the request made on entry needs no follow-up once it is granted.
     */
    @AfterPermissionGranted(PERMISSION_CODE_INIT)
    private void afterPermissionGrantedInit() {

    }

    /**
     * The annotation ties this method to PERMISSION_CODE_POP, the code it uses when it has to ask
     * for permissions itself.
     */
    @AfterPermissionGranted(PERMISSION_CODE_POP)
    private void showPop() {
        if (hasPermission()) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Dims the activity window to half opacity while the popup is showing; onDismiss
            // restores full opacity.
            lp.alpha = 0.5f;
            getWindow().setAttributes(lp);

            // The popup's content is animated in from the bottom; every popup click handler clears
            // this animation after dismissing.
            pop_corp_ll.startAnimation(AnimationUtils.loadAnimation(this, R.anim.identity_pop_bottom_on));
            View view = getLayoutInflater().inflate(R.layout.identity_activity_corp, null);
            pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.identity_perm_request), PERMISSION_CODE_POP, PERMISSION_ARRAY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which reports back through onPermissionsGranted
        // or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A dialog pointing to the app settings appears only when at least one permission is
        // permanently denied; a plain denial does nothing, so the user can tap the image again and
        // be asked again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setRationale(R.string.identity_perm_denied).build().show();
        }
    }

    private void initPop() {
        pop = new PopupWindow(this);
        View view = getLayoutInflater().inflate(R.layout.identity_pop_corp, null);
        pop_corp_ll = view.findViewById(R.id.pop_corp_ll);
        pop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pop.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // A background drawable is set together with outside-touchable so that a touch outside the
        // popup can dismiss it, which also triggers onDismiss.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);
        pop.setAnimationStyle(R.style.identity_anim_pop_bottom);
        pop.setOnDismissListener(this);
        // Tapping the popup's root area just closes it, without starting a capture or pick.
        view.findViewById(R.id.pop_corp_root_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                pop_corp_ll.clearAnimation();
            }
        });
        view.findViewById(R.id.pop_corp_cam_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera or gallery activity is started before the popup is dismissed; the
                // result comes back later through onActivityResult.
                cam();
                pop.dismiss();
                pop_corp_ll.clearAnimation();
            }
        });
        view.findViewById(R.id.pop_corp_pic_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pic();
                pop.dismiss();
                pop_corp_ll.clearAnimation();
            }
        });
    }

    private void cam() {
        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(mRootPath);
        // mkdirs also creates missing parent folders; the camera needs the folder to exist before
        // it can write the file.
        if (!file.exists()) {
            file.mkdirs();
        }
        // The millisecond timestamp is put in front of "license.jpg", giving names like
        // "<millis>license.jpg", so each capture gets a new file.
        mLicensePath =  mRootPath + File.separator + System.currentTimeMillis() + mCamImgName;
        Uri fileUri = Uri.fromFile(new File(mLicensePath));
        if (Build.VERSION.SDK_INT >= 24) {
            Uri contentUri = PalUtils.getContentUriFromUri(getApplicationContext(), fileUri);

            camIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            camIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            camIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        }
        startActivityForResult(camIntent, CAM_ITT);
    }

    private void pic() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image type is accepted; onActivityResult resolves the picked item to a file path.
        intent.setType("image/*");
        startActivityForResult(intent, PIC_ITT);
    }

    /**
     * Format checks run after auth's emptiness checks, and the first failure wins in this order:
     * account number, account name, branch, bank code, bank type, bank name; the exception message
     * is shown to the user by auth.
     */
    private void judgeValue() throws Exception {

        if (TextUtils.isEmpty(bankaccount) || bankaccount.length() > 24 || !isBankCard(bankaccount)) {
            throw new Exception("银行卡号校验错误");
        }
        if (TextUtils.isEmpty(accountname) || accountname.length() > 50 || !isName(accountname)) {
            throw new Exception("账户名称校验错误");
        }
        if (TextUtils.isEmpty(bankbranch) || bankbranch.length() > 50 || !isName(bankbranch)) {
            throw new Exception("支行名称校验错误");
        }
        if (TextUtils.isEmpty(bankcode) || bankcode.length() > 50 || !isBankcode(bankcode)) {
            throw new Exception("银行行号校验错误");
        }
        if (TextUtils.isEmpty(banktype) || banktype.length() > 10 || !isBankType(banktype)) {
            throw new Exception("银行简码校验错误");
        }
        if (TextUtils.isEmpty(bankname) || bankname.length() > 50 || !isName(bankname)) {
            throw new Exception("银行名称校验错误");
        }

    }

    /**
     * 判断输入的值是否满足各种条件
     *
     * @param regexp 正则表达式参数
     * @param str 需要判断的输入值
     * @return 返回true表明通过，否则返回false
     */
    //所传值和所需规则是否相匹配
    public static boolean matchesRegex(String regexp, String str) {
        // matches() must cover the whole input, so a pattern without ^ and $ still cannot match
        // just part of the string.
        Pattern pat = Pattern.compile(regexp);
        Matcher matcher = pat.matcher(str);
        return matcher.matches();
    }

    /**
     * 判断银行卡号规则
     *
     * @param bankCard 银行卡号
     * @return true or false
     */
    //银行卡号规则
    public static boolean isBankCard(String bankCard) {
        // Accepts only 15 to 24 ASCII digits; "6222021234567890" (16 digits) passes, while the
        // same number with a space or dash fails.
        String regexp = "^\\d{15,24}$";
        return matchesRegex(regexp, bankCard);
    }

    /**
     * 银行，账户名，支行名称格式规则
     *
     * @param bankname 名称
     * @return true or false
     */
    //银行，账户名，支行名称格式规则
    public static boolean isName(String bankname) {
        // Accepts either only CJK characters in the range U+4E00 to U+9FA5, or Latin words
        // separated by single spaces, with one optional trailing space. "Bank of China" passes,
        // while "Bank  of" (two spaces) or a mix of Latin letters and CJK characters fails.
        String regexp = "^([\\u4e00-\\u9fa5]+|[a-zA-Z]+(\\s[a-zA-Z]+)*\\s?)$";
        return matchesRegex(regexp, bankname);
    }

    /**
     * 银行行号格式 只能输入12位数字
     *
     * @param banknum 银行行号
     * @return true or false
     */
    //银行行号格式 只能输入12位数字
    public static boolean isBankcode(String banknum) {
        // Exactly 12 digits: "102100099996" passes, while 11 or 13 digits fail.
        String regexp = "(\\d){12}";
        return matchesRegex(regexp, banknum);
    }

    /**
     * 银行简码格式 输入的字串只能是大写字母
     *
     * @param bankcode 银行简码
     * @return true or false
     */
    //银行简码格式 输入的字串只能是大写字母
    public static boolean isBankType(String bankcode) {
        // One or more uppercase ASCII letters only; "ICBC" passes, while "Icbc" or "ICBC1" fail.
        String regexp = "^[A-Z]+$";
        return matchesRegex(regexp, bankcode);
    }


    private void auth() {
        // Values are trimmed before checking, so input made only of spaces counts as empty and the
        // regexes never see leading or trailing spaces.
        corpname = corp_corpname_et.getText().toString().trim();
        uscc = corp_uscc_et.getText().toString().trim();
        occ = corp_occ_et.getText().toString().trim();
        bankaccount = corp_bankaccount_et.getText().toString().trim();
        accountname = corp_accountname_et.getText().toString().trim();
        bankname = corp_bankname_et.getText().toString().trim();
        bankbranch = corp_bankbranch_et.getText().toString().trim();
        bankcode = corp_bankcode_et.getText().toString().trim();
        banktype = corp_banktype_et.getText().toString().trim();

        if (PalUtils.isEmpty(corpname)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_corpname_hint));
            return;
        }

        if (PalUtils.isEmpty(uscc)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_uscc_hint));
            return;
        }

        if (PalUtils.isEmpty(occ)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_occ_hint));
            return;
        }

        // The license image is required before any bank field is checked.
        if (mLicenseBitmap == null) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_license_hint));
            return;
        }

        if (PalUtils.isEmpty(bankaccount)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankaccount_hint));
            return;
        }

        if (PalUtils.isEmpty(accountname)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_accountname_hint));
            return;
        }

        if (PalUtils.isEmpty(bankname)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankname_hint));
            return;
        }

        if (PalUtils.isEmpty(bankbranch)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankbranch_hint));
            return;
        }

        if (PalUtils.isEmpty(bankcode)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_bankcode_hint));
            return;
        }

        if (PalUtils.isEmpty(banktype)) {
            PalUtils.showShortToast(getApplicationContext(), getString(R.string.identity_banktype_hint));
            return;
        }

        try {
            judgeValue();
        } catch (Exception e) {
            e.printStackTrace();
            PalUtils.showShortToast(getApplicationContext(), e.getMessage());
            return;
        }

        // The bitmap is compressed by PalUtils with 81920 as its size argument, and the bytes are
        // sent as Base64 text inside the serializable model.
        String license = Base64.encodeToString(PalUtils.compressBitmapToBytesBySize(mLicenseBitmap, 81920), Base64.DEFAULT);

        corpInfoModel.setCorpname(corpname);
        corpInfoModel.setUscc(uscc);
        corpInfoModel.setOcc(occ);
        corpInfoModel.setBankaccount(bankaccount);
        corpInfoModel.setAccountname(accountname);
        corpInfoModel.setBankname(bankname);
        corpInfoModel.setBankbranch(bankbranch);
        corpInfoModel.setBankcode(bankcode);
        corpInfoModel.setBanktype(banktype);
        corpInfoModel.setLicense(license);

        Intent intent = new Intent(this, TxSDKActivity.class);
        // ITT_TYPE 2 and type "1" are forwarded unchanged, together with the interface key, ID and
        // the flags received by initData or onNewIntent.
        intent.putExtra("type", "1");
        intent.putExtra("interface_appMacKey", interface_appMacKey);
        intent.putExtra("interface_appID", interface_appID);
        intent.putExtra("idcardPic", idcardPic);
        intent.putExtra("hideConfirm", hideConfirm);
        intent.putExtra("ITT_TYPE", 2);
        intent.putExtra("ITT_MODEL", corpInfoModel);
        intent.putExtra("bd", bd);
        // This activity is not finished here, so the result can come back to it through
        // onNewIntent.
        startActivity(intent);
    }

    @Override
    public void onDismiss() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
    }

    private void next(CorpInfoModel corpInfoModel) {
        Intent intent = new Intent(this, MoneyAuthActivity.class);
        intent.putExtra("ITT_MODEL", corpInfoModel);
        intent.putExtra("interface_appMacKey", interface_appMacKey);
        intent.putExtra("interface_appID", interface_appID);
        startActivity(intent);
        // The form is closed once the next step starts, so going back skips this screen.
        finish();
    }
}
