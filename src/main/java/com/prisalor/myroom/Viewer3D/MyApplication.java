/*
 * Keeps the room editor's shared state in one application-wide singleton and moves that state to
 * and from disk and the network. The house, the 2D plan's wall list, floor and ceiling, camera,
 * selection and edit modes live in fields here, and views read and change them through getters and
 * setters. m_WallLocations also serves as a scratch list that the loaders fill to compute a
 * bounding box and then clear. Projects are written by saveProjectToFolder as a property-list XML
 * tree and read back by loadXMLFromFile, or by loadData from the older .dat stream, in folders
 * built on getRootDir. The network methods send multipart HTTP posts, read a one-line JSON reply
 * and report through booleans or StringBuilders. onCreate must run first, because it sets the
 * singleton and the main-thread Handler that background work posts dialogs and toasts to.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.prisalor.myroom.AnalyticsApplication;
import com.prisalor.myroom.ContainerExternObjects;
import com.prisalor.myroom.ExternalObject;
import com.prisalor.myroom.LoginActivity;
import com.prisalor.myroom.MyXML;
import com.prisalor.myroom.ProjectListItem;
import com.prisalor.myroom.R;
import com.prisalor.myroom.Settings;
import com.prisalor.myroom.TextureContent;
import com.prisalor.myroom.WallLocation;
import com.prisalor.myroom.ZipUtility;
import com.prisalor.myroom.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlSerializer;

/**
 * Android creates this as the application object, and onCreate stores it in singleton so static
 * code can reach it through getInstance. Most state below is therefore per process and is shared
 * by every activity.
 */
public class MyApplication extends AnalyticsApplication
{
	/**
	 * Holds the one progress dialog that is tracked at a time. showProgressDialog and
	 * progressDialog dismiss the previous one before they show a new one, and handlerSendModel
	 * dismisses it when SendModel finishes. The field is not cleared after dismissal, so it may
	 * point to a dialog that is already closed.
	 */
	public static ProgressDialog m_progressDlg;
	
	/**
	 * SharedPreferences file used by setPreference and getPreference. saveHouseState writes the
	 * selected wall, room and plane IDs here, and loadHouseState reads them back.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String DONT_LOAD_PROJECT_AGAIN = "Don't Load Project";
	public static final String AUTHENTICATION = "Authentication";
	
	/**
	 * Request and model-type codes. Several share a value (LOCAL_MODEL and REQUEST_LOAD are both
	 * 1; REMOTE_MODEL and REQUEST_SAMPLE are both 2; SAMPLE_MODEL and REQUEST_VIEW_CONTACT are
	 * both 4), so a value only means something where it is compared. loadData, loadXMLData and
	 * isNewProject choose archive paths by the model-type values.
	 */
	public static final int START_PROGRESS = 8, STOP_PROGRESS = 9,SHARE_ACTIVITY = 6, REMOTE_MODEL = 2, REQUEST_LOGIN_AND_SHARE = 12, REQUEST_SETTINGS = 7, REQUEST_TEMPLATES = 10,REQUEST_DELETED_PROJECT = 11,REQUEST_VIEW_CONTACT = 4, REQUEST_PICK_CONTACT  = 3,LOCAL_MODEL = 1,REQUEST_LOAD = 1,REQUEST_SAVE = 0,REQUEST_SAMPLE = 2, SAMPLE_MODEL = 4, TEMPLATE_MODEL = 3, REQUEST_LOGIN=1000234;
	
	/**
	 * Folder name under the templates assets. TemplatesArchiveDir builds its path from it, so it
	 * must be set before a TEMPLATE_MODEL load.
	 */
	public String m_templateName;
	/**
	 * Reserved wall indices for the floor and ceiling. getWallLocationAt maps them to
	 * m_floorLocation and m_ceilingLocation instead of the wall list, and every XML loader skips
	 * wall entries whose iWall equals either one.
	 */
	public static final int m_iFloor = 400, m_iCeiling = 500;

	private static final String TAG = "MyRoom";
	/**
	 * Name of the XML archive that saveProjectToFolder writes and loadXMLFromFile reads, in the
	 * project data folder or the autosave folder.
	 */
	private static final String ARCHIVE_XML_FILE_NAME = "MyRoomData.plist";
	/**
	 * Older binary archive read only by the fallback path of loadData, through an
	 * ObjectInputStream.
	 */
	private static final String ARCHIVE_FILE_NAME = "MyRoomData.dat";
	private static MyApplication singleton;

	private String URLresponse;

	static DateFormat dateFormat = new SimpleDateFormat("-yyyy-MM-dd, HH:mm:ss");
	static Date date = new Date();
	/**
	 * Computed once, when the class is initialised, so it stays the same for the whole process and
	 * does not track the current time.
	 */
	public static String fileKey = dateFormat.format(date);
	public static boolean gConnected = false;
	public static String myURL = "http://www.api-server.example/5il/api.php";
	public static String myViewerURL = "http://203.0.113.40/upload_file.php";
	public static ArrayList<String> myContactList= new ArrayList<String>();

	/**
	 * Activity handed to the House and Room constructors in createHouse and loadXMLFromFile. It is
	 * null until some other code assigns it.
	 */
	static GLExteriorActivity mContext = null;
	static boolean once_interstitial_show = true;

	public ExternalObject _selectedObject= null;

    private Room roomToAdd;

	/**
	 * Created in onCreate on the main thread. Code running on worker threads (importFileFromURL,
	 * exportFileToViewer, getRootDir) posts UI work through it.
	 */
	Handler m_myHandler;

    /**
     * A value of 0 means the size has not been measured yet, so the first call measures both width
     * and height through loadScreenProperties, and later calls return the cached value.
     */
    public int getScreenWidth(Activity context)
	{
		if (screenWidth == 0)
			loadScreenProperties(context);
		return screenWidth;
	}

	public int getScreenHeight(Activity context) {
		if (screenHeight == 0)
			loadScreenProperties(context);
		return screenHeight;
	}
	
	/**
	 * Fills screenWidth and screenHeight with the full display size. On API 16 and later it uses
	 * getRealMetrics; on older systems it looks up getRawWidth and getRawHeight on Display by
	 * reflection and calls them. Failed lookups or calls only print a stack trace, and the
	 * affected field keeps its old value.
	 */
	public void loadScreenProperties(Activity t) {
		DisplayMetrics metrics = new DisplayMetrics();

		Display display = t.getWindowManager().getDefaultDisplay();
		Method mGetRawH = null, mGetRawW = null;
		// getRealMetrics includes areas taken by system bars, unlike getMetrics, so the numbers
		// here are the physical display size.
		if (Build.VERSION.SDK_INT >= 16) {
			display.getRealMetrics(metrics);
			screenWidth=metrics.widthPixels;
			screenHeight=metrics.heightPixels;
		} else {
			try {
				mGetRawH = Display.class.getMethod("getRawHeight");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			try {
				mGetRawW = Display.class.getMethod("getRawWidth");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			try {
				screenWidth = (Integer) mGetRawW.invoke(display);
			} catch (IllegalAccessException | IllegalArgumentException |InvocationTargetException e) {
				e.printStackTrace();
			}
			try {
				screenHeight = (Integer) mGetRawH.invoke(display);
			} catch (IllegalAccessException | IllegalArgumentException |InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	private int screenWidth;
	private int screenHeight;

	public String getM_projectName() {
		return m_projectName;
	}

	public void setM_projectName(String m_projectName) {
		this.m_projectName = m_projectName;
	}

	View editMenu;

	public void setEditMenu(View editMenu) {
		this.editMenu = editMenu;
	}

	public View getEditMenu() {

		return editMenu;
	}

	/**
	 * Returns true only when it had to build a new House; an existing house is kept as it is.
	 * ClearModel sets house to null first, so the call that follows always builds a new one.
	 */
	public boolean createHouse()
	{
	    boolean isCreated = false;
        if(house == null) {
            house  = new House(mContext);
            isCreated = true;
        }
        return isCreated;
	}

	public void setHouse(House hs) {
		house = hs;
	}

	/**
	 * Built on the thread that creates the application, so a message sent from the SendModel
	 * worker thread runs handleMessage there and dismisses the dialog on the UI thread.
	 */
	private Handler handlerSendModel = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (m_progressDlg != null)
				m_progressDlg.dismiss();
		}
	};

	private boolean isAddingObject = false;

	public boolean isAddingObject() {
		return isAddingObject;
	}

	public void setAddingObject(boolean isAddingObject) {
		this.isAddingObject = isAddingObject;
	}

	public ArrayList<ProjectListItem> myProjectList = new ArrayList<ProjectListItem>();

	public void setLoadingCanvas(boolean isLoadingCanvas) {
		this.isLoadingCanvas = isLoadingCanvas;
	}

	/**
	 * Object picked in the gallery and waiting to be placed. onSelectObjectFromGallery sets it and
	 * getObjToAdd reads it; nothing here clears it.
	 */
	private ExternalObject objToAdd;

	public void onSelectObjectFromGallery(ExternalObject o) {
		objToAdd = o;
	}

	public ExternalObject getObjToAdd() {
		return objToAdd;
	}


	public boolean getLoadingCanvas() {
		return isLoadingCanvas;
	}

	public int lastCanvasColor = Color.WHITE;
	public int wallNumberLimit = 30;

	public void setMagnetEnabled(boolean isMagnetEnabled) {
		this.isMagnetEnabled = isMagnetEnabled;
	}

	/**
	 * The underscore-separated pattern gives a timestamp that can be used in a file name, such as
	 * day_month_year_hour_minute_second.
	 */
	public String getCurrentDateTimeFormatted(){
		Date d = new Date();
		SimpleDateFormat form=new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		return form.format(d);
	}
	private boolean isMagnetEnabled = false;
	
	public boolean isMagnetEnabled() {
		return isMagnetEnabled;
	}
	
	/**
	 * Note that the value comes before the key. commit writes synchronously and returns whether
	 * the write succeeded.
	 */
	public static boolean setPreference(Context c, String value, String key) {
		SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		return editor.commit();
	}

	/**
	 * Returns an empty string when the key is missing. loadHouseState uses that to tell whether a
	 * selection was ever saved.
	 */
	public static String getPreference(Context c, String key) {
		return c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * On first use, builds the house and restores the autosaved project into it through
	 * loadHouseState, so calling this can read files.
	 */
	public House getHouse() {
		if (house == null) {
			loadHouseState();
		}
		return house;
	}

	public Constants.BUILD_MODE getBuildModeNumber() {
		return buildModeNumber;
	}

	/**
	 * Keeps only one step of history. For example, after NONE, then A, then B,
	 * resetBuildModeNumber returns to A and NONE is lost.
	 */
	public void setBuildModeNumber(Constants.BUILD_MODE newBuildModeNumber) {
		oldModeNumber = buildModeNumber;
		buildModeNumber = newBuildModeNumber;
	}

	public void resetBuildModeNumber() {
		buildModeNumber = oldModeNumber;
	}

	public int getWorldSize() {
		return 100;
	}

	private String m_projectName;
    String zipFilePath;

	/**
	 * Any exception from dismiss is swallowed, so callers can always call this even when the
	 * dialog's window is already gone.
	 */
	public static void dismissProgressDialog() {
		try {
			if (m_progressDlg != null)
				m_progressDlg.dismiss();
		} catch (Exception e2) {

		}

	}

	/**
	 * Closes any earlier dialog first so only one stays tracked in m_progressDlg. The new dialog
	 * can be cancelled, and cancelling just dismisses it. Failures are printed and never thrown to
	 * the caller.
	 */
	public static void showProgressDialog(Context context, String titleID, String textID) {
		try {
			Log.d(TAG, "progress dialog");
			MyApplication.dismissProgressDialog();
			m_progressDlg = ProgressDialog.show(context, titleID, textID);
			m_progressDlg.setCancelable(true);
			m_progressDlg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							dialog.dismiss();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Becomes true after any successful XML or legacy load; loadData also sets it before an XML
	 * load when the archive exists.
	 */
	private boolean loadEnabeled = false;

	/**
	 * Makes sure a house exists, then loads the autosave XML archive into it. Only when that load
	 * succeeds are the last project name and the saved selection restored.
	 */
	public void loadHouseState() {
		createHouse();
		String autoSavePath = MyApplication.getInstance().getAutoSaveFolderPath(mContext);
		boolean isLoaded = MyApplication.getInstance().loadXMLFromFile(mContext,  autoSavePath + File.separator + ARCHIVE_XML_FILE_NAME, LOCAL_MODEL);

		if (isLoaded) {
			String lastProjectsName = MyApplication.getInstance().getLastProjectName(this);
			setProjectName(lastProjectsName);

			// the selection is stored only by saveHouseState
			if (!getPreference(getApplicationContext(), "SelectedWallID").isEmpty()) {
				// The three keys are parsed together. saveHouseState always writes all three, so a
				// non-empty wall ID implies the room and plane IDs are present too; an empty room
				// or plane value would make parseInt throw.
				house.setSelectedWallID(Integer.parseInt(getPreference(getApplicationContext(), "SelectedWallID")));
				house.setSelectedRoomID(Integer.parseInt(getPreference(getApplicationContext(), "SelectedRoomID")));
				house.setSelectedPlaneID(Integer.parseInt(getPreference(getApplicationContext(), "SelectedPlaneID")));
			}
		}
	}

	/**
	 * Stores the selection before autosaving, so both are written by the same call. The indices
	 * are stored as decimal strings, where -1 means nothing is selected.
	 */
	public void saveHouseState(Activity context, Bundle bundle) {
		Log.d("saveHouseState", " Selected Wall ID : " + getSelectedWallIndex());
		setPreference(context, Integer.toString(getSelectedWallIndex()), "SelectedWallID");
		setPreference(context, Integer.toString(getSelectedRoomIndex()), "SelectedRoomID");
		setPreference(context, Integer.toString(getSelectedPlaneIndex()), "SelectedPlaneID");
		autoSave(context);
	}

	public int getSelectedRoomIndex() {
		return m_iSelectedRoom;
	}

	private Bitmap m_defWallBitmap;
	private int defWallBitmapID=R.drawable.new_background_wall;

	/**
	 * -1 means no selection for wall, plane and room alike. getWallLocationAt returns null for a
	 * wall index of -1.
	 */
	private int m_iSelectedWall = -1;
	private int m_iSelectedPlane = -1;
	private int m_iSelectedRoom = -1;
	private Constants.BUILD_MODE buildModeNumber = Constants.BUILD_MODE.NONE;
	private Constants.BUILD_MODE oldModeNumber = Constants.BUILD_MODE.NONE;

    public Room m_Room = null;
    private boolean isAddingRoom;
	private House house = null;
	/**
	 * The 2D plan's walls. UpdateWallLocations replaces its contents, CalcContour and
	 * calcBoundingBox read it, and the loaders borrow it for a bounding box and clear it again.
	 */
	private Vector<WallLocation> m_WallLocations = new Vector<WallLocation>(); // model
	private WallLocation m_floorLocation, m_ceilingLocation;

	/**
	 * The position is x, height, z. Plan coordinates map as x to x and y to -z: adjustCameraPos,
	 * changePlanCameraPos and get2DCameraPosition all flip the sign of the second axis.
	 */
	private float[] m_cameraPosition = { 0f, 1.5f, 1.0f }, m_cameraViewDir = {0, 0, -1};
	private float m_rotateX, m_rotateY;

	private int roomToAddTemplateIndex = -1;

	private Constants.EDIT_MODE editMode = Constants.EDIT_MODE.NONE;
	private Ray ray;


	@Override
	public void onCreate() {

		// singleton is set before super.onCreate, so getInstance returns this object during the
		// rest of startup and never builds a stray instance.
		singleton = this;
		super.onCreate();

		m_myHandler = new Handler();
	}

	/**
	 * Loads the default wall bitmap only once and clears the selected object. getDefaultBitmap
	 * reloads the bitmap later if it has been recycled.
	 */
	public void Init(Context context)
	{
		if (m_defWallBitmap == null)
		{
			m_defWallBitmap = Utils.getBitmapByResourceID(context, defWallBitmapID);
		}
		_selectedObject = null;
	}

	public String getProjectName()
	{
		return m_projectName;
	}
	public void setProjectName(String name)
	{
		m_projectName = name;
	}

	public String getCameraImagesPath(Context context)
	{
		return getApplicationFolderDir(context);
	}
	/**
	 * Returns true when the folder already exists or was created, and false only when mkdirs
	 * fails. Parent folders are created as needed.
	 */
	public boolean makeDirs(String dir)
	{
		boolean res = false;
		File f = new File(dir);
		if (!f.exists())
		{
			res = f.mkdirs();
			if (!res)
			{
				Log.d(TAG, "MyApplication mkdir failed: "+dir);
				return false;
			}
		}
		return true;
	}
	public float getWallHeight(Context context)
	{
		return Settings.getHeight(context);
	}

	public void InitEmptyRoom(Context context)
	{
		adjustCameraPos();
	}

	/**
	 * When onCreate has not run yet, this builds a plain instance on which onCreate was never
	 * called, so fields such as m_myHandler stay null on it.
	 */
	public static MyApplication getInstance() {
	    if(singleton == null)
        singleton = new MyApplication();

		return singleton;
	}

    // builds a room from the wall points of a kitchen template in the assets
    public Room loadRoomFromTemplate(Context context, int position) {

        // position is zero-based while the asset folders start at 1. For example, position 0 reads
        // room-templates/kitchens/1/data.xml. The new room's ID is the current room count, so it
        // fits at the end of the house's list; the room is returned but not added to the house.
        int id = position + 1;
        String path = "room-templates/kitchens/" + id + "/data.xml";

        Room room = new Room(context, getHouse().getRooms().size());

        AssetManager assetManager = context.getAssets();
        InputStream inputStream;
        try{
            inputStream = assetManager.open(path);
            HashMap<String, Object> model = new HashMap<>();
            MyXML.readXML(inputStream, model);
            ArrayList<Object> xmlWallLocations = (ArrayList<Object>) model.get("wallLocations");
            for (Object objWall: xmlWallLocations)
            {
                HashMap<String, Object> xmlWall = (HashMap<String, Object>) objWall;
                int iWall = MyXML.getInt(xmlWall, "iWall");
                // Floor and ceiling entries carry no wall outline; the template only adds its
                // walls.
                if (iWall == m_iFloor || iWall == m_iCeiling)
                {
                    continue;
                }
                ArrayList<Object> xmlPoints = (ArrayList) xmlWall.get("points");
                // A wall entry without points is skipped rather than treated as an error, so a
                // template can leave gaps without aborting the load.
                if (xmlPoints == null)
                    continue;
                int nPoints = xmlPoints.size();
                PointF m_points[]  = new PointF[nPoints];
                for (int i = 0; i < nPoints; i++) {
                    ArrayList<Object> xmlPoint = (ArrayList) xmlPoints.get(i);
                    float x = MyXML.getFloatAt(xmlPoint, 0);
                    float y = MyXML.getFloatAt(xmlPoint, 1);
                    m_points[i] = new PointF(x, y);
                }

                // Every template wall gets the height from Settings, whatever the template file
                // stores.
                room.addWallLocation(context, m_points, getWallHeight(context), room.getID());
            }
        }
        catch(IOException e){e.printStackTrace();}
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        // Runs after all walls are added, so each wall recalculates its coordinates, at a zero
        // offset, with the whole room in place.
        for (WallLocation wallLocation : room.getWalls())
        {
            wallLocation.calculateNewWallCoordinates(new PointF(0, 0));

        }

        return room;
    }

	/**
	 * For example, iWall 3, iRoom 0 and iPlane 2 give TextureContent_3_0_2.jpg, while iPlane -1
	 * gives TextureContent_3.jpg and the room index is dropped.
	 */
	public String getTextureFileName(Context context, int iWall, int iRoom, int iPlane)
	{
        String fileName = null;

        if (iPlane != -1) {
            fileName = "TextureContent_"+iWall+"_"+iRoom+"_"+iPlane+".jpg";
        } else {
            fileName = "TextureContent_"+iWall+".jpg";
        }
		return fileName;
	}
	/**
	 * Uses the same naming as getTextureFileName but inside the autosave folder, which it creates
	 * first, so callers can write the file straight away.
	 */
	public String getTempTextureContentPath(Context context, int iWall, int iRoom, int iPlane)
	{
		String archiveDir = getAutoSaveFolderPath(context);
		makeDirs(archiveDir);
		String bmpPath;
		if (iPlane != -1) {
			bmpPath = archiveDir+File.separator+"TextureContent_"+iWall+"_"+iRoom+"_"+iPlane+".jpg";
		} else {
			bmpPath = archiveDir+File.separator+"TextureContent_"+iWall+".jpg";
		}
		return bmpPath;		
	}
	public int getNumWalls() {
		return m_WallLocations.size();
	}

	/**
	 * Looks only at points 0 and 1 of each wall, its two ends. Returns null when there are no
	 * walls, and callers must check for that. For example, walls (0,0)-(4,0) and (4,0)-(4,3) give
	 * left 0, top 0, right 4, bottom 3.
	 */
	public RectF calcBoundingBox() {
		RectF rect;

		if (m_WallLocations.isEmpty())
			rect = null;
		else {
			
			WallLocation wl = m_WallLocations.get(0);
			float minX, maxX, minY, maxY;
			minX = maxX = wl.m_points[0].x;
			minY = maxY = wl.m_points[0].y;
			int N = m_WallLocations.size();
			for (int i = 0; i < N; i++) {
				WallLocation wl1 = m_WallLocations.get(i);
				for (int j = 0; j < 2; j++) {
					minX = Math.min(minX, wl1.m_points[j].x);
					minY = Math.min(minY, wl1.m_points[j].y);
					maxX = Math.max(maxX, wl1.m_points[j].x);
					maxY = Math.max(maxY, wl1.m_points[j].y);
				}
			}
			rect = new RectF(minX, minY, maxX, maxY);
		}
		return rect;
	}

	// (public) adjusts the camera position so it is at the center of room
	public void adjustCameraPos() {
		// With the box above, the centre is (2, 1.5), so the camera moves to x 2 and z -1.5 while
		// its height stays unchanged. With no walls the camera is left where it is.
		RectF rect = calcBoundingBox();
		if (rect != null) {
			float centerX = (rect.left + rect.right) / 2;
			float centerY = (rect.top + rect.bottom) / 2;
			m_cameraPosition[0] = centerX;
			m_cameraPosition[2] = -centerY;
		}
	}
	
	// moves the camera to the given 2D plan position
	public void changePlanCameraPos(float[] cameraPos)
	{
		// The inverse of get2DCameraPosition: plan y goes to -z, and the height is not touched.
		m_cameraPosition[0] = cameraPos[0];
		m_cameraPosition[2] = -cameraPos[1];
	}

	/**
	 * An index outside the list makes Vector.get throw ArrayIndexOutOfBoundsException; only -1 and
	 * the two reserved floor and ceiling indices are handled specially.
	 */
	public WallLocation getWallLocationAt(int i) {
		if (i == -1)
			return null;
		else if (i == m_iFloor)
			return m_floorLocation;
		else if (i == m_iCeiling)
			return m_ceilingLocation;
		else
			return m_WallLocations.get(i);
	}

	public boolean isModelEmpty() {
		return m_WallLocations.isEmpty();
	}

	/**
	 * Replaces the house with a fresh one and empties the plan walls and the shared
	 * external-object container. The floor, ceiling, camera and selection indices are kept.
	 */
	public void ClearModel(Context context) {
		house = null;
		createHouse();
        
		m_WallLocations.clear();
		ContainerExternObjects.getInstance().clear();
	}



	public void addWallLocation(WallLocation wl) {
		m_WallLocations.add(wl);
	}

	public void setSelectedWallIndex(int m_iSelectedWall) {
		this.m_iSelectedWall = m_iSelectedWall;
	}

	public void setselectedRoomIndex(int m_iSelectedRoom) {
		this.m_iSelectedRoom = m_iSelectedRoom;

	}

	public int getSelectedWallIndex() {
		return m_iSelectedWall;
	}

	public void setSelectedPlaneIndex(int iPlane) {
		m_iSelectedPlane = iPlane;
	}

	public int getSelectedPlaneIndex() {
		return m_iSelectedPlane;
	}


	/**
	 * Also reloads when the cached bitmap has been recycled, so callers never receive a recycled
	 * bitmap from here.
	 */
	public Bitmap getDefaultBitmap(Context context)
	{
		if (m_defWallBitmap == null || m_defWallBitmap.isRecycled())
			m_defWallBitmap = Utils.getBitmapByResourceID(context, defWallBitmapID);
		
		return m_defWallBitmap;
	}

	public WallLocation getFloor() {
		return m_floorLocation;
	}

	public WallLocation getCeiling() {
		return m_ceilingLocation;
	}

	/**
	 * Creates the floor once; later calls only swap its rectangle, so the rest of the WallLocation
	 * state survives a resize.
	 */
	public void UpdateFloor(Context context, RectF rect)
	{
		if (m_floorLocation == null)
			m_floorLocation = new WallLocation(context, m_iFloor, rect);
		else
			m_floorLocation.m_rect = rect;
	}
	
	public void UpdateCeiling(Context context, RectF rect)
	{
		if (m_ceilingLocation == null)
			m_ceilingLocation = new WallLocation (context, m_iCeiling, rect);
		else
			m_ceilingLocation.m_rect = rect;

	}

	public TextureContent getTextureContent(Context context, int iWall)
	{
		TextureContent tc = null;
		WallLocation wl = getWallLocationAt(iWall);
		if (wl != null)
		    tc = wl.getTextureContent();
		
		return tc;
	}
	/**
	 * Falls back to the shared default bitmap when the index is -1 or the wall has no texture, so
	 * the result is never null unless loading the resource fails.
	 */
	public Bitmap getTexture(Context context, int iWall)
	{
		Bitmap bitmap = null;
		WallLocation wl = getWallLocationAt(iWall);
		if (wl != null)
            bitmap = wl.getTexture(context);
        if (bitmap == null)
        	bitmap = getDefaultBitmap(context);
        
		return bitmap;
	}
	/**
	 * pos must have room for at least two values. The plan y is the negated camera z, so a camera
	 * at z -1.5 reports y 1.5.
	 */
	public void get2DCameraPosition(float[] pos)
	{
		pos[0] = m_cameraPosition[0];
		pos[1] = -m_cameraPosition[2];
	}

	/**
	 * Returns the sign of the 2D cross product of (eye - point1) and (point2 - point1). For
	 * example, point1 (0,0), point2 (1,0) and eye (0,1) give v1 (0,1) and v2 (1,0), so r = 0*0 -
	 * 1*1 = -1 and the result is -1. An eye exactly on the line gives r = 0, which returns 1.
	 */
	public int CalcWallDirection(PointF point1, PointF point2, PointF eye)
	{
		float []v1 = new float[2], v2 = new float[2];
		v1[0] = eye.x - point1.x;
		v1[1] = eye.y - point1.y;
		v2[0] = point2.x - point1.x;
		v2[1] = point2.y - point1.y;
		float r = v1[0]*v2[1] - v1[1]*v2[0];
		return r < 0 ? -1: 1;
	}
	/**
	 * A fixed value; loadData uses the version number stored in the archive it reads, not this
	 * method.
	 */
	public int getArcVersion()
	{
		return 13;
	}

	/**
	 * Returns -1 when the package info cannot be read; the exception is only printed.
	 */
	public int getVersionCode()
	{
		int v = -1;
		try
		{
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return v;
	} 

	/**
	 * Always writes the floorContour key with an empty array; the points of mContour are not
	 * stored.
	 */
	private void saveFloorContour(XmlSerializer serializer) throws Exception
	{
		MyXML.writeKeyTag(serializer, "floorContour");
		MyXML.startTag(serializer, "array");
		MyXML.endTag(serializer, "array");

	}
	/**
	 * Writes one rooms array with a dict for each room, each holding its wallLocations. The floor
	 * and ceiling are written inside every room entry, followed by floorContour and the house's
	 * external objects. It returns true only if the whole document and the last-project-name file
	 * were written without an exception.
	 */
	public boolean saveProjectToFolder(Activity context, String folderPath)
	{
		boolean res = false;
		
		try
		{
			Log.d(TAG, "MyApplication.SaveData arcFile=" + folderPath+"/"+ARCHIVE_XML_FILE_NAME);
			XmlSerializer serializer = Xml.newSerializer();
			// Enables indented output so the file is readable. The CRLF text nodes around the
			// prolog add line breaks where the serializer does not indent.
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",  true);
			FileWriter writer = new FileWriter(folderPath + "/"+ARCHIVE_XML_FILE_NAME);
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.text("\r\n");
			// The doctype and the plist root with version 1.0 make the output a property-list
			// document made of key, dict and array tags, as MyXML writes and reads them.
			serializer.docdecl(" plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");
			serializer.text("\r\n");
			serializer.startTag("", "plist");
			serializer.attribute("", "version", "1.0");
			serializer.text("\r\n");
			MyXML.startTag(serializer, "dict");
			MyXML.writeKeyTag(serializer,"rooms");
			MyXML.startTag(serializer,"array");

			// save all Rooms
			for (int i = 0; i < house.getRooms().size(); i++) {
				MyXML.startTag(serializer,"dict");

				MyXML.writeKeyTag(serializer, "wallLocations");
				MyXML.startTag(serializer, "array");
				// save all WallLocations
				for (int j = 0; j < house.getRooms().get(i).getWalls().size(); j++) {
					WallLocation wl = house.getRooms().get(i).getWalls().get(j);
					// Each wall serialises itself with its own ID and the target folder, so any
					// files it writes go next to the XML.
					wl.SaveXMLData(context, serializer, wl.getID(), folderPath);
				}

				// save floor and ceiling if any
				if (m_floorLocation != null) {
					MyXML.writeKeyTag(serializer, "floorLocation");
					m_floorLocation.SaveXMLData(context, serializer, m_iFloor,folderPath);
				}
				if (m_ceilingLocation != null) {
					MyXML.writeKeyTag(serializer, "ceilingLocation");
					m_ceilingLocation.SaveXMLData(context, serializer, m_iCeiling, folderPath);
				}
				MyXML.endTag(serializer, "array");
				MyXML.endTag(serializer,"dict");
			}
			MyXML.endTag(serializer,"array");

			// save floor countour
			saveFloorContour(serializer);

			// save our external objects
			MyXML.writeKeyTag(serializer, "externObjectsArray");

			// The house writes the value for the externObjectsArray key just written, so these two
			// calls must stay together and in this order.
			house.SaveXMLObjects(context, serializer);
			MyXML.endTag(serializer, "dict");

			MyXML.endTag(serializer, "plist");

			serializer.endDocument();

			// Called before the writer closes, so the recorded name is updated even though the XML
			// file is only flushed by close just after.
			saveLastProjectName(context);
			writer.close();
			res = true;
		}

		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
		return res;
	}

	/**
	 * Saves into the project's data folder, or into the autosave folder when no project name is
	 * set, creating the folder first.
	 */
	public boolean SaveXMLData(Activity context, int iType) {
		String projectFolderPath = getProjctFolderDataPath(context);
		if (projectFolderPath != null)
		{
			File archiveDirFile = new File (projectFolderPath);
			archiveDirFile.mkdirs();
		}
		return saveProjectToFolder(context, projectFolderPath);
	}



	/**
	 * Runs shareProject off the UI thread; any exception becomes false, so onPostExecute-style
	 * callers only ever see a Boolean.
	 */
	public class AsyncTaskShare extends AsyncTask<String, Void, Boolean> {



		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b;
			try {
				b = shareProject();

			} catch (Exception e) {
				b = false;
			}
			return b;
		}

	}
	// zip folder send and get the id of the project
	public boolean shareProject() {
	    // Works only when LoginActivity.userID is set. It zips ProjectDir into a sibling file with
	    // the same name plus .zip, posts it as multipart with the action upload_models, the UTF-8
	    // project name and the user ID, and stores the JSON response field in URLresponse. It
	    // returns true once the request completes, even if the reply could not be parsed; network
	    // errors return false.
	    boolean res = false;
		if (LoginActivity.userID != null)
        {
			//if the user has been logged in to Facebook
			//Project dir
			String inDir = ProjectDir(getApplicationContext());
			String zipFilePath= inDir+".zip";
			try {
				ZipUtility.zipDirectory(inDir, zipFilePath);

			} catch (IOException e) {

				e.printStackTrace();
			}
			File file = new File(zipFilePath);
			FileBody bin = new FileBody(file, "application/zip");
			HttpClient httpclient = new DefaultHttpClient();
			// The host comes from the myroom.server.host system property, with a built-in default
			// when the property is not set.
			HttpPost httppost = new HttpPost("http://" + System.getProperty("myroom.server.host", "203.0.113.68") + "/BuildApp-API/index.php");
			try {

				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				reqEntity.addPart("action", new StringBody("upload_models"));
				reqEntity.addPart("model_name", new StringBody(getProjectName(), Charset.forName("UTF-8")));

				reqEntity.addPart("zipped_model", bin);
				reqEntity.addPart("facebook_id", new StringBody(LoginActivity.userID));
				httppost.addHeader(reqEntity.getContentType());

				httppost.setEntity(reqEntity);

				HttpResponse response = httpclient.execute(httppost);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity()
								.getContent(), "UTF-8"));
				// Only the first line of the body is parsed, so the server is expected to reply
				// with single-line JSON.
				String json = reader.readLine();
				JSONTokener tokener = new JSONTokener(json);

				try {
					JSONObject o = new JSONObject(tokener);
					URLresponse = o.getString("response");

				} catch (JSONException e) {

					e.printStackTrace();
				}
				// The zip is deleted only on the success path; when the request throws, it stays
				// on disk.
				file.delete();

				String path = zipFilePath;
				File templateFile = new File(path);
				Utils.DeleteRecursive(templateFile);
				res = true;
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
		}
		return res;
	}

	/**
	 * Each line holds one wall as x1,y1,x2,y2. For example, "0,0,4,0" becomes a wall from (0,0) to
	 * (4,0) whose index is the room's wall count at that moment. Walls take the Settings height.
	 * The finished room is added to the house after loadWalls, even if the file was missing and
	 * the room has no walls.
	 */
	public void loadRoomFromTXTFileKinekt(Context context, String filePath) {
        Log.d("loadRoomFro", "PATH : " + filePath);
        // getHouse is called first so that house is not null when the room is added at the end.
        Room r = new Room(context, getHouse().getRooms().size());
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));

            String line;
            while ((line = in.readLine()) != null)
            {
                String[] wall = line.split(",");
                WallLocation w = new WallLocation(context, new PointF[]{new PointF(Float.parseFloat(wall[0]), Float.parseFloat(wall[1])), new PointF(Float.parseFloat(wall[2]), Float.parseFloat(wall[3]))}, Settings.getHeight(context), r.getWalls().size(), r.getID());
                r.addWallLocation(w);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        r.loadWalls(context);

        house.addRoomToList(r);
    }


	//XML file load
	public boolean loadXMLFromFile(Activity context, String arcFileName, int modelType)
	{
		// Fills the house from the XML archive at arcFileName, replacing its rooms. SAMPLE_MODEL
		// and TEMPLATE_MODEL paths are opened as assets; other types are read from the file
		// system. It returns true only after rooms, floor, ceiling and objects are all loaded.
		boolean res = false;
        createHouse();

		HashMap<String, Object> model = new HashMap<String, Object>();
		// Asset paths are relative, such as sample/data/MyRoomData.plist, so File.exists cannot be
		// used for them and the check below is skipped.
		boolean isAsset = modelType == SAMPLE_MODEL || modelType == TEMPLATE_MODEL;
		try {
			File file = new File(arcFileName);
			// A missing local file returns false and leaves the current house untouched.
			if (!isAsset && !file.exists()) {
				Log.d(TAG, "MyApplication.LoadData arcFile does not exist "
						+ arcFileName);
			} else {
				InputStream in = isAsset ? context.getAssets().open(arcFileName) : new FileInputStream(arcFileName);
				MyXML.readXML(in, model);

				// LOAD ALL ROOMS
                house.getRooms().clear();
				// The current rooms and plan walls are discarded only after the file has been
				// parsed, so a parse error keeps the old state.
				m_WallLocations.clear();
				m_isContour = false;
				MyApplication app = MyApplication.getInstance();

				ArrayList<Object> xmlrooms = (ArrayList) model.get("rooms");

				// Archives without a rooms key use the older single-room layout and go to
				// loadXMLFromFileOLD.
				if (xmlrooms == null) {
					res = loadXMLFromFileOLD(context, model, modelType);
				} else {
					for (int i = 0; i < xmlrooms.size(); i++) {
						HashMap<String, Object> room = (HashMap<String, Object>) xmlrooms.get(i);

						// The room ID equals its position in the archive.
						this.house.getRooms().add(new Room(mContext , i));

						ArrayList<Object> xmlWallLocations = (ArrayList<Object>) room.get("wallLocations");
						for (int j = 0; j < xmlWallLocations.size(); j++) {
							HashMap<String, Object> xmlWall = (HashMap<String, Object>) xmlWallLocations.get(j);
							int iWall = MyXML.getInt(xmlWall, "iWall");
							// The floor and ceiling are built after all walls are read, because
							// their rectangle is the walls' bounding box.
							if (iWall == m_iFloor || iWall == m_iCeiling) {
								continue; // we load walls first to calculate
											// floor and ceiling coordinates
							}
							// j counts every entry, including skipped ones, so a wall's index
							// keeps its position in the archive.
							WallLocation wl = new WallLocation(context,j,i);
							wl.LoadXMLData(context, xmlWall, modelType, false);
							this.house.getRooms().get(i).getWalls().add(wl);
						}
					}
					// the floor and ceiling span the walls just loaded into the rooms
					for (Room room : house.getRooms())
						m_WallLocations.addAll(room.getWalls());
					// The bounding box spans the walls of all rooms. The borrowed list is cleared
					// right after, so the 2D plan does not keep the loaded walls.
					RectF boundBox = app.calcBoundingBox();
					m_WallLocations.clear();
					// With no walls the box is null, and the previous floor and ceiling are kept
					// unchanged.
					if (boundBox != null) {
						m_floorLocation = new WallLocation(context, m_iFloor, boundBox);
						m_ceilingLocation = new WallLocation(context, m_iCeiling, boundBox);

						HashMap<String, Object> xmlFloor = (HashMap<String, Object>) model.get("floorLocation");
						if (xmlFloor != null) {
							m_floorLocation.LoadXMLData(context, xmlFloor, modelType, false);
						}
						HashMap<String, Object> xmlCeiling = (HashMap<String, Object>) model.get("ceilingLocation");
						if (xmlCeiling != null) {
							m_ceilingLocation.LoadXMLData(context, xmlCeiling,modelType, false);
						}
					}

					// The old objects are removed before the new ones are read, so a reload does
					// not duplicate them.
					if(house != null && house.getObjects() != null)
						house.getObjects().clear();
					house.loadXMLDataObjects(context, model, false);

					loadEnabeled = true;
					res = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Message:" + e.getMessage());
		}
		return res;
	}

	/**
	 * Reads the older layout, where wallLocations sits at the top level, into a single room with
	 * ID 0. The true flag passed to LoadXMLData and loadXMLDataObjects marks the old format. A
	 * missing wallLocations key ends in the catch and returns false.
	 */
	public boolean loadXMLFromFileOLD(Activity context, HashMap<String, Object> model,int modelType)
	{
		boolean res;

		try {
			m_isContour = false;
			MyApplication app = MyApplication.getInstance();
			// LOAD ROOMS
			ArrayList<Object> xmlWallLocations = (ArrayList<Object>) model
					.get("wallLocations");

			int roomID = 0;
			Room r = new Room(mContext, roomID);
			this.house.getRooms().add(r);
			for (int j = 0; j < xmlWallLocations.size(); j++) {
				HashMap<String, Object> xmlWall = (HashMap<String, Object>) xmlWallLocations
						.get(j);
				int iWall = MyXML.getInt(xmlWall, "iWall");
				if (iWall == m_iFloor || iWall == m_iCeiling)
					continue; // we load walls first to calculate
								// floor and ceiling coordinates

				WallLocation wl = new WallLocation(context, j, roomID);
				wl.LoadXMLData(context, xmlWall, modelType, true);
				r.getWalls().add(wl);
			}
			// The same bounding-box pattern as the newer loader: fill the shared list, measure it,
			// then clear it.
			m_WallLocations.addAll(r.getWalls());
			RectF boundBox = app.calcBoundingBox();
			m_WallLocations.clear();
			if (boundBox != null) {
				m_floorLocation = new WallLocation(context, m_iFloor, boundBox);
				m_ceilingLocation = new WallLocation(context, m_iCeiling,
						boundBox);

				HashMap<String, Object> xmlFloor = (HashMap<String, Object>) model
						.get("floorLocation");
				if (xmlFloor != null)
					m_floorLocation.LoadXMLData(context, xmlFloor, modelType,
							true);
				HashMap<String, Object> xmlCeiling = (HashMap<String, Object>) model
						.get("ceilingLocation");
				if (xmlCeiling != null)
					m_ceilingLocation.LoadXMLData(context, xmlCeiling,
							modelType, true);
			}

			if(house != null && house.getObjects() != null)
				house.getObjects().clear();
			house.loadXMLDataObjects(context, model, true);
			loadEnabeled = true;
			res = true;

		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * Picks the folder by model type. LOCAL uses the project data folder, SAMPLE the sample/data
	 * asset folder, TEMPLATE templates/<m_templateName>/data, and any other type, including
	 * REMOTE, the data folder inside autosave. For example, template "A" reads
	 * templates/A/data/MyRoomData.plist from the assets.
	 */
	public boolean loadXMLData(Activity context, int modelType) {
		String archiveDir;
		if (modelType == LOCAL_MODEL)
			archiveDir = getProjctFolderDataPath(context);
		else if (modelType == SAMPLE_MODEL)
			archiveDir = SampleArchiveDir(context);
		else if (modelType == TEMPLATE_MODEL)
			archiveDir = TemplatesArchiveDir(context);
		else
			archiveDir = getAutoSaveFolderPath(context) + "/data";
		String arcFileName = archiveDir + File.separator + ARCHIVE_XML_FILE_NAME;
		return loadXMLFromFile(context, arcFileName, modelType);
	}

	/**
	 * mkdir creates a single level, which is enough because getApplicationFolderDir has already
	 * created the parent folder while building the path.
	 */
	public boolean autoSave(Activity context)
	{
		String autoSaveFolderPath = getAutoSaveFolderPath(context);
		File f = new File(autoSaveFolderPath);
		if(!f.exists())
			f.mkdir();
		boolean res = saveProjectToFolder(context, autoSaveFolderPath);
		Log.d("autosaving", "auto saving , resault : "+res);
		return res;
	}

	public boolean isLoadEnabeled() {
		return loadEnabeled;
	}

	public void setLoadEnabeled(boolean loadEnabeled) {
		this.loadEnabeled = loadEnabeled;
	}

	/**
	 * For LOCAL and REMOTE, an existing XML archive is loaded through loadXMLData; SAMPLE and
	 * TEMPLATE always take that path. Otherwise it falls back to the .dat stream: version, wall
	 * count, the walls, floor and ceiling flags with their data, and camera values when the
	 * version is above 1. Unknown types return false.
	 */
	public boolean loadData(Activity context, int modelType)
	{
		if (modelType == LOCAL_MODEL || modelType == REMOTE_MODEL)
		{
			// Despite its name, isNewProject returns true when the XML archive already exists.
			boolean isNewProject = isNewProject(context, modelType);
			if (isNewProject)
			{
				System.out.println("Loading done");
				setLoadEnabeled(true);
				return loadXMLData(context, modelType);
			}

		}
		else if (modelType == SAMPLE_MODEL || modelType == TEMPLATE_MODEL)
		{
			return loadXMLData(context, modelType);
		}


		boolean res = true;
		try
		{
			String archiveDir;
			if (modelType == LOCAL_MODEL)
				archiveDir = getProjctFolderDataPath(context);
			else if (modelType == REMOTE_MODEL)
				archiveDir = getAutoSaveFolderPath(context);
			else
			{
				System.out.println("MyApplication.loadData: wrong model type "+modelType);
				return false;
			}
			
			String arcFile = archiveDir + File.separator + ARCHIVE_FILE_NAME;
			File file = new File(arcFile);
			if (!file.exists())
			{
				System.out.println("MyApplication.LoadData arcFile does not exist "+arcFile);
				res = false;
			}
			
			else
			{
				FileInputStream fis = new FileInputStream(arcFile);
				BufferedInputStream bis = new BufferedInputStream(fis);
				ObjectInputStream in = new ObjectInputStream(bis);
				m_WallLocations.clear();
				// The stream layout is fixed: two ints come first, and every later read depends on
				// them being in this order.
				int arcVersion = in.readInt();
				int nWalls = in.readInt();
				// Zero walls returns false after the plan list has already been cleared.
				if (nWalls == 0)
				{
					res = false;
				}
				else
				{
					for (int i = 0; i < nWalls; i++) {
						WallLocation wl = new WallLocation(context, 0,i);
						wl.LoadData(context, in, arcVersion, modelType);
						m_WallLocations.add(wl);
					}
					// read floor and ceiling data
					RectF boundBox = getInstance().calcBoundingBox();
					m_floorLocation = new WallLocation (context,m_iFloor, boundBox);
					m_ceilingLocation = new WallLocation(context, m_iCeiling, boundBox);
					int floor = in.readInt();
					// A flag of 1 means the floor's data follows; any other value means none was
					// written.
					if (floor == 1) {
						m_floorLocation.LoadData(context, in, arcVersion, modelType);
					}
					int ceiling = in.readInt();
					if (ceiling == 1){
						m_ceilingLocation.LoadData(context, in, arcVersion, modelType);
					}
					
					// Versions 1 and below stop after the ceiling. The stored camera height is
					// always replaced by 1.5.
					if (arcVersion > 1)
					{
						// read camera position
						for (int i=0; i<3; i++)
							m_cameraPosition[i] = in.readFloat();
						m_cameraPosition[1]=1.5f;
						// read camera view direction
						for (int i=0; i<3; i++)
							m_cameraViewDir[i] = in.readFloat();
						m_rotateX = in.readFloat();
						m_rotateY = in.readFloat();
					}
					in.close();
					m_isContour = false;
				}
			}
		}
		catch (IOException e) 
		{
			System.out.println("MyApplication.LoadData IOException "+e.toString()+"\n"+e.getStackTrace());
			res = false;
		}		
		
		return res;
	}
	
	/**
	 * Reads an int flag followed by a UTF string when the flag is 1. A missing file or any
	 * IOException returns null, and loadHouseState passes that null on as the project name.
	 */
	@Nullable
	public String getLastProjectName(Context context) {
        String lastProjectName = null;
        try
        {
            String rootDir = getApplicationFolderDir(context);
            String rootFile = rootDir + File.separator + "LastProjectName.dat";
            File file = new File(rootFile);
            if (!file.exists())
            {
                Log.d(TAG, "MyApplication.LoadData rootFile does not exist "+rootFile);
            }

            else
            {
                FileInputStream fis = new FileInputStream(rootFile);
                BufferedInputStream bis = new BufferedInputStream(fis);
                ObjectInputStream in = new ObjectInputStream(bis);

                int r = in.readInt();
                if (r == 1)
                    lastProjectName = in.readUTF();
                else
                    lastProjectName = null;
                in.close();
            }
        }
		catch (IOException e)
		{
			Log.d(TAG, "MyApplication.LoadData IOException "+e.toString()+"\n"+e.getStackTrace());
		}

		return lastProjectName;
	}

	/**
	 * Writes 0 when no name is set so getLastProjectName returns null; otherwise it writes 1 and
	 * the name, in the order getLastProjectName reads them.
	 */
	public void saveLastProjectName(Context context)
	{
		try
		{
			String rootDir = getApplicationFolderDir(context);
			makeDirs(rootDir);
			String rootFile = rootDir + File.separator + "LastProjectName.dat";
				
			FileOutputStream fos = new FileOutputStream(rootFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			ObjectOutputStream out = new ObjectOutputStream(bos);
			if (m_projectName == null)
				out.writeInt(0);
			else
			{
				out.writeInt(1);
				out.writeUTF(m_projectName);
			}
			out.flush();
			out.close();

		}
		catch (IOException e) 
		{
			Log.d(TAG, "MyApplication.SaveData IOException "+e.toString()+"\n"+e.getStackTrace());
		}

	}

	/**
	 * For example, iWall 2, iPlane -1 and item 5 give CanvasItem_2_5.jpg, while iPlane 1 gives
	 * CanvasItem_2_1_5.jpg, both in the project data folder.
	 */
	public String getCanvasBitmapPath(Context context, int iWall, int iPlane, int iCanvasItem) 
	{
		String path;
		String archiveDir = getProjctFolderDataPath(context);
        if (iPlane == -1)
			path = archiveDir + File.separator+ "CanvasItem_"+iWall+"_"+iCanvasItem+".jpg";
		else
			path = archiveDir + File.separator+ "CanvasItem_"+iWall+"_"+iPlane+"_"+iCanvasItem+".jpg";
		return path;
	}
	/**
	 * For example, wall 2 gives CanvasGraffiti_2.jpg without a plane and CanvasGraffiti_2_1.jpg on
	 * plane 1.
	 */
	public String getCanvasGraffitiPath(Context context, int iWall, int iPlane)
	{
 		String path;
		String archiveDir = getProjctFolderDataPath(context);
        if (iPlane == -1)
			path = archiveDir + File.separator+ "CanvasGraffiti_"+iWall+".jpg";
		else
			path = archiveDir + File.separator+ "CanvasGraffiti_"+iWall+"_"+iPlane+".jpg";
		return path;
	}
	private boolean isLoadingCanvas = false;
	private boolean m_isContour = false;

	public boolean isContour() {
		return m_isContour;
	}

	// The 2D plan's contour: wall end points in chain order. A closed contour ends with its start
	// point again.
	public Vector<PointF> mContour = new Vector<PointF>();

	/**
	 * Copies references, so the plan list holds the same WallLocation objects the caller holds.
	 */
	public void UpdateWallLocations(Vector<WallLocation> walls) {
		m_WallLocations.clear();
		m_WallLocations.addAll(walls);
	}

	// Hands the 2D plan's walls to the 3D views, which draw the house's rooms: they become the
	// house's one room, built as loadRoomFromTXTFileKinekt builds a room from walls.
	public void UpdateHouse(Context context) {
		// The rooms are cleared even when there are no walls, so an empty plan leaves the house
		// with no rooms at all.
		getHouse().getRooms().clear();
		if (m_WallLocations.isEmpty())
			return;
		Room r = new Room(context, 0);
		for (WallLocation w : m_WallLocations)
			r.addWallLocation(w);
		r.loadWalls(context);
		house.addRoomToList(r);
	}

	// Chains the walls from the first one on, each next wall starting where the chain ends (within
	// 1 mm). The contour is closed once the chain gets back to its start over at least 3 walls.
	public void CalcContour() {
		// For example, walls A (0,0)-(4,0), B (4,3)-(4,0), C (0,3)-(4,3) and D (0,0)-(0,3) give
		// (0,0),(4,0), then B reversed to (4,3), C reversed to (0,3), and D reversed to (0,0),
		// which closes the contour. Walls that never join the chain are ignored. The contour holds
		// the walls' own PointF objects, not copies.
		mContour.clear();
		m_isContour = false;
		// A copy is used so that matched walls can be removed without changing the plan list.
		Vector<WallLocation> walls = new Vector<WallLocation>(m_WallLocations);
		if (walls.isEmpty())
			return;
		PointF[] first = walls.remove(0).m_points;
		PointF last = first[1];
		mContour.add(first[0]);
		mContour.add(last);
		boolean found = true;
		while (found && !m_isContour) {
			found = false;
			for (int i = 0; i < walls.size() && !found; i++) {
				PointF[] p = walls.get(i).m_points;
				// j tells which end of the candidate touches the chain's end: 0 for its start, 1
				// for its end, -1 for neither. The chain then continues to the other end, p[1 -
				// j].
				int j = Utils.getDistance(p[0], last) < 0.001f ? 0 : (Utils.getDistance(p[1], last) < 0.001f ? 1 : -1);
				if (j != -1) {
					last = p[1 - j];
					mContour.add(last);
					walls.remove(i);
					found = true;
				}
			}
			// More than three points means at least three walls. A wall drawn out and back,
			// (0,0)-(4,0)-(0,0), gives only three points and stays open.
			m_isContour = mContour.size() > 3 && Utils.getDistance(last, first[0]) < 0.001f;
		}
	}

	// Area inside the contour in m2 (shoelace formula, the last point joined to the first).
	public float calcAreaBrutto(Context context) {
		// A closed contour repeats its start point, so the wrap-around term adds nothing. For the
		// 4 by 3 example above the terms are 0, 12, 12, 0 and 0, giving 24 / 2 = 12. An empty
		// contour gives 0.
		float area = 0;
		int n = mContour.size();
		for (int i = 0; i < n; i++) {
			PointF a = mContour.get(i), b = mContour.get((i + 1) % n);
			area += a.x * b.y - b.x * a.y;
		}
		return Math.abs(area) / 2;
	}

	// Length of the contour in m.
	public float calcPerimeter(Context context) {
		// Adds only consecutive segments and never a closing one, so an open chain measures just
		// its drawn length, and a closed one already includes the way back. The 4 by 3 example
		// gives 4+3+4+3 = 14.
		float perimeter = 0;
		for (int i = 1; i < mContour.size(); i++)
			perimeter += Utils.getDistance(mContour.get(i - 1), mContour.get(i));
		return perimeter;
	}

	/**
	 * Splits every other line that myLine crosses. When Utils.LineIntersection succeeds with t1
	 * within [0,1] (widened by eps) and t2 strictly inside (eps, 1-eps), it appends a piece from
	 * the other line's first point to the crossing and moves that first point onto the crossing.
	 * The points are changed in place, so anything else sharing those PointF objects moves as
	 * well.
	 */
	public void TestIntersections(Pair<PointF, PointF> myLine, Vector<Pair<PointF, PointF>> allLines) {
		int nLines = allLines.size();
		
		float[] t1 = new float[1], t2 = new float[1];
		for (int i=0; i<nLines; i++)
		{
			Pair<PointF, PointF> otherLine = allLines.get(i);
			// Lines are compared by object identity, so only the very same pair of PointF objects
			// is skipped, not a copy with equal coordinates.
			if (otherLine.first != myLine.first || otherLine.second != myLine.second)
			{
				PointF point = new PointF();
				t1[0]=-1; t2[0]=-1;
				float[][] l1 = {{myLine.first.x, myLine.first.y},{myLine.second.x, myLine.second.y}};
				float[][] l2 = {{otherLine.first.x, otherLine.first.y},{otherLine.second.x, otherLine.second.y}};
				boolean r = Utils.LineIntersection(l1, l2, t1, t2, point);
				float eps = 0.001f;
				if (r &&  t1[0] > -eps && t1[0] < 1+eps && t2[0] > eps && t2[0] < 1-eps)
				{
					PointF v1 = new PointF(otherLine.first.x, otherLine.first.y);
					PointF v2 = new PointF(point.x, point.y);
					Pair<PointF, PointF> cut1 = new Pair<PointF, PointF>(v1, v2);
					allLines.add(cut1);
					otherLine.first.x = point.x;
					otherLine.first.y = point.y;
				}
				// The count is refreshed after each step, so pieces appended during this call are
				// tested against myLine as well.
				nLines = allLines.size();
			}
		}
		
	}

	public void createApplicationFolderDir(Activity context)
	{
		File f = new File(getApplicationFolderDir(context));
		if (!f.exists())
		{
			f.mkdir();
		}
	}

	public boolean isPermissionGranted(Activity context, String strPermission) {

		return ContextCompat.checkSelfPermission(context,strPermission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks only when the permission is missing. The answer arrives in the activity's permission
	 * callback with request code 3.
	 */
	public void checkPermission(Activity context, String strPermission) {

		if (!isPermissionGranted(context, strPermission))
		{

			ActivityCompat.requestPermissions(context, new String[]{strPermission},3);
		}
	}

	/**
	 * The folder is created with a single mkdir, which works because the storage root returned by
	 * getRootDir already exists.
	 */
	public String getApplicationFolderDir(Context context)
	{
		String dir = getRootDir(context) + "/.MyRoom";
		File f = new File(dir);
		if (!f.exists())
			f.mkdir();
		return dir;
	}

	public String ScreenShotRootDir(Context context)
	{
			String dir = getRootDir(context)+"/BuildApp";
		
		makeDirs(dir);
		return dir;
	}
	
	/**
	 * For example, project "Kitchen" gives <root>/.MyRoom/Kitchen/data; with no project name it
	 * gives the autosave folder.
	 */
	public String getProjctFolderDataPath(Context context)
	{
		return m_projectName == null? getAutoSaveFolderPath(context): 
			getApplicationFolderDir(context)+File.separator+m_projectName+File.separator+"data";
	}
	
	/**
	 * The parent of the data folder; shareProject and zipProject zip this whole folder.
	 */
	public String ProjectDir(Context context) 
	{
		return getApplicationFolderDir(context)+File.separator+m_projectName;
	}
	public String getAutoSaveFolderPath(Context context)
	{
		return getApplicationFolderDir(context)+"/AutoSave";
	}
	/**
	 * True when the XML archive exists. REMOTE looks in autosave/data, where
	 * importProjectFromServer unpacks downloads; every other type looks in the project data
	 * folder.
	 */
	public boolean isNewProject(Context context, int modelType)
	{
		String arcFilePath;
		if (modelType == REMOTE_MODEL)
			arcFilePath=getAutoSaveFolderPath(context)+"/data/"+ARCHIVE_XML_FILE_NAME;
		else
			arcFilePath=getProjctFolderDataPath(context)+"/"+ARCHIVE_XML_FILE_NAME;
		boolean res=false;
		File file = new File(arcFilePath);
		if(file.exists())
		{
			res=true;
		}
		
		return res;
	}
	/**
	 * A relative path inside the app's assets, used only through AssetManager.open.
	 */
	public String TemplatesArchiveDir(Context context)
	{
		return "templates/" + m_templateName + "/data";
	}
	public String SampleArchiveDir(Context context) {
		return "sample/data";
	}
	/**
	 * Uses external storage only when it is mounted read-write. Otherwise it falls back to the
	 * app's internal files folder, and the toast is posted through m_myHandler because this can
	 * run on a worker thread.
	 */
	public String getRootDir(Context context)
	{
		String filePath;
		if (testExternalStorage()) 
		{
			filePath = Environment.getExternalStorageDirectory().toString();
		}
		else 
		{
			m_myHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(context, R.string.sdcard_unmounted, Toast.LENGTH_SHORT).show(); 
					
				}
			});
			filePath = getFilesDir().toString();
		}
		return filePath;
	}
	
	public boolean testExternalStorage() 
	{
		boolean mExternalStorageAvailable, mExternalStorageWriteable;
		String state = Environment.getExternalStorageState();

		// The literal strings match Environment.MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY. A
		// read-only card counts as unavailable, because both flags must be true.
		if ("mounted".equals(state)) 
		{
		    // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} 
		else if ("mounted_ro".equals(state)) 
		{
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} 
		else 
		{
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		return mExternalStorageAvailable && mExternalStorageWriteable;

	}
	
	/**
	 * Zips the project folder into autosave/model.zip and remembers the path in zipFilePath.
	 * exportProjectToServer and exportProjectToViewer read that field, so this must run before
	 * either of them.
	 */
	public void zipProject(Context context) 
	{
		String tempDir = getAutoSaveFolderPath(context);
		makeDirs(tempDir);
		String inDir = ProjectDir(context);
		zipFilePath = tempDir+"/model.zip";

		try
		{
			ZipUtility.zipDirectory(inDir, zipFilePath);
			Log.d(TAG, "zipProject " + zipFilePath);
		}
		catch (IOException e) 
		{
			Log.d(TAG, "zipProject exception: "+e.toString());
		}

	
	}
	
	//upload the zipped project to the server
	public boolean exportProjectToServer(Context context, String email) 
	{
		// Sends whatever zipFilePath points to; before zipProject has run the field is null.
		return exportFileToServer(context, zipFilePath, email);
	}

	// Zips the project and sends it to the server for the given address, under a progress dialog.
	public void SendModel(final Activity context, final String email)
	{
		// Zipping and uploading run in order on one worker thread. The handler message then
		// dismisses the dialog whatever the upload's result, which is not reported to the caller.
		showProgressDialog(context, "", "Sending...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				zipProject(context);
				exportProjectToServer(context, email);
				handlerSendModel.sendEmptyMessage(0);
			}
		}).start();
	}

	public String exportProjectToViewer(Context context)
	{
		Log.d(TAG, "exportProjectToViewer");
		// Like exportProjectToServer, it depends on zipProject having set zipFilePath.
		return exportFileToViewer(context, zipFilePath);
	}

	/**
	 * Empties the autosave folder, downloads the zip as <project name>.zip, and unpacks it there
	 * only if every entry stays inside that folder. A later REMOTE load reads autosave/data, so
	 * the zip must contain a data folder for that load to find its archive.
	 */
	public boolean importProjectFromServer(Context context, String url) 
	{
		String tempDir = getAutoSaveFolderPath(context);
		makeDirs(tempDir);
		Utils.DeleteContentOfDirectory(tempDir); //clean autosave folder before loading new content
		String zipFile = tempDir+"/"+m_projectName+".zip";
		boolean res = importFileFromURL(context, url, zipFile);
		if (res)
		{
			try 
			{
				// Checking before unzip keeps entries such as ../x from being written outside the
				// autosave folder; such a zip makes the import return false.
				if (!isZipContainedIn(zipFile, tempDir))
					throw new IOException("zip entry outside of " + tempDir);
				ZipUtility.unzip(zipFile, tempDir);
				res=true;
			} 
			catch (IOException e) 
			{
				res=false;
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * The local file name is the text after the last '/'. For example, a URL ending in
	 * /models/b.zip is saved as b.zip in the application folder.
	 */
	public boolean importFileFromURL(Context context, String url)
	{
		int dot = url.lastIndexOf('/');
		String fileName = url;
		if (dot != -1)
			fileName = url.substring(dot+1);
		String path = getApplicationFolderDir(context)+"/"+fileName;
		return importFileFromURL(context, url, path);
	}
	
	/**
	 * Reads the whole body into memory, then writes it to filePath in one go. With a
	 * Content-Length, the loop reads until exactly that many bytes have arrived and fails on a
	 * short body. Any failure posts an alert on the main thread and returns false.
	 */
	public boolean importFileFromURL(Context context, String url, String filePath)
	{
		boolean res = false;
		try 
		{
			URL u = new URL(url);
			URLConnection uc = u.openConnection();
			if (uc == null)
				throw new IOException("uc = null");
			String contentType = uc.getContentType();
			Log.d(TAG, "importFileFromURL: contentType = "+contentType);
			int contentLength = uc.getContentLength();
            InputStream raw = uc.getInputStream();
			if (raw == null)
				throw new IOException("raw = null");
			InputStream in = new BufferedInputStream(raw);
			if (contentLength < 0) // no Content-Length (a chunked reply): read the body to its end
			{
				// Reading to the end buffers the whole body, and its size then stands in for the
				// missing length, so the loop below reads it back in one pass.
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b = in.read(); b != -1; b = in.read())
					body.write(b);
				in = new ByteArrayInputStream(body.toByteArray());
				contentLength = body.size();
			}
			byte[] data = new byte[contentLength];
			int bytesRead = 0;
			int offset = 0;
			
			while(offset < contentLength) 
			{
				bytesRead = in.read(data, offset, data.length - offset);
				if(bytesRead == -1)
					break;
				offset += bytesRead;
			}
			in.close();

			// A body that ends early throws here, so a partial download is never written to the
			// file.
			if(offset != contentLength) 
			{
				throw new IOException("Only read " + offset + " bytes; Expected " + contentLength + " bytes");
			}
			
			FileOutputStream out = new FileOutputStream(filePath);
	        out.write(data);
	        out.flush();
	        out.close();
	        res = true;
		} 
		catch (final Exception e) 
		{
			
			Log.d(TAG, "importFileFromURL failed: URL="+url+": "+e.toString());
	    	// The dialog is posted through m_myHandler because this method can run on a worker
	    	// thread; the context must be one that can host a dialog.
	    	m_myHandler.post(new Runnable() 
	    	{
	    		@Override
				public void run() 
				{
	    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(e.toString());
					AlertDialog dlg = builder.create();
					dlg.show();
				}
			});
	    	res = false;
		}
		
		return res;
	}
	
	/**
	 * Uses 10-second connect and read timeouts and posts the action sendmodel with the device ID,
	 * email, UTF-8 project name and the file. It succeeds only when the JSON response field equals
	 * "yes", ignoring case; any exception returns false.
	 */
	private boolean exportFileToServer(Context context, String zipFile, String email)
	{
		boolean res;
		try
		{
            HttpClient httpClient = new DefaultHttpClient();
        	int timeoutConnection = 10000;
        	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutConnection);
        	int timeoutSocket = 10000;
        	HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutSocket);
			httpClient.getParams().setParameter("http.socket.timeout", timeoutSocket);
            
			HttpPost postRequest = new HttpPost(myURL);

	        File file = new File(zipFile);

	        FileBody bin = new FileBody(file);
	        String imei = MyApplication.getIMEI(context);

	        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        reqEntity.addPart("action", new StringBody("sendmodel"));
	        reqEntity.addPart("imei", new StringBody(imei));
	        reqEntity.addPart("email", new StringBody(email));
	        reqEntity.addPart("modelname", new StringBody(m_projectName, Charset.forName("UTF-8")));
	        reqEntity.addPart("file_post", bin);
	        postRequest.setEntity(reqEntity);

	        HttpResponse response = httpClient.execute(postRequest);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        String json = reader.readLine();
	        JSONTokener tokener = new JSONTokener(json);
	        JSONObject o = new JSONObject(tokener);
	        String strResponse =  o.getString("response");
	        res = strResponse.equalsIgnoreCase("yes");
	        if (!res)
	        {
	        	Log.d(TAG, "exportFileToServer failed: zipFile="+zipFile+", email="+email+", response: "+json);
	        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			res = false;
			Log.d(TAG, "exportFileToServer exception: "+e.toString());
		}
		return res;
	}
	
	/**
	 * Uses 2-minute timeouts and returns the raw response body whatever the HTTP status. On an
	 * exception it returns null, dismisses the progress dialog and shows the error if the activity
	 * is not finishing; the context must be an Activity, because it is cast to one.
	 */
	private String exportFileToViewer(Context context, String zipFile)
	{
		String s;
		try
		{
            HttpClient httpClient = new DefaultHttpClient();
        	int timeoutConnection = 120000;
        	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutConnection);
        	int timeoutSocket = 120000;
        	HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutSocket);
			httpClient.getParams().setParameter("http.socket.timeout", timeoutSocket);
            
			String url = "http://api-server.example/5il/api.php";
			HttpPost postRequest = new HttpPost(url);

	        File file = new File(zipFile);
	        FileBody bin = new FileBody(file, "application/zip");

	        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        reqEntity.addPart("file_post", bin);
	        postRequest.setEntity(reqEntity);

	        HttpResponse response = httpClient.execute(postRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            s = EntityUtils.toString(response.getEntity()); //response string
            Log.d(TAG, "exportFileToViewer statusCode = "+statusCode+", respEntity = "+s);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
			s = null;
	    	m_myHandler.post(new Runnable() 
	    	{
	    		@Override
				public void run() 
				{
	    			MyApplication.dismissProgressDialog();

	    	        if(!((Activity)context).isFinishing())
	    	        {
		    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(e.toString());
						AlertDialog dlg = builder.create();
						dlg.show();
	    	        }
				}
			});
		}
		
		return s;
	}

	/**
	 * Appends the first line of the reply plus a newline to res. It returns true whenever the
	 * request completes, without looking at the content.
	 */
	public boolean getProjectNamesFromServer(Context context, StringBuilder res) 
	{
		boolean r;
		try
		{
			String imei = MyApplication.getIMEI(context);

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(myURL);
	        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("action", new StringBody("loadmodels"));
	        reqEntity.addPart("imei", new StringBody(imei));
            postRequest.setEntity(reqEntity);

	        HttpResponse response = httpClient.execute(postRequest);
	        BufferedReader reader = new BufferedReader(
	        		new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        String line = reader.readLine();
	        res.append(line).append("\n");
	        r = true; 
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e(TAG, "getProjectNamesFromServer() : Exception "+e);
			r = false;
		}
		return r;
	}
	
	
	/**
	 * Returns the secure ANDROID_ID. Every request here sends it in the field named imei.
	 */
	public static String getIMEI(Context context)
	{
		//get device id
		return android.provider.Settings.Secure.getString(context.getContentResolver(),
		                android.provider.Settings.Secure.ANDROID_ID);
	}

	
	/**
	 * On a reply other than "yes", the server's msg field is appended to error for the caller to
	 * show. Exceptions return false and leave error unchanged.
	 */
	public boolean signUp(Context context, String imei, String email, StringBuilder error)
	{
		boolean res;
		try
		{
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(myURL);
	        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        reqEntity.addPart("action", new StringBody("signup"));
	        reqEntity.addPart("imei", new StringBody(imei));
	        reqEntity.addPart("email", new StringBody(email));
	        postRequest.setEntity(reqEntity);
	        HttpResponse response = httpClient.execute(postRequest);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        String json = reader.readLine();
	        JSONTokener tokener = new JSONTokener(json);
	        JSONObject o = new JSONObject(tokener);
	        String strResponse =  o.getString("response");
	        res = strResponse.equalsIgnoreCase("yes");
	        if (!res)
	        {
	        	String strError = o.getString("msg");
	        	error.append(strError);
	        }
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * Stores one boolean through an ObjectOutputStream in authentication.bin. isAuthenticatied
	 * reads it back with the same stream type, so the two must stay in step.
	 */
	public void setAuthentication(Context context, boolean b)
	{
		Log.d(TAG, "setAuthentication");
        String filePath = getApplicationFolderDir(context)+"/authentication.bin";
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filePath));
			out.writeBoolean(b);
			out.close();
			Log.d(TAG, "setAuthentication succeeded");
		}
		catch (Exception e)
		{
            e.printStackTrace();
            Log.d(TAG, "Exception: "+e.getMessage());
        }

    }
	
	/**
	 * A missing or unreadable file counts as not authenticated.
	 */
	public boolean isAuthenticatied(Context context)
	{
		boolean res = false;
		Log.d(TAG, "isAuthenticatied");
        String filePath = getApplicationFolderDir(context)+"/authentication.bin";
		try
		{
			FileInputStream fis = new FileInputStream(filePath);
			ObjectInputStream in = new ObjectInputStream(fis);
			res = in.readBoolean();
			Log.d(TAG, "res = "+res);
		}
		catch (Exception e)
		{
            e.printStackTrace();
            res = false;
            Log.d(TAG, "Exception: "+e);
        }
		return res;
	}
	/**
	 * Only checks that some active network exists, not that a server can be reached. When there is
	 * none, it shows a toast on the UI thread.
	 */
	public boolean isConnected(Activity context)
	{
		ConnectivityManager connectivityManager 
        	= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		boolean res = activeNetInfo != null;
		
		if (!res)
		{
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(context, R.string.NetworkConnectionFailed, Toast.LENGTH_LONG);
					toast.show();
				}});
		}
		return res;
	}

	/**
	 * Unlike its neighbours it throws network and JSON errors to the caller instead of returning
	 * false.
	 */
	public boolean isUserExist(Context context) throws Exception
	{
		String url = myURL;
    	String imei = MyApplication.getIMEI(context);
    	
    	HttpClient httpClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(url);
        
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        reqEntity.addPart("action", new StringBody("isexist"));
        reqEntity.addPart("imei", new StringBody(imei));
        postRequest.setEntity(reqEntity);
        
        HttpResponse httpResponse = httpClient.execute(postRequest);

        BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
        String json = reader.readLine();
        
        JSONTokener tokener = new JSONTokener(json);
        JSONObject o = new JSONObject(tokener);
        String r = o.getString("response");
        return r.equalsIgnoreCase("yes");
	}

	/**
	 * Sends modelId as permission_id with the action deletepermission; success means the JSON
	 * response is "yes".
	 */
	public boolean deleteRemoteProject(Context context, String modelId) {
		boolean res;
		try
		{
			String imei = MyApplication.getIMEI(context);

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(myURL);
	        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("action", new StringBody("deletepermission"));
	        reqEntity.addPart("imei", new StringBody(imei));
	        reqEntity.addPart("permission_id", new StringBody(modelId));
            postRequest.setEntity(reqEntity);

			HttpResponse response = httpClient.execute(postRequest);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			String json = reader.readLine();
			JSONTokener tokener = new JSONTokener(json);
			JSONObject o = new JSONObject(tokener);
			String r = o.getString("response");
			res = r.equalsIgnoreCase("yes");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	/**
	 * On success, the array field is appended to texturesJson as raw JSON text for the caller to
	 * parse.
	 */
	public boolean getRemoteTextures(Context context, int categoryID, StringBuilder texturesJson) {
		boolean res;
		try
		{
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(myURL);
	        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("action", new StringBody("get_textures_by_category"));
            reqEntity.addPart("imei", new StringBody(MyApplication.getIMEI(context)));
	        reqEntity.addPart("category_id", new StringBody(Integer.toString(categoryID)));
            postRequest.setEntity(reqEntity);

	        HttpResponse response = httpClient.execute(postRequest);
	        
	        BufferedReader reader = new BufferedReader(
	        		new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        String r = reader.readLine();
	        JSONTokener tokener = new JSONTokener(r);
	        JSONObject o = new JSONObject(tokener);
	        r = o.getString("response");
	        res = r.equalsIgnoreCase("yes");
	        if (res)
	        {
	        	texturesJson.append(o.getString("array"));
	        }
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	/**
	 * A fire-and-forget notice: the response is ignored and errors are only printed.
	 */
	public void UseTextureNotify(Context context, int textureID)
	{
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(myURL);
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("action", new StringBody("use_notify"));
            reqEntity.addPart("imei", new StringBody(MyApplication.getIMEI(context)));
            reqEntity.addPart("type", new StringBody("textures"));
            reqEntity.addPart("id", new StringBody(Integer.toString(textureID)));
            postRequest.setEntity(reqEntity);
            httpClient.execute(postRequest);
		}
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * The object ID is part of the type field; for example, id 7 sends 3d_objects_id_7.
	 */
	public void UseNotifyExternObj(Context context, int id)
	{
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(myURL);     
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("action", new StringBody("use_notify"));
            reqEntity.addPart("imei", new StringBody(MyApplication.getIMEI(context)));
            reqEntity.addPart("type", new StringBody("3d_objects_id_"+id));
            postRequest.setEntity(reqEntity);
            httpClient.execute(postRequest);
		}
        catch (Exception e) 
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Uses 3-second timeouts and a form body with one request field holding JSON. For example,
	 * categoryID 5 sends request={"action":"getCategory","category_id":"5"}. getUngzippedContent
	 * decompresses the reply when it is gzip-encoded, and only its first line is appended to sb.
	 */
	public boolean getRemoteExternObjects(Context context, StringBuilder sb, int categoryID) 
	{
		boolean res = false;
		try
		{
            HttpClient httpClient = new DefaultHttpClient();
    		int timeoutConnection = 3000;
    		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutConnection);
    		int timeoutSocket = 3000;
    		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutSocket);
    		HttpPost postRequest = new HttpPost("http://objects-server.example/BuildApp-API/index.php");
            postRequest.addHeader("content-type", "application/x-www-form-urlencoded");
            postRequest.addHeader("accept", "application/json");
            postRequest.addHeader("accept-encoding", "gzip,deflate");
            postRequest.addHeader("accept-language", "en-US,en,q=0.8");
            postRequest.addHeader("content-type", "application/json");
            String jsonReq = "request={\"action\":\"getCategory\",\"category_id\":\""+Integer.toString(categoryID)+"\"}";
            StringEntity params =new StringEntity(jsonReq);
            postRequest.setEntity(params);

	        HttpResponse response = httpClient.execute(postRequest);
	        InputStream inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	        String json = reader.readLine();
	        sb.append(json);
	        res = true;
		}
		catch (Exception e) 
		{
			// failures are not logged
			res = false;
		}
		return res;
	}
	
	/**
	 * For example, id 7 gives <application folder>/ExternObjects/7.
	 */
	public String getDirExternObjects(Context context, int id) 
	{
		return getApplicationFolderDir(context)+"/ExternObjects/"+id;
	}
	
	/**
	 * Counts an object as downloaded when its folder holds at least one .obj file. listFiles
	 * returns null on an I/O error, which also counts as not loaded.
	 */
	public boolean isExternObjectLoaded(Context context, int id)
	{
		String objDir = getDirExternObjects(context, id);
		File dir = new File(objDir);
        boolean res = false;
		if (dir.exists()) 
		{

			final String OBJ_SUFFIX = ".obj";
			File[] arr = dir.listFiles(new FilenameFilter() 
			{
			    @Override
				public boolean accept(File dir, String name) 
			    {
			        return name.endsWith(OBJ_SUFFIX);
			    }
			});
			if (arr != null && arr.length != 0)
				res = true;
		}
		return res;
	}
	
	/**
	 * Downloads the object zip into the application folder, unpacks it into the object's folder
	 * only if every entry stays inside it, and always deletes the zip. The icon paths are set
	 * before the icons are fetched, so they are filled in even if a download fails. && skips the
	 * large icon when the small one fails.
	 */
	public boolean importExternObject(Context context, ExternalObject o) 
	{
		String objUrl = o.objUrl();
		int dot = objUrl.lastIndexOf('/');
		String fileName = objUrl;
		if (dot != -1)
			fileName = objUrl.substring(dot+1);
		String zipFile = getApplicationFolderDir(context)+"/"+fileName;
		boolean res = importFileFromURL(context, objUrl, zipFile);
		if (res)
		{
			String objDir = getDirExternObjects(context, o.id());
			makeDirs(objDir);
			if (isZipContainedIn(zipFile, objDir))
				Utils.unpackZipFile(objDir, zipFile);
			else
				res = false;
			new File(zipFile).delete();
			if (res)
			{
				o.m_smallIconPath = objDir+"/smallIcon.png";
				o.m_largeIconPath = objDir+"/largeIcon.png";
				res = importFileFromURL(context, o.smallIconUrl(), o.m_smallIconPath) && importFileFromURL(context, o.largeIconUrl(), o.m_largeIconPath);
			}
		}
		return res;
	}	

	/**
	 * Every entry's canonical path must equal the target folder or start with the folder plus a
	 * separator. The separator stops prefix tricks: for target objs/7, the entry ../70/a resolves
	 * to objs/70/a, which starts with objs/7 but not with objs/7/, so it is rejected. I/O errors
	 * return false, and the zip is always closed in finally.
	 */
	private static boolean isZipContainedIn(String zipFile, String destDir)
	{
		ZipFile zf = null;
		try
		{
			String base = new File(destDir).getCanonicalPath();
			zf = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements())
			{
				String p = new File(destDir, entries.nextElement().getName()).getCanonicalPath();
				if (!p.equals(base) && !p.startsWith(base + File.separator))
					return false;
			}
			return true;
		}
		catch (IOException e)
		{
			Log.d(TAG, "isZipContainedIn exception: "+e.toString());
			return false;
		}
		finally
		{
			try
			{
				if (zf != null)
					zf.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like showProgressDialog but without its cancel setup, and ProgressDialog.show without a
	 * cancelable argument creates a dialog that cannot be cancelled.
	 */
	public static void progressDialog(Context ctx, String title, String message)
	{
		
		MyApplication.dismissProgressDialog();
		m_progressDlg = ProgressDialog.show(ctx, title, message);
	}

	/**
	 * Splits the wall at iEdge at vertex. The new wall, from the old start to vertex, is appended
	 * at the end of the list with index 0 and room 0. The old wall's start point is moved in place
	 * to vertex, and its doors are cleared. For example, (0,0)-(4,0) split at (1,0) adds
	 * (0,0)-(1,0) and leaves (1,0)-(4,0).
	 */
	public void insertVertexToEdge(Context context, PointF vertex, ArrayList<WallLocation> walls, int iEdge) 
	{
		WallLocation wl = walls.get(iEdge);
		PointF points[] = new PointF[2];
		points[0] = new PointF(wl.m_points[0].x, wl.m_points[0].y);
		points[1]=  new PointF(vertex.x, vertex.y);
		walls.add(new WallLocation(context, points, Settings.getHeight(context),0,0));
		points[0]=null;points[1]=null;
		// The start PointF is changed in place rather than replaced, so any other wall or contour
		// sharing that object moves too.
		wl.m_points[0].x = vertex.x;
		wl.m_points[0].y = vertex.y;
		wl.getDoor().clear();
		wl.clearDoorDist();
	}

	private boolean rightDoorExcessingFlag;

	public void setRightDoorExcessingFlag(boolean b) {
		rightDoorExcessingFlag = b;
	}

	public boolean isRightDoorExcessingFlag() {
		return rightDoorExcessingFlag;
	}

	public int getRoomToAddTemplateIndex() {
		return roomToAddTemplateIndex;
	}

	/**
	 * Stores the template position together with the flag; isAddRoom adds the edit-mode and
	 * build-mode conditions on top of the flag.
	 */
	public void setAddingRoom(boolean isAddingRoom, int position) {
		this.isAddingRoom = isAddingRoom;
		roomToAddTemplateIndex = position;
	}

	/**
	 * All three must hold: the flag set by setAddingRoom, BUILD edit mode and the ADD_ROOM build
	 * mode. Changing the edit mode resets the build mode, so this turns false until ADD_ROOM is
	 * chosen again.
	 */
	public boolean isAddRoom() {
		return isAddingRoom && getEditMode() == Constants.EDIT_MODE.BUILD && getBuildModeNumber() == Constants.BUILD_MODE.ADD_ROOM;
	}

	public void setRay(Ray ray) {
		this.ray = ray;
	}

	public Ray getRay() {

		return ray;
	}

	/**
	 * Going through setBuildModeNumber stores the current build mode as the old one, so
	 * resetBuildModeNumber after an edit-mode change restores the build mode from before it.
	 */
	public void setEditMode(Constants.EDIT_MODE editMode) {
		this.editMode = editMode;
		setBuildModeNumber(Constants.BUILD_MODE.NONE);
	}

	public Constants.EDIT_MODE getEditMode() {

		return editMode;
	}
	private NavigatorTouchHelper navigator;
	private Constants.DesignMode designMode = Constants.DesignMode.NONE;

	public Constants.DesignMode getDesignMode() {
		return designMode;
	}

	public void setDesignMode(Constants.DesignMode designMode) {
		this.designMode = designMode;
	}


	public void setGrid(SurfaceLines grid) {
		this.grid = grid;
	}

	public SurfaceLines getGrid() {
		return grid;
	}

	private SurfaceLines grid;

	public NavigatorTouchHelper getNavigator() {
		return navigator;
	}

	/**
	 * Builds a new helper each time, replacing any earlier one; getNavigator returns null until
	 * this has been called.
	 */
	public void initNavigator(Context context) {
		navigator = new NavigatorTouchHelper(context);

	}
}
