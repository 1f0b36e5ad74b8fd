/*
 * Holds two endpoints, stored by reference, and draws the segment between them with a given paint.
 */
package com.prisalor.myroom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

class Line {
    PointF[] pt = new PointF[2];
    
    public Line(PointF pt1, PointF pt2){
    	pt[0] = pt1;
    	pt[1] = pt2;
    }
    
    public void Draw(Canvas canvas, Paint linePaint){
    	canvas.drawLine(pt[0].x, pt[0].y, pt[1].x, pt[1].y, linePaint);
    }
}
