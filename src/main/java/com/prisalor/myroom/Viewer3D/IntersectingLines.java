/*
 * Holds two sweep-line segments, each given by an endpoint event, and the point where they cross.
 */
package com.prisalor.myroom.Viewer3D;

import android.graphics.PointF;

public class IntersectingLines {
	public Vertex line1,line2;
	public PointF intersectionP;

	public IntersectingLines(Vertex line1c,Vertex line2c,PointF intersectionPc) {
		
        this.line1 = line1c;
        this.line2 = line2c;
        this.intersectionP = intersectionPc;
	}  
}
