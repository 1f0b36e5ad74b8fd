/*
 * Inflates a minus button, a plus button and a scale label into the given layout. Both buttons
 * share the one listener supplied by the caller, which must tell them apart itself. showScale
 * prints a value with two decimals and a unit suffix chosen by the units setting.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GridScaleControl {

	Context m_context;
	ImageButton m_minusBtn;
	ImageButton m_plusBtn;
	TextView m_textView;

	public GridScaleControl(Context ctx, LinearLayout owner,  View.OnClickListener clickListener) {
		m_context = ctx;
		// inflate layout
		LayoutInflater factory = LayoutInflater.from(owner.getContext());
		View scaleGridView = factory.inflate(R.layout.grid_scale_control, null);
		m_minusBtn = (ImageButton) scaleGridView.findViewById(R.id.btn_minus);
		m_plusBtn = (ImageButton) scaleGridView.findViewById(R.id.btn_plus);

		// add view to control
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		m_textView = (TextView) scaleGridView.findViewById(R.id.scale_txt);
		owner.addView(scaleGridView, lp);
		m_minusBtn.setOnClickListener(clickListener);
		m_plusBtn.setOnClickListener(clickListener);
		// Starts at 1, e.g. "1.00 (m)" with meters selected.
		showScale(1f);
	}

	public void showScale(float scale) {
		String text;
		if (Settings.getUnits(m_context).equals("meters")) {
			// Uses default-locale formatting, so the decimal separator can be a comma.
			text = String.format("%.2f (m)", scale);
		} else {
			text = String.format("%.2f (ft)", scale);
		}
		m_textView.setText(text);

	}

}
