/*
 * Shows authorizations granted on seals in a RecyclerView, one DataBean per row, plus one extra
 * row at the end that shows or hides a loading indicator. getItemCount adds one to the list size,
 * and getItemViewType marks the last position as the footer. onCreateViewHolder and
 * onBindViewHolder branch on that type, so each data row's adapter position equals its list index.
 * A data row shows the seal picture loaded by Glide, a state derived from authEnd and status, the
 * grantee, the end date and a use count, and it passes taps on its switch and usage area to
 * listeners set by the owner. The owner calls setLoadState to toggle the footer while it fetches
 * more entries.
 */
package com.wk.mobilesignaar.adapter.SignatureManage;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.bean.MyAuthorizationBean;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.WKUtils;

import java.util.Date;
import java.util.List;

/**
 * 印章管理：自己的印章列表 适配器；显示授权信息
 */
public class SealAuthorizeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int TYPE_ITEM = 1;    //普通Item View
    private final int TYPE_FOOTER = 2;  //底部FootView
    /**
     * Starts at 2, the LOADING_COMPLETE value, so the footer begins hidden. Only the values 1 and
     * 2 change the footer in onBindViewHolder; any other value leaves it as it was last bound.
     */
    private int loadState = 2;          //上拉加载状态 1：loading 2：load complete
    public final int LOADING = 1;       //显示加载中布局
    public final int LOADING_COMPLETE = 2; //隐藏加载布局

    private Context context;
    private List<MyAuthorizationBean.DataBean> list;

    public SealAuthorizeAdapter(Context context, List<MyAuthorizationBean.DataBean> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * notifyDataSetChanged rebinds every row, not just the footer.
     */
    public void setLoadState(int loadState) {
        this.loadState = loadState;
        notifyDataSetChanged();
    }

    //声明接口
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Either listener may stay null, in which case the matching taps are ignored.
     */
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    //声明接口
    public interface OnSwitchClickListener {
        void onSwitchClick(View view, int position);
    }

    private OnSwitchClickListener onSwitchClickListener;

    public void setOnSwitchClickListener(OnSwitchClickListener onSwitchClickListener) {
        this.onSwitchClickListener = onSwitchClickListener;
    }

    /**
     * With 3 entries getItemCount is 4, so positions 0 to 2 are TYPE_ITEM and position 3 is
     * TYPE_FOOTER. With an empty list the only position, 0, is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        // 最后一个item设置为footerView
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            // Passing the parent with false applies the layout's RecyclerView layout params
            // without attaching the view, because RecyclerView attaches it itself.
            View view = LayoutInflater.from(context).inflate(R.layout.item_seal_authorize, parent, false);
            return new RecyclerViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_loading_footer, parent, false);
            return new FootViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof RecyclerViewHolder) {
            RecyclerViewHolder holder = (RecyclerViewHolder) viewHolder;

            //Glide加载图片
            Glide.with(context).load(list.get(position).getSeal().getPicPath()).
                    placeholder(new ColorDrawable(context.getResources().getColor(R.color.background_main))).into(holder.ivSeal);

            Date date = WKUtils.GetDateString(list.get(position).getAuthEnd());

            // There are three states. An unexpired date with status 1 shows the active label and
            // the on switch. An unexpired date with any other status shows the invalid label on
            // gray with the off switch. An expired date shows the expired label on black and hides
            // the switch. Every branch sets the switch's visibility because holders are recycled.
            if (date.getTime() >= System.currentTimeMillis()) {
                if (list.get(position).getStatus() == 1) {
                    holder.tvState.setText("生效中");
                    holder.tvState.setBackgroundResource(R.mipmap.img_bg_green);
                    holder.ivSwitch.setVisibility(View.VISIBLE);
                    holder.ivSwitch.setImageResource(R.mipmap.img_seal_authorize_on);
                } else {
                    holder.tvState.setText("已失效");
                    holder.tvState.setBackgroundResource(R.mipmap.img_bg_gray);
                    holder.ivSwitch.setVisibility(View.VISIBLE);
                    holder.ivSwitch.setImageResource(R.mipmap.img_seal_authorize_off);
                }
            } else {
                holder.tvState.setText("已过期");
                holder.tvState.setBackgroundResource(R.mipmap.img_bg_black);
                holder.ivSwitch.setVisibility(View.GONE);
            }

            // The seal name comes from the companyName saved in SPUtils, with an empty default,
            // not from the item, so every row shows the same name.
            holder.tvSealName.setText(SPUtils.getString("companyName", "") + "用章");
            holder.tvToUser.setText("授权给 " + list.get(position).getToUser().getName());
            holder.tvEndTime.setText("有效期至 " + list.get(position).getAuthEnd());
            // Appending an empty string turns the numeric use count into text; passing the int
            // directly would be read as a string resource id.
            holder.tvFileNumber.setText(list.get(position).getTSealDetail().getUseCount() + "");

            // A new listener is set on each bind and captures the position as bound; the page's
            // listener gets that position to index its list.
            holder.ivSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //如果onSwitchClickListener不为空，则调用接口的方法，在页面中有实现
                    if (onSwitchClickListener != null) {
                        onSwitchClickListener.onSwitchClick(view, position);
                    }
                }
            });

            holder.llToUsage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(view, position);
                    }
                }
            });

        } else if (viewHolder instanceof FootViewHolder) {
            FootViewHolder holder = (FootViewHolder) viewHolder;

            // The footer's two views are shown while loading and hidden once loading is complete.
            switch (loadState) {
                case LOADING: //正在加载
                    holder.pbLoading.setVisibility(View.VISIBLE);
                    holder.tvLoading.setVisibility(View.VISIBLE);
                    break;
                case LOADING_COMPLETE: //加载完成
                    //隐藏加载布局
                    holder.pbLoading.setVisibility(View.GONE);
                    holder.tvLoading.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * +1目的是多加一条item，就是底部的，上拉footerView
     * @return 列表项数加上footerView
     */
    @Override
    public int getItemCount() {
        return list.size() + 1;
    }

    /**
     * Holds the data row's views, each looked up once when the holder is created.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        ImageView ivSeal;
        ImageView ivSwitch;
        TextView tvState;
        TextView tvSealName;
        TextView tvToUser;
        TextView tvEndTime;
        TextView tvFileNumber;
        LinearLayout llToUsage;

        RecyclerViewHolder(View view) {
            super(view);

            ivSeal = (ImageView) view.findViewById(R.id.iv_item_seal_authorize_img);
            ivSwitch = (ImageView) view.findViewById(R.id.iv_item_seal_authorize_switch);
            tvState = (TextView) view.findViewById(R.id.tv_item_seal_authorize_state);
            tvSealName = (TextView) view.findViewById(R.id.tv_item_seal_authorize_seal_name);
            tvToUser = (TextView) view.findViewById(R.id.tv_item_seal_authorize_to_user);
            tvEndTime = (TextView) view.findViewById(R.id.tv_item_seal_authorize_end_time);
            tvFileNumber = (TextView) view.findViewById(R.id.tv_item_seal_authorize_file_number);
            llToUsage = (LinearLayout) view.findViewById(R.id.ll_item_seal_authorize_to_usage);
        }
    }

    /**
     * Holds the footer's progress bar and text, whose visibility follows loadState.
     */
    private class FootViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pbLoading;
        TextView tvLoading;

        FootViewHolder(View view) {
            super(view);

            pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
            tvLoading = (TextView) view.findViewById(R.id.tv_loading);
        }
    }
}
