/*
 * Shows texture items in a grid, each cell holding the item's bitmap and name. The adapter keeps a
 * reference to the vector it was given, so its count and contents follow changes to that vector.
 * getView inflates a cell only when no recycled view is offered, and caches the cell's two child
 * views in a ViewHolder stored as the view's tag.
 */
package com.prisalor.myroom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class TextureGridAdapter extends BaseAdapter 
{
	Vector<TexturesGridItem> _items;
	CanvasActivity _activity;
	
	public TextureGridAdapter(CanvasActivity activity, Vector<TexturesGridItem> items) 
	{
		_activity = activity;
		_items = items;
	}

	@Override
	public int getCount() 
	{
		return _items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
    	final TexturesGridItem item = _items.get(position);
        if (v == null) 
        {
            LayoutInflater vi = LayoutInflater.from(_activity);
            v = vi.inflate(R.layout.texture_grid_item, null);
            ViewHolder holder = new ViewHolder();
            holder.imageView = (ImageView) v.findViewById(R.id.texGridImage);
            holder.textView = (TextView)v.findViewById(R.id.texGridText);
            v.setTag( holder);
        }
        // For a recycled view the holder comes from the tag set when the view was inflated, so
        // every cell view must carry one.
        ViewHolder holder = (ViewHolder)v.getTag();
        holder.textView.setText(item.name);

        // The image and name are set on every bind so a recycled cell never keeps the previous
        // item's content.
        holder.imageView.setImageBitmap(item.image);

        return v;
	}
	
	static class ViewHolder
    {
        public ImageView imageView;
        public TextView textView;
    }
}
