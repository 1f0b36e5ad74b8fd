/*
 * Stores two points, an int state and an IntersectingLines reference; the constructor copies each
 * point's coordinates into new PointF objects, so a null point becomes (0, 0).
 */
package com.prisalor.myroom.Viewer3D;

import android.graphics.PointF;

public class Vertex {

    public PointF me;
    public PointF partner;
    public int state;
    public IntersectingLines intersect;

    public Vertex(PointF in_me, PointF in_partner, int in_state,  IntersectingLines intrs) {
        me = new PointF();
        partner = new PointF();
        if(in_me != null){
            me.x = in_me.x;
            me.y = in_me.y;
        }
        if(in_partner != null){
            partner.x = in_partner.x;
            partner.y = in_partner.y;
        }
        state = in_state;
        intersect = intrs;
    }
}
