/*
 * Renders the house through GLRenderer on an OpenGL ES 2.0 surface and turns touches into camera
 * moves and house edits. Each event enters onTouchEvent under the renderer's lock. There the
 * renderer receives the finger position and yields a pick ray. The event then goes to the
 * GestureDetector callbacks in MyGestureListener and to the ScaleGestureDetector, which set
 * mTouchMode and the house's intersected and selected room, wall and object IDs. onMoveAction
 * reads mTouchMode and the build mode to rotate or move the camera, drag an object, or run
 * editHouse. actionUp ends the touch: it finishes wall painting or wall moves, sticks rooms,
 * records undo and clears the mode and intersection. The wall-dimension labels and the map scale
 * label are refreshed from the same handlers.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalor.myroom.CanvasActivity;
import com.prisalor.myroom.Contour;
import com.prisalor.myroom.ExternalObject;
import com.prisalor.myroom.R;
import com.prisalor.myroom.RoomDistanceComparator;
import com.prisalor.myroom.Settings;
import com.prisalor.myroom.Viewer3D.Constants.BUILD_MODE;
import com.prisalor.myroom.Viewer3D.Constants.CameraMode;
import com.prisalor.myroom.Viewer3D.Constants.DesignMode;
import com.prisalor.myroom.Viewer3D.Constants.EDIT_MODE;
import com.prisalor.myroom.WallLocation;
import com.prisalor.myroom.WallLocation.VertexInfo;
import com.prisalor.myroom.WallLocation.WallIDInfo;
import com.prisalor.myroom.util.Utils;
import com.prisalor.objloader.Number3d;
import com.prisalor.utils.Scene;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Vector;

/**
 * The OnTouchListener and OnLongClickListener methods below both return false, so the real touch
 * handling happens in the onTouchEvent override.
 */
public class GLView extends GLSurfaceView implements View.OnTouchListener, View.OnLongClickListener {

	/**
	 * paintWallDrag always passes vertex 1, the end point, to dragVertex; vertex 0 stays where
	 * paintNewWallStart snapped it, and paintNewWallStart also hands vertex 1 to mapLines as the
	 * excluded vertex.
	 */
	private static final int MOVING_VERTEX_IN_PAINT_WALL = 1;
	private static final String TAG = GLView.class.getSimpleName();

	InteriorViewMap map;
	// limit line used when resizing
	private float limitLinex1, limitLinex2, limitLinez1, limitLinez2;
	
	/**
	 * Set true by onMoveAction and by the quick-move path in onTouchEvent, reset in actionUp.
	 * editHouse in MOVE_ROOM mode relies on it being false on the first move of a drag so
	 * startMoveRoom runs once before moveRoom, and updateParallelWallScale hides the other axis's
	 * label only while it is false.
	 */
	private boolean isScrollStarted = false;
	/**
	 * Set by onDoubleTap and cleared in actionUp; while set, onDown skips all selection, add and
	 * edit handling and only hides the zoom-in button.
	 */
	private boolean isDoubleTap = false;
	/**
	 * Ground-plane finger position (x and z) from the renderer; onDown copies current into
	 * previous so a drag starts with zero difference, and onTouchEvent copies it again after each
	 * event.
	 */
	private float previousX3D = 0;
	private float previousZ3D = 0;
	/**
	 * Refreshed from the renderer in onDown and onMoveAction; moveWallInsideRoom measures the
	 * finger's travel as these values minus previousProximated.
	 */
	private float currentX3D = 0;
	private float currentZ3D = 0;
	/**
	 * Reused on every PAN_OBJ move to hand the previous and current screen points to the
	 * renderer's PanObject.
	 */
	private PointF startPanObjects = new PointF();
	private PointF stopPanObject = new PointF();
	/**
	 * Screen anchor for MOVE_CAMERA and PAN_SCENE. It is set when a second finger goes down and in
	 * onDown in top view, and moved to the current point after each applied move, so every camera
	 * step uses only the distance since the last step.
	 */
	private PointF m_startPanScene = new PointF();
	/**
	 * Screen coordinates in pixels: current comes from the event, previous is copied at the end of
	 * onTouchEvent, and onMoveAction turns their difference into rotation and object pans.
	 */
	private float previousX, previousY, currentX, currentY;

	float newDist;
	float oldDist;
	/**
	 * Per-move screen difference written by onMoveAction and passed to the navigator's rotate in
	 * ROTATE mode.
	 */
	float deltaX = 0;
	float deltaY = 0;
	float deltaX3D = 0;
	float deltaY3D = 0;
	/**
	 * Pick ray for the current event, refreshed in onTouchEvent before the gesture detectors run,
	 * so onDown's wall and object picking use this event's finger position.
	 */
	private Ray ray;
	/**
	 * Raised by setWallIntersection when two or more top planes lie within the pick radius and
	 * zooming would help; toggleShowZoomIn reads it once, clears it and shows the zoom-in button.
	 */
	private boolean showZoomInFlag;
	private PointF startTouch;
	/**
	 * Hole index found in identifyBuildModeByUserTouchOnWall when a hole is touched; moveHole uses
	 * it on every following move of the same touch.
	 */
	private int intersectedHole;
	/**
	 * Wall and room being painted; created in paintNewWallStart and set back to null in
	 * paintNewWallFinish, which checks for null so a touch that never started painting is left
	 * alone.
	 */
	private WallLocation paintedWall;
	private Room paintedRoom;
	MyApplication myApp = MyApplication.getInstance();
	/**
	 * Last snapped ground position, x in x and z in y. moveRoom and moveWallInsideRoom measure
	 * movement from it and then store the new snapped point, so it has to be reset to the finger
	 * at the start of each drag, as onDown, the add-room path and startMoveWallInsideRoom do.
	 */
	private PointF previousProximated = new PointF();
	/**
	 * Walls whose vertex lies within NEIGHBOUR_WALLS_DISTANCE_THRESHOLD of the moving wall's
	 * vertex 0 (this list) or vertex 1 (the next). startMoveWallInsideRoom fills them,
	 * moveWallInsideRoom drags the matching vertex of each, and finishWallMoveInsideRoom clears
	 * them.
	 */
	private ArrayList<NeighbourInfo> movingWallNeighboursVertex0 = new ArrayList<>();
	private ArrayList<NeighbourInfo> movingWallNeighboursVertex1 = new ArrayList<>();
	private Room allStickedRooms;
	/**
	 * When true, each ACTION_MOVE calls onMoveAction directly and onScroll skips its own call, so
	 * every move is handled once without waiting for the scroll slop. A confirmed single tap on a
	 * selected wall in BUILD mode or a double tap sets it; actionUp clears it.
	 */
	private boolean quickMoveAllowed = false;
	/**
	 * Walls that compare equal to the wall being moved inside a room; moveWallInsideRoom gives
	 * them the same new coordinates on every move, and finishWallMoveInsideRoom clears the list.
	 */
	private ArrayList<WallLocation> movingWallChildWalls = new ArrayList<>();
	private boolean justRoutedFlag = false;
	private PointF savedRotateVal = new PointF();

	/**
	 * Pairs a neighbour wall with the index (0 or 1) of its own vertex that touches the moving
	 * wall; moveWallInsideRoom replaces that vertex and keeps the other.
	 */
	private class NeighbourInfo {
		WallLocation wl;
		/**
		 * 0 means the neighbour's start point follows the moving wall, 1 its end point.
		 */
		int movingWallNeighbourCoord;

		public NeighbourInfo(WallLocation wl, int commonCoordinateInWL) {
			this.wl = wl;
			this.movingWallNeighbourCoord = commonCoordinateInWL;
		}
	}

	
	/**
	 * Converts coordinates in 3D world to coordinates on screen.
	 * 
	 * @param position
	 *            - Array of float of x,y,z coordinates
	 * @return PointF of coordinates on screen
	 */
	public PointF getWorldPositionOnScreen(float[] position) {

		// Projects with Scene's view and projection matrices only, no model matrix, into a
		// viewport the size of this view.
		float[] win = new float[3];
		int viewportArray[] = { 0, 0, getWidth(), getHeight() };
		GLU.gluProject(position[0], position[1], position[2], Scene.mViewMatrix, 0,
				Scene.mProjectMatrix, 0, viewportArray, 0, win, 0);

		// gluProject counts window y up from the bottom, Android counts down from the top, so y is
		// flipped: with height 1000, a window y of 300 becomes screen y 700.
		return new PointF(win[0], viewportArray[3] - win[1]);
	}

	private MyApplication app;
	private ScaleGestureDetector scaleGestureDetector;
	private GestureDetector mGestureDetector;
	private GLRenderer m_renderer;

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGLView(context);
	}

	/**
	 * Configures the surface, renderer and both gesture detectors once per view instance, from the
	 * constructor.
	 */
	private void initGLView(Context context) {
		app = MyApplication.getInstance();
		// GLSurfaceView needs the client version set before setRenderer, and setRenderMode only
		// works after setRenderer, so these three calls must stay in this order.
		setEGLContextClientVersion(2);
		app.initNavigator(context);

		m_renderer = new GLRenderer((Activity) getContext());
		setRenderer(m_renderer);
		// Frames are drawn only on requestRender, which is why every handler that changes the
		// house or camera ends by calling it.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);

		mGestureDetector = new GestureDetector(this.getContext(),
				new MyGestureListener(this));

		// Each pinch step passes the detector's scale factor to the navigator through Zoom, which
		// also refreshes the map scale, and then refreshes the wall dimension labels for the new
		// zoom.
		scaleGestureDetector = new ScaleGestureDetector(this.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// getScaleFactor is relative to the previous onScale call, so zoom changes
						// accumulate over the pinch.
						Zoom(detector.getScaleFactor());
						updateScaleWall();
						return true;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						Log.d("scale", "dected scale begin" + detector.toString());
						// ZOOM blocks onMoveAction and per-touch selection until the touch ends.
						mTouchMode = TouchMode.ZOOM;
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						Log.d("scale", "dected scale end" + detector.toString());
					}
				});

	}

	/**
	 * Attaches handlers to the delete, paint, rotate and zoom bubble views owned by
	 * GLExteriorActivity; the activity's views must exist before it is called.
	 */
	public void initBubbles() {
		getSuper().deleteView.setOnTouchListener(new View.OnTouchListener() {
			@Override

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A wall bubble stores the wall it was opened for; that selection is written
					// back into the house before deleteSelectedWall because the delete works on
					// the house's current selection.
					switch (getSuper().bubbleView.getSelectionType()) {
					case GLExteriorActivity.BubbleView.WALL_BUBBLE:// its wall
						int[] wall = getSuper().bubbleView
								.getSelectedWallID();
						// The array is used in setIntersectedWallID's (wall, room, plane) order,
						// so index 0 is the wall ID, index 1 the room ID and index 2 the plane
						// index.
						myApp.getHouse().setIntersectedWallID(wall[0], wall[1], wall[2]);
						myApp.getHouse().setIntersectedRoomID(wall[1]);
						myApp.getHouse().setSelectedWallID(wall[0]);
						myApp.getHouse().deleteSelectedWall(getContext());
						getSuper().refreshUndoRedo();
						getSuper().bubbleView.closeBubbles();
						requestRender();
						return true;
					case GLExteriorActivity.BubbleView.OBJECT_BUBBLE: // intersected object
						app.getHouse().deleteSelectedObject(getContext());
						getSuper().refreshUndoRedo();
						getSuper().bubbleView.closeBubbles();
						requestRender();
						return true;
					default:
						return true;
					}
					
				// Releasing the bubble ends the touch the same way a release on the surface does.
				case MotionEvent.ACTION_UP:
					actionUp();
					System.out.println();
				}
				return true;
			}
		});

		// The paint bubble selects the bubble's wall and switches to DESIGN mode because onSelect
		// opens the canvas screen only in that mode; release puts the edit mode back to NONE.
		getSuper().paintView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					int[] wall = getSuper().bubbleView
							.getSelectedWallID();
					myApp.getHouse().setIntersectedWallID(wall[0], wall[1], wall[2]);
					myApp.getHouse().setIntersectedRoomID(wall[1]);
					myApp.getHouse().setSelectedWallID(wall[0]);
					// Must be set before onSelect, which checks for EDIT_MODE.DESIGN.
					app.setEditMode(EDIT_MODE.DESIGN);
					onSelect();
					getSuper().bubbleView.closeBubbles();
					requestRender();
					break;
				case MotionEvent.ACTION_UP:
					// Undoes the DESIGN mode set on press before finishing the touch.
					app.setEditMode(EDIT_MODE.NONE);
					actionUp();
					break;

				}
				return true;
			}
		});
		// Dragging the rotate bubble sideways turns the selected object; nothing happens when no
		// object was selected at press.
		getSuper().rotateView.setOnTouchListener(new View.OnTouchListener() {
			public float currX;
			public ExternalObject selectedObj;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Raw coordinates stay in screen space even when the finger leaves the small
					// bubble view.
					currX = event.getRawX();
					selectedObj = myApp.getHouse().getSelectedObject();
					if (selectedObj == null) {
						getSuper().bubbleView.closeBubbles();
					}

					break;
				case MotionEvent.ACTION_UP:
					
					selectedObj = null;
					getSuper().bubbleView.reOpenBubbles(); 
					break;
				case MotionEvent.ACTION_MOVE:
					if (selectedObj != null) {

						getSuper().bubbleView.closeBubbles();
						// Rotation per event is the raw x travel since the last event: going from
						// 400 to 430 pixels adds 30 to the object's rotation, and currX then
						// becomes 430.
						float move = event.getRawX() - currX;
						selectedObj.addRotation(move);
						currX = event.getRawX();
						requestRender();
					}

					break;

				}
				return true;
			}
		});
		// Pressing the zoom bubble moves the eye so the last touched point heads toward the view
		// center, then zooms by the focus factor; both values come from the helpers also used for
		// the zoom-in button.
		getSuper().zoomView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Offsets are divided by the moderator to turn pixels into camera units; see
					// getZoomModerator.
					float moderator = getZoomModerator();
					PointF screenCoordsVector = new PointF(
							(((getWidth() / 2) - currentX) / moderator),
							(((getHeight() / 2) - currentY) / moderator));
					float zoomVal = calculateFocuseZoom();
					myApp.getNavigator().moveEye(screenCoordsVector.x, screenCoordsVector.y);
					Zoom(zoomVal);
					requestRender();
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		// Assigns a freshly generated view ID before the GLSurfaceView resume.
		setId(generateViewId());

		super.onResume();

		// ROTATE is applied as it stands. WALKTHROUGH, or no stored mode, gives top view.
		if (GLExteriorActivity.navigationMode != null) {
			if (GLExteriorActivity.navigationMode == CameraMode.ROTATE) {
				app.getNavigator().setMode(GLExteriorActivity.navigationMode);
			} else if (GLExteriorActivity.navigationMode == CameraMode.WALKTHROUGH) {
				app.getNavigator().setMode(CameraMode.LOCKED_IN_90_ANGLE);
			}
		} else {
			app.getNavigator().setMode(CameraMode.LOCKED_IN_90_ANGLE);
		}
		// Whatever mode was chosen above, the camera is animated to that mode's angle.
		app.getNavigator().animateCameraMovementToAngle(this);
	}

	/**
	 * Projects two ground points (y = 0) and returns their on-screen distance in pixels. The flip
	 * of y done in getWorldPositionOnScreen is not needed because it does not change a distance.
	 * Example: if one world unit spans 200 pixels, (1, 0) to (0, 0) gives 200, which
	 * changeMapScale uses.
	 */
	public float getNumOfPixelsBetweenCoordinates(float firstX, float firstZ,
			float secondX, float secondZ) {
		float[] win = new float[3];
		int viewportArray[] = { 0, 0, getWidth(), getHeight() };
		// The same win array is reused for both projections, so each result is copied into a
		// PointF before the next call.
		GLU.gluProject(firstX, 0, firstZ, Scene.mViewMatrix, 0,
				Scene.mProjectMatrix, 0, viewportArray, 0, win, 0);
		PointF startScale = new PointF(win[0], win[1]);
		startScale.x = win[0];
		GLU.gluProject(secondX, 0, secondZ, Scene.mViewMatrix, 0,
				Scene.mProjectMatrix, 0, viewportArray, 0, win, 0);
		PointF endScale = new PointF(win[0], win[1]);
		endScale.x = win[0];
		return Utils.getDistance(startScale, endScale);
	}

	/**
	 * The argument is not read; calling this only registers the long-click listener, whose
	 * onLongClick returns false.
	 */
	public void setExternalView(boolean externalView) {
		setOnLongClickListener(this);
	}

	/**
	 * Ends a touch gesture; it runs on ACTION_UP from the surface and from the delete and paint
	 * bubbles, and resets the state every other handler reads.
	 */
	private void actionUp()
	{
		long startTouchUpTime = System.nanoTime();
		// Menus hidden by onScroll come back at the end of every touch.
		makeBackgroundButtonsNotTransparent();
		isScrollStarted = false;
		isDoubleTap = false;
		quickMoveAllowed = false;
		// Removes the guide lines built by mapLines while painting, moving rooms or moving walls.
		app.getHouse().clearLines();
		// A painted wall of zero length is thrown away here; see paintNewWallFinish.
		if (app.getBuildModeNumber() == BUILD_MODE.PAINT_WALL) {
			paintNewWallFinish();
		}
		// Wall moves are finalized first so hole ratios are updated on the room's final wall set.
		if (app.getBuildModeNumber() == BUILD_MODE.MOVE_WALL_INSIDE_ROOM
				&& app.getHouse().getSelectedRoomID() != -1) {
			finishWallMoveInsideRoom();
			// The room index is checked against the list size before the room's hole ratios are
			// updated.
			if (app.getHouse().getSelectedRoomID() < app.getHouse()
					.getRooms().size()) {
				Room movingRoom = app.getHouse().getRooms()
						.get(app.getHouse().getSelectedRoomID());
				movingRoom.updateHolesInAllWallsRatio();
			}
		}
		// Any touched room is tested against the other rooms for sticking when released.
		if (app.getHouse().getIntersectedRoomID() != -1) {
			Room movingRoom = app.getHouse().getRooms()
					.get(app.getHouse().getIntersectedRoomID());
			long startSplitTime = System.nanoTime();
			// A room already stuck to one room is tested for sticking to the others too.
			if (app.getHouse().StickRooms(movingRoom, getContext())) {
				Log.d("time", "split time = "
						+ (System.nanoTime() - startSplitTime));
				Log.d("split", "stick rooms");
			}
		}
		// check if undo needed
		if ((app.getHouse().getIntersectedRoomID() != -1 || app.getHouse()
				.getIntersectedObjectID() != -1)
				&& (m_renderer.getMouse3Ddiff() > 0.1f
						|| app.getDesignMode() == DesignMode.ADD_OBJECT || app
						.getBuildModeNumber() == BUILD_MODE.ADD_ROOM)
				&& isAddToUndoAfterMove()) {
			// Reached when a room or object was touched, and either the renderer reports a 3D
			// finger movement over 0.1, or an object or room was being added, and
			// isAddToUndoAfterMove does not find the walls unchanged.
			long startUndoCheckTime = System.nanoTime();
			app.getHouse().addUndo(getContext());
			((GLExteriorActivity) getContext()).refreshUndoRedo();
			Log.d("time", "undo time = "
					+ (System.nanoTime() - startUndoCheckTime));
		}

		// The next touch starts in NONE so onDown chooses a new mode, and clearing the intersected
		// IDs keeps later moves from editing the old room or object.
		mTouchMode = TouchMode.NONE;
		app.getHouse().setIntersectedRoomID(-1);
		app.getHouse().setIntersectedObjectID(-1);
		Log.d("time", "touch up time = "
				+ (System.nanoTime() - startTouchUpTime));
	}

	/**
	 * Touch modes set in this class: NONE idle, ZOOM pinch scaling, ROTATE camera rotate, PAN_OBJ
	 * pan objects, PAN_SCENE pan scene, MOVE_OBJECT drag object, TOUCH_MODE_RESIZE_ROOM scale
	 * room, EDIT_HOUSE editing a wall or room, MOVE_CAMERA move camera.
	 */
	private int mTouchMode;

	/**
	 * The renderer is fed first, then the gesture detectors run, then the raw action switch, then
	 * positions are saved and labels refreshed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// Everything runs under the renderer's lock object, so renderer code synchronized on the
		// same object waits until this event's edits are finished.
		synchronized (m_renderer.getLock()) {
			Log.d("Morgan", "event: " + evt.getX() + " " + evt.getY());
			currentX = evt.getX();
			currentY = evt.getY();
			getSuper().hideMenus();
			Log.d("Morgan", evt.getX() + " " + evt.getY());
			// The renderer gets the new finger position before the ray and the 3D mouse values are
			// read below and in the gesture callbacks, so all of them describe this event.
			m_renderer.updateMouse((int) evt.getX(), (int) evt.getY(),
					evt.getAction());

			System.out.println("Normal: " + evt.getX() + " " + evt.getY());

			m_renderer.setMouseEvent(evt.getAction());
			// The ray is also stored in the application object for code outside this view.
			ray = m_renderer.getRay();
			app.setRay(m_renderer.getRay());
			Log.d(TAG, "ray calculated");
			// When a gesture callback returns true (onDoubleTap, or an onDown path that finishes
			// the tap, such as deleting a wall or adding a door), the event stops here: the scale
			// detector, the switch below, the position copy and the label refresh are skipped for
			// it.
			if (mGestureDetector.onTouchEvent(evt)) {
				requestRender();
				return true;
			}
			// The scale detector sees every event that the gesture detector did not consume, so a
			// pinch can switch mTouchMode to ZOOM at any point in the touch.
			scaleGestureDetector.onTouchEvent(evt);

			// Masking drops the pointer index so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
			// for any finger.
			final int action = evt.getAction() & MotionEvent.ACTION_MASK;
			
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				Log.d("touch", getRenderer().getMouse3DX()+", "+getRenderer().getMouse3DZ());
				break;

			case MotionEvent.ACTION_UP:
				actionUp();
				break;

			case MotionEvent.ACTION_MOVE:

				// Quick move handles the drag on every raw move event; onScroll skips onMoveAction
				// in this state so the move is not applied twice.
				if (quickMoveAllowed) {
					Log.d(TAG, "quickMoveAllowed");
					onMoveAction();
					isScrollStarted = true;
				}


				break;

			case MotionEvent.ACTION_POINTER_UP:

				updateGrid();
				Log.d("scale ", "ACTION_POINTER_UP , n fingers" + evt.getPointerCount());
				if (evt.getPointerCount() == 0) {
					mTouchMode = TouchMode.NONE;
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:

				// A second finger anchors the camera pan at the current point and turns the
				// gesture into a camera move unless a pinch already set ZOOM.
				m_startPanScene = new PointF(currentX, currentY);
				if (mTouchMode != TouchMode.ZOOM) {
					mTouchMode = TouchMode.MOVE_CAMERA;
				}
				break;
			}
			// Saved after all handling so the next event's onMoveAction measures from this event.
			previousX = currentX;
			previousY = currentY;
			previousX3D = currentX3D;
			previousZ3D = currentZ3D;
		}
		// Runs outside the lock; it only updates the dimension labels from the current selection.
		updateScaleWall();
		requestRender();
		return true;
	}

	/**
	 * Returns false only for a room move, wall move or wall paint in BUILD mode whose walls equal
	 * the last undo entry; every other case returns true.
	 */
	private boolean isAddToUndoAfterMove() {
		// The edit is compared with the last undo entry; a house without one (a new house) has
		// nothing to compare, so the edit is recorded.
		if (mTouchMode == TouchMode.EDIT_HOUSE) {
			if (app.getEditMode() == EDIT_MODE.BUILD) {
				if (app.getBuildModeNumber() == BUILD_MODE.MOVE_ROOM
						|| app.getBuildModeNumber() == BUILD_MODE.MOVE_WALL_INSIDE_ROOM
						|| app.getBuildModeNumber() == BUILD_MODE.PAINT_WALL) {
					// A snapshot of the current rooms and objects is built only to compare its
					// walls with the newest undo entry.
					HouseUndo_Redo houseUndo_redo = new HouseUndo_Redo(
							getContext(), app.getHouse().getRooms(), app.getHouse().getObjects());
					if (!app.getHouse().getUndoRedoHouses().isEmpty()
							&& houseUndo_redo.areWallsEquals(app.getHouse().getUndoRedoHouses()
							.get(app.getHouse().getUndoRedoHouses().size() - 1))) {
						return false;
					}
				}
			}
		}
		// Other touch modes, edit modes and build modes always allow the undo entry.
		return true;

	}

	/**
	 * The view must be hosted by GLExteriorActivity; the cast fails otherwise.
	 */
	private GLExteriorActivity getSuper() {
		return (GLExteriorActivity) getContext();
	}

	/**
	 * previousSelected is the selection taken in onDown before setWallIntersection ran. Both
	 * branches AND into the flag, so this can keep or clear quickMoveAllowed but never set it.
	 */
	private void updateQuickMoveAllowed(WallIDInfo wallIDInfo) {
		// quick move stays allowed only while the same wall is touched
		if (wallIDInfo.equals(new WallIDInfo(app.getHouse()
				.getIntersectedWallID(), app.getHouse().getIntersectedRoomID()))) {
			quickMoveAllowed &= true;
		} else {
			quickMoveAllowed &= false;
		}
		Log.d(TAG, "quickMoveAllowed" + quickMoveAllowed);
	}

	/**
	 * m_parent is the enclosing GLView; only onSelect is called through it.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		static final String TAG = "MyRoom";
		GLView m_parent;

		public MyGestureListener(GLView view) {
			m_parent = view;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			m_parent.onSelect();

			Log.d(TAG, "single tap");
			// A tap on a selected wall in BUILD mode lets the next drag edit it on every raw move.
			if (app.getHouse().getSelectedWallID() != -1
					&& app.getHouse().getSelectedRoomID() != -1
					&& app.getEditMode() == EDIT_MODE.BUILD) {
				quickMoveAllowed |= true;
			}
			Log.d(TAG, "quickMoveAllowed" + quickMoveAllowed);
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Menus hide while scrolling and come back in actionUp.
			makeBackgroundButtonsTransparent();
			Log.d(TAG, "onScroll");
			// With quick move on, onTouchEvent's ACTION_MOVE case already ran onMoveAction for
			// this event.
			if (quickMoveAllowed == false) {
				onMoveAction();
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		/**
		 * Chooses what the coming drag does: it picks the touched wall or object, runs one-tap
		 * tools, and sets mTouchMode, which onMoveAction reads on every move.
		 */
		@Override
		public boolean onDown(MotionEvent e) {

			// set 3Dcurrentpos when down
			Log.d(TAG, "MyGestureListener DOWN");
			// Anchoring both positions at the touch point makes the first move's difference zero.
			currentX3D = m_renderer.getMouse3DX();
			currentZ3D = m_renderer.getMouse3DZ();
			previousX3D = currentX3D;
			previousZ3D = currentZ3D;
			// After this block, an idle touch gives ROTATE outside top view and MOVE_CAMERA
			// (move camera from this point) in top view.
			if (mTouchMode == TouchMode.NONE) {
				getSuper().bubbleView.closeBubbles();
				if (app.getHouse().getIntersectedObjectID() == -1) {
					mTouchMode = TouchMode.MOVE_CAMERA;// pan the scene
				}
				if (app.getNavigator().getMode() != CameraMode.LOCKED_IN_90_ANGLE) {// not in top view: rotate the camera
					mTouchMode = TouchMode.ROTATE;
				} else {
					mTouchMode = TouchMode.MOVE_CAMERA;
					m_startPanScene.x = currentX;
					m_startPanScene.y = currentY;

				}
			}
			// Selection and editing run only for a single-finger touch that is not a double tap,
			// not in a pinch and not in walkthrough.
			if (!isDoubleTap && mTouchMode != TouchMode.ZOOM
					&& myApp.getNavigator().getMode() != CameraMode.WALKTHROUGH)// not double tap, not scale, not walkthrough
			{

				// The added room becomes the last in the house's room list; making it the
				// intersected room lets the following EDIT_HOUSE moves drag it in MOVE_ROOM mode,
				// and the clash state is computed for its start position.
				if (app.isAddRoom()) {
					addRoom();
					previousProximated = new PointF(m_renderer.getMouse3DX(),
							m_renderer.getMouse3DZ());
					// This assumes addWholeRoom appended the room; if addRoom took its non-adding
					// branch, the last existing room is used.
					app.getHouse().setIntersectedRoomID(
							app.getHouse().getRooms().size() - 1);
					app.getHouse().setClasheMovingRoomNObjectsNWalls(
							app.getHouse().getRooms().get(
									app.getHouse().getRooms().size() - 1));
					// One room is added per arming of the add-room tool.
					app.setAddingRoom(false, -1);
				} else {
					// In paint mode every press starts a new wall at the finger, and EDIT_HOUSE
					// makes the drag extend it through paintWallDrag.
					if (app.getBuildModeNumber() == BUILD_MODE.PAINT_WALL) {
						paintNewWallStart();
						mTouchMode = TouchMode.EDIT_HOUSE;

					} else {
						// While a bubble is open the press is consumed and the selection is left
						// alone.
						if (getSuper().bubbleView.isOpen()) {
							return true;
						}
						// Snapshot of the selection before picking, later compared by
						// updateQuickMoveAllowed.
						WallIDInfo previousSelected = new WallIDInfo(
								app.getHouse().getSelectedWallID(), app.getHouse()
										.getSelectedRoomID());

						// the Delete object tool's tap and the tap putting an item down are for objects alone
						if (app.getDesignMode() != DesignMode.DELETE_OBJECT && !app.isAddingObject())
							setWallIntersection(ray);// set in house
													// intersectedRoomID and
													// intersectedWallID
						getSuper().bubbleView.setSelectedWallID(app
								.getHouse().getIntersectedWallID(), app
								.getHouse().getIntersectedRoomID(), app
								.getSelectedPlaneIndex());
						// Drops quick move when this press hits a different wall than the one
						// selected before.
						updateQuickMoveAllowed(previousSelected);
						// Any selected object is released first; object picking below may select a
						// new one.
						app.getHouse().unselecSelectedObject();
						previousProximated = new PointF(
								m_renderer.getMouse3DX(),
								m_renderer.getMouse3DZ());
						getSuper().bubbleView
								.setPreviousProximated(new PointF(
										previousProximated.x,
										previousProximated.y));
						// A press on empty space clears the room selection and ends room-move
						// mode.
						if (app.getHouse().getIntersectedRoomID() == -1) {

							app.getHouse().unselecSelectedRoom();// empty space was pressed

							// Without this, the next press on a wall would still be handled as a
							// room move.
							if (app.getBuildModeNumber() == BUILD_MODE.MOVE_ROOM) {
								app.setBuildModeNumber(BUILD_MODE.NONE);
							}

						} else {// if wall was pressed
							// One-tap tools return true: the press is consumed, no bubble opens
							// and object picking is skipped.
							if (app.getBuildModeNumber() == BUILD_MODE.DELETE_WALL) {
								app.getHouse().deleteSelectedWall(getContext());
								getSuper().refreshUndoRedo();
								return true;
							}
							if (app.getBuildModeNumber() == BUILD_MODE.ADD_DOOR) {
								addDoor();
								return true;
							}
							if (app.getBuildModeNumber() == BUILD_MODE.ADD_WINDOW) {
								addWindow();
								return true;
							}
							// Texture mode colors the single wall and opens the canvas screen;
							// DESIGN is set just for onSelect's check and reset right after.
							if (app.getDesignMode() == DesignMode.SET_TEXTURE) {
								app.getHouse().setSelectedAndColorSingleWall(app.getHouse().getIntersectedRoomID(),
										app.getHouse().getIntersectedWallID(), "texture");
								app.setEditMode(EDIT_MODE.DESIGN);
								onSelect();
								app.setEditMode(EDIT_MODE.NONE);
								return true;
							}

							if (app.getHouse().getIntersectedRoomID() != -1
									&& app.getHouse().getIntersectedWallID() != -1) {

								 setBuildModeByUserTouchOnWall();
								// EDIT_HOUSE makes the following moves run editHouse.
								switch (app.getBuildModeNumber()) {
								// resizeWallDown receives the press point before resizeWallDrag
								// handles the moves that follow.
								case RESIZE_WALL:
									app.getHouse().resizeWallDown(
											m_renderer.getMouse3DX(),
											m_renderer.getMouse3DZ(),
											(Activity) getContext());
									mTouchMode = TouchMode.EDIT_HOUSE;
									break;
								// Collects the neighbour walls that will follow the moved wall.
								case MOVE_WALL_INSIDE_ROOM:
									startMoveWallInsideRoom();
									break;
								}

								// Every wall press ends in EDIT_HOUSE, whatever build mode was
								// chosen above.
								mTouchMode = TouchMode.EDIT_HOUSE;
							}

							// The wall bubble opens at the press point when no bubble is open.
							if (getSuper().bubbleView.isOpen() == false) {
								getSuper().bubbleView
										.openBubbles(
												GLExteriorActivity.BubbleView.WALL_BUBBLE,
												new PointF(e.getX(), e
														.getY()));
							}

						}
					}
				}
				// Placing a chosen object: it becomes the last object, and setting it as
				// intersected and selected lets MOVE_OBJECT drag it on the next moves.
				if (app.isAddingObject()) {// an object chosen to add is placed at the touch
					addObject();
					app.getHouse().setIntersectedObjectID(
							app.getHouse().getObjects().size() - 1);

					app.getHouse().unselecSelectedObject();
					app.getHouse().setSelectedObjectID(
							app.getHouse().getObjects().size() - 1);
					mTouchMode = TouchMode.MOVE_OBJECT;
					app.setAddingObject(false);
				} else {
					// Object picking runs after wall picking, so when an object is hit, the object
					// modes below take over the drag.
					setObjectIntersection(ray);// set objects in house that
												// mouse is pointing at
					ExternalObject selectedObject = app.getHouse().getSelectedObject();
					// The delete tool removes a picked object at once and consumes the press.
					if (selectedObject != null && app.getDesignMode() == DesignMode.DELETE_OBJECT) {
						app.getHouse().deleteSelectedObject(getContext());
						getSuper().refreshUndoRedo();
						return true;
					}
					// The object bubble and hint appear only when no bubble is open yet.
					if (getSuper().bubbleView.isOpen() == false
							&& selectedObject != null) {
						getSuper().bubbleView.openBubbles(
								GLExteriorActivity.BubbleView.OBJECT_BUBBLE, new PointF(e.getX(),
										e.getY()));
						Toast.makeText(getSuper(), R.string.dragObjectToMove, Toast.LENGTH_LONG).show();
						// MOVE_OBJECT drags the selected object on the moves that follow.
						mTouchMode = TouchMode.MOVE_OBJECT;
					}
				}
				// Labels hide on press; toggleShowZoomIn then shows or hides the zoom-in button
				// from the flag set by wall picking.
				hideScaleViews();
				toggleShowZoomIn();
				return super.onDown(e);

			}
			else {

				// Double taps, pinches and walkthrough presses only hide the zoom-in button.
				getSuper().hideZoomInBtn();

				return super.onDown(e);

			}

		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(TAG, "DOUBLE");
			isDoubleTap = true;
			// The request only redraws; the hole was already added by the first tap's onDown.
			if (app.getBuildModeNumber() == BUILD_MODE.ADD_DOOR
					|| app.getBuildModeNumber() == BUILD_MODE.ADD_WINDOW) {
				requestRender();
				return true;
			}
			quickMoveAllowed |= true;
			// The ray is rebuilt from this event's screen coordinates and the renderer's screen
			// size rather than taken from the ray field.
			Ray ray = new Ray(null, 0, m_renderer.nScreenWidth, m_renderer.nScreenHeight, e.getX(), e.getY());
			setWallIntersection(ray);
			if (app.getHouse().getIntersectedRoomID() != -1
					&& app.getHouse().getIntersectedWallID() != -1) {

				// MOVE_ROOM plus quick move makes the next drag move the whole room, and
				// setBuildModeByUserTouchOnWall keeps this mode for rooms with more than one wall.
				app.setBuildModeNumber(BUILD_MODE.MOVE_ROOM);
				app.getHouse().setSelectedAndColorAllRoom(app.getHouse().getIntersectedRoomID());
			}
			updateScaleWall();
			requestRender();

			return true;

		}
	}

	public void updateGrid() {
	}
	
	/**
	 * Needs the intersected room, wall and selected plane index set by setWallIntersection and the
	 * mesh's latest ray hit. Returns the ground distance from the first point of the hit plane to
	 * the hit point; identifyBuildModeByUserTouchOnWall compares it with the wall length, e.g. a
	 * hit 0.6 along a 5-unit wall is within the first 20%.
	 */
	public float calculateDistanceFromStartToIntersectionOfRayWithWall() {

		final WallLocation intersectedWall = app.getHouse().getRooms().get(app.getHouse().getIntersectedRoomID())
				.getWallLocation(app.getHouse().getIntersectedWallID());
		Number3d intersectedWallStartPoint, intersectionPointWithMesh;
		// Walls with holes keep their faces in the door mesh list, so the plane is looked up there
		// instead.
		if (intersectedWall.getWallKind() != WallLocation.WALL_KIND_WITH_HOLES) {// means intersected wall not
													// a door
			Mesh intersectedMesh = intersectedWall.getmWalls().get(
					app.getSelectedPlaneIndex());
			// get root of mesh
			intersectedWallStartPoint = new Number3d(intersectedWall.getmPlanes()[intersectedMesh.getM_iPlane()]
					.getWallPoints()[0].x, 0, intersectedWall.getmPlanes()[intersectedMesh.getM_iPlane()].getWallPoints()[0].y);
			intersectionPointWithMesh = intersectedMesh
					.getIntersectionRayWithMesh();// the point in real space

		} else {// intersected wall is a door
			Door intersectedMeshDoor = intersectedWall
					.getMeshDoors().get(app.getSelectedPlaneIndex());
			// get root of mesh
			intersectedWallStartPoint = new Number3d(intersectedWall.getmPlanes()[intersectedMeshDoor.getM_iPlane()]
					.getWallPoints()[0].x, 0, intersectedWall.getmPlanes()[intersectedMeshDoor.getM_iPlane()]
					.getWallPoints()[0].y);
			intersectionPointWithMesh = intersectedMeshDoor
					.getIntersectionRayWithMesh();// the point in real space
		}
		// Heights are dropped: only x and z enter the distance.
		return Utils.getDistance(
				new PointF(intersectedWallStartPoint.x,
						intersectedWallStartPoint.z),
				new PointF(intersectionPointWithMesh.x,
						intersectionPointWithMesh.z));

	}

	/**
	 * 
	 * @param p
	 * @param viewport
	 * @return Float.MAX_VALUE if projection to screen space failed
	 */
	private float calculateYPositionOnScreen(PointF p, int[] viewport) {
		float[] output = new float[3];
		float screenY;
		// gluProject reports failure instead of GL_TRUE, and that case is mapped to
		// Float.MAX_VALUE.
		if (GLU.gluProject(p.x, 0, p.y, Scene.mModelViewMatrix, 0,
				Scene.mProjectMatrix, 0, viewport, 0, output, 0) == GLES20.GL_TRUE) {
			screenY = Math.max(0, output[1]);
		} else {
			Log.d("surface", "result false");
			screenY = Float.MAX_VALUE;
		}
		return screenY;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	/**
	 * Opens the wall canvas screen only when a wall and room are selected in DESIGN mode; the
	 * indices are stored in the application object for that screen to read.
	 */
	public void onSelect() {
		if (app.getHouse().getSelectedWallID() != -1
				&& app.getHouse().getSelectedRoomID() != -1
				&& app.getEditMode() == EDIT_MODE.DESIGN) {
			app.setSelectedWallIndex(app.getHouse().getSelectedWallID());
			app.setSelectedPlaneIndex(app.getSelectedPlaneIndex());
			app.setselectedRoomIndex(app.getHouse().getSelectedRoomID());
			Intent i = new Intent(getContext(), CanvasActivity.class);
			// The loading flag is set before the activity starts.
			app.setLoadingCanvas(true);
			this.getContext().startActivity(i);
		}
	}

	/**
	 * Camera steps are followed by requestRender because the surface draws only on request.
	 */
	public void MoveForward(float fSpeed) {
		m_renderer.MoveForward(fSpeed);
		requestRender();
	}

	public void MoveLeft(float fSpeed) {
		m_renderer.MoveLeft(fSpeed);
		requestRender();
	}

	public void set2DCameraPosition(float[] camPos) {
		m_renderer.set2DCameraPosition(camPos);
	}

	public void get2DCameraViewDir(float[] dir) {
		m_renderer.get2DCameraViewDir(dir);
	}

	public void setScreenShot(boolean b) {
		m_renderer.setScreenShot(b);
	}

	public void onDestroy() {
		m_renderer.onDestroy();
	}

	/**
	 * This view is its own touch listener; returning false lets each event reach onTouchEvent.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * when user starts to paint a wall, creates a new room holding a single
	 * zero-length wall at the touch point. the new room is added to the house
	 * and the room and wall are set as intersected and selected in the house,
	 * so the program treats the new wall as if the user pressed on it.
	 */
	public void paintNewWallStart() {

		// The new room's ID equals the current room count, so after addRoomToList it is the last
		// room, which paintNewWallFinish relies on when it removes an empty one.
		paintedRoom = new Room(getContext(), app.getHouse().getRooms().size());

		// Both ends start at the finger, so the wall begins with zero length.
		paintedWall = new WallLocation(getContext(), new PointF[] {
				new PointF(m_renderer.getMouse3DX(), m_renderer
						.getMouse3DZ()),
				new PointF(m_renderer.getMouse3DX(), m_renderer
						.getMouse3DZ()) }, app.getWallHeight(getContext()), 0, // top
																				// mesh
																				// index
				app.getHouse().getRooms().size());
		
		
		// Vertex 1, the end that paintWallDrag drags, is given to mapLines as the vertex to
		// exclude.
		VertexInfo excludeVertex = new VertexInfo(paintedWall.getID(), paintedRoom.getID(), 1);
		
		app.getHouse().mapLines((Activity) getContext(),
				excludeVertex, BUILD_MODE.PAINT_WALL);

		PointF fingerPointer = new PointF(m_renderer.getMouse3DX(),
				m_renderer.getMouse3DZ());
		// The start point is snapped with vertex index 0 before it is written to both ends.
		PointF stickedCoordinates = ProximationInfo.calculateProximationWhenMovingVertex(
				paintedWall, paintedWall.getID(), paintedRoom.getID(),
				fingerPointer, 0, (float) app.getNavigator().getZoom());

		paintedWall.loadWalls(getContext());
		paintedRoom.addWallLocation(paintedWall);
		// Both ends take the snapped point; the drag later moves only vertex 1.
		paintedWall.setWallCoordinates(stickedCoordinates.x,
				stickedCoordinates.y, stickedCoordinates.x,
				stickedCoordinates.y, getContext(), "");// set wall in room
														// coordinates
		app.getHouse().addRoomToList(paintedRoom);
		// The intersected IDs are what onMoveAction and dragVertex read, so the new wall is edited
		// like a pressed one.
		app.getHouse().setIntersectedWallID(paintedWall.getID(),
				paintedRoom.getID(), 0);// top mesh
		app.getHouse().setIntersectedRoomID(paintedRoom.getID());
		app.getHouse().setSelectedWallID(paintedWall.getID());

		paintedWall.setNeighbourWalls();

		// The helper lines go into the house list that clearLines empties in actionUp.
		LineHelperMesh[] firstVertexHelpers = LineHelperMesh
				.createLineHelpersMesh(paintedWall, (Activity) getContext());
		for (LineHelperMesh lineHelperMesh : firstVertexHelpers) {
			app.getHouse().getHelperLines().add(lineHelperMesh);
		}
		
		// Highlights the new wall as the single selected wall.
		myApp.getHouse().setSelectedAndColorSingleWall(paintedWall.getRoomID(),
				paintedWall.getID(), "from wall");
	}

	/**
	 * when user let go of paint wall creation, and no length to the wall. we
	 * throw away the wall and empty room by deleting it from house. in any case
	 * setting painted room and wall to be null.
	 */
	public void paintNewWallFinish() {
		if (paintedWall != null) {

			// The painted room is the last room, so removing the last index drops it; the IDs are
			// cleared so actionUp does not stick or record undo for it.
			if (paintedWall.getWallLength() <= 0) { // if wall length equal zero
				app.getHouse().removeRoomAtIndex(
						app.getHouse().getRooms().size() - 1);

				app.getHouse().setIntersectedRoomID(-1);
				app.getHouse().setIntersectedObjectID(-1);
			} else {
				// A wall with length links its neighbours at its final position.
				paintedWall.setNeighbourWalls();
				
				app.getEditMenu().findViewById(R.id.paintWallBtn)
						.setEnabled(true);
			}

			paintedWall = null;
			paintedRoom = null;

			// Advances the tutorial only at animation state 5.
			if (getSuper().tuto.TutorialWarnsLimit()
					&& getSuper().tuto.animationState == 5) {
				getSuper().tuto.allowAnimation = true;
			}
		}
	}

	/**
	 * Scales the selected room toward or away from its center by dragging the selected wall. The
	 * drag is turned into a fraction t of the way from the wall center to the room center; the
	 * selected wall moves that fraction and its length scales with its distance from the center;
	 * every other wall moves by the same fraction of its own vector to the center and its length
	 * is scaled by the same factor.
	 */
	public void scaleRoom(float moveWallToX, float moveWallToZ) {
		Log.d(TAG, "scaleRoom");
		// Nothing happens without a selected room.
		if (app.getHouse().getSelectedRoomID() != -1) {
			int selectedroomID = app.getHouse().getSelectedRoomID();
			int selectedwallID = app.getHouse().getSelectedWallID();

			Room selectedRoom = app.getHouse().getRooms().get(selectedroomID);
			WallLocation selectedWallLocation = selectedRoom.getWalls().get(
					selectedwallID);

			// normal of selected wall
			float movingWallnormal[];
			// extract value from mesh or door of wall
			if (selectedWallLocation.getWallKind() == WallLocation.WALL_KIND_WITHOUT_HOLES) {
				movingWallnormal = selectedWallLocation
						.getmWalls().get(0).getCoefficients();
			} else {
				movingWallnormal = selectedWallLocation
						.getMeshDoors().get(0).getCoefficients();
			}
			// The room center stays fixed for the whole call and is the point every wall moves
			// toward.
			float roomCentroidX = selectedRoom.getCenterX();
			float roomCentroidZ = selectedRoom.getCenterZ();
			float movingWallcenterX = selectedWallLocation.getCenterX();
			float movingWallcenterZ = selectedWallLocation.getCenterZ();

			// point at distance 1 from the wall center towards the room center
			float movingWallNAngel = (float) Math.atan2(roomCentroidZ
					- movingWallcenterZ, roomCentroidX - movingWallcenterX);
			// The point one unit from the wall center toward the room center is used only to
			// orient the normal.
			float normalPX = (float) (movingWallcenterX + 1 * (Math
					.cos(movingWallNAngel)));
			float normalPZ = (float) (movingWallcenterZ + 1 * (Math
					.sin(movingWallNAngel)));
			// if the normal point is on the other side than the room center
			// the normal vector is flipped
			if (!Utils.sameSign(WallLocation.getPointSide(selectedWallLocation,
					normalPX, normalPZ), WallLocation.getPointSide(
					selectedWallLocation, roomCentroidX, roomCentroidZ))
					&& WallLocation.getPointSide(selectedWallLocation, normalPX,
							normalPZ) < 0) {
				movingWallnormal[0] *= -1;
				movingWallnormal[2] *= -1;
			}

			// The wall center's distance from the room center, e.g. 4 for a wall centered at (0,
			// 0) in a room centered at (0, 4).
			float movingWallDistanceFromCenter = (float) Math.sqrt(Math.pow(Math.abs((roomCentroidX - movingWallcenterX)), 2)
					+ Math.pow(Math.abs((roomCentroidZ - movingWallcenterZ)), 2));

			// Recomputed at full distance, this point is the room center itself.
			normalPX = (float) (movingWallcenterX + movingWallDistanceFromCenter
					* (Math.cos(movingWallNAngel)));
			normalPZ = (float) (movingWallcenterZ + movingWallDistanceFromCenter
					* (Math.sin(movingWallNAngel)));

			float t;
			// t uses the normal's larger component. With wall center (0, 0), room center (0, 4)
			// and a finger at z 1, t = 1 / 4 = 0.25.
			if (Math.abs(movingWallnormal[2]) >= Math.abs(movingWallnormal[0])) {
				t = (moveWallToZ - movingWallcenterZ)
						/ (normalPZ - movingWallcenterZ);
			} else {
				t = (moveWallToX - movingWallcenterX)
						/ (normalPX - movingWallcenterX);
			}
			movingWallDistanceFromCenter = (float) Math.sqrt(Math.pow((Math.abs(roomCentroidX - movingWallcenterX)), 2)
					+ Math.pow((Math.abs(roomCentroidZ - movingWallcenterZ)), 2));

			float ratioWallAndDistanceFromCenter = movingWallDistanceFromCenter
					/ selectedWallLocation.getWallLength();
			// calculated new wall center
			float moveX = movingWallcenterX
					+ ((normalPX - movingWallcenterX) * t);
			// New wall center is the wall center plus t times the vector to the room center: (0,
			// 0) + (0, 4) × 0.25 = (0, 1).
			float moveZ = movingWallcenterZ
					+ ((normalPZ - movingWallcenterZ) * t);

			// In RESIZE_ROOM mode this is 1 unless a door sits near a wall end; see
			// calculateLimitDistanceFromCenterToResizeRoom.
			float distanceFromCenterToResizeRoom = calculateLimitDistanceFromCenterToResizeRoom(selectedRoom);
			Log.d("minimum", "scaleRoom : " + distanceFromCenterToResizeRoom);
			// The limit point lies that far from the room center on the wall's side; with center
			// (0, 4) and limit 1 it is (0, 3).
			float limitX = (float) (roomCentroidX - distanceFromCenterToResizeRoom
					* (Math.cos(movingWallNAngel)));
			float limitZ = (float) (roomCentroidZ - distanceFromCenterToResizeRoom
					* (Math.sin(movingWallNAngel)));
			float DX = limitX - movingWallcenterX;
			float DZ = limitZ - movingWallcenterZ;
			// limit line is the selected wall shifted to the limit point
			limitLinex1 = selectedWallLocation.getX1() + DX;
			limitLinez1 = selectedWallLocation.getZ1() + DZ;
			limitLinex2 = selectedWallLocation.getX2() + DX;
			limitLinez2 = selectedWallLocation.getZ2() + DZ;
			Log.d("limit line", limitLinex1 + "," + limitLinez1 + "/"
					+ limitLinex2 + "," + limitLinez2);

			// get new wall coordinates after scale
			PointF [] newWallCoords = selectedRoom.getWalls().get(selectedwallID).calculateNewWallCoordinates(new PointF(moveX, moveZ));
			// The new length is taken from the center that calculateNewWallCoordinates returns,
			// not from the target computed above.
			movingWallcenterX = (newWallCoords[1].x + newWallCoords[0].x) / 2;
			movingWallcenterZ = (newWallCoords[1].y + newWallCoords[0]
					.y) / 2;

			float movingWallDistanceFromCenterNEW = (float) Math.sqrt(Math.pow((Math.abs(roomCentroidX - movingWallcenterX)), 2)
					+ Math.pow((Math.abs(roomCentroidZ - movingWallcenterZ)), 2));

			
			// The wall keeps its length-to-distance ratio: length 4 at distance 2 is ratio 0.5, so
			// a new distance of 3 gives length 6.
			float newWallLength = movingWallDistanceFromCenterNEW / ratioWallAndDistanceFromCenter;

			// A finger on the room center's side of the limit line is refused and nothing moves;
			// with the limit line at z 3, a finger at z 3.5 is refused and one at z 1 is accepted.
			if (Utils.sameSign(Utils.getPointSide(limitLinex1, limitLinez1,
					limitLinex2, limitLinez2, moveWallToX, moveWallToZ),
					Utils.getPointSide(limitLinex1, limitLinez1, limitLinex2,
							limitLinez2, roomCentroidX, roomCentroidZ))) {
				return;
			} else {
				// The accepted branch moves the selected wall first, then the other walls.
				selectedRoom
						.getWalls()
						.get(selectedwallID)
						.moveWall(new PointF(moveX, moveZ), getContext());
				// Factor applied to every other wall's length, new distance over old distance.
				float movedWallLengthDiff = movingWallDistanceFromCenterNEW
						/ movingWallDistanceFromCenter;
				// reset selected wall length
				selectedWallLocation.setWallLength(newWallLength, getContext());

				// resize the other walls of the room
				for (int i = 0; i < selectedRoom.getWalls().size(); i++) {
					// Every wall but the selected one moves by the same t along its own vector to
					// the room center.
					if (i != selectedwallID) {
						
						if (selectedWallLocation.getWallKind() == WallLocation.WALL_KIND_WITHOUT_HOLES) {
							movingWallnormal = selectedWallLocation
									.getmWalls().get(0).getCoefficients();
						} else {
							movingWallnormal = selectedWallLocation
									.getMeshDoors().get(0).getCoefficients();
						}

						movingWallNAngel = (float) Math.atan2(
								movingWallnormal[2], movingWallnormal[0]);
						movingWallcenterX = selectedRoom.getWalls().get(i)
								.getCenterX();
						movingWallcenterZ = selectedRoom.getWalls().get(i)
								.getCenterZ();
						normalPX = (float) (movingWallcenterX + 1
								* (Math.cos(movingWallNAngel)));
						normalPZ = (float) (movingWallcenterZ + 1
								* (Math.sin(movingWallNAngel)));
						// if the normal point is on the other side than the
						// room center the normal vector is flipped
						if (!Utils.sameSign(WallLocation.getPointSide(
								selectedRoom.getWalls().get(i), normalPX,
								normalPZ), WallLocation.getPointSide(
								selectedRoom.getWalls().get(i), roomCentroidX,
								roomCentroidZ))
								&& WallLocation.getPointSide(
										selectedRoom.getWalls().get(i), normalPX,
										normalPZ) < 0) {
							movingWallnormal[0] *= -1;
							movingWallnormal[2] *= -1;
						}
						movingWallDistanceFromCenter = (float) Math.sqrt(Math.pow(
								(Math.abs(roomCentroidX - movingWallcenterX)), 2)
								+ Math.pow(
										(Math.abs(roomCentroidZ - movingWallcenterZ)),
										2));
						ratioWallAndDistanceFromCenter = movingWallDistanceFromCenter
								/ selectedRoom.getWalls().get(i)
										.getWallLength();
						// This angle, pointing from the wall's center to the room center, is what
						// moves the wall.
						movingWallNAngel = (float) Math.atan2(roomCentroidZ
								- movingWallcenterZ, roomCentroidX
								- movingWallcenterX);
						normalPX = (float) (movingWallcenterX + movingWallDistanceFromCenter
								* (Math.cos(movingWallNAngel)));
						normalPZ = (float) (movingWallcenterZ + movingWallDistanceFromCenter
								* (Math.sin(movingWallNAngel)));
						// A wall centered at (2, 2) with the room center at (0, 4) and t 0.25
						// moves by (-0.5, 0.5) to (1.5, 2.5).
						moveX = movingWallcenterX
								+ ((normalPX - movingWallcenterX) * t);
						moveZ = movingWallcenterZ
								+ ((normalPZ - movingWallcenterZ) * t);

						selectedRoom
								.getWalls()
								.get(i)
								.moveWall(new PointF(moveX, moveZ), getContext());
						movingWallcenterX = selectedRoom.getWalls().get(i)
								.getCenterX();
						movingWallcenterZ = selectedRoom.getWalls().get(i)
								.getCenterZ();
						movingWallDistanceFromCenterNEW = (float) Math.sqrt(Math.pow(
								(Math.abs(roomCentroidX - movingWallcenterX)), 2)
								+ Math.pow(
										(Math.abs(roomCentroidZ - movingWallcenterZ)),
										2));
						// Each other wall's length is multiplied by the selected wall's distance
						// factor.
						selectedRoom.getWalls().get(i)
								.setWallLength(selectedRoom.getWalls().get(i).getWallLength() *  movedWallLengthDiff, getContext());			
						
						
						}
				}

			}
		}
		
		
	}

	/**
	 * Gives callers access to the renderer, e.g. for the 3D mouse position.
	 */
	public GLRenderer getRenderer() {
		return m_renderer;
	}

	/**
	 * Carries the camera state through the view's saved instance state. writeToParcel appends what
	 * the navigator writes; the Parcel constructor reads one int after the superclass state and
	 * maps it with CameraMode.fromValue, so both sides have to stay in step.
	 */
	static class SavedState extends BaseSavedState {

		Constants.CameraMode cameraMode;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			this.cameraMode = CameraMode.fromValue(in.readInt());
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			MyApplication.getInstance().getNavigator().writeToParcel(out, flags);
		}

		/**
		 * Android rebuilds the saved state through this creator.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// The navigator's state is written when this object is parceled, not here.
		return new SavedState(superState);

	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Any other state type goes to the superclass unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		ss.cameraMode = ((SavedState) state).cameraMode;
	}

	// GESTURE DETECTORS HANDLERS

	public void onMoveAction() {
		// Handles one drag step according to mTouchMode; a pinch (ZOOM) blocks every other action
		// until the touch ends.
		Log.d(TAG, "onMoveAction");
		if (mTouchMode != TouchMode.ZOOM) {

			deltaX = currentX - previousX;
			deltaY = currentY - previousY;

			float touchDist  = Utils.getLength(deltaX, deltaY);

			Log.d(TAG, "DIST " + touchDist);
			currentX3D = m_renderer.getMouse3DX();
			currentZ3D = m_renderer.getMouse3DZ();
			// The branches are tested in this order, and EDIT_HOUSE has no branch of its own: it
			// reaches editHouse through the final case when a room and wall are intersected.
			if (mTouchMode == TouchMode.ROTATE)// rotate
			{
				// Rotation takes the raw pixel differences; in walkthrough the activity's map view
				// is redrawn to match.
				app.getNavigator().rotate(deltaX, deltaY);
				if (app.getNavigator().getMode() == CameraMode.WALKTHROUGH) {
					GLExteriorActivity activity = (GLExteriorActivity) this
							.getContext();
					activity.redrawMapView();
				}

			} else if (mTouchMode == TouchMode.PAN_OBJ) {
				// Each pan step uses the previous and current screen points of this move.
				startPanObjects.x = previousX;
				startPanObjects.y = previousY;
				stopPanObject.x = currentX;
				stopPanObject.y = currentY;
				m_renderer.PanObject(startPanObjects,
						stopPanObject);
			} else if (mTouchMode == TouchMode.PAN_SCENE) {// pan
				float dx = currentX - m_startPanScene.x;
				float dy = currentY - m_startPanScene.y;
				float moveLen = Utils.getLength(dx, dy);

				// Moves up to 10 pixels from the anchor are ignored; since the anchor moves only
				// when a pan is applied, small moves add up: 6 then another 6 pixels straight
				// gives 12 and pans.
				if (moveLen > 10) {
					// PanScene
					m_renderer.PanScene(dx / Constants.MOVE_DIFF_MODERATOR, dy / Constants.MOVE_DIFF_MODERATOR);
					m_startPanScene.x = currentX;
					m_startPanScene.y = currentY;
				}
			} else if (mTouchMode == TouchMode.MOVE_CAMERA) {
				moveCamera();
			} else if (mTouchMode == TouchMode.MOVE_OBJECT) {// moving object
				// Requires a valid selected object ID, since the clash check looks it up by index.
				moveObject();
				app.getHouse().setClashMovingOjbectNObjectsNWalls(
						app.getHouse().getObjects().get(app.getHouse().getSelectedObjectID()));

			} else if (app.getHouse().getIntersectedRoomID() != -1
					&& app.getHouse().getIntersectedWallID() != -1) {

				// Runs the build-mode edit; the bubble closes so it does not cover the edited
				// wall.
				editHouse();

				getSuper().bubbleView.closeBubbles();

			}

			// Marks the drag started, which editHouse reads to run startMoveRoom only on the first
			// move.
			isScrollStarted = true;
		}
	}

	/**
	 * Polls the whole queue, so the queue passed in is empty afterwards. Walls whose segment
	 * crosses the line come first, in poll order, then the rest, also in poll order; the count is
	 * how many crossed.
	 */
	public Pair<ArrayList<WallLocation>, Integer> wallLocationRadar(
			Pair<PointF, PointF> line, PriorityQueue<WallLocation> pq) {
		int intersectingLines = 0;
		ArrayList<WallLocation> toRet = new ArrayList<WallLocation>();
		ArrayList<WallLocation> laterAdd = new ArrayList<WallLocation>();
		while (!pq.isEmpty()) {
			WallLocation temp = pq.poll();
			PointF I = new PointF();// this will hold the intersection point
									// between the line and the currently
									// evaluated line segment
			Boolean inter = Utils.innerSegmentsIntersect(
					line.first, line.second,
					temp.m_points[0],
					temp.m_points[1], I);
			if (inter) {
				toRet.add(temp);
				intersectingLines++;

			}

			else {
				laterAdd.add(temp);

			}
		}
		// intersecting walls stay at the beginning of the list
		for (int i = 0; i < laterAdd.size(); i++) {
			toRet.add(laterAdd.get(i));

		}
		return new Pair<ArrayList<WallLocation>, Integer>(
				toRet, intersectingLines);
	}

	/**
	 * Holds every wall of every room, ordered by RoomDistanceComparator for the tap point; 100 is
	 * only the initial capacity.
	 */
	public PriorityQueue<WallLocation> sortWalls(float[] tap) {
		PriorityQueue<WallLocation> toRet = new PriorityQueue<WallLocation>(100,
				new RoomDistanceComparator(tap));
		for (int i = 0; i < app.getHouse().getRooms().size(); i++) {
			Room temp = app.getHouse().getRooms().get(i);
			for (int j = 0; j < temp.getWalls().size(); j++) {
				WallLocation wall = temp.getWalls().get(j);
				toRet.add(wall);
			}
		}
		return toRet;
	}



	/**
	 * Builds a ground segment from the finger 250 units toward negative z, sorts all walls by
	 * distance to the finger, and passes the walls with the count of walls crossing that segment
	 * to Contour.CalcInnerContour.
	 */
	private void calculateEnclosingPolygon() {
		Contour c = new Contour();
		Pair<PointF, PointF> helperLine = new Pair<PointF, PointF>(
				new PointF(m_renderer.getMouse3DX(), m_renderer.getMouse3DZ()),
				new PointF(m_renderer.getMouse3DX(), (m_renderer.getMouse3DZ() - 250)));
		Pair<ArrayList<WallLocation>, Integer> argument = wallLocationRadar(
				helperLine,
				sortWalls(new float[] { m_renderer.getMouse3DX(),
						m_renderer.getMouse3DZ() }));
		c.CalcInnerContour(argument.first, argument.second, new PointF(
				m_renderer.getMouse3DX(), m_renderer.getMouse3DZ()));
	}

	/**
	 * Consumes the flag set by setWallIntersection: when set, the button gets the move and zoom
	 * that would center and enlarge the touched spot; otherwise the button is hidden.
	 */
	private void toggleShowZoomIn() {
		if (showZoomInFlag) {
			showZoomInFlag = false;
			float moderator = getZoomModerator();
			PointF moveVector = new PointF(
					(((getWidth() / 2) - currentX) / moderator),
					(((getHeight() / 2) - currentY) / moderator));
			getSuper().showZoomInButton(moveVector, calculateFocuseZoom());
		} else {
			getSuper().hideZoomInBtn();
		}
	}

	// zoom methods
	private float getZoomModerator() {
		return (float) (Constants.MOVE_DIFF_MODERATOR * getResources().getDisplayMetrics().density
				* app.getNavigator().getZoom());
	}

	/**
	 * 1.6 times density divided by the current zoom; with density 2 and zoom 1.6 it is 2.
	 * setWallIntersection offers the zoom-in button only while this is above 1.
	 */
	private float calculateFocuseZoom() {
		return (float) ((1.6f * getResources().getDisplayMetrics().density / app
				.getNavigator().getZoom()));
	}

	/**
	 * Adds a room only in ADD_ROOM mode; otherwise it just clears the adding flag.
	 */
	private void addRoom() {
		if (app.getBuildModeNumber() != BUILD_MODE.ADD_ROOM) {
			app.setAddingRoom(false, -1);
		} else {
			app.getHouse().unselecSelectedRoom();
			PointF fingerPosition = new PointF(
					m_renderer.getMouse3DX(), m_renderer
							.getMouse3DZ());
			app.getHouse().addWholeRoom(getContext(),
					app.getRoomToAddTemplateIndex(),
					fingerPosition);
			app.getEditMenu().findViewById(R.id.addRoomBtn)
					.setSelected(false);
			app.getEditMenu().findViewById(R.id.addRoomBtn)
					.setEnabled(true);
			// EDIT_HOUSE with MOVE_ROOM makes the rest of the touch drag the new room.
			mTouchMode = TouchMode.EDIT_HOUSE;
			app.setBuildModeNumber(BUILD_MODE.MOVE_ROOM);
			if (getSuper().tuto.TutorialWarnsLimit()
					&& getSuper().tuto.animationState == 1) {
				getSuper().tuto.allowAnimation = true;
			}
		}
	}

	/**
	 * Places the chosen object on the floor (y 0) under the finger; the add button is reset even
	 * when no object was chosen.
	 */
	private void addObject() {
		ExternalObject objectToAdd =  app.getObjToAdd();
		if (objectToAdd != null) {
			if (app.isAddingObject()) {
				objectToAdd.position(
						m_renderer.getMouse3DX(), 0, m_renderer
								.getMouse3DZ());
				app.getHouse().addObject(objectToAdd);
				app.setAddingObject(false);
				// Clears the gallery choice so the next press does not add it again.
				app.onSelectObjectFromGallery(null);
			}
		}
		app.getEditMenu().findViewById(R.id.addObject).setSelected(
				false);
		app.getEditMenu().findViewById(R.id.addObject).setEnabled(true);
	}

	/**
	 * add door to intersected wall, if the door fits inside the wall and does
	 * not collide with another hole.
	 */
	private void addDoor() {

		// Needs the intersected room and wall set by setWallIntersection in onDown.
		int intersectedRoomID = app.getHouse().getIntersectedRoomID();
		int intersectedWallID = app.getHouse().getIntersectedWallID();
		WallLocation w = app.getHouse().getRooms()
				.get(intersectedRoomID)
				.getWalls().get(intersectedWallID); // get current wall location

		PointF[] wallLocation = w.getLocation();
		// The door is centered on the finger's projection onto the wall line.
		PointF proj = Utils.projPointToLine(wallLocation, new PointF(
				m_renderer.getMouse3DX(), m_renderer.getMouse3DZ()));

		// The door is added only when it fits inside the wall and does not overlap another hole.
		if (isPlacingPointOfHoleExitingWallLength(intersectedRoomID, intersectedWallID, proj) == true && w.isHoleColidWithOtherHole(proj) == false) {
			app.getHouse().getRooms()
					.get(intersectedRoomID)
					.getWallLocation(intersectedWallID)
					.setDoor(proj, "from gl render");
			// With the intersection cleared, actionUp's sticking and undo steps, which need an
			// intersected room, do not run again for this tap; the undo is recorded here instead.
			app.getHouse().setIntersectedRoomID(-1);
			app.getHouse().setIntersectedWallID(-1, -1, 0);
			app.getHouse().addUndo(getContext());
			getSuper().refreshUndoRedo();
			app.getHouse().unselecSelectedRoom();
		}

		// The tutorial advances at state 3 whether or not the door was placed.
		if (getSuper().tuto.TutorialWarnsLimit()
				&& getSuper().tuto.animationState == 3) {
			getSuper().tuto.allowAnimation = true;
		}

	}

	/**
	 * Same flow as addDoor, with a window as wide as 0.45 times the wall height setting, the same
	 * width isPlacingPointOfHoleExitingWallLength checks in window mode.
	 */
	public void addWindow() {

		int intersectedRoomID = app.getHouse().getIntersectedRoomID();
		int intersectedWallID = app.getHouse().getIntersectedWallID();
		WallLocation w = app.getHouse().getRooms()
				.get(intersectedRoomID)
				.getWalls().get(intersectedWallID); // get current wall location

		PointF[] wallLocation = w.getLocation();
		PointF proj = Utils.projPointToLine(wallLocation, new PointF(
				m_renderer.getMouse3DX(), m_renderer.getMouse3DZ()));

		Log.d("addwindow", "" + isPlacingPointOfHoleExitingWallLength(intersectedRoomID, intersectedWallID, proj) + "|"
				+ (w.isHoleColidWithOtherHole(proj) == false));

		if (isPlacingPointOfHoleExitingWallLength(intersectedRoomID, intersectedWallID, proj) == true && w.isHoleColidWithOtherHole(proj) == false) {
			app.getHouse().getRooms()
					.get(intersectedRoomID)
					.getWallLocation(intersectedWallID)
					.setWindow(proj, Settings.getHeight(getContext()) * 0.45f);
			app.getHouse().setIntersectedRoomID(-1);
			app.getHouse().setIntersectedWallID(-1, -1, 0);
			app.getHouse().addUndo(getContext());
			getSuper().refreshUndoRedo();
			app.getHouse().unselecSelectedRoom();
		}

	}

	/**
	 * a method to check if holes ready to placed are exiting the length of all
	 * wall segment.
	 * 
	 * @param intersectedRoomID
	 * @param intersectedWallID
	 * @param proj
	 * @return true if the hole placed at proj fits inside the wall
	 */
	public boolean isPlacingPointOfHoleExitingWallLength(int intersectedRoomID,
			int intersectedWallID, PointF proj) {

		WallLocation w = app.getHouse().getRooms()
				.get(intersectedRoomID)
				.getWalls().get(intersectedWallID); // get current wall location

		PointF[] wallLocation = w.getLocation();

		float wallDX = w.getM_points()[1].x - w.getM_points()[0].x;
		float wallDZ = w.getM_points()[1].y - w.getM_points()[0].y;
		float doorWidth = Settings.getDoorWidth(getContext());
		float wallLength = w.getWallLength();

		// Unit direction of the wall, used to step the inner ends in from both ends.
		wallDX /= wallLength;
		wallDZ /= wallLength;

		Log.d("addwindow", "" + app.getBuildModeNumber());

		// The hole width depends on the build mode: door width in ADD_DOOR, otherwise the window
		// size.
		if (app.getBuildModeNumber() == BUILD_MODE.ADD_DOOR) {

			float distanceFromWallStart = Utils.getDistance(new PointF(
					wallLocation[0].x + (wallDX * doorWidth / 2.0f),
					wallLocation[0].y + (wallDZ * doorWidth / 2.0f)), proj);
			float distanceFromWallEnd = Utils.getDistance(new PointF(
					wallLocation[1].x - (wallDX * doorWidth / 2.0f),
					wallLocation[1].y - (wallDZ * doorWidth / 2.0f)), proj);

			if (Math.round((distanceFromWallStart + distanceFromWallEnd) * 1000) / 1000f == Math
					.round((wallLength - doorWidth) * 1000) / 1000f) {
				return true;
			} else
				return false;

		}
		else // adding window

		{
			float addingWindowSize = (Settings.getHeight(getContext()) * 0.45f);

			float distanceFromWallStart = Utils.getDistance(new PointF(
					wallLocation[0].x + (wallDX * addingWindowSize / 2.0f),
					wallLocation[0].y + (wallDZ * addingWindowSize / 2.0f)),
					proj);
			float distanceFromWallEnd = Utils.getDistance(new PointF(
					wallLocation[1].x - (wallDX * addingWindowSize / 2.0f),
					wallLocation[1].y - (wallDZ * addingWindowSize / 2.0f)),
					proj);

			if (Math.round((distanceFromWallStart + distanceFromWallEnd) * 1000) / 1000f == Math
					.round((wallLength - addingWindowSize) * 1000) / 1000f) {
				return true;
			} else
				return false;
		}

	}

	/**
	 * Tests the ray segment from near to far point against the house's objects; on a hit the
	 * object becomes both intersected and selected, and on a miss the IDs are left as they were.
	 */
	private void setObjectIntersection(Ray ray) {// sets the intersected and
												// selected object in house

		float[] distObject = new float[] { Float.MAX_VALUE };
		float[][] pVectors = new float[][] { ray.nearPoint, ray.farPoint };// the
																			// vector
																			// which
																			// represents
																			// the
																			// ray
		ExternalObject intersectedObj = app.getHouse()
				.ObjectIntersect((Activity) getContext(), pVectors, distObject);
		if (intersectedObj != null) {
			app.getHouse().setIntersectedObjectID(intersectedObj.getID());
			app.getHouse().setSelectedObjectID(intersectedObj.getID());
		}
	}

	/**
	 * This method finds the wall intersected by the ray. in case it finds a
	 * wall, the intersected room and wall parameters in house are set to it.
	 * A wall whose face or door the ray meets ahead, or whose top it crosses
	 * inside, wins, the first reached; only when the ray meets none does the
	 * top plane within the pick radius nearest to the tap win.
	 * 
	 * in case the intersected wall is in the selected room the selected room
	 * is not changed, unless moving a wall inside the room.
	 * 
	 * @param r
	 *            - a vector ray that represents the mouse intersection on screen
	 *            in real world vector
	 * */
	private void setWallIntersection(Ray r) {
		float[] currDist = { Float.MAX_VALUE };
		float minDist = Float.MAX_VALUE;
		WallLocation finalInt = null;
		float minNearDist = Float.MAX_VALUE;
		WallLocation nearInt = null;
		int wallsIntersectionCounter = 0;
		// The pick radius shrinks as zoom grows: zoom 2 gives 0.5 units.
		double thresholdRadius = 1f / app.getNavigator().getZoom();
		int finalIndex = 0;

		// Every visible wall of every room is tested.
		for (Room room : app.getHouse().getRooms()) {
			for (WallLocation wallLocation : room.getWalls()) {
				boolean isIntersected = false;
				if (!wallLocation.isHidden()) {// if wall is not hidden
					currDist[0] = Float.MAX_VALUE;
					// Walls whose top plane index is past their mesh list are skipped entirely.
					if (wallLocation.getTopPlaneIndex() < wallLocation.getmWalls().size()) {
						final Mesh topPlane = wallLocation
								.getmWalls().get(
										wallLocation.getTopPlaneIndex());
						
						// Top planes match within the pick radius, and isAhead drops hits behind
						// the eye; each such hit counts toward the zoom-in offer.
						if (topPlane.checkIntersectionForTopPlane(r, currDist, (float)thresholdRadius) && isAhead(r, topPlane)) {
							isIntersected = true;
							wallsIntersectionCounter++;
							PointF intersectionOnTopPlane = new PointF(topPlane.getIntersectionRayWithMesh().x, topPlane.getIntersectionRayWithMesh().z);
									
							float horizontalDistance = Utils.pointToPolygonDistance(intersectionOnTopPlane, topPlane.getVertices());
							
							// In DESIGN mode the first top-plane hit returns at once, because
							// minNearDist starts at its maximum, and the intersection is left
							// unchanged.
							if (horizontalDistance < minNearDist) {
								if(app.getEditMode() == EDIT_MODE.DESIGN )
								{
									return;
								}
								nearInt = wallLocation;
								minNearDist = horizontalDistance;

							}
							// Distance 0 means the hit lies on the top polygon, so it also
							// competes on ray distance with plane index 0.
							if (horizontalDistance == 0 && currDist[0] < minDist) {
								finalInt = wallLocation;
								minDist = currDist[0];
								finalIndex = 0;
							}
						}

						// Door face i is tested with no radius; the nearest hit along the ray
						// keeps i as the plane index.
						for (int i = 0; i < wallLocation.getMeshDoors().size(); i++) {
							currDist[0] = Float.MAX_VALUE;

							if (wallLocation.getMeshDoors().get(i).checkIntersection(r, currDist, 0) && isAhead(r, wallLocation.getMeshDoors().get(i))) {
								isIntersected = true;
								if (currDist[0] < minDist) {
									finalIndex = i ;
									finalInt = wallLocation;
									minDist = currDist[0];

								}

							}
						}
						// Side faces 0 and 1 of the wall are tested the same way.
						for (int i = 0; i <= 1; i++) {
							currDist[0] = Float.MAX_VALUE;
							if (wallLocation.getmWalls().get(i)
									.checkIntersection(r, currDist, 0) && isAhead(r, wallLocation.getmWalls().get(i))) {
								isIntersected = true;
								if (currDist[0] < minDist) {

									finalInt = wallLocation;
									minDist = currDist[0];
									finalIndex = i ;

								}

							}
						}
						// Walls the ray missed lose their highlight, except in room-move mode,
						// where the room's highlight stays.
						if ((!isIntersected) // no intersection with this wall and not in move room mode
								&& app.getBuildModeNumber() != BUILD_MODE.MOVE_ROOM) {
							wallLocation.setSelected(false);
						}

					}
				}
			}
		}

		// Falls back to the top plane nearest to the tap when nothing was hit directly.
		if (finalInt == null)
			finalInt = nearInt;
		if (finalInt != null) {// an intersection was found

			myApp.getHouse().setIntersectedRoomID(finalInt.getRoomID());
			myApp.getHouse().setIntersectedWallID(finalInt.getID(),
					finalInt.getRoomID(), finalIndex);// top or side plain
			
			// Touching another room drops the selection of the old one.
			if(finalInt.getRoomID() != app.getHouse().getSelectedRoomID())
			{
				app.getHouse().unselecSelectedRoom();
			}
			
			// Within the already selected room, only one wall is highlighted when a wall is moved
			// inside the room or deleted. Otherwise the room's highlight is kept.
			if (finalInt.getRoomID() != app.getHouse().getSelectedRoomID() ||((app.getBuildModeNumber() == BUILD_MODE.MOVE_WALL_INSIDE_ROOM || app.getBuildModeNumber() == BUILD_MODE.DELETE_WALL) && finalInt.getRoomID() == app.getHouse().getSelectedRoomID()))

			{
				myApp.getHouse().setSelectedAndColorSingleWall(
						finalInt.getRoomID(), finalInt.getID(), "from wall");
			}


			Log.d(TAG, "intersected" + finalInt.toString());
			Log.d(TAG, "num of intersected in radius = " + wallsIntersectionCounter);
			// several walls near the touch: offer to zoom in
			if (wallsIntersectionCounter >= 2 && calculateFocuseZoom() > 1) {
				// Several walls near the tap while zooming in would still help: toggleShowZoomIn
				// will offer the button.
				showZoomInFlag = true;
			}
		}
	}

	/** True when the point found by m's last intersection test lies ahead of the ray's near point, not behind the eye. */
	private static boolean isAhead(Ray r, Mesh m) {
		Number3d p = m.getIntersectionRayWithMesh();
		// Dot product of the hit offset with the ray direction: near (0, 0, 0), far (0, 0, -10)
		// and a hit at (0, 0, 5) give 5 × -10 = -50, so the hit is behind.
		return (p.x - r.nearPoint[0]) * (r.farPoint[0] - r.nearPoint[0]) + (p.y - r.nearPoint[1]) * (r.farPoint[1] - r.nearPoint[1])
				+ (p.z - r.nearPoint[2]) * (r.farPoint[2] - r.nearPoint[2]) >= 0;
	}

	/**
	 * Moves the room by the change of the snapped position, not of the finger, so the room follows
	 * snapping without drift. Example: previous (1, 1), finger (1.3, 1) snapped to (1.5, 1) moves
	 * the room by (0.5, 0) and stores (1.5, 1).
	 */
	private void moveRoom(final Room movingRoom) {

		Log.d("moveroom", "moving room");

		PointF fingerPointer = new PointF(m_renderer.getMouse3DX(),
				m_renderer.getMouse3DZ());
		PointF deltaMovement = new PointF((fingerPointer.x - this.previousProximated.x), (fingerPointer.y - this.previousProximated.y));
		PointF proximatedPosition =  ProximationInfo.calculateProximationWhenMovingRoom(
				movingRoom, app.getHouse().getIntersectedRoomID(), fingerPointer ,deltaMovement );
		PointF deltaProximation = new PointF(proximatedPosition.x - previousProximated.x, proximatedPosition.y - previousProximated.y);
		
		Log.d(TAG, "is proximated?"+ (proximatedPosition.x != m_renderer.getMouse3DX() || proximatedPosition.y != m_renderer.getMouse3DZ()));
		movingRoom.moveTo(deltaProximation.x, deltaProximation.y);
		previousProximated = proximatedPosition;
	}

	/**
	 * Runs on the first move of a room drag. A stuck room that no longer needs sticking is
	 * detached first: its hidden walls and the walls it hid in other rooms return, merged walls
	 * split back, and each room it left drops the back-reference.
	 */
	private void startMoveRoom(final Room movingRoom) {
		if (movingRoom.isSticked()) {
			if (!app.getHouse().isRoomNeedToBeSticked(movingRoom,
					getContext())) {
				Log.d("unhide", "room  " + movingRoom.getID()
						+ " is unsticked");
				app.getHouse().showHiddenWallsInRoom(movingRoom.getID());
				movingRoom.resetWallsStickedRoomsIDS();
				movingRoom
						.unhideOtherRoomsWallsThatStickedWithThisRoom(getContext());
				app.getHouse().mergeBackWallsOfMovingRoomAndRoomsThatHeStickedWith(
						movingRoom, getContext());
				// the rooms it leaves stay stuck only to the others they touch
				for (Integer roomID : movingRoom.getStickedWithRoomIDS()) {
					Room other = app.getHouse().getRooms().get(roomID);
					other.removeStickedWithRoomID(movingRoom.getID());
					// The other room stays stuck only if it still lists another room.
					other.setIsSticked(!other.getStickedWithRoomIDS().isEmpty(), false, getContext());
				}
				movingRoom.setIsSticked(false, true, getContext());

			}
		}
		// Records the room's vectors relative to the press point for moving it.
		movingRoom.buildVectorsStructure(m_renderer.getMouse3DX(),
				m_renderer.getMouse3DZ());
		
		// Vertex 0 of wall 0 of the moving room is given to mapLines as the excluded vertex.
		VertexInfo someVertexToExclude = new VertexInfo(0, movingRoom.getID(), 0);

		app.getHouse().mapLines(
				(Activity) getContext(), someVertexToExclude, BUILD_MODE.MOVE_ROOM);
		myApp.getHouse().setSelectedAndColorAllRoom(
				app.getHouse().getSelectedRoomID());

		myApp.getHouse().setSelectedAndColorAllRoom(
				app.getHouse().getSelectedRoomID());
	}

	/**
	 * Keeps the intersected object under the finger on the floor and moves its bubble to the
	 * finger's screen point.
	 */
	private void moveObject() {
		int intersectedObject = app.getHouse().getIntersectedObjectID();
		if (intersectedObject != -1) {
			app.getHouse().getObjects().get(intersectedObject)
					.position(m_renderer.getMouse3DX(), 0,
							m_renderer.getMouse3DZ());
			getSuper().bubbleView.openBubbles(
					GLExteriorActivity.BubbleView.OBJECT_BUBBLE, new PointF(
							currentX, currentY));

		}
	}

	/**
	 * In non-top views the labels hide. In a room move they show the room's longest spans;
	 * otherwise they show the selected wall's spans.
	 */
	protected void updateScaleWall() {
		Activity activity = (Activity) getContext();
		if (app.getNavigator().getMode() != CameraMode.LOCKED_IN_90_ANGLE) {
			hideScaleViews();
		} else if (app.getEditMode() == EDIT_MODE.BUILD
				&& app.getBuildModeNumber() == BUILD_MODE.MOVE_ROOM) {
			Room selectedRoom = app.getHouse().getSelectedRoom();
			if (selectedRoom == null) {
				hideScaleViews();
			} else {
				float maxHorizontal = 0;
				float maxVertical = 0;
				WallLocation horizontalWall = null;
				WallLocation verticalWall = null;
				PointF point0;
				PointF point1;
				// A wall whose ends differ in x is measured by its x span even if it is slanted;
				// only walls with equal x count as vertical.
				if (selectedRoom.getWalls().size() > 1) {
					// longest horizontal and vertical walls of the room
					for (int i = 0; i < selectedRoom.getWalls().size(); i++) {
						WallLocation selectedWall = selectedRoom.getWalls().get(i);
						point0 = selectedWall.getM_points()[0];
						point1 = selectedWall.getM_points()[1];
						if ((point0.x - point1.x) != 0) {
							// The labels use the coordinate span, 1 unit = 1 m. Example: a wall from
							// x 0 to 4 shows 4.
							if (maxHorizontal < Math.abs(point0.x - point1.x)) {
								maxHorizontal = Math.abs(point0.x - point1.x);
								horizontalWall = selectedWall;
							}
						} else if ((point0.y - point1.y) != 0
								&& maxVertical < Math.abs(point0.y - point1.y)) {
							maxVertical = Math.abs(point0.y - point1.y);
							verticalWall = selectedWall;
						}
					}
					updateWallsScaleInRoom(activity, horizontalWall, maxHorizontal, verticalWall, maxVertical);
				} else {
					// A one-wall room shows both spans of its selected wall.
					WallLocation selectedWall = app.getHouse().getSelectedWall();
					if (selectedWall == null) {
						hideScaleViews();
					} else {
						point0 = selectedWall.getM_points()[0];
						point1 = selectedWall.getM_points()[1];
						updateNonParallelWallScale(activity, point0, point1);
					}
				}
			}
		} else {
			Room selectedRoom = app.getHouse().getSelectedRoom();
			if (selectedRoom != null) {
				// The selected wall ID is checked against the room's wall count before the wall is
				// looked up.
				if (app.getHouse().getSelectedWallID() < selectedRoom.getWalls().size()) {
					WallLocation selectedWall = app.getHouse().getSelectedWall();
					PointF point0 = selectedWall.getM_points()[0];
					PointF point1 = selectedWall.getM_points()[1];
					// Slanted walls show both spans; walls along an axis show one label.
					if ((point0.x - point1.x) != 0 && (point0.y - point1.y) != 0) {
						updateNonParallelWallScale(activity, point0, point1);
					} else {
						updateParallelWallScale(activity, point0, point1);
					}
				}
			} else if (app.getHouse().getSelectedRoomID() == -1) {
				hideScaleViews();
			}
		}
	}

	/**
	 * Shows one axis label for a wall along x or z and sizes the arrows on either side: (pixel
	 * length - label width) / 2 each, at least 0, so a 400-pixel wall with a 100-pixel label gets
	 * 150-pixel arrows.
	 */
	private void updateParallelWallScale(Activity activity, PointF point0, PointF point1) {
		TextView shownText = null;
		TextView hiddenText = null;
		ImageView firstArrow = null;
		ImageView secondArrow = null;
		ImageView hiddenFirstArrow = null;
		ImageView hiddenSecondArrow = null;
		ViewGroup.LayoutParams params = null;
		float distance = (float) Math.hypot(point0.x - point1.x, point0.y - point1.y);
		float lengthOfWall;
		if ((point0.x - point1.x) == 0) {// vertical wall
			shownText = (TextView) activity.findViewById(R.id.scaleInfoVertical);
			lengthOfWall = getNumOfPixelsBetweenCoordinates(0, point0.y, 0, point1.y);
			firstArrow = (ImageView) activity.findViewById(R.id.scaleLayoutVeritcalUp);
			secondArrow = (ImageView) activity.findViewById(R.id.scaleLayoutVeritcalDown);
			hiddenText = (TextView) activity.findViewById(R.id.scaleInfoHorizontal);
			hiddenFirstArrow = (ImageView) activity.findViewById(R.id.scaleLayoutHorizontalLeft);
			hiddenSecondArrow = (ImageView) activity.findViewById(R.id.scaleLayoutHorizontalRight);
			params = firstArrow.getLayoutParams();
			params.height = (int) Math.max(0, (lengthOfWall - shownText.getWidth()) / 2);
			firstArrow.setLayoutParams(params);
			params = secondArrow.getLayoutParams();
			params.height = (int) Math.max(0, (lengthOfWall - shownText.getWidth()) / 2);
			secondArrow.setLayoutParams(params);
		} else if ((point0.y - point1.y) == 0) {// horizontal wall
			shownText = (TextView) activity.findViewById(R.id.scaleInfoHorizontal);
			lengthOfWall = getNumOfPixelsBetweenCoordinates(point0.x, 0, point1.x, 0);
			firstArrow = (ImageView) activity.findViewById(R.id.scaleLayoutHorizontalLeft);
			secondArrow = (ImageView) activity.findViewById(R.id.scaleLayoutHorizontalRight);
			hiddenText = (TextView) activity.findViewById(R.id.scaleInfoVertical);
			hiddenFirstArrow = (ImageView) activity.findViewById(R.id.scaleLayoutVeritcalUp);
			hiddenSecondArrow = (ImageView) activity.findViewById(R.id.scaleLayoutVeritcalDown);
			params = firstArrow.getLayoutParams();
			params.width = (int) Math.max(0, (lengthOfWall - shownText.getWidth()) / 2);
			params.width = (int) Math.max(0, (lengthOfWall - shownText.getWidth()) / 2);
			secondArrow.setLayoutParams(params);
		}
		// The label is made as tall as it is wide.
		shownText.setHeight(shownText.getWidth());
		shownText.setVisibility(View.VISIBLE);
		if (Settings.getUnits(activity).equals("meters")) {
			shownText.setText(new DecimalFormat("##.##").format(distance) + " m");
		} else {
			// Feet are rounded to two decimals after conversion.
			distance = (float) (Math.round(Settings.convertToFeet(distance) * 100.0) / 100.0);
			shownText.setText(new DecimalFormat("##.##").format(distance) + " ft");
		}
		firstArrow.setVisibility(View.VISIBLE);
		firstArrow.setLayoutParams(params);
		secondArrow.setVisibility(View.VISIBLE);
		secondArrow.setLayoutParams(params);
		// The other axis's label and arrows hide only before the drag starts.
		if (!isScrollStarted) {
			hiddenText.setVisibility(View.INVISIBLE);
			hiddenFirstArrow.setVisibility(View.INVISIBLE);
			hiddenSecondArrow.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each non-zero span, x then z, gets its label and two arrows; a zero span leaves that axis as
	 * it was.
	 */
	private void updateNonParallelWallScale(Activity activity, PointF point0, PointF point1) {
		TextView horizontalText = (TextView) activity.findViewById(R.id.scaleInfoHorizontal);
		horizontalText.setHeight(horizontalText.getWidth());
		double lengthOfWall = getNumOfPixelsBetweenCoordinates(point0.x, 0, point1.x, 0);
		float distance = Math.abs(point0.x - point1.x);
		if (distance != 0) {
			showScaleTextOnScreen(horizontalText, distance);
			ImageView rightArrow = (ImageView) activity.findViewById(R.id.scaleLayoutHorizontalRight);
			rightArrow.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = rightArrow.getLayoutParams();
			params.width = (int) Math.max(0.0, (lengthOfWall - horizontalText.getWidth()) / 2.0);
			rightArrow.setLayoutParams(params);
			ImageView leftArrow = (ImageView) activity.findViewById(R.id.scaleLayoutHorizontalLeft);
			leftArrow.setVisibility(View.VISIBLE);
			params = leftArrow.getLayoutParams();
			params.width = (int) Math.max(0.0, (lengthOfWall - horizontalText.getWidth()) / 2.0);
			leftArrow.setLayoutParams(params);
		}
		TextView verticalText = (TextView) activity.findViewById(R.id.scaleInfoVertical);
		verticalText.setHeight(verticalText.getWidth());
		distance = Math.abs(point0.y - point1.y);
		if (distance != 0) {
			showScaleTextOnScreen(verticalText, distance);
			float heightOfWall = getNumOfPixelsBetweenCoordinates(0, point0.y, 0, point1.y);
			Log.d(TAG, "heightOfWall = " + heightOfWall);
			ImageView upArrow = (ImageView) activity.findViewById(R.id.scaleLayoutVeritcalUp);
			upArrow.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = upArrow.getLayoutParams();
			params.height = (int) Math.max(0, (heightOfWall - verticalText.getWidth()) / 2);
			upArrow.setLayoutParams(params);
			ImageView downArrow = (ImageView) activity.findViewById(R.id.scaleLayoutVeritcalDown);
			downArrow.setVisibility(View.VISIBLE);
			params = downArrow.getLayoutParams();
			params.height = (int) Math.max(0, (heightOfWall - verticalText.getWidth()) / 2);
			downArrow.setLayoutParams(params);
		}
	}

	/**
	 * A null wall leaves that axis's views as they were.
	 */
	private void updateWallsScaleInRoom(Activity activity, WallLocation horizontalWall, float maxHorizontal,
			WallLocation verticalWall, float maxVertical) {
		if (horizontalWall != null) {
			TextView scaleText = (TextView) activity.findViewById(R.id.scaleInfoHorizontal);
			float sizeOfWall = getNumOfPixelsBetweenCoordinates(horizontalWall.getM_points()[0].x, 0,
					horizontalWall.getM_points()[1].x, 0);
			showScaleTextOnScreen(scaleText, maxHorizontal);
			ImageView rightArrow = (ImageView) activity.findViewById(R.id.scaleLayoutHorizontalRight);
			rightArrow.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = rightArrow.getLayoutParams();
			params.width = (int) Math.max(0, (sizeOfWall - scaleText.getWidth()) / 2);
			rightArrow.setLayoutParams(params);
			ImageView leftArrow = (ImageView) activity.findViewById(R.id.scaleLayoutHorizontalLeft);
			leftArrow.setVisibility(View.VISIBLE);
			params = leftArrow.getLayoutParams();
			params.width = (int) Math.max(0, (sizeOfWall - scaleText.getWidth()) / 2);
			leftArrow.setLayoutParams(params);
		}
		if (verticalWall != null) {
			TextView scaleText = (TextView) activity.findViewById(R.id.scaleInfoVertical);
			scaleText.setHeight(scaleText.getWidth());
			float sizeOfWall = getNumOfPixelsBetweenCoordinates(0, verticalWall.getM_points()[0].y, 0,
					verticalWall.getM_points()[1].y);
			showScaleTextOnScreen(scaleText, maxVertical);
			ImageView upArrow = (ImageView) activity.findViewById(R.id.scaleLayoutVeritcalUp);
			upArrow.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = upArrow.getLayoutParams();
			params.height = (int) Math.max(0, (sizeOfWall - scaleText.getWidth()) / 2);
			upArrow.setLayoutParams(params);
			ImageView downArrow = (ImageView) activity.findViewById(R.id.scaleLayoutVeritcalDown);
			downArrow.setVisibility(View.VISIBLE);
			params = downArrow.getLayoutParams();
			params.height = (int) Math.max(0, (sizeOfWall - scaleText.getWidth()) / 2);
			downArrow.setLayoutParams(params);
		}
	}

	/**
	 * Hides both axis labels and all four arrows.
	 */
	protected void hideScaleViews() {
		Activity activity = (Activity) getContext();
		TextView horizontalText = (TextView) activity.findViewById(R.id.scaleInfoHorizontal);
		horizontalText.setVisibility(View.INVISIBLE);
		TextView verticalText = (TextView) activity.findViewById(R.id.scaleInfoVertical);
		verticalText.setHeight(verticalText.getWidth());
		verticalText.setVisibility(View.INVISIBLE);
		ImageView rightArrow = (ImageView) activity.findViewById(R.id.scaleLayoutHorizontalRight);
		rightArrow.setVisibility(View.INVISIBLE);
		ImageView leftArrow = (ImageView) activity.findViewById(R.id.scaleLayoutHorizontalLeft);
		leftArrow.setVisibility(View.INVISIBLE);
		ImageView upArrow = (ImageView) activity.findViewById(R.id.scaleLayoutVeritcalUp);
		upArrow.setVisibility(View.INVISIBLE);
		ImageView downArrow = (ImageView) activity.findViewById(R.id.scaleLayoutVeritcalDown);
		downArrow.setVisibility(View.INVISIBLE);
	}


	/**
	 * Runs the edit for the current build mode on each move; it needs an intersected room for the
	 * clash check at the end.
	 */
	private void editHouse() {

		
		app.getHouse().setAllLinesTransparent();

		if (app.getBuildModeNumber() == BUILD_MODE.PAINT_WALL) {
			paintWallDrag(m_renderer.getMouse3DX(), m_renderer.getMouse3DZ());
		}

		else if (app.getHouse().getIntersectedRoomID() != -1) {

			// Moving a wall drags its neighbours and labels the longest of them.
			if (app.getBuildModeNumber() == BUILD_MODE.MOVE_WALL_INSIDE_ROOM) {
				moveWallInsideRoom();
				showScaleOfNeighboursWall(this.movingWallNeighboursVertex0,
						this.movingWallNeighboursVertex1);
			}

			else if (app.getBuildModeNumber() == BUILD_MODE.MOVE_HOLE) {

				moveHole();
			}

			else if (app.getBuildModeNumber() == BUILD_MODE.RESIZE_ROOM)
			{// resize room
				// Only rooms with more than one wall are scaled.
				if (app.getHouse().getRooms()
						.get(app.getHouse().getIntersectedRoomID()).getWalls().size() > 1) {
					scaleRoom(m_renderer.getMouse3DX(),
							m_renderer.getMouse3DZ());
				}
			} else if (app.getBuildModeNumber() == BUILD_MODE.RESIZE_WALL) {// stretch
																			// wall
				resizeWallDrag(m_renderer.getMouse3DX(), m_renderer.getMouse3DZ());
			}
			else if (app.getBuildModeNumber() == BUILD_MODE.MOVE_ROOM) {// move
																		// all
																		// room
				final Room movingRoom = app.getHouse().getRooms()
						.get(app.getHouse().getIntersectedRoomID());
				// The first move detaches and prepares the room; later moves shift it.
				if (isScrollStarted == false) {
					startMoveRoom(movingRoom);

				} else {
					moveRoom(movingRoom);

				}
			}
		} else if (mTouchMode == TouchMode.TOUCH_MODE_RESIZE_ROOM)
		{
			scaleRoom(m_renderer.getMouse3DX(),
					m_renderer.getMouse3DZ());
		}

		// Checks the edited room against objects and walls after every edit step.
		app.getHouse().setClasheMovingRoomNObjectsNWalls(
				app.getHouse().getRooms()
						.get(app.getHouse().getIntersectedRoomID()));
		
	}


	/**
	 * Stretches the intersected wall from the end chosen by the finger's side of the wall center.
	 */
	public void resizeWallDrag(float moveWallToX, float moveWallToZ) {
		if (app.getHouse().getIntersectedRoomID() != -1) {

			int selectedroomID = app.getHouse().getIntersectedRoomID();
			int selectedwallID = app.getHouse().getIntersectedWallID();

			final Room selectedRoom = app.getHouse().getRooms()
					.get(selectedroomID);
			final WallLocation movingWall = app.getHouse().getRooms()
					.get(selectedroomID).getWalls().get(selectedwallID);

			int indexOfMovingVertex;
			// A positive value drags vertex 0, anything else vertex 1.
			if (movingWall.getMouseLeftRightToCenter() > 0) {// vertex to move according to mouse location to
											// wall center
				indexOfMovingVertex = 0;
			} else {
				indexOfMovingVertex = 1;
			}

			dragVertex(moveWallToX, moveWallToZ, indexOfMovingVertex);
		}
	}

	
	
	/**
	 * dragVertex method is used to move one vertex of a wall. used by the
	 * paint wall method, as well as the resize wall method.
	 * 
	 * @param moveWallToX
	 * @param moveWallToZ
	 * @param indexOfMovingVertex
	 */
	public void dragVertex(final float moveWallToX,
			final float moveWallToZ, int indexOfMovingVertex) {
		if (app.getHouse().getIntersectedRoomID() != -1) {

			int selectedroomID = app.getHouse().getIntersectedRoomID();
			int selectedwallID = app.getHouse().getIntersectedWallID();

			// here we capture the room and it's wallLocation
			final Room roomOfResizingWall = app.getHouse().getRooms().get(selectedroomID);
			final WallLocation movingWall = app.getHouse().getRooms().get(selectedroomID).getWalls().get(selectedwallID);


			PointF fingerPointer = new PointF(moveWallToX, moveWallToZ);
			PointF moveVertex = ProximationInfo.calculateProximationWhenMovingVertex(movingWall, selectedwallID, selectedroomID, fingerPointer, indexOfMovingVertex, (float) app.getNavigator().getZoom());
			float moveWallToX1 = moveVertex.x;
			float moveWallToZ1 = moveVertex.y;

			// -1 means no limit; in PAINT_WALL mode no branch of the helper matches, so it returns
			// -1 and the painted end follows the snapped finger.
			float distanceFromCenterToResizeRoom = calculateLimitDistanceFromCenterToResizeRoom(roomOfResizingWall);
			
			float movingWallNAngel = (float) Math.atan2((movingWall.getZ2() - movingWall.getZ1()), (movingWall.getX2() - movingWall.getX1()));
			float movingWallNormalAngel = (float) Math.toDegrees(movingWallNAngel) + 90;// normal angle to the wall
			// limit line through the moving vertex, perpendicular to the wall
			limitLinex1 = movingWall.getM_points()[indexOfMovingVertex].x
					+ (float) Math.cos(Math.toRadians(movingWallNormalAngel))
					* movingWall.getWallLength() / 2;
			limitLinez1 = movingWall.getM_points()[indexOfMovingVertex].y
					+ (float) Math.sin(Math.toRadians(movingWallNormalAngel))
					* movingWall.getWallLength() / 2;
			limitLinex2 = movingWall.getM_points()[indexOfMovingVertex].x
					- (float) Math.cos(Math.toRadians(movingWallNormalAngel))
					* movingWall.getWallLength() / 2;
			limitLinez2 = movingWall.getM_points()[indexOfMovingVertex].y
					- (float) Math.sin(Math.toRadians(movingWallNormalAngel))
					* movingWall.getWallLength() / 2;

			// the vertex moves only if the new position is on the other side
			// of the limit line than the room center, or there is no limit
			if (!Utils.sameSign(Utils.getPointSide(limitLinex1, limitLinez1,
					limitLinex2, limitLinez2, moveWallToX1, moveWallToZ1),
					Utils.getPointSide(limitLinex1, limitLinez1,
							limitLinex2, limitLinez2,
							roomOfResizingWall.getCenterX(), roomOfResizingWall
									.getCenterZ()))
					|| distanceFromCenterToResizeRoom == -1) {
				
				
				if (indexOfMovingVertex == 0) {
					movingWall.setWallCoordinates(moveWallToX1, moveWallToZ1,
							movingWall.getX2(), movingWall.getZ2(), getContext(), "");
				} else {
					movingWall.setWallCoordinates(movingWall.getX1(),
							movingWall.getZ1(), moveWallToX1, moveWallToZ1, getContext(), "");
				}
			}

			// The center is recomputed so the next move's limit test uses the changed wall.
			app.getHouse().getRooms().get(selectedroomID)
					.calculateRoomCenter();
		}

	}

	/**
	 * Shifts the intersected wall in parallel by the finger's travel since the last snapped point
	 * and drags connected walls along. Horizontal and vertical walls move on one axis only;
	 * slanted walls move along their normal. Then child walls copy the new position, each
	 * neighbour's touching vertex is replaced, holes that no longer fit are removed and the room
	 * center is recomputed.
	 */
	public void moveWallInsideRoom() {
		Room movingRoomInstance = app.getHouse().getRooms()
				.get(app.getHouse().getIntersectedRoomID());

		if (movingRoomInstance != null) {
			WallLocation movingWallInsideRoom = movingRoomInstance.getWalls()
					.get(app.getHouse().getIntersectedWallID());
			if (movingWallInsideRoom != null) {

				PointF fingerPointer, deltaMovement;
				// Finger travel is measured from the last snapped point, not the last raw finger
				// position.
				float touchDiffX = currentX3D
						- this.previousProximated.x, touchDiffZ = currentZ3D
						- this.previousProximated.y;

				float[] movingWallnormal;

				ArrayList<Room> rooms = app.getHouse().getRooms();
				Room roomOfMovingWall =  rooms.get(app.getHouse()
						.getIntersectedRoomID());// get the selected room


				float distanceFromCenterToResizeRoom = calculateLimitDistanceFromCenterToResizeRoom(roomOfMovingWall);

				float movingWallAngle = (float) Math.atan2(roomOfMovingWall.getCenterZ()
						- movingWallInsideRoom.getCenterZ() , roomOfMovingWall.getCenterX() - movingWallInsideRoom.getCenterX() );
				float limitXPoint = (float) (roomOfMovingWall.getCenterX() - distanceFromCenterToResizeRoom * Math.cos(movingWallAngle));
				float limitZPoint = (float) (roomOfMovingWall.getCenterZ() - distanceFromCenterToResizeRoom * Math.sin(movingWallAngle));	
				float DX = limitXPoint - movingWallInsideRoom.getCenterX();
				float DZ = limitZPoint - movingWallInsideRoom.getCenterZ();
			  limitLinex1 = movingWallInsideRoom.getX1() + DX;
				limitLinez1 = movingWallInsideRoom.getZ1() + DZ;
				limitLinex2 = movingWallInsideRoom.getX2() + DX;
				limitLinez2 = movingWallInsideRoom.getZ2() + DZ;

				if (movingWallInsideRoom.getWallKind() == WallLocation.WALL_KIND_WITHOUT_HOLES) {
					movingWallnormal = movingWallInsideRoom
							.getmWalls().get(0).getCoefficients();
				} else {
					movingWallnormal = movingWallInsideRoom
							.getMeshDoors().get(0).getCoefficients();
				}

				float wallCenterX = movingWallInsideRoom.getCenterX();
				float wallCenterZ = movingWallInsideRoom.getCenterZ();

				// The proposed new wall center is snapped before use.
				float wallCenterAfterMoveX = wallCenterX + touchDiffX;
				float wallCenterAfterMoveZ = wallCenterZ + touchDiffZ;
				fingerPointer = new PointF(wallCenterAfterMoveX, wallCenterAfterMoveZ);
				deltaMovement = new PointF(touchDiffX, touchDiffZ);

				PointF proximatedPoint =  ProximationInfo
						.calculateProximationWhenMovingWallInsideRoom(
								movingWallInsideRoom, fingerPointer, deltaMovement);
				
				// Stored so the next move measures from the snapped point.
				this.previousProximated = proximatedPoint;

				PointF moveVector;
				if (Utils.isLineHorizontal(movingWallInsideRoom
						.getM_points())) {
					// A horizontal wall moves only in z: wall (0, 2)-(4, 2) with the snapped point
					// at z 2.5 moves by (0, 0.5).
					moveVector = new PointF(0,proximatedPoint.y- movingWallInsideRoom.getM_points()[0].y);
				}
				else if (Utils.isLineVertical(movingWallInsideRoom.getM_points())) {
					moveVector = new PointF(proximatedPoint.x - movingWallInsideRoom
							.getM_points()[0].x,0);
				}
				else if (Math.abs(movingWallnormal[2]) > 0
						|| Math.abs(movingWallnormal[0]) > 0) {// check that t will not be divided by zero
					float t;
					// t uses the larger normal component: normal (0.6, 0.8) in x and z, center z 0
					// and snapped z 0.4 give t 0.5 and a move of (0.3, 0.4).
					if (Math.abs(movingWallnormal[2]) >= Math.abs(movingWallnormal[0])) {// move along the wall normal
						t = (proximatedPoint.y - wallCenterZ)
								/ movingWallnormal[2];
					} else {
						t = (proximatedPoint.x - wallCenterX)
								/ movingWallnormal[0];
					}

					moveVector = new PointF(movingWallnormal[0] * t,
							movingWallnormal[2] * t);
				}

				else
				{
					// A zero normal gives no move.
					moveVector = new PointF();	
				}
				
				PointF[] currentPoints = movingWallInsideRoom.getM_points();
				PointF[] movingWallNewCoords = new PointF[2];
				
				movingWallNewCoords[0] = new PointF(currentPoints[0].x	+ moveVector.x,	currentPoints[0].y	+ moveVector.y);
				movingWallNewCoords[1] = new PointF(currentPoints[1].x	+ moveVector.x,	currentPoints[1].y	+ moveVector.y);

				for (WallLocation movingWallChildWall : this.movingWallChildWalls) {
					movingWallChildWall.setWallCoordinates(movingWallNewCoords, getContext(), "");
				}


				for (NeighbourInfo neighbour : this.movingWallNeighboursVertex0) {
					int coordinateToMove = neighbour.movingWallNeighbourCoord;
					final PointF[] neighbourVertices = neighbour.wl.getM_points();

					// Coordinate 0 means the neighbour's start touches the moved vertex; the other
					// end stays. Example: neighbour (0, 0)-(0, 2) with coordinate 1 becomes (0,
					// 0)-(0, 2.5) when vertex 0 moves to (0, 2.5).
					if (coordinateToMove == 0) {
						followNeighbourToCoords(movingRoomInstance, neighbour,
								new PointF[] {movingWallNewCoords[0], neighbourVertices[1]}, 0);
	
					} else {
						followNeighbourToCoords(movingRoomInstance, neighbour,
								new PointF[]{neighbourVertices[0],	movingWallNewCoords[0] }, 0);
					}

				}

				for (NeighbourInfo neighbour : this.movingWallNeighboursVertex1) {
					int coordinateToMove = neighbour.movingWallNeighbourCoord;
					final PointF[] neighbourVertices	 = neighbour.wl.getM_points();

					if (coordinateToMove == 0) {
						followNeighbourToCoords(movingRoomInstance, neighbour,
								new PointF[]{movingWallNewCoords[1], neighbourVertices[1]}, 1); 
					} else {
						followNeighbourToCoords(movingRoomInstance, neighbour,
								new PointF[]{ neighbourVertices[0], movingWallNewCoords[1] }, 1);
	
					}
				}


				// apply changes to the moving wall
				movingWallInsideRoom.setWallCoordinates(movingWallNewCoords,
						getContext(), "");
				

				// Neighbours have changed length, so holes that no longer fit in them are removed.
				findAndRemoveMovingWallColliedWithHole(	movingWallNewCoords,
						this.movingWallNeighboursVertex0);
				
				findAndRemoveMovingWallColliedWithHole(	movingWallNewCoords,
						this.movingWallNeighboursVertex1);
				
				roomOfMovingWall.calculateRoomCenter();

			}
		}

	}
	
	/**
	 * Picks the longest neighbour from both lists and labels its span; a slanted longest neighbour
	 * gets no label.
	 */
	private void showScaleOfNeighboursWall( ArrayList<NeighbourInfo> neighboursV1,
			ArrayList<NeighbourInfo> neighboursV2)
	{
		WallLocation wl = null;
		Activity activity = (Activity) getContext();
		double maxDistance = 0;
		double distance;

		for (NeighbourInfo neighbour : neighboursV1) {
			PointF point0 = neighbour.wl.getM_points()[0];
			PointF point1 = neighbour.wl.getM_points()[1];
			distance = Math.hypot(point0.x - point1.x, point0.y
					- point1.y) / 2.0;
			
			if(distance > maxDistance){
				
				maxDistance = distance;
				wl = neighbour.wl;
			}
				
		}
		
		for (NeighbourInfo neighbour : neighboursV2) {
			
			PointF point0 = neighbour.wl.getM_points()[0];
			PointF point1 = neighbour.wl.getM_points()[1];
			distance = Math.hypot(point0.x - point1.x, point0.y
					- point1.y) / 2.0;
			
			if(distance > maxDistance){
				
				maxDistance = distance;
				wl = neighbour.wl;
			}
				
			}
		
		if(wl != null)
		{
			PointF point0 = wl.getM_points()[0];
			PointF point1 = wl.getM_points()[1];
			if ((point0.y - point1.y) == 0) {
				updateWallsScaleInRoom(activity, wl, Math.abs(point0.x - point1.x), null, 0);	
			}
			else if ((point0.x - point1.x) == 0)
			{
				updateWallsScaleInRoom(activity, null, 0, wl, Math.abs(point0.y - point1.y));	
			}
				
		}
	}

	/**
	 * The neighbour wall takes exactly the coordinates given.
	 */
	private void followNeighbourToCoords(Room movingWallsRoom,
			NeighbourInfo neighbour, PointF[]  newMovingWallCoords, int movingWallCommonVertexIndex) {

		// the neighbour wall takes the given coordinates
		neighbour.wl.setWallCoordinates(newMovingWallCoords,
				getContext(), "");

	}


	/**
	 * Moves the wall center along its normal until its z (or x, when the normal's x is larger)
	 * matches the touch: center (2, 0), normal (0, 1) and touch (3, 1.5) give t 1.5 and (2, 1.5).
	 */
	public PointF getMovingWallNewCenterCoordinatesMoveParallel(
			WallLocation movingWall, PointF touch) {
		float[] movingWallnormal;
		float t = 0;// scalar

		// extract value from mesh or door of wall
		if (movingWall.getWallKind() == WallLocation.WALL_KIND_WITHOUT_HOLES) {
			movingWallnormal = movingWall
					.getmWalls().get(0).getCoefficients();
		} else {
			movingWallnormal = movingWall
					.getMeshDoors().get(0).getCoefficients();

		}

		float wallCenterX = movingWall.getCenterX();
		float wallCenterZ = movingWall.getCenterZ();
		if (Math.abs(movingWallnormal[2]) >= Math.abs(movingWallnormal[0])) {// value t of moving vector along the normal
			t = (touch.y - wallCenterZ) / (movingWallnormal[2]);
		} else {
			t = (touch.x - wallCenterX) / (movingWallnormal[0]);
		}

		return new PointF(wallCenterX + t* movingWallnormal[0], wallCenterZ + t* movingWallnormal[2]);
																												
	}

	/**
	 * Checks both end points of each hole, its center plus and minus half its width along the wall
	 * direction, and removes the hole when either end falls off the neighbour wall's segment.
	 */
	public int[] findAndRemoveMovingWallColliedWithHole(
			PointF[] movingWallLocation, ArrayList<NeighbourInfo> neighbourInfos) {

		for (int i = 0; i < neighbourInfos.size(); i++) { // go over all neighbour
														// walls to remove the
														// holes that no longer
														// fit in them
			WallLocation neighborWallOfMovingWall = neighbourInfos.get(i).wl;
			PointF[] neighborWallOfMovingWallPoints = neighborWallOfMovingWall
					.getM_points();
			if (neighborWallOfMovingWall.getWallKind() == WallLocation.WALL_KIND_WITH_HOLES) {
				Vector<HoleInfo> holes = neighborWallOfMovingWall
						.getHolesInfo();
				for (int j = 0; j < holes.size(); j++) {
					HoleInfo neighborHole = holes.get(j);

					// calculating the end points of the hole
					PointF neighborWallOfMovingWallDirection = neighborWallOfMovingWall
							.getWallDirection();
					PointF p1 = new PointF(neighborHole.getCenterPosition().x
							+ neighborHole.getHoleWidth() / 2
							* neighborWallOfMovingWallDirection.x,
							neighborHole.getCenterPosition().y
									+ neighborHole.getHoleWidth() / 2
									* neighborWallOfMovingWallDirection.y);
					PointF p2 = new PointF(neighborHole.getCenterPosition().x
							- neighborHole.getHoleWidth() / 2
							* neighborWallOfMovingWallDirection.x,
							neighborHole.getCenterPosition().y
									- neighborHole.getHoleWidth() / 2
									* neighborWallOfMovingWallDirection.y);

					if ((Utils.isPointOnSegment(
							neighborWallOfMovingWallPoints[0],
							neighborWallOfMovingWallPoints[1], p1) == false || Utils
							.isPointOnSegment(
									neighborWallOfMovingWallPoints[0],
									neighborWallOfMovingWallPoints[1], p2) == false)) {
						// the hole exceeds the neighbour wall
						neighborWallOfMovingWall.removeHoleInfo(j, getContext());
					}
				}
			}
		}
		return null;
	}

	/**
	 * checks the walls of the room that contain doors, using the first and
	 * the last door of each.
	 * 
	 * if the mode is resize room: if a last door is closer to the wall end
	 * than the door width, returns the distance from the room center to the
	 * moving wall center.
	 * 
	 * if the mode is move wall inside room: if the first door of another wall
	 * is closer to its start, or its last door closer to its end, than the
	 * door width, returns the distance from the room center to the moving wall
	 * center.
	 * 
	 * if the mode is resize wall: in the same case returns the distance from
	 * the room center to the moving vertex.
	 * 
	 * otherwise returns 1 in resize room mode and -1 in the other modes.
	 * 
	 * @param room
	 * @return the limit distance from the room center
	 */
	public float calculateLimitDistanceFromCenterToResizeRoom(
			Room room) {
		float minimumDistanceFound = 1.f;
		int nWalls = room.getWalls().size();
		final WallLocation movingWallLocation = room.getWallLocation(app
				.getHouse().getIntersectedWallID());

		// the distance between the moving wall and the room center
		float distanceFromMovingWallCenterToRoomCenter = Utils.getDistance(new PointF(room.getCenterX(),
				room.getCenterZ()),
				new PointF(movingWallLocation.getCenterX(), movingWallLocation
								.getCenterZ()));

		for (int i = 0; i < nWalls; i++) {
			
			WallLocation w = room.getWalls().get(i);
			if(w.getWallKind() == WallLocation.WALL_KIND_WITH_HOLES) // check if current wall has a door.
			{
				int nDoors = w.getNumberDoors();
				// Uses the first and the last hole of plane 0; a door width of 0.9 with the last
				// door's center 0.6 from the wall end counts as near.
				float distanceFromFirstDoorToWallStart = Utils.getDistance(w
						.getmPlanes()[0].getHoles().get(0).getCenterPosition(),
						w.getM_points()[0]);
				float distanceFromLastDoorToWallEnd = Utils.getDistance(w
						.getmPlanes()[0].getHoles().get(nDoors - 1)
						.getCenterPosition(), w.getM_points()[1]);
				if (app.getBuildModeNumber() == BUILD_MODE.RESIZE_ROOM) {
					if (distanceFromLastDoorToWallEnd < Settings
							.getDoorWidth(getContext()))
					{
						return distanceFromMovingWallCenterToRoomCenter;
					}
				} else if (app.getBuildModeNumber() == BUILD_MODE.MOVE_WALL_INSIDE_ROOM) {
					if (i != movingWallLocation.getID()) {
						if (distanceFromFirstDoorToWallStart < Settings
								.getDoorWidth(getContext())
								|| distanceFromLastDoorToWallEnd < Settings
										.getDoorWidth(getContext())) {
							return distanceFromMovingWallCenterToRoomCenter;
						}
					}
				} else if (app.getBuildModeNumber() == BUILD_MODE.RESIZE_WALL) {
					if (distanceFromFirstDoorToWallStart < Settings
							.getDoorWidth(getContext())
							|| distanceFromLastDoorToWallEnd < Settings
									.getDoorWidth(getContext())) {
						
						int movingVertex;
						if (movingWallLocation.getMouseLeftRightToCenter() > 0) {// vertex to take according to mouse location to
														// wall center
							movingVertex = 0;
						} else {
							movingVertex = 1;
						}
						distanceFromMovingWallCenterToRoomCenter = Utils.getDistance(new PointF(room.getCenterX(),
										room.getCenterZ()), 
										movingWallLocation.getM_points()[ movingVertex]);

						return distanceFromMovingWallCenterToRoomCenter;
					}

				}
			}
		}

		// Without a near door, RESIZE_ROOM gets a limit of 1 and every other mode gets -1, meaning
		// no limit.
		if (app.getBuildModeNumber() != BUILD_MODE.RESIZE_ROOM) {
			minimumDistanceFound = -1;
		}
		return minimumDistanceFound;
	}

	/**** Camera zoom methods ******/
	private void Zoom(float val) {
		// Every zoom also refreshes the map scale label.
		app.getNavigator().Zoom(val);
		changeMapScale();
	}

	/**
	 * Moves the eye by the pixel travel since the anchor divided by the moderator; if the
	 * moderator comes to 40, a 20-pixel drag moves the eye 0.5. The anchor then moves to the
	 * finger.
	 */
	private void moveCamera() {
		float dx = currentX - m_startPanScene.x;
		float dy = currentY - m_startPanScene.y;

		float moderator = (float) (Constants.MOVE_DIFF_MODERATOR * getResources().getDisplayMetrics().density
				* app.getNavigator().getZoom());
		app.getNavigator().moveEye(dx / moderator, dy / moderator);
		m_startPanScene.x = currentX;
		m_startPanScene.y = currentY;
	}

	/**
	 * Prepares a wall move inside a room by collecting the walls that must follow: the room's own
	 * walls and the walls of every room stuck to it. Each other wall lands in the first matching
	 * group: equal walls become child walls; otherwise a vertex near the moving wall's vertex 0
	 * puts it in the vertex 0 list, else one near vertex 1 in the vertex 1 list.
	 */
	public void startMoveWallInsideRoom() {

		Log.d(TAG, "startMoveWallInsideRoom");
		
		// The drag's travel is measured from this point by moveWallInsideRoom.
		previousProximated = new PointF(m_renderer.getMouse3DX(), m_renderer.getMouse3DZ());

		Room roomOfMovingWall = app.getHouse().getRooms().get(app.getHouse().getIntersectedRoomID());
		if (roomOfMovingWall != null) {
			final WallLocation movingWallInsideRoom = roomOfMovingWall.getWalls().get(app.getHouse().getIntersectedWallID());
			if (movingWallInsideRoom != null) {
				this.movingWallNeighboursVertex1.clear();
				this.movingWallNeighboursVertex0.clear();

				// temporary room collecting the walls of this room and of the
				// rooms stuck to it
				Room allStickiedRooms = new Room(getContext(), -1);
				for (Integer stickedId : roomOfMovingWall
						.getStickedWithRoomIDS()) {
					for (WallLocation wl : app.getHouse().getRooms()
							.get(stickedId).getWalls()) {
						allStickiedRooms.getWalls().add(wl);
					}
				}
				for (WallLocation wl : roomOfMovingWall.getWalls()) {
					allStickiedRooms.getWalls().add(wl);
				}

				PointF[] movingWallPoints =movingWallInsideRoom.getM_points();
				
				NEIGHBOUR_FOR: for (WallLocation otherWallLocation : allStickiedRooms.getWalls()) {	
					if (otherWallLocation != movingWallInsideRoom) {
						PointF[] otherWallCoordinates = otherWallLocation.getM_points();
						
						if (movingWallInsideRoom.equals(otherWallLocation)) {
							movingWallChildWalls.add(otherWallLocation);
							continue NEIGHBOUR_FOR;
						}
						
						if (Utils.getDistance(otherWallCoordinates[0],movingWallPoints[0]) <= Constants.NEIGHBOUR_WALLS_DISTANCE_THRESHOLD) {
							this.movingWallNeighboursVertex0.add(new NeighbourInfo(otherWallLocation, 0));
							continue NEIGHBOUR_FOR;
							
						} else if (Utils.getDistance(otherWallCoordinates[1],movingWallPoints[0]) <= Constants.NEIGHBOUR_WALLS_DISTANCE_THRESHOLD) {
							this.movingWallNeighboursVertex0.add(new NeighbourInfo(otherWallLocation, 1));
							continue NEIGHBOUR_FOR;
							
						} else if (Utils.getDistance(otherWallCoordinates[0],movingWallPoints[1]) <= Constants.NEIGHBOUR_WALLS_DISTANCE_THRESHOLD) {
							this.movingWallNeighboursVertex1.add(new NeighbourInfo(otherWallLocation, 0));
							continue NEIGHBOUR_FOR;
							
						} else if (Utils.getDistance(otherWallCoordinates[1],movingWallPoints[1]) <= Constants.NEIGHBOUR_WALLS_DISTANCE_THRESHOLD) 
						{
							this.movingWallNeighboursVertex1.add(new NeighbourInfo(otherWallLocation, 1));
						}		
					}
				}

				for (NeighbourInfo neighbour : movingWallNeighboursVertex0) {
					Log.d("followers", neighbour.wl.toString());
				}
				for (NeighbourInfo neighbour : movingWallNeighboursVertex1) {
					Log.d("followers", neighbour.wl.toString());
				}

			}
		}

	}

	
	/**
	 * Picks the edit from what was touched. Hidden walls give NONE; a touched hole gives MOVE_HOLE
	 * and stores its index; a room with several walls gives MOVE_WALL_INSIDE_ROOM and builds guide
	 * lines. A one-wall room gives RESIZE_WALL within 20% of either end, e.g. up to 1 or from 4 on
	 * a 5-unit wall, and MOVE_ROOM in between.
	 */
	private BUILD_MODE identifyBuildModeByUserTouchOnWall(float touchWallIntersectionDistance)
	{
		Room touchRoom = app.getHouse().getRooms().get(app.getHouse().getIntersectedRoomID());
		WallLocation touchedWall = touchRoom.getWalls().get(app.getHouse().getIntersectedWallID());
		
		if (touchedWall == null || touchedWall.isHidden()) {
			return BUILD_MODE.NONE;
		} 
		
		float touchedWallLength = touchedWall.getWallLength();
		if (touchedWall.getWallKind() == WallLocation.WALL_KIND_WITH_HOLES) {// if selected wall has holes
			intersectedHole = touchedWall.getIntersectedHoleInfo();

			if (intersectedHole > -1) {
				return BUILD_MODE.MOVE_HOLE;
			}
		}
		
		if (touchRoom.getWalls().size() > 1) // room has more than one wall - i.e.
										// not a painted wall
		{
			
			VertexInfo excludeVertex = new VertexInfo(touchedWall.getID(), touchRoom.getID(), 0);
			
			// The touched wall's vertex 0 is given to mapLines as the excluded vertex.
			app.getHouse().mapLines((Activity) getContext(), excludeVertex, BUILD_MODE.MOVE_WALL_INSIDE_ROOM);

			return BUILD_MODE.MOVE_WALL_INSIDE_ROOM;
		}
			
			// touch near a wall end resizes it, otherwise the room moves
			else if (touchWallIntersectionDistance <= touchedWallLength * 0.2f || touchWallIntersectionDistance >= touchedWallLength	* 0.8f)
			{
				return BUILD_MODE.RESIZE_WALL;
			}
			else
			{
				return BUILD_MODE.MOVE_ROOM;
			}
	
	}

	/**
	 * Walls in any room no longer than the neighbour threshold are removed, walking backward so
	 * removals do not shift walls not yet checked. Then the house's walls are updated and the
	 * follower lists are emptied for the next move.
	 */
	public void finishWallMoveInsideRoom() {
		Log.d("split", "finishWallMoveInsideRoom");
		// a neighbour wall that the move collapsed to a point (within the vertex match's
		// tolerance) is dropped
		for (Room room : app.getHouse().getRooms())
			for (int i = room.getWalls().size() - 1; i >= 0; i--)
				if (room.getWalls().get(i).getWallLength() <= Constants.NEIGHBOUR_WALLS_DISTANCE_THRESHOLD)
					room.getWalls().remove(i);
		app.getHouse().updateWalls();

		this.movingWallNeighboursVertex0.clear();
		this.movingWallNeighboursVertex1.clear();
		this.movingWallChildWalls.clear();

		if (getSuper().tuto.TutorialWarnsLimit()
				&& getSuper().tuto.animationState == 2) {
			getSuper().tuto.allowAnimation = true;
		}
	}

	/**
	 * Leaves a multi-wall room in MOVE_ROOM, the mode a double tap chose, and otherwise picks the
	 * mode from the touch point; NONE keeps the current mode.
	 */
	public void setBuildModeByUserTouchOnWall() {

		Room movingRoom = app.getHouse().getRooms().get(app.getHouse().getIntersectedRoomID());
		if (!(app.getBuildModeNumber() == BUILD_MODE.MOVE_ROOM && movingRoom.getWalls().size() > 1)) {
			float touchWallIntersectionDistance = calculateDistanceFromStartToIntersectionOfRayWithWall();
			Log.d("double", "distance " + touchWallIntersectionDistance);
			
			BUILD_MODE buildMode = identifyBuildModeByUserTouchOnWall(touchWallIntersectionDistance);
			if(buildMode != BUILD_MODE.NONE)
			{
				app.setBuildModeNumber(buildMode);
			}
		}
	}

	/**
	 * Paint drags always move vertex 1 through dragVertex.
	 */
	private void paintWallDrag(final float moveWallToX, final float moveWallToZ) {
		if (app.getHouse().getIntersectedRoomID() != -1) {

			int selectedRoomID = app.getHouse().getIntersectedRoomID();
			int movingWallId = app.getHouse().getIntersectedWallID();
			final Room room = app.getHouse().getRooms().get(selectedRoomID);
			final WallLocation movingWall = app.getHouse().getRooms()
					.get(selectedRoomID).getWalls()
					.get(movingWallId);

			int indexOfMovingVertex = MOVING_VERTEX_IN_PAINT_WALL;
			dragVertex(moveWallToX, moveWallToZ, indexOfMovingVertex);
		}
	}

	/**
	 * Moves the hole chosen in identifyBuildModeByUserTouchOnWall to the finger's projection onto
	 * the wall line.
	 */
	private void moveHole() {
		final WallLocation selectedWall = app.getHouse().getIntersectedWall();
		if (selectedWall != null) {
			// get the hole selected
			final HoleInfo selectedHole = selectedWall.getHolesInfo().get(
					intersectedHole);// value set in identifyBuildModeByUserTouchOnWall

			int selectedPlaneIndex = app.getSelectedPlaneIndex();

			final PointF newPos = Utils.projPointToLine(
					selectedWall.getM_points(), new PointF(
							m_renderer.getMouse3DX(),
							m_renderer.getMouse3DZ()));
			selectedWall.updateHolePosition(intersectedHole, newPos);
		}
	}

	/**
	 * Hides the menu, edit, view and undo menus during a scroll; actionUp shows them again.
	 */
	public void makeBackgroundButtonsTransparent() {

		((GLExteriorActivity) getContext()).findViewById(R.id.menuBtn).setVisibility(View.INVISIBLE);
		((GLExteriorActivity) getContext()).findViewById(R.id.editMenu).setVisibility(View.INVISIBLE);
		((GLExteriorActivity) getContext()).findViewById(R.id.viewMenu).setVisibility(View.INVISIBLE);
		((GLExteriorActivity) getContext()).findViewById(R.id.undoRedoMenu).setVisibility(View.INVISIBLE);
	}
	
	public void makeBackgroundButtonsNotTransparent() {

		((GLExteriorActivity) getContext()).findViewById(R.id.menuBtn).setVisibility(View.VISIBLE);
		((GLExteriorActivity) getContext()).findViewById(R.id.editMenu).setVisibility(View.VISIBLE);
		((GLExteriorActivity) getContext()).findViewById(R.id.viewMenu).setVisibility(View.VISIBLE);
		((GLExteriorActivity) getContext()).findViewById(R.id.undoRedoMenu).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only in top view: compares the scale picture's width with the pixels one world unit spans
	 * along x.
	 */
	protected void changeMapScale() {
		
		if (app.getNavigator().getMode() == CameraMode.LOCKED_IN_90_ANGLE) {
			Activity activity = (Activity) getContext();
			TextView scaleText = (TextView) activity.findViewById(R.id.map_scale_text);
			ImageView scalePic = (ImageView) activity
					.findViewById(R.id.map_scale_image);
			
			float pxPicture = scalePic.getWidth();
			// Pixels between x 1 and x 0 on the ground.
			float sizeInPixels = getNumOfPixelsBetweenCoordinates(0 + 1, 0, 0, 0);
			
		
			DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
			float dpPicture = pxPicture / (displayMetrics.densityDpi / 160f);
		    float dpScale = sizeInPixels / (displayMetrics.densityDpi / 160f);
			
		    // The density factors cancel, so this is 0.75 × picture width / pixels spanned by 1
		    // unit (1 m). Example: a 300-pixel picture with 1 unit spanning 200 pixels gives 1.125.
		    float sizeInMeters = (dpPicture / dpScale)/4f*3f;
			
			showScaleTextOnScreen(scaleText, sizeInMeters);
			scalePic.setVisibility(View.VISIBLE);

		} else {
			hideMapScale();
		}

	}
	/**
	 * Meters are shown with up to two decimals, so 1.234 shows as "1.23 m"; for feet the size is
	 * first rounded to two decimals, then converted and formatted.
	 */
	private void showScaleTextOnScreen(TextView view, float size){
		if (Settings.getUnits(getContext()).equals("meters")) {
			view.setText(new DecimalFormat("##.##").format(size) + " m");
		} else {
			float f = (float) (Math.round((size) * 100.0) / 100.0);
			view.setText(new DecimalFormat("##.##").format(Settings.convertToFeet(f)) + " ft");
		}
		view.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Hides the map scale text and picture outside top view.
	 */
	protected void hideMapScale() {
		Activity activity = (Activity) getContext();

		TextView scaleText = (TextView) activity.findViewById(R.id.map_scale_text);
		ImageView scalePic = (ImageView) activity.findViewById(R.id.map_scale_image);
		
		scaleText.setVisibility(View.INVISIBLE);
		scalePic.setVisibility(View.INVISIBLE);
	}
}
