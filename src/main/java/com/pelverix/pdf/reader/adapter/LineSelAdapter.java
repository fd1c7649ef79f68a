/*
 * Shows a list of line styles, each row with a name, a preview bitmap and width text, and
 * highlights one selected row. The caller sets the selection with setSelectedPosition and must
 * then refresh the list itself, because the setter does not notify.
 */
package com.pelverix.pdf.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.beans.LineSelBean;

import java.util.List;

public class LineSelAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes the caller makes to the list appear on the next refresh.
     */
    private List<LineSelBean> lineList;
    private Context mContext;

    @Override
    public int getCount() {
        return lineList.size();
    }

    @Override
    public Object getItem(int position) {
        return lineList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The default of -1 matches no position, so no row starts highlighted.
     */
    private int selectedPosition = -1;// 选中的位置

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public LineSelAdapter(Context context, List<LineSelBean> list) {
        this.lineList = list;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View v = LayoutInflater.from(mContext).inflate(R.layout.layout_line_sel_adapter, null, false);
        LinearLayout ll_line_shape = v.findViewById(R.id.ll_line_shape);
        TextView tv_line_name = v.findViewById(R.id.tv_line_name);
        ImageView iv_line_pic = v.findViewById(R.id.iv_line_pic);
        TextView tv_line_width = v.findViewById(R.id.tv_line_width);

        LineSelBean lineBean = lineList.get(position);
        tv_line_name.setText(lineBean.getName());
        iv_line_pic.setImageBitmap(lineBean.getBitmap());
        tv_line_width.setText(lineBean.getWidth());

        if (selectedPosition == position) {
            // A very faint tint: alpha 10 out of 255 over a near-black colour.
            ll_line_shape.setBackgroundColor(Color.argb(10, 10, 10, 10));
        } else {
            // 其他item的背景色
            ll_line_shape.setBackgroundColor(Color.TRANSPARENT);
        }

        return v;
    }
}
