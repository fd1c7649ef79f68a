/*
 * Works out how to draw a seal's time stamp: the date is formatted once when the object is built,
 * then getTextPaint gives a paint for the chosen font, color and scaled size, and getTextPosition
 * gives a two-point straight path, placed on the scaled seal rectangle according to a position
 * keyword. getTextPaint measures the text into mFontRect, which getTextPosition reads for the text
 * width, so the paint must be built first with the same scale or the width is zero. Centered
 * keywords place the text along the top edge, center line or bottom edge, while left and right
 * keywords align it with one side at 30% of the height, 20% below center, or 10% below the bottom.
 */
package com.quasadex.pdf.seal.verify;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.TimeShowUtil;

import java.util.Date;

public class TimeShowDraw {
    private RectF mPrantRect = null;
    private Date mDateTime = null;
    private String mPosition; /*时间显示位置*/
    private String mFontName; /* 字体名*/
    private int mFontSize; /* 字体大小*/
    private int mFontColor; /*字体颜色*/
    private String mTimeText = null; /*文本显示*/
    private int mFormat; /*显示格式*/

    private Context mContext;

    private Rect mFontRect = new Rect();

    public TimeShowDraw(Context context, RectF rect, Date dateTime, int format, String positon, String fontName, int fontSize, int fontColor) {
        mContext = context;
        mPrantRect = rect;
        mDateTime = dateTime;
        mFormat = format;
        mPosition = positon;
        mFontName = fontName;

        mFontColor = fontColor;
        mFontSize = fontSize;

        // The text is fixed here, so the paint's measurement and getText both use this one string.
        mTimeText = TimeShowUtil.getFormatText(mFormat, mDateTime);
        
    }

    public String getText() {
        return mTimeText;
    }


    /* 根据显示位置，计算文字在印章区域上的绘制路径 */
    public Path getTextPosition(float scale){
        Path path = new Path();
        // The rectangle is scaled so the path matches the text size, which getTextPaint also
        // multiplies by scale.
        RectF rectF = new RectF(mPrantRect.left *scale ,mPrantRect.top * scale,mPrantRect.right * scale,mPrantRect.bottom * scale);

        // mFontRect holds the size measured by the last getTextPaint call and is empty until then,
        // making the start and end points coincide.
        int strWidth = mFontRect.width();
        int strHeight = mFontRect.height();

        /*字的起始位置*/
        int x0 = 0;
        int y0 = 0;
        /*字的结束位置*/
        int x1 = 0;
        int y1 = 0;
        /*印章信息*/
        int sealcenterX=(int)(rectF.left+rectF.width()/2);
        int sealcenterY=(int)(rectF.top+rectF.height()/2);
        int sealleft = (int)rectF.left;
        int sealright = (int)rectF.right;

        // Keywords must match exactly; any other value leaves all four points at 0, giving a
        // zero-length path at the origin.
        if (mPosition.equals("居上")) {
            x0 = sealcenterX-strWidth/2;//字水平位置等于印章中心点减去字符串宽度除了2
            y0 = (int)rectF.top;//字的位置等于印章顶端的垂直位置
            x1 = sealcenterX +strWidth/2;
            y1 = (int)rectF.top;
        } else if (mPosition.equals("居中")) {
            x0 = sealcenterX-strWidth/2;//字水平位置等于印章中心点减去字符串宽度除了2
            y0 = sealcenterY;//字的位置等于印章中心的垂直位置
            x1 = sealcenterX +strWidth/2;
            y1 = sealcenterY;

        } else if (mPosition.equals("居下")) {
            x0 = sealcenterX-strWidth/2;
            y0 = (int)rectF.bottom;
            x1 = sealcenterX +strWidth/2;
            y1 = (int)rectF.bottom;
        } else if (mPosition.equals("左上")) {
            // Side placements are fractions of the scaled height; e.g. top 100, bottom 300 gives y
            // = 160 here, 240 for left-center and 320 for left-bottom.
            x0 = sealleft;
            y0 = (int)(rectF.top+(rectF.bottom-rectF.top)*0.3);
            x1 = sealleft+strWidth;
            y1 = (int) (rectF.top+(rectF.bottom-rectF.top)*0.3);
        } else if (mPosition.equals("左中")) {
            x0 = sealleft;
            y0 = (int) (sealcenterY+(rectF.bottom-rectF.top)*0.2);
            x1 = sealleft+strWidth;
            y1 = (int) (sealcenterY+(rectF.bottom-rectF.top)*0.2);
        } else if (mPosition.equals("左下")) {
            x0 = (int) sealleft;
            y0 = (int)(rectF.bottom+(rectF.bottom-rectF.top)*0.1);
            x1 = (int) sealleft+strWidth;
            y1 = (int)(rectF.bottom+(rectF.bottom-rectF.top)*0.1);
        } else if (mPosition.equals("右上")) {
            // Right placements end the text at the right edge and start it one text width to its
            // left.
            x0 = sealright-strWidth;
            y0 = (int)(rectF.top+(rectF.bottom-rectF.top)*0.3);
            x1 = sealright;
            y1 = (int)(rectF.top+(rectF.bottom-rectF.top)*0.3);
        } else if (mPosition.equals("右中")) {
            x0 = sealright-strWidth;
            y0 = (int)(sealcenterY+(rectF.bottom-rectF.top)*0.2);
            x1 = sealright;
            y1 = (int)(sealcenterY+(rectF.bottom-rectF.top)*0.2);
        } else if (mPosition.equals("右下")) {
            x0 = sealright-strWidth;
            y0 = (int)(rectF.bottom+(rectF.bottom-rectF.top)*0.1);
            x1 = sealright;
            y1 = (int)(rectF.bottom+(rectF.bottom-rectF.top)*0.1);
        }
        path.moveTo(x0,y0);
        path.lineTo(x1,y1);
        return path;
    }

    public Paint getTextPaint(float scale) {
        Paint fontPaint= new Paint();
        fontPaint.setAntiAlias(true);
        // setFlags replaces every paint flag with anti-alias only.
        fontPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Typeface typeface = PDFApplication.getFontTypeface(mFontName);
        fontPaint.setTypeface(typeface);

        Log.e("time!!!!!", "" + mFontName);

        int color = getFontColor();
        fontPaint.setColor(color);

        fontPaint.setAlpha(255);

        // E.g. a stored size of 0 uses 8, giving 8 / 0.55 ≈ 14.55, then 29.09 at scale 2.
        fontPaint.setTextSize(getFontSize() / 0.55f *scale);

        fontPaint.setTextAlign(Paint.Align.CENTER);

        // Measures the string with the final size and typeface so getTextPosition gets the width
        // at this same scale.
        fontPaint.getTextBounds(mTimeText, 0 ,mTimeText.length(),mFontRect);

        return  fontPaint;
    }

    private String getFontName() { return null;}
    private int getFontSize() {
        // A size of 0 falls back to 8.
        return (mFontSize == 0) ? 8 : mFontSize;
    }
    private int getFontColor() { return TimeShowUtil.convertColorToRGB(mFontColor);}


}
