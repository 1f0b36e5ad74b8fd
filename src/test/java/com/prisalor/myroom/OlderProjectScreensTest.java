/*
 * Exercises the older project dialogs against ServerTestBase's local server: loading and deleting
 * local project folders, the sign-up dialog shown for an unknown device, and sharing a project by
 * e-mail. saveSampleAs writes a real project to disk through myApp, so the dialogs have something
 * to list. The Contacts provider supplies the share screen's address suggestions. The e-mail share
 * ends in files the server writes under its data folder, and the test polls for them because the
 * upload finishes on another thread.
 */
package com.prisalor.myroom;

import static com.prisalor.myroom.PlanEditorTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.prisalor.myroom.Viewer3D.LoadProjectDialog;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The older project dialogs: loading and deleting (O8), sign-up (O8) and the e-mail share (O9). */
public class OlderProjectScreensTest extends ServerTestBase {
	private PlanActivity startPlan() {
		PlanActivity a = Robolectric.buildActivity(PlanActivity.class, new Intent(app, PlanActivity.class)).setup().get();
		// Runs whatever setup posted to the main thread, so the screen is settled before a test
		// touches it.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** The sample's rooms saved as the project "name". */
	private int saveSampleAs(Activity a, String name) {
		myApp.loadData(a, 4);
		myApp.setProjectName(name);
		myApp.SaveXMLData(a, R.id.saveBtn);
		// The room count is taken right after the save, so a later load can be compared against
		// it.
		return myApp.getHouse().getRooms().size();
	}

	@Test
	public void loadProjectDialogLoadsAndDeletesLocalProjects() throws Exception {
		PlanActivity host = startPlan();
		int rooms = saveSampleAs(host, "Flat");
		// An empty "Barn" folder next to the saved "Flat" gives the dialog two entries; "Barn" is
		// listed first, so position 1 picks "Flat".
		new File(myApp.getApplicationFolderDir(host), "Barn").mkdirs();
		// With the model and the name cleared, the rooms and name seen after the load can only
		// come from the saved project.
		myApp.ClearModel(host);
		myApp.setProjectName(null);
		LoadProjectDialog dlg = new LoadProjectDialog();
		dlg.show(host.getFragmentManager(), "load");
		ShadowLooper.idleMainLooper();
		ListView list = dlg.getView().findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Barn", list.getAdapter().getItem(0));
		list.performItemClick(null, 1, 1);
		dlg.getView().findViewById(R.id.btnOK).performClick();
		// The dialog loads the project and detaches after the click, so the checks wait for it to
		// go.
		idleUntil(() -> !dlg.isAdded());
		assertEquals("Flat", myApp.getProjectName());
		assertEquals(rooms, myApp.getHouse().getRooms().size());

		LoadProjectDialog again = new LoadProjectDialog();
		again.show(host.getFragmentManager(), "load");
		ShadowLooper.idleMainLooper();
		list = again.getView().findViewById(R.id.listView);
		// Position 0 is "Barn"; delete asks for confirmation, and once confirmed the folder is
		// gone and the list shrinks to one entry.
		list.performItemClick(null, 0, 0);
		again.getView().findViewById(R.id.btnDelete).performClick();
		yes(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Barn has deleted successfully", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(myApp.getApplicationFolderDir(host), "Barn").exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void unknownDeviceIsAskedToSignUp() throws Exception {
		PlanActivity host = startPlan();
		// its caller runs it on a worker thread, as it waits for the server
		Thread check = new Thread(() -> new Authentication().getAuthentication(host));
		check.start();
		// join waits for the server round trip; idling then shows the sign-up dialog that was
		// posted to the main thread.
		check.join();
		ShadowLooper.idleMainLooper();
		Dialog signUp = ShadowDialog.getLatestDialog();
		((EditText) signUp.findViewById(R.id.txtEmail)).setText("ann@example.org");
		// Submitting an address closes the dialog with a success toast; a second check on the same
		// device shows no new dialog, so the latest dialog is still the submitted one.
		signUp.findViewById(R.id.btnOK).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(host.getString(R.string.signUp_has_succeeded), ShadowToast.getTextOfLatestToast());
		assertFalse(signUp.isShowing());
		check = new Thread(() -> new Authentication().getAuthentication(host));
		check.start();
		check.join();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() == signUp);
	}

	/**
	 * The device's address book: contact 7 with an address, a deleted contact 8, and contact 9
	 * whose addresses the provider does not give (no cursor).
	 */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Built on the caller's own columns, so rows can be added by position in the order the
			// caller asked for.
			MatrixCursor c = new MatrixCursor(columns);
			if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
				c.addRow(new Object[] { 7, 0 });
				c.addRow(new Object[] { 8, 1 });
				c.addRow(new Object[] { 9, 0 });
			} else if ("7".equals(args[0]))
				c.addRow(new Object[] { "bob@example.org" });
			else if ("9".equals(args[0]))
				return null;
			else
				c.addRow(new Object[] { "old@example.org" });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@Test
	public void shareByEmailSendsTheZippedProjectToTheAddress() throws Exception {
		// Registers Contacts under the contacts authority, so the share screen's queries reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		PlanActivity host = startPlan();
		saveSampleAs(host, "Porch");
		host.findViewById(R.id.shareBtn).performClick();
		ShadowActivity shadow = shadowOf(host);
		idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		// The plan screen starts the share screen for a result with request code 6.
		assertEquals(6, asked.requestCode);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, asked.intent).setup().get();
		AutoCompleteTextView address = share.findViewById(R.id.txtEmail);
		// Only contact 7's address is offered: 8 is flagged deleted and 9 gives no cursor.
		assertEquals(1, address.getAdapter().getCount());
		address.setText((CharSequence) address.getAdapter().getItem(0));
		share.findViewById(R.id.btnOK).performClick();
		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		// Handing the share screen's result intent back to the plan starts the zipped upload.
		shadow.receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(share).getResultIntent());
		File given = new File(serverData.getRoot(), "5il/permissions");
		// the server's permission file, once written whole, names the address
		idleUntil(() -> given.list() != null && given.list().length == 1
				&& new String(java.nio.file.Files.readAllBytes(given.listFiles()[0].toPath())).contains("bob@example.org"));
		// Exactly one model file in the server's "5il/models" folder shows the project was
		// uploaded once.
		assertEquals(1, new File(serverData.getRoot(), "5il/models").list().length);
	}
}
