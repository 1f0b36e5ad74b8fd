/*
 * Tracks the polygon a user draws on the plan by touch: a press sets an anchor vertex, a drag
 * shows a rubber line to a floating vertex once it is more than 0.1 model units from the anchor,
 * and a release turns that line into an edge on the plan view. Points are kept in model
 * coordinates and converted to view coordinates only for drawing and for edge creation. Vertices
 * are collected so that a release near the first vertex snaps to it, closes the polygon and resets
 * the state. The drawing state is static, so every instance shares it, and undo snapshots of it go
 * to the plan view's undo buffer.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.FloatMath;
import android.util.Pair;
import android.view.MotionEvent;

import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.util.Utils;

import java.util.Vector;

public class RubberBandPainter implements IUndo {
	private final String TAG = "MyRoom";

	private Paint mLinePaint = new Paint();
	private Paint mVertexPaint = new Paint();
	private Paint mHighlightVertexPaint = new Paint();
	
	private Context mContext;
	private PlanView mPlanView;
	private MyApplication app;
	
	static PointF m_anchor;        // model coords 
	static PointF m_floatingVertex; // model coords
	private static Pair<PointF,PointF> mRubberLine; 
	/**
	 * Polygon vertices in model coordinates; entry 0 is the polygon start that isPolygonClosed and
	 * getFirstVertex compare against.
	 */
	private static Vector<PointF> mVertices = new Vector<PointF>();
		
	public RubberBandPainter(Context hostContext, PlanView planView, float strokeWidth) {
		mContext = hostContext;
		app = MyApplication.getInstance();
		mPlanView = planView;
		mLinePaint.setColor(0xff808080);
		mLinePaint.setStrokeWidth(strokeWidth);
		MaskFilter emboss = new EmbossMaskFilter(new float [] {1, 1, 1}, 0.4f, 6, 3.5f);
        mLinePaint.setMaskFilter(emboss);
        mLinePaint.setAntiAlias(true);

		mVertexPaint.setColor(0xffff0000);
		mVertexPaint.setAntiAlias(true);
  
		mHighlightVertexPaint.setColor(0xffff00ff);
		mHighlightVertexPaint.setAntiAlias(true);
	}
  
	/**
	 * Scratch view-coordinate points that draw overwrites on each call.
	 */
	PointF start, stop;

	// interpret action for new edge creation
	// view coords
	public void onTouch(MotionEvent event, PointF viewPt) {
		// Converted once here, so every point stored below is in model coordinates.
		PointF  modelPt = mPlanView.viewToModel(viewPt);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			m_anchor = null;
			m_anchor = new PointF(modelPt.x, modelPt.y);
			m_floatingVertex = null;

			// A copy is stored, so the list entry is a separate object from m_anchor.
			mVertices.add (new PointF (m_anchor.x, m_anchor.y));
			mPlanView.onCreateAnchor(m_anchor); // notify plan view of newly created anchor - we can now add a wall
			break;
		case MotionEvent.ACTION_UP:
			// Only a drag that reached the minimum length leaves a floating vertex; a plain tap
			// creates no edge and keeps the anchor.
			if(m_floatingVertex!=null) {
				m_floatingVertex.x = modelPt.x;
				m_floatingVertex.y = modelPt.y;

				mVertices.add (new PointF (m_floatingVertex.x, m_floatingVertex.y));
				// May overwrite m_floatingVertex with the first vertex, so v2 below uses the
				// snapped point when closing.
				boolean isClose = isPolygonClosed(); 

				// createEdge takes view coordinates, so both model points are converted back.
				PointF v1 = mPlanView.modelToView (new PointF (m_anchor.x, m_anchor.y));
				PointF v2 = mPlanView.modelToView (new PointF (m_floatingVertex.x, m_floatingVertex.y));				
				mPlanView.createEdge(mContext, v1, v2, isClose);

				if(isClose) {
					reset ();
				}
				// Cleared so draw no longer marks this anchor until the next press sets one.
				m_anchor=null;
			}

			mRubberLine = null;
			m_floatingVertex = null;
			break;

		case MotionEvent.ACTION_MOVE:
			m_floatingVertex = null;
			m_floatingVertex = new PointF(modelPt.x, modelPt.y);

			// Example: anchor (0,0), finger at (0.05,0.05) gives d ≈ 0.07, so no rubber line is
			// made and the floating vertex is dropped, which also stops the release from creating
			// an edge.
			float d = Utils.getDistance (m_anchor, m_floatingVertex); // Model coord
			if(d > 0.1) { // 0.1m is min length of wall
				createRubberLine(m_anchor, m_floatingVertex);
			} else {
				m_floatingVertex = null;
			}
			break;
		}
	}

	// store the rubber line between anchor and floating vertex and notify the plan view
	private void createRubberLine(PointF anchor, PointF floatingVertex) {
		// The pair holds the point objects themselves, so it shows later in-place changes to them.
		mRubberLine = Pair.create(anchor, floatingVertex);
		mPlanView.onCreateRubberLine (anchor, floatingVertex);
	}

	// draw using view coords
	public void draw(Canvas canvas) {
		// Endpoints are converted to view coordinates on every draw; circles use a radius of 8
		// view pixels.
		if (mRubberLine != null) {
			start = mPlanView.modelToView(mRubberLine.first);
			stop = mPlanView.modelToView(mRubberLine.second);
      
			canvas.drawLine(start.x, start.y, stop.x, stop.y, mLinePaint);
			canvas.drawCircle (start.x, start.y, 8, mVertexPaint);
			canvas.drawCircle (stop.x, stop.y, 8, mVertexPaint);
		}

		if (m_anchor != null) {
			start = mPlanView.modelToView(m_anchor);
			canvas.drawCircle (start.x, start.y, 8, mVertexPaint);
		}
	}
	/**
	 * Clears all drawing state, including the vertex list, then tells the plan view the polygon is
	 * finished.
	 */
	public void reset() {
		m_anchor = null;
		m_floatingVertex = null;
		mRubberLine = null;
		mVertices.clear();

		mPlanView.onClosePolygon ();
	}
	/**
	 * Requires m_floatingVertex to be non-null. Closes when it lies closer than 0.1 to the first
	 * vertex and snaps it there: first (0,0), floating (0.03,0.04) gives d = 0.05, so it closes
	 * and becomes (0,0); floating (0.06,0.08) gives d = 0.1, which does not close.
	 */
	public boolean isPolygonClosed() {
		float d;    // distance model to vertex coords
		float dVertex = 0.1f;
		boolean isClose = false;

		if(!mVertices.isEmpty()) {
			PointF firstVertex = mVertices.get (0);				
			// Close Polygon ?
			d = FloatMath.sqrt( (mVertices.get (0).x - m_floatingVertex.x)*(mVertices.get (0).x - m_floatingVertex.x) + (mVertices.get (0).y - m_floatingVertex.y)*(mVertices.get (0).y - m_floatingVertex.y) );
			if (d < dVertex ) {
				m_floatingVertex.x = firstVertex.x;
				m_floatingVertex.y = firstVertex.y;
				isClose = true;
			}
		}
		return isClose;
	}
	public PointF getFirstVertex() {
		PointF firstVertex = null;
		if(!mVertices.isEmpty()) {
			firstVertex = mVertices.get (0);				
		}
		return firstVertex;
	}			
	// restart the vertex list from the given anchor, without a rubber line
	public void setAnchor (PointF v) {
		mRubberLine = null;

		mVertices.clear ();
		m_anchor = new PointF(v.x, v.y);
		mVertices.add (new PointF (m_anchor.x, m_anchor.y));
	}

	public PointF getAnchor() {
		return m_anchor;
	}
			
	/**
	 * Ignored without an anchor; otherwise reuses the floating vertex object and rebuilds the
	 * rubber line.
	 */
	public void setVertex (PointF v) {
		if(m_anchor != null) {
			if(m_floatingVertex == null) {
				m_floatingVertex = new PointF ();
			}
			m_floatingVertex.x = v.x;
			m_floatingVertex.y = v.y;
			
			createRubberLine (m_anchor, m_floatingVertex);
		}
	}
//----------------- UNDO --------------------------
	public void putUndo() {
		RubberBandUndo myUndo;
		// The snapshot receives the current references; UndoExecute assigns them back, replacing
		// the vertex list object itself.
		myUndo = new RubberBandUndo (mRubberLine, mVertices, m_anchor, m_floatingVertex , this);

		mPlanView.m_undoBuffer.Put (myUndo);
		mPlanView.m_context.setEnableUndoBtn(true);
	}
	@Override
	public void UndoExecute (Undo obj) {
		RubberBandUndo myUndo = (RubberBandUndo) obj;

		mRubberLine = myUndo.mRubberLine;
		mVertices = myUndo.mVertices;
		m_floatingVertex = myUndo.m_floatingVertex;
		m_anchor = myUndo.m_anchor;
	}

	public Pair<PointF, PointF> getRubberLine() {
		return mRubberLine;
	}
}
