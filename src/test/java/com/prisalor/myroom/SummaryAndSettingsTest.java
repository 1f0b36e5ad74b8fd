package com.prisalor.myroom;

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
import android.widget.ListView;
import android.widget.TextView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SummaryAndSettingsTest extends AppTestBase {
	private void setUnits(String units) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("units", units).commit();
	}

	private RoomDetailsModel summaryRow(int i) {
		GLExteriorActivity a = startDesigner();
		myApp.getHouse().addWholeRoom(a, 0, new PointF(0, 0)); // GLView.addRoom's call on a tap (needs a drawn frame)
		a.findViewById(R.id.menuBtn).performClick();
		a.findViewById(R.id.modelDetailsBtn).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		ViewSummaryInformation s = Robolectric.buildActivity(ViewSummaryInformation.class, next).setup().get();
		ListView list = (ListView) s.findViewById(R.id.listview);
		assertEquals(4, list.getAdapter().getCount());
		return (RoomDetailsModel) list.getAdapter().getItem(i);
	}

	// J44: the summary screen lists its rows for a house
	@Test
	public void summaryScreenListsItsRows() {
		RoomDetailsModel total = summaryRow(0);
		assertEquals(app.getString(R.string.totalArea), total.getName());
		assertEquals("m2", total.getUnits());
		assertEquals(app.getString(R.string.contourNotClosed), total.getValue());
	}

	// J45: settings open with request 7, the units switch the titles and the entry to feet,
	// and the map scale on return shows feet
	@Test
	public void settingsSwitchToFeet() {
		GLExteriorActivity a = startDesigner();
		a.findViewById(R.id.menuBtn).performClick();
		a.findViewById(R.id.adjSettings).performClick();
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(7, next.requestCode);
		Settings s = Robolectric.buildActivity(Settings.class, next.intent).setup().get();
		MyEditTextPreference height = (MyEditTextPreference) s.findPreference("height");
		assertEquals(app.getString(R.string.wall_height), height.getTitle().toString());

		ListPreference units = (ListPreference) s.findPreference("units");
		// what the units list dialog does on a pick (callChangeListener, then setValue)
		if (units.getOnPreferenceChangeListener().onPreferenceChange(units, "feet"))
			units.setValue("feet");
		assertEquals(app.getString(R.string.wall_height_feet), height.getTitle().toString());
		assertEquals(2 / 0.3048f, Float.parseFloat(height.getText()), 0.001);
		// what the height entry dialog does with the value typed in
		if (height.getOnPreferenceChangeListener().onPreferenceChange(height, "10"))
			height.setText("10");
		assertEquals(3.048f, Settings.getHeight(app), 0.001);

		shadowOf(a).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertTrue(((TextView) a.findViewById(R.id.map_scale_text)).getText().toString().endsWith(" ft"));
	}

	// rules of the units: metres and feet both ways, feet and inches, the designer's scale and
	// the summary in feet, and an entry that is no number leaves the stored value
	@Test
	public void unitConversions() {
		assertEquals(1f, Settings.convertToFeet(0.3048f), 0.0001);
		assertEquals(3.048f, Settings.convertToMeters(10f), 0.0001);
		assertEquals("6' 6\"", Settings.FeetCalculator(6.5f));
		setUnits("feet");
		assertEquals("ft2", summaryRow(1).getUnits());
		GLExteriorActivity a = startDesigner();
		assertEquals("7.38 ft", ((TextView) a.findViewById(R.id.map_scale_text)).getText().toString());

		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		MyEditTextPreference width = (MyEditTextPreference) s.findPreference("door_width");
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
		h.getAssets().open(url.substring("file:///android_asset/".length())).close();
	}
}
