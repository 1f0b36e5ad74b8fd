/*
 * Checks the room gallery under Robolectric: a pick from the add-room dialog arms add-room mode,
 * and the next tap on the 3D view adds the template's walls centred on the tapped floor point. It
 * also checks that the armed pick lasts only while Room is the chosen tool.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PointF;

import com.prisalor.myroom.Viewer3D.Constants;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.Room;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class RoomGalleryTest extends AppTestBase {
	// J9: the room gallery's pick adds a room of the template's walls at the next tap
	@Test
	public void galleryPickAddsTheTemplateRoomAtTheNextTap() throws Exception {
		GLExteriorActivity a = startDesigner();
		a.findViewById(R.id.addRoomBtn).performClick();
		AlertDialog gallery = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, gallery.getListView().getCount());
		shadowOf(gallery).clickOnItem(2); // kitchens/3: 10 m by 6 m
		assertTrue(myApp.isAddRoom());
		// fingerAt from the base class puts the tap at floor point (1, 2); the midpoint checks
		// below expect the room's centre there.
		fingerAt(a.m_view, 1, 2);
		callPrivate(a.m_view, "addRoom"); // what GLView's onDown calls for the tap (needs a drawn frame)

		assertEquals(1, myApp.getHouse().getRooms().size());
		Room room = myApp.getHouse().getRooms().get(0);
		assertEquals(4, room.getWalls().size());
		// Bounding box over all end points, with z kept in PointF.y: x spans 10, z spans 6,
		// centred at (1, 2).
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
		for (WallLocation w : room.getWalls())
			for (PointF p : w.getM_points()) {
				minX = Math.min(minX, p.x);
				maxX = Math.max(maxX, p.x);
				minZ = Math.min(minZ, p.y);
				maxZ = Math.max(maxZ, p.y);
			}
		assertEquals(10, maxX - minX, 0.01);
		assertEquals(6, maxZ - minZ, 0.01);
		assertEquals(1, (minX + maxX) / 2, 0.01);
		assertEquals(2, (minZ + maxZ) / 2, 0.01);
		// The added room can be undone.
		assertTrue(a.findViewById(R.id.undo_btn).isEnabled());
	}

	// the pick waits only while the add-room mode lasts: a cancel or another tool drops it
	@Test
	public void pickLastsOnlyInAddRoomMode() {
		GLExteriorActivity a = startDesigner();
		a.findViewById(R.id.addRoomBtn).performClick();
		// Cancelling the gallery turns the button off and the build mode back to NONE.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertFalse(a.findViewById(R.id.addRoomBtn).isSelected());
		assertEquals(Constants.BUILD_MODE.NONE, myApp.getBuildModeNumber());

		a.findViewById(R.id.addRoomBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Choosing paint wall drops the armed pick.
		a.findViewById(R.id.paintWallBtn).performClick();
		assertFalse(myApp.isAddRoom());
		// a build button shown on has its mode: Room is off now, Delete once Room is on, and
		// each press of Room takes the pick
		assertFalse(a.findViewById(R.id.addRoomBtn).isSelected());
		a.findViewById(R.id.delete_btn).performClick();
		// Two rounds show that each press of Room opens the gallery again and re-arms the pick,
		// and that Room takes over from Delete.
		for (int i = 0; i < 2; i++) {
			a.findViewById(R.id.addRoomBtn).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertTrue(myApp.isAddRoom());
		}
		assertFalse(a.findViewById(R.id.delete_btn).isSelected());
	}
}
