/*
 * Starts each older screen and dialog in Robolectric, through its intent or its caller, and checks
 * what it does to the shared myApp state, the files it writes and the activities it starts.
 * planWithRoom gives the 3D views and menus a four-wall room by writing wall locations straight
 * into myApp, so no drawing is needed. find and press reach views and send touches that plain
 * clicks cannot. Where a GL frame is never drawn, some checks read private fields by reflection.
 * Tests that write projects depend on the free version's limit on how many project folders may
 * exist.
 */
package com.prisalor.myroom;

import static com.prisalor.myroom.PlanEditorTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.GLInteriorActivity;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.Viewer3D.MyMapView;
import com.prisalor.myroom.Viewer3D.ScreenShot;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The older screens and dialogs (O3-O11), each started by its intent or shown by its caller. */
public class OlderScreensTest extends AppTestBase {

	private static <T extends Activity> T start(Class<T> screen) {
		// The intent uses the application context, which lets this static helper build it; idling
		// afterwards runs what setup posted.
		T a = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** The 2D plan screen with a 3 x 2 m room of four walls in the program's plan model. */
	private PlanActivity planWithRoom() {
		PlanActivity plan = start(PlanActivity.class);
		// Corners in plan metres; wall i joins corner i to corner (i + 1) % 4, so the fourth wall
		// closes the loop from (1, 3) back to (1, 1).
		PointF[] c = { new PointF(1, 1), new PointF(4, 1), new PointF(4, 3), new PointF(1, 3) };
		Vector<WallLocation> walls = new Vector<WallLocation>();
		for (int i = 0; i < 4; i++)
			walls.add(new WallLocation(plan, new PointF[] { c[i], c[(i + 1) % 4] }, 2f, i, 0));
		myApp.UpdateWallLocations(walls);
		return plan;
	}

	/**
	 * Depth-first search that returns the first view of the given type, the root included, or null
	 * when there is none.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null)
					return v;
			}
		return null;
	}

	private static void press(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// The down time and the event time are both now; (5, 5) lies inside any laid-out button,
		// and the event is recycled once it has been dispatched.
		MotionEvent e = MotionEvent.obtain(t, t, action, 5, 5, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void interiorViewWalksAndItsMapMovesTheCamera() throws Exception {
		planWithRoom();
		ActivityController<GLInteriorActivity> c = Robolectric.buildActivity(GLInteriorActivity.class, new Intent(app, GLInteriorActivity.class)).setup();
		GLInteriorActivity a = c.get();
		assertDrawnFromTheCamera();
		// holding the forward button walks the way the camera looks, which the map shows
		float[] dir = new float[2], from = new float[2], now = new float[2];
		a.get2DCameraViewDir(dir);
		// The horizontal view direction is a unit vector.
		assertEquals(1f, Math.hypot(dir[0], dir[1]), 1e-3);
		assertEquals(0, myApp.getNavigator().getCamera().getRotateX(), 1e-3); // level, not turned to top view
		// The corners span 1 to 4 in x and 1 to 3 in y, so the middle is (2.5, 2).
		myApp.getNavigator().getCamera().get2DPosition(from);
		assertEquals(2.5f, from[0], 1e-3); // the room's middle, where adjustCameraPos puts it
		assertEquals(2f, from[1], 1e-3);
		View forward = a.findViewById(R.id.forwardBtn);
		press(forward, MotionEvent.ACTION_DOWN);
		assertEquals("FORWARD", String.valueOf((Object) a.getMoveMode()));
		// Walking runs on the main looper, so the wait goes on until the move, projected onto the
		// view direction by a dot product, passes 0.1 m.
		idleUntil(() -> {
			myApp.getNavigator().getCamera().get2DPosition(now);
			return (now[0] - from[0]) * dir[0] + (now[1] - from[1]) * dir[1] > 0.1f;
		});
		press(forward, MotionEvent.ACTION_UP);
		assertEquals("NONE", String.valueOf((Object) a.getMoveMode()));
		// a one-finger drag on the 3D view turns it
		long t = SystemClock.uptimeMillis();
		a.m_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		a.m_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 180, 100, 0));
		a.m_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 180, 100, 0));
		float[] turned = new float[2];
		a.get2DCameraViewDir(turned);
		// The 2D cross product of the old and new directions is the sine of the turn; above 0.1
		// shows the 80-pixel drag turned the view.
		assertTrue(Math.abs(turned[0] * dir[1] - turned[1] * dir[0]) > 0.1f);

		a.findViewById(R.id.navigatorBtn).performClick();
		assertEquals(a.getString(R.string.MapIndoorLocation), ShadowToast.getTextOfLatestToast());
		MyMapView map = find(a.getWindow().getDecorView(), MyMapView.class);
		assertTrue(map.isVisible());
		// the map draws plan (x, y) at screen (y, x), scaled and moved in by its margins
		java.lang.reflect.Method toView = MyMapView.class.getDeclaredMethod("modelToView", PointF.class);
		toView.setAccessible(true);
		PointF at = new PointF(3.5f, 1.5f);
		toView.invoke(map, at);
		java.lang.reflect.Field gl = android.opengl.GLSurfaceView.class.getDeclaredField("mGLThread");
		gl.setAccessible(true);
		Object thread = gl.get(a.m_view);
		// Clearing the GL thread's render request first means that, if the flag reads true later,
		// the map's touch set it.
		setPrivate(thread, "mRequestRender", false);
		assertTrue(map.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0)));
		gl = thread.getClass().getDeclaredField("mRequestRender");
		gl.setAccessible(true);
		assertTrue(gl.getBoolean(thread)); // a frame is asked for, and drawn from the new place
		assertDrawnFromTheCamera();
		a.get2DCameraViewDir(dir);
		float[] look = myApp.getNavigator().getCamera().getViewPoint(); // the view keeps its direction
		// The look point lies one unit along the direction from the new place; plan y is minus
		// scene z, hence -look[2].
		assertEquals(dir[0], look[0] - 3.5f, 1e-3);
		assertEquals(dir[1], -look[2] - 1.5f, 1e-3);
		c.pause().resume(); // the walker stays where it was
		myApp.getNavigator().getCamera().get2DPosition(now);
		assertEquals(3.5f, now[0], 1e-3);
		assertEquals(1.5f, now[1], 1e-3);
		assertDrawnFromTheCamera();
	}

	/** Scene's view matrix, which the next frame draws with, is the camera's. */
	private void assertDrawnFromTheCamera() {
		// A copy is taken before the matrix is recomputed from the camera, so equality shows
		// nothing needed to change.
		float[] drawn = com.prisalor.utils.Scene.mViewMatrix.clone();
		myApp.getNavigator().getCamera().updateViewMatrix();
		org.junit.Assert.assertArrayEquals(com.prisalor.utils.Scene.mViewMatrix, drawn, 1e-4f);
	}

	@Test
	public void interiorViewScreenshotOpensTheScreenShotDialog() throws Exception {
		GLInteriorActivity a = start(GLInteriorActivity.class);
		a.findViewById(R.id.screenShotBtn).performClick();
		// a GL frame is never drawn: this is what the renderer's next frame sends
		java.lang.reflect.Field handler = a.m_view.getRenderer().getClass().getDeclaredField("shareScreenShootHandler");
		handler.setAccessible(true);
		android.os.Bundle b = new android.os.Bundle();
		b.putParcelable("screenShoot", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		android.os.Message m = new android.os.Message();
		m.setData(b);
		((android.os.Handler) handler.get(a.m_view.getRenderer())).sendMessage(m);
		// The handler posts to the main looper, so idling lets the dialog appear.
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).isShown());
	}

	@Test
	public void interiorViewSwitchesToThePlanAndAsksBeforeLeaving() {
		GLInteriorActivity a = start(GLInteriorActivity.class);
		// The plan button starts the plan screen and finishes this one; back on a fresh instance
		// asks first, and only the positive answer finishes it.
		a.findViewById(R.id.plan_view_btn).performClick();
		assertEquals(PlanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		a = start(GLInteriorActivity.class);
		a.onBackPressed();
		yes(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(a.isFinishing());
	}

	@Test
	public void mainMenuDialogLoadsTheSample() throws Exception {
		PlanActivity plan = start(PlanActivity.class);
		// With a null menu, onPrepareOptionsMenu shows MainMenuDlg instead.
		plan.onPrepareOptionsMenu(null);
		MainMenuDlg menu = (MainMenuDlg) ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.menu_load_project).performClick();
		// Load project starts a screen for request code 1; the sample entry loads in the
		// background, then finishes the plan and opens the exterior view with the project named
		// "Sample".
		assertEquals(1, shadowOf(plan).getNextStartedActivityForResult().requestCode);
		menu.findViewById(R.id.menu_sample).performClick();
		idleUntil(() -> plan.isFinishing());
		assertEquals(GLExteriorActivity.class.getName(), shadowOf(plan).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Sample", myApp.getProjectName());
		assertTrue(myApp.getHouse().getRooms().size() > 0);
	}

	@Test
	public void mainMenuDialogStartsANewPlan() {
		PlanActivity plan = planWithRoom();
		myApp.setProjectName("Cottage");
		// A chair in the shared object container, which a new project must empty together with the
		// walls and the name.
		ContainerExternObjects.getInstance().add(new ExternalObject(plan, "Chair", "chair_obj", "chair", 0, "Chair", 1f, ExternalObject.CATEGORY_CHAIRS));
		plan.onPrepareOptionsMenu(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_new_project).performClick();
		assertTrue(plan.isFinishing());
		Intent next = shadowOf(plan).getNextStartedActivity();
		assertEquals(PlanActivity.class.getName(), next.getComponent().getClassName());
		// The "new" extra tells the next PlanActivity to start a fresh plan.
		assertTrue(next.getBooleanExtra("new", false));
		assertEquals(0, myApp.getNumWalls());
		assertEquals(0, ContainerExternObjects.getInstance().size());
		assertNull(myApp.getProjectName());
	}

	@Test
	public void olderOptionsMenuDispatchesItsItems() {
		GLInteriorActivity a = start(GLInteriorActivity.class);
		// MyMainMenu handles items through onPrepareOptionsMenu and returns true for those it
		// knows: settings opens for request code 7, the sample starts LoadSampleProject and
		// finishes, and saveBtn is refused with false.
		MyMainMenu menu = new MyMainMenu(a, GLInteriorActivity.class, a);
		assertTrue(menu.onPrepareOptionsMenu(new RoboMenuItem(R.id.settings)));
		assertEquals(7, shadowOf(a).getNextStartedActivityForResult().requestCode);
		assertTrue(menu.onPrepareOptionsMenu(new RoboMenuItem(R.id.sample_project)));
		assertEquals(LoadSampleProject.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertFalse(menu.onPrepareOptionsMenu(new RoboMenuItem(R.id.saveBtn)));
	}

	@Test
	public void olderNewProjectSavesNoSecondProjectInTheFreeVersion() {
		GLInteriorActivity a = start(GLInteriorActivity.class);
		// One existing project folder, "First", already uses the free version's allowance.
		new File(myApp.getApplicationFolderDir(a), "First/data").mkdirs();
		for (String name : new String[] { null, "Sample" }) { // unnamed, or named with no folder yet
			myApp.setProjectName(name);
			new MyMainMenu(a, GLInteriorActivity.class, a).onPrepareOptionsMenu(new RoboMenuItem(R.id.new_project));
			// The negative answer is taken; in both cases the toast reports the project limit and
			// "First" stays the only project listed.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(a.getString(R.string.numberOfProjectsExceeds), ShadowToast.getTextOfLatestToast());
			assertEquals(1, LoadProjectActivity.getExistingProjects(a).size());
		}
	}

	private void saveByNameDialog(Class<? extends Activity> screen, String name) throws Exception {
		// With no name set, the screen asks for one in its dialog.
		myApp.setProjectName(null);
		Activity dlg = start(screen);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) alert.findViewById(R.id.project_name_edit)).setText(" \t");
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(dlg.getString(R.string.enter_name_of_project), ShadowToast.getTextOfLatestToast());
		((EditText) alert.findViewById(R.id.project_name_edit)).setText(" " + name + "\n");
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The screen saves and finishes with RESULT_OK after the click returns, so the test waits
		// for it.
		idleUntil(() -> dlg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
		assertEquals(name, myApp.getProjectName());
		assertTrue(new File(myApp.getApplicationFolderDir(dlg), name + "/data/MyRoomData.plist").exists());
	}

	@Test
	public void nameAndSaveDialogsSaveTheProject() throws Exception {
		saveByNameDialog(SaveDataDlg.class, "Kitchen");
		saveByNameDialog(CopyOfSaveDataDlg.class, "Bath");
	}

	@Test
	public void saveDialogFragmentSavesOneProjectThenAsksForThePremium() throws Exception {
		PlanActivity host = start(PlanActivity.class);
		// getInstance gives the same fragment each time, so it is shown again for the second save.
		SaveDialogFragment.getInstance().show(host.getFragmentManager(), "save");
		ShadowLooper.idleMainLooper();
		View root = SaveDialogFragment.getInstance().getView();
		((EditText) root.findViewById(R.id.setNewProjectEditText)).setText("Hall");
		root.findViewById(R.id.btnOK).performClick();
		File folder = new File(myApp.getApplicationFolderDir(host), "Hall/data/MyRoomData.plist");
		// Waits for both the plist file and the dismissal, since saving runs after the click.
		idleUntil(() -> folder.exists() && !SaveDialogFragment.getInstance().isAdded());
		// With "Hall" and "Attic" on disk, the second save goes past the allowance: the premium
		// toast appears and no "Cellar" folder is made.
		new File(myApp.getApplicationFolderDir(host), "Attic").mkdirs();
		SaveDialogFragment.getInstance().show(host.getFragmentManager(), "save");
		ShadowLooper.idleMainLooper();
		root = SaveDialogFragment.getInstance().getView();
		((EditText) root.findViewById(R.id.setNewProjectEditText)).setText("Cellar");
		root.findViewById(R.id.btnOK).performClick();
		assertEquals("buy the premium to get more projects", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(myApp.getApplicationFolderDir(host), "Cellar").exists());
	}

	@Test
	public void saveTemplateWritesTheWallsAsATemplate() throws Exception {
		planWithRoom();
		// A door at (2, 1) on wall 0, which the template must carry.
		myApp.getWallLocationAt(0).setDoor(new PointF(2, 1), "plan");
		SaveTemplate t = start(SaveTemplate.class);
		((EditText) t.findViewById(R.id.templateName)).setText("Corner");
		t.findViewById(R.id.templateNameBtn).performClick();
		assertTrue(t.isFinishing());
		File file = new File(myApp.getRootDir(t), "Templates/Corner");
		try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(file))) {
			// The header comes first in stream order: the arc version, then the wall count 4, then
			// the first wall's leading values as WallLocation writes them.
			assertEquals(myApp.getArcVersion(), in.readInt());
			assertEquals(4, in.readInt());
			assertEquals(0, in.readInt());
			assertEquals(2, in.readInt());
			assertEquals(1f, in.readFloat(), 0);
		}
		// the walls read back as the binary project loader reads them, the door with its wall
		try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(file))) {
			int version = in.readInt(), walls = in.readInt();
			for (int k = 0; k < walls; k++) {
				// Each wall read back with LoadData at the file's version must end where the
				// model's wall ends, and only wall 0 has a hole, the door, in its first plane.
				WallLocation w = new WallLocation(t, 0, k);
				w.LoadData(t, in, version, MyApplication.LOCAL_MODEL);
				assertEquals(myApp.getWallLocationAt(k).getX2(), w.getX2(), 1e-6);
				assertEquals(myApp.getWallLocationAt(k).getZ2(), w.getZ2(), 1e-6);
				assertEquals(k == 0 ? 1 : 0, w.getPlanes()[0].getHoles().size());
			}
		}
	}

	@Test
	public void screenShotDialogSavesAndShares() throws Exception {
		PlanActivity host = start(PlanActivity.class);
		myApp.setProjectName("Loft");
		// Building a ScreenShot shows its dialog; idling lets it appear.
		new ScreenShot(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), host);
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btnSave).performClick();
		// Saving completes after the click and reports with a toast; the single file's name starts
		// with the project name and a space and ends in .png.
		idleUntil(() -> "Saved in BuildApp folder".equals(ShadowToast.getTextOfLatestToast()));
		String[] saved = new File(myApp.ScreenShotRootDir(host)).list();
		assertEquals(1, saved.length);
		assertTrue(saved[0].startsWith("Loft ") && saved[0].endsWith(".png"));
		// Share wraps an ACTION_SEND in a chooser and first copies the image as screenshot.png
		// into the project's data folder.
		d.findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new File(myApp.getProjctFolderDataPath(host), "screenshot.png").exists());
	}

	@Test
	public void localLicenceRefusesThisDeviceAndTheDate() throws Exception {
		// The permission and a fixed device id let both checks run with a known id; both return
		// false for this device and the current date.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
				.setDeviceId("test-device");
		assertFalse(LocalLicence.checkLicence(app));
		assertFalse(LocalLicence.checkDate(app));
	}
}
