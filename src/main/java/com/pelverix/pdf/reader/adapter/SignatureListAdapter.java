/*
 * Feeds a list view with one row per signature verification result, built from the signature's
 * verify status, auth type, seal and certificate. Callers fill it with add, which notifies the
 * list each time, and empty it with clear, which does not notify, so a caller that clears must add
 * or notify afterwards. Each row's menu icon carries its row position as a tag and forwards taps
 * to onMenuClick, an empty hook that a subclass overrides to act on the tapped row.
 */
package com.pelverix.pdf.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasadex.pdf.seal.IPDFSignature;
import com.pelverix.pdf.reader.R;

import java.util.LinkedList;

public class SignatureListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Rows in display order; getView and getItem index straight into it, so positions must lie in
     * 0..size-1.
     */
    private final LinkedList<IPDFSignature> mItems;
    /**
     * Compared with "0" in getView to pick the wording for a unit seal; any other value, including
     * the empty default, gives the other wording.
     */
    private String userType = "";

    public SignatureListAdapter(Context context, String user) {
        mContext = context;
        userType = user;
        mItems = new LinkedList<IPDFSignature>();
    }

    public void clear() {
        mItems.clear();
    }

    public void add(IPDFSignature signature) {
        mItems.add(signature);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int index) {
        return mItems.get(index);
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {

        // A fresh row is inflated on every call and convertView is ignored, so no text or icon
        // carries over from a recycled row.
        View rootView = (View) LayoutInflater.from(mContext).inflate(R.layout.list_cell_signature, null);

        IPDFSignature sealItem = mItems.get(position);

        TextView sealName = (TextView) rootView.findViewById(R.id.tv_seal_verify_list_item_title);
        ImageView sealImage = (ImageView) rootView.findViewById(R.id.iv_seal_verify_list_item_image);
        TextView sealSequence = (TextView) rootView.findViewById(R.id.tv_seal_verify_list_item_sequence);
        TextView sealResult = (TextView) rootView.findViewById(R.id.tv_seal_verify_list_item_result);
        TextView sealCert = (TextView) rootView.findViewById(R.id.tv_seal_verify_list_item_certname);


        // Status 1 fills title, subtitle and icon by auth type: 0 is a seal whose type string
        // picks personal or unit wording, and 1 is a handwritten signature. A seal type matching
        // neither string, another auth type, or a status other than 1, 2 or 3 leaves these views
        // as the layout defines them.
        if (1 == sealItem.getVerifyStatus().mStatus) {

            if (sealItem.getAuthType() == 0) {
                sealName.setText(sealItem.getPDFSeal().getName());
                String type = sealItem.getPDFSeal().getType();
                if (type.equals("个人章")) {
                    sealSequence.setText("个人手章验证");
                    sealImage.setImageResource(R.drawable.icon_verify_person);
                } else if (type.equals("单位章")) {
                    if (userType.equals("0")) {
                        sealSequence.setText("授权企业章验证");
                    } else {
                        sealSequence.setText("企业章验证");
                    }
                    sealImage.setImageResource(R.drawable.icon_verify_ora);
                }
            } else if (sealItem.getAuthType() == 1) {
                sealName.setText("手写签字");
                sealSequence.setText("手写签字验证");
                sealImage.setImageResource(R.drawable.icon_verify_pen);
            }
        } else if (2 == sealItem.getVerifyStatus().mStatus) {
            sealName.setText("验证失败");
            sealSequence.setText("无效签字/印章");
            sealImage.setImageResource(R.drawable.icon_verfiy_undefine);
        } else if (3 == sealItem.getVerifyStatus().mStatus) {
            sealName.setText(sealItem.getPDFSeal().getName());
            sealSequence.setText("不能识别的验证");
            sealImage.setImageResource(R.drawable.icon_verify_unknow);
        }


        // 证书用户
        sealCert.setText("证书用户 : " + sealItem.getPDFCert().getCertCommonName());

        // 验证信息
        if (1 == sealItem.getVerifyStatus().mStatus) {
            // Only status 1 gets green; every other status, including ones not handled above, gets
            // red.
            sealResult.setTextColor(Color.parseColor("#008000"));
        } else {
            sealResult.setTextColor(Color.parseColor("#d74a3c"));
        }
        sealResult.setText(sealItem.getVerifyStatus().mMessage);

        ImageView sealMenu = (ImageView) rootView.findViewById(R.id.iv_seal_verify_list_item_menu);
        // The position stored on the icon is read back in the click, so the hook receives the row
        // this view was built for.
        sealMenu.setTag(position);

        sealMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuClick(v, (Integer) sealMenu.getTag());
            }
        });

        return rootView;
    }

    /**
     * The view passed in is the menu icon, which a subclass can use as an anchor for a popup.
     */
    public void onMenuClick(View view, int position) {

    }

}
