/*
 * Shows a bottom-anchored dialog with a three-column grid of PDF seals, filtered either by
 * certificate given names (certG) or by the serial numbers held in the beans list. The styled
 * constructor inflates the layout and wires the radio group and close icon. onCreate sizes the
 * window and starts an asynchronous seal load for certG, and the radio group later switches
 * between the name filter and the serial-number filter. Each load hides the grid, shows a loading
 * state, and on success rebuilds the adapter from PDFApplication.getSealList(). Clicking a listed
 * seal hands it to OnSealListItemClick, clicking the position equal to the list size sends a
 * seal-creation request built from a matching certificate, and every click dismisses the dialog.
 */
package com.pelverix.pdf.reader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.global.PDFCert;
import com.pelverix.pdf.reader.AppContext;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.adapter.SealRecycleAdapter;
import com.pelverix.pdf.reader.beans.SealAndPwdBean;
import com.pelverix.pdf.reader.interf.ISealCreateListener;
import com.pelverix.pdf.reader.util.GetSealByCert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class yzqSealRecycleDialog extends Dialog implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Kept for the GridLayoutManager and GetSealByCert, which both need the owning Activity.
     */
    private Activity mContext;
    private OnQuickOptionformClick mListener;
    //颁发给其他人的列表
    private List<SealAndPwdBean> beans = new ArrayList<>();
    private EmptyLayout mEmptyLayout;

    private RadioGroup rg_sign;
    private RecyclerView recyclerView;
    private SealRecycleAdapter recycleAdapter;
    private ImageView mClose;

    /**
     * "0" shows the personal/organisation radio group and "1" hides it; onCreate loads by certG in
     * both cases and loads nothing for any other value.
     */
    private String type;
    /**
     * Either one certificate given name or several joined by commas; names are compared exactly,
     * so "A, B" yields " B" with a leading space.
     */
    private String certG;
    /**
     * Passed to every adapter; in the serial-number grid it also decides whether a click may reach
     * the create-seal branch.
     */
    private boolean isadd = false;

    /**
     * Set on a click at the position just past the seals, from the first certificate in
     * PDFApplication.getCertList() that matches.
     */
    PDFCert pcert;

    @SuppressLint("InflateParams")
    private yzqSealRecycleDialog(Activity context, int style) {
        super(context, style);

        mContext = context;
        if (context instanceof Activity) {
            setOwnerActivity(context);
        }

        View v = getLayoutInflater().inflate(
                R.layout.dialog_quick_option_yzq, null);

        rg_sign = (RadioGroup) v.findViewById(R.id.rg_sign_type);
        mEmptyLayout = (EmptyLayout) v.findViewById(R.id.loading_layout);
        rg_sign.setOnCheckedChangeListener(this);
        recyclerView = (RecyclerView) v.findViewById(R.id.gv_quick_option_list);
        mClose = (ImageView) v.findViewById(R.id.iv_close);

        // The close icon plays the quick_option_close animation at constant speed via the linear
        // interpolator.
        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.quick_option_close);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        mClose.startAnimation(operatingAnim);
        mClose.setOnClickListener(this);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch that reaches the root view without a child consuming it dismisses the dialog and
        // is reported as handled.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismiss();
                return true;
            }
        });
        super.setContentView(v);
    }

    private yzqSealRecycleDialog(Activity context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Inflates no layout, so every view field stays null when the dialog is built this way.
        super(context, cancelable, cancelListener);

        mContext = context;
        if (context instanceof Activity) {
            setOwnerActivity(context);
        }
    }


    //声明监听事件接口
    public interface OnSealListItemClick {
        void OnSealClick(IPDFSeal ipdfSeal);
    }

    /**
     * Stays null until set; clicks then only dismiss the dialog.
     */
    private OnSealListItemClick mSealListListener = null;

    public void setOnSealListItemClickListener(OnSealListItemClick listener) {
        mSealListListener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // Personal reloads by certificate names and organisation reloads by bean serial numbers;
        // any other id is ignored.
        if (id == R.id.rb_per_sign)
            //个人证书签章
            loadSealData(certG);
        else if (id == R.id.rb_org_sign) {
            //机构证书签章
            loadSealData(beans);
        }
    }

    private void loadSealData(String certG) {
        // Runs the library's load for certG; the loading, grid and empty states are all switched
        // from these callbacks.
        PDFApplication.asyncLoadSeals(certG, new PDFApplication.AsyncTaskListener() {

            @Override
            public void onExecutePre() {
                recyclerView.setVisibility(View.GONE);
                // Error type 2 is the state shown while the load is pending.
                mEmptyLayout.setErrorType(2);
            }

            @Override
            public void onExecuteSuccess() {
                // The parameter certG shadows the field, so the grid filters by the value this
                // load was started with.
                showGridViewSealList(certG);
                PDFApplication.isRequestOnline = false;
            }

            @Override
            public void onExecuteFail(PDFException e) {
                recyclerView.setVisibility(View.INVISIBLE);

                // For error code 3 the exception's own message becomes the no-data text under type
                // 1, and every other code falls back to type 0.
                if (3 == e.getErrorCode()) {
                    mEmptyLayout.setNoDataContent(e.getErrorMessage());
                    mEmptyLayout.setErrorType(1);
                } else {
                    mEmptyLayout.setErrorType(0);
                }
            }
        });
    }

    private void loadSealData(List<SealAndPwdBean> beans) {
        // Same flow as the certG overload, but the library loads without a name, and success
        // leaves PDFApplication.isRequestOnline untouched.
        PDFApplication.asyncLoadSeals(new PDFApplication.AsyncTaskListener() {

            @Override
            public void onExecutePre() {
                recyclerView.setVisibility(View.GONE);
                mEmptyLayout.setErrorType(2);
            }

            @Override
            public void onExecuteSuccess() {
                showGridViewSealList(beans);
            }

            @Override
            public void onExecuteFail(PDFException e) {
                recyclerView.setVisibility(View.INVISIBLE);
                if (3 == e.getErrorCode()) {
                    mEmptyLayout.setNoDataContent(e.getErrorMessage());
                    mEmptyLayout.setErrorType(1);
                } else {
                    mEmptyLayout.setErrorType(0);
                }
            }
        });
    }

    private void showGridViewSealList(String certG) {

        final List<IPDFSeal> AllSealList = PDFApplication.getSealList();
        final List<IPDFSeal> temp = new ArrayList<>();
        final List<IPDFSeal> sealList = new ArrayList<>();

        //选择证书时，多选择时
        if(certG.contains(",")){
            String[] certs = certG.split(",");
            for(int i = 0;i<certs.length;i++){
                //同一个提供者名称的印章列表
                for(IPDFSeal seal:AllSealList){
                    // A seal whose binding certificate cannot be read throws PDFException and is
                    // skipped after its stack trace is printed.
                    try {
                        if(seal.getBindingCert().getCertGivenName().equals(certs[i])){
                            temp.add(seal);
                        }
                    }catch (PDFException e){
                        e.printStackTrace();
                    }
                }
            }
        }else{
            //单选择时
            for(IPDFSeal seal:AllSealList){
                try {
                    if(seal.getBindingCert().getCertGivenName().equals(certG)){
                        temp.add(seal);
                    }
                }catch (PDFException e){
                    e.printStackTrace();
                }
            }
        }

        sealList.addAll(temp);
        Collections.reverse(sealList);

        // A fresh adapter and a three-column GridLayoutManager replace any earlier ones on each
        // successful load; error type 4 accompanies the visible grid.
        if (sealList.size() != 0) {
            recyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setErrorType(4);

            recycleAdapter = new SealRecycleAdapter(this.getContext(), sealList,isadd);
            recyclerView.setLayoutManager(new GridLayoutManager(mContext,3));
            recyclerView.setAdapter(recycleAdapter);

            //设置条目点击回调接口
            recycleAdapter.setOnItemClickListener(new SealRecycleAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(int i) {
                    // Positions below the list size map straight to sealList, so the seal shown at
                    // position i is the one passed to the listener.
                    if (i < sealList.size()){
                        //自身已有的印章
                        IPDFSeal seal = sealList.get(i);
                        if (seal != null && mSealListListener != null) {
                            mSealListListener.OnSealClick(seal);
                        }
                    }else if (i == sealList.size()){
                        // Any certificate whose given name appears among the comma-separated names
                        // qualifies.
                        for (IPDFCert cert:PDFApplication.getCertList()){
                            // This compares each comma-separated name in certG against each
                            // cert's given name, and the first match wins.
                            if (Arrays.asList(certG.split(",")).contains(cert.getCertGivenName())){
                                pcert = (PDFCert)cert;
                                break;
                            }
                        }
                        if (pcert != null){

                            // Builds the request body with the certificate in Base64, an empty
                            // seal field and userType "0".
                            JSONObject object = new JSONObject();
                            try {
                                //Cert证书 Base64
                                object.put("certB64",pcert.getCertBase64());
                                object.put("sealB64","");
                                //个人用户：0, 机构用户：1
                                object.put("userType","0");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // If a put throws, the stack trace is printed and whatever was already
                            // added is still serialised and sent.
                            String certJson = object.toString();

                            GetSealByCert sealByCert = new GetSealByCert(mContext);

                            // Both result callbacks are empty, so the dialog does nothing with the
                            // outcome beyond the dismissal below.
                            sealByCert.CreateSeal(certJson, new ISealCreateListener() {
                                @Override
                                public void onSealCreateSuccess(String json) {

                                }

                                @Override
                                public void onSealCreateFailed(String json) {

                                }
                            });
                        }else{
                            AppContext.showToastShort("没有对应的证书，请先下载证书再制作签章");
                        }
                    }
                    // Dismisses after every click, whichever branch ran, including positions
                    // beyond the list size.
                    yzqSealRecycleDialog.this.dismiss();
                }
            });
        } else {
            // With no matching seals the grid keeps the visibility set by onExecutePre and error
            // type 3 shows this message.
            mEmptyLayout.setNoDataContent("没有可用的签章, 请安装签章后重试");
            mEmptyLayout.setErrorType(3);
        }
    }

    private void showGridViewSealList(final List<SealAndPwdBean> beans) {

        final List<IPDFSeal> AllSealList = PDFApplication.getSealList();
        final List<IPDFSeal> sealList = new ArrayList<>();

        for(SealAndPwdBean sealAndPwdBean:beans){
            //颁发给别人的印章列表
            for(IPDFSeal seal:AllSealList){
                if(seal.getSerialNumber().equals(sealAndPwdBean.getSealSN())){
                    sealList.add(seal);
                }
            }
        }

        if (sealList.size() != 0) {
            recyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setErrorType(4);

            recycleAdapter = new SealRecycleAdapter(this.getContext(), sealList,isadd);
            recyclerView.setLayoutManager(new GridLayoutManager(mContext,3));
            recyclerView.setAdapter(recycleAdapter);

            //设置条目点击回调接口
            recycleAdapter.setOnItemClickListener(new SealRecycleAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(int i) {
                    // When isadd is false the index is used directly with no bounds check against
                    // the list size.
                    if(!isadd){
                        IPDFSeal seal = sealList.get(i);
                        if (seal != null && mSealListListener != null) {
                            mSealListListener.OnSealClick(seal);
                        }
                    }else {
                        // With isadd set, this mirrors the certG grid, except that the certificate
                        // is chosen by isBeanCert and the request marks the user type as "1".
                        if (i < sealList.size()){
                            //自身已有的印章
                            IPDFSeal seal = sealList.get(i);
                            if (seal != null && mSealListListener != null) {
                                mSealListListener.OnSealClick(seal);
                            }
                        }else if (i == sealList.size()){
                            for (IPDFCert cert:PDFApplication.getCertList()){
                                if (isBeanCert(cert.getCertGivenName())){
                                    pcert = (PDFCert)cert;
                                    break;
                                }
                            }
                            if (pcert != null){
                                JSONObject object = new JSONObject();
                                try {
                                    //Cert证书 Base64
                                    object.put("certB64",pcert.getCertBase64());
                                    object.put("sealB64","");
                                    //个人用户：0, 机构用户：1
                                    object.put("userType","1");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String certJson = object.toString();

                                GetSealByCert sealByCert = new GetSealByCert(mContext);

                                sealByCert.CreateSeal(certJson, new ISealCreateListener() {
                                    @Override
                                    public void onSealCreateSuccess(String json) {

                                    }

                                    @Override
                                    public void onSealCreateFailed(String json) {

                                    }
                                });
                            }else{
                                AppContext.showToastShort("没有对应的证书，请先下载证书再制作签章");
                            }
                        }
                    }
                    yzqSealRecycleDialog.this.dismiss();
                }
            });
        } else {
            mEmptyLayout.setNoDataContent("没有可用的签章, 请先获取授权后重试");
            mEmptyLayout.setErrorType(3);
        }
    }

    /**
     * Linear scan of beans; true as soon as any bean's getCertG equals the given name, and false
     * for an empty list.
     */
    private boolean isBeanCert(String certGivenName) {
        for (SealAndPwdBean bean : beans) {
            if (certGivenName.equals(bean.getCertG())) {
                return true;
            }
        }
        return false;
    }

    public yzqSealRecycleDialog(Activity context, List<SealAndPwdBean> beans,String certG,String type,boolean isAdd){
        // Delegates to the styled constructor so the views exist, then stores the arguments; the
        // beans list passed in replaces the empty default.
        this(context, R.style.quick_option_dialog);
        this.certG = certG;
        this.type = type;
        this.beans = beans;
        this.isadd = isAdd;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Anchors the window to the bottom and stretches it to the full display width taken from
        // the default display.
        this.getWindow().setGravity(Gravity.BOTTOM);
        WindowManager m = this.getWindow().getWindowManager();
        Display d = m.getDefaultDisplay();
        android.view.WindowManager.LayoutParams p = this.getWindow()
                .getAttributes();
        p.width = d.getWidth();
        this.getWindow().setAttributes(p);

        // type is compared with equals, so it must be non-null before onCreate runs.
        if(type.equals("0")){
            rg_sign.setVisibility(View.VISIBLE);
            loadSealData(certG);
        }else if(type.equals("1")){
            rg_sign.setVisibility(View.GONE);
            loadSealData(certG);
        }
    }

    /**
     * Stores the callback that onClick invokes.
     */
    public void setOnQuickOptionformClickListener(OnQuickOptionformClick listener) {
        this.mListener = listener;
    }

    public interface OnQuickOptionformClick {
        /**
         * onClick passes a view id here, not a list position.
         */
        void onQuickOptionClick(int position);
    }

    /**
     * 点击mClose关闭按钮
     */
    @Override
    public void onClick(View v) {
        // Only the close icon registers this listener in the constructor, so id is normally
        // iv_close; the callback receives that id and the dialog is dismissed either way.
        int id = v.getId();
        if (id == R.id.iv_close) {
            dismiss();
        }
        if (mListener != null) {
            mListener.onQuickOptionClick(id);
        }
        dismiss();
    }


    @Override
    protected void onStop() {
        super.onStop();

        PDFApplication.asyncLoadSealsCancel();
    }

}
