// Stand-in for the Facebook SDK's LoginButton (com.facebook.login.widget): a plain Button that
// inflates from XML; a click starts a login with its read permissions through LoginManager, and
// the callback registered here hears the result through the CallbackManager.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class LoginButton extends Button {

	private String[] readPermissions = new String[0];

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				while (!(context instanceof Activity) && context instanceof ContextWrapper)
					context = ((ContextWrapper) context).getBaseContext();
				if (context instanceof Activity)
					LoginManager.getInstance().logInWithReadPermissions((Activity) context,
							Arrays.asList(readPermissions));
			}
		});
	}

	public void setReadPermissions(String... permissions) {
		readPermissions = permissions;
	}

	public void registerCallback(CallbackManager callbackManager,
			FacebookCallback<LoginResult> callback) {
		callbackManager.registerLoginCallback(callback);
	}
}
