/*
 * Builds a standard Toast and only moves it to the screen centre with no offset; the resource
 * overload resolves the text and reuses the first overload.
 */
package com.prisalor.myroom.UI;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A Toast shown in the middle of the screen. The caller calls show().
 */
public class CenteredToast
{
	public static Toast makeText(Context context, CharSequence text, int duration)
	{
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}

	public static Toast makeText(Context context, int resId, int duration)
	{
		return makeText(context, context.getText(resId), duration);
	}
}
