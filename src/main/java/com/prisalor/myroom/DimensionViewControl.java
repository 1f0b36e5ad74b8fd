/*
 * Drives an inline panel of length and angle fields for PlanActivity. Lengths are in meters:
 * setLength shows feet unless the units setting is "meters", and getLength converts back only when
 * the setting is "feet". Angles are plain degrees. An editor action on either field reads both
 * values and reports them together through onDimentionsChanged. The field texts are copied into
 * static strings by SaveContext and restoreContext, and onResume writes those strings back.
 */
package com.prisalor.myroom;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class DimensionViewControl implements TextView.OnEditorActionListener {
	private PlanActivity mPlanActivity;
	View m_view;
	private TextView m_lblLength;
	private TextView m_lblUnits;
	private EditText m_editLength;

	private TextView m_lblAngle;
	private EditText m_editAngle;

	/**
	 * Static, so the last saved texts are shared by all instances and outlive this object. Both
	 * stay null until SaveContext or restoreContext runs.
	 */
	static String m_lengthStr;
	static String m_angleStr;

	public DimensionViewControl(PlanActivity planActivity, View view) {
		mPlanActivity = planActivity;
		m_view = view;
		m_lblLength = (TextView) m_view.findViewById(R.id.length_lbl);
		m_lblUnits = (TextView) m_view.findViewById(R.id.length_units);
		m_editLength = (EditText) m_view.findViewById(R.id.length_edit);
		m_editLength.setFocusableInTouchMode(true);
		m_editLength.setOnEditorActionListener(this);
		// Selecting everything on tap lets a typed value replace the old one at once.
		m_editLength.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_editLength.selectAll();
			}
		});

		m_lblAngle = (TextView) m_view.findViewById(R.id.angle_lbl);
		m_editAngle = (EditText) m_view.findViewById(R.id.angle_edit);
		m_editAngle.setFocusableInTouchMode(true);
		m_editAngle.setOnEditorActionListener(this);
		m_editAngle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_editAngle.selectAll();
			}
		});
	}

	public void setLength(float len) {
		String text;
		if (Settings.getUnits(mPlanActivity).equals("meters")) {
			text = String.format(Locale.US, "%.3f", len);
			m_lblUnits.setText("(m)");
		} else {
			// convert meters to feet: 1 foot = 0.3048 meters
			float feet = len / Settings.METERS_PER_FEET;
			text = String.format(Locale.US, "%.3f", feet);
			m_lblUnits.setText("(ft)");
		}

		m_editLength.setText(text);
	}

	public void setAngle(float degree) {
		String text;
		text = String.format(Locale.US, "%.0f", degree);
		m_editAngle.setText(text);
	}

	public void setVisibility(int visibility) {
		m_view.setVisibility(visibility);
	}

	public int getVisibility() {
		return (m_view.getVisibility());
	}

	/**
	 * Returns 0 when the text is empty or not a number, which a caller cannot tell apart from a
	 * typed zero.
	 */
	public float getLength() {
		float length = 0;
		try {
			String s = m_editLength.getText().toString();
			length = Float.parseFloat(s);
			if (Settings.getUnits(mPlanActivity).equals("feet")) {
				length = length * Settings.METERS_PER_FEET;
			}
		} catch (Exception e) {
			length = 0;
		}
		return length;
	}

	public float getAngle() {
		float angle = 0;
		try {
			String sAngle = m_editAngle.getText().toString();
			// Text that cannot be parsed leaves the angle at 0.
			angle = Float.parseFloat(sAngle);
		} catch (Exception e) {

		}
		return angle;
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		float length = this.getLength();
		float angle = this.getAngle();
		mPlanActivity.onDimentionsChanged(length, angle);
		// Returning false leaves the action unconsumed, so the field's default handling still
		// runs.
		return false;
	}

	public void showEditLength(boolean show, String label) {
		if (show) {
			m_editLength.setVisibility(View.VISIBLE);
			m_lblLength.setVisibility(View.VISIBLE);
			m_lblLength.setText(label);
		} else {
			// INVISIBLE, not GONE, keeps the space reserved so the panel layout does not shift.
			m_editLength.setVisibility(View.INVISIBLE);
			m_lblLength.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same as the other overload but keeps the current label text.
	 */
	public void showEditLength(boolean show) {
		if (show) {
			m_editLength.setVisibility(View.VISIBLE);
			m_lblLength.setVisibility(View.VISIBLE);
		} else {
			m_editLength.setVisibility(View.INVISIBLE);
			m_lblLength.setVisibility(View.INVISIBLE);
		}
	}

	public void showEditAngle(boolean show) {
		if (show) {
			m_editAngle.setVisibility(View.VISIBLE);
			m_lblAngle.setVisibility(View.VISIBLE);
		} else {
			m_editAngle.setVisibility(View.INVISIBLE);
			m_lblAngle.setVisibility(View.INVISIBLE);
		}
	}

	public void SaveContext(Bundle outState) {
		m_lengthStr = m_editLength.getText().toString();
		m_angleStr = m_editAngle.getText().toString();
		outState.putString("m_lengthStr", m_lengthStr);
		outState.putString("m_angleStr", m_angleStr);
	}

	public void restoreContext(Bundle savedInstanceState) {
		m_lengthStr = savedInstanceState.getString("m_lengthStr");
		m_angleStr = savedInstanceState.getString("m_angleStr");
		m_editLength.setText(m_lengthStr);
		m_editAngle.setText(m_angleStr);
	}

	/**
	 * Turns tapping and focus off or on for both fields together; setLength and setAngle still
	 * change their text.
	 */
	public void setEnable(boolean enable) {
		m_editAngle.setClickable(enable);
		m_editAngle.setFocusableInTouchMode(enable);
		m_editAngle.setFocusable(enable);
		m_editLength.setClickable(enable);
		m_editLength.setFocusableInTouchMode(enable);
		m_editLength.setFocusable(enable);
	}

	public void onResume() {
		// Restores the texts from the static copies saved earlier.
		m_editLength.setText(m_lengthStr);
		m_editAngle.setText(m_angleStr);
	}

	public void setLengthLabelName(int resId) {
		m_lblLength.setText(resId);
	}
}
