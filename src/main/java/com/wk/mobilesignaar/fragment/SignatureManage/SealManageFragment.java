/*
 * Lists the seals tied to the user's signing certificate, each with a count fetched from the
 * server. Tapping a seal opens AuthorizationUseActivity with that seal's serial number. onResume
 * reads the stored commonCert and passCode, resets the provider manager, collects every sign
 * certificate and keeps the one whose subject item matches commonCert. getSealParserListByCert
 * asks GetSeSealByCert for that certificate's seals, and its listener posts the outcome to handler
 * as what 0 with the list or what 1 on failure. For a non-empty list, handleMessage sends all
 * serial numbers to getSealCountBySn, whose comma-separated reply feeds a new SealManageAdapter.
 */
package com.wk.mobilesignaar.fragment.SignatureManage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tellafen.crypto.Cert;
import com.quasadex.seseal.ISealParser;
import com.pelverix.pdf.reader.interf.ISealListListener;
import com.pelverix.pdf.reader.util.GetSeSealByCert;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.activity.SignatureManage.AuthorizationUseActivity;
import com.wk.mobilesignaar.adapter.SignatureManage.SealManageAdapter;
import com.wk.mobilesignaar.baseUI.BaseFragment;
import com.wk.mobilesignaar.bean.SealCountBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.utils.CertUtil;
import com.wk.mobilesignaar.utils.SPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SealManageFragment extends BaseFragment {

    private TextView tvNoData;
    private ListView listView;

    /**
     * Null until onResume finds a matching certificate. It is reset on each resume, so a
     * certificate that has gone is not reused.
     */
    private Cert cert = null;
    private String passCode = "";

    /**
     * Replaced with an empty list in onResume and with the fetched list in handleMessage; the
     * item-click guard reads it.
     */
    private List<ISealParser> iSealParserList;

    /**
     * Serial numbers in the same order as iSealParserList.
     */
    private String[] sealSNArray;

    private SealManageAdapter sealManageAdapter;

    @Override
    protected int createViewLayoutId() {
        return R.layout.fragment_seal_manage_0;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        tvNoData = (TextView) rootView.findViewById(R.id.tv_seal_manage_no_data);
        listView = (ListView) rootView.findViewById(R.id.lv_seal_manage_manage);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps while no seals are loaded.
                if (iSealParserList.size()==0){
                    return;
                }
                startActivity(new Intent(getActivity(), AuthorizationUseActivity.class)
                        .putExtra("sealSN",iSealParserList.get(position).getSerialNumber())
                        .putExtra("sealId","")
                        .putExtra("toUserId","")
                        .putExtra("sealAuthId",""));
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        String commonCert = SPUtils.getString("commonCert","");
        passCode = SPUtils.getString("passCode","");
        cert = null;
        iSealParserList = new ArrayList<>();
        try {
            List<Cert> allSignCertList = new ArrayList<>();
            // Reset is called before the count is read, and indices 0 to count-1 are then read
            // from the same manager.
            CertUtil.getProviderManager(getActivity()).reset();
            int certCount = CertUtil.getProviderManager(getActivity()).getSignCertCount();
            for (int i = 0; i < certCount; i++) {
                allSignCertList.add(CertUtil.getProviderManager(getActivity()).getSignCert(i));
            }

            // pick the sign cert whose subject item matches the stored common cert
            for (int z = 0; z < allSignCertList.size(); z++) {
                // The loop does not break, so if several certificates match, the last one wins.
                if (commonCert.equals(allSignCertList.get(z).getSubjectItem(7, 0))) {
                    cert = allSignCertList.get(z);
                }
            }

            if (cert != null){
                getSealParserListByCert();
            }else {
                // No certificate matches commonCert, which includes an empty stored value when no
                // certificate yields an empty subject item.
                tvNoData.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                tvNoData.setText("您还未办理个人签名");
                Toast.makeText(getActivity(), "证书不存在", Toast.LENGTH_SHORT).show();
            }

        }catch (Exception e){
            // Any exception is only logged, and the views keep their previous state.
            Log.e("wkException",e.toString());
        }

    }

    private void getSealParserListByCert(){

        new GetSeSealByCert(getActivity()).CreateSeal(cert, false, new ISealListListener() {
            @Override
            public void onSealListSuccess(List<ISealParser> list) {
                // The list travels in msg.obj, and handleMessage casts it back.
                Message msg = new Message();
                msg.what = 0;
                msg.obj = list;
                handler.sendMessage(msg);
            }

            @Override
            public void onSealListFailed() {
                handler.sendEmptyMessage(1);
            }
        });
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==0){
                iSealParserList = (List<ISealParser>) msg.obj;
                if (iSealParserList.size()==0){
                    tvNoData.setVisibility(View.VISIBLE);
                    tvNoData.setText("您还未办理印章");
                    listView.setVisibility(View.GONE);
                }else {
                    tvNoData.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // Example: two seals with serials A and B give the array {"A", "B"}.
                    sealSNArray = new String[iSealParserList.size()];
                    for (int i=0;i<iSealParserList.size();i++){
                        sealSNArray[i] = iSealParserList.get(i).getSerialNumber();
                    }
                    getSealCountBySn();
                }
            }else if (msg.what ==1){
                tvNoData.setVisibility(View.VISIBLE);
                tvNoData.setText("获取签章列表失败");
                listView.setVisibility(View.GONE);
            }
        }
    };

    private void getSealCountBySn() {
        // Arrays.toString sends the serials as one bracketed string, e.g. "[A, B]".
        SendRequest.getSealCountBySn(getContext(),passCode, Arrays.toString(sealSNArray), new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                hideMyDialog();
                Log.e("wkSuccess", response);
                if (response.contains("<html>")){
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                SealCountBean mBean = JSON.parseObject(response, SealCountBean.class);
                if (mBean.getStatus() == 0){
                    // The reply data is split on commas, e.g. "3,0" becomes {"3", "0"}, and both
                    // arrays go to the adapter.
                    String[] count = mBean.getData().split(",");
                    // A new adapter is built for each successful reply and set on the list view.
                    sealManageAdapter = new SealManageAdapter(getActivity(),iSealParserList,count);
                    listView.setAdapter(sealManageAdapter);
                    sealManageAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                Log.e("wkFailure",""+e.toString());
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
