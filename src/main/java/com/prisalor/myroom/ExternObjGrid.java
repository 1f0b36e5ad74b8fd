/*
 * Shows a dialog with a grid of selectable 3D objects for one category and hands the chosen object
 * back to the hosting activity. The constructor builds the dialog, then either uses objects
 * already stored in the shared ExternObjectsData or fills that store from the bundled
 * resDataByCategory table on a worker thread while a progress dialog is shown. Both paths end by
 * posting SHOW_GRID to m_handler, which loads the bitmaps, attaches the adapter and shows the
 * dialog. A grid click records the selection and dismisses the dialog, and the dismiss listener
 * releases the bitmaps and forwards a copy of the selection.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.MyApplication;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExternObjGrid implements AdapterView.OnItemClickListener {

    /**
     * Message code handled by m_handler; the constructor posts it directly for a cached category,
     * or the loader thread posts it after filling the store.
     */
    final int SHOW_GRID = 0;
    /**
     * Serves both as the row index into resDataByCategory and as the key into the shared
     * ExternObjectsData; it stays -1 until the constructor sets it.
     */
    int m_category = -1;
    GridView m_gridView;
    Dialog m_dlg;
    ProgressDialog m_progressDialog;
    /**
     * Set by onItemClick and read by the dismiss listener; it stays null when the dialog is closed
     * without a pick, so nothing is forwarded.
     */
    ExternalObject m_selectedObject;
    ExternObjectsData m_data;
    ExternObjGridAdapter m_adapter;
    Activity m_activity;
    
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    protected class ObjData
    {
    	/**
    	 * One row of the bundled table; populateResObjects passes these values straight to the
    	 * ExternalObject constructor, after turning nameResId into a display string.
    	 */
    	String objName;
    	String rawName;
    	String drawablePath;
    	int largeIcon;
    	int nameResId;
    	float scale;
    	
    	public ObjData(String objName, String rawName, String drawablePath, int largeIcon, int nameResId, float scale)
    	{
    		this.objName = objName;
    		this.rawName = rawName;
    		this.drawablePath = drawablePath;
    		this.largeIcon = largeIcon;
    		this.nameResId = nameResId;
    		this.scale = scale;
    	}
    }
    
	/**
	 * Used only by the remote fetch task, for the connectivity check and the download.
	 */
	MyApplication myApp = MyApplication.getInstance();

	// categories
	private int[] mTextArray = {
			R.string.ChairCategory, R.string.BedCategory,
			R.string.TableCategory, R.string.OtherCategory			
			};
	/**
	 * Equals 4, one per category label, matching the four rows of resDataByCategory in the same
	 * order.
	 */
	int nCategory = mTextArray.length;

    /**
     * Rows are indexed by category: 0 has 7 chairs, 1 has 2 beds, 2 has 4 tables and 3 has 5 other
     * objects. For example, category 1 yields two bed objects. A category outside 0..3 makes
     * populateResObjects throw ArrayIndexOutOfBoundsException.
     */
    ObjData[][] resDataByCategory = 
    {
	    //
	    // Chairs 
	    //
	    { 
	    	new ObjData("Modern chair", "nchair_obj", "Modern chair", R.drawable.mchairic, R.string.Mchair, 1.5f),	
	    	new ObjData("Classic Chair", "chair_obj", "chair_icon", R.drawable.chair, R.string.chair, 0.00003f),
	    	new ObjData("Greek Chair", "chair_greek_obj", "chair_greek_small", R.drawable.chair_greek_large, R.string.chair_greek, 0.001f),
	    	new ObjData("Comfy Chair", "chair_aiko_obj", "chair_aiko", R.drawable.chair_aiko, R.string.chair_aiko, 0.004f),
	    	new ObjData("Sofa", "sofa_obj", "sofa", R.drawable.sofa, R.string.sofa, 0.006f),
	    	new ObjData("Stylish Chair", "furniture15_obj", "furniture15_small", R.drawable.furniture15_large, R.string.chair, 0.002f),
	    	new ObjData("Basic Cabinet", "basic_cabinet_gradient_obj", "basic_cabinet_icon", R.drawable.basic_cabinet_icon, R.string.basic_cabinet, 0.1f)
	    	},
	    //
	    // Beds
	    //
		{
		    new ObjData("Bed style 1", "bed1_obj", "bed1_icon", R.drawable.bed1_thumb, R.string.bed, 0.8f),
		    new ObjData("Bed style 2", "bed5_double_deck_obj", "bed5_small", R.drawable.bed5_large, R.string.double_deck_bed, 0.001f)
		},
		//
		// Tables
		//
    	{
		    new ObjData("Cream Style Table", "table_cream_2_texture_obj", "table_cream_icon", R.drawable.table_cream_thumb, R.string.table_cream, 0.00005f),
		    new ObjData("Round Table", "table_round_green_obj", "table_round_green_small", R.drawable.table_round_green_img, R.string.table_round_green, 0.001f),
	  	    new ObjData("Tv Stand", "stand_obj", "Tvstand", R.drawable.stand, R.string.Plant, 0.25f),
		    new ObjData("Luxury Table", "ltable_obj", "Luxury Table", R.drawable.ltable, R.string.Ltable, 1f)
		},
		//
		// Others
		//
		{
		    new ObjData("Car", "camaro_obj", "camaro_icon", R.drawable.camaro_thumb, R.string.car, 0.8f),
		    new ObjData("Man", "male02_obj", "male", R.drawable.male, R.string.male, 0.007f),
		    new ObjData("Woman", "female02_obj", "female", R.drawable.female, R.string.female, 0.006f),
		    new ObjData("Giraffe Statue", "giraffe_obj", "Statuepic", R.drawable.statue, R.string.Statue, 0.011f),
		    new ObjData("Plant", "plantwt_obj", "Plant", R.drawable.plant, R.string.Plant, 0.2f)
		}
    };
    
    /////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
    private AsyncTask<Integer, ProgressDialog, List<ExternObjectsData> > getRemoteObjectsForCategory =
    		new AsyncTask<Integer, ProgressDialog, List<ExternObjectsData> > () {
    	
    	// Captured in onPreExecute on the calling thread so that doInBackground has the activity
    	// for the connectivity check, the fetch and the ExternalObject constructor.
    	Activity activity;
    	
        @Override
        protected void onPreExecute() {
    		activity = m_activity;
            super.onPreExecute();
        }
        
        @Override
        protected List<ExternObjectsData> doInBackground(Integer... params) {
        	boolean res = 	false;
        	StringBuilder sb = new StringBuilder();

        	// The fetch runs only when connected; otherwise res stays false and nothing is added
        	// to the store.
        	if (myApp.isConnected(activity))
        	{ 
        		// params[0] is the requested category, and the raw response text is appended to
        		// sb.
        		res = myApp.getRemoteExternObjects(activity, sb, params[0]);
        	}

        	if (res)
        	{
        		String json = sb.toString();
        		
            	try {
            	    // parse the returned string as a JSON array
            		JSONTokener tokener = new JSONTokener(json);
            		// Expects a top-level JSON array whose elements have id, name and image keys.
            		// A non-array or a missing key throws JSONException, which ends parsing but
            		// keeps the objects already added.
            		JSONArray jsonArray = new JSONArray(tokener);
            		int nObjects = jsonArray.length();

            		for(int i = 0; i <nObjects; i++)
            		{
                	    JSONObject o = jsonArray.getJSONObject(i);
                	    ExternalObject item = new ExternalObject(activity); 
                	    // Remote items get the server name as their display name and an image URL
                	    // rather than drawable resource ids.
                	    item.remoteObject(true);
                	    item.id(o.getInt("id"));
                	    item.objName(o.getString("name"));
                	    item.setDisplayName(item.objName());
                	    String smallIconUrl = o.getString("image");
                	    item.smallIconUrl(smallIconUrl);
              
                	    // Items are stored under m_category, not under params[0].
                	    m_data.addObjectByCategory(m_category, item);
            		}
            	} catch (JSONException e) {	e.printStackTrace();   }
        	}

            // Results reach the grid only through the shared m_data; the return value is null.
            return null;
        }
    };
    
    /////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
    public ExternObjGrid(Activity activity, int category)
    {
    	// Shared singleton, so objects loaded for a category persist across grid instances, and
    	// reopening that category skips loading.
    	m_data = ExternObjectsData.getInstance();
    	
    	m_activity = activity;
    	m_category = category;

    	LayoutInflater inflater = LayoutInflater.from(activity); 
        View layout = inflater.inflate(R.layout.extern_objects_grid, null);

        m_dlg = new Dialog(activity);
        m_dlg.setContentView(layout);
        m_dlg.setTitle(R.string.ExternObjDlgTitle);
        
        m_gridView = (GridView) layout.findViewById(R.id.extern_objects_gridview);
        m_gridView.setOnItemClickListener(this);
        // Bitmaps of the category are released first, then a new ExternalObject built from the
        // selection goes to the host. Any host that isn't a PlanActivity is cast to
        // GLExteriorActivity.
        m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Release bitmaps
				recycleImages(m_category);
				// load selected object
				if (m_selectedObject != null && m_activity instanceof PlanActivity)
					((PlanActivity) m_activity).onSelectExternObject( new ExternalObject(m_selectedObject, activity) );
				else if (m_selectedObject != null)
					((GLExteriorActivity) m_activity).onSelectExternObject( new ExternalObject(m_selectedObject, activity) );
			}
        });
        
    	// Even the cached path goes through the handler, so the grid is built by the same code on
    	// both paths.
    	if (m_data.contains(category))
    		m_handler.sendEmptyMessage(SHOW_GRID);
        else {    	
        	String msg = activity.getResources().getString(R.string.FetchingObjects);
        	
        	// Shown only on the loading path; the SHOW_GRID handler closes it.
        	m_progressDialog =
        			ProgressDialog.show(activity, "", msg);

        	// The table is turned into objects off the calling thread, and the grid is built only
        	// once SHOW_GRID reaches the handler.
        	new Thread(new Runnable() {
        		public void run() {
        			populateResObjects();
        			m_handler.sendEmptyMessage(SHOW_GRID);
        		}
        	}).start();
        }
    }
    
    /**
     * Loads each object's bitmaps so that the adapter's largeIcon() has an image; recycleImages
     * releases them again on dismiss.
     */
    protected void loadImages(int category)
    {
    	Vector<ExternalObject> objects = m_data.get(category);
    	
    	for(ExternalObject o: objects)
    	{
    		o.loadImages(m_activity);
    	}
    }
    
    protected void recycleImages(int category)
    {
    	Vector<ExternalObject> objects = m_data.get(category);
    	
    	for(ExternalObject o: objects)
    	{
    		o.recycleImages();
    	}
    }
    
	/////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
    private void populateResObjects() 
    {
    	// Appends one ExternalObject per table row of m_category. Because it appends, a second run
    	// for the same category would duplicate entries, so the constructor calls it only when the
    	// category is absent.
    	ObjData[] objects = resDataByCategory[m_category];

    	int N = objects.length;

    	for ( int i = 0; i < N; ++i)
    	{
    		ObjData obj = objects[i];
    		String objName = obj.objName;
    		String rawResourceName = obj.rawName;
    		String iconDrawableName = obj.drawablePath;
    		int largeIconResId = obj.largeIcon;
    		String displayName =
    			m_activity.getResources().getString(obj.nameResId);
    		float scale = obj.scale;
    		 
    		m_data.addObjectByCategory ( m_category, 
        		new ExternalObject(m_activity, objName, rawResourceName,
        							iconDrawableName, largeIconResId,
        							displayName, scale, m_category)
        		);
    	}
    }
    /////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
	/* Handler to execute actions on main thread*/
    private Handler m_handler = new Handler() {
	    // Field initializers run before the constructor body, so m_handler already exists when the
	    // constructor posts to it. A Handler built without a Looper binds to the constructing
	    // thread's looper.
	    public void handleMessage(Message msg) {
	    	switch (msg.what) {    	
	    	case SHOW_GRID:
            	if (m_progressDialog != null)
            		if (m_progressDialog.isShowing())
            			m_progressDialog.dismiss();

            	// The progress dialog is closed first; if the category is still missing from the
            	// store, the grid dialog is not shown at all.
            	if (m_data.contains(m_category))
            	{
                	Vector<ExternalObject> objects = m_data.get(m_category);
                	loadImages(m_category);

                	// The adapter gets the Vector held by the store, the same list that loadImages
                	// just filled with bitmaps.
                	m_adapter = new ExternObjGridAdapter(m_activity, objects);
                	m_gridView.setAdapter(m_adapter);
                	m_dlg.show();
            	}
	    	}
	    }
    };
    
	/////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
    
    	// The position indexes that same Vector. Dismissing the dialog fires the dismiss listener,
    	// which forwards the selection.
    	m_selectedObject = (ExternalObject)m_adapter.getItem(position);
        m_dlg.dismiss();
    }
    
    /**
     * Does nothing when no progress dialog was created or it is already closed.
     */
    public void DismissProgressDialog()
    {
    	if (m_progressDialog != null) {
    		if (m_progressDialog.isShowing()) {
    			m_progressDialog.dismiss();
        	}
    	}        	    	
    }
	/////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
    
}
