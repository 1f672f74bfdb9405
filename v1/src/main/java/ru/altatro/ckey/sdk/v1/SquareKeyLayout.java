/*
 * Lays out its children in a square. The side is the smaller of the two offered sizes, or the
 * non-zero one if only one is given. When neither is known, the side is the smaller measured side.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareKeyLayout extends FrameLayout {
    public SquareKeyLayout(Context context) {
        super(context);
    }

    public SquareKeyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareKeyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSize == 0 && heightSize == 0) {
            // Neither size is known: measure normally first
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Set a square layout.
            int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            // Example: a normal measure of 120 by 80 becomes 80 by 80.
            setMeasuredDimension(size, size);
            return;
        }

        int newSize;
        if (widthSize == 0 || heightSize == 0) {
            // If just one dimension was set, pick that as the size
            newSize = Math.max(widthSize, heightSize);
        } else {
            // Example: 300 wide by 500 high gives 300, while 0 wide by 400 high gives 400 from the
            // branch above.
            newSize = Math.min(widthSize, heightSize);
        }

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(newSize, MeasureSpec.EXACTLY);

        // The same EXACTLY spec is passed for width and height, so the frame and its children are
        // measured as newSize by newSize.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
