/*
 * Preview view that draws one line with the pen colour, alpha and stroke width set through
 * DrawColorWidth, redrawing after each change.
 */
package com.pelverix.pdf.reader.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class PenColorAndWidth extends View {
    Paint paint=new Paint();
    public PenColorAndWidth(Context context) {
        super(context);
    }

    public PenColorAndWidth(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public void DrawColorWidth(int color, int alpha,int width){//改变画笔的颜色和宽度
        // setColor also sets the alpha from the colour, so setAlpha must come after it for the
        // given alpha to apply.
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(width);
        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The line runs from 50 px in at half height down to 50 px from the right edge at the
        // bottom.
        canvas.drawLine(50, canvas.getHeight()/2, canvas.getWidth()-50, canvas.getHeight(), paint);

    }
}
