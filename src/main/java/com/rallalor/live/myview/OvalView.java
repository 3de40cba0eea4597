/*
 * Draws a colour swatch as an inset oval, and adds a white centre dot and outline ring once
 * setChecked(true) has triggered a redraw. Its sizes come from the constructor, not from measuring
 * the view.
 */
package com.rallalor.live.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A filled oval in one filter colour; the checked one carries a white ring and dot.
 */
public class OvalView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int color;
    private final int ovalWidth;
    private final int ovalHeight;
    private boolean checked = false;

    public OvalView(Context context, int color, int width, int height) {
        super(context);
        this.color = color;
        this.ovalWidth = width;
        this.ovalHeight = height;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The inset is 10% of the width on all four sides, so a 100×60 view gives the rect (10,
        // 10, 90, 50).
        float inset = ovalWidth * 0.1f;
        RectF rect = new RectF(inset, inset, ovalWidth - inset, ovalHeight - inset);
        // The style goes back to FILL on every draw because the checked branch leaves the paint in
        // STROKE.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawOval(rect, paint);
        if (checked) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.centerX(), rect.centerY(), ovalWidth * 0.1f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ovalWidth * 0.05f);
            canvas.drawOval(rect, paint);
        }
    }
}
