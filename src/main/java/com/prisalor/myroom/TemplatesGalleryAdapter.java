/*
 * Lists template items as rows with an icon, a name and a radio button, and keeps at most one row
 * checked. getView fills each row from m_items and m_checkedArray and stores the row position in
 * the radio button's tag. A tap on the row or on its button goes to onClick. onClick reads that
 * tag, makes that position the only checked entry, records it for getSelectedPos and asks the list
 * to redraw so the buttons match the array.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class TemplatesGalleryAdapter extends BaseAdapter implements View.OnClickListener 
{
	private TemplatesGallery.TemplateItem[] m_items;
	private Context m_context;
	/**
	 * One flag per item, sized to the item array in the constructor; onClick leaves at most one of
	 * them true.
	 */
	private boolean[] m_checkedArray;
	/**
	 * Stays -1 until the first click, so callers can tell that nothing has been chosen yet.
	 */
	private int m_selectedPos = -1;
	public TemplatesGalleryAdapter(Context context, TemplatesGallery.TemplateItem[] items)
	{
		m_items  = items;	
		m_context = context;
		m_checkedArray = new boolean[m_items.length];
	}
	public int getCount() 
	{
		return m_items.length;
	}

	public Object getItem(int position) 
	{
		return m_items[position];
	}

	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;
		if (rowView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(m_context);
			rowView = inflater.inflate(R.layout.template_gallery_item, null);
		
			ViewHolder holder = new ViewHolder();
			holder.imageView = (ImageView)rowView.findViewById(R.id.templateImage);
			holder.textView = (TextView)rowView.findViewById(R.id.templateText);
			holder.radioBtn = (RadioButton)rowView.findViewById(R.id.radioBtn);
			rowView.setTag(holder);
			// The row and its radio button both use this adapter as their listener, so a tap on
			// either one selects the row.
			rowView.setOnClickListener(this);
			holder.radioBtn.setOnClickListener(this);
		}
		TemplatesGallery.TemplateItem item = m_items[position];
		
		//fill data
		ViewHolder holder = (ViewHolder)rowView.getTag();
		holder.imageView.setImageResource(item.m_iconId);
		holder.textView.setText(item.m_templateName);
		holder.radioBtn.setChecked(m_checkedArray[position]);
		// The position is written on every bind, not only on inflation, because a recycled row may
		// now show a different item; onClick reads the selected position from this tag.
		holder.radioBtn.setTag(position);
		
		
		return rowView;
	}
	
	class ViewHolder
	{
		ImageView imageView;
		TextView textView;
		RadioButton radioBtn;
	}
	
	public int getSelectedPos()
	{
		return m_selectedPos;
	}

	public void onClick(View v) 
	{
		// Clearing every flag first makes the new selection exclusive.
		for(int i = 0; i < m_checkedArray.length; i++)
		{
			m_checkedArray[i]= false;
		}
		RadioButton radioBtn = null;
		
		if(v instanceof RadioButton)
		{
			radioBtn = (RadioButton)v;
		}
		else
		{
			// A row click passes the row view itself, so the button is looked up inside it to
			// reach the position tag.
			radioBtn =  (RadioButton)v.findViewById(R.id.radioBtn);
		}
		
		m_selectedPos = (Integer)radioBtn.getTag();
		m_checkedArray[m_selectedPos] = true;
		// Triggers a redraw so getView resets each visible button from m_checkedArray.
		notifyDataSetChanged();
	}
}
