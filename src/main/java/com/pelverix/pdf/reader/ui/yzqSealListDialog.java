/*
 * Bottom-anchored dialog that loads the seals known to PDFApplication asynchronously, filters them
 * by certificate given name and shows them in a three-column grid, with EmptyLayout covering the
 * loading, failure and empty states. Two filters exist: a comma-separated list of certificate
 * names (the personal path), or the SealAndPwdBean list, which matches certificate name and then
 * seal serial number. The public constructor stores the filter inputs; onCreate and the radio
 * group choose which load runs. A grid click passes the chosen seal to the registered listener, or
 * asks GetSealByCert to create a seal, and then closes the dialog; onStop cancels any pending
 * load.
 */
package com.pelverix.pdf.reader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.global.PDFCert;
import com.pelverix.pdf.reader.AppContext;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.adapter.yzqSealListAdapter;
import com.pelverix.pdf.reader.beans.SealAndPwdBean;
import com.pelverix.pdf.reader.interf.ISealCreateListener;
import com.pelverix.pdf.reader.util.GetSealByCert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only public constructor is the five-argument one, which chains to the private constructor
 * that inflates the views, so every dialog built from outside has its grid, radio group and close
 * icon set up.
 */
public class yzqSealListDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private OnQuickOptionformClick mListener;
    private GridView mGridView;
    private EmptyLayout mEmptyLayout;
    private RadioGroup rg_sign;
    private ImageView mClose;
    private RadioButton rb_per, rb_org;
    private Activity mContext;
    private yzqSealListAdapter mGridListAdapter;

    /**
     * Starts as an empty list, but the public constructor replaces it with the caller's list, so
     * filtering and isBeanCert read the caller's beans.
     */
    private List<SealAndPwdBean> beans = new ArrayList<>();
    private String certG;
    private String type;
    /**
     * Passed unchanged to each adapter the dialog builds, and in the bean path it decides whether
     * a click can reach the create-seal branch.
     */
    private boolean isadd = false;

    private OnSealListItemClick mSealListListener = null;
    /**
     * Kept as a field, so a certificate found on one create click stays set for later clicks even
     * when a later search finds no match.
     */
    PDFCert pcert;

    @SuppressLint("InflateParams")
    private yzqSealListDialog(Activity context, int resStyle) {
        super(context, resStyle);
        mContext = context;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        // The view is inflated with a null parent, so the window's own layout params set in
        // onCreate control the dialog's size.
        View contentView = getLayoutInflater().inflate(R.layout.dialog_quick_option, null);
        rg_sign = contentView.findViewById(R.id.rg_sign_type);
        mEmptyLayout = contentView.findViewById(R.id.loading_layout);
        rg_sign.setOnCheckedChangeListener(this);
        mGridView = contentView.findViewById(R.id.gv_quick_option_list);
        mGridView.setNumColumns(3);
        mGridView.setBackgroundColor(Color.TRANSPARENT);
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mClose = (ImageView) contentView.findViewById(R.id.iv_close);
        // The close icon's animation starts here, once, when the dialog is built, and a
        // LinearInterpolator gives it a constant rate.
        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.quick_option_close);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        mClose.startAnimation(operatingAnim);
        mClose.setOnClickListener(this);
        // Android needs requestWindowFeature before setContentView, which is why this call comes
        // before the content view is set below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Returning true consumes the touch, so a touch that reaches the root view closes the
        // dialog.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                yzqSealListDialog.this.dismiss();
                return true;
            }
        });
        super.setContentView(contentView);
    }

    /**
     * Sets only the context and owner activity; no layout is inflated, so the view fields stay
     * null.
     */
    private yzqSealListDialog(Activity context, boolean resStyle, DialogInterface.OnCancelListener listener) {
        super(context, resStyle, listener);
        mContext = context;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    public interface OnQuickOptionformClick {
        void onQuickOptionClick(int index);
    }

    public interface OnSealListItemClick {
        public void OnSealClick(IPDFSeal Seal);
    }

    public void setOnSealListItemClickListener(OnSealListItemClick listener) {
        mSealListListener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The personal button filters by the certG name list and the organisation button filters
        // by the bean list; each switch starts a new asynchronous load.
        if (checkedId == R.id.rb_per_sign) {
            loadSealData(certG);
        } else if (checkedId == R.id.rb_org_sign) {
            loadSealData(beans);
        }
    }

    private void loadSealData(String certG) {
        // Runs through PDFApplication's async listener: onExecutePre hides the grid and shows the
        // loading state, success filters and displays the seals, and failure hides the grid.
        PDFApplication.asyncLoadSeals(certG, new PDFApplication.AsyncTaskListener() {
            @Override
            public void onExecutePre() {
                mGridView.setVisibility(View.GONE);
                mEmptyLayout.setErrorType(2);
            }

            @Override
            public void onExecuteSuccess() {
                showGridViewSealList(certG);
            }

            @Override
            public void onExecuteFail(PDFException exp) {
                mGridView.setVisibility(View.INVISIBLE);
                // Error code 3 shows the exception's own message as the no-data text with type 1;
                // any other code falls back to type 0.
                if (3 == exp.getErrorCode()) {
                    mEmptyLayout.setNoDataContent(exp.getErrorMessage());
                    mEmptyLayout.setErrorType(1);
                } else {
                    mEmptyLayout.setErrorType(0);
                }
            }
        });
    }

    private void loadSealData(List<SealAndPwdBean> beans) {
        Log.e("loading1111", "" + new Date().getTime());
        // The same callback flow as the name-based load, but the load takes no certificate
        // argument; filtering happens only in showGridViewSealList(List), with the timestamps
        // logged at each stage.
        PDFApplication.asyncLoadSeals(new PDFApplication.AsyncTaskListener() {
            @Override
            public void onExecutePre() {
                Log.e("loading2222", "" + new Date().getTime());
                mGridView.setVisibility(View.GONE);
                mEmptyLayout.setErrorType(2);
            }

            @Override
            public void onExecuteSuccess() {
                Log.e("loading3333", "" + new Date().getTime());
                showGridViewSealList(beans);
            }

            @Override
            public void onExecuteFail(PDFException exp) {
                mGridView.setVisibility(View.INVISIBLE);
                if (3 == exp.getErrorCode()) {
                    mEmptyLayout.setNoDataContent(exp.getErrorMessage());
                    mEmptyLayout.setErrorType(1);
                } else {
                    mEmptyLayout.setErrorType(0);
                }
            }
        });
    }

    private void showGridViewSealList(String certG) {
        List<IPDFSeal> AllSealList = PDFApplication.getSealList();
        List<IPDFSeal> temp = new ArrayList<>();
        List<IPDFSeal> sealList = new ArrayList<>();
        // Each comma-separated name scans the full seal list in turn, so seals are grouped by name
        // order, and a name listed twice adds its seals twice. A name without a comma takes the
        // single-name loop below, which gives the same result.
        if (certG.contains(",")) {
            String[] certNames = certG.split(",");
            for (int i = 0; i < certNames.length; i++) {
                for (IPDFSeal mapSeal : AllSealList) {
                    try {
                        if (mapSeal.getBindingCert().getCertGivenName().equals(certNames[i])) {
                            temp.add(mapSeal);
                        }
                    } catch (PDFException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            for (IPDFSeal mapSeal : AllSealList) {
                try {
                    if (mapSeal.getBindingCert().getCertGivenName().equals(certG)) {
                        temp.add(mapSeal);
                    }
                } catch (PDFException e) {
                    e.printStackTrace();
                }
            }
        }
        sealList.addAll(temp);
        // Reversing flips the whole order: with certG "A,B" and seals s1(A), s2(B), s3(A), temp is
        // [s1, s3, s2] and the grid shows [s2, s3, s1].
        Collections.reverse(sealList);
        if (sealList.size() != 0) {
            mGridView.setVisibility(View.VISIBLE);
            mEmptyLayout.setErrorType(4);
            mGridListAdapter = new yzqSealListAdapter(getContext(), sealList, isadd);
            mGridView.setAdapter(mGridListAdapter);
            mGridListAdapter.notifyDataSetChanged();
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions below the list size are real seals; a position equal to the size
                    // is treated as the extra create-seal cell; any higher position only
                    // dismisses.
                    if (position < sealList.size()) {
                        IPDFSeal Seal = (IPDFSeal) mGridListAdapter.getItem(position);
                        if (Seal != null && mSealListListener != null) {
                            mSealListListener.OnSealClick(Seal);
                        }
                    } else if (position == sealList.size()) {
                        List<IPDFCert> certList = PDFApplication.getCertList();
                        for (IPDFCert cert : certList) {
                            String certGivenName = cert.getCertGivenName();
                            // The first certificate whose given name is any of the comma-separated
                            // names in certG is used, with the same split as the filter above.
                            if (java.util.Arrays.asList(certG.split(",")).contains(certGivenName)) {
                                pcert = (PDFCert) cert;
                                break;
                            }
                        }
                        if (pcert != null) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("certB64", pcert.getCertBase64());
                                object.put("sealB64", "");
                                // The personal path sends userType "0" with an empty sealB64; the
                                // organisation path below sends "1".
                                object.put("userType", "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String json = object.toString();
                            new GetSealByCert(mContext).CreateSeal(json, new ISealCreateListener() {

                                @Override
                                public void onSealCreateSuccess(String json) {

                                }

                                @Override
                                public void onSealCreateFailed(String e) {

                                }
                            });
                        } else {
                            AppContext.showToastShort("没有对应的证书，请先下载证书再制作签章");
                        }
                    }
                    // Runs for every click, including create requests and unmatched positions, so
                    // the dialog always closes after a selection.
                    dismiss();
                }
            });
        } else {
            // An empty filtered list leaves the grid hidden (GONE or INVISIBLE from the load
            // callbacks) and shows this no-seal message with error type 3.
            mEmptyLayout.setNoDataContent("没有可用的签章, 请安装签章后重试");
            mEmptyLayout.setErrorType(3);
        }
    }

    private void showGridViewSealList(List<SealAndPwdBean> beans) {
        List<IPDFSeal> AllSealList = PDFApplication.getSealList();
        List<IPDFSeal> temp = new ArrayList<>();
        List<IPDFSeal> sealList = new ArrayList<>();
        // First pass: collect each seal whose certificate name matches any bean's certG, skipping
        // seals already collected, so temp holds no duplicates.
        for (SealAndPwdBean bean : beans) {
            for (IPDFSeal mapSeal : AllSealList) {
                try {
                    if (mapSeal.getBindingCert().getCertGivenName().equals(bean.getCertG()) && !temp.contains(mapSeal)) {
                        temp.add(mapSeal);
                    }
                } catch (PDFException e) {
                    e.printStackTrace();
                }
            }
        }
        // Second pass, in bean order: keep only seals whose serial number equals a bean's sealSN.
        // With beans (C1, sn2) and (C1, sn1) and seals s1(sn1), s2(sn2) under C1, the grid shows
        // [s2, s1]; unlike the name path, this list is not reversed.
        for (SealAndPwdBean sealBean : beans) {
            for (IPDFSeal mapSeal : temp) {
                if (mapSeal.getSerialNumber().equals(sealBean.getSealSN())) {
                    sealList.add(mapSeal);
                }
            }
        }
        if (sealList.size() != 0) {
            mGridView.setVisibility(View.VISIBLE);
            mEmptyLayout.setErrorType(4);
            Log.e("loading44444", "" + new Date().getTime());
            mGridListAdapter = new yzqSealListAdapter(getContext(), sealList, isadd);
            mGridView.setAdapter(mGridListAdapter);
            mGridListAdapter.notifyDataSetChanged();
            Log.e("loading55555", "" + new Date().getTime());
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // When isadd is false every position goes to the seal listener, with no bounds
                    // check against sealList.
                    if (!isadd) {
                        IPDFSeal Seal = (IPDFSeal) mGridListAdapter.getItem(position);
                        if (Seal != null && mSealListListener != null) {
                            mSealListListener.OnSealClick(Seal);
                        }
                    } else if (position < sealList.size()) {
                        IPDFSeal Seal = (IPDFSeal) mGridListAdapter.getItem(position);
                        if (Seal != null && mSealListListener != null) {
                            mSealListListener.OnSealClick(Seal);
                        }
                    } else if (position == sealList.size()) {
                        List<IPDFCert> certList = PDFApplication.getCertList();
                        for (IPDFCert cert : certList) {
                            String certGivenName = cert.getCertGivenName();
                            // isBeanCert compares against the bean field, which the constructor
                            // set to the same list this method filters by.
                            if (isBeanCert(certGivenName)) {
                                pcert = (PDFCert) cert;
                                break;
                            }
                        }
                        if (pcert != null) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("certB64", pcert.getCertBase64());
                                object.put("sealB64", "");
                                object.put("userType", "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String json = object.toString();
                            new GetSealByCert(mContext).CreateSeal(json, new ISealCreateListener() {

                                @Override
                                public void onSealCreateSuccess(String json) {

                                }

                                @Override
                                public void onSealCreateFailed(String e) {

                                }
                            });
                        } else {
                            AppContext.showToastShort("没有对应的证书，请先下载证书再制作签章");
                        }
                    }
                    dismiss();
                }
            });
        } else {
            mEmptyLayout.setNoDataContent("没有可用的签章, 请先获取授权后重试");
            mEmptyLayout.setErrorType(3);
        }
    }

    /**
     * Linear scan of the bean list; returns true on the first bean whose certG equals the name.
     */
    private boolean isBeanCert(String certGivenName) {
        for (SealAndPwdBean bean : beans) {
            if (certGivenName.equals(bean.getCertG())) {
                return true;
            }
        }
        return false;
    }

    public yzqSealListDialog(Activity context, List<SealAndPwdBean> beans, String certG, String type, boolean isadd) {
        // Chaining to the private constructor inflates the layout before the filter fields are
        // stored; they are only read later, when onCreate runs.
        this(context, R.style.quick_option_dialog);
        this.certG = certG;
        this.type = type;
        this.beans = beans;
        this.isadd = isadd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager m = getWindow().getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Stretching the window to the full display width, together with bottom gravity, makes the
        // dialog fill the bottom edge of the screen.
        p.width = d.getWidth();
        getWindow().setAttributes(p);
        // type must be non-null; "0" shows the personal/organisation switch, "1" hides it, both
        // start with the name-based load, and any other value loads nothing and leaves the grid
        // empty.
        if (type.equals("0")) {
            rg_sign.setVisibility(View.VISIBLE);
            loadSealData(certG);
        } else if (type.equals("1")) {
            rg_sign.setVisibility(View.GONE);
            loadSealData(certG);
        }
    }

    public void setOnQuickOptionformClickListener(OnQuickOptionformClick listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) {
            dismiss();
        }
        // Every click reports the view id to the quick-option listener, if one is set, and then
        // dismisses.
        if (null != mListener) {
            mListener.onQuickOptionClick(id);
        }
        dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any seal load that may still be running, so its callbacks do not try to update
        // the grid after the dialog has stopped.
        PDFApplication.asyncLoadSealsCancel();
    }

}
