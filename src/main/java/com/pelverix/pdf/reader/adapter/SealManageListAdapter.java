/*
 * Renders seals and certificates in a management list. Each row shows a typed title, the holder or
 * organisational unit, and the validity range, with a red mark when it is not yet valid or has
 * expired. Seal rows also show the bound certificate's user with its own validity check, plus the
 * decoded seal picture, while certificate rows get a fixed icon. As in the file list, add
 * refreshes the view, clear does not, and menu taps go to an empty onMenuClick with the row
 * position.
 */
package com.pelverix.pdf.reader.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasadex.pdf.seal.global.PDFSealOrCert;
import com.pelverix.pdf.reader.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class SealManageListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final LinkedList<PDFSealOrCert> mItems;

    public SealManageListAdapter(LayoutInflater inflater) {
        mInflater = inflater;
        mItems = new LinkedList<>();
    }

    public void clear() {
        mItems.clear();
    }

    public void add(PDFSealOrCert item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated each time; convertView is ignored.
        View v = mInflater.inflate(R.layout.list_cell_sealmanage, null);

        PDFSealOrCert item = mItems.get(position);
        TextView tvSealTitle = (TextView) v.findViewById(R.id.tv_seal_manage_item_title);
        ImageView ivSealImage = (ImageView) v.findViewById(R.id.iv_seal_manage_item_image);
        TextView tvSealHolder = (TextView) v.findViewById(R.id.tv_seal_manage_item_holder);
        TextView tvSealValidDate = (TextView) v.findViewById(R.id.tv_seal_manage_item_validdate);
        TextView tvCertName = (TextView) v.findViewById(R.id.tv_seal_manage_item_certname);

        // set layout params
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // title, holder
        if (item.isSeal()) {
            tvSealTitle.setText("印章：" + item.getName());

            // Certificate rows get a 3-pixel top margin on the holder line and seal rows get none.
            // Both use wrap_content, which replaces whatever size the layout file gave.
            params.setMargins(0, 0, 0, 0);
            tvSealHolder.setLayoutParams(params);

            tvSealHolder.setText("持有人: " + item.getHolder());
        } else {
            tvSealTitle.setText("证书：" + item.getName());

            params.setMargins(0, 3, 0, 0);
            tvSealHolder.setLayoutParams(params);

            tvSealHolder.setText("组织单位(OU): " + item.getHolder());
        }

        // valid date
        Date now = new Date();
        // The label stays empty unless now is before the start or after the end, and the text
        // turns red only in those two cases.
        String valid_date = "";
        if (now.getTime() < item.getValidDataBegin().getTime()) {
            valid_date = "未生效";
            tvSealValidDate.setTextColor(Color.RED);
        }

        if (now.getTime() > item.getValidDataEnd().getTime()) {
            valid_date = "已过期";
            tvSealValidDate.setTextColor(Color.RED);
        }

        tvSealValidDate.setText("有效期: " + item.getValidDateSimply() + "  " + valid_date);

        // picture
        if (item.isSeal()) {
            tvCertName.setVisibility(View.VISIBLE);
            tvCertName.setText("证书用户 : " + item.getCommonName());

            // validate time
            Date nowTime = new Date();
            // The bound certificate's dates come back as strings in this pattern and are parsed
            // back with the same pattern to compare with now. A parse failure is logged, and the
            // row keeps the plain user text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String beginTime = item.getBindingCert().getValidDateBegin("yyyy-MM-dd HH:mm:ss");
            String endTime = item.getBindingCert().getValidDateEnd("yyyy-MM-dd HH:mm:ss");
            try {
                if (nowTime.getTime() < sdf.parse(beginTime).getTime()) {
                    // The mark is appended to the current text, so it follows the user name.
                    tvCertName.setText(tvCertName.getText() + " 未生效");
                    tvCertName.setTextColor(Color.RED);
                }

                if (nowTime.getTime() > sdf.parse(endTime).getTime()) {
                    tvCertName.setText(tvCertName.getText() + " 已过期");
                    tvCertName.setTextColor(Color.RED);
                }
            } catch (Exception e) {
                String err = Log.getStackTraceString(e);
                Log.e("签批管理，时间验证", err);
            }

            // The picture bytes are decoded on every bind; if decoding fails, BitmapFactory
            // returns null and the image view is cleared.
            byte[] pic = item.getPictureData();
            Bitmap bmp = BitmapFactory.decodeByteArray(pic, 0, pic.length);
            ivSealImage.setImageBitmap(bmp);
        } else {
            tvCertName.setVisibility(View.GONE);
            ivSealImage.setImageResource(R.drawable.ic_cert_login);
        }

        // menu
        ImageView ivSealMenu = v.findViewById(R.id.iv_seal_manage_item_menu);
        // The position is stored on the menu view and read back on click.
        ivSealMenu.setTag(position);
        ivSealMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuClick(view, (Integer)ivSealMenu.getTag());
            }
        });

        return v;
    }

    public void onMenuClick(View view, int position) {

    }
}
