/*
 * Drives Facebook login and logout through Robolectric activities while ServerTestBase's local
 * server answers the requests and stores each user as a properties file under serverData. Each
 * test first sets the current AccessToken and opens the designer screen or LoginActivity. It then
 * runs the queued background work with finishAsyncTasks and checks the toasts, LoginActivity's
 * static userID and name, and the server's file for that Facebook id. Those statics outlive any
 * activity, so a test that acts out a later session clears them itself. serverUser reads the
 * stored record back, which lets a test tell a first registration from a later authentication.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.share.widget.ShareDialog;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Facebook login and logout (J35), with the local server standing in for the app's servers. */
public class LoginJobsTest extends ServerTestBase {
	/**
	 * Shared fixed token; its id "1001" is also the file name serverUser looks up, so the two must
	 * stay equal.
	 */
	private static final AccessToken ANN = new AccessToken("token-1", "1001", "Ann Lee", "ann@example.com");

	/** The user the server keeps for a Facebook id (null when it has none). */
	private Properties serverUser(String facebookId) throws Exception {
		// The record path depends on the id alone, so id "1001" maps to
		// facebook-users/1001.properties under the server's data folder.
		File f = new File(serverData.getRoot(), "facebook-users/" + facebookId + ".properties");
		// A missing file means the server never registered the id; the server-down test relies on
		// this to show that no request reached it.
		if (!f.exists())
			return null;
		Properties p = new Properties();
		try (Reader in = new FileReader(f)) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void loginFromShareRegistersTheUserAndTheShareGoesOn() throws Exception {
		GLExteriorActivity designer = startDesigner();
		// No user is signed in yet, so the login/logout button starts hidden.
		assertEquals(View.GONE, designer.findViewById(R.id.open_login).getVisibility());
		// Sharing without a user first asks for a project name, then starts LoginActivity for a
		// result and shows a hint toast; idleUntil is needed because that happens after the
		// dialog's click returns.
		designer.findViewById(R.id.Share_project).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.project_name_edit)).setText("Garden");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> shadowOf(designer).peekNextStartedActivityForResult() != null);
		assertEquals(designer.getString(R.string.connect_to_facebook), ShadowToast.getTextOfLatestToast());

		IntentForResult toLogin = shadowOf(designer).getNextStartedActivityForResult();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
		// the Facebook login screen that LoginActivity opened comes back with the user signed in
		AccessToken.setCurrentAccessToken(ANN);
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		// 12 is the code LoginActivity finishes with after a sign-in; the same code is fed back to
		// the designer below so its held share goes on.
		assertEquals(12, shadowOf(login).getResultCode());
		// The greeting and the server record come from background tasks, so both are checked only
		// after those tasks have run.
		finishAsyncTasks();
		assertEquals("Hello Ann Lee", ShadowToast.getTextOfLatestToast());
		assertEquals("Ann Lee", serverUser("1001").getProperty("name"));

		// Result 12 resumes the share, whose viewer address carries the Facebook id 1001 and the
		// project name Garden in its path.
		shadowOf(designer).receiveResult(toLogin.intent, 12, null);
		idleUntil(() -> ShareDialog.lastShownContent != null);
		assertEquals("http://models.example/viewer/index.htm?dir=/api/models/1001/Garden",
				ShareDialog.lastShownContent.getContentUrl().toString());
		// Once someone is signed in, the button shows, now used for logout.
		assertEquals(View.VISIBLE, designer.findViewById(R.id.open_login).getVisibility());
	}

	@Test
	public void aKnownUserIsAuthenticatedNotRegisteredAgain() throws Exception {
		// A token set before the designer starts makes it sign in on start, without the login
		// screen.
		AccessToken.setCurrentAccessToken(ANN);
		startDesigner();
		finishAsyncTasks();
		assertEquals("Ann Lee", serverUser("1001").getProperty("name"));

		// the next session (a new process) of the same account, renamed on Facebook since
		LoginActivity.userID = LoginActivity.userName = null;
		// Same id, new name: the greeting uses the new name while the server keeps the first one,
		// which shows this start authenticated instead of registering again.
		AccessToken.setCurrentAccessToken(new AccessToken("token-2", "1001", "Ann Smith", "ann@example.com"));
		startDesigner();
		finishAsyncTasks();
		assertEquals("Hello Ann Smith", ShadowToast.getTextOfLatestToast());
		assertEquals("Ann Lee", serverUser("1001").getProperty("name"));
	}

	@Test
	public void loginWithTheServerDownStillSignsInLocally() throws Exception {
		// With the server stopped the sign-in still completes locally; the server is started again
		// only so its data can be read, and it holds no record for the id.
		server.stop();
		AccessToken.setCurrentAccessToken(ANN);
		startDesigner();
		finishAsyncTasks();
		assertEquals("Hello Ann Lee", ShadowToast.getTextOfLatestToast());
		assertEquals("1001", LoginActivity.userID);
		server.start();
		assertNull(serverUser("1001"));
	}

	@Test
	public void logoutReachesTheServerAndClearsTheUser() throws Exception {
		AccessToken.setCurrentAccessToken(ANN);
		GLExteriorActivity designer = startDesigner();
		finishAsyncTasks();
		Button logout = (Button) designer.findViewById(R.id.open_login);
		assertEquals("Logout", logout.getText().toString());
		// on a slow network: a request sent before still waits for its answer
		CountDownLatch slow = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		// Occupies AsyncTask's serial executor until the latch opens or 5 seconds pass, so any
		// request the logout queues cannot run before the checks below.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				slow.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			answered.set(true);
		});
		// Logout clears the token, userID and logged-in state and hides the button at once;
		// answered still being false shows the click returned while the blocker was still waiting.
		logout.performClick();
		assertFalse(answered.get()); // the click did not wait for the network
		assertNull(AccessToken.getCurrentAccessToken());
		assertNull(LoginActivity.userID);
		assertFalse(LoginActivity.isUserLoggedIn());
		assertEquals(View.GONE, logout.getVisibility());
		// Opening the latch lets the blocker finish and the queued logout request run; its toast
		// joins the stored name with "Logout".
		slow.countDown();
		finishAsyncTasks();
		assertEquals("Ann Lee Logout", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutShowsANetworkErrorWhenTheServerIsDownAndTheNameUnknown() throws Exception {
		// an account without e-mail: the /me answer lacks it, so its name is never read
		AccessToken bo = new AccessToken("token-3", "1003", "Bo", null);
		AccessToken.setCurrentAccessToken(bo);
		// First round, server up: the logout toast is something other than the network error.
		startDesigner().findViewById(R.id.open_login).performClick();
		finishAsyncTasks();
		assertNotEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

		// Second round, server down: the same account ends with the network-error toast, yet the
		// token and userID are still cleared.
		server.stop();
		AccessToken.setCurrentAccessToken(bo);
		startDesigner().findViewById(R.id.open_login).performClick();
		finishAsyncTasks();
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertNull(AccessToken.getCurrentAccessToken());
		assertNull(LoginActivity.userID);
	}

	@Test
	public void loginScreenOpenedWithAUserSignedInFinishesWithoutAskingFacebook() {
		AccessToken.setCurrentAccessToken(ANN);
		// The extra marks this as a login for sharing, the same way the designer opens it.
		Intent forShare = new Intent(app, LoginActivity.class).putExtra("isLoginForShare", true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forShare).setup().get();
		// With a token already set, setup alone finishes the screen with code 12 and starts no
		// Facebook activity, so nothing is queued for a result.
		assertTrue(login.isFinishing());
		assertEquals(12, shadowOf(login).getResultCode());
		assertNull(shadowOf(login).getNextStartedActivityForResult());
	}
}
