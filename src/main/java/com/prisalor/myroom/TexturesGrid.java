/*
 * Shows one texture category as a grid in a dialog and hands the picked texture to the
 * CanvasActivity. Entries come from the bundled drawables listed below and, when the device is
 * online, from a JSON list of remote textures whose image files are downloaded into the
 * application folder; both are stored per category in the shared TextureGridData cache. On a cache
 * miss a worker thread fills the cache behind a progress dialog, then messages m_handler, which
 * loads the bitmaps, fills the grid and shows the dialog; on a hit the message is sent at once. A
 * click stores the item and dismisses, and the dismiss listener frees the category's bitmaps
 * before reporting the item.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.util.Utils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TexturesGrid implements AdapterView.OnItemClickListener
{
    /**
     * Dialog titles, indexed by category; the rows of arrIds and arrDesc follow the same order, so
     * a category must be 0 to 5 or setTitle throws.
     */
    int[] mTextArray =
    {
        R.string.TexCatWindows,
        R.string.TextCatWallpapers,
        R.string.TexCatWalls,
        R.string.TexCatTiles,
        R.string.TexCatCarpets,
        R.string.TexCatPictures
    };
    /**
     * Drawables and names pair by index: populateResTextures reads the description array at every
     * index of the drawable array, so each pair must keep the same length and order.
     */
    int windowsId [] =
    {
        R.drawable.sample_window_1,
        R.drawable.sample_window_2,
        R.drawable.sample_window_3,
        R.drawable.sample_window_4,
        R.drawable.sample_window_5,
        R.drawable.sample_window_6
    };
    int windowsDesc [] =
    {
        R.string.sample_window_1,
        R.string.sample_window_2,
        R.string.sample_window_3,
        R.string.sample_window_4,
        R.string.sample_window_5,
        R.string.sample_window_6
    };
    int wallpaperId [] =
    {
        R.drawable.sample_wallpaper_1,
        R.drawable.sample_wallpaper_2,
        R.drawable.sample_wallpaper_3,
        R.drawable.sample_wallpaper_4,
        R.drawable.forest_animals,
        R.drawable.pattern1_red,
        R.drawable.pattern1_blue,
        R.drawable.pattern1_grey,
        R.drawable.leaf,
        R.drawable.pattern_brown
    };
    int wallpaperDesc [] =
    {
        R.string.sample_wallpaper_1,
        R.string.sample_wallpaper_2,
        R.string.sample_wallpaper_3,
        R.string.sample_wallpaper_4,
        R.string.forest_animals,
        R.string.pattern1_red,
        R.string.pattern1_blue,
        R.string.pattern1_grey,
        R.string.leaf,
        R.string.pattern_brown
     };
    int wallId [] =
    {
        R.drawable.sample_wall_1,
        R.drawable.sample_wall_2,
        R.drawable.sample_wall_3,
        R.drawable.sample_wall_4,
        R.drawable.red_bricks,
        R.drawable.tile_bottle_green,
        R.drawable.ivory_rectangles,
        R.drawable.darksatain_rectangles,
        R.drawable.garage_door_white,
        R.drawable.garage_door_white_with_window
     };
    int wallDesc [] =
    {
        R.string.sample_wall_1,
        R.string.sample_wall_2,
        R.string.sample_wall_3,
        R.string.sample_wall_4,
        R.string.red_bricks,
        R.string.tile_bottle_green,
        R.string.ivory_rectangles,
        R.string.darkstain_rectangles,
        R.string.garage_door_white,
        R.string.garage_door_white_with_window
     };
    int tilesId [] =
    {
        R.drawable.sample_floor_1,
        R.drawable.sample_floor_2,
        R.drawable.sample_floor_3,
        R.drawable.sample_floor_4,
        R.drawable.sample_floor_5,
        R.drawable.grey_square,
        R.drawable.stone_vratza,
        R.drawable.light_wood_parket,
        R.drawable.blue_tiles,
        R.drawable.small_tiles_sea_blue
     };
    
    int tilesDesc [] =
    {
        R.string.sample_floor_1,
        R.string.sample_floor_2,
        R.string.sample_floor_3,
        R.string.sample_floor_4,
        R.string.sample_floor_5,
        R.string.grey_square,
        R.string.stone_vratza,
        R.string.light_wood_parket,
        R.string.blue_tiles,
        R.string.small_tiles_sea_blue
     };
    int carpetsId [] =
    {
        R.drawable.sample_carpet_1,
        R.drawable.sample_carpet_2,
        R.drawable.sample_carpet_3,
        R.drawable.office_carpet_blue
    };
    int carpetsDesc [] =
    {
        R.string.sample_carpet_1,
        R.string.sample_carpet_2,
        R.string.sample_carpet_3,
        R.string.office_carpet_blue
    };
    int picturesId [] =
    {
        R.drawable.black_frame,
        R.drawable.sample_picture_1,
        R.drawable.sample_picture_2,
        R.drawable.aivazovsky,
        R.drawable.aivasovsky_ships,
        R.drawable.dali_clocks,
        R.drawable.monalisa,
        R.drawable.picasso_three_musicians,
        R.drawable.codart
    };
    int picturesDesc [] =
    {
        R.string.black_frame,
        R.string.sample_picture_1,
        R.string.sample_picture_2,
        R.string.aivazovsky,
        R.string.aivasovsky_ships,
        R.string.dali_clocks,
        R.string.monalisa,
        R.string.picasso_three_musicians,
        R.string.codart
    };
    /**
     * Row k holds the drawables of category k; arrDesc has the names in matching rows.
     */
    int arrIds[][] =
    {
        windowsId,
        wallpaperId,
        wallId,
        tilesId,
        carpetsId,
        picturesId
    };
    int arrDesc[][] =
    {
        windowsDesc,
        wallpaperDesc,
        wallDesc,
        tilesDesc,
        carpetsDesc,
        picturesDesc
    };
    
	private GridView m_gridView;
    private static final String TAG = "MyRoom";
    
    CanvasActivity m_activity;
    private TextureGridAdapter m_adapter;
    Dialog m_dlg;
    MyApplication myApp = MyApplication.getInstance();
    /**
     * The category this grid shows; set by the constructor and read by the worker thread, the
     * handler and the dismiss listener.
     */
    int m_category = -1;
    /**
     * Set on a click and read on dismiss; it stays null when the dialog is closed without a pick,
     * so nothing is reported.
     */
    private TexturesGridItem m_selectedItem;
    /**
     * Shared across grids: a category filled once is reused by later grids without fetching again.
     */
    private TextureGridData m_data = TextureGridData.getInstance();
    /**
     * Only created on a cache miss, so the handler checks for null before dismissing it.
     */
    ProgressDialog m_progressDialog;

    @SuppressWarnings("deprecation")
	public TexturesGrid( CanvasActivity activity, int iCategory)
    {
        m_activity = activity;

        m_category = iCategory;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.textures_grid, null);
        m_dlg = new Dialog(activity); 
        m_dlg.setContentView(layout); 
        m_dlg.setTitle(mTextArray[iCategory]);
        // Bitmaps are recycled before the item is reported, so the item passed on no longer holds
        // its bitmap; its resId or imagePath is still there to reload it.
        m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                recycleImages(m_category);
                if (m_selectedItem != null)
                {
                    m_activity.onSelectTexturePattern(m_selectedItem);
                }
            }
        });
        
        m_gridView = (GridView) layout.findViewById(R.id.textures_gridview);
        
        m_gridView.setOnItemClickListener(this);
        // On a hit the message is queued, so the grid is filled on a later turn of the handler's
        // looper rather than inside this constructor.
        if (m_data.contains(iCategory))
        {
            m_handler.sendEmptyMessage(0);
        }
        else
        {
            m_progressDialog = ProgressDialog.show(m_activity, "", m_activity.getString(R.string.FetchTextures));
            // Resource names and the network download run off the calling thread; both finish
            // filling the cache before the message is sent.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    populateResTextures(m_activity);
                    addRemoteTextures(m_activity);
                    m_handler.sendEmptyMessage(0);
                }
            }).start();
        }
        
    }
    
    /**
     * An OutOfMemoryError stops the loop: items before it keep their bitmaps, the rest keep a null
     * image, a toast is shown and the grid is still filled.
     */
    private void loadImages( Vector<TexturesGridItem> textureItems)
    {
        try
        {
            for (TexturesGridItem item : textureItems)
            {
                item.loadImage(m_activity);
            }
        }
        catch (OutOfMemoryError err)
        {
            Log.d(TAG, "TextureGrid.LoadImages OutOfMemory");
            Utils.showToast(m_activity, R.string.NotEnoughMemory);
        }
    }

    /**
     * Frees every bitmap of the category but keeps the items in the cache, so a later grid reloads
     * them in loadImages.
     */
    protected void recycleImages(int category)
    {
        Vector<TexturesGridItem> textureItems = m_data.get(category);
        for (TexturesGridItem item : textureItems)
        {
            item.recycleImage();
        }
        
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the grid; message 0 from either path means the cache should now hold the
     * category. Any other code, or a category still missing from the cache, ends with a failure
     * toast and no dialog.
     */
    private Handler m_handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                if (m_progressDialog != null && m_progressDialog.isShowing())
                {
                    m_progressDialog.dismiss();
                }
                if ( m_data.contains(m_category))
                {
                    Vector<TexturesGridItem> textureItems = m_data.get(m_category);
                    loadImages( textureItems);

                    m_adapter = new TextureGridAdapter( m_activity, textureItems);
                    m_gridView.setAdapter(m_adapter);
                    m_dlg.show();
                }
                else
                    Toast.makeText(m_activity, "Fecthing failed", Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(m_activity, "Fecthing failed", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Adds one entry per bundled drawable; id -1 marks it as local and resId makes loadImage read
     * the resource.
     */
    private void populateResTextures( Activity context)
    {
        int[] drawableId = arrIds[m_category];
        int[] descId = arrDesc[m_category];
        int len = drawableId.length;
        for ( int i=0; i<len; ++i)
        {
            TexturesGridItem item = new TexturesGridItem();
            item.id = -1; // no remote id
            item.description = null;
            item.url = null;
            item.name = m_activity.getResources().getString(descId[i]);
            item.category_id = m_category;
            
            item.resId = drawableId[i];        
            m_data.addTextureByCategory(m_category, item);
        }
    }

    /**
     * Remote textures are only added when the device is connected and getRemoteTextures reports
     * success after filling sb; otherwise the category holds only the bundled entries.
     */
    private void addRemoteTextures( Activity context)
    {
        //get json from web    
        StringBuilder sb = new StringBuilder();
        if ( myApp.isConnected(context))
        {
            if (myApp.getRemoteTextures(context, m_category, sb))
            {
                String json = sb.toString();
                ParseRemoteTextures( json);
            }
        }
    }

    /**
     * Expects a JSON array of objects with id, name, description and url. Each image is downloaded
     * during parsing, on the worker thread, and stored under the last segment of its URL, e.g.
     * "tex/red/brick.jpg" gives "brick.jpg"; a URL without a slash is used whole, and two URLs
     * with the same last segment share one file. Since resId stays 0, loadImage reads imagePath. A
     * JSONException at any entry ends parsing; entries already added stay in the cache.
     */
    private void ParseRemoteTextures(String json)
    {
        try
        {
            JSONTokener tokener = new JSONTokener(json);
            JSONArray jsonArray = new JSONArray(tokener);
            int N = jsonArray.length();
            for ( int i=0; i<N; ++i)
            {
                JSONObject o = jsonArray.getJSONObject(i);
                
                TexturesGridItem item = new TexturesGridItem();
                item.id = o.getInt("id");
                item.category_id = m_category;
                item.name = o.getString("name");
                item.description = o.getString("description");
                
                item.url = o.getString("url");
                int slash = item.url.lastIndexOf('/');
                String fileName = item.url;
                if ( slash != -1)
                {
                    fileName = item.url.substring( slash+1);
                }
                item.imagePath = myApp.getApplicationFolderDir(m_activity)+"/"+fileName;
                myApp.importFileFromURL(m_activity, item.url, item.imagePath);
                
                m_data.addTextureByCategory(m_category, item);
            }
            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * The dismiss listener, not this method, passes the item on to the activity.
     */
    @Override
    public void onItemClick(AdapterView< ? > parent, View v, int position, long id)
    {
        m_selectedItem = (TexturesGridItem)m_adapter.getItem(position);
        m_dlg.dismiss();


    }


}
