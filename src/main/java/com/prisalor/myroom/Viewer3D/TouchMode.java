/*
 * Plain int constants naming touch-interaction modes, with distinct values from 0 (none) to 10;
 * since they are ints, other values aren't rejected.
 */
package com.prisalor.myroom.Viewer3D;

class TouchMode {
	public static final int NONE = 0;
	public static final int ZOOM = 1;
	public static final int ROTATE = 2;
	public static final int PAN_OBJ = 3;
	public static final int PAN_SCENE = 4;
	public static final int MOVE_OBJECT = 5;
	public static final int PAINT_WALL = 6;
	public static final int TOUCH_MODE_RESIZE_ROOM = 7;
	public static final int MOVE_ROOM = 8;
	public static final int EDIT_HOUSE = 9;
	public static final int MOVE_CAMERA = 10;
	
}
