/*
 * Shows the installed seals in a three-column grid inside a bottom-anchored dialog and passes a
 * tapped seal to the registered OnSealListItemClick. When created, it stretches its window to the
 * display width and loads seals in one of two ways: asynchronously through PDFApplication while an
 * online request is pending, or directly from the current seal list. Meanwhile, mEmptyLayout
 * switches between numbered states and the grid is hidden or shown. A tap at the position equal to
 * the seal count instead lists signing certificates in an AlertDialog and sends the chosen one, as
 * JSON, to GetSealByCert. Stopping the dialog cancels any pending asynchronous load.
 */
package com.pelverix.pdf.reader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.global.PDFCert;
import com.pelverix.pdf.reader.AppContext;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.adapter.SealRecycleAdapter;
import com.pelverix.pdf.reader.interf.ISealCreateListener;
import com.pelverix.pdf.reader.util.GetSealByCert;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SealRecycleDialog extends Dialog  implements View.OnClickListener{
    private Activity mContext = null;
    private EmptyLayout mEmptyLayout;
    private RecyclerView recyclerView;
    private SealRecycleAdapter recycleAdapter;//列表的 Adapter
    private OnSealListItemClick mSealListListener = null;
    private ImageView mClose;
    /**
     * Holds the certificate most recently passed to createSealByCert.
     */
    PDFCert pcert;
    private OnQuickOptionformClick mListener;
    /**
     * Written by the certificate picker's click handler; reset to null at the start of every
     * SelectPDFCert call.
     */
    PDFCert tempcert;

    @SuppressLint("InflateParams")
    private SealRecycleDialog(Activity context, int theme) {
        super(context, theme);
        mContext = context;

        if(context instanceof Activity) {
            this.setOwnerActivity(context);
        }
        LayoutInflater mInflater = getLayoutInflater();
        View contentView = mInflater.inflate(R.layout.dialog_quick_option_yzq, null);

        mEmptyLayout = contentView.findViewById(R.id.loading_layout);
        recyclerView = contentView.findViewById(R.id.gv_quick_option_list);
        mClose = contentView.findViewById(R.id.iv_close);
        // The close icon's animation uses a linear interpolator, so it runs at a constant pace.
        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.quick_option_close);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        mClose.startAnimation(operatingAnim);
        mClose.setOnClickListener(this);

        // Must run before setContentView below, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches that reach the root view itself dismiss the dialog, and returning true consumes
        // them.
        contentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });
        super.setContentView(contentView);
    }

    private SealRecycleDialog(Activity context, boolean cancelable,
                              OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;

        if(context instanceof Activity) {
            this.setOwnerActivity(context);
        }
    }

    /**
     * 点击印章主界面 的Item 事件
     */
    public void setOnSealListItemClickListener(OnSealListItemClick l) {
        mSealListListener = l;
    }

    /**
     * 加载印章数据
     */

    private void loadSealData() {
        Log.e("loading1111", new Date().getTime()+"");
        //需要在线加载时，异步加载印章
        if (PDFApplication.isRequestOnline) {
            PDFApplication.asyncLoadSeals(new PDFApplication.AsyncTaskListener() {

                @Override
                public void onExecutePre() {
                    Log.e("loading2222", new Date().getTime()+"");
                    recyclerView.setVisibility(View.GONE);
                    // Before the fetch starts, the grid is hidden and the empty layout is put in
                    // state 2.
                    mEmptyLayout.setErrorType(2);
                }

                //网络加载成功
                @Override
                public void onExecuteSuccess() {
                    Log.e("loading3333", new Date().getTime()+"");
                    showGridViewSealList();
                    PDFApplication.isRequestOnline = false;
                }

                //加载失败
                @Override
                public void onExecuteFail(PDFException e) {
                    recyclerView.setVisibility(View.INVISIBLE);
                    // Error code 3 shows the exception's own message as no-data text in state 1;
                    // every other code falls back to state 0.
                    if (3 == e.getErrorCode())
                    {
                        mEmptyLayout.setNoDataContent(e.getErrorMessage());
                        mEmptyLayout.setErrorType(1);
                    } else {
                        mEmptyLayout.setErrorType(0);
                    }
                }
            });
        }
        //不需要 走网络加载
        else {
            showGridViewSealList();
        }
    }

    /**
     * 设置GriView的印章列表
     */
    private void showGridViewSealList() {

        List<IPDFSeal> AllSealList = PDFApplication.getSealList();
        // The seals are copied into a local list, so the reverse below changes only this copy and
        // not PDFApplication's list.
        final List<IPDFSeal> sealList = new ArrayList<IPDFSeal>();
        for (IPDFSeal seal : AllSealList) {
            sealList.add(seal);
        }
        Log.e("loading4444", new Date().getTime()+"");
        // Reversed so the last seal in the application list comes first. Click positions index
        // this reversed list: for seals A, B, C the grid gets C, B, A, and tapping position 0
        // yields C.
        java.util.Collections.reverse(sealList);
        Log.e("loading5555", new Date().getTime()+"");
        /**
         * 如果存在印章记录
         */
        if (sealList.size() != 0) {
            recyclerView.setVisibility(View.VISIBLE);
            // State 4 goes together with the visible grid.
            mEmptyLayout.setErrorType(4);
            Log.e("loading1111", new Date().getTime()+"");
            recycleAdapter = new SealRecycleAdapter(getContext(),sealList,false);
            // Three columns per row.
            recyclerView.setLayoutManager(new GridLayoutManager(mContext,3));
            recyclerView.setAdapter(recycleAdapter);
            recycleAdapter.setOnItemClickListener(new SealRecycleAdapter.OnItemClickListener(){
                @Override
                public void onItemClick(int position) {
                    // Positions below the seal count map to a seal. Position equal to the count
                    // opens the certificate picker. Any larger position only dismisses.
                    if (position < sealList.size()) {
                        IPDFSeal seal = sealList.get(position);
                        if (seal != null && mSealListListener != null) {
                                /*
                                 * 回调 Item 的事件
								 */
                            mSealListListener.OnSealClick(seal);
                        }
                    } else if (position == sealList.size()) {
                        SelectPDFCert();
                    }
                    // Runs after every tap, whichever branch was taken.
                    dismiss();
                }
            });

        }
        /**
         * 没有印章记录
         * 	刷新UI
         */
        else {
            // With no seals, the grid's visibility is left as it was, and the empty layout shows
            // this message in state 3.
            mEmptyLayout.setNoDataContent("没有可用的签章, 请安装签章后重试");
            mEmptyLayout.setErrorType(3);
        }
    }

    /**
     * 选择证书
     */
    private PDFCert SelectPDFCert() {
        tempcert = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("请选择一个签批证书");
        try {
            // Failure here, or while listing certificates, throws PDFException, which is caught
            // below, shown as a toast, and turned into a null return.
            PDFApplication.loadCerts();//get cert list
            List<IPDFCert> allCert = PDFApplication.getCertList();
            final Map<String , IPDFCert> allCertName = new HashMap<String , IPDFCert>();
            // Only certificates whose signing certificate reports isSignCert are offered. Each is
            // keyed by the longer of given name and common name, and a tie picks the common name:
            // given "Li", common "Li Wei" gives "Li Wei". Certificates sharing a key overwrite
            // each other, so only the last one stays.
            for (IPDFCert c : allCert) {
                if (!((PDFCert)c).getSignCert().isSignCert())
                    continue;
                allCertName.put(
                        (c.getCertGivenName().length() > c.getCertCommonName().length()) ? c.getCertGivenName() : c.getCertCommonName(), c);
            }
            List<String> certList = new ArrayList<String>();
            // The names follow HashMap iteration order, not the order of allCert.
            Iterator<Map.Entry<String, IPDFCert>> iter = allCertName.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, IPDFCert> entry = iter.next();
                certList.add(entry.getKey());
            }
            final String[] certNames = certList.toArray(new String[certList.size()]);
            if (certNames.length == 0) {
                AppContext.showToastShort("没有对应的证书，请先下载证书再制作签章");
                return null;
            }
            // Because which indexes the same certNames array shown in the list, it maps straight
            // back to the certificate in allCertName.
            builder.setItems(certNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    tempcert = (PDFCert) allCertName.get(certNames[which]);
                    createSealByCert(tempcert);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            // show() returns at once; the user's choice arrives later through the click handler,
            // which calls createSealByCert itself.
            builder.show();

        } catch (PDFException e) {
            e.printStackTrace();
            AppContext.showToastShort(e.getErrorMessage());
            return null;
        }
        return tempcert;
    }

    /**
     * Builds a JSON request from the certificate's Base64 form, an empty seal field and userType
     * "0", then hands it to GetSealByCert. Both callbacks are empty, so this dialog takes no
     * action on the outcome.
     */
    private void createSealByCert(PDFCert cert) {
        pcert = cert;
        JSONObject object = new JSONObject();
        try {
            object.put("certB64", pcert.getCertBase64());
            object.put("sealB64", "");
            object.put("userType", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String json = object.toString();
        GetSealByCert signPdfByCert = new GetSealByCert(mContext);
        ISealCreateListener mSealCreate = new ISealCreateListener() {
            @Override
            public void onSealCreateSuccess(String str) {
            }

            @Override
            public void onSealCreateFailed(String str) {

            }
        };
        signPdfByCert.CreateSeal(json, mSealCreate);
    }

    public SealRecycleDialog(Activity context) {
        // Applies the quick_option_dialog style to the themed constructor, which inflates the
        // layout and wires the views.
        this(context, R.style.quick_option_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取对话框所在的窗体
        Window dialogWindow = getWindow();
        // Anchors the dialog to the bottom of the screen and sets its width to the full display
        // width in pixels.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager m = getWindow().getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();

        p.width = d.getWidth();
        dialogWindow.setAttributes(p);
        // Runs after the constructor has found recyclerView and mEmptyLayout, which both loading
        // paths update.
        loadSealData();
    }


    //设置监听
    public void setOnQuickOptionformClickListener(OnQuickOptionformClick onQuickOptionformClick) {
        mListener = onQuickOptionformClick;
    }


    //增加点击监听器
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // In the shown code, only mClose is registered with this listener.
        if (id == R.id.iv_close){
            dismiss();
        }

        //调用监听
        if(mListener != null ) {
            // Every clicked view id is forwarded to mListener. The dismiss that follows is a
            // second call when the close button was tapped, which Dialog ignores once the dialog
            // is already dismissed.
            mListener.onQuickOptionClick(id);
        }
        dismiss();
    }

    //点击监听器
    public interface OnQuickOptionformClick {
        void onQuickOptionClick(int viewId);
    }

    //印章列表的点击事件监听器
    public interface OnSealListItemClick {
        void OnSealClick(IPDFSeal pdfSeal);
    }

    /**
     * 页面停止时 终止 加载数据
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Cancels an in-flight asynchronous seal load once the dialog stops.
        PDFApplication.asyncLoadSealsCancel();
    }
}
