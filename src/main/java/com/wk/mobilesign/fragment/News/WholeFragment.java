/*
 * Fetches the list that NewsFragment shows first, at index 0 (the tvWhole label), passing "1" as
 * the first argument to SendRequest.getLogList. initView binds the placeholder and list from the
 * shared list layout, initData shows the waiting text, and each onResume issues a new request. The
 * callback then shows the list, the empty-state text or a toast.
 */
package com.wk.mobilesign.fragment.News;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.wk.mobilesign.R;
import com.wk.mobilesign.adapter.News.NewsAdapter;
import com.wk.mobilesign.baseUI.BaseFragment;
import com.wk.mobilesign.bean.NewsBean;
import com.wk.mobilesign.http.MOkCallBack;
import com.wk.mobilesign.http.SendRequest;
import com.wk.mobilesign.utils.SPUtils;

/**
 * 作用：所有
 */
public class WholeFragment extends BaseFragment {

    /**
     * Shows the waiting text until the first reply; it stays visible with "暂无消息" when the log list
     * is empty.
     */
    private TextView tvNoData;
    private ListView listView;
    private NewsAdapter newsAdapter;
    /**
     * Loaded from SPUtils on each call to getLogList, so the latest stored "passCode" is always
     * sent.
     */
    private String passCode = "";

    @Override
    protected int createViewLayoutId() {
        return R.layout.fragment_news_main;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        tvNoData = (TextView) rootView.findViewById(R.id.tv_news_main_no_data);
        listView = (ListView) rootView.findViewById(R.id.lv_news_main);
    }

    @Override
    protected void initData() {
        tvNoData.setText("请稍候···");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because this runs on every resume, returning to this tab or to the app refreshes the
        // list.
        getLogList();
    }

    private void getLogList() {
        passCode = SPUtils.getString("passCode", "");
        // The other tab fragments send "2", "3" and "4" here with the same "0" and "1000".
        SendRequest.getLogList(passCode, "1", "0", "1000", new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccessWhole", response);
                // A reply that arrives after detachment is dropped here, since the toast and
                // adapter need the activity.
                if (getActivity() == null) {
                    return;
                }
                // A body containing "<html>" skips parsing and shows a toast asking to reopen.
                if (response.contains("<html>")) {
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                } else {
                    NewsBean mBean = JSON.parseObject(response, NewsBean.class);
                    // A nonzero status shows msg as a toast, and the views are left unchanged.
                    if (mBean.getStatus() == 0) {
                        if (mBean.getData().getLogs().size()>0){
                            tvNoData.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            // Building a new adapter each time discards the previous result
                            // completely.
                            newsAdapter = new NewsAdapter(getActivity(), mBean.getData().getLogs());
                            listView.setAdapter(newsAdapter);
                            newsAdapter.notifyDataSetChanged();
                        }else {
                            tvNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("暂无消息");
                            listView.setVisibility(View.GONE);
                        }

                    } else {
                        Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("wkFailure", e.toString());
                if (getActivity() == null) {
                    return;
                }
                // After a network failure the views are unchanged; only a toast is shown.
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
