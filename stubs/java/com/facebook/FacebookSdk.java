// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): nothing to set up, since this
// stand-in signs nobody in by itself and talks to no Facebook server.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	/**
	 * This is empty, whereas the SDK's reads the app ID and sets itself up.
	 */
	public static void sdkInitialize(Context applicationContext) {
	}
}
