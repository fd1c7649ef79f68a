/*
 * Shows the seals the current user has been authorized to use. initData binds an adapter to the
 * shared list and then calls sync. sync shows a waiting message and flags PDFApplication for an
 * online request, then starts its asynchronous seal load. Only when that load succeeds are the
 * stored passCode and deviceId read and passed to getSealAuth1. getSealAuth1 fetches one page of
 * authorizations, filters them through SyncUtils.filterSealList and refills the list in place.
 * Failures show the error text or a toast.
 */
package com.wk.mobilesignaar.fragment.SignatureManage;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.adapter.SignatureManage.BeAuthorizedSealAdapter;
import com.wk.mobilesignaar.baseUI.BaseFragment;
import com.wk.mobilesignaar.bean.GetSealAuthListBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.MyUrl;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.check.SyncUtils;
import com.wk.mobilesignaar.utils.check.model.PDFSealModel;

import java.util.ArrayList;
import java.util.List;

public class BeAuthorizedSealFragment extends BaseFragment {

    private TextView tvNoData;
    private ListView listView;

    private BeAuthorizedSealAdapter beAuthorizedSealAdapter;

    /**
     * This is the same instance handed to the adapter in initData, so it is changed in place with
     * clear and addAll, never reassigned, for notifyDataSetChanged to see the new rows.
     */
    private List<PDFSealModel> list = new ArrayList<>();
    /**
     * Nothing in this class changes pageNum, so each request asks for page 1 with up to 100 rows.
     */
    private int pageNum = 1;
    private int pageSize = 100;

    @Override
    protected int createViewLayoutId() {
        return R.layout.fragment_be_authorized_seal;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        tvNoData = (TextView) rootView.findViewById(R.id.tv__be_authorized_seal_no_data);
        listView = (ListView) rootView.findViewById(R.id.lv_be_authorized_seal);
    }

    @Override
    protected void initData() {
        // The adapter is built before sync runs, so the success callback always has an adapter to
        // notify.
        beAuthorizedSealAdapter = new BeAuthorizedSealAdapter(getActivity(),list);
        listView.setAdapter(beAuthorizedSealAdapter);

        sync();
    }

    public  void sync() {
        try {
            // The list stays hidden until a reply decides between the list and a no-data message.
            tvNoData.setVisibility(View.VISIBLE);
            tvNoData.setText("请稍候···");
            listView.setVisibility(View.GONE);

            // The flag is set before the asynchronous load starts and reset to false in
            // onExecuteSuccess.
            PDFApplication.isRequestOnline =true;
            PDFApplication.asyncLoadSeals(new PDFApplication.AsyncTaskListener() {
                @Override
                public void onExecutePre() {
                }

                @Override
                public void onExecuteSuccess()
                {
                    PDFApplication.isRequestOnline=false;
                    // Stored values default to empty strings when unset, and those are still sent
                    // in the query.
                    String passCode = SPUtils.getString("passCode","");
                    String deviceSN = SPUtils.getString("deviceId","");

                    // The authorization request is chained after the seal load, so it only runs
                    // once that load has succeeded.
                    getSealAuth1(passCode,deviceSN);
                }

                @Override
                public void onExecuteFail(PDFException ex) {
                    // The callback can arrive after the fragment has detached, when getActivity
                    // returns null; the UI update is then skipped.
                    if (getActivity()!=null){
                        tvNoData.setText(ex.getErrorMessage());
                        Toast.makeText(getActivity().getApplicationContext(), ex.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }catch (Exception e){
            Log.e("wkException",e.toString());
        }


    }

    private void getSealAuth1(String passCode,String deviceSN){
        // Parameters are concatenated as given, e.g. base URL +
        // "?passCode=P&deviceSN=D&pageNum=1&pageSize=100".
        String url = MyUrl.getInstance(getContext()).getSealAuth1()
                + "?passCode=" + passCode
                + "&deviceSN=" + deviceSN
                + "&pageNum=" + pageNum
                + "&pageSize=" + pageSize;

        SendRequest.getSealUseRecord(url, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                // An HTML body means the server sent a page instead of JSON, so parsing is skipped
                // and the views keep their current state.
                if (response.contains("<html>")){
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                GetSealAuthListBean mBean = JSON.parseObject(response, GetSealAuthListBean.class);
                if (mBean.getStatus() == 0){
                    list.clear();
                    // The empty check runs after filtering, so a reply whose entries are all
                    // filtered out still shows the no-data text.
                    list.addAll(SyncUtils.filterSealList(mBean));
                    if (list.size()==0){
                        tvNoData.setVisibility(View.VISIBLE);
                        tvNoData.setText("您还未被授权章");
                        listView.setVisibility(View.GONE);
                    }else {
                        tvNoData.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        beAuthorizedSealAdapter.notifyDataSetChanged();
                    }
                }else {
                    // Prefixing "" turns a null message into the text "null" instead of passing
                    // null to the toast.
                    Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("wkFailure","" + e.toString());
                if (getActivity()!=null){
                    Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
