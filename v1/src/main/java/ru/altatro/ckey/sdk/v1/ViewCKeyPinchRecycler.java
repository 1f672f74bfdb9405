/*
 * A RecyclerView that zooms itself with a pinch by setting its own view scale around the pinch
 * focus. The scale is clamped between 1 and 3. Touches outside a pinch go to normal RecyclerView
 * handling, so scrolling still works.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * List of the rendered document pages that can be zoomed with a pinch.
 */
public class ViewCKeyPinchRecycler extends RecyclerView {

    private static final float MAX_SCALE = 3f;

    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;

    public ViewCKeyPinchRecycler(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Accumulates the gesture's factor and clamps it to [1, MAX_SCALE]. From 2.5 with
                // factor 1.5 it computes 3.75 and stores 3; from 2 with factor 0.3 it computes 0.6
                // and stores 1.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
                // The pivot follows the fingers, so zooming centres on the pinched spot.
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The detector sees every event first. While a pinch is in progress the event is consumed
        // and never reaches RecyclerView, so the list does not scroll during a zoom.
        return scaleDetector.isInProgress() || super.onTouchEvent(event);
    }
}
