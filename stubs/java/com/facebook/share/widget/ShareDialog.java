// Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget): it posts nothing and
// shows no dialog; it keeps the last content shown in lastShownContent, where a test reads it.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	public static volatile ShareLinkContent lastShownContent;

	public static void show(Activity activity, ShareLinkContent content) {
		lastShownContent = content;
		Log.d("ShareDialog", "share " + content.getContentUrl());
	}
}
