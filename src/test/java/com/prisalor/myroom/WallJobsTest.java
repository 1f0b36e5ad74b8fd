/*
 * Exercises wall editing in the 3D designer with no GL frame ever drawn. frameAt writes Scene
 * matrices that look down on a chosen floor point and feeds the screen centre to the renderer, so
 * down, drag and up reach the touch handler's private gesture listener and actionUp as a finger
 * there would. Rooms come from the first gallery template, 8 by 6, placed with a tap; a double tap
 * on a wall starts moving its room. Walls are compared by their end points in either order, within
 * 1e-3. Scene's matrices are static, so they are copied when the test object is built and put back
 * after each test.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.prisalor.myroom.Viewer3D.Constants.BUILD_MODE;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.GLRenderer;
import com.prisalor.myroom.Viewer3D.GLView;
import com.prisalor.myroom.Viewer3D.House;
import com.prisalor.myroom.Viewer3D.Room;
import com.prisalor.utils.MatrixHelper;
import com.prisalor.utils.Scene;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The wall jobs of the 3D designer (issue 7: J8 draw, J10 drag a wall, J11 move a room, J15
 * delete, J17 undo/redo, J18 stick and clash), started from the build menu, then the rules they
 * rest on: snapping, sticking, clash detection and the undo limits.
 */
public class WallJobsTest extends AppTestBase {
	/**
	 * The screen width and height given to the renderer, and the viewport used to project world
	 * points; frameAt always touches the centre, 500, 500.
	 */
	private static final int SCREEN = 1000;
	private GLExteriorActivity a;
	private GLView view;
	private GestureDetector.SimpleOnGestureListener gestures;
	/**
	 * frameAt and the interior view overwrite Scene's static matrices, so their values at
	 * construction are kept for restoreScene.
	 */
	private final float[] savedModelView = Scene.mModelViewMatrix.clone();
	private final float[] savedProject = Scene.mProjectMatrix.clone();

	@After
	public void restoreScene() {
		// Copied back into the same arrays.
		System.arraycopy(savedModelView, 0, Scene.mModelViewMatrix, 0, 16);
		System.arraycopy(savedProject, 0, Scene.mProjectMatrix, 0, 16);
	}

	// ---- the jobs ----

	@Test
	public void drawAWall() throws Exception {
		open();
		// Down at the origin, a drag to (4, 0) and an up leave one room holding the wall from (0,
		// 0) to (4, 0), and the step can be undone.
		a.findViewById(R.id.paintWallBtn).performClick();
		down(0, 0);
		drag(2, 0);
		drag(4, 0);
		up();
		assertEquals(1, house().getRooms().size());
		assertWall(0, 0, 4, 0, wall(0, 0));
		assertTrue(a.findViewById(R.id.undo_btn).isEnabled());
	}

	@Test
	public void dragAWallOfARoom() throws Exception {
		open();
		addRoomAt(0, 0);
		tapEmptyFloor();
		// a tap right on a wall 0.6 m from a corner picks that wall, not its neighbour
		down(-3.4f, 3);
		// Wall 1 is the north wall, as the template orders them south, north, west, east.
		assertEquals(1, house().getIntersectedWallID());
		up();
		tapEmptyFloor();
		// a tap inside the south wall's top, 0.15 m from the west wall, picks the south wall
		down(-3.85f, -3);
		assertEquals(0, house().getIntersectedWallID());
		up();
		tapEmptyFloor();
		// Dragging the north wall from z 3 to 5 moves it and stretches the west and east walls to
		// meet it, all as one undo step.
		int undos = house().getUndoRedoHouses().size();
		down(0, 3);
		drag(0, 4);
		drag(0, 5);
		up();
		assertWall(-4, 5, 4, 5, wall(0, 1));
		assertWall(-4, 5, -4, -3, wall(0, 2));
		assertWall(4, 5, 4, -3, wall(0, 3));
		assertEquals(undos + 1, house().getUndoRedoHouses().size());

		// walking from the start along +x, 0.9 m from the moved room's west wall, a double tap 0.5 m
		// high on its east wall picks that wall, not the west wall or room 1's wall top that the
		// ray's line meets behind
		tapEmptyFloor();
		// Moved by 3 in x, the room spans x -1 to 7 and z -3 to 5, so its east wall lies on x 7.
		moveRoom(0, 5, 3, 5);
		// The second room spans x -13.6 to -5.6.
		addRoomAt(-9.6f, 0);
		tapEmptyFloor();
		a.findViewById(R.id.addDoorBtn).performClick();
		// The door tapped at (7, 2.5) goes into the east wall.
		tap(7, 2.5f);
		a.findViewById(R.id.addDoorBtn).performClick();
		a.findViewById(R.id.interior_view_btn).performClick();
		// Fills the projection with a square 45 degree perspective from near 1 to far 10000, so
		// eventOn projects world points as this view would show them.
		MatrixHelper.perspectiveM(Scene.mProjectMatrix, 45f, 1f, 1f, 10000f);
		doubleTapOn(6.9f, 0.5f, 0);
		assertEquals(0, house().getIntersectedRoomID());
		assertEquals(3, house().getIntersectedWallID());
		// in the 3D view, a tap on the east wall's face toward the eye 0.9 m from its south end
		// picks that wall, not the south wall, and a tap 1.5 m high picks that face, its side 1
		a.findViewById(R.id.rotate3dBtn).performClick();
		// Idles five seconds of main looper time so the rotation's posted steps run.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		doubleTapOn(6.9f, 1.2f, -2.1f);
		assertEquals(3, house().getIntersectedWallID());
		doubleTapOn(6.9f, 1.5f, -1);
		assertEquals(1, myApp.getSelectedPlaneIndex());
		// the door put in the east wall, tapped on its face inside the room (side 1) after a tap in
		// the sky has ended the double tap's room move, is dragged along the wall, which stays
		up();
		touchOn(MotionEvent.ACTION_DOWN, 3, 20, 1);
		touchOn(MotionEvent.ACTION_UP, 3, 20, 1);
		touchOn(MotionEvent.ACTION_DOWN, 6.9f, 1, 2.5f);
		// A down on the door's face switches the build mode to MOVE_HOLE.
		assertEquals(BUILD_MODE.MOVE_HOLE, myApp.getBuildModeNumber());
		touchOn(MotionEvent.ACTION_MOVE, 6.9f, 1, 2.2f);
		touchOn(MotionEvent.ACTION_MOVE, 6.9f, 1, 1.5f);
		touchOn(MotionEvent.ACTION_UP, 6.9f, 1, 1.5f);
		// The door stays on the wall's line x = 7 while its place along the wall moves down from
		// 2.5, and the wall itself does not move.
		assertEquals(7, wall(0, 3).getHolesInfo().get(0).getCenterPosition().x, 1e-5);
		assertTrue(wall(0, 3).getHolesInfo().get(0).getCenterPosition().y < 2.2f);
		assertWall(7, 5, 7, -3, wall(0, 3));
	}

	@Test
	public void moveARoom() throws Exception {
		open();
		addRoomAt(0, 0);
		tapEmptyFloor();
		// From (0, 3) to (2, 5) shifts the room by (2, 2): its centre goes to (2, 2) and the north
		// wall runs from (-2, 5) to (6, 5).
		moveRoom(0, 3, 2, 5);
		Room r = house().getRooms().get(0);
		assertEquals(2, r.getCenterX(), 1e-3);
		assertEquals(2, r.getCenterZ(), 1e-3);
		assertWall(-2, 5, 6, 5, wall(0, 1));
		// its longest wall labelled in meters
		assertEquals("8 m", ((TextView) a.findViewById(R.id.scaleInfoHorizontal)).getText().toString());
		// a room put down and dragged in the same gesture follows the finger from there
		a.findViewById(R.id.addRoomBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The first drag, at the point the finger landed, keeps the new room at (30, 0); the next
		// takes its centre to (32, 3).
		down(30, 0);
		drag(30, 0);
		drag(32, 3);
		up();
		assertEquals(32, house().getRooms().get(1).getCenterX(), 1e-3);
		assertEquals(3, house().getRooms().get(1).getCenterZ(), 1e-3);
	}

	@Test
	public void aRoomMovedFarTakesItsDoorsAlongInPlace() throws Exception {
		open();
		addRoomAt(0, 0);
		tapEmptyFloor();
		a.findViewById(R.id.addDoorBtn).performClick();
		tap(-2, -3);
		tap(2, -3);
		a.findViewById(R.id.addDoorBtn).performClick();
		WallLocation south = wall(0, 0);
		float[] along = new float[2];
		// Each door's offset from the wall's first end, kept to compare after the move.
		for (int i = 0; i < 2; i++)
			along[i] = south.getHolesInfo().get(i).getCenterPosition().x - south.getX1();
		tapEmptyFloor();
		// A shift of 20 in z takes the south wall from z -3 to 17.
		moveRoom(0, 3, 0, 23);
		assertWall(-4, 17, 4, 17, south);
		for (int i = 0; i < 2; i++) {
			PointF centre = south.getHolesInfo().get(i).getCenterPosition();
			assertEquals(along[i], centre.x - south.getX1(), 1e-3);
			assertEquals(17, centre.y, 1e-3);
		}
	}

	@Test
	public void deleteAWall() throws Exception {
		open();
		addRoomAt(0, 0);
		int undos = house().getUndoRedoHouses().size();
		a.findViewById(R.id.delete_btn).performClick();
		// A tap at the middle of the north wall deletes it, leaving three walls, as one undo step.
		down(0, 3);
		up();
		assertEquals(3, house().getRooms().get(0).getWalls().size());
		for (WallLocation w : house().getRooms().get(0).getWalls())
			assertFalse(w.getZ1() == 3 && w.getZ2() == 3);
		assertEquals(undos + 1, house().getUndoRedoHouses().size());
		// undone and deleted again: nothing is left to redo
		a.findViewById(R.id.undo_btn).performClick();
		down(0, 3);
		up();
		assertFalse(a.findViewById(R.id.redo_btn).isEnabled());
		// Door on, then Delete: the door tool looks off; a tap takes out the door, the next the wall tapped
		a.findViewById(R.id.addDoorBtn).performClick();
		tap(0, -3);
		a.findViewById(R.id.delete_btn).performClick();
		assertEquals(a.getColor(R.color.buildMenuColor), ((TextView) a.findViewById(R.id.addDoorText)).getCurrentTextColor());
		tap(0, -3);
		assertTrue(wall(0, 0).getHolesInfo().isEmpty());
		// A tap on the east wall then deletes it, leaving the south and west walls.
		tap(4, 0);
		assertEquals(2, house().getRooms().get(0).getWalls().size());
		assertWall(-4, -3, 4, -3, wall(0, 0));
		for (WallLocation w : house().getRooms().get(0).getWalls())
			assertFalse(w.getX1() == 4 && w.getX2() == 4);
	}

	@Test
	public void undoAndRedoAWall() throws Exception {
		open();
		a.findViewById(R.id.paintWallBtn).performClick();
		down(0, 0);
		drag(4, 0);
		up();
		a.findViewById(R.id.undo_btn).performClick();
		// Undoing the only step removes the room, and with nothing left to undo the button is
		// disabled.
		assertEquals(0, house().getRooms().size());
		assertFalse(a.findViewById(R.id.undo_btn).isEnabled());
		assertTrue(a.findViewById(R.id.redo_btn).isEnabled());
		a.findViewById(R.id.redo_btn).performClick();
		assertWall(0, 0, 4, 0, wall(0, 0));
		assertFalse(a.findViewById(R.id.redo_btn).isEnabled());
		// the room brought back has its centre, which moving it reads
		assertEquals(2, house().getRooms().get(0).getCenterX(), 1e-3);
	}

	@Test
	public void roomDroppedAgainstAnotherSticksToIt() throws Exception {
		open();
		addRoomAt(0, 0);
		// Spanning x 4 to 12, the second room shares the line x = 4 with the first.
		addRoomAt(8, 0);
		Room first = house().getRooms().get(0), second = house().getRooms().get(1);
		assertTrue(first.isSticked() && second.isSticked());
		assertFalse(first.isClashed() || second.isClashed());
		int hidden = 0;
		for (WallLocation w : second.getWalls()) {
			if (w.isHidden()) {
				hidden++;
				assertEquals(4, w.getX1(), 1e-4);
				assertEquals(4, w.getX2(), 1e-4);
			}
		}
		// Only the second room hides a wall, the one on x = 4; the first keeps all its walls
		// shown.
		assertEquals(1, hidden);
		for (WallLocation w : first.getWalls())
			assertFalse(w.isHidden());
		// a later edit undone brings both back stuck
		addRoomAt(30, 0);
		a.findViewById(R.id.undo_btn).performClick();
		assertEquals(2, house().getRooms().size());
		assertTrue(house().getRooms().get(0).isSticked() && house().getRooms().get(1).isSticked());
		// a third moved across both north walls sticks to each, its stretch on each hidden once
		addRoomAt(4, 20);
		tapEmptyFloor();
		moveRoom(4, 17, 4, 3);
		Room across = house().getRooms().get(2);
		assertEquals(2, across.getStickedWithRoomIDS().size());
		assertFalse(house().isRoomNeedToBeSticked(across, a));
		// the second moved off both: Details counts the walls left stuck and no others
		tapEmptyFloor();
		// The second room moves down by 27, which leaves only the third stuck to the first.
		moveRoom(12, -3, 12, -30);
		String[] rows = SummaryAndSettingsTest.summaryRows(a);
		assertEquals("Exterior walls: 152.00 m2", rows[3]);
		assertEquals("Interior walls: 8.00 m2", rows[4]);
	}

	@Test
	public void paintBubbleOfAPlacedRoomOpensTheTouchedWall() throws Exception {
		open();
		addRoomAt(0, 0);
		// the room just placed is selected as a whole; a touch on its east wall opens the bubbles
		down(4, 1);
		up();
		assertEquals(View.VISIBLE, a.paintView.getVisibility());
		long t = SystemClock.uptimeMillis();
		// A down and an up on paintView start CanvasActivity, which must open on wall 3, the east
		// wall that was touched.
		a.paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		a.paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent next = shadowOf(a).getNextStartedActivity();
		CanvasActivity c = Robolectric.buildActivity(CanvasActivity.class, next).setup().get();
		assertSame(wall(0, 3), c.myView.m_wall);
	}

	@Test
	public void deleteBubbleOfAPlacedRoomDeletesTheTouchedWall() throws Exception {
		open();
		addRoomAt(0, 0);
		WallLocation east = wall(0, 3);
		// the room just placed is selected as a whole; a finger on its east wall opens the bubbles
		frameAt(4, 1, MotionEvent.ACTION_DOWN);
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP));
		// The delete bubble acts on the down alone: the east wall is gone right after it.
		a.deleteView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN));
		assertEquals(3, house().getRooms().get(0).getWalls().size());
		assertFalse(house().getRooms().get(0).getWalls().contains(east));
	}


	// ---- the rules ----

	@Test
	public void aWallDrawnNearARoomSnapsToItsCornerAndAlongItsSide() throws Exception {
		open();
		addRoomAt(0, 0);
		a.findViewById(R.id.paintWallBtn).performClick();
		// Started 0.3 m and 0.2 m off the corner (4, 3) and ended at z 3.4, the wall snaps to
		// start at the corner and run along the north wall's line z = 3.
		down(4.3f, 3.2f);
		drag(6, 3.3f);
		drag(9, 3.4f);
		up();
		assertWall(4, 3, 9, 3, wall(1, 0));
	}

	@Test
	public void aRoomMovedCloseToAnotherSnapsOntoItsCornerAndSticks() throws Exception {
		open();
		addRoomAt(0, 0);
		// Placed at (9, 0.4), the second room spans x 5 to 13; the move shifts it by (-0.4, -0.2)
		// to centre (8.6, 0.2), close enough to snap to (8, 0) against the first.
		addRoomAt(9, 0.4f);
		tapEmptyFloor();
		moveRoom(13, 0, 12.6f, -0.2f);
		Room moved = house().getRooms().get(1);
		assertEquals(8, moved.getCenterX(), 1e-3);
		assertEquals(0, moved.getCenterZ(), 1e-3);
		assertTrue(moved.isSticked());
	}

	@Test
	public void aStuckRoomHidesOnlyTheSharedStretchAndComesFreeWhenMovedAway() throws Exception {
		open();
		addRoomAt(0, 0);
		// Spanning z -2.4 to 3.6, the second room overlaps the line x = 4 only from z -2.4 to 3,
		// so the walls there are split and each room has five walls.
		addRoomAt(8, 0.6f); // the far ends 0.6 m apart
		Room first = house().getRooms().get(0), second = house().getRooms().get(1);
		assertEquals(5, first.getWalls().size());
		assertEquals(5, second.getWalls().size());
		for (WallLocation w : first.getWalls())
			assertFalse(w.isHidden());
		WallLocation hidden = null;
		for (WallLocation w : second.getWalls())
			if (w.isHidden()) {
				assertEquals(null, hidden);
				hidden = w;
			}
		assertWall(4, 3, 4, -2.4f, hidden);

		tapEmptyFloor();
		// Moving by 3 in x separates the rooms, and the split walls join back into four whole
		// walls each.
		moveRoom(12, 1, 15, 1);
		assertFalse(second.isSticked());
		assertEquals(4, first.getWalls().size());
		assertEquals(4, second.getWalls().size());
		for (WallLocation w : second.getWalls()) {
			assertFalse(w.isHidden());
			// Walls along z (x1 == x2) are the 6 m sides; those along x are the 8 m ones.
			assertEquals(w.getX1() == w.getX2() ? 6 : 8, w.getWallLength(), 1e-3);
		}
		for (WallLocation w : first.getWalls())
			assertEquals(w.getX1() == w.getX2() ? 6 : 8, w.getWallLength(), 1e-3);
		// both are free: the first room's east wall dragged onto the second's west wall sticks
		assertFalse(first.isSticked());
		tapEmptyFloor();
		// After its move the second room spans x 7 to 15, so the first room's east wall dragged
		// from x 4 to 7 lands on the second's west wall.
		down(4, 0);
		drag(5, 0);
		drag(7, 0);
		up();
		assertTrue(first.isSticked() && second.isSticked());
	}

	@Test
	public void aStuckRoomDraggedOntoAThirdKeepsItWhenTheFirstLeaves() throws Exception {
		open();
		addRoomAt(0, 0);
		// The middle room spans z 3 to 9 on the first's north wall; the third spans x 0 to 8 and z
		// 10 to 16.
		addRoomAt(0, 6);
		addRoomAt(4, 13);
		Room first = house().getRooms().get(0), middle = house().getRooms().get(1), third = house().getRooms().get(2);
		tapEmptyFloor();
		// the middle room, stuck to the first, has its north wall dragged onto the third's south wall
		down(-2, 9);
		drag(-2, 9.5f);
		drag(-2, 10);
		up();
		assertEquals(2, middle.getStickedWithRoomIDS().size());
		assertFalse(house().isRoomNeedToBeSticked(middle, a));

		tapEmptyFloor();
		// The first room moves down by 17, clear of the middle one.
		moveRoom(0, -3, 0, -20);
		assertFree(first);
		// the middle one stays stuck to the third, its stretch there still hidden
		assertEquals(Collections.singleton(2), middle.getStickedWithRoomIDS());
		assertFalse(house().isRoomNeedToBeSticked(middle, a));

		tapEmptyFloor();
		// The third moves up by 14, which frees both it and the middle room.
		moveRoom(4, 16, 4, 30);
		assertFree(middle);
		assertFree(third);
	}

	/** Not stuck, its four walls whole and shown. */
	private static void assertFree(Room r) {
		assertFalse(r.isSticked());
		assertEquals(4, r.getWalls().size());
		for (WallLocation w : r.getWalls())
			assertFalse(w.isHidden());
	}

	@Test
	public void aWallOfAStuckRoomDraggedOntoTheOthersCornerLeavesNoZeroLengthWall() throws Exception {
		open();
		addRoomAt(-5, 0);
		// The first room spans x -9 to -1 and z -3 to 3; the second spans x -1 to 7 and z -2 to 4,
		// sharing the line x = -1.
		addRoomAt(3, 1);
		tapEmptyFloor();
		// the second room's south wall, from (-1, -2) to (7, -2), down onto the first room's corner
		down(3, -2);
		// Dragging the south wall to z -2.85 puts its end 0.15 from the first's corner (-1, -3);
		// every wall must still be longer than 0.001.
		drag(3, -2.5f);
		drag(3, -2.85f);
		up();
		for (Room r : house().getRooms())
			for (WallLocation w : r.getWalls())
				assertTrue(w.toString(), w.getWallLength() > 0.001f);
	}

	@Test
	public void crossingWallsClashButRoomsTouchingAtACornerDoNot() throws Exception {
		open();
		// The second room spans x 4 to 12 and z 3 to 9, touching the first only at the corner (4,
		// 3), so neither clashes nor sticks.
		addRoomAt(0, 0);
		addRoomAt(8, 6);
		Room first = house().getRooms().get(0), corner = house().getRooms().get(1);
		assertFalse(first.isClashed() || corner.isClashed() || corner.isSticked());

		// The third, x 2 to 10 and z -2 to 4, crosses walls of both.
		addRoomAt(6, 1);
		Room crossing = house().getRooms().get(2);
		assertTrue(crossing.isClashed() && first.isClashed() && corner.isClashed());
		assertTrue(first.getWalls().get(0).isClashed());

		tapEmptyFloor();
		// Moved by -10 in z, the third spans z -12 to -6, clear of both, and every clash flag
		// clears.
		moveRoom(10, 0, 10, -10);
		assertFalse(crossing.isClashed() || first.isClashed() || corner.isClashed());
		assertFalse(first.getWalls().get(0).isClashed());
	}

	@Test
	public void aSingleWallStretchesByItsEndAndMovesByItsMiddle() throws Exception {
		open();
		a.findViewById(R.id.paintWallBtn).performClick();
		down(0, 0);
		drag(4, 0);
		up();
		a.findViewById(R.id.paintWallBtn).performClick();
		// Started 0.2 m from the first wall's end at (4, 0), the drawing extends that wall to 6
		// instead of adding one.
		down(3.8f, 0);
		drag(5, 0);
		drag(6, 0);
		up();
		assertWall(0, 0, 6, 0, wall(0, 0));
		// A drag from the middle moves the whole wall 2 along z.
		down(3, 0);
		drag(3, 0);
		drag(3, 2);
		up();
		assertWall(0, 2, 6, 2, wall(0, 0));
	}

	@Test
	public void undoKeepsTheLatestTwentyStepsAndANewEditDropsTheRedos() throws Exception {
		open();
		a.findViewById(R.id.paintWallBtn).performClick();
		down(0, 0);
		drag(1, 0);
		up();
		a.findViewById(R.id.paintWallBtn).performClick();
		// The wall drawn 1 long is stretched 38 times, one undo step each, to 39.
		for (int length = 1; length < 39; length++)
			stretch(length);
		View undo = a.findViewById(R.id.undo_btn), redo = a.findViewById(R.id.redo_btn);
		assertFalse(redo.isEnabled());
		// Nineteen undos take the length from 39 down to 20, after which undo is disabled: twenty
		// kept states allow nineteen steps back.
		for (int length = 38; length >= 20; length--) {
			undo.performClick();
			assertEquals(length, wall(0, 0).getWallLength(), 1e-3);
		}
		assertFalse(undo.isEnabled());
		// A redo to 21 and then a new stretch to 22 drop the remaining redos; undo then goes back
		// to 21.
		redo.performClick();
		stretch(21);
		assertFalse(redo.isEnabled());
		undo.performClick();
		assertEquals(21, wall(0, 0).getWallLength(), 1e-3);
	}

	/** Drags the far end of the wall from (0, 0) to (length, 0) one unit further. */
	private void stretch(float length) throws Exception {
		// Grabbing 0.05 inside the far end makes the drag stretch the wall instead of moving it.
		down(length - 0.05f, 0);
		drag(length + 1, 0);
		up();
	}

	@Test
	public void aWallDrawnInANewHouseIsRecordedForUndo() throws Exception {
		open();
		myApp.setProjectName("Flat");
		a.findViewById(R.id.newHouseBtn).performClick();
		a.findViewById(R.id.paintWallBtn).performClick();
		down(0, 0);
		drag(4, 0);
		up();
		assertEquals(1, house().getRooms().size());
		// After New House the first wall drawn is recorded: the undo list holds one state.
		assertEquals(1, house().getUndoRedoHouses().size());
	}

	// ---- driving the GL view the way its touch handler does ----

	private House house() {
		return myApp.getHouse();
	}

	private WallLocation wall(int room, int wall) {
		return house().getRooms().get(room).getWalls().get(wall);
	}

	/** The wall runs between the two points, in either direction. */
	private static void assertWall(float x1, float z1, float x2, float z2, WallLocation w) {
		PointF p = new PointF(x1, z1), q = new PointF(x2, z2);
		PointF[] ends = w.getM_points();
		boolean same = near(ends[0], p) && near(ends[1], q) || near(ends[0], q) && near(ends[1], p);
		assertTrue(w.toString(), same);
	}

	private static boolean near(PointF a, PointF b) {
		return Math.abs(a.x - b.x) < 1e-3 && Math.abs(a.y - b.y) < 1e-3;
	}

	/** The designer as the launcher leaves it, with the touch handler's gesture listener at hand. */
	private void open() throws Exception {
		a = startDesigner();
		view = a.m_view;
		// MyGestureListener is a private inner class; its constructor takes the enclosing GLView
		// first and a GLView argument next, and the view is passed for both.
		Constructor<?> c = Class.forName(GLView.class.getName() + "$MyGestureListener")
				.getDeclaredConstructor(GLView.class, GLView.class);
		c.setAccessible(true);
		gestures = (GestureDetector.SimpleOnGestureListener) c.newInstance(view, view);
		// The renderer's private screen size, set so that screen coordinates map onto SCREEN x
		// SCREEN.
		setPrivate(view.getRenderer(), "nScreenWidth", SCREEN);
		setPrivate(view.getRenderer(), "nScreenHeight", SCREEN);
	}

	/** Room template 1 (8 by 6, walls south, north, west, east) from the gallery, put down at (x, z). */
	private void addRoomAt(float x, float z) throws Exception {
		a.findViewById(R.id.addRoomBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		tap(x, z);
	}

	/**
	 * The scene matrices a drawn frame leaves for a top view centred over floor point (x, z),
	 * looking down with a slight tilt; the touches go to the centre of the screen, where the
	 * renderer turns them into that floor point and its pick ray (GLRenderer.updateMouse3DXZ).
	 */
	private void frameAt(float x, float z, int action) throws Exception {
		// Read as columns, this sends the eye-space origin to (x, 0, z), with eye x along world x
		// and eye y along world z, both scaled by 20; the third column gives the tilt.
		float[] screenToWorld = { 20, 0, 0, 0, 0, 0, 20, 0, 0.5f, -50, 0.5f, 0, x, 0, z, 1 };
		Matrix.invertM(Scene.mModelViewMatrix, 0, screenToWorld, 0);
		Matrix.setIdentityM(Scene.mProjectMatrix, 0);
		GLRenderer r = view.getRenderer();
		// a frame drawn after the last finger up has let go of that drag's start point
		if (action == MotionEvent.ACTION_DOWN)
			setPrivate(r, "isStartPointRecorded", false);
		// then as GLView.onTouchEvent: the renderer makes the floor point and ray, the view keeps the ray
		r.updateMouse(SCREEN / 2, SCREEN / 2, action);
		// The renderer's ray is then handed to the view's private field and to the application,
		// where the touch handling reads it.
		r.setMouseEvent(action);
		setPrivate(view, "ray", r.getRay());
		myApp.setRay(r.getRay());
	}

	/** A double tap where world point (x, y, z) shows in the frame that the scene matrices hold. */
	private void doubleTapOn(float x, float y, float z) {
		gestures.onDoubleTap(eventOn(MotionEvent.ACTION_DOWN, 0, x, y, z));
	}

	/**
	 * Starts at 1000 and grows by 100 per event, so successive events have later times.
	 */
	private long touchTime = 1000;

	/** A finger event where world point (x, y, z) shows, through GLView's own touch handling. */
	private void touchOn(int action, float x, float y, float z) {
		touchTime += 100;
		view.onTouchEvent(eventOn(action, touchTime, x, y, z));
	}

	private MotionEvent eventOn(int action, long time, float x, float y, float z) {
		float[] onScreen = new float[3];
		GLU.gluProject(x, y, z, Scene.mModelViewMatrix, 0, Scene.mProjectMatrix, 0, new int[] { 0, 0, SCREEN, SCREEN }, 0, onScreen, 0);
		// gluProject gives window y upward, so screen y is SCREEN - y; the down time is always 0.
		return MotionEvent.obtain(0, time, action, onScreen[0], SCREEN - onScreen[1], 0);
	}

	private MotionEvent event(int action) {
		return MotionEvent.obtain(0, 0, action, SCREEN / 2, SCREEN / 2, 0);
	}

	/** A finger lands over (x, z): the gesture detector's onDown, as GLView.onTouchEvent feeds it. */
	private void down(float x, float z) throws Exception {
		frameAt(x, z, MotionEvent.ACTION_DOWN);
		gestures.onDown(event(MotionEvent.ACTION_DOWN));
	}

	/** The finger moves on to (x, z): the gesture detector's onScroll, which runs onMoveAction. */
	private void drag(float x, float z) throws Exception {
		frameAt(x, z, MotionEvent.ACTION_MOVE);
		// The distances passed are 0; the finger's new place comes to the renderer through
		// frameAt.
		gestures.onScroll(event(MotionEvent.ACTION_DOWN), event(MotionEvent.ACTION_MOVE), 0, 0);
	}

	/** The finger lifts: GLView.onTouchEvent's ACTION_UP runs actionUp. */
	private void up() throws Exception {
		// actionUp is private, so it is called by reflection.
		callPrivate(view, "actionUp");
	}

	private void tap(float x, float z) throws Exception {
		down(x, z);
		up();
	}

	/** A tap away from the walls, which ends the move-room mode an added room leaves. */
	private void tapEmptyFloor() throws Exception {
		// (20, 20) lies outside every room these tests place.
		tap(20, 20);
	}

	/** A double tap on a wall at (x, z) picks its room, and a drag from there to (toX, toZ) moves it. */
	private void moveRoom(float x, float z, float toX, float toZ) throws Exception {
		doubleTap(x, z);
		down(x, z);
		drag(x, z);
		drag(toX, toZ);
		up();
	}

	/** Two taps on (x, z): on the second down the detector calls onDoubleTap, then onDown. */
	private void doubleTap(float x, float z) throws Exception {
		tap(x, z);
		frameAt(x, z, MotionEvent.ACTION_DOWN);
		gestures.onDoubleTap(event(MotionEvent.ACTION_DOWN));
		gestures.onDown(event(MotionEvent.ACTION_DOWN));
		up();
	}

	@Test
	public void aWallDrawnZoomedInSnapsAndSquaresAsAtAnyZoom() throws Exception {
		open();
		addRoomAt(0, 0);
		tapEmptyFloor();
		// At zoom 2 the same snapping holds.
		myApp.getNavigator().Zoom(2f);
		assertEquals(2, myApp.getNavigator().getZoom(), 1e-6);
		// from the room's north-east corner, 7 degrees off square to the east wall there: squared
		a.findViewById(R.id.paintWallBtn).performClick();
		// From (4.3, 3.2) to (11, 3.86), the line is about 7 degrees off east-west; it snaps to
		// the corner (4, 3) and squares to end at (11, 3).
		down(4.3f, 3.2f);
		drag(8, 3.4f);
		drag(11, 3.86f);
		up();
		assertWall(4, 3, 11, 3, wall(1, 0));
		a.findViewById(R.id.undo_btn).performClick();
		// from (10, 10) to 0.1 m off the line of the north wall, 7 degrees off square to it: squared
		down(10, 10);
		drag(10.5f, 6);
		drag(10.85f, 3.1f);
		up();
		assertWall(10, 10, 10, 3, wall(1, 0));
		a.findViewById(R.id.undo_btn).performClick();
		// to 0.25 m from that line and 0.15 m from the line down from the start: onto their crossing
		down(10, 10);
		drag(10.1f, 6);
		drag(10.15f, 3.25f);
		up();
		// The end at (10.15, 3.25) lands at (10, 3), where z = 3 crosses x = 10.
		assertWall(10, 10, 10, 3, wall(1, 0));
	}
}
