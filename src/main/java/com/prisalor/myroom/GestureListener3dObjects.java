/*
 * Forwards confirmed single taps, with their view coordinates, to PlanView.onSingleTap and marks
 * them handled; confirmation comes once a double tap is ruled out.
 */
package com.prisalor.myroom;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener3dObjects extends
		GestureDetector.SimpleOnGestureListener {

	static final String TAG = "MyRoom";
	PlanView m_planView;

	// constructor of class
	public GestureListener3dObjects(PlanView planView) {
		m_planView = planView;

	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		Log.d("Touch", "onSingleTapConfirmed");
		m_planView.onSingleTap(e.getX(), e.getY());
		return true;
	}
}
