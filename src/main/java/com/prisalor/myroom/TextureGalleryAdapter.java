/*
 * Backs an image gallery that shows one texture category at a time. setGallery picks a pair of
 * parallel arrays by category index, one of image drawables and one of description strings, and
 * sets the item count. getView then shows the image at each position in a fixed-size ImageView,
 * and getImageId and getDescId let callers look up the resources for a chosen position. Until
 * setGallery is called, getCount returns 0 and both lookups return -1.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.prisalor.myroom.Viewer3D.MyApplication;

public class TextureGalleryAdapter extends BaseAdapter 
{
    /**
     * Background resource for each item, read in the constructor from the styled attributes; it is
     * 0 when the attribute is not set.
     */
    int mGalleryItemBackground;
    Context mContext;

    /**
     * Item count for the current category, set by setGallery; it is 0 before the first call.
     */
    private int N;
    /**
     * Drawable array of the category chosen by setGallery; it is null before the first call.
     */
    int[] mImageIds;
    /**
     * Description array matching mImageIds position for position; it is null before setGallery.
     */
    int[] mImageDesc;
    static final String TAG = "MyRoom";
    
    /**
     * Each category pairs an id array with a description array of the same length and order,
     * because one position indexes both. The counts are windows 6, wallpaper 9, walls 10, tiles
     * 10, carpets 4 and pictures 9.
     */
    int[] windowsId = {R.drawable.sample_window_1, R.drawable.sample_window_2, R.drawable.sample_window_3,
    				   R.drawable.sample_window_4, R.drawable.sample_window_5, R.drawable.sample_window_6};
    int[] windowsDesc = {R.string.sample_window_1, R.string.sample_window_2, R.string.sample_window_3,
    				   R.string.sample_window_4, R.string.sample_window_5, R.string.sample_window_6};
    
    int[] wallpaperId = {R.drawable.sample_wallpaper_1, R.drawable.sample_wallpaper_2, R.drawable.sample_wallpaper_3,
    					R.drawable.sample_wallpaper_4, R.drawable.forest_animals, R.drawable.pattern1_red,
    					R.drawable.pattern1_blue, R.drawable.pattern1_grey, R.drawable.leaf};
    int[] wallpaperDesc = {R.string.sample_wallpaper_1, R.string.sample_wallpaper_2, R.string.sample_wallpaper_3,
    		 R.string.sample_wallpaper_4, R.string.forest_animals, R.string.pattern1_red,
    		 R.string.pattern1_blue, R.string.pattern1_grey, R.string.leaf};

    int[] 	wallId = {R.drawable.sample_wall_1, R.drawable.sample_wall_2, R.drawable.sample_wall_3, R.drawable.sample_wall_4,R.drawable.red_bricks,
			R.drawable.tile_bottle_green, R.drawable.ivory_rectangles, R.drawable.darksatain_rectangles, R.drawable.garage_door_white, R.drawable.garage_door_white_with_window};
    int[] 	wallDesc = {R.string.sample_wall_1, R.string.sample_wall_2, R.string.sample_wall_3, R.string.sample_wall_4, R.string.red_bricks,
				R.string.tile_bottle_green, R.string.ivory_rectangles, R.string.darkstain_rectangles, R.string.garage_door_white, R.string.garage_door_white_with_window};

    int[] 	tilesId = {R.drawable.sample_floor_1, R.drawable.sample_floor_2, R.drawable.sample_floor_3, 
			R.drawable.sample_floor_4, R.drawable.sample_floor_5, R.drawable.grey_square, R.drawable.stone_vratza, R.drawable.light_wood_parket, 
			R.drawable.blue_tiles, R.drawable.small_tiles_sea_blue};
    int[] tilesDesc = {R.string.sample_floor_1, R.string.sample_floor_2, R.string.sample_floor_3, 
    				   R.string.sample_floor_4, R.string.sample_floor_5, R.string.grey_square, R.string.stone_vratza, R.string.light_wood_parket, 
    				   R.string.blue_tiles, R.string.small_tiles_sea_blue};
    int[] carpetsId = {R.drawable.sample_carpet_1, R.drawable.sample_carpet_2, R.drawable.sample_carpet_3, R.drawable.office_carpet_blue};
    int[] carpetsDesc = {R.string.sample_carpet_1, R.string.sample_carpet_2, R.string.sample_carpet_3, R.string.office_carpet_blue};
    
    int[] picturesId = {R.drawable.black_frame, R.drawable.sample_picture_1, R.drawable.sample_picture_2, 
				R.drawable.aivazovsky, R.drawable.aivasovsky_ships, R.drawable.dali_clocks, R.drawable.monalisa, R.drawable.picasso_three_musicians, 
			    R.drawable.codart};
    
    int[] picturesDesc = {R.string.black_frame, R.string.sample_picture_1, R.string.sample_picture_2, 
    					  R.string.aivazovsky, R.string.aivasovsky_ships, R.string.dali_clocks, R.string.monalisa,	
    					  R.string.picasso_three_musicians, R.string.codart};

    public TextureGalleryAdapter(Context context) 
    {
    	mContext = context;

        TypedArray attr = context.obtainStyledAttributes(R.styleable.HelloGallery);
        // Reads index 0 of the obtained attribute array and falls back to 0.
        mGalleryItemBackground = attr.getResourceId(0, 0);
        // The TypedArray is recycled once the value has been read, as the platform requires.
        attr.recycle();
    }


	public int getCount() 
	{
		return N;
	}

	public Object getItem(int position) 
	{
		return position;
	}

	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
        ImageView i;
		if (convertView == null)
		{
            i = new ImageView(mContext);
            // Only newly created views get the fixed 150 by 100 pixel size and background;
            // recycled views already carry them.
            Gallery.LayoutParams lp = new Gallery.LayoutParams(150, 100);
            i.setLayoutParams(lp);
            i.setBackgroundResource(mGalleryItemBackground);
        }
        else
        {
            i = (ImageView)convertView;
        }    
        try
        {
        	// Decoding a large drawable can run out of memory. The catch shows the application's
        	// default bitmap instead, so the gallery still gets a view.
        	i.setImageResource(mImageIds[position]);
        }
        catch(OutOfMemoryError e) //fall back to the default bitmap
        {
    		MyApplication app = MyApplication.getInstance();
    		i.setImageBitmap(app.getDefaultBitmap(mContext));
        }
        
        return i;
	}

	/**
	 * Shows category iGallery, in the order of the arrays above: windows, wallpaper, walls, tiles,
	 * carpets, pictures.
	 */
	public void setGallery(int iGallery)
	{
		// The index selects the category; a value outside 0 to 5 throws
		// ArrayIndexOutOfBoundsException. For example, setGallery(4) selects carpets, so N becomes
		// 4.
		mImageIds = new int[][] {windowsId, wallpaperId, wallId, tilesId, carpetsId, picturesId}[iGallery];
		mImageDesc = new int[][] {windowsDesc, wallpaperDesc, wallDesc, tilesDesc, carpetsDesc, picturesDesc}[iGallery];
		// The count comes from the image array alone, so the description array must have the same
		// length for getDescId to work at every position.
		N = mImageIds.length;
	}
	
	public int getImageId(int position) 
	{
		// Returns -1 when no category has been chosen; otherwise position must be below getCount.
		if(mImageIds != null)
			return mImageIds[position];
		
		return -1;
	}
	
	public int getDescId(int position)
	{
		// Also returns -1 before setGallery, using the same position rule as getImageId.
		if(mImageDesc != null)
			return mImageDesc[position];
		
		return -1;
	}

}
