/*
 * Binds each log record of a list it holds by reference to an item_news row: the record's type,
 * its description, and its creation time formatted by WKUtils.isToday.
 */
package com.wk.mobilesign.adapter.News;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wk.mobilesign.R;
import com.wk.mobilesign.bean.NewsBean;
import com.wk.mobilesign.utils.WKUtils;

import java.util.List;

/**
 * The activity log's rows: what was done, to what, and when.
 */
public class NewsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held, not copied: when the caller changes this list it must call notifyDataSetChanged for
     * the rows to follow.
     */
    private List<NewsBean.DataBean.LogsBean> list;

    public NewsAdapter(Context context, List<NewsBean.DataBean.LogsBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is; all three texts are set on every call, so nothing
        // from the row's earlier record remains.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_news, viewGroup, false);
        }
        NewsBean.DataBean.LogsBean log = list.get(i);
        ((TextView) view.findViewById(R.id.tv_item_news_type)).setText(log.getType());
        ((TextView) view.findViewById(R.id.tv_item_news_descript)).setText(log.getDescript());
        ((TextView) view.findViewById(R.id.tv_item_news_time)).setText(WKUtils.isToday(log.getCreateDate()));
        return view;
    }
}
