package com.prisalor.myroom.Viewer3D;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Calls GLView.onSelect on each confirmed single tap, which is not part of a double tap.
 */
class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
	static final String TAG = "MyRoom";
	GLView m_parent;
	
	public MyGestureListener(GLView parent){
		m_parent = parent;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		m_parent.onSelect();
		return true; // indicate event was handled
	}

}
