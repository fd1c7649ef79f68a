/*
 * Shows one certificate's subject, issuer, validity, usage and signature algorithm, and for
 * managed certificates lets the user change its password. startCertActivity copies those fields
 * out of an IPDFCert into string-keyed intent extras. initView reads the same keys back into
 * TextViews, so the activity itself never holds the certificate while displaying it. When the
 * IS_MANAGEMENT flag is set, the password row opens EditDialog. Once its inputs pass the match
 * check, the activity's subclass hands the old and new passwords to
 * PDFApplication.modifyCertPassword, whose listener drives a wait dialog and reports the outcome.
 */
package com.pelverix.pdf.reader.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.base.BaseActivity;
import com.pelverix.pdf.reader.base.BaseApplication;
import com.pelverix.pdf.reader.ui.dialog.CommonDialog;

public class CertDetailActivity extends  BaseActivity {

    /**
     * Each distinguished-name attribute is taken at index 0 of that attribute in the subject or
     * issuer DN. The issuer's given name is not copied.
     */
    public static void startCertActivity(Context context, IPDFCert cert, boolean isManagement) {
        Intent intent = new Intent(context, CertDetailActivity.class);
        intent.putExtra(USER_CN, cert.getSubjectDN().getItem("CN", 0));
        intent.putExtra(USER_O, cert.getSubjectDN().getItem("O", 0));
        intent.putExtra(USER_OU, cert.getSubjectDN().getItem("OU", 0));
        intent.putExtra(USER_G, cert.getSubjectDN().getItem("GIVENNAME", 0));

        intent.putExtra(ISSUER_CN, cert.getIssuerDN().getItem("CN", 0));
        intent.putExtra(ISSUER_O, cert.getIssuerDN().getItem("O", 0));
        intent.putExtra(ISSUER_OU, cert.getIssuerDN().getItem("OU", 0));

        // initView reads DATE_BEGIN and DATE_END back with getStringExtra.
        intent.putExtra(DATE_BEGIN, cert.getValidDateBegin(null));
        intent.putExtra(DATE_END, cert.getValidDateEnd(null));

        intent.putExtra(USAGE_NAME, cert.getUsageDescription());
        intent.putExtra(USAGE_ALG, cert.getSignAlgName());
        // Decides in initView whether the password row is wired up or hidden.
        intent.putExtra(IS_MANAGEMENT, isManagement);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cert_detail;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    /**
     * Extra keys shared by startCertActivity and initView. Renaming a key on one side alone makes
     * the other side read null.
     */
    public static final String USER_CN = "USER_CN";
    public static final String USER_O = "USER_O";
    public static final String USER_OU = "USER_OU";
    public static final String USER_G = "USER_G";

    public static final String ISSUER_CN = "ISSUER_CN";
    public static final String ISSUER_O = "ISSUER_O";
    public static final String ISSUER_OU = "ISSUER_OU";

    public static final String DATE_BEGIN = "DATE_BEGIN";
    public static final String DATE_END = "DATE_END";
    public static final String USAGE_NAME = "USAGE_NAME";
    public static final String USAGE_ALG = "USAGE_ALG";
    public static final String IS_MANAGEMENT = "IS_MANAGEMENT";

    @Override
    public void initView() {
        setTitle("证书基本信息");
        String userCn = getIntent().getStringExtra(USER_CN);
        String userO = getIntent().getStringExtra(USER_O);
        String userOu = getIntent().getStringExtra(USER_OU);
        String userG = getIntent().getStringExtra(USER_G);

        ((TextView) findViewById(R.id.tv_cert_detail_user_cn)).setText(userCn);
        ((TextView) findViewById(R.id.tv_cert_detail_user_o)).setText(userO);
        ((TextView) findViewById(R.id.tv_cert_detail_user_ou)).setText(userOu);
        ((TextView) findViewById(R.id.tv_cert_detail_user_g)).setText(userG);

        String issuerCn = getIntent().getStringExtra(ISSUER_CN);
        String issuerO = getIntent().getStringExtra(ISSUER_O);
        String issuerOu = getIntent().getStringExtra(ISSUER_OU);

        ((TextView) findViewById(R.id.tv_cert_detail_issuer_cn)).setText(issuerCn);
        ((TextView) findViewById(R.id.tv_cert_detail_issuer_o)).setText(issuerO);
        ((TextView) findViewById(R.id.tv_cert_detail_issuer_ou)).setText(issuerOu);

        String dateBegin = getIntent().getStringExtra(DATE_BEGIN);
        String dateEnd = getIntent().getStringExtra(DATE_END);

        ((TextView) findViewById(R.id.tv_cert_detail_valid_date_begin)).setText(dateBegin);
        ((TextView) findViewById(R.id.tv_cert_detail_valid_date_end)).setText(dateEnd);


        String usageName = getIntent().getStringExtra(USAGE_NAME);
        String usageAug = getIntent().getStringExtra(USAGE_ALG);

        ((TextView) findViewById(R.id.tv_cert_detail_usage)).setText(usageName);
        ((TextView) findViewById(R.id.tv_cert_detail_aug)).setText(usageAug);


        ((TextView) findViewById(R.id.tv_cert_detail_title)).setText(userG);

        // Defaults to false, so an intent without the flag hides the password row.
        boolean isManage = getIntent().getBooleanExtra(IS_MANAGEMENT,false);
        if(isManage){
            findViewById(R.id.tv_cert_detail_set_passwd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The certificate is fetched again at click time by the key getCert uses (the
                    // longer of its given and common name). If none matches, only a toast is shown.
                    final String userG = getIntent().getStringExtra(USER_G);
                    // Tie-break example: if the given name and the common name are both 6
                    // characters long, the common name is used, since only a strictly longer given
                    // name wins.
                    final IPDFCert cert = PDFApplication.getCert(userG.length() > userCn.length() ? userG : userCn);
                    if(null==cert){
                        BaseApplication.showToast("无法找到证书");
                        return;
                    }
                    // The anonymous subclass supplies onClickOK, which the dialog calls only after
                    // the new password and its confirmation match. The certificate changed is the
                    // one captured just above.
                    EditDialog editDialog = new EditDialog(CertDetailActivity.this) {
                        @Override
                        public void onClickOK(String pwdOld, String pwd) {
                            // The listener's callbacks bracket the work: onExecutePre opens the
                            // wait dialog, and both success and failure close it before showing a
                            // toast or an alert with the library's error message.
                            PDFApplication.modifyCertPassword(cert, pwdOld, pwd, new PDFApplication.AsyncTaskListener() {
                                @Override
                                public void onExecutePre() {
                                    showWaitDialog("正在修改证书密码, 请稍候...");
                                }

                                @Override
                                public void onExecuteSuccess() {
                                    hideWaitDialog();
                                    BaseApplication.showToast("密码修改成功");
                                }

                                @Override
                                public void onExecuteFail(PDFException exp) {
                                    hideWaitDialog();
                                    showAlertDialog("密码修改失败 ", exp.getErrorMessage());
                                }
                            });
                        }
                    };
                    editDialog.setTitle("修改密码");
                    editDialog.show();
                }
            });
        }else{
            // Non-managed views hide the row entirely rather than leaving it without a click
            // handler.
            findViewById(R.id.tv_cert_detail_set_passwd).setVisibility(View.GONE);
        }

    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Password dialog with three masked fields: old, new, and new repeated. It checks only that
     * the two new entries are equal. The old password and any empty entry are passed on as typed,
     * so two blank new fields count as a match.
     */
    private class EditDialog extends CommonDialog {
        private EditText mEtOldPwd, mEtNewPwd, mEtNewPwd2;

        public EditDialog(Context context) {
            super(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            {
                mEtOldPwd = new EditText(CertDetailActivity.this);
                mEtOldPwd.setTextColor(Color.DKGRAY);
                mEtOldPwd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                mEtOldPwd.setPadding(10, 10, 10, 10);
                mEtOldPwd.setHint("输入旧密码");
                mEtOldPwd.setHintTextColor(Color.LTGRAY);
                // The text class combined with the password variation masks the input.
                mEtOldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);


                mEtNewPwd = new EditText(CertDetailActivity.this);
                mEtNewPwd.setTextColor(Color.DKGRAY);
                mEtNewPwd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                mEtNewPwd.setPadding(10, 10, 10, 10);
                mEtNewPwd.setHint("输入新密码");
                mEtNewPwd.setHintTextColor(Color.LTGRAY);
                mEtNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                mEtNewPwd2 = new EditText(CertDetailActivity.this);
                mEtNewPwd2.setTextColor(Color.DKGRAY);
                mEtNewPwd2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                mEtNewPwd2.setPadding(10, 10, 10, 10);
                mEtNewPwd2.setHint("再次输入新密码");
                mEtNewPwd2.setHintTextColor(Color.LTGRAY);
                mEtNewPwd2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                layout.addView(mEtOldPwd);
                layout.addView(mEtNewPwd);
                layout.addView(mEtNewPwd2);
            }
            setContent(layout);

            setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Example: "abc1" and "abc1" match and continue. "abc1" and "abc2" only show
                    // the mismatch toast and do not call onClickOK.
                    String pwd1 = mEtNewPwd.getText().toString();
                    String pwd2 = mEtNewPwd2.getText().toString();
                    if (!pwd1.equals(pwd2)) {
                        BaseApplication.showToast("新密码输入不一致, 请重新输入");
                    } else {
                        // On a match the dialog is closed and the soft keyboard toggled before the
                        // old password and the confirmed new one are handed to onClickOK.
                        dismiss();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                        onClickOK(mEtOldPwd.getText().toString(), pwd1);
                    }
                }
            });
            // Cancel only closes the dialog. onClickOK is not called and nothing changes.
            setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });

        }

        /**
         * Empty hook; the behaviour comes from the anonymous subclass created in initView.
         */
        public void onClickOK(String pwdOld, String pwd) {


        }
    }
}
