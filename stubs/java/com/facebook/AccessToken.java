// Stand-in for the Facebook SDK's AccessToken (com.facebook): the signed-in Facebook account.
// Nobody is signed in until a test or a run sets an account with setCurrentAccessToken; the
// account's name and e-mail are what the "/me" GraphRequest answers.
package com.facebook;

public final class AccessToken {

	/**
	 * This is held only in memory, unlike the SDK, which also keeps the token cached across
	 * launches.
	 */
	private static AccessToken currentAccessToken;

	private final String token;
	private final String userId;
	private final String name;
	private final String email;

	public AccessToken(String token, String userId, String name, String email) {
		this.token = token;
		this.userId = userId;
		this.name = name;
		this.email = email;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	String getName() {
		return name;
	}

	String getEmail() {
		return email;
	}
}
