/*
 * Shows RoomDetailsModel rows in a list using views built in code. getView creates a row of three
 * TextViews once, stores their holder in the row's tag, and refills those same views whenever the
 * row is recycled.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of ViewSummaryInformation: name | value | units, built in code.
 */
public class RoomDetailsAdapter extends ArrayAdapter<RoomDetailsModel>
{
	private Context m_context;

	public RoomDetailsAdapter(Context context, ArrayList<RoomDetailsModel> items)
	{
		super(context, 0, items);
		m_context = context;
	}

	class ViewHolder
	{
		TextView txtName;
		TextView txtValue;
		TextView txtUnits;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			LinearLayout row = new LinearLayout(m_context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			// 8 dp of padding; at density 2 that is 16 pixels.
			int pad = (int)(8 * m_context.getResources().getDisplayMetrics().density);
			row.setPadding(pad, pad, pad, pad);

			holder = new ViewHolder();
			holder.txtName = new TextView(m_context);
			holder.txtValue = new TextView(m_context);
			holder.txtUnits = new TextView(m_context);
			holder.txtValue.setPadding(pad, 0, pad, 0);
			// Zero width with weight 1 gives the name all spare width, pushing value and units to
			// the right edge.
			row.addView(holder.txtName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			row.addView(holder.txtValue);
			row.addView(holder.txtUnits);
			row.setTag(holder);
			convertView = row;
		}
		else
		{
			// A recycled row was built by the branch above, so its tag holds its ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}

		RoomDetailsModel item = getItem(position);
		holder.txtName.setText(item.getName());
		holder.txtValue.setText(item.getValue());
		holder.txtUnits.setText(item.getUnits());
		return convertView;
	}
}
