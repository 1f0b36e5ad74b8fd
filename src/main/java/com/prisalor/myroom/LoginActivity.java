/*
 * Signs the user in with the Facebook SDK and returns a result code to the caller, keeping the
 * user's token, id, name and email in static fields that other code reads. onCreate starts a
 * read-permission login when there is no current access token, and finishes at once when there is
 * one. After a successful login, getUserDetailsFromFB asks the Graph API for email and name and
 * passes them to Server.authenticate. onActivityResult must forward to callbackManager so the SDK
 * can deliver the login outcome to the callback registered on the login button.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.MyApplication;

import java.util.Arrays;

public class LoginActivity extends Activity {

	private  CallbackManager callbackManager;
	private LoginButton loginButton;
	public static String accessToken = null;
	public static String userID = null;
	public static String userName = null;
	public static String userEmail = null;
	private boolean isLoginForShare = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// isLoginForShare picks the result code: REQUEST_LOGIN_AND_SHARE when true, otherwise
		// RESULT_OK.
		isLoginForShare = this.getIntent().getExtras().getBoolean("isLoginForShare");
		
		// The SDK is initialized before the callback manager is created and before the layout
		// holding the LoginButton is inflated.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		setContentView(R.layout.login_activity_layout);

		// Cleared so a token from an earlier session is not reported until getUserDetailsFromFB
		// sets it again.
		accessToken = null;
		loginButton = (LoginButton) findViewById(R.id.login_button);
		if (!isAccessTokenAvailable())
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
		
		loginButton.setReadPermissions("email");

		if (isAccessTokenAvailable())
		{
			Intent myIntent = new Intent(this, GLExteriorActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("new", true);
			myIntent.putExtras(bundle);

			if (isLoginForShare)
			{
				this.setResult(MyApplication.REQUEST_LOGIN_AND_SHARE);
			}
			else
			{
				this.setResult(RESULT_OK);
			}

			finish();
		}
		else
		{
			loginButton.showContextMenu();
		}
		// Callback registration
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				getUserDetailsFromFB(LoginActivity.this);
				Intent myIntent = new Intent(LoginActivity.this,  GLExteriorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("new", true);
				myIntent.putExtras(bundle);

				if (isLoginForShare)
				{
					LoginActivity.this.setResult(MyApplication.REQUEST_LOGIN_AND_SHARE);
				}
				else
				{
					LoginActivity.this.setResult(RESULT_OK);
				}
				finish();
			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException exception) {

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks only that the SDK holds a non-null current token.
	 */
	public static boolean isAccessTokenAvailable()
	{
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) 
		{
			return false;
		}
		return true;

	}

	/**
	 * Requires a current access token. The id and token are stored at once, while email and name
	 * arrive later in the Graph callback, so userEmail and userName keep their old values until
	 * then. Any exception in the callback, such as JSON without an email field, is caught and
	 * printed, and Server.authenticate is then skipped.
	 */
	public static void getUserDetailsFromFB(final Context context)
	{
		userID = AccessToken.getCurrentAccessToken().getUserId();
		accessToken = AccessToken.getCurrentAccessToken().getToken();

		Bundle parameters = new Bundle();
		parameters.putString("fields", "email,name");	
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", parameters, HttpMethod.GET, 
				new GraphRequest.Callback() 
		{
			@Override
			public void onCompleted(GraphResponse response) 
			{
				try 
				{
					userEmail = response.getJSONObject().getString("email");
					userName = response.getJSONObject().getString("name");
					Server.authenticate(userEmail, userID, userName, context);
					Toast.makeText(context, "Hello " + userName, Toast.LENGTH_SHORT).show();
				} 
				
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
		request.executeAsync();
	}

	/**
	 * userID is static and set by getUserDetailsFromFB, so the answer carries over between
	 * activity instances.
	 */
	public static boolean isUserLoggedIn()
	{
		return userID != null;
	}
}
