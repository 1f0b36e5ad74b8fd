/*
 * Supplies a fixed list of six texture categories, each row showing an image and a caption taken
 * from two parallel arrays at the same position. getItem and getItemId both return the position
 * itself, so callers identify a category by its index in these arrays.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TextureCategoriesAdapter extends BaseAdapter 
{
	private Context mContext;
	/**
	 * Captions are in the same order as mImageIds; the two arrays must stay the same length, since
	 * getCount uses only mImageIds.
	 */
	private int[] mTextArray = {R.string.TexCatWindows, R.string.TextCatWallpapers, R.string.TexCatWalls, R.string.TexCatTiles, 
			R.string.TexCatCarpets, R.string.TexCatPictures };
	private Integer[] mImageIds = {R.drawable.category_windows, R.drawable.category_wallpaper, 
			R.drawable.category_walls, R.drawable.category_tiles, R.drawable.category_carpets, R.drawable.category_pictures};
	
	public TextureCategoriesAdapter(Context context) {
		mContext = context;
	}
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// A new row is inflated on every call; convertView is never reused.
		View rowView = inflater.inflate(R.layout.texture_categories_item, null);
	
		ImageView imageView = (ImageView)rowView.findViewById(R.id.categoryImage);
		TextView textView = (TextView)rowView.findViewById(R.id.categoryText);
		imageView.setImageResource(mImageIds[position]);
		textView.setText(mTextArray[position]);

		return rowView;
	}
	@Override
	public int getCount() {
		return mImageIds.length;
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
}
