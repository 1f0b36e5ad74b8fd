/*
 * Draws a square grid over a PlanView canvas and snaps points to its nodes. Draw recomputes the
 * cell size from the view's scale, the grid's own scale and the unit setting. It then draws lines
 * through grid coordinates mapped with gridToView, and extends them across the rest of the canvas
 * using the cell size times the view's zoom as a screen step. HitTest, alignX, alignY and
 * GetNumOfCols divide by the stored cell size, so they rely on Draw having run once; until then
 * the size is 0.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

public class MyGrid {
	PointF start = new PointF();
	PointF stop = new PointF();
	private float m_scale = 1.0f;
	private float m_cellSize;
	Paint paint = new Paint();  
	PlanView m_planRoomView;
	Context m_context;
	public MyGrid(Context context, PlanView planRoomView) {
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		m_planRoomView = planRoomView;
		m_context = context;
	}
	public void setScale(float scale)
	{
		m_scale = scale;
	}
	public float getScale()
	{
		return (m_scale);
	}
	public float getCellSize()
	{
		return (m_cellSize);
	}
	public void Draw(Canvas canvas) {
		float stopX = canvas.getWidth();
		float stopY = canvas.getHeight();
		// Cell size comes from the view's scale times the grid scale. In feet it is multiplied by
		// 0.3048, so a view scale of 100 and a grid scale of 1 give 30.48.
		m_cellSize = m_planRoomView.getScale() * m_scale;
		if (Settings.getUnits(m_context).equals("feet"))
			m_cellSize = m_cellSize * Settings.METERS_PER_FEET;
		float x = 0;
		while(x<stopX){
			start.x = x;
			start.y = 0;
			stop.x = x;
			stop.y = stopY;
			m_planRoomView.gridToView(start);
			m_planRoomView.gridToView(stop);
			canvas.drawLine(start.x, start.y, stop.x, stop.y, paint);
			x = x+m_cellSize;
		}
		
		// After the loop, start holds the screen position of the last line drawn, where the
		// pixel-step pass resumes.
		float endX =  start.x;
		
		
		
		// One cell measured in screen pixels; the first pass steps in grid units, the later passes
		// in pixels.
		float step = m_cellSize*m_planRoomView.getZoom();
		
		x = endX+step;
		
		while(x<stopX){
			canvas.drawLine(x, 0, x, stopY, paint);
			x=x+step;
		}
		
		start.x = 0;
		start.y = 0;
		m_planRoomView.gridToView(start);
		float startX =  start.x;
		
		// Lines left of the grid origin are filled in by stepping back from its screen position
		// until x drops below 0.
		x = startX - step;
		while(x>=0){
			canvas.drawLine(x, 0, x, stopY, paint);
			x = x - step;
		}

		float y = 0;
		while(y<stopY){
			start.x = 0;
			start.y = y;
			stop.x = stopX;
			stop.y = y;
			m_planRoomView.gridToView(start);
			m_planRoomView.gridToView(stop);
			canvas.drawLine(start.x, start.y, stop.x, stop.y, paint);
			y = y+m_cellSize;
		}
		float endY =  start.y;
		
		
		
		
		y = endY+step;
		
		while(y<stopY){
			canvas.drawLine(0, y, stopX, y, paint);
			y=y+step;
		}
		
		start.x = 0;
		start.y = 0;
		m_planRoomView.gridToView(start);
		float startY =  start.y;
		
		y = startY - step;
		while(y>=0){
			canvas.drawLine(0, y, stopX, y, paint);
			y = y - step;
		}
		
		// vertical lines above and below the grid region
		 x = startX ;
			while(x<endX+step){
				canvas.drawLine(x, 0, x, startY, paint);
				x = x+step;
			}
			
			x = startX ;
			while(x<endX+step){
				canvas.drawLine(x, endY, x, stopY, paint);
				x = x+step;
			}
		
	}
	
	public void HitTest(PointF pt, int[] cellPt)
	{
		PointF pout = m_planRoomView.viewToGrid(pt);
		pout.x=pout.x/m_cellSize;
		pout.y=pout.y/m_cellSize;

		// Rounding snaps to the nearest node: 2.6 cells gives column 3, while 2.4 gives column 2.
		int col = Math.round(pout.x);
		int row = Math.round(pout.y);

		pout.x=col*m_cellSize;
		pout.y=row*m_cellSize;
		
		m_planRoomView.gridToView(pout);
		pt.x = pout.x;
		pt.y = pout.y;
		
		// Row goes in slot 0 and column in slot 1, the reverse of x before y.
		cellPt[0] = row;
		cellPt[1] = col;
		

	}

	public void alignX(PointF pt)
	{
		PointF pout = m_planRoomView.viewToGrid(pt);
		pout.x=pout.x/m_cellSize;
		int col = Math.round(pout.x);
		pout.x=col*m_cellSize;
		m_planRoomView.gridToView(pout);
		pt.x = pout.x;
		pt.y = pout.y;
	}
	public void alignY(PointF pt)
	{
		PointF pout = m_planRoomView.viewToGrid(pt);
		pout.y=pout.y/m_cellSize;
		int row = Math.round(pout.y);
		pout.y=row*m_cellSize;
		m_planRoomView.gridToView(pout);
		pt.x = pout.x;
		pt.y = pout.y;
	}
	
	/**
	 * Lengths in grid units round to whole cells; for example, 100 with a 30.48 cell gives 3.28,
	 * which rounds to 3.
	 */
	public void GetNumOfCols(float Lx, float Ly, int[] colsRows){
		colsRows[0] = Math.round(Lx/m_cellSize);
		colsRows[1] = Math.round(Ly/m_cellSize);
	}

}
