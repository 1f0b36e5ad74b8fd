/*
 * Feeds a grid with one item per ExternalObject, showing its large icon bitmap and its object
 * name.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class ExternObjGridAdapter extends BaseAdapter
{
    Activity _activity;
    /**
     * The list is kept, not copied, so the count and items follow the Vector the caller passed.
     */
    Vector<ExternalObject> m_objects;
    

    public ExternObjGridAdapter(Activity activity, Vector<ExternalObject> objects) 
    {
    	_activity = activity;
    	m_objects = objects;
    }
    
    @Override
    public int getCount() 
    {
        return m_objects.size();
    }
    
    @Override
    public Object getItem(int position) 
    {
        return m_objects.get(position);
    }
 
    @Override
    public long getItemId(int position) 
    {
        // The id is simply the position.
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View v = convertView;

        // Inflates a new item view only when none is recycled; recycled views are reused, and
        // their image and text are overwritten below.
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            v = LayoutInflater.from(_activity).inflate(R.layout.extern_obj_grid_item, null);
        }
        
        ImageView imageView = (ImageView) v.findViewById(R.id.itemImage);
        TextView textView = (TextView) v.findViewById(R.id.itemText);
        
        ExternalObject o = m_objects.get(position);

        imageView.setImageBitmap(o.largeIcon());
        textView.setText(o.objName());


        return v;
       
    }

}
