package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.House;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J20 add, J21 move, J22 rotate and J23 delete furniture, and the clash and snap rules. */
public class FurnitureJobsTest extends AppTestBase {
	private GLExteriorActivity a;

	private House house() {
		return myApp.getHouse();
	}

	/** Picks item of category in the catalogue (addObject button, category list, object grid). */
	private ExternalObject chooseFromCatalogue(int category, int item) throws Exception {
		myApp.onSelectObjectFromGallery(null);
		a.findViewById(R.id.addObject).performClick();
		AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(categories).clickOnItem(category);
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.extern_objects_gridview) != null);
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.extern_objects_gridview);
		grid.performItemClick(null, item, item);
		idleUntil(() -> myApp.getObjToAdd() != null);
		return myApp.getObjToAdd();
	}

	/** The next tap on the 3D view over floor point (x, z) puts the chosen object there. */
	private void tapToPlace(float x, float z) throws Exception {
		// the frame turns the tap into floor point (x, z); onDown then places the object
		fingerAt(a.m_view, x, z);
		callPrivate(a.m_view, "addObject");
	}

	/** A chair (0.5 by 0.5) put down at (x, z), selected as a tap on it leaves it. */
	private ExternalObject chairAt(float x, float z) throws Exception {
		chooseFromCatalogue(ExternalObject.CATEGORY_CHAIRS, 1);
		tapToPlace(x, z);
		int id = house().getObjects().size() - 1;
		// the frame's pick ray hits the object: onDown selects it and opens its bubbles
		house().setIntersectedObjectID(id);
		house().setSelectedObjectID(id);
		a.bubbleView.openBubbles(GLExteriorActivity.BubbleView.OBJECT_BUBBLE, new PointF(100, 100));
		return house().getObjects().get(id);
	}

	private static void touch(View v, int action, float x) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 50, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void addFurnitureFromTheCatalogue() throws Exception {
		a = startDesigner();
		ExternalObject chair = chooseFromCatalogue(ExternalObject.CATEGORY_CHAIRS, 1);
		assertEquals(a.getString(R.string.placeYourObjectInPlan), ShadowToast.getTextOfLatestToast());
		assertTrue(myApp.isAddingObject());
		assertEquals("Classic Chair", chair.objName());
		assertEquals(0.9f, chair.boundBox().getMax().y - chair.boundBox().getMin().y, 1e-4);
		tapToPlace(1f, 2f);
		assertEquals(1, house().getObjects().size());
		assertEquals(1f, house().getObjects().get(0).position().x, 0f);
		assertEquals(2f, house().getObjects().get(0).position().z, 0f);
		assertFalse(myApp.isAddingObject());
		assertFalse(a.findViewById(R.id.addObject).isSelected());
	}

	@Test
	public void dragAnObject() throws Exception {
		a = startDesigner();
		ExternalObject chair = chairAt(1f, 2f);
		int undos = house().getUndoRedoHouses().size();
		// onDown set touch mode 5 for the selected object; the finger moves to floor point (3, -1)
		setPrivate(a.m_view, "mTouchMode", 5);
		fingerAt(a.m_view, 3f, -1f);
		a.m_view.onMoveAction();
		assertEquals(3f, chair.position().x, 0f);
		assertEquals(-1f, chair.position().z, 0f);
		callPrivate(a.m_view, "actionUp");
		assertEquals(undos + 1, house().getUndoRedoHouses().size());
	}

	@Test
	public void rotateAnObjectWithItsBubble() throws Exception {
		a = startDesigner();
		ExternalObject chair = chairAt(1f, 2f);
		View rotate = a.findViewById(R.id.rotateObjBtn);
		assertEquals(View.VISIBLE, rotate.getVisibility());
		touch(rotate, MotionEvent.ACTION_DOWN, 100);
		touch(rotate, MotionEvent.ACTION_MOVE, 130);
		assertEquals(30f, chair.rotation().y, 0f);
		// 42 degrees snaps to 45
		touch(rotate, MotionEvent.ACTION_MOVE, 142);
		assertEquals(45f, chair.rotation().y, 0f);
		touch(rotate, MotionEvent.ACTION_UP, 142);
	}

	@Test
	public void deleteAnObjectWithItsBubble() throws Exception {
		a = startDesigner();
		chairAt(1f, 2f);
		chairAt(3f, 2f);
		View delete = a.findViewById(R.id.deleteObjBtn);
		touch(delete, MotionEvent.ACTION_DOWN, 100);
		touch(delete, MotionEvent.ACTION_UP, 100);
		assertEquals(1, house().getObjects().size());
		assertEquals(0, house().getObjects().get(0).getID());
		assertEquals(1f, house().getObjects().get(0).position().x, 0f);
		assertEquals(View.GONE, delete.getVisibility());
	}

	@Test
	public void objectsClashWithObjectsAndWalls() throws Exception {
		a = startDesigner();
		ExternalObject first = chairAt(1f, 2f);
		ExternalObject second = chairAt(1.4f, 2f);
		house().setClashMovingOjbectNObjectsNWalls(second);
		assertTrue(first.isClashed());
		assertTrue(second.isClashed());
		second.position(1.6f, 0f, 2f);
		house().setClashMovingOjbectNObjectsNWalls(second);
		assertFalse(first.isClashed());
		assertFalse(second.isClashed());
		// the first gallery room's north wall runs along z = 3
		house().addWholeRoom(a, 0, new PointF(0, 0));
		second.position(1.6f, 0f, 2.9f);
		house().setClashMovingOjbectNObjectsNWalls(second);
		assertTrue(second.isClashed());
		assertFalse(first.isClashed());
	}

	@Test
	public void rotationSnapsToEighthTurns() {
		ExternalObject o = new ExternalObject(startDesigner());
		o.addRotation(3f);
		assertEquals(0f, o.rotation().y, 0f);
		o.addRotation(86f);
		assertEquals(90f, o.rotation().y, 0f);
		o.addRotation(10f);
		assertEquals(100f, o.rotation().y, 0f);
		// below 0 it goes on from 360
		o.addRotation(-104f);
		assertEquals(0f, o.rotation().y, 0f);
		o.addRotation(-39f);
		assertEquals(321f, o.rotation().y, 0f);
		o.addRotation(-5f);
		assertEquals(315f, o.rotation().y, 0f);
		o.addRotation(226f);
		assertEquals(180f, o.rotation().y, 0f);
	}
}
