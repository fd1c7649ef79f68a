/*
 * Lists the seal authorizations the user has granted, with paging, an on/off switch per entry and
 * a tap that opens AuthorizationUseActivity. onResume resets to page 1 with an empty list and
 * calls getMySealAuth, which appends each returned page and stores the server total. The
 * endless-scroll listener compares the list size with that total to decide whether to fetch the
 * next page after a one-second delay. Toggling a switch sends the flipped status and, on success,
 * reloads from page 1. pageNum, total and list are shared by the scroll listener, both request
 * callbacks and onResume.
 */
package com.wk.mobilesignaar.fragment.SignatureManage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.activity.SignatureManage.AuthorizationUseActivity;
import com.wk.mobilesignaar.adapter.SignatureManage.SealAuthorizeAdapter;
import com.wk.mobilesignaar.baseUI.BaseFragment;
import com.wk.mobilesignaar.bean.MainBean;
import com.wk.mobilesignaar.bean.MyAuthorizationBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.listener.RecyclerViewOnEndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

public class SealAuthorizeFragment extends BaseFragment {

    private TextView tvNoData;
    private RecyclerView recyclerView;

    /**
     * Read once in initData and sent with every request this fragment makes.
     */
    private String passCode = "";

    private SealAuthorizeAdapter sealAuthorizeAdapter;

    /**
     * Shared with the adapter. Pages are appended to it, so every reload from page 1 must clear it
     * first.
     */
    private List<MyAuthorizationBean.DataBean> list = new ArrayList<>();
    /**
     * Total count reported by the server, compared with list.size() to tell whether more pages
     * exist.
     */
    private int total = 0;
    private int pageNum =1;
    /**
     * With 100 rows per page, a total of 250 takes pages 1, 2 and 3; after page 3 the list size of
     * 250 is no longer below the total.
     */
    private int pageSize=100;

    @Override
    protected int createViewLayoutId() {
        return R.layout.fragment_seal_authorize;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        tvNoData = (TextView) rootView.findViewById(R.id.tv_seal_authorize_no_data);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_seal_authorize);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        sealAuthorizeAdapter = new SealAuthorizeAdapter(getActivity(),list);
        recyclerView.setAdapter(sealAuthorizeAdapter);

        recyclerView.addOnScrollListener(new RecyclerViewOnEndlessScrollListener() {

            @Override
            public void onLoadMore() {
                // load state 1: loading
                sealAuthorizeAdapter.setLoadState(1);
                Log.e("wk",total + "||||" + list.size());
                // Example: total 250 and 100 rows loaded gives 100 < 250, so page 2 is requested.
                if (list.size() < total){
                    pageNum += 1;
                    Log.e("wk",pageNum + "页");
                    // pageNum is already incremented, so the delayed call reads the new page
                    // number.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getMySealAuth();
                        }
                    }, 1000);
                }else {
                    // No more rows to fetch, so the loading state set just above is ended at once.
                    sealAuthorizeAdapter.setLoadState(2);
                }

            }
        });

        sealAuthorizeAdapter.setOnSwitchClickListener(new SealAuthorizeAdapter.OnSwitchClickListener() {
            @Override
            public void onSwitchClick(View view, int position) {
                // The dialog stays up until sealSwitch fails or the reload it triggers gets a
                // reply.
                showMyDialog();
                String authId = list.get(position).getId();
                // Flips the status: 1 becomes 0 and any other value becomes 1.
                int status = list.get(position).getStatus() == 1 ? 0 : 1;
                sealSwitch(status,authId);
            }
        });

        sealAuthorizeAdapter.setOnItemClickListener(new SealAuthorizeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The seal serial number is left empty here and the three ids are filled;
                // SealManageFragment does the reverse, so the activity gets either a serial number
                // or ids.
                startActivity(new Intent(getActivity(), AuthorizationUseActivity.class)
                        .putExtra("sealSN","")
                        .putExtra("sealId",list.get(position).getSeal().getId())
                        .putExtra("toUserId",list.get(position).getToUser().getId())
                        .putExtra("sealAuthId",list.get(position).getId()));
            }
        });
    }

    @Override
    protected void initData() {
        // The dialog is created once here; showMyDialog and hideMyDialog reuse it later.
        createMyDialog("请稍候···");

        passCode = SPUtils.getString("passCode","");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the fragment, for example from AuthorizationUseActivity, reloads from
        // scratch instead of appending to old rows.
        pageNum =1;
        list.clear();
        getMySealAuth();
    }

    private void getMySealAuth(){
        SendRequest.getMySealAuth(getContext(),passCode,""+pageNum,""+pageSize, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                hideMyDialog();
                Log.e("wkSuccess", response);
                if (response.contains("<html>")){
                    // Rolls back the increment made by onLoadMore so a later scroll asks for the
                    // same page again; page 1 is never decremented.
                    if (pageNum > 1){
                        pageNum -= 1;
                    }
                    sealAuthorizeAdapter.setLoadState(2);
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The load state is ended before parsing, so a non-zero status also ends the
                // loading state.
                sealAuthorizeAdapter.setLoadState(2);
                MyAuthorizationBean mBean = JSON.parseObject(response, MyAuthorizationBean.class);
                if (mBean.getStatus() == 0){
                    // total is stored even when zero, so a later scroll sees size 0 is not below 0
                    // and stops paging.
                    total = mBean.getTotal();

                    // With a total of 0 no rows are added, and the empty text replaces the list.
                    if (mBean.getTotal()==0){
                        tvNoData.setVisibility(View.VISIBLE);
                        tvNoData.setText("您还未授权章");
                        recyclerView.setVisibility(View.GONE);
                    }else {
                        tvNoData.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // Rows are appended to whatever is already loaded, which is why page 1
                        // loads start from a cleared list.
                        list.addAll(mBean.getData());
                        sealAuthorizeAdapter.notifyDataSetChanged();
                    }
                }else {
                    Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                Log.e("wkFailure","" + e.toString());
                // Same rollback as the HTML case, so a failed page is retried on the next scroll.
                if (pageNum > 1){
                    pageNum -= 1;
                }
                sealAuthorizeAdapter.setLoadState(2);
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sealSwitch(int status,String id) {
        SendRequest.updateSealAuthStatus(getContext(),passCode, "" + status, id, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                if (response.contains("<html>")){
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainBean mBean = JSON.parseObject(response, MainBean.class);
                if (mBean.getStatus() == 0){
                    // The dialog shown for the switch stays up here. getMySealAuth hides it when
                    // its reply arrives.
                    // Resets to page 1 with an empty list. The reload after the switch then replaces
                    // the rows instead of appending to them.
                    pageNum = 1;
                    list.clear();
                    getMySealAuth();
                }else {
                    hideMyDialog();
                    Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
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
