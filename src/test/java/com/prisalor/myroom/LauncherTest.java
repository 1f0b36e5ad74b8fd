/*
 * Checks how the app starts. The launcher intent opens the splash screen, which finishes after
 * starting the main menu and then the designer. A fresh designer shows its start label and a scale
 * in metres, with no rooms in the house.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestBase {
	@Test
	public void launcherOpensTheDesignerWithTheStartMenuAbove() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		// The splash screen has already finished by the end of setup, having started its
		// activities.
		assertTrue(splash.isFinishing());
		Intent menu = shadowOf(app).getNextStartedActivity();
		// Robolectric hands out started intents in the order they were started, so the menu was
		// launched before the designer.
		Intent designer = shadowOf(app).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals(GLExteriorActivity.class.getName(), designer.getComponent().getClassName());
	}

	@Test
	public void designerStartsEmptyWithItsScale() {
		GLExteriorActivity a = startDesigner();
		assertEquals("Start", ((TextView) a.findViewById(R.id.startAddText)).getText().toString());
		// The scale label is read as text ending in the metre unit.
		assertTrue(((TextView) a.findViewById(R.id.map_scale_text)).getText().toString().endsWith("m"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_scale_text).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_scale_image).getVisibility());
		assertEquals(0, myApp.getHouse().getRooms().size());
	}
}
