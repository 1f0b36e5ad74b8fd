/*
 * Entry activity with no view of its own: it launches two activities as one stack and finishes, so
 * it does not stay in the back stack.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;

/**
 * Launcher. Starts the 3D designer with the start menu above it (the menu's "New project" finishes
 * back to the designer) and finishes. The flags mark the first use of each camera mode in this
 * run; GLExteriorActivity shows a hint then and clears them.
 */
public class SplashScreenActivity extends Activity
{
	public static boolean isFirstInterior = true;
	public static boolean isFirst3D = true;
	public static boolean isFirstAirplan = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The last intent ends up on top, so the menu shows first and the designer lies beneath
		// it.
		startActivities(new Intent[] {
				new Intent(this, GLExteriorActivity.class),
				new Intent(this, MainMenuActivity.class) });
		finish();
	}
}
