/*
 * Orders points by y, then by x, and treats coordinates within 0.001 of each other as equal. For
 * example, (1, 2) sorts before (0, 3), and (1, 2.0005) compares equal to (1, 2).
 */
package com.prisalor.myroom;

import android.graphics.PointF;

import java.util.Comparator;

class CompPoints implements Comparator<PointF> {

    float eps = 0.001f;

    @Override
    public int compare(PointF p1, PointF p2) {
        if (p1.y - p2.y > eps)
            return 1;
        else if (p2.y - p1.y > eps)
            return -1;
        else {
            // p1.y==p2.y
            if (p1.x - p2.x > eps)
                return 1;
            else if (p2.x - p1.x > eps)
                return -1;
            else
                return 0;
        }
    }


}
