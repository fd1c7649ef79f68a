/*
 * Adapter whose cells show each seal's name and its picture decoded from raw bytes. When isadd is
 * set, one extra cell after the last seal offers creating a new seal, so the count is the seal
 * count plus one and the last position has no seal behind it.
 */
package com.pelverix.pdf.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasadex.pdf.seal.IPDFSeal;
import com.pelverix.pdf.reader.R;

import java.util.List;

public class yzqSealListAdapter extends BaseAdapter {
    private Context mContext;

    private List<IPDFSeal> mSealList;
    /**
     * Chosen once in the constructor; it decides both the extra count in getCount and the add cell
     * in getView.
     */
    private boolean isadd;

    public yzqSealListAdapter(Context mContext, List<IPDFSeal> mSealList, boolean isadd) {
        this.mSealList = mSealList;
        this.mContext = mContext;
        this.isadd = isadd;
    }

    @Override
    public int getCount() {
        // With three seals and isadd true this returns 4; position 3 is the add cell.
        if(isadd) {
            return mSealList.size() + 1;
        }else{
            return mSealList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return mSealList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_cell_quick_option, null, false);

        view.findViewById(R.id.ly_quick_option_text);
        ImageView tv_image = (ImageView) view.findViewById(R.id.iv_quick_option_image);
        TextView tv_text = (TextView) view.findViewById(R.id.tv_quick_option_text);

        // Seal cells come first; the add cell is drawn only when position equals the list size.
        if (position < mSealList.size()) {
            IPDFSeal seal = mSealList.get(position);
            String title = seal.getName();
            byte[] imageData = seal.getPictureData();

            tv_text.setText(title);
            // decodeByteArray returns null for bytes it cannot decode, which leaves the image view
            // empty.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            tv_image.setImageBitmap(bitmap);
        }
        if(isadd) {
            if (position == mSealList.size()) {
                tv_image.setImageResource(R.drawable.btn_quickoption_pressed);
                tv_text.setText("新办签章");
            }
        }
        return view;
    }
}
