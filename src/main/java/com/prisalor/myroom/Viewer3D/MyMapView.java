/*
 * Draws a top-down mini map over the GL view: walls as blue lines, doors as short white ticks and
 * the walker as a red dot with a heading line. Init copies the application's walls once, when the
 * view is built, and turns the copies into screen coordinates. Walls changed after that are not
 * shown. modelToView and viewToModel undo each other: offset by the minimum point, uniform scale,
 * x/y swap and margin. Drawing and taps do nothing while the visibility flag is false.
 */
package com.prisalor.myroom.Viewer3D;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.prisalor.myroom.WallLocation;

import java.util.Vector;

public class MyMapView extends View {
	Paint camPaint = new Paint();
	Paint edgePaint = new Paint();
	PointF startPoint = new PointF();
	PointF endPoint = new PointF();
	PointF camPoint = new PointF();
	PointF viewPoint = new PointF();
	float m_marginX;
	float m_marginY;
	float m_scale = 1.0f;
	/**
	 * Bounds start at the extremes, so the first wall point replaces them.
	 */
	PointF m_minPoint = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
	PointF m_maxPoint = new PointF(-Float.MAX_VALUE, -Float.MAX_VALUE);
	float[] camPos = new float[2];
	float[] viewDir = new float[2];
	boolean m_visible = false;
	Paint doorPaint = new Paint();

	private float m_screenWidth;
	private float m_screenHeight;
	
	private PointF m_cameraPos = new PointF();
	GLInteriorActivity m_activity;
	MyApplication app;
	
    Vector<WallLocation> m_walls;
    
	public MyMapView(GLInteriorActivity context) {
		super(context);
		m_activity = context;
		edgePaint.setColor(Color.BLUE);
		edgePaint.setStrokeWidth(4.0f);
		camPaint.setColor(Color.RED);
		
		app = MyApplication.getInstance();
		m_walls = new Vector<WallLocation>();
		
		Init();
		
		doorPaint.setColor(Color.WHITE);
		doorPaint.setStrokeWidth(4.0f);
	}
	
	private void Init() {
		m_walls.clear();
		int nWalls = app.getNumWalls();
		for (int i = 0; i < nWalls; i++) {
			WallLocation wl = app.getWallLocationAt(i);
			// Copies are changed in place by modelToView, so the application's own walls stay in
			// model units.
			WallLocation copy = new WallLocation(wl);
			m_walls.add(copy);
		}
		for (int i = 0; i < nWalls; i++) {
			WallLocation wl = m_walls.get(i);
			for (int j = 0; j < 2; j++) {
				m_minPoint.x = Math.min(m_minPoint.x, wl.m_points[j].x);
				m_minPoint.y = Math.min(m_minPoint.y, wl.m_points[j].y);
				m_maxPoint.x = Math.max(m_maxPoint.x, wl.m_points[j].x);
				m_maxPoint.y = Math.max(m_maxPoint.y, wl.m_points[j].y);
			}
		}
		m_screenWidth = m_activity.getWindowManager().getDefaultDisplay().getWidth();
		m_screenHeight = m_activity.getWindowManager().getDefaultDisplay().getHeight();
		m_marginX = m_screenWidth * 0.08f;
		m_marginY = m_screenHeight * 0.08f;
		// The model is fitted to half the screen. Example: on 1280×720 with walls spanning 10 by 6
		// units, scaleX = 64 and scaleY = 60, so m_scale = 60. The margins are 102.4 and 57.6.
		float scaleX = m_screenWidth * 0.5f / (m_maxPoint.x - m_minPoint.x);
		float scaleY = m_screenHeight * 0.5f / (m_maxPoint.y - m_minPoint.y);
		m_scale = Math.min(scaleX, scaleY);
		for (int i = 0; i < nWalls; i++) {
			WallLocation wl = m_walls.get(i);
			for (int j = 0; j < 2; j++) {
				PointF point = wl.m_points[j];
				modelToView(point);
			}
		}
	}

	/**
	 * With min (0,0), scale 60 and margins (102.4, 57.6): model (2,5) becomes (120,300), then
	 * (300,120) after the swap, then (402.4, 177.6) on screen.
	 */
	private void modelToView(PointF point) {
		point.x -= m_minPoint.x;
		point.y -= m_minPoint.y;
		point.x *= m_scale;
		point.y *= m_scale;
		float x = point.x;
		point.x = point.y;
		point.y = x;
		point.x += m_marginX;
		point.y += m_marginY;
	}

	/**
	 * The same steps as modelToView in reverse order, with division in place of multiplication.
	 */
	private void viewToModel(PointF point) {
		point.x -= m_marginX;
		point.y -= m_marginY;
		float x = point.x;
		point.x = point.y;
		point.y = x;
		point.x /= m_scale;
		point.y /= m_scale;
		point.x += m_minPoint.x;
		point.y += m_minPoint.y;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_visible) {
			int nWalls = m_walls.size();
			for (int i = 0; i < nWalls; i++) {
				WallLocation wl = m_walls.get(i);
				startPoint.x = wl.m_points[0].x;
				startPoint.y = wl.m_points[0].y;
				endPoint.x = wl.m_points[1].x;
				endPoint.y = wl.m_points[1].y;
				canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, edgePaint);
				if(wl.getDoor().size() > 0){
					drawDoors(canvas, wl);
				}
			}
			drawMap(canvas);
		}
	}

    private void drawMap(Canvas canvas) {
        m_activity.get2DCameraPosition(camPos);
        camPoint.x = camPos[0];
        camPoint.y = camPos[1];
        m_activity.get2DCameraViewDir(viewDir);
        // The components are swapped to follow the x/y swap in modelToView, then scaled to unit
        // length. The arrow is always 20 pixels long.
        float dx = viewDir[1];
        float dy = viewDir[0];
        float d = FloatMath.sqrt(dx * dx + dy * dy);
        dx /= d;
        dy /= d;
        modelToView(camPoint);
        float drawDist = 20.0f;
        viewPoint.x = camPoint.x + drawDist * dx; 
        viewPoint.y = camPoint.y + drawDist * dy;
        canvas.drawCircle(camPoint.x, camPoint.y, 4.0f, camPaint);
        canvas.drawLine(camPoint.x, camPoint.y, viewPoint.x, viewPoint.y, camPaint);
    }

	private void drawDoors(Canvas canvas, WallLocation wl) {
		Vector<PointF> doors = wl.getDoor();
		PointF center = new PointF();
		PointF left = new PointF();
		PointF right = new PointF();
		float Dx, Dy, L;
		for (int i = 0; i < doors.size(); i++) {
			PointF point = doors.get(i);
			center.x = point.x;
			center.y = point.y;
			modelToView(center);
			PointF p1 = wl.m_points[0];
			PointF p2 = wl.m_points[1];
			// The wall endpoints are already in screen coordinates, so the tick runs 5 pixels each
			// way along the wall on screen.
			Dx = p2.x - p1.x;
			Dy = p2.y - p1.y;
			L = FloatMath.sqrt(Dx * Dx + Dy * Dy);
			Dx /= L;
			Dy /= L;
			float l = 5.0f;
			left.x = center.x - l * Dx;
			left.y = center.y - l * Dy;
			right.x = center.x + l * Dx;
			right.y = center.y + l * Dy;
			canvas.drawLine(left.x, left.y, right.x, right.y, doorPaint);
		}
	}

	public void setVisible(boolean isVisible) {
		m_visible = isVisible;
        invalidate();
	}
	
	public boolean isVisible() {
		return m_visible;
	}
	
	public void toggleVisible() {
		m_visible = !m_visible;
        invalidate();
		m_activity.setMapCheckBox(m_visible);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (m_visible) {
				PointF pos = new PointF(event.getX(), event.getY());
				// The tap is turned back into model units and checked against the model's bounding
				// box. Taps outside the box, or while the map is hidden, return false, which lets
				// the touch go to the views beneath.
				viewToModel(pos);
				MyApplication myApp = MyApplication.getInstance();
				RectF boundBox = myApp.calcBoundingBox();
				if (boundBox != null && boundBox.contains(pos.x, pos.y)) {
					float[] cameraPos = new float[2];
					cameraPos[0] = pos.x;
					cameraPos[1] = pos.y;
					m_activity.set2DCameraPosition(cameraPos);
					this.invalidate();
					result = true;
				}
			}
			break;
		} // switch
		
		return result;
	}
}
