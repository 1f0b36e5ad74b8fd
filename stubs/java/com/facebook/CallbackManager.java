// Stand-in for the Facebook SDK's CallbackManager (com.facebook): takes the result of the login
// screen that LoginManager started and reports it to the callback a LoginButton registered:
// success when an account is signed in (AccessToken.setCurrentAccessToken), cancel otherwise.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private FacebookCallback<LoginResult> loginCallback;

	public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
		loginCallback = callback;
	}

	/** Returns true when the result was the login's. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LoginManager.LOGIN_REQUEST_CODE || loginCallback == null)
			return false;
		// resultCode and data are ignored here, whereas the SDK reads the login result from them.
		if (AccessToken.getCurrentAccessToken() != null)
			loginCallback.onSuccess(new LoginResult());
		else
			loginCallback.onCancel();
		return true;
	}
}
