/*
 * Tests placing, moving, turning and deleting furniture in the designer, along with the Texture
 * mode and the clash checks. Catalogue choices go through the real dialogs, with idleUntil waiting
 * for the object grid and the chosen object to be ready. Placement and drags set the renderer's
 * floor point with fingerAt and then call the private handler a touch would reach. tapFrameAt
 * instead sends a real tap through the view under temporary Scene matrices and restores them
 * afterwards, so the program's own picking decides what is hit.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.House;
import com.prisalor.myroom.util.Utils;
import com.prisalor.utils.Scene;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J20 add, J21 move, J22 rotate and J23 delete furniture, the design menu's Texture button (J38),
 * and the clash and snap rules.
 */
public class FurnitureJobsTest extends AppTestBase {
	/**
	 * Designer under test, assigned at the start of each test.
	 */
	private GLExteriorActivity a;

	private House house() {
		return myApp.getHouse();
	}

	/** The object grid of category (addObject button, category list). */
	private Dialog openCategory(int category) throws Exception {
		// The first click opens the category list as an AlertDialog.
		a.findViewById(R.id.addObject).performClick();
		AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
		// The category constant is used as the list position to click.
		shadowOf(categories).clickOnItem(category);
		// The grid may appear only after background work, so this polls for up to ten seconds.
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.extern_objects_gridview) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Picks item of category in the catalogue (addObject button, category list, object grid). */
	private ExternalObject chooseFromCatalogue(int category, int item) throws Exception {
		myApp.onSelectObjectFromGallery(null);
		GridView grid = openCategory(category).findViewById(R.id.extern_objects_gridview);
		// Position and id are both the item index; no child view is passed.
		grid.performItemClick(null, item, item);
		// Waits until the app reports an object to add.
		idleUntil(() -> myApp.getObjToAdd() != null);
		return myApp.getObjToAdd();
	}

	/** The next tap on the 3D view over floor point (x, z) puts the chosen object there. */
	private void tapToPlace(float x, float z) throws Exception {
		// the frame turns the tap into floor point (x, z); onDown then places the object
		fingerAt(a.m_view, x, z);
		// addObject is private; it reads the floor point just set.
		callPrivate(a.m_view, "addObject");
	}

	/** A chair (0.5 by 0.5) put down at (x, z), selected as a tap on it leaves it. */
	private ExternalObject chairAt(float x, float z) throws Exception {
		chooseFromCatalogue(ExternalObject.CATEGORY_CHAIRS, 1);
		tapToPlace(x, z);
		// The newest object is last in the list, so its id is size minus one.
		int id = house().getObjects().size() - 1;
		// the frame's pick ray hits the object: onDown selects it and opens its bubbles
		house().setIntersectedObjectID(id);
		house().setSelectedObjectID(id);
		a.bubbleView.openBubbles(GLExteriorActivity.BubbleView.OBJECT_BUBBLE, new PointF(100, 100));
		return house().getObjects().get(id);
	}

	/**
	 * A finger tapping the 3D view under the matrices that a drawn frame leaves for a top view
	 * centred over floor point (x, z), looking down with a slight tilt: the view's centre picks
	 * what lies there. The finger slips 20 pixels (0.8 m) to the west before it lifts.
	 */
	private void tapFrameAt(float x, float z) throws Exception {
		// The clones keep the current matrices so the finally block can put them back whatever the
		// tap does.
		float[] modelView = Scene.mModelViewMatrix.clone(), project = Scene.mProjectMatrix.clone();
		try {
			// Column-major, as android.opengl.Matrix reads it: normalised x and y each span 20 m
			// along world x and z, the third column is the depth axis tilted 0.5 in x and z for
			// every 50 down, and the last column moves the centre to (x, 0, z). Worked example: a
			// 20 pixel slip on a 1000 pixel view is 0.04 in normalised units, and 0.04 × 20 = 0.8
			// m.
			float[] screenToWorld = { 20, 0, 0, 0, 0, 0, 20, 0, 0.5f, -50, 0.5f, 0, x, 0, z, 1 };
			// Its inverse, world to screen, becomes the model-view matrix; with an identity
			// projection the whole transform is this one matrix.
			Matrix.invertM(Scene.mModelViewMatrix, 0, screenToWorld, 0);
			Matrix.setIdentityM(Scene.mProjectMatrix, 0);
			// A 1000 by 1000 screen puts the view centre at pixel (500, 500).
			setPrivate(a.m_view.getRenderer(), "nScreenWidth", 1000);
			setPrivate(a.m_view.getRenderer(), "nScreenHeight", 1000);
			// Each object's _inverseLocalMatrix is filled from its current position before the
			// tap.
			for (ExternalObject o : house().getObjects())
				Utils.calcLocalMatrix(o.position().x, o.position().y, o.position().z, (float[]) field(o, "_inverseLocalMatrix"));
			long t = SystemClock.uptimeMillis();
			// Down at the centre, a 20 pixel move west, then up where the move ended; all three
			// share one timestamp.
			a.m_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
			a.m_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 480, 500, 0));
			a.m_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 480, 500, 0));
		} finally {
			// Copying back into the same arrays keeps valid any reference other code holds to
			// them.
			System.arraycopy(modelView, 0, Scene.mModelViewMatrix, 0, 16);
			System.arraycopy(project, 0, Scene.mProjectMatrix, 0, 16);
		}
	}

	private static Object field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	private static void touch(View v, int action, float x) {
		// Only x varies between calls; y stays at 50.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 50, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void addFurnitureFromTheCatalogue() throws Exception {
		a = startDesigner();
		ExternalObject chair = chooseFromCatalogue(ExternalObject.CATEGORY_CHAIRS, 1);
		// Choosing an object enters adding mode with a hint toast.
		assertEquals(a.getString(R.string.placeYourObjectInPlan), ShadowToast.getTextOfLatestToast());
		assertTrue(myApp.isAddingObject());
		assertEquals("Classic Chair", chair.objName());
		// The chair model's bounding box is 0.9 tall.
		assertEquals(0.9f, chair.boundBox().getMax().y - chair.boundBox().getMin().y, 1e-4);
		// The floor point is taken exactly, so the position matches with zero tolerance.
		tapToPlace(1f, 2f);
		assertEquals(1, house().getObjects().size());
		assertEquals(1f, house().getObjects().get(0).position().x, 0f);
		assertEquals(2f, house().getObjects().get(0).position().z, 0f);
		assertFalse(myApp.isAddingObject());
		assertFalse(a.findViewById(R.id.addObject).isSelected());
		// a category picked, then back out of its grid: the next tap adds, selects and records nothing
		int undos = house().getUndoRedoHouses().size();
		// Backing out of the grid leaves nothing chosen, so the tap below must do nothing.
		openCategory(ExternalObject.CATEGORY_CHAIRS).onBackPressed();
		tapFrameAt(3f, 2f);
		assertEquals(1, house().getObjects().size());
		assertEquals(-1, house().getSelectedObjectID());
		assertEquals(undos, house().getUndoRedoHouses().size());
		// put down by the east wall (x = 4) of the first gallery room: the tap and its slip are the chair's alone
		house().addWholeRoom(a, 0, new PointF(0, 0));
		// actionUp lifts the finger that put the room down.
		callPrivate(a.m_view, "actionUp");
		chooseFromCatalogue(ExternalObject.CATEGORY_CHAIRS, 1);
		undos = house().getUndoRedoHouses().size();
		// The tap lands at 3.5, half a metre inside the east wall at x = 4, and the 0.8 m slip
		// west moves the new chair to 3.5 - 0.8 = 2.7.
		tapFrameAt(3.5f, 2f);
		assertEquals(4f, house().getRooms().get(0).getWalls().get(3).getX1(), 0f);
		assertEquals(2.7f, house().getObjects().get(1).position().x, 1e-4);
		// Placing and slipping count as a single undo step.
		assertEquals(undos + 1, house().getUndoRedoHouses().size());
	}

	@Test
	public void dragAnObject() throws Exception {
		a = startDesigner();
		// chairAt leaves the chair selected with its bubbles open.
		ExternalObject chair = chairAt(1f, 2f);
		View rotate = a.findViewById(R.id.rotateObjBtn);
		// A 90 pixel drag on the rotate button turns the chair 90 degrees, one degree per pixel as
		// the rotate test shows.
		touch(rotate, MotionEvent.ACTION_DOWN, 100);
		touch(rotate, MotionEvent.ACTION_MOVE, 190);
		touch(rotate, MotionEvent.ACTION_UP, 190);
		int undos = house().getUndoRedoHouses().size();
		// onDown set touch mode 5 for the selected object; the finger moves to floor point (3, -1)
		setPrivate(a.m_view, "mTouchMode", 5);
		// With touch mode 5 set, onMoveAction moves the selected chair to the floor point.
		fingerAt(a.m_view, 3f, -1f);
		a.m_view.onMoveAction();
		assertEquals(3f, chair.position().x, 0f);
		assertEquals(-1f, chair.position().z, 0f);
		// Lifting the finger records the move as one undo step.
		callPrivate(a.m_view, "actionUp");
		assertEquals(undos + 1, house().getUndoRedoHouses().size());
		// undone and redone, the object comes back turned as it was
		a.findViewById(R.id.undo_btn).performClick();
		a.findViewById(R.id.redo_btn).performClick();
		// After undo and then redo the chair keeps its 90 degree turn.
		assertEquals(90f, house().getObjects().get(0).rotation().y, 0f);
	}

	@Test
	public void rotateAnObjectWithItsBubble() throws Exception {
		a = startDesigner();
		ExternalObject chair = chairAt(1f, 2f);
		View rotate = a.findViewById(R.id.rotateObjBtn);
		assertEquals(View.VISIBLE, rotate.getVisibility());
		touch(rotate, MotionEvent.ACTION_DOWN, 100);
		// a finger moves a few pixels each event
		for (int x = 103; x <= 130; x += 3)
			touch(rotate, MotionEvent.ACTION_MOVE, x);
		// Ten 3 pixel moves end at 130, 30 pixels past the down point: 30 degrees, too far from 45
		// to snap.
		assertEquals(30f, chair.rotation().y, 0f);
		// 42 degrees snaps to 45
		for (int x = 133; x <= 142; x += 3)
			touch(rotate, MotionEvent.ACTION_MOVE, x);
		// The moves end at 142, 42 degrees, close enough to 45 to snap.
		assertEquals(45f, chair.rotation().y, 0f);
		touch(rotate, MotionEvent.ACTION_MOVE, 160);
		// At 160 the sum is 60 degrees and no snap applies.
		assertEquals(60f, chair.rotation().y, 0f);
		touch(rotate, MotionEvent.ACTION_UP, 160);
	}

	@Test
	public void deleteAnObjectWithItsBubble() throws Exception {
		a = startDesigner();
		chairAt(1f, 2f);
		// The second chair is the one left selected.
		chairAt(3f, 2f);
		View delete = a.findViewById(R.id.deleteObjBtn);
		touch(delete, MotionEvent.ACTION_DOWN, 100);
		touch(delete, MotionEvent.ACTION_UP, 100);
		assertTrue(a.findViewById(R.id.undo_btn).isEnabled());
		// Only the selected second chair goes; the first keeps id 0 and its place.
		assertEquals(1, house().getObjects().size());
		assertEquals(0, house().getObjects().get(0).getID());
		assertEquals(1f, house().getObjects().get(0).position().x, 0f);
		// The delete bubble hides once its object is gone.
		assertEquals(View.GONE, delete.getVisibility());
	}

	@Test
	public void deleteAnObjectWithTheDeleteObjectButton() throws Exception {
		a = startDesigner();
		// the first gallery room, put down by a finger that then lifts; its east wall runs along x = 4
		house().addWholeRoom(a, 0, new PointF(0, 0));
		callPrivate(a.m_view, "actionUp");
		chairAt(1f, 2f);
		// This chair sits half a metre inside the east wall.
		chairAt(3.5f, 2f);
		// The button enters a pick-to-delete mode and says so in a toast.
		a.findViewById(R.id.delete_object_btn).performClick();
		assertEquals("Pick an object to delete", ShadowToast.getTextOfLatestToast());
		// the chair by the wall goes, the wall stays
		tapFrameAt(3.5f, 2f);
		// The tap removes the chair, not the wall behind it.
		assertEquals(1, house().getObjects().size());
		assertEquals(1f, house().getObjects().get(0).position().x, 0f);
		assertEquals(4f, house().getRooms().get(0).getWalls().get(3).getX1(), 0f);
		// deleted, undone and deleted again: nothing is left to redo
		tapFrameAt(1f, 2f);
		a.findViewById(R.id.undo_btn).performClick();
		// A new delete after an undo clears the redo history.
		tapFrameAt(1f, 2f);
		assertFalse(a.findViewById(R.id.redo_btn).isEnabled());
		// Texture on shows Delete object off and back; the press that shows the button off ends the mode
		a.findViewById(R.id.undo_btn).performClick();
		// Turning Texture on shows Delete object off.
		a.findViewById(R.id.wallTextureBtn).performClick();
		assertFalse(a.findViewById(R.id.delete_object_btn).isSelected());
		// Pressing Delete object turns Texture off.
		a.findViewById(R.id.delete_object_btn).performClick();
		assertFalse(a.findViewById(R.id.wallTextureBtn).isSelected());
		// The next press shows the button off and ends delete mode, so the tap after it leaves the
		// chair.
		a.findViewById(R.id.delete_object_btn).performClick();
		tapFrameAt(1f, 2f);
		assertEquals(1, house().getObjects().size());
		// "+" ends the mode and shows the button off
		a.findViewById(R.id.delete_object_btn).performClick();
		// The add button also ends delete mode.
		a.findViewById(R.id.addButton).performClick();
		assertFalse(a.findViewById(R.id.delete_object_btn).isSelected());
	}

	@Test
	public void openTheWallDesignerWithTheTextureButton() throws Exception {
		a = startDesigner();
		// the first gallery room, selected as a whole as a new room is; its south wall runs along z = -3
		house().addWholeRoom(a, 0, new PointF(0, 0));
		// Texture mode waits for a wall to be picked.
		a.findViewById(R.id.wallTextureBtn).performClick();
		assertEquals("Pick a wall and add texture", ShadowToast.getTextOfLatestToast());
		// The south wall lies along z = -3; a tap on it opens the wall designer for wall 0.
		tapFrameAt(0f, -3f);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CanvasActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, myApp.getSelectedWallIndex());
		// the press that shows the button off ends the mode
		a.findViewById(R.id.wallTextureBtn).performClick();
		// With the mode ended, the same tap opens nothing.
		tapFrameAt(0f, -3f);
		assertNull(shadowOf(a).getNextStartedActivity());
		// Object sets its own mode and shows Texture off
		a.findViewById(R.id.wallTextureBtn).performClick();
		// The addObject button turns Texture off as it starts its own mode.
		a.findViewById(R.id.addObject).performClick();
		assertFalse(a.findViewById(R.id.wallTextureBtn).isSelected());
	}

	@Test
	public void objectsClashWithObjectsAndWalls() throws Exception {
		a = startDesigner();
		ExternalObject first = chairAt(1f, 2f);
		// Chairs are 0.5 wide, so centres 0.4 apart overlap by 0.1 and both are marked.
		ExternalObject second = chairAt(1.4f, 2f);
		house().setClashMovingOjbectNObjectsNWalls(second);
		assertTrue(first.isClashed());
		assertTrue(second.isClashed());
		// unselected (a tap elsewhere), its box turns red
		house().unselecSelectedObject();
		// boundBoxColor is private and read by reflection; an unselected clashed object shows red.
		assertEquals(Color.RED, field(second, "boundBoxColor"));
		// 0.6 apart is more than the 0.5 width, so the clash clears for both.
		second.position(1.6f, 0f, 2f);
		house().setClashMovingOjbectNObjectsNWalls(second);
		assertFalse(first.isClashed());
		assertFalse(second.isClashed());
		// the first gallery room's north wall runs along z = 3
		house().addWholeRoom(a, 0, new PointF(0, 0));
		// At z = 2.9 the chair reaches 2.9 + 0.25 = 3.15, past the north wall at 3; the first
		// chair reaches only 2 + 0.25 = 2.25 and stays clear.
		second.position(1.6f, 0f, 2.9f);
		house().setClashMovingOjbectNObjectsNWalls(second);
		assertTrue(second.isClashed());
		assertFalse(first.isClashed());
	}

	@Test
	public void anObjectDraggedOverTwoOthersClashesWithBoth() throws Exception {
		a = startDesigner();
		ExternalObject first = chairAt(1f, 2f);
		ExternalObject second = chairAt(1.8f, 2f);
		// The third chair, far off at x = 5, is the selected one that gets dragged.
		chairAt(5f, 2f);
		// onDown set touch mode 5 for the selected object; the finger drags it over both
		setPrivate(a.m_view, "mTouchMode", 5);
		// At 1.4 it is 0.4 from both others, less than the 0.5 width.
		fingerAt(a.m_view, 1.4f, 2f);
		a.m_view.onMoveAction();
		assertTrue(first.isClashed());
		assertTrue(second.isClashed());
		// on over the second alone, then over the first alone: the second is free again
		fingerAt(a.m_view, 2.2f, 2f);
		// At 2.2 it overlaps only the second, 0.4 away; at 0.8 only the first, 0.2 away, while 1.0
		// from the second.
		a.m_view.onMoveAction();
		fingerAt(a.m_view, 0.8f, 2f);
		a.m_view.onMoveAction();
		assertTrue(first.isClashed());
		// Moving off the second clears its flag, so clashes are worked out afresh on each move
		// rather than only added.
		assertFalse(second.isClashed());
	}

	@Test
	public void rotationSnapsToEighthTurns() {
		ExternalObject o = new ExternalObject(startDesigner());
		// A sum of 3 degrees is close enough to 0 to snap, so 0 shows.
		o.addRotation(3f);
		assertEquals(0f, o.rotation().y, 0f);
		// the unsnapped sum goes on
		o.addRotation(3f);
		// The stored sum is 6, too far from 0 to snap, so 6 shows.
		assertEquals(6f, o.rotation().y, 0f);
		// 89 is one degree off 90 and snaps.
		o.addRotation(83f);
		assertEquals(90f, o.rotation().y, 0f);
		o.addRotation(10f);
		// 99 is nine off 90 and stays.
		assertEquals(99f, o.rotation().y, 0f);
		// below 0 it goes on from 360
		o.addRotation(-103f);
		// 99 - 103 = -4 wraps to 356, four short of 360, and snaps to 0.
		assertEquals(0f, o.rotation().y, 0f);
		o.addRotation(-39f);
		// -43 wraps to 317, two off 315, and snaps.
		assertEquals(315f, o.rotation().y, 0f);
		o.addRotation(-8f);
		// -51 wraps to 309, six off 315, and stays.
		assertEquals(309f, o.rotation().y, 0f);
		o.addRotation(229f);
		// 309 + 229 = 538, which wraps to 178 and snaps to 180.
		assertEquals(180f, o.rotation().y, 0f);
	}
}
