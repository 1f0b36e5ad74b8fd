/*
 * Shows the room outline full screen using ContourView. A row of two labels at the bottom centre
 * lies over it and gives the area and perimeter computed by the shared application object.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisalor.myroom.Viewer3D.MyApplication;

public class ContourActivity extends Activity {

	TextView mAreaView;
	TextView mPerimeterView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(new ContourView(this));

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL);
		LinearLayout infoPanel = new LinearLayout(this);
		infoPanel.setLayoutParams(lp);
		// addContentView stacks the panel above the contour view set just before; it does not
		// replace that view.
		this.addContentView(infoPanel, lp);

		mAreaView = new TextView(this);
		mAreaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20); 
		infoPanel.addView(mAreaView);

		mPerimeterView = new TextView(this);
		// 50 pixels of left padding separate the perimeter label from the area label.
		mPerimeterView.setPadding(50, 0, 0, 0);
		mPerimeterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20); 
		infoPanel.addView(mPerimeterView);

		MyApplication myApp = MyApplication.getInstance();
		float area = myApp.calcAreaBrutto(this);
		float perimeter = myApp.calcPerimeter(this);
		showInfo(area, perimeter);
	}

	/**
	 * @param area
	 *            - area of figure (meters square)
	 * @param perimeter
	 *            - length of contour (meters);
	 */
	private void showInfo(float area, float perimeter) {
		// Default-locale formatting with two decimals, e.g. an area of 12.346 shows as "Area:
		// 12.35 (m2)".
		String text = String.format("Area: %.2f (m2)", area);
		mAreaView.setText(text);
		text = String.format("Perimeter: %.2f (m)", perimeter);
		mPerimeterView.setText(text);
	}
}
