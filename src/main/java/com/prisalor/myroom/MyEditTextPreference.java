/*
 * Edits a length setting that is always stored in meters, but shown and typed in feet when the
 * units setting is "feet". getText converts the stored value for display, and onPreferenceChange
 * converts the typed value back and persists it itself.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

public class MyEditTextPreference extends EditTextPreference implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "MyRoom";
    float m_val;
    Context ctx;
    
	public MyEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		setOnPreferenceChangeListener(this);	
		
	}
	
	@Override
	public String getText() {
		String text = getPersistedString(null);
		m_val = Float.parseFloat(text);
		// With any other unit the persisted meter text is returned unchanged.
		if (Settings.getUnits(ctx).equals("feet"))
		{
			float val = Settings.convertToFeet(m_val);
			text = Float.toString(val);
		}
		return  text;
	}
	
	@Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			String str = newValue.toString();
			m_val = Float.parseFloat(str);
			if (Settings.getUnits(ctx).equals("feet"))
				m_val = Settings.convertToMeters(m_val);
			// For example, typing 10 with units in feet stores the string form of
			// convertToMeters(10), not "10".
			str = Float.toString( m_val );    
			persistString(str);
		} 
		catch(NumberFormatException nfe) {
			Log.d(TAG, "onPreferenceChange: NumberFormatException");
        }
		// False tells the framework not to store newValue itself, since the converted value was
		// already persisted above; after a bad number nothing is stored.
		return false;
	}	
	
}
