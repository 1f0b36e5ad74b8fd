// Stand-in for the Facebook SDK's LoginManager (com.facebook.login). A login starts the Facebook
// login screen for a result (action LOGIN_ACTION, request code LOGIN_REQUEST_CODE); no such
// screen exists here, so a test delivers that result to the activity, whose CallbackManager then
// reports success or cancel. logOut signs the current account out.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

	public static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
	public static final int LOGIN_REQUEST_CODE = 6401;

	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(LOGIN_ACTION);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
