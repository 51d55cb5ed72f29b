package com.mitator.flashalerts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

/** A TextView whose text size a pinch zooms, between its starting size and MAX_ZOOM times that. */
public class ZoomTextView extends TextView {
    private static final float MAX_ZOOM = 3f;
    private final ScaleGestureDetector detector;
    private final float minSize;

    public ZoomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from the layout, taken once; a pinch never goes below it.
        minSize = getTextSize();
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Worked case: start 40 px, cap 120 px; at 100 px a scale of 1.5 gives 150,
                // clamped to 120.
                float size = Math.max(minSize, Math.min(getTextSize() * d.getScaleFactor(), minSize * MAX_ZOOM));
                // Pixels, since getTextSize returns pixels; the plain setTextSize takes sp and
                // would scale again.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Two fingers zoom the text, so the ScrollView around it must not take them for a scroll.
        if (event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        detector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
