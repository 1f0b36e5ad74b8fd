/*
 * Draws a small top-down map of the house walls and the camera's heading over the 3D view. Init
 * copies every room's walls, finds their bounding box and picks a scale from three-eighths of the
 * display. It then converts the copies' endpoints into screen pixels once, in place. onDraw draws
 * those stored lines, and drawMap places a rotated arrow at the camera, converted with the same
 * bounds and scale. Init must run again after the house changes; setVisible does this and
 * toggleVisible does not.
 */
package com.prisalor.myroom.Viewer3D;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;

import com.prisalor.myroom.R;
import com.prisalor.myroom.WallLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class InteriorViewMap  extends View {

    Matrix matrix = new Matrix();
    double oldAngle = 0;
    Paint camPaint = new Paint();
    Paint edgePaint = new Paint();
    PointF startPoint = new PointF();
    PointF endPoint = new PointF();
    PointF camPoint = new PointF();
    PointF viewPoint = new PointF();
    Bitmap mapArrow;

    float m_scale = 1;
    float m_marginX;
    float m_marginY;
    /**
     * Start at the extremes so the first wall point read sets both bounds.
     */
    PointF m_minPoint = new PointF(Float.MAX_VALUE ,Float.MAX_VALUE);
    PointF m_maxPoint = new PointF(-Float.MAX_VALUE , -Float.MAX_VALUE);

    float[] camPos = new float[2];
    /**
     * Reassigned in drawMap to whatever array the camera returns.
     */
    float[] viewDir = new float[3];

    Paint doorPaint = new Paint();

    private PointF m_cameraPos = new PointF();
    GLExteriorActivity m_activity;
    MyApplication app;
	Vector<WallLocation> m_walls;
    private float m_screenWidth;
    private float m_screenHeight;

    public InteriorViewMap(final GLExteriorActivity context){
        super(context);
        m_activity = context;
        // Hidden until setVisible(true) or toggleVisible; onDraw returns early while hidden.
        setVisibility(INVISIBLE);
		edgePaint.setColor(Color.BLUE);
		edgePaint.setStrokeWidth(10);
		camPaint.setColor(Color.RED);
		camPaint.setStrokeWidth(50);

        app = MyApplication.getInstance();
		m_walls = new Vector<WallLocation>();
		Init();
		doorPaint.setColor(Color.WHITE);
		doorPaint.setStrokeWidth(4);
	}

	public void Init(){
		m_walls.clear();
		ArrayList<Room> rooms = app.getHouse().getRooms();
		if(rooms != null){
			// the bounds are those of the house as it is now
			m_minPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
			m_maxPoint.set(-Float.MAX_VALUE, -Float.MAX_VALUE);
			for (Room room:rooms) {
				ArrayList<WallLocation> walls = room.getWalls();
				for (WallLocation wl:walls) {
					// The conversion below rewrites the m_points of these new objects in place,
					// and onDraw reads them as pixels.
					WallLocation copy = new WallLocation(getContext(), wl);
					m_walls.add(copy);
				}
			}

			// calculate min max
			for (WallLocation wl:m_walls) {
				for(int i=0; i<2;i++){
                    m_minPoint.x = Math.min(m_minPoint.x , wl.m_points[i].x);
                    m_minPoint.y = Math.min(m_minPoint.y , wl.m_points[i].y);

                    m_maxPoint.x = Math.max(m_maxPoint.x , wl.m_points[i].x);
                    m_maxPoint.y = Math.max(m_maxPoint.y , wl.m_points[i].y);
                }
			}

			m_screenWidth = m_activity.getWindowManager().getDefaultDisplay().getWidth();
			m_screenHeight = m_activity.getWindowManager().getDefaultDisplay().getHeight();
            // The map area is three-eighths of the display each way: a 1600x960 display gives
            // 600x360, so the margins below are 48 and 28.8.
            m_screenHeight = (int) (3*m_screenHeight/8.);
            m_screenWidth = (int) (3*m_screenWidth/8.);

			m_marginX = 0.08f*m_screenWidth;
			m_marginY = 0.08f*m_screenHeight;

			float scaleX = m_screenWidth/(m_maxPoint.x - m_minPoint.x);
			float scaleY = m_screenHeight/(m_maxPoint.y - m_minPoint.y);
			// Fit the house to the smaller ratio, then halve it; a 10x5 house in 600x360 gives
			// min(60, 72) = 60, then 30 pixels per model unit.
			m_scale = Math.min(scaleX , scaleY);
            m_scale /= 2f;

			for (WallLocation wl:m_walls) {
				for(int i=0; i<2;i++){
					PointF point = wl.m_points[i];
					// Each endpoint is converted once here; a later Init rebuilds the list from
					// the house instead of converting the same points twice.
					modelToView(point);
				}
			}
		}
	}

	/**
	 * Converts a model point to screen pixels in place: shift by the minimum bound, scale, swap
	 * the axes, add the margins, then mirror x against the full display width so the map sits at
	 * the right edge. With scale 30, margins 48 and 28.8 and a 1600-wide display, offset (2, 1)
	 * becomes (60, 30), then (30, 60), then (78, 88.8), then x = 1522.
	 */
	private void modelToView(final PointF point){
		point.x-= m_minPoint.x;
		point.y-= m_minPoint.y;
		point.x*=m_scale;
		point.y*=m_scale;
		float x = point.x;
		point.x = point.y;
		point.y = x;
		point.x+= m_marginX;
		point.y+= m_marginY;
		point.x = m_activity.getWindowManager().getDefaultDisplay().getWidth() - point.x;
	}

	private void viewToModel(final PointF point){
		point.x-= m_marginX;
		point.y-= m_marginY;
		point.x/=m_scale;
		point.y/=m_scale;
		point.x+= m_minPoint.x;
		point.y+= m_minPoint.y;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(getVisibility() == INVISIBLE)
			return;
		for (WallLocation wl:m_walls) {
			startPoint.x = wl.m_points[0].x;
			startPoint.y = wl.m_points[0].y;
			endPoint.x = wl.m_points[1].x;
			endPoint.y = wl.m_points[1].y;

			canvas.drawLine(startPoint.x , startPoint.y, endPoint.x , endPoint.y, edgePaint);
		}
        // The arrow is drawn after the walls so it sits on top of them.
        drawMap(canvas);
	}

    public void clear() {
        // Leaves only the arrow to draw until the next Init.
        m_walls.clear();
    }

    private void drawMap(Canvas canvas) {
        {
            m_activity.get2DCameraPosition(camPos);
            camPoint.x = camPos[0];
            // The y from the activity is negated before it goes through modelToView with the
            // walls' bounds and scale.
            camPoint.y = -camPos[1];
            viewDir = app.getNavigator().getCamera().getViewDirection();
        }

        {
            Log.d("rotateViewIVM" , "" + Arrays.toString(viewDir));

            float dy = viewDir[0];
            float dx =  -viewDir[2];
            // Normalised so viewPoint lies 20 pixels ahead of the camera; if both components are
            // zero the length is zero and the results are NaN.
            float d1 = (float) Math.sqrt(dx*dx + dy*dy);
            dx = dx/d1;
            dy= dy/d1;

            modelToView(camPoint);
            viewPoint.x = camPoint.x + 20*dx;
            viewPoint.y = camPoint.y + 20*dy;

            // The arrow is decoded, scaled and recycled on every draw, so no bitmap is kept
            // between frames.
            mapArrow = BitmapFactory.decodeResource(getResources(), R.drawable.maparrowup);

            // Facing -z, viewDir (0, 0, -1) gives atan2(0, 1) = 0, so the arrow is turned 90
            // degrees.
            double angle = Math.toDegrees(Math.atan2(viewDir[0], -viewDir[2])) + 90;

            float maxSize = 50;
            // Fits the bitmap inside 50x50 and keeps its shape: 100x200 gives min(0.5, 0.25) =
            // 0.25, so 25x50.
            float scale = Math.min(maxSize / mapArrow.getWidth(), maxSize/mapArrow.getHeight());
            int w = Math.round(scale* mapArrow.getWidth());
            int h = Math.round(scale* mapArrow.getHeight());
            mapArrow = Bitmap.createScaledBitmap(mapArrow, w, h, false);

            matrix.reset();
            // Centre the bitmap on the origin so the rotation spins it about its middle, then move
            // that middle onto the camera point.
            matrix.postTranslate(-mapArrow.getWidth()/2, -mapArrow.getHeight()/2);
            matrix.postRotate((float)angle);
            matrix.postTranslate(camPoint.x, camPoint.y);
            canvas.drawBitmap(mapArrow, matrix, null);
            mapArrow.recycle();
        }

    }

    public void setVisible(boolean isVisible){
        if (isVisible)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.INVISIBLE);
        // Rebuilds the walls from the current house each time visibility is set.
        Init();
        invalidate();
    }

    public boolean isVisible(){
        return (getVisibility() == View.VISIBLE);
    }

    public void toggleVisible(){
        // Unlike setVisible, this keeps the walls from the last Init.
        if (getVisibility() == View.VISIBLE)
            setVisibility(View.INVISIBLE);
        else
            setVisibility(View.VISIBLE);
        invalidate();
    }
}
