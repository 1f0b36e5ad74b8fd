/*
 * Checks the designer's start-up and first-screen behaviour under Robolectric, where no GL frame
 * is ever drawn: autosave on back and resume on the next start, the start menu's buttons and
 * results, a new project, the tutorial helper and the tips, the menu panel, the build fan and the
 * wall bubbles. Where the app would act from a GL frame or touch, the tests call what that code
 * calls directly. myApp and its house outlive each designer started in a test, so a restart is
 * imitated by setting the house and name to null and starting another designer.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prisalor.myroom.Viewer3D.Constants;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartJobsTest extends AppTestBase {
	/** A room of the gallery's template i, as GLView.addRoom adds it on a tap (needs a drawn frame). */
	private void addRoom(GLExteriorActivity a, int i) {
		myApp.getHouse().addWholeRoom(a, i, new PointF(0, 0));
	}

	private File autoSaveFile(Activity a) {
		// The autosave folder comes from myApp and moves to the app's own files when storage is
		// unmounted, as a test below shows.
		return new File(myApp.getAutoSaveFolderPath(a), "MyRoomData.plist");
	}

	// J47: back leaves the 3D view, saving the house to the autosave first
	@Test
	public void backAutosavesAndLeaves() {
		GLExteriorActivity a = startDesigner();
		addRoom(a, 0);
		a.onBackPressed();
		assertTrue(a.isFinishing());
		// Back must have written the house before the activity finishes.
		assertTrue(autoSaveFile(a).exists());
	}

	// J2: the next start resumes the autosaved house and the last project's name
	@Test
	public void startResumesTheAutosavedSession() {
		GLExteriorActivity a = startDesigner();
		myApp.setProjectName("Flat");
		addRoom(a, 2);
		// Taken before leaving, to compare with the resumed house.
		int walls = myApp.getHouse().countWalls();
		a.onBackPressed();
		myApp.setHouse(null); // as in a new process: no house or name in memory
		myApp.setProjectName(null);
		// The new designer must fill the empty house and the name from the autosave.
		startDesigner();
		assertEquals(1, myApp.getHouse().getRooms().size());
		assertEquals(walls, myApp.getHouse().countWalls());
		assertEquals("Flat", myApp.getProjectName());
	}

	// J2 without mounted storage: the app's own folder keeps the session, and a toast says so
	@Test
	public void startResumesTheAutosavedSessionWithoutMountedStorage() {
		// Set before the designer starts, so the whole session runs without external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		GLExteriorActivity a = startDesigner();
		myApp.setProjectName("Flat");
		addRoom(a, 2);
		a.onBackPressed();
		myApp.setHouse(null);
		myApp.setProjectName(null);
		startDesigner();
		assertEquals(1, myApp.getHouse().getRooms().size());
		assertEquals("Flat", myApp.getProjectName());
		// The session is kept under the app's private files folder.
		assertTrue(autoSaveFile(a).getPath().startsWith(app.getFilesDir().getPath()));
		assertEquals(app.getString(R.string.sdcard_unmounted), ShadowToast.getTextOfLatestToast());
	}

	// J3: each start menu button opens its screen, and the results close the menu or not
	@Test
	public void startMenuButtonsOpenTheirScreens() {
		MainMenuActivity m = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		int[] buttons = { R.id.btnSelectTemplate, R.id.btnLoadProject, R.id.btnSample, R.id.btnSettings };
		Class<?>[] screens = { TemplatesGallery.class, LoadProjectActivity.class, LoadSampleProject.class, Settings.class };
		// Request codes paired by index with the buttons and screens: template 10, load 1, sample
		// 2, settings 7.
		int[] codes = { 10, 1, 2, 7 };
		for (int i = 0; i < buttons.length; i++) {
			m.findViewById(buttons[i]).performClick();
			IntentForResult next = shadowOf(m).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), next.intent.getComponent().getClassName());
			assertEquals(codes[i], next.requestCode);
		}
		// Help is started without a result.
		m.findViewById(R.id.btnHelp).performClick();
		assertEquals(ShowHelp.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		// A settings result and a cancelled template result keep the menu open; only the load
		// result below starts the designer and finishes the menu.
		shadowOf(m).receiveResult(new Intent(m, Settings.class), Activity.RESULT_OK, null);
		shadowOf(m).receiveResult(new Intent(m, TemplatesGallery.class), Activity.RESULT_CANCELED, null);
		assertFalse(m.isFinishing());
		shadowOf(m).receiveResult(new Intent(m, LoadProjectActivity.class), Activity.RESULT_OK, null);
		Intent designer = shadowOf(m).getNextStartedActivity();
		assertEquals(GLExteriorActivity.class.getName(), designer.getComponent().getClassName());
		assertTrue((designer.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0); // in place of the one beneath
		assertTrue(m.isFinishing());
	}

	// J3: New project leaves the designer beneath with an empty, unnamed house and nothing to undo
	@Test
	public void newProjectStartsAnEmptyHouse() {
		// A named house with a room is autosaved by back, so the new project must clear what a
		// resume would bring back.
		GLExteriorActivity last = startDesigner();
		myApp.setProjectName("Flat");
		addRoom(last, 0);
		last.onBackPressed();
		MainMenuActivity m = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		m.findViewById(R.id.btnNewProject).performClick();
		assertTrue(m.isFinishing());
		GLExteriorActivity a = startDesigner(); // the launcher's designer beneath is made once the menu goes
		assertEquals(0, myApp.getHouse().getRooms().size());
		// The name is the empty string, not null.
		assertEquals("", myApp.getProjectName());
		assertEquals("Start", ((TextView) a.findViewById(R.id.startAddText)).getText().toString());
		View undo = a.findViewById(R.id.undo_btn);
		assertFalse(undo.isEnabled());
		assertFalse(a.findViewById(R.id.redo_btn).isEnabled());
		// A room is added and undone: undo is disabled again, so no step from before the new
		// project was left to undo.
		addRoom(a, 0);
		undo.performClick();
		assertFalse(undo.isEnabled());
	}

	// J4: the tutorial helper shows on the first session, and Skip hides it
	@Test
	public void tutorialShowsAndSkips() {
		GLExteriorActivity a = startDesigner();
		// On the first session the helper shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.bennybox).getVisibility());
		a.findViewById(R.id.closeBen).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.bennybox).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.chatbub).getVisibility());
	}

	// J4: the helper's next step shows once the user has done the one it asked for
	@Test
	public void tutorialStepsFollowTheUsersActions() throws Exception {
		// The controller is kept so the lifecycle can be driven by hand further down.
		ActivityController<GLExteriorActivity> c = Robolectric.buildActivity(GLExteriorActivity.class).setup();
		GLExteriorActivity a = c.get();
		TextView chat = (TextView) a.findViewById(R.id.chatbub);
		a.findViewById(R.id.bennybox).performClick(); // before the first step: hides the helper, Skip too
		assertEquals(View.GONE, a.findViewById(R.id.closeBen).getVisibility());
		// Six seconds of main-looper time run the delayed work that slides the tutorial box in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		View box = a.findViewById(R.id.tutorialBox); // slid in from hidden: centred, whole on screen
		// Centred means equal gaps each side: for a 480-wide window and a 400-wide box, x is 40
		// and 2 × 40 + 400 = 480, within one pixel.
		assertEquals(a.getWindow().getDecorView().getWidth(), 2 * box.getX() + box.getWidth(), 1);
		c.pause().stop().restart().start().resume(); // another screen opened and left while the step waits
		a.findViewById(R.id.bennybox).performClick();
		// After the round trip through pause and resume the helper still shows the room step.
		assertEquals(a.getString(R.string.tutorialRoom), chat.getText().toString());
		// Start folds the fan, the add room button opens the template list, and the first item is
		// picked before the tap adds the room.
		a.findViewById(R.id.startAddText).performClick();
		a.findViewById(R.id.addRoomBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		callPrivate(a.m_view, "addRoom"); // what GLView's onDown calls for the tap (needs a drawn frame)
		a.findViewById(R.id.bennybox).performClick();
		// Right after the room is added the step text has not changed yet.
		assertEquals(a.getString(R.string.tutorialRoom), chat.getText().toString());
		// Four more seconds let the next step come due; then the resize step shows and the bubble
		// is visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		a.findViewById(R.id.bennybox).performClick();
		assertEquals(a.getString(R.string.tutorialResize), chat.getText().toString());
		assertEquals(View.VISIBLE, chat.getVisibility());
	}

	// J5: tips open with the designer while enabled; "don't show again" turns them off
	@Test
	public void tipsShowUntilDontShowAgain() {
		// Tips are turned on before the start, so the designer opens the tips dialog.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ShowGLExteriorActivityTips", true).commit();
		GLExteriorActivity a = startDesigner();
		TipsDlg tips = (TipsDlg) ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		CheckBox dontShow = (CheckBox) tips.findViewById(R.id.dontShowAgainBtn);
		assertFalse(dontShow.isChecked());
		dontShow.performClick();
		// Ticking the box turns showTips off while the dialog is still open.
		assertFalse(a.showTips());
	}

	// Rule under J4/J5: the helper and the tips belong to the first session only
	@Test
	public void tutorialAndTipsEndAfterTheFirstSession() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ShowGLExteriorActivityTips", true).commit();
		startDesigner();
		// Clears the recorded dialogs, so the null below proves the second start showed none.
		ShadowDialog.reset();
		GLExteriorActivity second = startDesigner();
		// The second start hides the helper.
		assertEquals(View.GONE, second.findViewById(R.id.bennybox).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
	}

	// J6: the menu button opens and closes the menu panel; a touch on the 3D view hides it
	@Test
	public void menuPanelToggles() {
		GLExteriorActivity a = startDesigner();
		View panel = a.findViewById(R.id.mainMenuContainer);
		a.findViewById(R.id.menuBtn).performClick();
		// Each click flips the panel between visible and gone.
		assertEquals(View.VISIBLE, panel.getVisibility());
		a.findViewById(R.id.menuBtn).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		a.findViewById(R.id.menuBtn).performClick();
		a.hideMenus(); // what GLView.onTouchEvent calls first on a touch (the rest needs a drawn frame)
		assertEquals(View.GONE, panel.getVisibility());
	}

	// J7: the Start button folds the build fan away and opens it again, in build mode
	@Test
	public void buildFanToggles() {
		GLExteriorActivity a = startDesigner();
		View wallBtn = a.findViewById(R.id.paintWallBtn);
		// The fan starts open on a new designer.
		assertEquals(View.VISIBLE, wallBtn.getVisibility());
		a.findViewById(R.id.startAddText).performClick();
		assertEquals(View.GONE, wallBtn.getVisibility());
		addRoom(a, 0);
		a.findViewById(R.id.addButton).performClick();
		// The add button reopens the fan and sets BUILD mode, and the label turns from Start to
		// Add.
		assertEquals(View.VISIBLE, wallBtn.getVisibility());
		assertEquals(Constants.EDIT_MODE.BUILD, myApp.getEditMode());
		assertEquals("Add", ((TextView) a.findViewById(R.id.startAddText)).getText().toString());
	}

	// J16: a wall's bubbles show paint, zoom and delete; delete removes that wall
	@Test
	public void wallBubblesOpenAndDelete() {
		GLExteriorActivity a = startDesigner();
		addRoom(a, 0);
		int walls = myApp.getHouse().countWalls();
		// what GLView's onDown does once the frame's ray has hit wall 1 of room 0
		a.bubbleView.setSelectedWallID(1, 0, 0);
		// The point is only where the bubbles are placed; a wall bubble shows paint and zoom but
		// not rotate.
		a.bubbleView.openBubbles(GLExteriorActivity.BubbleView.WALL_BUBBLE, new PointF(200, 200));
		assertEquals(View.VISIBLE, a.paintView.getVisibility());
		assertEquals(View.VISIBLE, a.zoomView.getVisibility());
		assertEquals(View.GONE, a.rotateView.getVisibility());
		// One ACTION_DOWN at 5,5 inside the view, with the same down and event time, is enough for
		// the delete.
		long t = SystemClock.uptimeMillis();
		a.deleteView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(walls - 1, myApp.getHouse().countWalls());
		// undone and deleted again: nothing is left to redo
		a.findViewById(R.id.undo_btn).performClick();
		a.bubbleView.openBubbles(GLExteriorActivity.BubbleView.WALL_BUBBLE, new PointF(200, 200));
		// The wall is selected again after the undo, so the delete acts on the same wall.
		a.deleteView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(a.findViewById(R.id.redo_btn).isEnabled());
		// The delete hides its own bubble.
		assertEquals(View.GONE, a.deleteView.getVisibility());
	}
}
