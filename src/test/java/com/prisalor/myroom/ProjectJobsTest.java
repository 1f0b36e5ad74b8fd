/*
 * Exercises the designer's project jobs end to end under Robolectric: saving through the name
 * dialog, the free limit of one project, autosave on leaving, new house, loading and deleting
 * through LoadProjectActivity, and zipping. Each test starts the designer with the base class's
 * startDesigner, builds one template room with addKitchen, and drives buttons and dialogs through
 * click and press, which idle the main looper so that posted work runs before the asserts. Results
 * are read back on disk under root(), through projectNames (the load list's own scan) and walls (a
 * plist parsed by MyXML), and from myApp's in-memory house. Saves finish later than the click, so
 * tests wait for the "Project X saved." toast with idleUntil before reading files.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.prisalor.myroom.Viewer3D.DoorInfo;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.HoleInfo;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.Viewer3D.WindowInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ProjectJobsTest extends AppTestBase {

	// ---- J28 save project ----

	@Test
	public void saveButtonAsksTheNameAndWritesTheProject() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		// The house has no name and no project folder exists yet, so the free limit is not reached
		// and the name dialog is shown.
		click(a, R.id.saveBtn);
		AlertDialog dlg = latestDialog();
		((EditText) dlg.findViewById(R.id.project_name_edit)).setText("Home");
		press(dlg, AlertDialog.BUTTON_POSITIVE);
		// The toast is the only sign that the save is done, so the file check waits for it.
		idleUntil(() -> "Project Home saved.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Home", myApp.getProjectName());
		// The one template room gives four walls, written to the name's folder as
		// data/MyRoomData.plist.
		assertEquals(4, walls(new FileInputStream(new File(root(), "Home/data/MyRoomData.plist"))));
	}

	@Test
	public void freeVersionWithOneProjectOffersTheUpgradeAndSavesNothing() throws Exception {
		GLExteriorActivity a = startDesigner();
		// One existing project folder is enough to put the free version at its limit.
		new File(root(), "First/data").mkdirs();
		addKitchen(a);
		click(a, R.id.saveBtn);
		AlertDialog dlg = latestDialog();
		assertEquals(a.getString(R.string.numberOfProjectsExceeds), shadowOf(dlg).getMessage().toString());
		// There is no name field: the limit dialog replaces the name dialog instead of coming
		// before it.
		assertNull(dlg.findViewById(R.id.project_name_edit));
		// The neutral button opens the paid package's store page as an ACTION_VIEW intent.
		press(dlg, AlertDialog.BUTTON_NEUTRAL);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("com.prisalor.myroom.pro"));
		// Nothing was written: the only project is still the one made by hand.
		assertEquals(Arrays.asList("First"), projectNames(a));
		// With two folders, past the limit, the same dialog still comes, so the check is for one
		// or more projects, not exactly one.
		new File(root(), "Second/data").mkdirs();
		click(a, R.id.saveBtn);
		assertEquals(a.getString(R.string.numberOfProjectsExceeds), String.valueOf(shadowOf(latestDialog()).getMessage()));
		assertEquals(2, projectNames(a).size());
	}

	// ---- the rules of the save ----

	@Test
	public void onlyProjectFoldersCountTowardsTheFreeLimit() throws Exception {
		GLExteriorActivity a = startDesigner();
		// AutoSave, ExternObjects and data are the program's own folders and are not listed, and
		// neither is a plain file, so only Only counts.
		for (String folder : new String[] { "AutoSave", "ExternObjects", "data", "Only" })
			new File(root(), folder).mkdirs();
		new File(root(), "notes.txt").createNewFile();
		assertEquals(Arrays.asList("Only"), projectNames(a));
		click(a, R.id.saveBtn);
		// That single folder counts towards the limit even without a data subfolder.
		assertEquals(a.getString(R.string.numberOfProjectsExceeds), shadowOf(latestDialog()).getMessage().toString());
	}

	@Test
	public void aNamedProjectIsSavedAgainWithoutAskingEvenAtTheLimitButNotANewOne() throws Exception {
		GLExteriorActivity a = startDesigner();
		new File(root(), "First/data").mkdirs();
		addKitchen(a);
		myApp.setProjectName("Mine"); // named with no folder yet, as the sample is: a new project
		click(a, R.id.saveBtn);
		// A name alone does not bypass the limit; a name without its folder is still treated as a
		// new project.
		assertEquals(a.getString(R.string.numberOfProjectsExceeds), shadowOf(latestDialog()).getMessage().toString());
		// The negative answer to new house means saving first, and that save goes through the same
		// limit check and dialog.
		click(a, R.id.newHouseBtn);
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(a.getString(R.string.numberOfProjectsExceeds), shadowOf(latestDialog()).getMessage().toString());
		assertEquals(Arrays.asList("First"), projectNames(a));
		new File(root(), "Mine").mkdirs(); // saved before
		// Once Mine's folder exists, the save overwrites it without asking, even though First
		// already fills the free quota.
		click(a, R.id.saveBtn);
		idleUntil(() -> "Project Mine saved.".equals(ShadowToast.getTextOfLatestToast()));
		ArrayList<String> names = projectNames(a);
		// Sorted so the check does not depend on the order the scan returns.
		Collections.sort(names);
		assertEquals(Arrays.asList("First", "Mine"), names);
		// A finished save also records the name as the last project.
		assertEquals("Mine", myApp.getLastProjectName(a));
	}

	@Test
	public void withoutWritePermissionSaveOnlyAsksForIt() throws Exception {
		GLExteriorActivity a = startDesigner();
		// With storage writing denied, the save button only requests the permission and shows no
		// dialog.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		addKitchen(a);
		click(a, R.id.saveBtn);
		assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertTrue(projectNames(a).isEmpty());
	}

	@Test
	public void theNameDialogRefusesABlankNameAndCancelSavesNothing() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		click(a, R.id.saveBtn);
		AlertDialog dlg = latestDialog();
		((EditText) dlg.findViewById(R.id.project_name_edit)).setText("  ");
		press(dlg, AlertDialog.BUTTON_POSITIVE);
		// The dialog stays open after the press and a toast asks for a name.
		assertTrue(dlg.isShowing());
		assertEquals(a.getString(R.string.enter_name_of_project), ShadowToast.getTextOfLatestToast());
		press(dlg, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dlg.isShowing());
		// Cancelling leaves the project name null; new house sets it to the empty string instead.
		assertNull(myApp.getProjectName());
		assertTrue(projectNames(a).isEmpty());
	}

	@Test
	public void aSaveAfterACancelledNewHouseOrShareDoesOnlyTheSave() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		// The warning's negative answer leads to a name dialog, and cancelling that abandons the
		// new house as well.
		click(a, R.id.newHouseBtn);
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		// Share is cancelled at its first dialog.
		click(a, R.id.Share_project);
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		// This save must show only its own name dialog, with no new-house or share step left
		// pending from before.
		click(a, R.id.saveBtn);
		AlertDialog name = latestDialog();
		((EditText) name.findViewById(R.id.project_name_edit)).setText("Kept");
		press(name, AlertDialog.BUTTON_POSITIVE);
		// showedToast matches any toast so far; after one more idle the latest toast must still be
		// the save's, so no queued step ran after it.
		idleUntil(() -> ShadowToast.showedToast("Project Kept saved."));
		ShadowLooper.idleMainLooper();
		assertEquals("Project Kept saved.", ShadowToast.getTextOfLatestToast());
		// The room is still there, so the cancelled new house did not clear the house after the
		// save.
		assertEquals(1, myApp.getHouse().getRooms().size());
	}

	// ---- J29 autosave ----

	@Test
	public void leavingTheDesignerAutosavesTheHouse() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		// Back finishes the designer and writes the house straight under AutoSave, not under a
		// data folder.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(4, walls(new FileInputStream(new File(root(), "AutoSave/MyRoomData.plist"))));
		// The autosave folder is not listed as a project.
		assertTrue(projectNames(a).isEmpty());
	}

	// ---- J30 new house ----

	@Test
	public void newHouseOnAnUnsavedHouseAsksAndStartsEmpty() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		click(a, R.id.newHouseBtn);
		AlertDialog dlg = latestDialog();
		// An unnamed house with rooms gets the not-saved warning, and the positive answer discards
		// it.
		assertEquals(a.getString(R.string.projectNotSavedWarning), shadowOf(dlg).getMessage().toString());
		press(dlg, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, myApp.getHouse().getRooms().size());
		// After new house the project name is the empty string, not null.
		assertEquals("", myApp.getProjectName());
		assertTrue(projectNames(a).isEmpty());
	}

	@Test
	public void newHouseOnANamedProjectSavesItFirst() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		// With a name set, new house saves without asking and then empties the house; the file is
		// written by the time the click's idle ends.
		myApp.setProjectName("Kept");
		click(a, R.id.newHouseBtn);
		assertEquals(0, myApp.getHouse().getRooms().size());
		assertEquals("", myApp.getProjectName());
		assertEquals(4, walls(new FileInputStream(new File(root(), "Kept/data/MyRoomData.plist"))));
	}

	@Test
	public void savingOnNewHouseKeepsTheHouseUntilItIsNamedAndSaved() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		click(a, R.id.newHouseBtn);
		// The negative answer to the warning means save first, so a name dialog follows.
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog name = latestDialog();
		((EditText) name.findViewById(R.id.project_name_edit)).setText("Before");
		press(name, AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> "Project Before saved.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, walls(new FileInputStream(new File(root(), "Before/data/MyRoomData.plist"))));
		// After the named save, new house goes on and empties the model.
		assertEquals(0, myApp.getHouse().getRooms().size());
	}

	// ---- J31 load project ----

	@Test
	public void loadProjectListsTheProjectsAndLoadsThePickedOne() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		saveAs(a, "Kitchen");
		// Name and model are cleared so that the walls checked at the end can come only from the
		// load.
		myApp.setProjectName("");
		myApp.ClearModel(a);
		click(a, R.id.load_project);
		// Load project starts the list for a result; the test builds the list activity from that
		// same intent.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		LoadProjectActivity list = Robolectric.buildActivity(LoadProjectActivity.class, pick).setup().get();
		ViewGroup row = row(list, 0);
		// The row's first child is the name; clicking it picks that project and finishes the list.
		row.getChildAt(0).performClick();
		idleUntil(list::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The result is handed back to the designer by hand; the designer then finishes and starts
		// itself again.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(GLExteriorActivity.class.getName(), again.getComponent().getClassName());
		// Building the restarted designer loads the picked project into myApp.
		Robolectric.buildActivity(GLExteriorActivity.class, again).setup();
		assertEquals("Kitchen", myApp.getProjectName());
		assertEquals(4, myApp.getHouse().getRooms().get(0).getWalls().size());
	}

	// ---- J32 delete projects ----

	@Test
	public void deleteProjectRemovesItsFolderAndReportsTheDeletion() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		saveAs(a, "Gone");
		new File(root(), "Attic/data").mkdirs();
		click(a, R.id.load_project);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		LoadProjectActivity list = Robolectric.buildActivity(LoadProjectActivity.class, pick).setup().get();
		// The row's second child is the X button; row 0 is Attic here, so this first delete
		// removes a project that is not the current one and leaves the model alone.
		row(list, 0).getChildAt(1).performClick();
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Gone", myApp.getProjectName());
		assertEquals(1, myApp.getHouse().getRooms().size());
		// Now Gone is the only row, and deleting the current project also empties the house.
		row(list, 0).getChildAt(1).performClick();
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root(), "Gone").exists());
		assertEquals(0, listView(list).getAdapter().getCount());
		// After a deletion the list finishes with result code 11.
		assertEquals(11, shadowOf(list).getResultCode());
		assertEquals(0, myApp.getHouse().getRooms().size());
		assertEquals("Gone has deleted successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAllKeepsTheAutosaveAndTheObjects() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		saveAs(a, "One");
		// autoSave makes the AutoSave folder, which Delete All must keep.
		myApp.autoSave(a);
		new File(root(), "ExternObjects/7").mkdirs();
		new File(root(), "Two/data").mkdirs();
		new File(root(), "data").mkdirs(); // an unnamed house's files, not a project
		// Built with no intent; only One and Two are listed.
		LoadProjectActivity list = Robolectric.buildActivity(LoadProjectActivity.class).setup().get();
		assertEquals(2, listView(list).getAdapter().getCount());
		buttonWithText(list, "Delete All").performClick();
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(projectNames(a).isEmpty());
		// Delete All removes only project folders; AutoSave, ExternObjects and the bare data
		// folder survive.
		assertTrue(new File(root(), "AutoSave/MyRoomData.plist").exists());
		assertTrue(new File(root(), "ExternObjects/7").exists());
		assertTrue(new File(root(), "data").exists());
		assertEquals(11, shadowOf(list).getResultCode());
	}

	// ---- what a save and a load keep ----

	@Test
	public void aSavedProjectLoadsBackWithItsWallsHolesObjectsAndTextures() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		WallLocation w = myApp.getHouse().getRooms().get(0).getWalls().get(0);
		PointF[] p = w.getM_points();
		// GLView.addDoor / addWindow with the wall point the frame's ray would give
		w.setDoor(new PointF(p[0].x + (p[1].x - p[0].x) * 0.3f, p[0].y + (p[1].y - p[0].y) * 0.3f), "from gl render");
		w.setWindow(new PointF(p[0].x + (p[1].x - p[0].x) * 0.7f, p[0].y + (p[1].y - p[0].y) * 0.7f),
				Settings.getHeight(a) * 0.45f);
		ExternalObject chair = new ExternalObject(a, "Classic Chair", "chair_obj", "chair_icon", R.drawable.chair,
				"Chair", 0.00003f, 0);
		chair.position(1.5f, 0, -0.5f); // GLView.addObject with the floor point of the tap
		myApp.getHouse().addObject(chair);
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		w.getPlanes()[0].putTexture(a, red, w.getID(), w.getRoomID(), 0); // CanvasView.DoneWallTexture

		saveAs(a, "Full");
		// ClearModel empties the house, so loadData with LOCAL_MODEL must rebuild everything from
		// the current project's files.
		myApp.ClearModel(a);
		assertTrue(myApp.loadData(a, MyApplication.LOCAL_MODEL));

		WallLocation back = myApp.getHouse().getRooms().get(0).getWalls().get(0);
		assertEquals(4, myApp.getHouse().getRooms().get(0).getWalls().size());
		// A rectangle started at the first end point and grown by every loaded end point is the
		// walls' bounding box; floor and ceiling must equal it, so loading rebuilds them from the
		// walls.
		RectF walls = new RectF(p[0].x, p[0].y, p[0].x, p[0].y);
		for (WallLocation loaded : myApp.getHouse().getRooms().get(0).getWalls())
			for (PointF end : loaded.getM_points())
				walls.union(end.x, end.y);
		assertEquals(walls, myApp.getFloor().m_rect); // the floor spans the loaded walls
		assertEquals(walls, myApp.getCeiling().m_rect);
		assertEquals(p[0].x, back.getM_points()[0].x, 1e-4);
		assertEquals(p[1].y, back.getM_points()[1].y, 1e-4);
		int doors = 0, windows = 0;
		// Both holes come back on plane 0 of the first wall and are counted by type.
		for (HoleInfo h : back.getPlanes()[0].getHoles()) {
			if (h instanceof DoorInfo) doors++;
			if (h instanceof WindowInfo) windows++;
		}
		assertEquals(1, doors);
		assertEquals(1, windows);
		assertEquals(1, myApp.getHouse().getObjects().size());
		assertEquals(1.5f, myApp.getHouse().getObjects().get(0).getPosition()[0], 1e-4);
		assertEquals(-0.5f, myApp.getHouse().getObjects().get(0).getPosition()[2], 1e-4);
		TextureContent t = back.getPlanes()[0].getTextureContent();
		// The texture comes back as a file in the project's data folder, not as the bitmap held in
		// memory.
		assertEquals(TextureContent.BmpType.SDCARD, t.getBmpType());
		assertEquals(new File(root(), "Full/data/TextureContent_0_0_0.jpg").getPath(), t.getBmpPath());
		assertTrue(new File(t.getBmpPath()).length() > 0);
	}

	@Test
	public void aProjectZippedAndUnzippedKeepsItsFiles() throws Exception {
		GLExteriorActivity a = startDesigner();
		addKitchen(a);
		WallLocation w = myApp.getHouse().getRooms().get(0).getWalls().get(0);
		// Ids 0, 0, 0 give the file name TextureContent_0_0_0.jpg compared below.
		w.getPlanes()[0].putTexture(a, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0, 0, 0);
		saveAs(a, "Packed");
		myApp.zipProject(a); // the e-mail share's packing (SendModel)
		// zipProject leaves model.zip in the AutoSave folder.
		File zip = new File(root(), "AutoSave/model.zip");
		File out = new File(root(), "Unpacked");
		com.prisalor.myroom.util.Utils.unpackZipFile(out.getPath(), zip.getPath());
		// Each unpacked file must equal its saved original byte for byte, at the same path
		// relative to the project folder.
		for (String f : new String[] { "data/MyRoomData.plist", "data/TextureContent_0_0_0.jpg" })
			assertTrue(f, Arrays.equals(Files.readAllBytes(new File(root(), "Packed/" + f).toPath()),
					Files.readAllBytes(new File(out, f).toPath())));
		assertEquals(4, walls(new FileInputStream(new File(out, "data/MyRoomData.plist"))));
	}

	// ---- helpers ----

	/** A room from the room gallery's first template: what a tap on the 3D view calls (GLView.addRoom) at the origin. */
	private void addKitchen(GLExteriorActivity a) {
		myApp.getHouse().addWholeRoom(a, 0, new PointF(0, 0));
	}

	/** The save button on a project named as the name dialog names it. */
	private void saveAs(GLExteriorActivity a, String name) throws Exception {
		// With the name set first, the save button skips the name dialog.
		myApp.setProjectName(name);
		click(a, R.id.saveBtn);
		idleUntil(() -> ("Project " + name + " saved.").equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void click(Activity a, int id) {
		// Idles the main looper after the click so that dialogs and posted work are in place
		// before the caller looks.
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A dialog button pressed; the dialog hands the press on through the main thread. */
	private static void press(AlertDialog dlg, int which) {
		dlg.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog latestDialog() {
		// Idles first because dialogs come from posted work; gives null if no dialog has been
		// shown.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private File root() {
		// Every project is a folder directly under this application folder.
		return new File(myApp.getApplicationFolderDir(app));
	}

	private static ArrayList<String> projectNames(Activity a) {
		ArrayList<String> names = new ArrayList<String>();
		// Uses the load list's own scan, so the tests share its rules on what counts as a project.
		for (ProjectListItem p : LoadProjectActivity.getExistingProjects(a))
			names.add(p.getProjectName());
		return names;
	}

	private static ListView listView(Activity a) {
		// Expects the list to be the first child of the activity's root layout.
		return (ListView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static View buttonWithText(Activity a, String text) {
		// Searches only the direct children of that root layout and fails with the wanted text as
		// the message.
		ViewGroup main = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < main.getChildCount(); i++)
			if (main.getChildAt(i) instanceof android.widget.Button
					&& text.equals(((android.widget.Button) main.getChildAt(i)).getText().toString()))
				return main.getChildAt(i);
		throw new AssertionError(text);
	}

	/** The list's row as the list shows it: the name, then the X button. */
	private static ViewGroup row(Activity a, int i) {
		ListView list = listView(a);
		// A fresh row from the adapter, with no view to reuse, so its children carry that row's
		// click listeners.
		return (ViewGroup) list.getAdapter().getView(i, null, list);
	}

	/** The walls a plist holds, read with the program's reader. */
	static int walls(InputStream plist) throws Exception {
		// Parses the plist into a map, walks rooms and then wallLocations, and counts only entries
		// whose iWall is below 400; the template room gives 4.
		HashMap<String, Object> model = new HashMap<String, Object>();
		MyXML.readXML(plist, model);
		int n = 0;
		for (Object room : (ArrayList<?>) model.get("rooms"))
			for (Object wall : (ArrayList<?>) ((HashMap<?, ?>) room).get("wallLocations"))
				if (MyXML.getInt((HashMap<String, Object>) wall, "iWall") < 400)
					n++;
		return n;
	}

}
