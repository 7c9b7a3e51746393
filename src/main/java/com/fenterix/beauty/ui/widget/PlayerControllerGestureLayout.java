/*
 * Lets a pinch zoom the frame's first child. Events with a second pointer are intercepted from the
 * children and fed to a ScaleGestureDetector. Each scale step multiplies a stored factor, clamps
 * it and sets it on the child's X and Y scale. Clearing the public flag turns this whole path off
 * and leaves touches to the normal FrameLayout handling.
 */
package com.fenterix.beauty.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the preview. While isSupportVideoScale is true a pinch scales the preview, between its
 * own size and MAX_SCALE times it.
 */
public class PlayerControllerGestureLayout extends FrameLayout {
    private static final float MAX_SCALE = 4f;
    public boolean isSupportVideoScale = true;
    private float videoScale = 1f;
    private final ScaleGestureDetector scaleDetector;

    public PlayerControllerGestureLayout(Context context) {
        this(context, null);
    }

    public PlayerControllerGestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor carries over between gestures and is clamped on every step. At 3.5, a
                // step ratio of 1.5 gives 5.25, which is held to 4. At 1, a ratio of 0.5 stays at
                // 1.
                videoScale = Math.max(1f, Math.min(MAX_SCALE, videoScale * detector.getScaleFactor()));
                View preview = getChildAt(0);
                if (preview != null) {
                    preview.setScaleX(videoScale);
                    preview.setScaleY(videoScale);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Single-finger events stay with the children. Once a second finger is down, the gesture
        // is taken over and goes to onTouchEvent here.
        return isSupportVideoScale && ev.getPointerCount() > 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isSupportVideoScale) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        // Returning true claims the rest of the gesture for this view.
        return true;
    }
}
