package com.prisalor.myroom.Viewer3D;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Passes each confirmed single tap, which is not part of a double tap, to GLView.onSelect as {x,
 * y} in view pixels.
 */
class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
	static final String TAG = "MyRoom";
	GLView m_parent;
	
	public MyGestureListener(GLView parent){
		m_parent = parent;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		float[] tap = new float[2];
		tap[0] = e.getX();
		tap[1] = e.getY();
		m_parent.onSelect();
		return true; // indicate event was handled
	}

}
