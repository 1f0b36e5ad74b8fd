/*
 * Drives the 3D designer's camera through its UI and checks what results. Each test starts the
 * designer, switches modes with mode(), which clicks a button and idles long enough for the camera
 * animation to end, and feeds synthetic touches built by event() through drag(), pinchOut() and
 * touch(). Outcomes are read back from the navigator, the GLExternalCamera and on-screen
 * TextViews. Where a drawn frame would set renderer or Scene state, a test writes it directly and,
 * for shared static matrices, restores it in a finally block, since Robolectric keeps statics from
 * one test to the next.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.prisalor.myroom.Viewer3D.Constants.CameraMode;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.GLExternalCamera;
import com.prisalor.myroom.Viewer3D.NavigatorTouchHelper;
import com.prisalor.myroom.Viewer3D.Surface;
import com.prisalor.objloader.Number3d;
import com.prisalor.utils.MatrixHelper;
import com.prisalor.utils.Scene;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J24 camera modes, J25 gestures, J26 walk-through buttons and map, J27 zoom helper, J19 dimensions
 * and map scale, the 3D view's floor.
 */
public class CameraJobsTest extends AppTestBase {
	/**
	 * The designer activity under test; each test assigns it first, since the helpers below read
	 * it.
	 */
	private GLExteriorActivity a;

	/**
	 * Read on each call rather than cached.
	 */
	private GLExternalCamera camera() {
		return myApp.getNavigator().getCamera();
	}

	/** Clicks a camera-mode button and lets the camera's animation end. */
	private void mode(int button) {
		a.findViewById(button).performClick();
		// Five seconds of looper time runs every delayed message the mode switch posted, including
		// the animation frames.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
	}

	private static MotionEvent event(long down, int action, float... xy) {
		// xy holds x,y pairs, one per pointer: four values make two pointers, with ids 0 and 1 in
		// order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// After the pointer arrays come meta state 0, button state 0, precision 1 on both axes,
		// then device id, edge flags, source and flags all 0.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** One finger dragged over the 3D view from (x1, y1) to (x2, y2). */
	private void drag(float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		a.m_view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x1, y1));
		// Four evenly spaced moves, each after 20 ms of looper time; dragging from 100 to 300
		// passes 150, 200, 250 and 300.
		for (int i = 1; i <= 4; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			a.m_view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4));
		}
		a.m_view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x2, y2));
	}

	/** Two fingers spread apart on the 3D view, from 200 to 500 pixels. */
	private void pinchOut() {
		long down = SystemClock.uptimeMillis();
		// The pointer index sits in the action's high bits, so OR-ing this flag makes POINTER_DOWN
		// and POINTER_UP refer to pointer 1.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		a.m_view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 150, 300));
		a.m_view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | second, 150, 300, 350, 300));
		for (int i = 1; i <= 5; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			// Each step widens the gap by 60 pixels, from 200 at the start to 500 after five
			// steps, two and a half times as far apart.
			a.m_view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 150 - 30 * i, 300, 350 + 30 * i, 300));
		}
		// Pointer 1 lifts first, then the remaining finger lifts with a plain ACTION_UP.
		a.m_view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | second, 0, 300, 500, 300));
		a.m_view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 0, 300));
	}

	private static void touch(View v, int action) {
		// A one-pointer event at (10, 10); it is recycled after dispatch because
		// MotionEvent.obtain draws from a pool.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void cameraModesAndTheirFirstUseHints() {
		a = startDesigner();
		// The designer opens in the top view mode.
		assertEquals(CameraMode.LOCKED_IN_90_ANGLE, myApp.getNavigator().getMode());
		mode(R.id.rotate3dBtn);
		assertEquals(CameraMode.ROTATE, myApp.getNavigator().getMode());
		// The first visit to a mode shows its hint as a toast.
		assertEquals(a.getString(R.string.rotateModeInfoContinue), ShadowToast.getTextOfLatestToast());
		mode(R.id.interior_view_btn);
		assertEquals(CameraMode.WALKTHROUGH, myApp.getNavigator().getMode());
		assertEquals(a.getString(R.string.walkthroughInfo), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.navigator).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.undoRedoMenu).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.buildMenuContainer).getVisibility());
		mode(R.id.airplaneMode);
		assertEquals(CameraMode.LOCKED_IN_90_ANGLE, myApp.getNavigator().getMode());
		assertEquals(a.getString(R.string.flyModeInfo), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.navigator).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.undoRedoMenu).getVisibility());
		// each hint shows once
		int shown = ShadowToast.shownToastCount();
		mode(R.id.rotate3dBtn);
		mode(R.id.airplaneMode);
		assertEquals(shown, ShadowToast.shownToastCount());
		// The button of the active mode shows as selected.
		assertTrue(a.findViewById(R.id.airplaneMode).isSelected());
	}

	@Test
	public void theRotateViewOutlivesAPauseAndTheWalkDoesNot() {
		ActivityController<GLExteriorActivity> c = Robolectric.buildActivity(GLExteriorActivity.class).setup();
		a = c.get();
		mode(R.id.rotate3dBtn);
		// The rotate pitch is kept to compare after the later round trip.
		double pitch = camera().getRotateX();
		c.pause().resume();
		assertEquals(CameraMode.ROTATE, myApp.getNavigator().getMode());
		mode(R.id.interior_view_btn);
		// Pausing and resuming from walk-through drops back to top view along with the top view's
		// controls.
		c.pause().resume();
		assertEquals(CameraMode.LOCKED_IN_90_ANGLE, myApp.getNavigator().getMode());
		// the screen is in top view too
		assertEquals(View.GONE, a.findViewById(R.id.navigator).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.undoRedoMenu).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.buildMenuContainer).getVisibility());
		assertTrue(a.findViewById(R.id.airplaneMode).isSelected());
		assertFalse(a.findViewById(R.id.interior_view_btn).isSelected());
		// another screen opened from top view, then 3D: the 3D angles come back
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		c.pause().resume();
		mode(R.id.rotate3dBtn);
		// Back in rotate, the pitch equals the one saved before the walk.
		assertEquals(pitch, camera().getRotateX(), 1e-3);
	}

	@Test
	public void dragRotatesPinchZoomsAndTopViewPans() {
		a = startDesigner();
		mode(R.id.rotate3dBtn);
		double turned = camera().getRotateY();
		// A 200 pixel horizontal drag in rotate mode must change the yaw.
		drag(100, 300, 300, 300);
		assertNotEquals(turned, camera().getRotateY(), 1e-3);

		double zoom = myApp.getNavigator().getZoom();
		pinchOut();
		// Finger spacing grows 2.5 times; the zoom must grow more than 1.5 times.
		assertTrue(myApp.getNavigator().getZoom() > zoom * 1.5);

		mode(R.id.airplaneMode);
		float[] before = new float[2];
		a.get2DCameraPosition(before);
		drag(100, 300, 300, 300);
		float[] after = new float[2];
		a.get2DCameraPosition(after);
		// the eye moves against the finger, 35 pixels a unit per density and zoom
		float perUnit = 35f * a.getResources().getDisplayMetrics().density * (float) myApp.getNavigator().getZoom();
		// Worked example: at density 1 and zoom 1 a unit is 35 pixels, so the 200 pixel drag to
		// the right moves the eye 200 / 35, about 5.71 units, toward smaller x.
		assertEquals(before[0] - 200 / perUnit, after[0], 1e-3);

		// walk-through looks along +x; an 80 pixel drag to the right turns the view 45 degrees
		mode(R.id.interior_view_btn);
		// Eighty pixels give 45 degrees, turning +x toward +z: both components become cos 45
		// degrees, sqrt(0.5) or about 0.707.
		drag(100, 300, 180, 300);
		float[] dir = camera().getViewDirection();
		assertEquals(Math.sqrt(0.5), dir[0], 1e-3);
		assertEquals(Math.sqrt(0.5), dir[2], 1e-3);

		// back in top view the eye looks at the start view point again, along -z
		mode(R.id.airplaneMode);
		// getViewDir fills the given array and returns a Number3d whose x and z are checked.
		Number3d looks = camera().getViewDir(new float[3]);
		assertEquals(0, looks.x, 1e-4);
		assertEquals(-1, looks.z, 1e-4);
	}

	@Test
	public void walkWithTheArrowButtons() throws Exception {
		a = startDesigner();
		mode(R.id.interior_view_btn);
		float[] start = new float[2];
		a.get2DCameraPosition(start);
		View forward = a.findViewById(R.id.forwardBtn);
		// The press lasts 300 ms of real time, about six 50 ms steps or 0.6 units; the bound of
		// 0.25 leaves room for timer jitter.
		touch(forward, MotionEvent.ACTION_DOWN);
		Thread.sleep(300);
		touch(forward, MotionEvent.ACTION_UP);
		Thread.sleep(100);
		float[] walked = new float[2];
		a.get2DCameraPosition(walked);
		// the view looks along +x; each 50 ms step is 0.1
		assertTrue(walked[0] - start[0] > 0.25f);
		// Walking along +x leaves the second coordinate unchanged.
		assertEquals(start[1], walked[1], 1e-4);
		Thread.sleep(100);
		float[] stopped = new float[2];
		a.get2DCameraPosition(stopped);
		// Zero tolerance: no step may land after ACTION_UP and the further 100 ms wait.
		assertEquals(walked[0], stopped[0], 0f);

		View left = a.findViewById(R.id.leftBtn);
		touch(left, MotionEvent.ACTION_DOWN);
		// Left for 200 ms, about four steps; with the view along +x, left raises the second
		// coordinate by more than 0.1.
		Thread.sleep(200);
		touch(left, MotionEvent.ACTION_UP);
		Thread.sleep(100);
		a.get2DCameraPosition(walked);
		assertTrue(walked[1] - stopped[1] > 0.1f);
	}

	@Test
	public void zoomHelperZoomsInAndBackOut() {
		a = startDesigner();
		double zoom = myApp.getNavigator().getZoom();
		float[] eye = new float[2];
		a.get2DCameraPosition(eye);
		// a tap that the frame's pick finds on two walls at once offers the zoom (toggleShowZoomIn)
		a.showZoomInButton(new PointF(1f, 2f), 2f);
		// A point and a factor of 2 make the zoom helper button appear.
		View button = a.findViewById(R.id.zoomInPopupBtn);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// The first click doubles the zoom.
		assertEquals(zoom * 2, myApp.getNavigator().getZoom(), 1e-6);
		button.performClick();
		// The second click restores both zoom and eye position and then hides the button.
		assertEquals(zoom, myApp.getNavigator().getZoom(), 1e-6);
		float[] back = new float[2];
		a.get2DCameraPosition(back);
		assertEquals(eye[0], back[0], 1e-4);
		assertEquals(eye[1], back[1], 1e-4);
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void wallDimensionsAndMapScaleInTopView() throws Exception {
		a = startDesigner();
		// The first gallery room is put down centred at the origin; its walls are 8 and 6 m long.
		myApp.getHouse().addWholeRoom(a, 0, new PointF(0, 0));
		// the frame's pick selects the south wall (8 long), then the touch ends (onTouchEvent)
		myApp.getHouse().setSelectedAndColorSingleWall(0, 0, "test");
		// updateScaleWall is private; calling it shows the selected wall's length on the
		// horizontal label and hides the vertical one.
		callPrivate(a.m_view, "updateScaleWall");
		assertEquals("8 m", text(R.id.scaleInfoHorizontal));
		assertEquals(View.VISIBLE, a.findViewById(R.id.scaleInfoHorizontal).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.scaleInfoVertical).getVisibility());
		myApp.getHouse().setSelectedAndColorSingleWall(0, 2, "test");
		callPrivate(a.m_view, "updateScaleWall");
		// Wall 2 runs the other way, so its 6 m goes to the vertical label.
		assertEquals("6 m", text(R.id.scaleInfoVertical));

		// the projection that a drawn frame sets (GLRenderer.InitMatrices)
		MatrixHelper.perspectiveM(Scene.mProjectMatrix, 45f,
				(float) a.m_view.getWidth() / a.m_view.getHeight(), 1f, 10000f);
		// Scene.mProjectMatrix is shared static state that Robolectric keeps across tests, so the
		// finally block zeroes it again, the contents Scene gives it at load.
		try {
			mode(R.id.airplaneMode);
			// The label reads like "4.5 m"; dropping the unit leaves a float to compare.
			float far = Float.parseFloat(text(R.id.map_scale_text).replace(" m", ""));
			// the line, the middle three quarters of the picture, spans the start text's 4.5 m (to the pixel)
			assertEquals(4.5f, far, 0.02);
			View picture = a.findViewById(R.id.map_scale_image);
			Rect sides = new Rect();
			picture.getBackground().getPadding(sides);
			// The padding on both sides leaves 3/4 of the picture for the line, within one pixel.
			assertEquals(picture.getWidth() * 0.75f, picture.getWidth() - sides.left - sides.right, 1);
			pinchOut();
			float near = Float.parseFloat(text(R.id.map_scale_text).replace(" m", ""));
			// The scale picture stays visible after the zoom.
			assertEquals(View.VISIBLE, a.findViewById(R.id.map_scale_image).getVisibility());
			// zoomed in almost twice, the bar spans about half as much
			assertTrue(near < far * 0.6f);
			// so do the wall bubble's zoom and the zoom helper
			double zoom = myApp.getNavigator().getZoom();
			// Opening the wall bubble and touching zoomView changes the zoom; the bar scales
			// inversely, so the expected value is near times the old zoom over the new one.
			a.bubbleView.openBubbles(GLExteriorActivity.BubbleView.WALL_BUBBLE, new PointF(200, 200));
			touch(a.zoomView, MotionEvent.ACTION_DOWN);
			float bubble = Float.parseFloat(text(R.id.map_scale_text).replace(" m", ""));
			assertEquals(near * zoom / myApp.getNavigator().getZoom(), bubble, 0.1);
			a.showZoomInButton(new PointF(1f, 2f), 2f);
			a.findViewById(R.id.zoomInPopupBtn).performClick();
			// The zoom helper's doubling must shrink the bar below 0.6 of its prior value, and its
			// second click must restore the value exactly.
			assertTrue(Float.parseFloat(text(R.id.map_scale_text).replace(" m", "")) < bubble * 0.6f);
			a.findViewById(R.id.zoomInPopupBtn).performClick();
			assertEquals(bubble, Float.parseFloat(text(R.id.map_scale_text).replace(" m", "")), 1e-6);
		} finally {
			Arrays.fill(Scene.mProjectMatrix, 0f);
		}
	}

	@Test
	public void scaleTextsInFeet() throws Exception {
		// The units preference is written and committed before the designer starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("units", "feet").commit();
		a = startDesigner();
		// The start scale of 4.5 m reads 14.76 ft, since 4.5 / 0.3048 is about 14.764.
		assertEquals("14.76 ft", text(R.id.map_scale_text));
		// the camera looks at half the wall height, 2 m
		assertEquals(1f, camera().getViewPoint()[1], 1e-4);
		myApp.getHouse().addWholeRoom(a, 0, new PointF(0, 0));
		myApp.getHouse().setSelectedAndColorSingleWall(0, 0, "test");
		callPrivate(a.m_view, "updateScaleWall");
		// The 8 m wall: 8 / 0.3048 is about 26.247, shown as 26.25 ft.
		assertEquals("26.25 ft", text(R.id.scaleInfoHorizontal));
	}

	@Test
	public void aParceledWalkNavigatorComesBackWalking() {
		a = startDesigner();
		// A fresh helper over the designer, separate from myApp's navigator.
		NavigatorTouchHelper helper = new NavigatorTouchHelper(a);
		helper.setMode(CameraMode.WALKTHROUGH);
		Parcel p = Parcel.obtain();
		helper.writeToParcel(p, 0);
		// Writing left the position at the end; it must go back to 0 before reading.
		p.setDataPosition(0);
		// The copy rebuilt from the parcel is what gets checked, not the helper that was written.
		NavigatorTouchHelper back = NavigatorTouchHelper.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals(CameraMode.WALKTHROUGH, back.getMode());
		// at the walk's start, looking along +x, and it turns like the designer's
		float[] at = new float[2];
		back.getCamera().get2DPosition(at);
		assertEquals(0, at[0], 1e-6);
		assertEquals(0, at[1], 1e-6);
		// The same 80 pixels as in the designer's drag, so the same 45 degree turn.
		back.rotate(80, 0);
		assertEquals(Math.sqrt(0.5), back.getCamera().getViewDirection()[0], 1e-3);
	}

	/** The walls on the walk-through map, in screen pixels. */
	@SuppressWarnings("unchecked")
	private Vector<WallLocation> mapWalls() throws Exception {
		// getDeclaredField on the map's declared type finds m_walls only if that class itself
		// declares it.
		Field map = GLExteriorActivity.class.getDeclaredField("m_mapView");
		map.setAccessible(true);
		Field walls = map.getType().getDeclaredField("m_walls");
		walls.setAccessible(true);
		return (Vector<WallLocation>) walls.get(map.get(a));
	}

	/**
	 * The map draws the house in the display's top right corner, within margins of 8% of its
	 * 3/8 part, at a scale that makes the house half as long as that part on one axis (the plan's x
	 * runs down the screen and its y to the left).
	 */
	private void assertMapFitsTheHouse() throws Exception {
		// Display size in pixels; each part below is 3/8 of it, truncated to an int.
		float width = a.getWindowManager().getDefaultDisplay().getWidth();
		float height = a.getWindowManager().getDefaultDisplay().getHeight();
		// Example: a 480 pixel wide display gives partX = 180, so the rightmost wall point must
		// sit at 480 - 14.4 = 465.6.
		float partX = (int) (3 * width / 8.), partY = (int) (3 * height / 8.);
		// Bounds over every point of every wall on the map.
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (WallLocation w : mapWalls())
			for (PointF p : w.m_points) {
				minX = Math.min(minX, p.x);
				minY = Math.min(minY, p.y);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
			}
		assertEquals(width - 0.08f * partX, maxX, 0.01);
		assertEquals(0.08f * partY, minY, 0.01);
		// The larger of the two extent ratios must be 0.5; the screen y extent is divided by partX
		// and the x extent by partY because the plan's axes are swapped on screen.
		assertEquals(0.5, Math.max((maxY - minY) / partX, (maxX - minX) / partY), 1e-4);
	}

	@Test
	public void theWalkMapFitsTheHouseAsItIsNow() throws Exception {
		a = startDesigner();
		// a room wholly on the negative side of both axes
		myApp.getHouse().addWholeRoom(a, 0, new PointF(-30, -30));
		// The map is checked right after entering walk-through.
		mode(R.id.interior_view_btn);
		assertMapFitsTheHouse();
		// a second room further out, then taken back: the map fits the one room left
		mode(R.id.airplaneMode);
		// A second room further out widens the house while in top view.
		myApp.getHouse().addWholeRoom(a, 0, new PointF(-60, -50));
		mode(R.id.interior_view_btn);
		mode(R.id.airplaneMode);
		// Undo removes the second room again.
		a.findViewById(R.id.undo_btn).performClick();
		assertEquals(1, myApp.getHouse().getRooms().size());
		mode(R.id.interior_view_btn);
		// The map must now fit the single room, not the wider bounds from before the undo.
		assertMapFitsTheHouse();
	}

	@Test
	public void theFloorTakesTheImagePickedForIt() {
		a = startDesigner();
		Surface floor = new Surface(a);
		Bitmap picked = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// After setTextureFromMenu the bitmap is recycled, so the caller must not use it again.
		floor.setTextureFromMenu(picked);
		// the floor's texture is made from it (GLUtils.texImage2D), which frees it
		assertTrue(picked.isRecycled());
	}
}
