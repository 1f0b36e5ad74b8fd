/*
 * Follows the start menu's sample and template buttons through their screens into the designer and
 * checks the house that results: room and wall counts against the asset's plist, the project name,
 * and where the first wall's texture comes from. Each flow starts the chosen screen with the
 * menu's intent, waits until it finishes with RESULT_OK and a designer intent flagged to clear the
 * top, builds that designer, and then hands the result back so the menu finishes too.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.Room;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class TemplateAndSampleTest extends AppTestBase {

	@Test
	public void sampleButtonLoadsTheSampleHouseWithItsWallsAndTextures() throws Exception {
		GLExteriorActivity designer = startDesigner();
		myApp.getHouse().addWholeRoom(designer, 0, new PointF(0, 0)); // a room already built
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.btnSample).performClick();
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		// The sample button asks with request code 2, the template button below with 10.
		assertEquals(2, started.requestCode);
		LoadSampleProject sample = Robolectric.buildActivity(LoadSampleProject.class, started.intent).setup().get();
		// Loading runs off the main thread, so the test idles until the screen finishes itself.
		idleUntil(sample::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(sample).getResultCode());
		Intent next = shadowOf(sample).getNextStartedActivity();
		assertEquals(GLExteriorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0); // in place of the designer beneath
		GLExteriorActivity shown = Robolectric.buildActivity(GLExteriorActivity.class, next).setup().get();
		assertEquals("Sample", myApp.getProjectName());
		// The sample replaces the room built earlier: the plist's walls spread over its two rooms.
		assertWalls(ProjectJobsTest.walls(app.getAssets().open("sample/data/MyRoomData.plist")), 2);
		TextureContent t = myApp.getHouse().getRooms().get(0).getWalls().get(0).getPlanes()[0].getTextureContent();
		assertEquals("sample/data/TextureContent_0_0_0.png", t.getBmpPath());
		// Not the default bitmap, so the texture was read from the sample's assets.
		assertNotSame(myApp.getDefaultBitmap(shown), t.getBitmap(shown));
		shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void chosenTemplateLoadsAsANewUnnamedHouse() throws Exception {
		startDesigner();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.btnSelectTemplate).performClick();
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(10, started.requestCode);
		TemplatesGallery gallery = Robolectric.buildActivity(TemplatesGallery.class, started.intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) layout.getChildAt(0);
		int pick = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("small_house".equals(((TemplatesGallery.TemplateItem) list.getAdapter().getItem(i)).m_templateName))
				pick = i;
		// The row view is made from the adapter and clicked, as the list would be on a tap.
		View row = list.getAdapter().getView(pick, null, list);
		row.performClick();
		((Button) layout.getChildAt(1)).performClick();
		idleUntil(gallery::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		Intent next = shadowOf(gallery).getNextStartedActivity();
		assertEquals(GLExteriorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0); // in place of the designer beneath
		Robolectric.buildActivity(GLExteriorActivity.class, next).setup();
		assertEquals("small_house", myApp.m_templateName);
		// A template starts as a new house with an empty name.
		assertEquals("", myApp.getProjectName());
		assertWalls(ProjectJobsTest.walls(app.getAssets().open("templates/small_house/data/MyRoomData.plist")), 1);
		TextureContent t = myApp.getHouse().getRooms().get(0).getWalls().get(0).getPlanes()[0].getTextureContent();
		assertEquals("templates/small_house/data/TextureContent_0_0_0.png", t.getBmpPath());
		// The texture is read from the app's assets, not from a project folder.
		assertEquals(TextureContent.BmpType.ASSETS, t.getBmpType());
		shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(menu.isFinishing());
	}

	private void assertWalls(int walls, int rooms) {
		assertEquals(rooms, myApp.getHouse().getRooms().size());
		int n = 0;
		// Walls are summed over all rooms, since the plist count covers the whole house.
		for (Room r : myApp.getHouse().getRooms())
			n += r.getWalls().size();
		assertEquals(walls, n);
	}
}
