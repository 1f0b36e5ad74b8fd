/*
 * A texture entry that is either a bundled resource or a downloaded file, with its bitmap loaded
 * on demand and freed explicitly.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.graphics.Bitmap;

import com.prisalor.myroom.util.Utils;

public class TexturesGridItem 
{
    int id;
    int category_id;
    String name;
    String description;
    String url;
    String imagePath;
    int resId;
    Bitmap image;

    public void loadImage(Activity activity)
    {
        // A resource id above 0 wins over imagePath; with neither, image stays null.
        if ( image == null)
        {
            if ( resId > 0)
            {
                image = Utils.getBitmapByResourceID(activity, resId);
            }
            else if ( imagePath != null)
            {
                image = Utils.readBitmap(imagePath);
            }
            Utils.availMem(activity);
        }
    }

    public void recycleImage()
    {
        if ( image != null)
        {
            image.recycle();
        }
        image = null;
    }
}
