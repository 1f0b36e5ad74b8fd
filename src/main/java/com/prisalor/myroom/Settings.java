/*
 * Preference screen for wall and door sizes, units and a tutorial counter, plus static getters
 * that other code uses to read those values. The EditTextPreference values are stored as strings.
 * Each getter therefore parses a float and falls back to a built-in default when the key is
 * missing or the text is not a number. Changing the units list only swaps the four size titles
 * between the metric and feet wordings; stored numbers are not converted here.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Activity that displays the options in settings.xml and saves them to
 * SharedPreferences.
 */
public class Settings extends PreferenceActivity
{
	private static final String OPT_THICKNESS = "thickness";
	private static final String OPT_WALL_HEIGHT = "height";
	private static final String OPT_DOOR_WIDTH = "door_width";
	private static final String OPT_DOOR_HEIGHT = "door_height";
	private static final String OPT_UNITS = "units";
	private static final String TUTORIAL_WARN = "warns";

	public static final float INCHES_PER_FOOT = 12.0f;
	private static final float FEET_PER_METER = 3.28084f;
	/**
	 * Feet-to-meter factor, used in both directions by the converters below.
	 */
	public static final float METERS_PER_FEET = 0.3048f;

	private EditTextPreference m_wallHeightPref;
	private EditTextPreference m_thickPref;
	private EditTextPreference m_doorWidthPref;
	private EditTextPreference m_doorHeightPref;
	private ListPreference m_unitsPref;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		m_wallHeightPref = (EditTextPreference) findPreference(OPT_WALL_HEIGHT);
		m_thickPref = (EditTextPreference) findPreference(OPT_THICKNESS);
		m_doorWidthPref = (EditTextPreference) findPreference(OPT_DOOR_WIDTH);
		m_doorHeightPref = (EditTextPreference) findPreference(OPT_DOOR_HEIGHT);
		m_unitsPref = (ListPreference) findPreference(OPT_UNITS);
		String units = getUnits(this);
		updateTitles(units);
		// newValue is used instead of getUnits because this listener runs before the new choice is
		// saved. Returning true lets the choice be saved.
		m_unitsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String units = newValue.toString();
				updateTitles(units);
				return true;
			}
		});
	}

	private void updateTitles(String units)
	{
		// Any value other than "meters" gets the feet titles.
		if ( units.equals("meters") )
		{
			m_wallHeightPref.setTitle(R.string.wall_height);
			m_thickPref.setTitle(R.string.wall_thickness);
			m_doorWidthPref.setTitle(R.string.door_width);
			m_doorHeightPref.setTitle(R.string.door_height);
		}
		else
		{
			m_wallHeightPref.setTitle(R.string.wall_height_feet);
			m_thickPref.setTitle(R.string.wall_thickness_feet);
			m_doorWidthPref.setTitle(R.string.door_width_feet);
			m_doorHeightPref.setTitle(R.string.door_height_feet);
		}
	}

	public static float getHeight(Context context)
	{
		float height = 2.0f;
		try
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String heightString = pref.getString(OPT_WALL_HEIGHT, "2");
			// Text such as "abc" throws NumberFormatException, and the method then returns 2.0.
			height = Float.parseFloat(heightString);
		} catch (Exception e) { }
		return height;
	}
	
	
	/**
	 * Returns the stored count and synchronously saves count + 1. The first call returns 1 and
	 * stores 2; the next call returns 2.
	 */
	public static int getTutorialWarns(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int val = pref.getInt(TUTORIAL_WARN, 1);
		pref.edit().putInt(TUTORIAL_WARN, val + 1).commit();
		return val;
	}

	public static float getThickness(Context context)
	{
		float thickness = 0.2f;
		try
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String thicknessString = pref.getString(OPT_THICKNESS, "0.2");
			thickness = Float.parseFloat(thicknessString);
		} catch (Exception e) { }
		return thickness;
	}

	public static float getDoorWidth(Context context)
	{
		float width = 1.0f;
		try
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String widthString = pref.getString(OPT_DOOR_WIDTH, "1.0");
			width = Float.parseFloat(widthString);
		} catch (Exception e) { }
		return width;
	}

	public static float getDoorHeight(Context context)
	{
		float height = 1.9f;
		try
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String heightString = pref.getString(OPT_DOOR_HEIGHT, "1.9");
			height = Float.parseFloat(heightString);
		} catch (Exception e) { }
		return height;
	}

	public static String getUnits(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(OPT_UNITS, "meters");
	}

	public static float convertToFeet(float valInMeters)
	{
		
		// Example: 3 m / 0.3048 gives about 9.84 ft.
		return valInMeters / METERS_PER_FEET;
	}
	
	public static float convertToMeters(float valInFeet)
	{
		return valInFeet * METERS_PER_FEET;
	}

	/**
	 * Splits a value in feet into whole feet and inches, truncating both. For example, 5.99 gives
	 * 5 feet and 0.99 × 12 = 11.88 inches, so the result is "5' 11\"". Because inches are
	 * truncated and never rounded up, the output never shows 12 inches.
	 */
	public static String FeetCalculator(float feetIn)
	{
		int feet = (int) feetIn;
		float feetLeft = feetIn - feet;
		int inches = (int) ( feetLeft * INCHES_PER_FOOT );
		return String.format("%d' %d\"", feet, inches);
	}
}
