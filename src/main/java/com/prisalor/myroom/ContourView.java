/*
 * Draws the shared contour as a cyan polyline with blue dots at the vertices, scaled to fit the
 * view. The constructor copies the points with x and y swapped and records their bounding box.
 * onSizeChanged turns that box and the view size into one uniform scale. onDraw maps each point
 * through that scale and the margins. The scale is 0 until the first size change, so any drawing
 * before then would put every point on one spot.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;

import com.prisalor.myroom.Viewer3D.MyApplication;

import java.util.Vector;

public class ContourView extends View {
	static final String TAG = "MyRoom";
	Vector<PointF> mContour = new Vector<PointF>();
	float mScale = 0;
	Paint mCyanPaint = new Paint();
	Paint mBluePaint = new Paint();
	float marginX = 80;
	float marginY = 80;
	int mWidth;
	int mHeight;
	float minX;
	float minY;
	float maxX;
	float maxY;

	float startX, startY;
	float stopX, stopY;
	float r = 8;

	public ContourView(Context context) {
		super(context);

		MyApplication myApp = MyApplication.getInstance();

		// Copy contour with x and y swapped
		for (int i = 0; i < myApp.mContour.size(); i++) {
			PointF p = myApp.mContour.get(i);
			Log.d(TAG, "ContourView: [" + p.x + ", " + p.y + "]");
			mContour.add(new PointF(p.y, p.x));
		}

		// find bounded
		minY = Float.MAX_VALUE;
		minX = Float.MAX_VALUE;
		maxY = -Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE;
		for (int i = 0; i < mContour.size(); i++) {
			PointF p = mContour.get(i);
			if (p.x < minX)
				minX = p.x;
			if (p.y < minY)
				minY = p.y;
			if (p.x > maxX)
				maxX = p.x;
			if (p.y > maxY)
				maxY = p.y;
		}

		mCyanPaint.setColor(Color.CYAN);
		mCyanPaint.setStrokeWidth(4);

		mBluePaint.setColor(Color.BLUE);
		mBluePaint.setStrokeWidth(4);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;

		// calc scale
		float scaleX = (w - marginX * 2) / (maxX - minX);
		// Only one vertical margin is subtracted; onDraw later shifts everything up by 50. Taking
		// the smaller scale keeps the aspect ratio, e.g. a 1000x800 view over a 10x5 box gives
		// min(840/10, 720/5) = min(84, 144) = 84 pixels per unit.
		float scaleY = (h - marginY) / (maxY - minY);
		mScale = Math.min(scaleX, scaleY);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mContour.isEmpty()) {
			PointF p = mContour.get(0);
			startX = (p.x - minX) * mScale + marginX;
			// With marginY 80 minus 50, the smallest y lands 30 pixels from the top.
			startY = (p.y - minY) * mScale + marginY - 50;
		}
		// Drawing happens per segment, so a contour with a single point draws nothing. The outline
		// closes only if the last point repeats the first.
		for (int i = 1; i < mContour.size(); i++) {
			PointF p = mContour.get(i);
			stopX = (p.x - minX) * mScale + marginX;
			stopY = (p.y - minY) * mScale + marginY - 50;
			canvas.drawLine(startX, startY, stopX, stopY, mCyanPaint);
			canvas.drawCircle(startX, startY, r, mBluePaint);
			canvas.drawCircle(stopX, stopY, r, mBluePaint);
			// Each segment starts where the previous one ended.
			startX = stopX;
			startY = stopY;
		}
	}
}
