/*
 * Wraps a half-transparent dialog with length and angle fields for a PlanView. Callers fill the
 * fields with setLength and setAngle and then call show. On OK both texts are parsed and passed to
 * the plan view's onDimensionsChanged, while Cancel only lets the dialog close.
 */
package com.prisalor.myroom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.Locale;

public class DimensionDlg implements DialogInterface.OnClickListener {

	AlertDialog.Builder builder;
	PlanView mPlanView;
	AlertDialog dlg;
	EditText editAngle;
	EditText editLength;

	public DimensionDlg(PlanView planView) {
		mPlanView = planView;

		builder = new AlertDialog.Builder(planView.m_context);
		LayoutInflater factory = LayoutInflater.from(planView.m_context);
		View view = factory.inflate(R.layout.dimension_dlg, null);
		builder.setView(view);
		builder.setMessage(R.string.enter_length_of_line_and_angle);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.OK, this);
		builder.setNegativeButton(R.string.Cancel, this);

		dlg = builder.create();

		// make transparent
		// This action must call after "dlg.create();"
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		// Alpha 0.5 keeps the plan underneath visible through the dialog.
		lp.alpha = 0.5f;
		dlg.getWindow().setAttributes(lp);

		editLength = (EditText) view.findViewById(R.id.length_edit);
		editAngle = (EditText) view.findViewById(R.id.angle_edit);
	}

	public void show() {
		dlg.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			String sLength = editLength.getText().toString();
			String sAngle = editAngle.getText().toString();
			// Both fields must parse as floats. Empty or non-numeric text leaves the plan as it
			// is.
			try {
				float length = new Float(sLength);
				float angle = new Float(sAngle);

				mPlanView.onDimensionsChanged(length, angle);
			} catch (NumberFormatException e) {
			}
		}
	}

	public void setLength(float length) {
		String text;
		// Locale.US keeps a dot as decimal separator so the text parses back as a float, e.g. 2.5
		// shows as "2.500".
		text = String.format(Locale.US, "%.3f", length);
		editLength.setText(text);

	}

	public void setAngle(float angle) {
		String text;
		// Rounded to whole degrees, e.g. 44.6 shows as "45".
		text = String.format(Locale.US, "%.0f", angle);
		editAngle.setText(text);
	}
}
