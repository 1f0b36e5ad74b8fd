/*
 * Undo entry holding the rubber-band line, vertex list, anchor and floating vertex to restore for
 * the given subject.
 */
package com.prisalor.myroom;

import android.graphics.PointF;
import android.util.Pair;

import java.util.Vector;

public class RubberBandUndo extends Undo
{
	// previous state
    public Pair<PointF, PointF> mRubberLine = null;
    public Vector<PointF> mVertices = new Vector<PointF>();
    public PointF m_anchor; 
    public PointF m_floatingVertex;

    /**
     * Stores the given objects by reference, not as copies, so later edits to that vector or those
     * points also change this entry.
     */
    public RubberBandUndo(Pair<PointF, PointF> rubberLine, Vector<PointF> vertices, PointF anchor,
    		PointF floatingVertex, IUndo subject)
	{
    	super(subject);
		this.mRubberLine = rubberLine;
	    this.mVertices = vertices;
	    m_anchor = anchor;
	    m_floatingVertex = floatingVertex;
    }
}
