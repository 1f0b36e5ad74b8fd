/*
 * Builds a dialog of colour swatches in code. The constructor fixes the sixteen colours, and
 * onCreate lays them out four to a row. Each swatch's click handler passes its colour to the
 * listener and then dismisses the dialog.
 */
package com.prisalor.myroom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Picks the graffiti paint colour from a grid of swatches, the first one being the current colour.
 * A tap on a swatch reports its colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog
{
	/**
	 * Receives the chosen colour from a swatch click, once per opening, since the dialog closes
	 * right after.
	 */
	public interface OnColorChangedListener
	{
		void colorChanged(int color);
	}

	private static final int COLUMNS = 4;

	private OnColorChangedListener m_listener;
	private int[] m_colors;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor)
	{
		super(context);
		m_listener = listener;
		// Sixteen entries fill exactly four rows of COLUMNS; the initial colour comes first and
		// may repeat one of the fixed ones.
		m_colors = new int[] {
				initialColor, Color.BLACK, Color.DKGRAY, Color.GRAY,
				Color.WHITE, Color.RED, 0xFFFF8000, Color.YELLOW,
				Color.GREEN, 0xFF008000, Color.CYAN, Color.BLUE,
				0xFF000080, Color.MAGENTA, 0xFF800080, 0xFF804000 };
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.pickPaintColor);

		// Swatches are 48 density-independent pixels square; at density 2 that is 96 pixels with a
		// 12-pixel margin.
		int size = (int)(48 * getContext().getResources().getDisplayMetrics().density);
		int margin = size / 8;
		LinearLayout grid = new LinearLayout(getContext());
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setPadding(margin, margin, margin, margin);
		LinearLayout row = null;
		for (int i = 0; i < m_colors.length; i++)
		{
			// A new row starts at indices 0, 4, 8 and 12, so row is set before the first swatch is
			// added to it.
			if (i % COLUMNS == 0)
			{
				row = new LinearLayout(getContext());
				grid.addView(row);
			}
			// Copied into a final local so each click handler reports its own swatch's colour.
			final int color = m_colors[i];
			View swatch = new View(getContext());
			// The grey outline keeps a white swatch visible on a white dialog.
			GradientDrawable background = new GradientDrawable();
			background.setColor(color);
			background.setStroke(2, Color.GRAY);
			swatch.setBackground(background);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					m_listener.colorChanged(color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			row.addView(swatch, lp);
		}
		setContentView(grid);
	}
}
