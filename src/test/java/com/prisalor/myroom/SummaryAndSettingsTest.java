/*
 * Checks the summary screen's rows and the settings screen through the designer's menu, with the
 * unit preference set to metres or feet. summaryRows opens the summary from the designer on each
 * call and turns the list adapter's RoomDetailsModel rows into name, value and units strings, so
 * whole screens compare as string arrays. Preferences are changed by calling each one's change
 * listener and setting the value only if it accepts, as the preference dialogs do.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.House;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SummaryAndSettingsTest extends AppTestBase {
	private void setUnits(String units) {
		// commit writes at once, so a designer started next reads the unit.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("units", units).commit();
	}

	/** The rows of the summary screen, opened from the designer's menu (Menu, then Details). */
	static String[] summaryRows(GLExteriorActivity a) {
		a.findViewById(R.id.menuBtn).performClick();
		a.findViewById(R.id.modelDetailsBtn).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		ViewSummaryInformation s = Robolectric.buildActivity(ViewSummaryInformation.class, next).setup().get();
		ListAdapter list = ((ListView) s.findViewById(R.id.listview)).getAdapter();
		String[] rows = new String[list.getCount()];
		for (int i = 0; i < rows.length; i++) {
			RoomDetailsModel row = (RoomDetailsModel) list.getItem(i);
			rows[i] = row.getName() + ": " + row.getValue() + " " + row.getUnits();
		}
		return rows;
	}

	// J44: the summary screen adds up the house: areas inside the wall line and inside the
	// walls, walls and doors, and wall surfaces, a wall two stuck rooms share counted once inside
	@Test
	public void summaryScreenListsItsRows() {
		GLExteriorActivity a = startDesigner();
		String notClosed = app.getString(R.string.contourNotClosed);
		// With no rooms the area row shows the not-closed text in place of a number.
		assertEquals(app.getString(R.string.totalArea) + ": " + notClosed + " m2", summaryRows(a)[0]);
		House house = myApp.getHouse();
		house.addWholeRoom(a, 0, new PointF(0, 0)); // GLView.addRoom's call on a tap: 8 by 6, walls 2 high
		float t = Settings.getThickness(a);
		// With t = 0.2 the floor row would read 7.80 × 5.80 = 45.24; exterior walls are the
		// perimeter 28 m times 2 m high, 56 m2.
		assertArrayEquals(new String[] { app.getString(R.string.totalArea) + ": 48.00 m2",
				app.getString(R.string.floorArea) + ": " + String.format("%.2f", (8 - t) * (6 - t)) + " m2",
				"Walls: 4 units", "Exterior walls: 56.00 m2", "Interior walls: 0.00 m2" }, summaryRows(a));

		// A second room at x = 8 lies against the first room's right side.
		house.addWholeRoom(a, 0, new PointF(8, 0));
		house.StickRooms(house.getRooms().get(1), a); // what GLView's finger up does with a room dropped there
		house.getRooms().get(0).getWalls().get(0).setDoor(new PointF(0, -3), "from gl render");
		String[] rows = summaryRows(a);
		assertEquals(app.getString(R.string.totalArea) + ": 96.00 m2", rows[0]);
		assertEquals("Walls: 8 units", rows[2]);
		// The outer line is 16 + 16 + 6 + 6 = 44 m, times 2 high gives 88 m2; the shared 6 m side,
		// 12 m2, is counted once as interior.
		assertEquals("Exterior walls: 88.00 m2", rows[3]);
		assertEquals("Interior walls: 12.00 m2", rows[4]);
		// The door row is checked by its start and end only, since its name goes on past the
		// bracket.
		assertTrue(rows[5], rows[5].startsWith("Doors (") && rows[5].endsWith(": 1 units"));
	}

	// J45: settings open with request 7, the units switch the titles and the entry to feet,
	// and the map scale on return shows feet
	@Test
	public void settingsSwitchToFeet() {
		GLExteriorActivity a = startDesigner();
		a.findViewById(R.id.menuBtn).performClick();
		a.findViewById(R.id.adjSettings).performClick();
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		// The designer's menu asks for settings with the same request code as the start menu.
		assertEquals(7, next.requestCode);
		Settings s = Robolectric.buildActivity(Settings.class, next.intent).setup().get();
		MyEditTextPreference height = (MyEditTextPreference) s.findPreference("height");
		assertEquals(app.getString(R.string.wall_height), height.getTitle().toString());

		ListPreference units = (ListPreference) s.findPreference("units");
		// what the units list dialog does on a pick (callChangeListener, then setValue)
		if (units.getOnPreferenceChangeListener().onPreferenceChange(units, "feet"))
			units.setValue("feet");
		assertEquals(app.getString(R.string.wall_height_feet), height.getTitle().toString());
		// The stored 2 m height is shown as 2 / 0.3048, about 6.562 ft.
		assertEquals(2 / 0.3048f, Float.parseFloat(height.getText()), 0.001);
		// what the height entry dialog does with the value typed in
		if (height.getOnPreferenceChangeListener().onPreferenceChange(height, "10"))
			height.setText("10");
		// The 10 ft typed is stored in metres: 10 × 0.3048 = 3.048.
		assertEquals(3.048f, Settings.getHeight(app), 0.001);

		// Returning to the designer redraws the map scale in the new unit.
		shadowOf(a).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertTrue(((TextView) a.findViewById(R.id.map_scale_text)).getText().toString().endsWith(" ft"));
	}

	// rules of the units: metres and feet both ways, feet and inches, the designer's scale and
	// the summary in feet, and an entry that is no number leaves the stored value
	@Test
	public void unitConversions() {
		assertEquals(1f, Settings.convertToFeet(0.3048f), 0.0001);
		assertEquals(3.048f, Settings.convertToMeters(10f), 0.0001);
		// 6.5 ft is 6 feet and 0.5 × 12 = 6 inches.
		assertEquals("6' 6\"", Settings.FeetCalculator(6.5f));
		setUnits("feet");
		GLExteriorActivity a = startDesigner();
		myApp.getHouse().addWholeRoom(a, 0, new PointF(0, 0)); // 8 by 6 m
		// 48 m2 divided by 0.3048 squared is about 516.67 ft2.
		assertEquals(app.getString(R.string.totalArea) + ": " + String.format("%.2f", 48 / (0.3048f * 0.3048f)) + " ft2", summaryRows(a)[0]);
		// 14.76 ft is 4.5 m converted.
		assertEquals("14.76 ft", ((TextView) a.findViewById(R.id.map_scale_text)).getText().toString());

		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		MyEditTextPreference width = (MyEditTextPreference) s.findPreference("door_width");
		// A value that is no number is handled without throwing, and the stored door width stays
		// 1.0.
		width.getOnPreferenceChangeListener().onPreferenceChange(width, "wide");
		assertEquals(1.0f, Settings.getDoorWidth(app), 0.0001);
	}

	// J46: the start menu's Help opens the help page
	@Test
	public void helpShowsTheHelpPage() throws Exception {
		MainMenuActivity m = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		m.findViewById(R.id.btnHelp).performClick();
		Intent next = shadowOf(m).getNextStartedActivity();
		ShowHelp h = Robolectric.buildActivity(ShowHelp.class, next).setup().get();
		WebView page = (WebView) ((ViewGroup) h.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("file:///android_asset/raw/help.htm", url);
		// Opening the asset throws if the help page is not packed with the app.
		h.getAssets().open(url.substring("file:///android_asset/".length())).close();
	}
}
