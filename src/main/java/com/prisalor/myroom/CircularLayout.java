/*
 * Positions the children of a custom ViewGroup along the right half of a circle with a fixed
 * radius. onMeasure measures each child against the parent's specs, and onLayout uses those
 * measured sizes to give every child an equal share of 180 degrees, starting at 270 degrees. A
 * single child is placed at the centre instead.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class CircularLayout extends ViewGroup {


    /**
     * Holds the display width in pixels once init has run.
     */
    int deviceWidth;

    public CircularLayout(Context context) {
        this(context, null);
    }

    public CircularLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void init(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        deviceWidth = size.x;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first so that getMeasuredWidth and getMeasuredHeight are valid
        // when onLayout computes right and bottom.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int angleRange = 180;
        int childCount = this.getChildCount();
        // Each child counts with weight 1, so totalWeight equals childCount and every slot is 180
        // / childCount degrees wide.
        float totalWeight = 0;
        for (int i = 0; i < childCount; i++) {
            totalWeight += 1;
        }

        float startAngle = 270;

        int width = getWidth();
        int height = getHeight();


        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // With two children each slot is 90 degrees, and the centres fall at 315 and 405
            // degrees. For radius 100 this gives x of 70 and y offsets of -70 and +70 around
            // height/2.
            float angle = angleRange / totalWeight * 1;
            float centerAngle = startAngle + angle / 2;
            int x, y;
            if (childCount > 1) {
                int radius = 100;

                // Angles from 270 to 450 keep the cosine non-negative, so x stays between 0 and
                // radius, measured from the left edge. The point becomes the child's top-left
                // corner, not its centre.
                x = (int) (0 + radius * Math.cos(Math.toRadians(centerAngle)));
                y = (int) (radius * Math.sin(Math.toRadians(centerAngle))) + height/2;

            } else {
                x = (width / 2);
                y = (height / 2);
            }

            int left, top, right, bottom;
            // MATCH_PARENT stretches the child over the full width or height instead of placing it
            // at the computed point.
            left = lp.width == LayoutParams.MATCH_PARENT ? 0 : x;
            top = lp.height == LayoutParams.MATCH_PARENT ? 0 : y;
            right = lp.width == LayoutParams.MATCH_PARENT ? width : x + child.getMeasuredWidth();
            bottom = lp.height == LayoutParams.MATCH_PARENT ? height : y + child.getMeasuredHeight();
            Log.d(CircularLayout.class.getName(), "left =" + left + " top =" + top + " right =" + right + " bottom = " + bottom);
            child.layout(left, top, right, bottom);
            startAngle += angle;
        }
    }


}
