/*
 * Hosts four message-list tabs and a scan button, swapping the child fragment in R.id.fl_news when
 * a tab label is clicked. initView finds the labels and sends every click to onClick. initData
 * creates one instance per tab and shows tab 0. onClick restyles the labels and calls
 * changeFragment. That method ignores the index already shown and otherwise replaces the
 * container's content through the child fragment manager.
 */
package com.wk.mobilesign.fragment.News;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wk.mobilesign.R;
import com.wk.mobilesign.baseUI.BaseFragment;
import com.wk.mobilesignaar.utils.AppUtils;

/**
 * 作用：消息
 */


public class NewsFragment extends BaseFragment implements View.OnClickListener {

    private ImageView ivScan;
    private TextView tvWhole, tvWeek, tvYear, tvEarlier;
    /**
     * Each NewsFragment instance holds its own array, and initData refills all four slots each
     * time it runs. Indices 0 to 3 must stay in the same order as the tab cases in
     * onClick.
     */
    private Fragment[] fragmentArr = new Fragment[4];
    /**
     * Index of the tab currently shown; -1 means none yet, so the first changeFragment call from
     * initData always commits.
     */
    private int position = -1;


    @Override
    protected int createViewLayoutId() {
        return R.layout.fragment_news;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        ivScan = (ImageView) rootView.findViewById(R.id.iv_news_scan);
        tvWhole = (TextView) rootView.findViewById(R.id.tv_news_whole);
        tvWeek = (TextView) rootView.findViewById(R.id.tv_news_week);
        tvYear = (TextView) rootView.findViewById(R.id.tv_news_year);
        tvEarlier = (TextView) rootView.findViewById(R.id.tv_news_earlier);

        ivScan.setOnClickListener(this);
        tvWhole.setOnClickListener(this);
        tvWeek.setOnClickListener(this);
        tvYear.setOnClickListener(this);
        tvEarlier.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        fragmentArr[0] = new WholeFragment();
        fragmentArr[1] = new ThisWeekFragment();
        fragmentArr[2] = new ThisYearFragment();
        fragmentArr[3] = new EarlierFragment();

        // Only the fragment is switched here; no label is restyled, so the first highlight depends
        // on the layout.
        changeFragment(0);
    }

    /*设置所有字体为未选中状态*/
    private void setAllUnselect() {
        // Each tab case in onClick calls this first, then restyles only its own label.
        tvWhole.setTextColor(getResources().getColor(R.color.color_333));
        tvWeek.setTextColor(getResources().getColor(R.color.color_333));
        tvYear.setTextColor(getResources().getColor(R.color.color_333));
        tvEarlier.setTextColor(getResources().getColor(R.color.color_333));

        tvWhole.setBackgroundColor(getResources().getColor(R.color.white));
        tvWeek.setBackgroundColor(getResources().getColor(R.color.white));
        tvYear.setBackgroundColor(getResources().getColor(R.color.white));
        tvEarlier.setBackgroundColor(getResources().getColor(R.color.white));
    }

/*改变Fragment 同时防止多次启动同一Fragment*/
    private void changeFragment(int curPosition) {
        // A second tap on the selected tab still restyles the labels in onClick but stops here, so
        // no transaction runs and the shown list sends no new request.
        if (curPosition == position) {
            return;
        }
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        // The fragment that comes in is resumed with its parent, and its onResume starts its
        // getLogList request.
        transaction.replace(R.id.fl_news, fragmentArr[curPosition]);
        // Unlike commit, this does not throw if the host's state is already saved; the tab switch
        // may then be lost when that state is restored.
        transaction.commitAllowingStateLoss();

        // Stored after committing, so that tapping the week label twice gives one transaction.
        position = curPosition;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_news_scan:
                // Scanning goes to AppUtils.toScan with an empty second argument; the selected tab
                // and its styling stay as they were.
                AppUtils.toScan(getActivity(), "");
                break;

            case R.id.tv_news_whole:
                setAllUnselect();
                // Drawn white on yellow_main after the reset, so only the clicked label stays
                // highlighted.
                tvWhole.setTextColor(getResources().getColor(R.color.white));
                tvWhole.setBackgroundColor(getResources().getColor(R.color.yellow_main));
                changeFragment(0);
                break;

            case R.id.tv_news_week:

                setAllUnselect();
                tvWeek.setTextColor(getResources().getColor(R.color.white));
                tvWeek.setBackgroundColor(getResources().getColor(R.color.yellow_main));
                changeFragment(1);
                break;

            case R.id.tv_news_year:
                setAllUnselect();
                tvYear.setTextColor(getResources().getColor(R.color.white));
                tvYear.setBackgroundColor(getResources().getColor(R.color.yellow_main));
                changeFragment(2);
                break;

            case R.id.tv_news_earlier:
                setAllUnselect();
                tvEarlier.setTextColor(getResources().getColor(R.color.white));
                tvEarlier.setBackgroundColor(getResources().getColor(R.color.yellow_main));
                changeFragment(3);
                break;

        }

    }
}
