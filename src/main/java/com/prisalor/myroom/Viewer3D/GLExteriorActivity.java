/*
 * Runs the 3D house screen: a GL view with build, design, camera and main-menu controls whose taps
 * set modes on the application singleton and the house it owns, and then ask the view for a new
 * frame. Pressing an arrow button sets a move direction and starts MoveThread, which gets this
 * activity as its Movable, so its callbacks are getMoveMode and the Move methods that step the
 * camera; a two-finger drag rotates the camera instead. Save, share, screenshot-share and
 * new-house chain through shared flags: an unnamed project is named first through
 * onSaveProjectDialog, whose handler resumes the flow that asked. onStart builds the bubble menu
 * and starts autosave, which onStop cancels, and onPause keeps the camera mode for onResume.
 */
package com.prisalor.myroom.Viewer3D;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.prisalor.myroom.BuildFlavor;
import com.prisalor.myroom.ExternObjCategoriesAdapter;
import com.prisalor.myroom.ExternObjGrid;
import com.prisalor.myroom.ExternalObject;
import com.prisalor.myroom.ITipsDlg;
import com.prisalor.myroom.LoadProjectActivity;
import com.prisalor.myroom.LoginActivity;
import com.prisalor.myroom.MainMenuDlg;
import com.prisalor.myroom.MyMainMenu;
import com.prisalor.myroom.NewProject;
import com.prisalor.myroom.R;
import com.prisalor.myroom.RoomTemplateGallery;
import com.prisalor.myroom.Server;
import com.prisalor.myroom.Settings;
import com.prisalor.myroom.SplashScreenActivity;
import com.prisalor.myroom.TipsDlg;
import com.prisalor.myroom.UI.CenteredToast;
import com.prisalor.myroom.ViewSummaryInformation;
import com.prisalor.myroom.ZipUtility;
import com.prisalor.myroom.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class GLExteriorActivity extends GLActivity implements View.OnClickListener, ITipsDlg, MoveThread.Movable {
	/**
	 * These are static so the camera mode and angles outlive this activity instance. onPause
	 * writes them, the angles only in 3D (ROTATE) mode, and -45 and -101 are only the values
	 * before the first such pause.
	 */
	protected static Constants.CameraMode navigationMode = null;
	protected static double rotateX = -45;
	protected static double rotateY = -101;
    final float speed = 0.1f;
    
    /**
     * Receives this activity as both context and Movable, so the Move callbacks and getMoveMode
     * below are what it works through.
     */
    MoveThread moveThread = new MoveThread(this, this);
	/**
	 * Last position of the second pointer; it is reset on ACTION_POINTER_DOWN and after each move,
	 * so every rotate call gets only the change since the previous event.
	 */
	float startX;
	float startY;

	private ImageButton lockViewBtn;
	private ProgressDialog m_progressDlg;

	/**
	 * Display density, used to turn the dp offsets in toggleAddMenu and drawBubbles into pixels,
	 * e.g. 150 dp at density 2 is 300 px.
	 */
	private float scale;

	private View mainMenu;

	private View addMenuBtn;

	/**
	 * Set just before Save so that the handler of the naming dialog knows which flow to resume;
	 * Save copies and clears all three at once.
	 */
	private boolean isSaveDueToSharingNeed = false;
	private boolean isNewHouseAfterSave = false;
	private boolean isScreenShootShareAfterSave = false;

	/**
	 * Created in onStart and cancelled and nulled in onStop; a cancelled Timer cannot be scheduled
	 * again, so each start builds a new one.
	 */
	private Timer autoSaveTimer;

	/**
	 * Shared by the four arrow buttons, which it tells apart by view id.
	 */
	private View.OnTouchListener moveButtonListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// ACTION_MASK strips the pointer index bits, so the second finger's POINTER_DOWN
			// compares equal to the constant.
			int actionCode = action & MotionEvent.ACTION_MASK;
			// With two fingers only pointer index 1 drives rotation, and no direction is set,
			// whichever button is under them.
			if(event.getPointerCount() == 2){
				if(actionCode == MotionEvent.ACTION_POINTER_DOWN){
					startX = event.getX(1);
					startY = event.getY(1);
				} else if(actionCode == MotionEvent.ACTION_MOVE){
					float dx = event.getX(1) - startX;
					float dy = event.getY(1) - startY;

					// Deltas are in screen pixels, e.g. a drag from x 100 to 130 passes dx 30.
					myApp.getNavigator().rotate(dx, dy);

					startX = event.getX(1);
					startY = event.getY(1);
				}
			} else if(actionCode == MotionEvent.ACTION_DOWN){
				if(v.getId() == R.id.backwardBtn){
					moveMode = Constants.MOVE.BACKWARD;
				} else if(v.getId() == R.id.forwardBtn){
					moveMode = Constants.MOVE.FORWARD;
				} else if(v.getId() == R.id.leftBtn){
					moveMode = Constants.MOVE.LEFT;
				} else if(v.getId() == R.id.rightBtn){
					moveMode = Constants.MOVE.RIGHT;
				} else {
					return false;
				}
				moveThread.Start();
			} else if(actionCode == MotionEvent.ACTION_UP){
				moveMode = Constants.MOVE.NONE;
			}
			return true;
		}
	};

	/**
	 * Bubble buttons found in onStart; they must be set before BubbleView is built, because its
	 * constructor copies them into its lists.
	 */
	public View moveView;
	public View rotateView;
	public View paintView;
	public View zoomView;
	public View deleteView;
	/**
	 * Same object as this, kept as an Activity for calls that need one.
	 */
	Activity m_context;
	public GLView m_view;
	
	MainMenuDlg m_mainMenuDlg;
	
	static final String TAG = "MyRoom";
	/**
	 * Application singleton holding the house, navigator, modes and project name that every
	 * handler here reads and changes.
	 */
	static MyApplication myApp = MyApplication.getInstance();

	Tutorial tuto;
	MyMainMenu myMainMenu;

	/**
	 * Written on the UI thread by the touch listener and returned through getMoveMode.
	 */
	private Constants.MOVE moveMode = Constants.MOVE.NONE;
	
    TipsDlg _tipsDlg;
	private NewProject newProjectInstance;
	public BubbleView bubbleView;
	private ViewGroup buildMenuContainer;
    
	/**
	 * Made on the main thread, so its messages run there; onSelectExternObject's worker sends -1
	 * when importing a remote object fails, and other codes are ignored.
	 */
	private Handler m_importHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg.what == -1)		//Failed import extern object
			{
				Activity activity = GLExteriorActivity.this;
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() 
					{
						m_progressDlg.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(R.string.importObjectFailed);
						builder.show();
					}
				});

			}
		}
	};
	
	/**
	 * Receives the parse result from onSelectExternObject's worker: code 0 carries the
	 * ExternalObject in obj and turns adding mode on so it can be placed, any other code turns it
	 * off. The loading dialog is closed in both cases.
	 */
	private Handler m_parseThreadHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if(m_progressDlg!=null && m_progressDlg.isShowing())
				m_progressDlg.dismiss();
			if(msg.what == 0) {
				Toast.makeText(GLExteriorActivity.this, R.string.placeYourObjectInPlan, Toast.LENGTH_LONG).show();
				final ExternalObject obj = (ExternalObject) msg.obj;
				MyApplication.getInstance().setAddingObject( true );
				MyApplication.getInstance().onSelectObjectFromGallery( obj );
			} else {
				MyApplication.getInstance().setAddingObject( false );
				Toast.makeText(GLExteriorActivity.this, "Parsing has failed", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "PlanActivity: Parsing has failed");
			}
		}
	};

	/**
	 * Positive discards the model, and negative calls Save first; the model is cleared once the
	 * named project has been saved. Clearing pushes an undo state, so the empty house becomes the
	 * undo baseline.
	 */
	DialogInterface.OnClickListener newProjectDialog = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			 if(which == DialogInterface.BUTTON_POSITIVE) {

				 // An empty name makes later Save, share and new-house calls treat the house as
				 // never saved.
				 myApp.setProjectName("");
				 myApp.ClearModel(GLExteriorActivity.this);
				 m_view.requestRender();
				 myApp.getHouse().addUndo(GLExteriorActivity.this.m_context);
				 refreshUndoRedo();
				 ((TextView)findViewById(R.id.startAddText)).setText("Start");
			 }

			 else if(which == DialogInterface.BUTTON_NEGATIVE) {

				 // Save hands this flag on to onSaveProjectDialog, whose handler calls this
				 // listener again with BUTTON_POSITIVE once a name is given.
				 isNewHouseAfterSave = true;
				 Save( getApplicationContext() );
			 }
		}
	};

	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		MyApplication.dismissProgressDialog( );		
		Log.d(TAG, "GLExterionActivity.onCreate");
		m_context = this;
		// Set before setContentView: the GLView's renderer creates the house with it.
		MyApplication.mContext = this;

		FacebookSdk.sdkInitialize(this.getApplicationContext());
		// Window features must be requested before content is set, so this step precedes
		// setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN );

		super.onCreate(savedInstanceState);

		final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		activityManager.getDeviceConfigurationInfo();
	        
		// Inflating the layout creates the GLView; every later findViewById and use of m_view
		// depends on this step.
		setContentView(R.layout.glexterior_activity_layout);
		m_view = (GLView)findViewById( R.id.glView );
		scale = getResources().getDisplayMetrics().density;

		myApp.Init(this);

		// The tool layout is inflated without a parent and laid over the GL view, anchored to the
		// right edge.
		View toolsLayout = LayoutInflater.from(this)
				.inflate(R.layout.exterior_view_tools, null);

		FrameLayout.LayoutParams leftLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);

		addContentView(toolsLayout, leftLayout);
		lockViewBtn = (ImageButton)findViewById(R.id.rotate3dBtn);
		mainMenu = findViewById(R.id.mainMenuContainer);
		
		showExternalView();
        
		// All four arrow buttons share the same listener; it switches on view id.
		findViewById(R.id.forwardBtn).setOnTouchListener(moveButtonListener);
		findViewById(R.id.backwardBtn).setOnTouchListener(moveButtonListener);
		findViewById(R.id.leftBtn).setOnTouchListener(moveButtonListener);
		findViewById(R.id.rightBtn).setOnTouchListener(moveButtonListener);
		findViewById(R.id.backBtn).setVisibility(View.GONE);

		// Top-down fly mode starts selected; the other camera buttons start unselected.
		findViewById(R.id.airplaneMode).setSelected(true);

		refreshUndoRedo();

		// The text follows whether an access token is held at creation; onResume sets it again
		// from the login state.
		if(LoginActivity.accessToken != null)
			((Button) findViewById(R.id.open_login)).setText("Logout");
		else ((Button)findViewById(R.id.open_login)).setText("Login");

		tuto = new Tutorial(this);
		ViewGroup.LayoutParams wcwc = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Walk-through mini map added above everything else; onNavigationModeClick shows it only
		// in walk-through and hides it otherwise.
		m_mapView = new InteriorViewMap(this);
		addContentView(m_mapView, wcwc);

		// Create global configuration and initialize ImageLoader with this configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(

				this).build();

		ImageLoader.getInstance().init(config);

		// Must come after setContentView, since it gives its handler to m_view's renderer.
		initShareScreenShootHandler();
	}

	/**
	 * Undo is disabled when the stack reports empty and redo when it reports full; each is made
	 * visible only in its enabled branch.
	 */
	public void refreshUndoRedo() {
		if(myApp.getHouse().isUndoRedoStackEmepty()) {
			findViewById(R.id.undo_btn).setEnabled(false);
		} else {
			findViewById(R.id.undo_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.undo_btn).setEnabled(true);
		}
		if(myApp.getHouse().isUndoRedoStackFull()) {
			findViewById(R.id.redo_btn).setEnabled(false);
		} else {
			findViewById(R.id.redo_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.redo_btn).setEnabled(true);
		}
	}

	/**
	 * Cancels the timer onStart created; without it each restart would leave another timer running
	 * autosaves.
	 */
	protected void onStop()
	{
		Log.d("autosaving", "autosaving stoped");
		autoSaveTimer.cancel();
		autoSaveTimer = null;
		super.onStop();
	}

	private void startAutoSaveTimer() {
		Log.d( "autosaving", "autosaving started" );
		// Runs on the Timer's own thread, not the UI thread.
		TimerTask autoSaveTask = new TimerTask()
		{
			@Override
			public void run()
			{
				myApp.autoSave(GLExteriorActivity.this);
			}
		};

		// make autosave every 2 min
		autoSaveTimer = new Timer();
		// First save after one full AUTO_SAVE_RATE period in milliseconds, then every period at a
		// fixed rate.
		autoSaveTimer.scheduleAtFixedRate( autoSaveTask, Constants.AUTO_SAVE_RATE, Constants.AUTO_SAVE_RATE );
	}

	protected void onStart() {
		super.onStart();
		rotateView = findViewById(R.id.rotateObjBtn);
		moveView = findViewById(R.id.moveObjBtn);
		paintView = findViewById(R.id.paintObjBtn);
		zoomView = findViewById(R.id.zoomObjBtn);
		deleteView = findViewById(R.id.deleteObjBtn);
		// Must follow the five lookups above, since the constructor copies those fields into its
		// lists.
		bubbleView = new BubbleView();
		m_view.initBubbles();
		startAutoSaveTimer();
		View editMenu = findViewById(R.id.editMenu);
		buildMenuContainer = (ViewGroup)this.findViewById((R.id.buildMenuContainer));
		addMenuBtn = findViewById(R.id.addButtonLayout);
		// Hands the edit menu to the application, which owns showing it.
		myApp.setEditMenu(editMenu);
		TextView scaleText = (TextView) findViewById(R.id.map_scale_text);
		String units = Settings.getUnits(this);
		// Shows the 4.5 m map scale. For other units, Math.round(450.0)/100.0 gives 4.5 metres,
		// which is converted to feet and shown with up to two decimals.
		if(units.equals("meters")){
			scaleText.setText("4.5 m");
		} else {
			float num = (float) (Math.round(450.0) / 100.0);
			scaleText.setText(new DecimalFormat("##.##").format(Settings.convertToFeet(num)) + " ft");
		}
		// Flips the build fan open or shut and sets edit mode to BUILD each time the screen
		// starts.
		toggleAddMenu();
	}

	/**
	 * 0 clears all the build buttons, and a positive id also selects that one.
	 */
	private void unselectRest(int except) {
		findViewById(R.id.addRoomBtn).setSelected(false);
		findViewById(R.id.delete_btn).setSelected(false);
		findViewById(R.id.paintWallBtn).setSelected(false);
		findViewById(R.id.addDoorBtn).setSelected(false);
		findViewById(R.id.addWindowBtn).setSelected(false);
		// Resets only the paint, door and window circle styles; with false as the first argument
		// the -1 ids are never looked up.
		setSelectedInMenu(false, -1, -1);
		if(except > 0)
			findViewById(except).setSelected(true);
	}

	/**
	 * Each case but Room toggles its button and falls back to BUILD_MODE.NONE when toggled off.
	 * While the tutorial limit applies, a pressed button also drops its blink animation.
	 */
	public void buildMenuClickListener(View view){
		// Any open bubble menu is closed before a build mode changes.
		bubbleView.closeBubbles();
		switch (view.getId()){
			case R.id.delete_btn:
				if (tuto.TutorialWarnsLimit()) {
					view.clearAnimation();
					view.setBackgroundResource(R.drawable.category_button_selector);
				}
				view.setSelected(!view.isSelected());
				// The toggle runs first, so the id is passed only when the button is now on; 0
				// clears all, so a second tap leaves nothing selected.
				unselectRest(view.isSelected() ? R.id.delete_btn : 0);
				myApp.getHouse().unselecSelectedRoom();
				if(view.isSelected()){
					CenteredToast.makeText(this, "Pick a wall to delete", Toast.LENGTH_SHORT).show();
					myApp.setBuildModeNumber(Constants.BUILD_MODE.DELETE_WALL);
				}else {
					myApp.setBuildModeNumber(Constants.BUILD_MODE.NONE);
				}
				break;

			case R.id.addRoomBtn:
				if (tuto.TutorialWarnsLimit()) {
					view.clearAnimation();
					view.setBackgroundResource(R.drawable.category_button_selector);
				}
				// The room gallery opens on every press and turns adding on; its cancel turns it off.
				RoomTemplateGallery.showGallery(this);
				// Adding a room closes the build fan and keeps only this button selected.
				closeAddMenu();
				unselectRest(R.id.addRoomBtn);
				myApp.setBuildModeNumber(Constants.BUILD_MODE.ADD_ROOM);

				break;

			//Change Build Mode To BUILD_MODE.PAINT_WALL
			case R.id.paintWallBtn:
				if (tuto.TutorialWarnsLimit()) {
					view.clearAnimation();
					view.setBackgroundResource(R.drawable.category_button_selector);
				}
				view.setSelected(!view.isSelected());
				if(view.isSelected()){
					unselectRest(R.id.paintWallBtn);
					myApp.setBuildModeNumber(Constants.BUILD_MODE.PAINT_WALL);
					setSelectedInMenu(true, R.id.paintWallBtn, R.id.paintWallText);
				}else {
					myApp.setBuildModeNumber(Constants.BUILD_MODE.NONE);
					setSelectedInMenu(false, R.id.paintWallBtn, R.id.paintWallText);
				}
				break;

			//Change Build Mode To BUILD_MODE.ADD_DOOR and tell the user he should click on the wall he wants to set the door on
			case R.id.addDoorBtn:
				if (tuto.TutorialWarnsLimit()) {
					view.clearAnimation();
					view.setBackgroundResource(R.drawable.category_button_selector);
				}

				view.setSelected(!view.isSelected());
				if(view.isSelected()){
					unselectRest(R.id.addDoorBtn);
					CenteredToast.makeText(this, R.string.insert_door, Toast.LENGTH_SHORT).show();
					MyApplication.getInstance().setBuildModeNumber(Constants.BUILD_MODE.ADD_DOOR);
					MyApplication.getInstance().getHouse().unselecSelectedRoom();
					setSelectedInMenu(true, R.id.addDoorBtn, R.id.addDoorText);
				}else {
					MyApplication.getInstance().setBuildModeNumber(Constants.BUILD_MODE.NONE);
					setSelectedInMenu(false, R.id.addDoorBtn, R.id.addDoorText);
				}
				break;

			//Change Build Mode To BUILD_MODE.ADD_WINDOW and tell the user he should click on the wall he wants to set the window on
			case R.id.addWindowBtn:
				// Unlike the cases above, this one has no tutorial check, so its blink animation
				// is left as it is.
				view.setSelected(!view.isSelected());
				if(view.isSelected()){
					unselectRest(R.id.addWindowBtn);
					CenteredToast.makeText(this, R.string.insert_window, Toast.LENGTH_LONG).show();
					MyApplication.getInstance().setBuildModeNumber(Constants.BUILD_MODE.ADD_WINDOW);
					MyApplication.getInstance().getHouse().unselecSelectedRoom();
					setSelectedInMenu(true, R.id.addWindowBtn, R.id.addWindowText);
				}else {
					MyApplication.getInstance().setBuildModeNumber(Constants.BUILD_MODE.NONE);
					setSelectedInMenu(false, R.id.addWindowBtn, R.id.addWindowText);
				}
				break;
		}
	}

	/**
	 * Toggles the add-object, wall-texture and delete-object buttons, each clearing the other
	 * two's selection where listed, and sets the design mode to match.
	 */
	public void designMenuClickListener(View view){
		switch (view.getId()){
			case R.id.addObject:
				view.setSelected(!view.isSelected());
				findViewById(R.id.wallTextureBtn).setSelected(false);
				findViewById(R.id.delete_object_btn).setSelected(false);
				// ADD_OBJECT is set even when this tap turns the button off; only the adding flag
				// is cleared then.
				myApp.setDesignMode(Constants.DesignMode.ADD_OBJECT);
				if(view.isSelected()){
					showObjectCategories();
					closeAddMenu();
				}else{
					MyApplication.getInstance().setAddingObject( false );
				}
				break;
			case R.id.wallTextureBtn:
				findViewById(R.id.delete_object_btn).setSelected(false);
				view.setSelected(!view.isSelected());
				myApp.setDesignMode(view.isSelected() ? Constants.DesignMode.SET_TEXTURE : Constants.DesignMode.NONE);
				// The toast is shown on both on and off taps.
				CenteredToast.makeText(this, "Pick a wall and add texture", Toast.LENGTH_SHORT).show();
				break;
			case R.id.delete_object_btn:
				CenteredToast.makeText(this, "Pick an object to delete", Toast.LENGTH_SHORT).show();
				findViewById(R.id.wallTextureBtn).setSelected(false);
				view.setSelected(!view.isSelected());
				// Any selected object is released first so the next pick chooses what to delete.
				myApp.getHouse().unselecSelectedObject();
				myApp.setDesignMode(view.isSelected() ? Constants.DesignMode.DELETE_OBJECT : Constants.DesignMode.NONE);
				break;
		}
	}

	/**
	 * Single-choice category list with no row preselected (-1); picking row n closes it and opens
	 * ExternObjGrid for category n. Every dismissal, including that one, runs cancelAddObject and
	 * unselects the add button.
	 */
	private void showObjectCategories() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.selectCategory3dObj);
		ExternObjCategoriesAdapter externObjCategoriesAdapter = new ExternObjCategoriesAdapter(this);

		builder.setSingleChoiceItems(externObjCategoriesAdapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						new ExternObjGrid(GLExteriorActivity.this, which);
					}
				});
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				cancelAddObject();
			}
		});

		alert.show();
	}
	private void cancelAddObject() {
		findViewById(R.id.addObject).setSelected(false);
	}
	
	/**
	 * Shows a loading dialog, then on a worker thread imports a remote object if needed and parses
	 * it; the two handlers above report the outcome on the UI thread and close the dialog.
	 */
	public void onSelectExternObject( ExternalObject o ) 
	{
		m_progressDlg = ProgressDialog.show(this, "", getResources().getString(R.string.Loading));		
		final ExternalObject obj = o;
		
		new Thread(new Runnable() {
			@Override
			public void run( ) 
			{
				if(obj.remoteObject())
				{			
					// The && means import runs only when the object is not already loaded; if both
					// are false, -1 goes to the import handler and the thread ends without
					// parsing.
					if(	myApp.isExternObjectLoaded(GLExteriorActivity.this, obj.id()) == false	
						&& myApp.importExternObject(GLExteriorActivity.this, obj) == false )
					{
						m_importHandler.sendEmptyMessage(-1);
						return;
					}
				}	

				// parse the object
				Activity activity = GLExteriorActivity.this;
				// The dialog text is a view change, so it is posted to the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() 
					{
						m_progressDlg.setMessage("Parsing...");
					}
				});

				try{

					if( obj.Parse(GLExteriorActivity.this) )
					{
						Message msg = new Message();
						msg.what = 0;
						msg.obj = obj;
						m_parseThreadHandler.sendMessage(msg);
					}  
					else
					{
						Message msg = new Message();
						msg.what = -1;
						m_parseThreadHandler.sendMessage(msg);
					}
				}				
				catch( OutOfMemoryError err ) 
				{
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
					// it is reported as a failed parse.
					Log.e("MyRoom", "PlanActivity: obj.Parser() - OutOfMemory");
					Message msg = new Message();
					msg.what = -1;
					m_parseThreadHandler.sendMessage(msg);
				}								
			}
		}).start();
	}
	
	@Override 
	public Constants.MOVE getMoveMode() {
		return moveMode;
	}
	
	@Override
	public void MoveForward( )
	{
		// A fixed step of 0.1 per call; backward and right reuse these calls with -0.1.
		m_view.MoveForward(0.1f);
		// post queues the redraw on the map view's UI thread, so these callbacks may be called
		// from another thread.
		m_mapView.post(new Runnable() {
			@Override
			public void run() {
				m_mapView.invalidate();				
			}
		});
	}
	
	@Override
	public void MoveLeft(  ) 
	{
		m_view.MoveLeft(0.1f);		
		m_mapView.post(new Runnable() {
			@Override
			public void run() {
				m_mapView.invalidate();				
			}
		});
	}

	@Override
	public void MoveRight(  ) 
	{
		// Right is a negative left step.
		m_view.MoveLeft(-0.1f);	
		m_mapView.post(new Runnable() {
			@Override
			public void run() {
				m_mapView.invalidate();				
			}
		});
	}
	
	@Override
	public void MoveBackward(  ) 
	{
		m_view.MoveForward(-0.1f);
		m_mapView.post(new Runnable() {
			@Override
			public void run() {
				m_mapView.invalidate();				
			}
		});
	}
	
	public void showExternalView( ) 
	{	    
	    // Puts the GL view into its external view and invalidates it to redraw.
	    m_view.setExternalView( true );
	    m_view.invalidate();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	  // Inflate the menu; this adds items to the action bar if it is present.
	  getMenuInflater().inflate(R.menu.main, menu);
	  return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
	  return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return super.onOptionsItemSelected(item);
	}
		
	/**
	 * REQUEST_LOGIN_AND_SHARE is checked as a resultCode before requestCode, so it resumes sharing
	 * whatever request returned it. The login screen is started with REQUEST_LOGIN, which has no
	 * branch of its own.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (resultCode == MyApplication.REQUEST_LOGIN_AND_SHARE) {
			shareProjectClick();
			findViewById(R.id.open_login).setVisibility(View.VISIBLE);
		}
		else if(requestCode == MyApplication.REQUEST_LOAD) {
			 
			// A picked project restarts this screen as a new instance with SHOW_LOAD_AUTO_SAVE set
			// to false, and this one ends.
			if(resultCode == RESULT_OK) {
				
				Log.d(TAG, "after load project");
				// Recreate after pick from Load List
				Intent i = new Intent(this, GLExteriorActivity.class);
				i.putExtra("SHOW_LOAD_AUTO_SAVE", false);
				startActivity(i);
				finish();	
			} else if(resultCode == MyApplication.REQUEST_DELETED_PROJECT) {
				 
				 // The map is cleared and the house redrawn only when no project name is left.
				 if(myApp.getProjectName() == null) {
					 
					 m_mapView.clear();
					 m_mapView.invalidate();
					 m_view.requestRender();
				 }
			 }
		}
		else if(requestCode == MyApplication.REQUEST_PICK_CONTACT) {
			if(resultCode == RESULT_OK) {
				// Only logs the picked contact's display name and email columns; nothing else uses
				// them.
				Uri contactData = data.getData();
				ContentResolver cr =getContentResolver();
				Cursor cur = cr.query(contactData, null, null, null, null);
				if (cur.moveToFirst()) {
				 int nameIDX =cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				 String name = cur.getString(nameIDX);
				 Log.d(TAG, "Contact name = " + name);
				 int eMailIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
				 String eMail = cur.getString(eMailIdx);
				 Log.d(TAG, "eMail = " + eMail);
				}
				}
				
		}
		else if(requestCode == MyApplication.REQUEST_TEMPLATES)
		{
			// A template chosen with OK ends this screen.
			if(resultCode == RESULT_OK) 
				finish();
		}
		else if(requestCode == MyApplication.REQUEST_SETTINGS) // come back from settings
		{
			// The map scale is refreshed even when settings are left with back.
			if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
			{
				m_view.changeMapScale();
				m_view.updateScaleWall();
			}
		}
	}

	@Override
	public void onBackPressed() {

		// autoSave runs after super and on the UI thread; finish is then called as well.
		super.onBackPressed();
		myApp.autoSave(this);
		Log.d("autosaving", "auto save onBackPressed");
		finish();
	}



	@Override
	protected void onPause() 
	{
		navigationMode = myApp.getNavigator().getMode();
		if (navigationMode == Constants.CameraMode.ROTATE) {
			rotateX = myApp.getNavigator().getCamera().getRotateX();
			rotateY = myApp.getNavigator().getCamera().getRotateY();
		}

		// The shared progress dialog is closed only when leaving for good, not on a pause.
		if(isFinishing())
			MyApplication.dismissProgressDialog( );
		if(_tipsDlg != null && _tipsDlg.isShowing())
        	_tipsDlg.dismiss();
		
		if(myMainMenu != null)
			myMainMenu.onPause();

		super.onPause();
	}

	protected void onSaveInstanceState(Bundle outState ) {
	    super.onSaveInstanceState(outState);
	}
	    
	@Override
	protected void onResume() 
	{
		// The login button is shown with logout text while a token exists, and hidden otherwise;
		// user details are fetched when a token exists but no user is logged in.
		if (LoginActivity.isAccessTokenAvailable()) {

			if (!LoginActivity.isUserLoggedIn()) {
				LoginActivity.getUserDetailsFromFB(this);
			}

			findViewById(R.id.open_login).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.open_login)).setText(getString(R.string.logout));
		}
		else {
			findViewById(R.id.open_login).setVisibility(View.GONE);
			((Button) findViewById(R.id.open_login)).setText(getString(R.string.login));
		}

		// Without a GL view only the superclass resume runs.
		if( m_view == null ) 
			super.onResume();
		else {

			// Tips appear only while the tutorial limit applies and the stored tips preference is
			// true.
			if (tuto.TutorialWarnsLimit() && showTips()) {
				_tipsDlg = new TipsDlg(this, GLExteriorActivity.class, this);
				_tipsDlg.show();
			}
			
			// The GL view resumes before the camera mode is restored below.
			m_view.onResume();
			// GLView.onResume has left walk-through for top view: so does the screen
			if (navigationMode == Constants.CameraMode.WALKTHROUGH)
				onNavigationModeClick(findViewById(R.id.airplaneMode));
			super.onResume();
			// Rooms are reloaded into the house after the superclass has resumed.
			myApp.getHouse().loadRooms(this);
		}
	}

	@Override
	protected void onRestart()
	{
		// Coming back to the screen drops any selected object, room and highlighted wall.
		super.onRestart();
		resetSelectionsNIntersection();
	}
    
	private void hideBuildMenus() {
		// Shows the add button and hides the back button; the build fan itself is left as it is.
		addMenuBtn.setVisibility(View.VISIBLE);
		findViewById(R.id.backBtn).setVisibility(View.GONE);
	}

	
	@Override
	public void onClick(View v)
	{
		// Bubbles close on every click, before the switch.
		bubbleView.closeBubbles();
		switch(v.getId())
		{
			case R.id.undo_btn:
				MyApplication.getInstance().getHouse().onUndo(this);
				refreshGLRender();
				refreshUndoRedo();
				break;
			case R.id.redo_btn:
				MyApplication.getInstance().getHouse().onRedo(this);
				refreshGLRender();
				refreshUndoRedo();
				break;

			// backBtn and addButtonLayout fall through into the addButton case after their
			// tutorial handling, so they also reach toggleEditMode with their own id.
			case R.id.backBtn:
			case R.id.addButtonLayout:
				mainMenu.setVisibility(View.GONE);

				if (tuto.TutorialWarnsLimit()) {
					v.clearAnimation();
				}
				// The tutorial overlay is hidden only when allowDissap is set and the animation
				// state is 1 to 5.
				if (tuto.allowDissap && ((tuto.animationState == 1)  || (tuto.animationState == 2) || (tuto.animationState == 3) || (tuto.animationState == 4) || (tuto.animationState == 5))) {
					tuto.setTutorialGone();
				}
			case R.id.addButton:
			case R.id.startAddText:
				mainMenu.setVisibility(View.GONE);
				// toggleEditMode acts on backBtn, addButton and startAddText; for addButtonLayout
				// it only resets modes and redraws.
				toggleEditMode(v.getId());
				break;

			case R.id.menuBtn:
				hideBuildMenus();
				// The menu button flips the main menu between visible and gone and closes the
				// build fan.
				int visible = mainMenu.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE;
				mainMenu.setVisibility( visible );
				closeAddMenu();
				break;

		}
	}
	/**
	 * Returns the views of a tree in depth-first order; a view that is not a group gives a
	 * one-item list, and an empty group gives an empty list. toggleAddMenu reads the list for
	 * buildMenuContainer as alternating button and label entries.
	 */
	private ArrayList<View> getAllChildren(View v) {

		ArrayList<View> viewArrayList;

		if (!(v instanceof ViewGroup)) {
			viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			return viewArrayList;
		}

		ArrayList<View> result = new ArrayList<View>();

		ViewGroup viewGroup = (ViewGroup) v;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {

			View child = viewGroup.getChildAt(i);

			viewArrayList = new ArrayList<View>();
			if (v instanceof ImageButton || v instanceof TextView)
				viewArrayList.add(v);
			viewArrayList.addAll(getAllChildren(child));

			result.addAll(viewArrayList);
		}
		return result;
	}
	/**
	 * rest holds (button, label) id pairs: all three pairs go back to the plain circle and menu
	 * color, then, only if selected, the given pair gets the highlighted style; 6 ids give 3 loop
	 * passes.
	 */
	private void setSelectedInMenu(boolean selected, int view, int viewText) {
		int [] rest = {
				R.id.paintWallBtn, R.id.paintWallText,
				R.id.addDoorBtn, R.id.addDoorText,
				R.id.addWindowBtn, R.id.addWindowText
		};
		for (int i = 0; i < rest.length/2; i++) {
			findViewById(rest[i*2]).setBackground(getResources().getDrawable(R.drawable.menu_circle));
			((TextView)findViewById(rest[i*2+1])).setTextColor(getResources().getColor(R.color.buildMenuColor));
		}
		if(selected){
			findViewById(view).setBackground(getResources().getDrawable(R.drawable.selected_menu_circle));
			((TextView)findViewById(viewText)).setTextColor(getResources().getColor(R.color.selectedBuildMenuColor));
		}

	}


	private void toggleAddMenuButtons() {
		ArrayList<View> buttons = getAllChildren(buildMenuContainer);
		// The first entry's isShown stands for the whole fan: shown means all become GONE, hidden
		// means all become VISIBLE.
		int visibility = buttons.get(0).isShown() ? View.GONE : View.VISIBLE;
		unselectRest(0);
		setSelectedInMenu(false, -1,-1);
		for (View currentButton : buttons) {
			currentButton.setVisibility(visibility);
		}
	}
	public void closeAddMenu(){
		// Toggles only when the fan is open, so calling it on a closed fan does nothing.
		if(getAllChildren(buildMenuContainer).get(0).isShown())
			toggleAddMenu();
	}
	private void toggleAddMenu(){
		ArrayList<View> buttons = getAllChildren(buildMenuContainer);
		final int DISTANCE_FROM_ORIGIN = 150;
		// Integer angle step between (button, label) pairs across a quarter circle, e.g. 8 entries
		// give 4 pairs and 90/3 = 30 degrees; it needs at least two pairs, since one would divide
		// by zero.
		float space = 90/((buttons.size()/2)-1);

		//Animate buttons out
		for (int i = 0; i < buttons.size()/2; i++) {
			View currentButton = buttons.get(i*2);
			View currentText = buttons.get(i*2+1);
			// Pair i lies on a ray at -90 + i*space degrees, e.g. -90, -60, -30 and 0; screen y
			// grows downward, so -90 points straight up.
			float xAngle = (float) Math.cos(Math.toRadians(-90 + i * space));
			float yAngle = (float) Math.sin(Math.toRadians(-90 + i * space));

			TranslateAnimation animate;
			float fromX = DISTANCE_FROM_ORIGIN*scale*xAngle;
			float fromY = DISTANCE_FROM_ORIGIN*scale*yAngle;
			// Opening slides each button in from the fan origin to its spot and keeps it there;
			// closing slides it back toward the origin and does not keep the end state, since the
			// view is then hidden.
			if(!currentButton.isShown()){
				animate = new TranslateAnimation(-fromX,0,-fromY,0);
				animate.setFillAfter(true);
			}else {
				animate = new TranslateAnimation(0,-fromX,0,-fromY);
				animate.setFillAfter(false);
			}
			animate.setDuration(125);
			currentButton.startAnimation(animate);

			// Final spot 150 dp out on the ray from a centre 250 dp down; for i 0 at density 1
			// that is x 0, y 100.
			currentButton.setX(DISTANCE_FROM_ORIGIN*scale*xAngle);
			currentButton.setY(scale*(250+DISTANCE_FROM_ORIGIN*yAngle));
			// Labels sit a little further out, 170 dp plus 4 dp per pair, shifted 14 dp right and
			// 14 dp down, e.g. i 0 at density 1 gives x 14, y 94.
			int labelRadius = i*4+DISTANCE_FROM_ORIGIN+20;
			currentText.setX(scale*(14+labelRadius*xAngle));
			currentText.setY(scale*(264+labelRadius*yAngle));
			currentText.setPivotX(0);
			// Rotating about the label's left edge lays the text along its ray.
			currentText.setRotation(-90 + i * space);
		}
		// Must follow the loop, whose isShown checks read the state before the flip.
		toggleAddMenuButtons();
		addMenuBtn.setX(0.5f);
		addMenuBtn.setY(236*scale);
		addMenuBtn.setSelected(true);
		buildMenuContainer.setVisibility(View.VISIBLE);
		// Edit mode becomes BUILD on every call, whether the fan opens or closes.
		myApp.setEditMode(Constants.EDIT_MODE.BUILD);

		// The label says Start on an empty house (no rooms and no objects) and Add otherwise.
		if(myApp.getHouse().getRooms().size()==0 && myApp.getHouse().getObjects().size()==0)
			((TextView)findViewById(R.id.startAddText)).setText("Start");
		else
			((TextView)findViewById(R.id.startAddText)).setText("Add");

		m_view.requestRender();
	}

	/**
	 * Resets all modes and selections before acting on the id, so every entry starts from a clean
	 * state, and redraws after.
	 */
	public void toggleEditMode(int viewID){
		bubbleView.closeBubbles();
		resetEditModes();
		resetSelectionsNIntersection();
		switch (viewID) {
			case R.id.backBtn:
				findViewById(R.id.backBtn).setVisibility(View.GONE);
				addMenuBtn.setVisibility(View.VISIBLE);
				buildMenuContainer.setVisibility(View.GONE);
				myApp.setEditMode(Constants.EDIT_MODE.NONE);
				m_view.hideScaleViews();
				break;
			case R.id.addButton:
			case R.id.startAddText:
				toggleAddMenu();
				break;
		}

		m_view.requestRender();
	}

	/**
	 * Clears edit, design and build modes in the application and unselects the texture and
	 * delete-object buttons.
	 */
	private void resetEditModes() {
		myApp.setEditMode(Constants.EDIT_MODE.NONE);
		myApp.setDesignMode(Constants.DesignMode.NONE);
		findViewById(R.id.wallTextureBtn).setSelected(false);
		findViewById(R.id.delete_object_btn).setSelected(false);
		myApp.setBuildModeNumber(Constants.BUILD_MODE.NONE);

	}

	private void resetSelectionsNIntersection() {
		myApp.getHouse().unselecSelectedObject();
		myApp.getHouse().unselecSelectedRoom();

		// -1 for every id means no wall or room is hit.
		myApp.getHouse().setIntersectedWallID(-1, -1, -1);
		myApp.getHouse().setIntersectedRoomID(-1);
	}

	/**
	 * Selects the tapped camera button alone, switches the navigator mode, and shows or hides the
	 * mini map, navigator pad, undo bar and build fan to fit that mode.
	 */
	public void onNavigationModeClick( View v ) 
	{

		bubbleView.closeBubbles();
		findViewById(R.id.interior_view_btn).setSelected(false);
		findViewById(R.id.rotate3dBtn).setSelected(false);
		findViewById(R.id.airplaneMode).setSelected(false);
		v.setSelected(true);
		// The build fan is shown for every mode; walk-through hides it again below.
		buildMenuContainer.setVisibility(View.VISIBLE);

		switch(v.getId()) {
		case R.id.interior_view_btn:
			
			// Each first-time hint is shown once per run of the flag on SplashScreenActivity, then
			// the flag is cleared.
			if(SplashScreenActivity.isFirstInterior == true) {
				CenteredToast.makeText(myApp.getApplicationContext(), R.string.walkthroughInfo, Toast.LENGTH_LONG).show();
				SplashScreenActivity.isFirstInterior = false;
			}		
			findViewById(R.id.navigator).setVisibility(View.VISIBLE);
			resetEditModes();
			m_view.hideMapScale();
			findViewById(R.id.undoRedoMenu).setVisibility(View.INVISIBLE);
			buildMenuContainer.setVisibility(View.GONE);
			myApp.getNavigator().setMode(Constants.CameraMode.WALKTHROUGH);
			m_view.requestRender();
			toggleCameraModeButtonSelected( );
			// The final setVisible(true) leaves the map's flag on whatever state toggleVisible
			// produced.
			m_mapView.toggleVisible();
			m_mapView.setVisible(true);
			m_mapView.setVisibility(View.VISIBLE);
			findViewById(R.id.undoRedoMenu).setVisibility(View.INVISIBLE);
			break;
		case R.id.rotate3dBtn:
			if(SplashScreenActivity.isFirst3D == true) {
				CenteredToast.makeText(myApp.getApplicationContext(), R.string.rotateModeInfoContinue, Toast.LENGTH_LONG).show();
				SplashScreenActivity.isFirst3D = false;
			}	
			m_view.hideMapScale();
			findViewById(R.id.navigator).setVisibility(View.GONE);
			myApp.getNavigator().setMode(Constants.CameraMode.ROTATE);
			// Rotate and fly modes move the camera to the mode's angle with an animation through
			// the GL view.
			myApp.getNavigator().animateCameraMovementToAngle( m_view );
			
			toggleCameraModeButtonSelected( );	
			m_mapView.setVisibility(View.INVISIBLE);
			findViewById(R.id.undoRedoMenu).setVisibility(View.VISIBLE);
			break;
		case R.id.airplaneMode:
			if(SplashScreenActivity.isFirstAirplan == true) {
				CenteredToast.makeText(myApp.getApplicationContext(), R.string.flyModeInfo, Toast.LENGTH_LONG).show();
				SplashScreenActivity.isFirstAirplan = false;
			}	
			findViewById(R.id.navigator).setVisibility(View.GONE);
			myApp.getNavigator().setMode(Constants.CameraMode.LOCKED_IN_90_ANGLE);
			myApp.getNavigator().animateCameraMovementToAngle( m_view );		
			toggleCameraModeButtonSelected( );
			m_mapView.setVisibility(View.INVISIBLE);
			// Only fly mode refreshes the map scale.
			m_view.changeMapScale();
			findViewById(R.id.undoRedoMenu).setVisibility(View.VISIBLE);
			break;
		}
	}
			
	private void toggleCameraModeButtonSelected(  ) 
	{
		lockViewBtn.setSelected( lockViewBtn.isSelected() );
	}
	
	/**
	 * Without write permission it only requests it (code 3) and returns without saving. An unnamed
	 * project opens the name dialog, except that the free flavor with one or more existing projects
	 * shows the upgrade prompt instead, as it does for a named one with no folder yet (the sample).
	 * A named project is written on a worker thread. The flags that ask for more after the save
	 * hold for this save only.
	 */
	private void Save(Context context) {
		// A permission denial returns below after the flags are cleared, so a pending share or new
		// house is dropped.
		final boolean isShare = isSaveDueToSharingNeed, isNewHouse = isNewHouseAfterSave, isScreenShoot = isScreenShootShareAfterSave;
		isSaveDueToSharingNeed = isNewHouseAfterSave = isScreenShootShareAfterSave = false;

        boolean permissionGranted = myApp.isPermissionGranted(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 3; the save is not retried by this method once permission is granted.
        if (!permissionGranted) {
            ActivityCompat.requestPermissions(m_context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
            return;
        }

		// Enables loading in the application before any save path runs.
		myApp.setLoadEnabeled(true);

				if(TextUtils.isEmpty( myApp.getProjectName()) || NewProject.isBeyondFreeLimit(this)) {
                    int numOfProjects = LoadProjectActivity.getExistingProjects(this).size();

                    if (BuildFlavor.BUILD_FLAVOR == BuildFlavor.BuildFlavorTypes.FREE && numOfProjects >= 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.numberOfProjectsExceeds);
                        builder.setNeutralButton("Upgrade Version", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent gotoStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.prisalor.myroom.pro&hl=en"));
                                startActivity(gotoStore);
                            }
                        });
                        builder.create().show();
                    } else
				onSaveProjectDialog(isShare, isNewHouse, isScreenShoot);
				}
				else {
									
								// The progress dialog is static on MyApplication and is closed by
								// the worker when the write ends.
								MyApplication.m_progressDlg = ProgressDialog.show(m_context, "", "Saving model...");
								
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										
										// R.id.saveBtn is passed as the calling action, the same
										// as a tap on the save button.
										boolean isSuccess = myApp.SaveXMLData(GLExteriorActivity.this, R.id.saveBtn); // like save button
										
										// On failure no toast is shown; the dialog is closed
										// either way.
										if(isSuccess) {
											
											runOnUiThread(new Runnable(){
												
												@Override 
												public void run()  {
													
													Toast.makeText( GLExteriorActivity.this, "Project " + myApp.getProjectName() + " saved.", Toast.LENGTH_SHORT ).show( );				
												}
											});										
										}
										
										MyApplication.m_progressDlg.dismiss();
									}
								}).start();
				}
	}	

	/**
	 * The handler fires once a name has been entered. If sharing triggered the save, sharing
	 * continues; if the screenshot share did, a new screenshot is taken. If New house's "Save my
	 * project" triggered it, the house is then cleared.
	 */
	private void onSaveProjectDialog(final boolean isShare, final boolean isNewHouse, final boolean isScreenShoot) {

        newProjectInstance = new NewProject(this);

		// Built on the UI thread, so the resumed flows it calls may change views.
		Handler shareAndSaveHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

					if(isShare) {

						shareProjectClick();
					}
					if(isScreenShoot) {

						onShareScreenShootClick();
					}
					if(isNewHouse) {

						// A null dialog is acceptable, since the listener reads only which.
						newProjectDialog.onClick(null, DialogInterface.BUTTON_POSITIVE);
					}
                }
        };

		newProjectInstance.AskProjectName(shareAndSaveHandler);
	}
	
	 private void modelDetails(Context context) {
		 
		 // Opens the summary screen for the current model.
		 Intent intent = new Intent(context, ViewSummaryInformation.class);
		 m_context.startActivity(intent);
	 }

	 private void screenShot(Context context) {
		 
		 // Sets the view's screenshot flag and asks for a frame; the toast is shown at once.
		 m_view.setScreenShot(true);
		 m_view.requestRender();	 
		 
		 Toast.makeText( context , "Screenshot", Toast.LENGTH_SHORT).show();
	 }

	@Override
	public boolean showTips()  {
		// The default false keeps tips off until showTips(true) has stored true.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowGLExteriorActivityTips", false);
	}

	@Override
	public void showTips(boolean enable)  {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean("ShowGLExteriorActivityTips", enable);
		// commit writes synchronously, so the value is stored when this returns.
		e.commit();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return super.onTrackballEvent(event);
	}
	
	@Override
	protected void onDestroy() {
			
		if(m_mainMenuDlg != null)
			m_view.onDestroy();
		
	    super.onDestroy();
	}
	public void refreshGLRender() {
		m_view.requestRender();
	}
    
    public void cancelAddRoom(){
    	findViewById(R.id.addRoomBtn).setSelected(false);
    }

	//mainMenuClickListeners
	public void toolsClickListener(View view){
		// Every main-menu action closes the main menu first.
		findViewById(R.id.mainMenuContainer).setVisibility(View.GONE);
		switch (view.getId()) {
			case R.id.load_project:
				// The result comes back through onActivityResult under REQUEST_LOAD.
				startActivityForResult( new Intent( this, LoadProjectActivity.class ), MyApplication.REQUEST_LOAD );
				m_view.hideScaleViews();
				break;
			case R.id.saveBtn:
				Save(this);
				m_view.hideScaleViews();
				break;
			case R.id.newHouseBtn:
				handleNewHouse( view.getId() );
				m_view.hideScaleViews();
				break;
			case R.id.adjSettings:
				// Settings return under REQUEST_SETTINGS; onActivityResult refreshes the map scale
				// on both OK and cancel.
				startActivityForResult(new Intent(m_context, Settings.class), MyApplication.REQUEST_SETTINGS);
				break;
			case R.id.open_login:
				openLoginClick(false);
				break;
			case R.id.Share_project:
				shareProjectClick();
				break;
			case R.id.shareScreenShootBT:
				onShareScreenShootClick();
				break;

			case R.id.screenShotBtn:
				screenShot(this);
				break;
			case R.id.modelDetailsBtn:
				modelDetails(this);
				break;
		}
	}

	/**
	 * Network is needed only to log in. Logging out sends the request in the background and
	 * clears the local login state at once, whatever the server result; the toast follows it.
	 */
	private void openLoginClick(boolean isLoginForShare) {
		if(!LoginActivity.isAccessTokenAvailable())
		{
			if(!isNetworkAvailable())
			{
				Toast.makeText( getApplicationContext() ,
						getString(R.string.internet_connection_problem), Toast.LENGTH_SHORT).show( );
				return;
			}

			Intent i = new Intent(m_context, LoginActivity.class);
			i.putExtra("isLoginForShare", isLoginForShare);
			// isLoginForShare tells the login screen which flow started it; sharing resumes
			// through the REQUEST_LOGIN_AND_SHARE result.
			startActivityForResult(i, MyApplication.REQUEST_LOGIN);
		}
		else {

			// The server call runs off the UI thread; the Facebook session and the stored token
			// and user id are cleared without waiting for it.
			new AsyncTaskLogout().execute("");

			LoginManager.getInstance().logOut();
			LoginActivity.accessToken = null;
			LoginActivity.userID = null;
			// The button is hidden after logout; onResume keeps it hidden while no token exists.
			findViewById(R.id.open_login).setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the logout request in the background and shows a toast with the result on the UI
	 * thread.
	 */
	private class AsyncTaskLogout extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			boolean logoutState = false;

			try {

				logoutState = sendLogoutRequest( );
			}

			catch (Exception e) {

				// Any exception from the request counts as a failed logout.
				logoutState = false;
			}
			return logoutState;
		}

		@Override
		protected void onPostExecute(Boolean logoutState) {

			// userName is not cleared by openLoginClick, so the name toast can show even when the
			// request failed; the network error toast shows only without a name.
			if(logoutState)
				Toast.makeText( getApplicationContext() , LoginActivity.userName + " "+ getString(R.string.logout), Toast.LENGTH_SHORT ).show( );
			else {

				if( LoginActivity.userName != null)
					Toast.makeText( getApplicationContext() , LoginActivity.userName + " "+ getString(R.string.logout), Toast.LENGTH_SHORT ).show( );
				else Toast.makeText( getApplicationContext() , R.string.network_error, Toast.LENGTH_SHORT ).show( );
			}
		}
	}

	private boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null and so false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * The renderer sends the captured bitmap under the key "screenShoot". The steps run in order:
	 * save the project, write the PNG, zip the project, delete the PNG, share the zip. The file
	 * name carries the current date and time, so each share writes a new screenshot name. An
	 * unnamed project is first named, as for sharing, and the screenshot is then taken again; one
	 * the free version may not save goes to Save, which refuses it.
	 */
	private void initShareScreenShootHandler() {

		Handler shareScreenShootHandler = new Handler() {

			@Override
			public void handleMessage(Message msg)
			{
				// The share button is hidden as soon as a screenshot arrives.
				findViewById(R.id.shareScreenShootBT).setVisibility(View.INVISIBLE);
				Bitmap screenShootBM = msg.getData().getParcelable("screenShoot");
				
				// An unnamed project, or one past the free limit, is not zipped; the flag makes
				// the naming handler take a new screenshot afterwards.
				if(TextUtils.isEmpty(myApp.getProjectName()) || NewProject.isBeyondFreeLimit(GLExteriorActivity.this)) {

					isScreenShootShareAfterSave = true;
					Toast.makeText(GLExteriorActivity.this, R.string.save_before_share, Toast.LENGTH_LONG).show();
					Save(GLExteriorActivity.this);
					return;
				}

					try {

						String inDir = myApp.ProjectDir(GLExteriorActivity.this);
						
						// Name is the screenshot constant, an underscore, the formatted current
						// date and time, and .png.
						Server.savedScreenShootImageFileName = Constants.modelScreenShootFileName + "_" + myApp.getCurrentDateTimeFormatted() + ".png";
						// The PNG goes into the data folder inside the project directory, so the
						// zip below includes it.
						String screenShootImagePathAndName = inDir + "/" + "data" + "/" + Server.savedScreenShootImageFileName;

						// The project is saved first so the zip holds the current model along with
						// the screenshot.
						myApp.SaveXMLData(GLExteriorActivity.this, R.id.saveBtn);
						Utils.writeBitmap(screenShootBM, screenShootImagePathAndName, Bitmap.CompressFormat.PNG);
						File zippedModel = getZippedModel();
						
						File f = new File(screenShootImagePathAndName);
						// The order matters: the PNG is removed only after zipping, so it remains
						// only inside the zip.
						f.delete(); // delete after zipping

						Server.shareModel(LoginActivity.userID, LoginActivity.userName, myApp.getProjectName(), zippedModel, GLExteriorActivity.this);												
					}

					catch (IOException e) {

						// Catches IOException from writing the bitmap; zip errors are handled
						// inside getZippedModel.
						e.printStackTrace();
						Toast.makeText(m_context, R.string.cannotSaveScreenshot, Toast.LENGTH_SHORT).show();
					}
				}				
		};

		// The renderer calls this handler when a screenshot has been captured.
		m_view.getRenderer().setShareScreenShootHandler(shareScreenShootHandler);
	}

	/**
	 * An unnamed project, or one the free version may not save, goes to Save with the share flag
	 * set, and onSaveProjectDialog calls back here. A named one with no folder yet (the sample) is
	 * saved before it is zipped. Without login, the login screen is opened for sharing, and its
	 * resultCode REQUEST_LOGIN_AND_SHARE brings the flow back here.
	 */
	private void shareProjectClick() {

		// Without a network nothing is saved or shared.
		if(!isNetworkAvailable()) {

			Toast.makeText( getApplicationContext() ,
					getString(R.string.internet_connection_problem), Toast.LENGTH_SHORT).show( );
			return;
		}

		//If project hasn't been saved yet, save it first
		if(TextUtils.isEmpty(myApp.getProjectName()) || NewProject.isBeyondFreeLimit(this)) {

			isSaveDueToSharingNeed = true;
			Toast.makeText(GLExteriorActivity.this, R.string.save_before_share, Toast.LENGTH_LONG).show();
			Save( this );
		}
		else {

			if(!LoginActivity.isUserLoggedIn()) {

				Toast.makeText(GLExteriorActivity.this, R.string.connect_to_facebook, Toast.LENGTH_LONG).show();
				openLoginClick(true);
			}
			else {
				// A project with no folder on disk is written before zipping, so the zip has
				// content.
				if(!new File(myApp.ProjectDir(this)).isDirectory())
					myApp.SaveXMLData(this, R.id.saveBtn);
				// Zips and uploads on the UI thread with the logged-in user's id and name.
				File zippedModel = getZippedModel();
				Server.shareModel(LoginActivity.userID, LoginActivity.userName, myApp.getProjectName(), zippedModel, GLExteriorActivity.this);
			}
		}
	}

	public void onShareScreenShootClick(  ) {

		m_view.setScreenShot(true);
		m_view.requestRender();
	}

	/**
	 * Zips the project directory beside itself, e.g. a directory ending in House1 gives
	 * House1.zip, and returns that File; an unnamed project returns null. After an IOException a
	 * toast is shown and the File for the path is still returned.
	 */
	private File getZippedModel() {

		File modelSrcFolder;
		if(TextUtils.isEmpty(myApp.getProjectName())) {

			modelSrcFolder = null;
		}
		else {

			String inDir = myApp.ProjectDir( getApplicationContext() );
			String zipFilePath = inDir + ".zip";

			try {
				ZipUtility.zipDirectory(inDir, zipFilePath);
			} catch (IOException e) {
				Toast.makeText(GLExteriorActivity.this ,R.string.file_error,Toast.LENGTH_SHORT).show();
			}
			modelSrcFolder = new File(zipFilePath);
		}
		return modelSrcFolder;
	}

	/**
	 * Posts a multipart form with action=logout to the app server; the host comes from the
	 * myroom.server.host system property, with a built-in default.
	 */
	private boolean sendLogoutRequest() {

		boolean logoutState = false;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://" + System.getProperty("myroom.server.host", "203.0.113.10") + "/BuildApp-API/index.php");

		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("action", new StringBody("logout"));


			httppost.addHeader(reqEntity.getContentType());
			httppost.setEntity(reqEntity);

			// Execute HTTP Post Request
			httpclient.execute(httppost);

			// True means only that the request finished without an exception; the response status
			// is not read.
			logoutState = true;
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		}

		return logoutState;
	}

	/**
	 * An unnamed project, or one the free version may not save, asks before clearing. A named one
	 * is saved without asking and then cleared.
	 */
	private void handleNewHouse(int viewID) {

		// Same unsaved test as Save and sharing: no name, or past the free limit.
		if(TextUtils.isEmpty(myApp.getProjectName()) || NewProject.isBeyondFreeLimit(this)) {

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setMessage(R.string.projectNotSavedWarning);
			alertBuilder.setPositiveButton("Yes, start new house" , newProjectDialog);
			alertBuilder.setNegativeButton("Save my project", newProjectDialog);
			AlertDialog alert = alertBuilder.create();
			alert.show();
		}
		else {

            // The current project is written under the tapped view id, then the name is emptied
            // and the model cleared.
            myApp.SaveXMLData(this, viewID);
            myApp.setProjectName("");
            myApp.ClearModel(this);
            m_view.requestRender();
        }
	}
	public void hideMenus() {
		mainMenu.setVisibility(View.GONE);
	}

	public void hideZoomInBtn() {
		findViewById(R.id.zoomInPopupBtn).setVisibility(View.GONE);
	}

	/**
	 * Slides a zoom button in from the left edge to mid-screen the first time, then binds its
	 * click to zoom toward screenCoordsVector by zoomVal.
	 */
	public void showZoomInButton(final PointF screenCoordsVector, final float zoomVal) {

		final ImageView zoomInBtn = (ImageView) findViewById(R.id.zoomInPopupBtn);

		if(!zoomInBtn.isShown()) {
			zoomInBtn.setVisibility(View.VISIBLE);
			zoomInBtn.setImageResource(R.drawable.ic_zoom_in_white_24dp);

			final int windowWidth = getWindow().getDecorView().getWidth();
			final int height = getResources().getDimensionPixelOffset(R.dimen.menuMargin);
			zoomInBtn.setX(0);
			zoomInBtn.setY(height);
			// A view animation moves only the drawing, so onAnimationEnd sets the real position to
			// the same mid-screen spot.
			Animation translate = new TranslateAnimation(0, windowWidth/2, 0, 0);
			translate.setDuration(500);
			translate.setAnimationListener(new Animation.AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation animation) {

	            }

	            @Override
	            public void onAnimationEnd(Animation animation) {
					zoomInBtn.setX(windowWidth/2);
					zoomInBtn.setY(height);
	            }

	            @Override
	            public void onAnimationRepeat(Animation animation) {

	            }
	        });
			zoomInBtn.startAnimation(translate);
		}

		// The listener is replaced on every call, even when the button is already shown, so the
		// latest point and zoom win.
		zoomInBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myApp.getNavigator().moveEye(screenCoordsVector.x , screenCoordsVector.y);

				// The reciprocal undoes the zoom, e.g. zoomVal 2 gives 0.5 for the way back.
				final float zoomToReturn = 1 / zoomVal;
				
				myApp.getNavigator().Zoom(zoomVal);
				m_view.changeMapScale();
		    	m_view.requestRender();

				showZoomOutButton(screenCoordsVector, zoomToReturn);
			}
		});
	}

	/**
	 * Turns the same button into a zoom-out that reverses the zoom-in and then hides itself.
	 */
	private void showZoomOutButton(final PointF negativeMoveVector, final float zoomVal) {
		final ImageView zoomInBtn = (ImageView) findViewById(R.id.zoomInPopupBtn);
		zoomInBtn.setImageResource(R.drawable.ic_zoom_out_white_24dp);

		zoomInBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reverses in the opposite order: zoom back first, then move the eye by the
				// negated vector.
				myApp.getNavigator().Zoom(zoomVal);
				myApp.getNavigator().moveEye(-negativeMoveVector.x, -negativeMoveVector.y);
				m_view.changeMapScale();

				m_view.requestRender();
				zoomInBtn.setVisibility(View.GONE);
			}
		});
	}

	public void clearBlinkAnimation(View v) {
		// Stops a tutorial blink and restores the normal button background.
		v.clearAnimation();
		v.setBackgroundResource(R.drawable.category_button_selector);
	}

	public void get2DCameraPosition(float[] camPos) {

		// Fills camPos with the camera's 2D position; the caller supplies the array.
		myApp.getNavigator().getCamera().get2DPosition(camPos);
	}

	InteriorViewMap m_mapView;

	public void redrawMapView() {

		m_mapView.invalidate();
	}
	/**
	 * Places the edit bubbles (move, rotate, paint, zoom, delete) in a half circle above a touch
	 * point and remembers what was selected for them.
	 */
	public class BubbleView extends GLActivity{
		/**
		 * Wall bubbles: paint, zoom, delete.
		 */
		private ArrayList<View> wallArrayList = new ArrayList<>();
		/**
		 * Object bubbles: rotate, zoom, delete.
		 */
		private ArrayList<View> objectArrayList;
		/**
		 * All five views; closeBubbles hides this whole list, whichever subset was shown.
		 */
		private ArrayList<View> master;
		/**
		 * Subset last drawn, kept with lastLocation so reOpenBubbles can draw it again.
		 */
		private ArrayList<View> toAdd;
		private boolean isOpen = false;
		public static final int WALL_BUBBLE = 0;
		public static final int OBJECT_BUBBLE = 1;
		private int selectionType;
		private PointF lastLocation;
		/**
		 * Wall id, room id and plane index of the selected wall, in that order.
		 */
		private int[] selectedWallID = new int[3];
		private PointF previous;

		public BubbleView() {
			wallArrayList.add(paintView);
			wallArrayList.add(zoomView);
			wallArrayList.add(deleteView);

			objectArrayList = new ArrayList<>();
			objectArrayList.add(rotateView);
			objectArrayList.add(zoomView);
			objectArrayList.add(deleteView);

			master = new ArrayList<>();
			master.add(moveView);
			master.add(rotateView);
			master.add(paintView);
			master.add(zoomView);
			master.add(deleteView);

		}

		public void reOpenBubbles() {
			// Does nothing until openBubbles has run once.
			if(toAdd!=null && lastLocation!=null) {
				drawBubbles(toAdd, lastLocation);
			}
		}

		/**
		 * Hides all bubbles, then draws the subset for type; any type other than WALL_BUBBLE or
		 * OBJECT_BUBBLE draws all five.
		 */
		public void openBubbles(int type, PointF location) {
			closeBubbles();
			selectionType = type;
			lastLocation = location;
			switch (type){
				case WALL_BUBBLE:
					toAdd = wallArrayList;
					break;
				case OBJECT_BUBBLE:
					toAdd = objectArrayList;
					break;
				default:
					toAdd = master;
					break;
			}
			drawBubbles(toAdd, lastLocation);
		}
		public boolean isOpen(){
			return isOpen;
		}

		public int getSelectionType(){
			return selectionType;
		}

		public void closeBubbles(){
			isOpen = false;
			for(View view: master){
				view.setVisibility(View.GONE);
			}
		}

		public void setSelectedWallID(int wallID, int roomId, int planeIndex){
			// A new array each time, so an array returned earlier keeps its old values.
			selectedWallID = new int[]{wallID, roomId, planeIndex};
		}

		public int[] getSelectedWallID(){
			return selectedWallID;
		}

		private void drawBubbles(ArrayList<View> toDraw, PointF location) {
			isOpen = true;
			int radius;
			// Radius 60 dp for up to three bubbles and 80 dp for more, so five do not overlap.
			if(toDraw.size()<=3)
				radius=60;
			else
				radius=80;
			// Integer spacing across 180 degrees, e.g. 3 bubbles give 90 and 5 give 45; it needs
			// at least two bubbles.
			int space = 180/(toDraw.size()-1);
			for (int i = 0; i < toDraw.size(); i++) {
				// Angles run from -180 upward, so with 3 bubbles they sit left of, above and right
				// of the point, since screen y grows downward.
				float x = (float) Math.cos(Math.toRadians(i * space - 180));
				toDraw.get(i).setX(location.x + scale*(radius * x));
				float y = (float) Math.sin(Math.toRadians(i * space - 180));
				toDraw.get(i).setY(location.y + scale*(radius * y));
				toDraw.get(i).setVisibility(View.VISIBLE);
			}

		}
		/**
		 * Stores the point only; nothing in this class reads it back.
		 */
		public void setPreviousProximated(PointF previousProximated) {
			previous = previousProximated;
		}
	}
}
