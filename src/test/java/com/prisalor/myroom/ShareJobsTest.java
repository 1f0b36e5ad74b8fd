/*
 * Drives the designer's two share paths, the project share button and the screenshot share button,
 * against the local server with a Facebook access token set. Each test checks the link handed to
 * ShareDialog, what the server then serves for it, and which local files are left. Helpers sign in
 * and start the designer, answer the project name dialog, save under a name, and do the GL frame's
 * part of posting the screenshot bitmap. ShareDialog.lastShownContent is the state the tests poll:
 * it stays null when nothing was shared.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.share.widget.ShareDialog;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.GLRenderer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sharing a model link (J36) and a screenshot (J37) through the local server. */
public class ShareJobsTest extends ServerTestBase {
	/** The designer, with the user signed in to Facebook earlier. */
	private GLExteriorActivity startSignedIn() throws Exception {
		// The token's user id 1001 is the folder the server keeps this user's models under, as the
		// link and the server paths below show.
		AccessToken.setCurrentAccessToken(new AccessToken("token-1", "1001", "Ann Lee", "ann@example.com"));
		GLExteriorActivity designer = startDesigner();
		// Lets the tasks begun while the designer starts finish before anything is clicked.
		finishAsyncTasks();
		return designer;
	}

	/** A name typed in the project name dialog, and OK. */
	private void nameProject(String name) {
		// Runs queued main-thread work so the dialog the click asked for has been shown before it
		// is looked up.
		ShadowLooper.idleMainLooper();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.project_name_edit)).setText(name);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private void saveAs(GLExteriorActivity designer, String name) throws Exception {
		designer.findViewById(R.id.saveBtn).performClick();
		nameProject(name);
		// The save ends with a toast naming the project; waiting for it means the project folder
		// exists before the test goes on.
		idleUntil(() -> ("Project " + name + " saved.").equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole answer as UTF-8 text, in which the tests look for file paths.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void shareProjectSavesItUploadsItsZipAndSharesTheLinkTheServerAnswered() throws Exception {
		GLExteriorActivity designer = startSignedIn();
		designer.findViewById(R.id.Share_project).performClick();
		// An unsaved project makes the share ask for a save first, through the name dialog
		// answered next.
		assertEquals(designer.getString(R.string.save_before_share), ShadowToast.getTextOfLatestToast());
		nameProject("My house");
		idleUntil(() -> ShareDialog.lastShownContent != null);
		String link = ShareDialog.lastShownContent.getContentUrl().toString();
		// The space in the project name comes back as an underscore in the server path.
		assertEquals("http://models.example/viewer/index.htm?dir=/api/models/1001/My_house", link);
		// The served viewer page names the house data file, so the upload carried it.
		assertTrue(fetch(link).contains("data/MyRoomData.plist"));
		// The zip made for the upload does not stay beside the project folder.
		assertFalse(new File(myApp.ProjectDir(designer) + ".zip").exists());
	}

	@Test
	public void screenshotShareUploadsTheProjectWithTheScreenshot() throws Exception {
		GLExteriorActivity designer = startSignedIn();
		saveAs(designer, "Garden");
		// The room is added after the save, yet the server later returns four walls, so the share
		// uploads the house as it is at share time.
		myApp.getHouse().addWholeRoom(designer, 0, new PointF(0, 0));
		designer.findViewById(R.id.shareScreenShootBT).performClick();
		// Sends the bitmap that sets off the save and upload.
		drawScreenshotFrame(designer);
		idleUntil(() -> ShareDialog.lastShownContent != null);
		String page = fetch(ShareDialog.lastShownContent.getContentUrl().toString());
		assertTrue(page.contains("data/" + Server.savedScreenShootImageFileName));
		// The screenshot reaches the server with the project but is not left in the local data
		// folder.
		assertFalse(new File(myApp.ProjectDir(designer) + "/data/" + Server.savedScreenShootImageFileName).exists());
		assertEquals(4, ProjectJobsTest.walls(new URL("http://models.example/api/models/1001/Garden/data/MyRoomData.plist").openStream()));
		// The image name is modelScreenShoot_ plus a day_month_year_hour_minute_second stamp plus
		// .png; the stamp is cut out and parsed with that same pattern.
		String stamp = Server.savedScreenShootImageFileName.substring("modelScreenShoot_".length()).replace(".png", "");
		// Within 60000 ms of now, so the stamp is taken at share time while the test's own run
		// time is allowed for.
		assertEquals(System.currentTimeMillis(), new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").parse(stamp).getTime(), 60000);
	}

	@Test
	public void screenshotShareOfAnUnnamedHouseAsksItsNameFirst() throws Exception {
		GLExteriorActivity designer = startSignedIn();
		// No project name yet: the screenshot share asks for one before it uploads.
		designer.findViewById(R.id.shareScreenShootBT).performClick();
		drawScreenshotFrame(designer);
		nameProject("Porch");
		idleUntil(() -> ShadowToast.showedToast("Project Porch saved."));
		ShadowLooper.idleMainLooper();
		// A second frame: after the save the share requests a screenshot again, which
		// drawScreenshotFrame asserts before sending.
		drawScreenshotFrame(designer);
		idleUntil(() -> ShareDialog.lastShownContent != null);
		assertTrue(fetch(ShareDialog.lastShownContent.getContentUrl().toString()).contains("Porch/data/" + Server.savedScreenShootImageFileName));
		// The unnamed state must not have produced a project folder called null.
		assertFalse(new File(myApp.getApplicationFolderDir(designer), "null").exists());
	}

	/**
	 * A GL frame is never drawn: this does what the renderer's next frame does on a screenshot
	 * request, posting the bitmap message to GLExteriorActivity's handler.
	 */
	private static void drawScreenshotFrame(GLExteriorActivity designer) throws Exception {
		// The renderer's request flag and handler are private, so they are reached by reflection.
		GLRenderer renderer = designer.m_view.getRenderer();
		Field requested = GLRenderer.class.getDeclaredField("m_screenShot");
		Field handler = GLRenderer.class.getDeclaredField("shareScreenShootHandler");
		requested.setAccessible(true);
		handler.setAccessible(true);
		// Fails if the click did not ask the renderer for a screenshot.
		assertTrue(requested.getBoolean(renderer));
		// Clears the request as the drawn frame would, so a later request is seen as a new one.
		renderer.setScreenShot(false);
		Bundle b = new Bundle();
		// No test looks at the image's pixels or size.
		b.putParcelable("screenShoot", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		Message m = new Message();
		m.setData(b);
		((Handler) handler.get(renderer)).sendMessage(m);
	}

	@Test
	public void shareNeedsTheNetworkAndTheServer() throws Exception {
		GLExteriorActivity designer = startSignedIn();
		saveAs(designer, "Garden");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the share stops at the connection toast before any request is
		// made.
		shadowOf(cm).setActiveNetworkInfo(null);
		designer.findViewById(R.id.Share_project).performClick();
		assertEquals(designer.getString(R.string.internet_connection_problem), ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		// Network back but server down: the request fails with the response_failed toast and
		// nothing is shared.
		server.stop();
		designer.findViewById(R.id.Share_project).performClick();
		idleUntil(() -> designer.getString(R.string.response_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShareDialog.lastShownContent);
	}

	@Test
	public void screenshotShareWithoutLoginIsRefusedByTheServer() throws Exception {
		// Started without the token startSignedIn sets, so the server refuses the upload.
		GLExteriorActivity designer = startDesigner();
		saveAs(designer, "Garden");
		designer.findViewById(R.id.screenShotBtn).performClick();
		drawScreenshotFrame(designer);
		idleUntil(() -> designer.getString(R.string.response_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShareDialog.lastShownContent);
	}

	@Test
	public void aNewProjectIsSavedBeforeItIsSharedWithinTheFreeLimitOnly() throws Exception {
		GLExteriorActivity designer = startSignedIn();
		myApp.setProjectName("Garden"); // named with no folder yet, as the sample is
		designer.findViewById(R.id.Share_project).performClick();
		idleUntil(() -> ShareDialog.lastShownContent != null);
		assertTrue(fetch(ShareDialog.lastShownContent.getContentUrl().toString()).contains("data/MyRoomData.plist"));
		// Reset so the second share's result can be told apart from the first.
		ShareDialog.lastShownContent = null;
		designer.findViewById(R.id.newHouseBtn).performClick();
		// A second new project goes past the free limit: the share asks for a save, and the save
		// is refused with the limit dialog.
		myApp.setProjectName("Sample");
		designer.findViewById(R.id.Share_project).performClick();
		assertEquals(designer.getString(R.string.save_before_share), ShadowToast.getTextOfLatestToast());
		assertEquals(designer.getString(R.string.numberOfProjectsExceeds),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		designer.findViewById(R.id.shareScreenShootBT).performClick();
		drawScreenshotFrame(designer);
		ShadowLooper.idleMainLooper();
		// The refused project's folder is never made, and once the tasks end nothing has been
		// shared.
		assertFalse(new File(myApp.getApplicationFolderDir(designer), "Sample").exists());
		finishAsyncTasks();
		assertNull(ShareDialog.lastShownContent);
	}

	@Test
	public void theOlderProjectShareUploadsTheZipAndKeepsTheProject() throws Exception {
		GLExteriorActivity designer = startSignedIn();
		saveAs(designer, "Garden");
		assertTrue(myApp.shareProject()); // what MyApplication.AsyncTaskShare runs
		// This path keeps the zip on the server under the user id folder, removes the local zip
		// and leaves the project's own files in place.
		assertTrue(new File(serverData.getRoot(), "BuildApp-API/models/1001/Garden.zip").exists());
		assertFalse(new File(myApp.ProjectDir(designer) + ".zip").exists());
		assertTrue(new File(myApp.ProjectDir(designer), "data/MyRoomData.plist").exists());
	}
}
