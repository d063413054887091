/*
 * Draws a value gauge as the top half of a ring. setValue clamps to 0-100, and every setter calls
 * invalidate. onDraw rebuilds the geometry and the gradient from the current view size on each
 * pass, so the gauge follows any size without layout hooks. Both colours start as red, so a gauge
 * whose colours were never set fills in plain red.
 */
package com.solterix.mobile.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A half-circle gauge: a grey track from left to right, filled for the value (0-100) with a
 * gradient from the start colour to the end colour.
 */
public class SemiCircleGauge extends View {
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();
    private int mValue;
    private int mPointStartColor = Color.RED;
    private int mPointEndColor = Color.RED;

    public SemiCircleGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(Color.LTGRAY);
        mValuePaint.setStyle(Paint.Style.STROKE);
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public int getPointStartColor() {
        return mPointStartColor;
    }

    public void setPointStartColor(int color) {
        mPointStartColor = color;
        invalidate();
    }

    public int getPointEndColor() {
        return mPointEndColor;
    }

    public void setPointEndColor(int color) {
        mPointEndColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the width but never thinner than 8 px, and the radius leaves
        // one stroke of margin. Example: a 240 x 150 view gives stroke 20, radius min(120, 150) -
        // 20 = 100 and centre (120, 140). The centre sits half a stroke above the bottom, so the
        // stroke at each end of the arc reaches the bottom edge.
        float stroke = Math.max(8f, getWidth() / 12f);
        float radius = Math.min(getWidth() / 2f, getHeight()) - stroke;
        if (radius <= 0) return;
        float centerX = getWidth() / 2f, centerY = getHeight() - stroke / 2f;
        mArc.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        mTrackPaint.setStrokeWidth(stroke);
        mValuePaint.setStrokeWidth(stroke);
        // The gradient runs along x across the arc's box, so a point's colour depends on how far
        // right it lies, not on the value.
        mValuePaint.setShader(new LinearGradient(mArc.left, 0, mArc.right, 0, mPointStartColor, mPointEndColor, Shader.TileMode.CLAMP));
        canvas.drawArc(mArc, 180f, 180f, false, mTrackPaint);
        // Start angle 180 is the left end and the sweep runs clockwise over the top. Example:
        // value 50 sweeps 90 degrees and ends at the top.
        canvas.drawArc(mArc, 180f, 180f * mValue / 100f, false, mValuePaint);
    }
}
