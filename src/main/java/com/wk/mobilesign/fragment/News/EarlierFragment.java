/*
 * Fetches and shows the message list for the "earlier" tab of NewsFragment by calling
 * SendRequest.getLogList with "4" as the first argument. initView binds a placeholder text and a
 * list from the shared list layout, and initData puts up the waiting text. Each onResume sends a
 * new request. The callback then shows the list, the empty-state text or a toast.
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
 * 作用：之前
 */
public class EarlierFragment extends BaseFragment {

    /**
     * Placeholder shown while loading and when the server returns no logs; it is hidden once a
     * non-empty list arrives.
     */
    private TextView tvNoData;
    private ListView listView;
    private NewsAdapter newsAdapter;
    /**
     * Read again from SPUtils before every request, so a changed "passCode" value takes effect on
     * the next resume.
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
        // Loading here rather than in initData means every return to this tab, or to the app, asks
        // the server again.
        getLogList();
    }

    private void getLogList() {
        passCode = SPUtils.getString("passCode", "");
        // Only the first argument differs among the four tab fragments ("1" to "4"); the "0" and
        // "1000" arguments are the same in all of them.
        SendRequest.getLogList(passCode, "4", "0", "1000", new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccessEarlier", response);
                // The answer can arrive after the fragment has left its activity, and the toast
                // and adapter both need that activity as context.
                if (getActivity() == null) {
                    return;
                }
                // A body containing "<html>" is a page rather than JSON, so it is never passed to
                // the parser.
                if (response.contains("<html>")) {
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                } else {
                        NewsBean mBean = JSON.parseObject(response, NewsBean.class);
                    // Any status other than 0 shows the server's msg; the "" + turns a null msg
                    // into the text "null".
                    if (mBean.getStatus() == 0) {
                        // A new adapter is built for each non-empty result, so the list shows only
                        // the latest response.
                        if (mBean.getData().getLogs().size()>0){
                            tvNoData.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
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
                // On failure the views keep whatever they showed before, for example the waiting
                // text if no load has succeeded yet.
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
