/*
 * Shows the personal seal list tied to one certificate. On each resume it reloads the sign
 * certificates from the provider manager and keeps the one whose subject item (7, 0) equals the
 * stored "commonCert" preference. It then asks GetSeSealByCert for that certificate's seals. Both
 * listener callbacks only post a message to the handler. The handler switches between the list
 * view and the no-data text. The views found in initView and the cert field are shared by
 * onResume, the listener and the handler.
 */
package com.wk.mobilesignaar.fragment.SignatureManage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.quasadex.seseal.ISealParser;
import com.pelverix.pdf.reader.interf.ISealListListener;
import com.pelverix.pdf.reader.util.GetSeSealByCert;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.adapter.SignatureManage.SignatureAdapter;
import com.wk.mobilesignaar.baseUI.BaseFragment;
import com.wk.mobilesignaar.utils.CertUtil;
import com.wk.mobilesignaar.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe: 个人签名的列表
 */

public class SignatureFragment extends BaseFragment {
    /**
     * Certificate matched in onResume and passed to the seal lookup; it is reset to null on every
     * resume before matching.
     */
    private Cert cert = null;
    private ListView listView;
    private TextView tv_no_data;
    private SignatureAdapter signatureAdapter;

    @Override
    protected int createViewLayoutId() {
        return R.layout.fragment_signature;
    }

    @Override
    protected void initView(View viewRoot, Bundle savedInstanceState) {
        listView = (ListView) viewRoot.findViewById(R.id.lv_signature);
        tv_no_data = (TextView) viewRoot.findViewById(R.id.tv_signature_no_data);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty default can never equal a cert subject item, so with no stored value nothing
        // matches and cert stays null.
        String commonCert = SPUtils.getString("commonCert", "");
        try {
            // Certificates are read by index 0 to count-1 after the reset; with a count of 0 the
            // list stays empty, no certificate matches and the no-data branch runs.
            List<Cert> signCertList = new ArrayList<>();
            CertUtil.getProviderManager(getActivity()).reset();
            int count = CertUtil.getProviderManager(getActivity()).getSignCertCount();
            for (int i = 0; i < count; i++) {
                Cert signCert = CertUtil.getProviderManager(getActivity()).getSignCert(i);
                signCertList.add(signCert);
            }
            // Cleared so a certificate from an earlier resume is never reused; the loop does not
            // stop at a match, so when several certificates match, the last one wins.
            cert = null;
            for (int i = 0; i < signCertList.size(); i++) {
                if (commonCert.equals(signCertList.get(i).getSubjectItem(7, 0))) {
                    cert = signCertList.get(i);
                }
            }
            // The list view is hidden on this branch, and the text and a toast are shown.
            if (cert != null) {
                getSealParserListByCert();
            } else {
                tv_no_data.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                tv_no_data.setText("\u60a8\u8fd8\u672a\u529e\u7406\u4e2a\u4eba\u7b7e\u540d");
                Toast.makeText(getActivity(), "\u8bc1\u4e66\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception from the provider manager or the subject lookup is only logged, and
            // the views keep whatever state they had.
            Log.e("wkException", e.toString());
        }

    }

    private void getSealParserListByCert() {
        // The result comes back through the listener, and its callbacks only post to the handler,
        // which does all view updates.
        new GetSeSealByCert(getActivity()).CreateSeal(cert, false, new ISealListListener() {
            @Override
            public void onSealListFailed() {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onSealListSuccess(List<ISealParser> data) {
                Message message = new Message();
                message.what = 0;
                message.obj = data;
                handler.sendMessage(message);
            }
        });
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // The unchecked cast holds because obj is set only to the listener's list, and
                // only for what 0; an empty list is shown the same way as a missing certificate.
                List<ISealParser> list = (List<ISealParser>) msg.obj;
                if (list.size() == 0) {
                    tv_no_data.setVisibility(View.VISIBLE);
                    tv_no_data.setText("\u60a8\u8fd8\u672a\u529e\u7406\u4e2a\u4eba\u7b7e\u540d");
                    listView.setVisibility(View.GONE);
                } else {
                    tv_no_data.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // A new adapter is built on every successful load rather than refreshing the
                    // previous one.
                    signatureAdapter = new SignatureAdapter(getActivity(), list);
                    listView.setAdapter(signatureAdapter);
                    signatureAdapter.notifyDataSetChanged();
                }
            } else if (msg.what == 1) {
                tv_no_data.setVisibility(View.VISIBLE);
                tv_no_data.setText("\u83b7\u53d6\u7b7e\u7ae0\u5217\u8868\u5931\u8d25");
                listView.setVisibility(View.GONE);
            }
        }
    };
}
