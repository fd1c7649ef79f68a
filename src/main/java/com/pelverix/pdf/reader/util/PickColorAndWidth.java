/*
 * Builds a pen settings panel that inflates a color-picker layout into this LinearLayout and keeps
 * a chosen color and stroke width in sync with a preview view. The plus and minus icons only move
 * the seek bar. The seek bar's change callback is where the width is recalculated, shown as text
 * and redrawn. Picker changes store the color and redraw with the current width.
 */
package com.pelverix.pdf.reader.util;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelverix.pdf.reader.R;

public class PickColorAndWidth extends LinearLayout implements View.OnClickListener {
    private ColorPickerView mColorPickerView;

    private PenColorAndWidth mPenView;

    private SeekBar mSPenWidth;

    private ImageView mImgAdd,mImgMinus;

    private TextView mTvPenWidth;

    private Context mContext;

    /**
     * index holds the pen width and mcolor the picked color; both start at 0 until a callback sets
     * them, so a color picked before any width change previews with width 0.
     */
    private int index,mcolor;

    public PickColorAndWidth(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PickColorAndWidth(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public PickColorAndWidth(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public void init(){
        // Inflating with this as root attaches the layout as children of this panel, so the
        // lookups below search inside it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_color_picker, this);
        //颜色粗细预览view
        mPenView = view.findViewById(R.id.view_pen_color_width);
        //颜色选择器
        mColorPickerView = view.findViewById(R.id.cpv_color_picker);
        //画笔宽度进度显示
        mTvPenWidth = view.findViewById(R.id.tv_pen_width);
        //画笔宽度选择seekbar
        mSPenWidth = view.findViewById(R.id.sb_pen_width);
        mImgAdd = view.findViewById(R.id.iv_pen_width_add);
        mImgMinus = view.findViewById(R.id.iv_pen_width_minus);

        mImgAdd.setOnClickListener(this);
        mImgMinus.setOnClickListener(this);

        mSPenWidth.setOnSeekBarChangeListener(new OnSeekBarChangeListenerImp());

        mColorPickerView.setOnColorChangeListener(new OnColorChangeListener() {
            @Override
            public void colorChanged(int color) {
                mcolor=color;
                mPenView.DrawColorWidth(mcolor, 255, index);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mImgAdd)) {
            // The icons keep the width within 1..25 and write it back as progress 4*index; for
            // example index 3 plus one gives 4 and progress 16, which the seek bar callback turns
            // back into 16/4 = 4.
            if (index<25){
                index++;
                mSPenWidth.setProgress(4*index);
            }
        }else if (v.equals(mImgMinus)) {
            if (index>1){
                index--;
                mSPenWidth.setProgress(4*index);
            }
        }
    }

    private class OnSeekBarChangeListenerImp implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress becomes width by integer division by 4, and anything under 4 is raised to
            // 1, so progress 10 gives 2 and progress 2 gives 1.
            index = progress/4>0?progress/4:1;
            mTvPenWidth.setText(""+index);
            mPenView.DrawColorWidth(mcolor, 255, index);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
