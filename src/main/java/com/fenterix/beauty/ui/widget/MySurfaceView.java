/*
 * Draws the surface's content first and then, while the circle is enabled and its diameter is
 * above zero, paints black over everything outside a circle centred in the view. The two setters
 * store their value and call invalidate, so the next draw pass applies the change.
 * setWillNotDraw(false) in the constructor keeps the view's own draw pass from being skipped, and
 * draw depends on that pass.
 */
package com.fenterix.beauty.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The preview surface. With the circle on, everything outside a centred circle of the given
 * diameter is masked in black.
 */
public class MySurfaceView extends SurfaceView {
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private int cycleSize;
    private boolean enableCycle;

    public MySurfaceView(Context context) {
        this(context, null);
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(Color.BLACK);
        setWillNotDraw(false);
    }

    /**
     * @param diameter the circle's diameter in pixels
     */
    public void setCycleSize(int diameter) {
        cycleSize = diameter;
        invalidate();
    }

    public void setEnableCycle(boolean enable) {
        enableCycle = enable;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // A diameter of zero or less draws no mask even when the circle is enabled.
        if (enableCycle && cycleSize > 0) {
            maskPath.reset();
            // INVERSE_WINDING fills the area outside the circle rather than the disc, so one
            // drawPath blacks out the whole surround. For example, a 1080x1920 view with diameter
            // 800 keeps a disc of radius 400 centred at (540, 960).
            maskPath.setFillType(Path.FillType.INVERSE_WINDING);
            maskPath.addCircle(getWidth() / 2f, getHeight() / 2f, cycleSize / 2f, Path.Direction.CW);
            canvas.drawPath(maskPath, maskPaint);
        }
    }
}
