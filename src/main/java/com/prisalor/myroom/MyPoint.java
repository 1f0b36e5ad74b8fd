/*
 * A PointF whose equals treats points within 0.001 on both axes as equal, casting any argument to
 * PointF.
 */
package com.prisalor.myroom;

import android.graphics.PointF;

class MyPoint extends PointF{
		public MyPoint(float x, float y){
			super(x,y);
		}
		public MyPoint(PointF p){
			super(p.x, p.y);
		}

		@Override 
		public boolean equals(Object o){
			final float eps = 0.001f;
			PointF p = (PointF) o;
			return( ((Math.abs(this.x - p.x)<eps) &&(Math.abs(this.y - p.y)<eps)));
		}
}
