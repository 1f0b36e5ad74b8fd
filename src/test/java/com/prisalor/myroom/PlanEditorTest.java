/*
 * Drives the older 2D plan editor, PlanActivity and its PlanView, with touches given in plan
 * metres and turned into pixels by the view's own modelToView. It then checks the walls in
 * view.m_walls and the screens the editor starts. Every gesture ends with frame(), which draws the
 * view onto a bitmap: the grid sizes its cells while drawing, and later touches are mapped with
 * that size. drawRoom builds the 3 x 2 m room most tests start from, and yes() confirms dialogs
 * here and in the files that import it. Tests that change the locale, the wall limit or the shared
 * object container put them back.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.GLInteriorActivity;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The older 2D plan editor (O1), started by its intent. */
public class PlanEditorTest extends AppTestBase {
	/**
	 * Set by startPlan and used by every helper below, so startPlan must run first in each test.
	 */
	private PlanActivity plan;
	private PlanView view;

	private PlanActivity startPlan() {
		plan = Robolectric.buildActivity(PlanActivity.class, new Intent(app, PlanActivity.class)).setup().get();
		view = plan.m_view;
		frame();
		return plan;
	}

	/** The frame a device draws before the next touch (the grid takes its cell size from it). */
	private void frame() {
		// The bitmap takes the view's laid-out size; createBitmap rejects a zero width or height,
		// so this relies on setup having laid the view out.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A touch with one finger on each of the given plan points. */
	private void touch(int action, PointF... model) {
		// Pointer ids follow the argument order, so in a multi-finger event pointer 1 is the
		// second point given.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[model.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[model.length];
		for (int i = 0; i < model.length; i++) {
			PointF p = view.modelToView(model[i]);
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = p.x;
			at[i].y = p.y;
		}
		long t = SystemClock.uptimeMillis();
		// Built from the pointer count, properties and coordinates, with pressure and size 1 and
		// no meta state, buttons, device, edge, source or flags.
		MotionEvent e = MotionEvent.obtain(t, t, action, model.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Each point in `to` gives one MOVE and the last one also the UP, so at least one is required;
	 * idling and redrawing let the next gesture see the result.
	 */
	private void drag(PointF from, PointF... to) {
		touch(MotionEvent.ACTION_DOWN, from);
		for (PointF p : to)
			touch(MotionEvent.ACTION_MOVE, p);
		touch(MotionEvent.ACTION_UP, to[to.length - 1]);
		ShadowLooper.idleMainLooper();
		frame();
	}

	private void tap(PointF at) {
		touch(MotionEvent.ACTION_DOWN, at);
		touch(MotionEvent.ACTION_UP, at);
		ShadowLooper.idleMainLooper();
		frame();
	}

	/** The dialog's positive button, and the message it posts. */
	static void yes(AlertDialog d) {
		// The click posts the button's message; idling delivers it, so the listener has run when
		// yes returns.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static PointF p(float x, float y) {
		return new PointF(x, y);
	}

	/** A 3 x 2 m room drawn with the rubber band, corner (1, 1) first. */
	private void drawRoom() {
		plan.findViewById(R.id.paint_button).performClick();
		PointF[] c = { p(1, 1), p(4, 1), p(4, 3), p(1, 3) };
		for (int i = 0; i < 4; i++)
			drag(c[i], p((c[i].x + c[(i + 1) % 4].x) / 2, (c[i].y + c[(i + 1) % 4].y) / 2), c[(i + 1) % 4]);
		plan.findViewById(R.id.paint_button).performClick();
	}

	private void assertWall(int i, float x0, float y0, float x1, float y1) {
		WallLocation wl = view.m_walls.get(i);
		// A 1e-3 m tolerance absorbs the round trip from metres to pixels and back.
		assertEquals(x0, wl.m_points[0].x, 1e-3);
		assertEquals(y0, wl.m_points[0].y, 1e-3);
		assertEquals(x1, wl.m_points[1].x, 1e-3);
		assertEquals(y1, wl.m_points[1].y, 1e-3);
	}

	@Test
	public void rubberBandDrawsAClosedRoom() {
		startPlan();
		drawRoom();
		assertEquals(4, view.m_walls.size());
		assertWall(0, 1, 1, 4, 1);
		assertWall(3, 1, 3, 1, 1);
		// A closed room leaves the status bar empty.
		assertEquals("", status());
	}

	private String status() {
		return ((TextView) plan.findViewById(R.id.status_bar)).getText().toString();
	}

	@Test
	public void draggingACornerMovesBothWallsThatMeetThere() {
		startPlan();
		drawRoom();
		// Corner (4, 3) is shared by walls 1 and 2, so both their ends move to (5, 4).
		drag(p(4, 3), p(5, 4));
		assertWall(1, 4, 1, 5, 4);
		assertWall(2, 5, 4, 1, 3);
	}

	@Test
	public void aDraggedCornerSnapsOntoTheEndOfAnotherWall() {
		startPlan();
		drawRoom();
		// Paint on, a lone wall from (5, 2) to (6, 2), paint off; corner (4, 3) is then dropped at
		// (4.95, 2.05), close to (5, 2), and both walls end exactly there.
		plan.findViewById(R.id.paint_button).performClick();
		drag(p(5, 2), p(5.5f, 2), p(6, 2));
		plan.findViewById(R.id.paint_button).performClick();
		drag(p(4, 3), p(4.5f, 2.5f), p(4.95f, 2.05f));
		assertWall(1, 4, 1, 5, 2);
		assertWall(2, 5, 2, 1, 3);
	}

	@Test
	public void draggingAWallMovesItsNeighboursEnds() {
		startPlan();
		drawRoom();
		// Wall 0 is grabbed at its middle and moved 1 m down in y; both its ends follow, and walls
		// 1 and 3 keep their far ends.
		drag(p(2.5f, 1), p(2.5f, 0.5f), p(2.5f, 0));
		assertWall(0, 1, 0, 4, 0);
		assertWall(1, 4, 0, 4, 3);
		assertWall(3, 1, 3, 1, 0);
	}

	@Test
	public void contourScreenShowsAreaAndPerimeter() {
		startPlan();
		drawRoom();
		// Contour opens ContourActivity; the 3 x 2 room gives area 6.00 and perimeter 2 x (3 + 2)
		// = 10.00.
		view.Contour();
		Intent next = shadowOf(plan).getNextStartedActivity();
		ContourActivity c = Robolectric.buildActivity(ContourActivity.class, next).setup().get();
		assertEquals("Area: 6.00 (m2)", c.mAreaView.getText().toString());
		assertEquals("Perimeter: 10.00 (m)", c.mPerimeterView.getText().toString());
	}

	@Test
	public void doorIsPlacedOnATappedWallAndMovedByItsDistance() {
		startPlan();
		drawRoom();
		plan.findViewById(R.id.door_btn).performClick();
		assertEquals(plan.getString(R.string.insert_door), status());
		tap(p(2, 1));
		// Tapping (2, 1) puts a door on wall 0, and the length entry shows 1.000, its distance
		// from the wall's start at (1, 1).
		assertEquals(1, view.m_walls.get(0).getDoor().size());
		EditText length = plan.findViewById(R.id.length_edit);
		assertEquals("1.000", length.getText().toString());
		length.setText("2.5");
		length.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Entering 2.5 moves the door to x = 1 + 2.5 = 3.5; a tap on that spot then removes it.
		assertEquals(3.5f, view.m_walls.get(0).getDoor().get(0).x, 1e-3);
		tap(p(3.5f, 1));
		assertTrue(view.m_walls.get(0).getDoor().isEmpty());
	}

	@Test
	public void deleteThenUndoAndRedo() throws Exception {
		startPlan();
		drawRoom();
		// Tapping the middle of wall 2 selects it and enables delete.
		tap(p(2.5f, 3));
		assertTrue(plan.findViewById(R.id.delete_btn).isEnabled());
		plan.findViewById(R.id.delete_btn).performClick();
		assertEquals(3, view.m_walls.size());
		plan.findViewById(R.id.undo_btn).performClick();
		assertEquals(4, view.m_walls.size());
		assertTrue(plan.findViewById(R.id.redo_btn).isEnabled());
		plan.findViewById(R.id.redo_btn).performClick();
		assertEquals(3, view.m_walls.size());
		// the steps taken back are let go, however often undo and redo are pressed
		for (int i = 0; i < 25; i++) {
			plan.findViewById(R.id.undo_btn).performClick();
			plan.findViewById(R.id.redo_btn).performClick();
		}
		assertEquals(3, view.m_walls.size());
		// UndoBuffer keeps its steps in the private m_vec; after 25 undo and redo pairs it must
		// hold no more than 20.
		Field held = UndoBuffer.class.getDeclaredField("m_vec");
		held.setAccessible(true);
		assertTrue(((Vector<?>) held.get(view.m_undoBuffer)).size() <= 20);
	}

	@Test
	public void gridZoomButtonsAndKeys() {
		startPlan();
		// The cell size before zooming, taken from the frame startPlan drew.
		float cell = view.m_grid.getCellSize();
		View plus = plan.findViewById(R.id.btn_plus);
		plus.performClick();
		plus.performClick();
		plus.performClick();
		// Three presses reach scale 4, shown in metres; one minus goes back to 2, and the next
		// frame's cells are twice the starting size.
		assertEquals(4f, view.m_grid.getScale(), 0);
		assertEquals("4.00 (m)", ((TextView) plan.findViewById(R.id.scale_txt)).getText().toString());
		plan.findViewById(R.id.btn_minus).performClick();
		assertEquals(2f, view.m_grid.getScale(), 0);
		frame();
		assertEquals(2 * cell, view.m_grid.getCellSize(), 1e-3);
		// D-pad up raises the zoom to 1.1.
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(1.1f, view.getZoom(), 1e-5);
		// the zoomed plan follows the finger that pans it
		PointF to = view.modelToView(p(3, 2));
		// The pixel where (3, 2) was before the pan must show plan point (2, 2) afterwards, so a 1
		// m drag moves the plan exactly under the finger.
		drag(p(2, 2), p(3, 2));
		assertEquals(to.x, view.modelToView(p(2, 2)).x, 1e-2);
		assertEquals(to.y, view.modelToView(p(2, 2)).y, 1e-2);
	}

	@Test
	public void wallPropertiesDialogSetsHeightThicknessAndMaterial() {
		startPlan();
		drawRoom();
		// Selecting wall 0 shows the properties button; on OK the dialog applies the height, the
		// thickness and spinner position 1 as material 1.
		tap(p(2.5f, 1));
		View props = plan.findViewById(R.id.btn_properties);
		assertEquals(View.VISIBLE, props.getVisibility());
		props.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.wall_height)).setText("3");
		((EditText) d.findViewById(R.id.wall_thickness)).setText("0.3");
		((Spinner) d.findViewById(R.id.wall_types_spinner)).setSelection(1);
		yes(d);
		WallLocation wl = view.m_walls.get(0);
		assertEquals(3f, wl.getHeight(), 1e-5);
		assertEquals(0.3f, wl.getThickness(), 1e-5);
		assertEquals(1, wl.getMaterial());
	}

	// with a comma as the decimal separator, OK on the values the entries show keeps them, and
	// an empty entry changes nothing
	@Test
	public void lengthAndAngleEntryResizeTheLastWall() {
		Locale before = Locale.getDefault();
		// The German locale uses a comma as the decimal separator, so the entries' text is read
		// under that format.
		Locale.setDefault(Locale.GERMANY);
		try {
			startPlan();
			plan.findViewById(R.id.paint_button).performClick();
			assertEquals(plan.getString(R.string.tapScreenOnTheStartingPoint), status());
			// One 2 m wall along x; an angle of 90 turns it to run from (1, 1) to (1, 3) at the
			// same length.
			drag(p(1, 1), p(2, 1), p(3, 1));
			// the length entry shows the wall's 2 m
			EditText angle = plan.findViewById(R.id.angle_edit);
			angle.setText("90");
			angle.onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertWall(0, 1, 1, 1, 3);
			// the older dialog form of the same entry
			DimensionDlg dlg = new DimensionDlg(view);
			// Length 4 at angle 0 puts the end at (1 + 4, 1) = (5, 1).
			dlg.setLength(4);
			dlg.setAngle(0);
			dlg.show();
			yes((AlertDialog) ShadowDialog.getLatestDialog());
			assertWall(0, 1, 1, 5, 1);
			dlg = new DimensionDlg(view);
			dlg.show();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.angle_edit)).setText("90");
			yes(d);
			assertWall(0, 1, 1, 5, 1);

			// Paint goes off, a tap at (3, 1), the wall's middle, selects it, and material 1 is
			// set under the same locale.
			plan.findViewById(R.id.paint_button).performClick();
			tap(p(3, 1));
			plan.findViewById(R.id.btn_properties).performClick();
			d = ShadowAlertDialog.getLatestAlertDialog();
			((Spinner) d.findViewById(R.id.wall_types_spinner)).setSelection(1);
			yes(d);
			assertEquals(1, view.m_walls.get(0).getMaterial());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void noWallIsDrawnPastTheWallLimit() {
		// The limit is a shared myApp field, so it is saved and restored in finally for the other
		// tests.
		int limit = myApp.wallNumberLimit;
		myApp.wallNumberLimit = 4;
		try {
			startPlan();
			drawRoom();
			plan.findViewById(R.id.paint_button).performClick();
			// With four walls and a limit of 4, a fifth wall gives the limit toast, and a second
			// try adds nothing either.
			drag(p(5, 1), p(5, 2), p(5, 3));
			assertEquals(plan.getString(R.string.wallNumberLimit), ShadowToast.getTextOfLatestToast());
			drag(p(6, 1), p(6, 2), p(6, 3));
			assertEquals(4, view.m_walls.size());
		} finally {
			myApp.wallNumberLimit = limit;
		}
	}

	// a rubber line along a slanted wall, from another point of its line, ends on the wall's end
	@Test
	public void aRubberLineAlongASlantedWallEndsOnItsEnd() {
		startPlan();
		// The wall runs from (1, 1) with direction (3, 4); (-0.5, -1) = (1, 1) - 0.5 x (3, 4) lies
		// on its line, and the midpoint end (2.5, 3) is moved to the wall's end (4, 5).
		view.m_walls.add(new WallLocation(plan, new PointF[] { p(1, 1), p(4, 5) }, 2f, 0, 0));
		PointF end = p(2.5f, 3);
		assertFalse(view.IsRubberLineOnEdge(p(-0.5f, -1), end));
		assertEquals(4, end.x, 1e-5);
		assertEquals(5, end.y, 1e-5);
	}


	@Test
	public void furnitureIsPlacedRotatedAndMovedOnThePlan() throws Exception {
		// The container is a singleton shared across tests, so it is emptied both before and
		// after.
		ContainerExternObjects objects = ContainerExternObjects.getInstance();
		objects.clear();
		startPlan();
		plan.findViewById(R.id.obj3dBtn).performClick();
		// The chairs category is picked by its index in the list dialog; the gallery appears
		// later, so the test waits for it before choosing item 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ExternalObject.CATEGORY_CHAIRS);
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.extern_objects_gridview) != null);
		GridView items = ShadowDialog.getLatestDialog().findViewById(R.id.extern_objects_gridview);
		items.performItemClick(null, 1, 1);
		String placeIt = plan.getString(R.string.placeYourObjectInPlan);
		idleUntil(() -> placeIt.equals(ShadowToast.getTextOfLatestToast()));
		tap(p(2, 2));
		assertEquals(1, objects.size());
		ExternalObject chair = objects.get(0);
		// Plan y maps to minus scene z, so plan point (2, 2) becomes x 2, z -2.
		assertEquals(2f, chair.position().x, 1e-3);
		assertEquals(-2f, chair.position().z, 1e-3);
		// a tap on it selects it once the double-tap time has passed
		tap(p(2, 2));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A one-finger drag from the selected chair towards (4, 2) turns it, here to 67.5 degrees
		// about y.
		drag(p(2, 2), p(4, 2));
		assertEquals(67.5f, chair.rotation().y, 1e-3);
		touch(MotionEvent.ACTION_DOWN, p(2, 2));
		// A second finger goes down at (2, 1), with pointer index 1 in the action bits; the first
		// finger then moves to (3, 3), and the chair moves there instead of turning.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p(2, 2), p(2, 1));
		touch(MotionEvent.ACTION_MOVE, p(3, 3), p(2, 1));
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p(3, 3), p(2, 1));
		touch(MotionEvent.ACTION_UP, p(3, 3));
		assertEquals(3f, chair.position().x, 1e-3);
		assertEquals(-3f, chair.position().z, 1e-3);
		objects.clear();
	}

	/** Item "item" of the chairs' gallery, placed on the plan point. */
	private void placeChair(int item, PointF at) throws Exception {
		// Clearing toasts makes the wait below see this placement's toast, not an earlier one.
		ShadowToast.reset();
		plan.findViewById(R.id.obj3dBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ExternalObject.CATEGORY_CHAIRS);
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.extern_objects_gridview) != null);
		GridView items = ShadowDialog.getLatestDialog().findViewById(R.id.extern_objects_gridview);
		items.performItemClick(null, item, item);
		idleUntil(() -> plan.getString(R.string.placeYourObjectInPlan).equals(ShadowToast.getTextOfLatestToast()));
		tap(at);
	}

	@Test
	public void objectsAreDrawnWhenOneHasNoIcon() throws Exception {
		ContainerExternObjects.getInstance().clear();
		startPlan();
		placeChair(0, p(2, 2)); // its icon name, "Modern chair", names no drawable
		placeChair(2, p(4, 2));
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		PointF at = view.modelToView(p(4, 2));
		// Drawing went on past the chair without an icon, so the second chair's icon colour shows
		// under its centre.
		assertEquals(0xff8e24aa, drawn.getPixel((int) at.x, (int) at.y)); // chair_greek_small
		ContainerExternObjects.getInstance().clear();
	}

	@Test
	public void viewButtonsSwitchToThe3DViews() {
		startPlan();
		drawRoom();
		// The exterior button hands the four walls to myApp and finishes the plan; the exterior
		// view builds one room from them, and a reopened plan loads them again.
		plan.findViewById(R.id.exterior_view_btn).performClick();
		Intent next = shadowOf(plan).getNextStartedActivity();
		assertEquals(GLExteriorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(plan.isFinishing());
		assertEquals(4, myApp.getNumWalls());
		GLExteriorActivity designer = Robolectric.buildActivity(GLExteriorActivity.class, next).setup().get();
		assertEquals(1, myApp.getHouse().getRooms().size());
		assertEquals(4, myApp.getHouse().getRooms().get(0).getWalls().size());
		designer.finish();
		startPlan();
		assertEquals(4, view.m_walls.size());
		plan.findViewById(R.id.interior_view_btn).performClick();
		next = shadowOf(plan).getNextStartedActivity();
		assertEquals(GLInteriorActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void detailsOfAClosedPlanShowItsArea() {
		startPlan();
		drawRoom();
		plan.findViewById(R.id.modelDetailsBtn).performClick();
		ViewSummaryInformation s = Robolectric.buildActivity(ViewSummaryInformation.class,
				shadowOf(plan).getNextStartedActivity()).setup().get();
		RoomDetailsModel total = (RoomDetailsModel) ((ListView) s.findViewById(R.id.listview)).getAdapter().getItem(0);
		// The first list item holds the total, formatted with the default locale as the screen
		// does: 6.00 for the 3 x 2 room.
		assertEquals(String.format("%.2f", 6f), total.getValue());
	}

	@Test
	public void detailsMenuAndExit() {
		startPlan();
		// an open plan of two walls
		plan.findViewById(R.id.paint_button).performClick();
		// Two walls meeting at (3, 1) leave the plan open.
		drag(p(1, 1), p(2, 1), p(3, 1));
		drag(p(3, 1), p(3, 2), p(3, 3));
		plan.findViewById(R.id.paint_button).performClick();
		plan.findViewById(R.id.modelDetailsBtn).performClick();
		Intent details = shadowOf(plan).getNextStartedActivity();
		assertEquals(ViewSummaryInformation.class.getName(), details.getComponent().getClassName());
		Robolectric.buildActivity(ViewSummaryInformation.class, details).setup();
		plan.onPrepareOptionsMenu(null);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof MainMenuDlg);
		assertTrue(menu.isShowing());
		menu.dismiss();
		// Back asks before leaving, so the plan finishes only after the confirmation.
		plan.onBackPressed();
		assertFalse(plan.isFinishing());
		yes(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(plan.isFinishing());
	}

	@Test
	public void saveIsRefusedInTheFreeVersion() {
		startPlan();
		drawRoom();
		myApp.setProjectName("Den");
		// In the free version, confirming the save dialog opens an ACTION_VIEW intent and writes
		// no project folder.
		plan.findViewById(R.id.saveBtn).performClick();
		yes(ShadowAlertDialog.getLatestAlertDialog());
		Intent store = shadowOf(plan).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertFalse(new java.io.File(myApp.getApplicationFolderDir(plan), "Den").exists());
	}
}
