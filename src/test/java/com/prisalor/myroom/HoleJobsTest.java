/*
 * Tests the add-door, add-window and move-hole jobs and the fitting rules behind them, all on the
 * south wall of the first gallery room. Instead of a real pick, each tap sets the house's picked
 * room and wall and the finger's floor point, then calls the view's private handler by name. The
 * tests check the placed centre and width, meshes, undo and redo state, the limits at the wall's
 * ends and between holes, parceling, and reloading from the auto-save.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.Parcel;

import com.prisalor.myroom.Viewer3D.Constants.BUILD_MODE;
import com.prisalor.myroom.Viewer3D.DoorInfo;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.HoleInfo;
import com.prisalor.myroom.Viewer3D.House;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.Viewer3D.WindowInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J12 add door, J13 add window, J14 move door or window, and the fitting rules they rest on. */
public class HoleJobsTest extends AppTestBase {
	private GLExteriorActivity a;

	/** The designer with the first gallery room (8 by 6, its south wall from (-4, -3) to (4, -3)). */
	private WallLocation designerWithRoom() {
		a = startDesigner();
		a.findViewById(R.id.addButton).performClick();
		myApp.getHouse().addWholeRoom(a, 0, new PointF(0, 0));
		return myApp.getHouse().getRooms().get(0).getWalls().get(0);
	}

	/** A tap on the south wall at x, as the touch handler meets it in door or window mode. */
	private void tapSouthWall(float x, String handler) throws Exception {
		// the frame's pick ray hits wall 0 of room 0, over floor point (x, -3)
		House h = myApp.getHouse();
		// These are the values the frame's hit test would leave for a hit on wall 0 of room 0.
		h.setIntersectedRoomID(0);
		h.setIntersectedWallID(0, 0, 0);
		fingerAt(a.m_view, x, -3f);
		callPrivate(a.m_view, handler);
	}

	@Test
	public void addDoorOnTheTappedWall() throws Exception {
		WallLocation w = designerWithRoom();
		// The count of undo snapshots before the door, so exactly one new snapshot can be checked
		// for.
		int undos = myApp.getHouse().getUndoRedoHouses().size();
		a.findViewById(R.id.addDoorBtn).performClick();
		assertEquals(a.getString(R.string.insert_door), ShadowToast.getTextOfLatestToast());
		tapSouthWall(1f, "addDoor");
		assertEquals(1, w.getHolesInfo().size());
		HoleInfo door = w.getHolesInfo().get(0);
		assertTrue(door instanceof DoorInfo);
		// The door's centre is the tapped floor point on the wall line.
		assertEquals(new PointF(1f, -3f), door.getCenterPosition());
		assertEquals(Settings.getDoorWidth(a), door.getHoleWidth(), 1e-6);
		assertEquals(2, w.getMeshDoors().size());
		assertEquals(undos + 1, myApp.getHouse().getUndoRedoHouses().size());
		// undone and put again: nothing is left to redo
		a.findViewById(R.id.undo_btn).performClick();
		tapSouthWall(1f, "addDoor");
		// Undoing and then making a new change leaves nothing to redo, so the redo button is
		// disabled.
		assertFalse(a.findViewById(R.id.redo_btn).isEnabled());
	}

	@Test
	public void addWindowOnTheTappedWall() throws Exception {
		WallLocation w = designerWithRoom();
		a.findViewById(R.id.addWindowBtn).performClick();
		assertEquals(BUILD_MODE.ADD_WINDOW, myApp.getBuildModeNumber());
		tapSouthWall(-2f, "addWindow");
		assertEquals(1, w.getHolesInfo().size());
		HoleInfo window = w.getHolesInfo().get(0);
		assertTrue(window instanceof WindowInfo);
		assertEquals(-2f, window.getCenterPosition().x, 1e-5);
		// A window's width is 0.45 of the wall height setting.
		assertEquals(Settings.getHeight(a) * 0.45f, window.getHoleWidth(), 1e-6);
		a.findViewById(R.id.undo_btn).performClick();
		tapSouthWall(-2f, "addWindow");
		assertFalse(a.findViewById(R.id.redo_btn).isEnabled());
	}

	@Test
	public void dragADoorAlongItsWall() throws Exception {
		WallLocation w = designerWithRoom();
		a.findViewById(R.id.addDoorBtn).performClick();
		tapSouthWall(1f, "addDoor");
		a.findViewById(R.id.addDoorBtn).performClick();
		// the frame's hit test finds door 0 under the finger on wall 0 (setBuildModeByUserTouchOnWall)
		myApp.getHouse().setIntersectedRoomID(0);
		myApp.getHouse().setIntersectedWallID(0, 0, 0);
		myApp.setBuildModeNumber(BUILD_MODE.MOVE_HOLE);
		// Index 0 is the door just added, the hole the move handler drags.
		setPrivate(a.m_view, "intersectedHole", 0);
		// the finger moves to floor point (2.5, -2.8), beside the wall
		fingerAt(a.m_view, 2.5f, -2.8f);
		a.m_view.onMoveAction();
		// The finger lies 0.2 off the wall, but the centre snaps onto the wall line at z = -3 and
		// takes the finger's x.
		assertEquals(new PointF(2.5f, -3f), w.getHolesInfo().get(0).getCenterPosition());
		// and on past the wall's end: the door stops a half width short of it
		fingerAt(a.m_view, 9f, -3f);
		a.m_view.onMoveAction();
		// The finger at x = 9 is past the wall's end at x = 4, so the centre is clamped to 4 - 1 /
		// 2 = 3.5.
		assertEquals(4f - Settings.getDoorWidth(a) / 2, w.getHolesInfo().get(0).getCenterPosition().x, 1e-5);
	}

	@Test
	public void aHoleMustFitInsideItsWall() throws Exception {
		WallLocation w = designerWithRoom();
		a.findViewById(R.id.addDoorBtn).performClick();
		// a door is 1 wide: its centre must stay half a width inside the wall's ends
		assertFalse(a.m_view.isPlacingPointOfHoleExitingWallLength(0, 0, new PointF(-3.7f, -3f)));
		// -3.7 lies 0.3 from the end at -4, which is under half the door width of 0.5, so it is
		// refused. -3.5 lies exactly 0.5 away and is accepted, so the limit is inclusive. The
		// method returns true when the hole fits.
		assertTrue(a.m_view.isPlacingPointOfHoleExitingWallLength(0, 0, new PointF(-3.5f, -3f)));
		tapSouthWall(3.8f, "addDoor");
		// 3.8 lies 0.2 from the east end, so the tap adds nothing.
		assertEquals(0, w.getHolesInfo().size());
		a.findViewById(R.id.addWindowBtn).performClick();
		// a window is 0.9 wide
		assertTrue(a.m_view.isPlacingPointOfHoleExitingWallLength(0, 0, new PointF(3.55f, -3f)));
		assertFalse(a.m_view.isPlacingPointOfHoleExitingWallLength(0, 0, new PointF(3.6f, -3f)));
	}

	@Test
	public void holesMayNotOverlap() throws Exception {
		WallLocation w = designerWithRoom();
		a.findViewById(R.id.addDoorBtn).performClick();
		tapSouthWall(0f, "addDoor");
		// doors need a door width (1) between centres
		tapSouthWall(0.9f, "addDoor");
		assertEquals(1, w.getHolesInfo().size());
		tapSouthWall(1.1f, "addDoor");
		assertEquals(2, w.getHolesInfo().size());
		// a window beside a door needs half of each (0.5 + 0.45)
		a.findViewById(R.id.addWindowBtn).performClick();
		// -0.9 is 0.9 from the door at 0, under 0.5 + 0.45 = 0.95, so it is refused; -1 is 1.0
		// away and fits.
		tapSouthWall(-0.9f, "addWindow");
		assertEquals(2, w.getHolesInfo().size());
		tapSouthWall(-1f, "addWindow");
		assertEquals(3, w.getHolesInfo().size());
		// two windows need a window width (0.9)
		tapSouthWall(-1.85f, "addWindow");
		assertEquals(3, w.getHolesInfo().size());
		tapSouthWall(-2f, "addWindow");
		assertEquals(4, w.getHolesInfo().size());
	}

	@Test
	public void aDoorAndAWindowComeBackWholeFromAParcel() throws Exception {
		WallLocation w = designerWithRoom();
		a.findViewById(R.id.addDoorBtn).performClick();
		tapSouthWall(1f, "addDoor");
		a.findViewById(R.id.addWindowBtn).performClick();
		tapSouthWall(-2f, "addWindow");
		assertEquals(2, w.getHolesInfo().size());
		for (HoleInfo hole : w.getHolesInfo()) {
			Parcel parcel = Parcel.obtain();
			parcel.writeParcelable(hole, 0);
			// Rewinds to the start so the read sees what was just written.
			parcel.setDataPosition(0);
			HoleInfo back = parcel.readParcelable(HoleInfo.class.getClassLoader());
			parcel.recycle();
			// The concrete class comes back, so a door is still a door and a window is still a
			// window.
			assertEquals(hole.getClass(), back.getClass());
			assertEquals(hole.getCenterPosition(), back.getCenterPosition());
			assertEquals(hole.getHoleWidth(), back.getHoleWidth(), 0f);
		}
	}

	@Test
	public void aLoadedDoorKeepsItsPlaceWhenTheRoomMoves() throws Exception {
		designerWithRoom();
		a.findViewById(R.id.addDoorBtn).performClick();
		tapSouthWall(1f, "addDoor");
		assertTrue(myApp.autoSave(a));
		// loaded back as a saved project is (LoadProjectActivity)
		myApp.ClearModel(a);
		assertTrue(myApp.loadXMLFromFile(a, myApp.getAutoSaveFolderPath(a) + "/MyRoomData.plist",
				MyApplication.LOCAL_MODEL));
		myApp.getHouse().loadRooms(a);
		WallLocation w = myApp.getHouse().getRooms().get(0).getWalls().get(0);
		assertEquals(new PointF(1f, -3f), w.getHolesInfo().get(0).getCenterPosition());
		// Moving the room from (0, 0) to (1, 0) must carry the loaded door with it, from x = 1 to
		// x = 2.
		myApp.getHouse().getRooms().get(0).moveTo(1f, 0f);
		assertEquals(2f, w.getHolesInfo().get(0).getCenterPosition().x, 0.01);
	}
}
