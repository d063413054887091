package com.solterix.mobile.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round dial from 0 to 100 over 270 degrees, with a needle at the target value.
 */
public class GaugeView extends View {
    private static final float MAX_VALUE = 100f;
    private final Paint mDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mTargetValue;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDialPaint.setStyle(Paint.Style.STROKE);
        mDialPaint.setColor(Color.DKGRAY);
        mNeedlePaint.setColor(Color.RED);
    }

    /**
     * Moves the needle to the value, held within the dial's range.
     */
    public void setTargetValue(float value) {
        mTargetValue = Math.max(0f, Math.min(MAX_VALUE, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f * 0.9f;
        if (radius <= 0) return;
        float centerX = getWidth() / 2f, centerY = getHeight() / 2f;
        mDialPaint.setStrokeWidth(radius / 15f);
        mNeedlePaint.setStrokeWidth(radius / 20f);
        canvas.drawCircle(centerX, centerY, radius, mDialPaint);
        // 0 sits at the lower left (135 degrees) and the maximum at the lower right (405 degrees).
        double angle = Math.toRadians(135 + 270 * mTargetValue / MAX_VALUE);
        canvas.drawLine(centerX, centerY, centerX + (float) Math.cos(angle) * radius * 0.8f,
                centerY + (float) Math.sin(angle) * radius * 0.8f, mNeedlePaint);
        canvas.drawCircle(centerX, centerY, radius / 10f, mNeedlePaint);
    }
}
