/*
 * Runs the first-person walkthrough of the room model. It stacks a full-screen GLView, a tool
 * strip on the left, a view-switching toolbar at the top and a MyMapView mini map. The forward and
 * backward buttons set state_move and start a MoveThread, which gets this activity as its Movable;
 * lifting the finger sets state_move back to NONE. Two-finger drags on those buttons and
 * one-finger drags on the GL view turn the shared navigator camera, all measured against
 * startX/startY. onPause stores the walker's 2D place in the application, and onResume puts it
 * back after switching the navigator to walkthrough mode.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.prisalor.myroom.ExitDialog;
import com.prisalor.myroom.ITipsDlg;
import com.prisalor.myroom.InsteadSaveDlg;
import com.prisalor.myroom.MainMenuDlg;
import com.prisalor.myroom.MyMainMenu;
import com.prisalor.myroom.PlanActivity;
import com.prisalor.myroom.R;
import com.prisalor.myroom.Settings;
import com.prisalor.myroom.ShareModel;
import com.prisalor.myroom.ShowHelp;
import com.prisalor.myroom.TipsDlg;
import com.prisalor.myroom.ViewSummaryInformation;
import com.prisalor.myroom.Viewer3D.Constants.MOVE;

public class GLInteriorActivity extends GLActivity implements View.OnClickListener, ITipsDlg, MoveThread.Movable {
    /**
     * Extras key that onClick sets to true on every intent that switches to the exterior or plan
     * view.
     */
    public static final String DONT_LOAD_PROJECT_AGAIN = "Don't Load Project";

    Button m_btnExteriorView;
    Button m_btnBluePrint;
    Activity m_context;

    public GLView m_view;
    /**
     * Direction of the walk buttons, or NONE while neither is held; MoveThread reads it through
     * getMoveMode. A press starts a thread only while this is NONE, so pressing a second button
     * during a walk does nothing.
     */
    public MOVE state_move;
    ToggleButton m_light0;
    ToggleButton m_light1;
    ImageButton forwardButton;
    CheckBox musicCheckBox;
    Button mapCheckBox;
    MainMenuDlg m_mainMenuDlg;
    MyMainMenu myMainMenu;

    /**
     * Last touch point, shared by all three touch listeners. Each rotation uses the distance from
     * it, and then it is moved to the new point, so the camera turns by the step since the last
     * event.
     */
    float startX,startY;

    /**
     * Each thread gets this activity twice, as its context and as the Movable it drives.
     */
    MoveThread moveForwardThread = new MoveThread(this, this);
    MoveThread moveBackwardThread = new MoveThread(this, this);
    /**
     * Step per move call; MoveBackward uses the same value negated.
     */
    final float speed = Constants.DEFAULT_MOVE_SPEED;
    
    protected static final int REQUEST_SAVE = 0;
    protected static final int REQUEST_LOAD = 1;
    protected static final int BACKGROUND_COLOR = 0x80000000;
    static final String TAG = "MyRoom";
    /**
     * Same value as REQUEST_SAVE (0), so onActivityResult treats a result with code 0 as this one
     * and finishes.
     */
    static final int TTS_CHECK_CODE = 0;
    
    TipsDlg _tipsDlg;
    
    ImageButton backwardButton;
    MyMapView m_mapView;
    MyApplication myApp;

    public GLInteriorActivity() {
        state_move = MOVE.NONE;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"GLInteriorActivity.onCreate");
    	
    	myApp = MyApplication.getInstance();
        
        m_context = this;

        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	super.onCreate(savedInstanceState);
        
        m_view = new GLView(this, null);

        // The GL view fills the window, and each later addContentView call layers its view above
        // the ones added before it.
        setContentView(m_view);

        // Add the view-level UI elements over the GL view.
        LayoutInflater factory = LayoutInflater.from(this);
        View toolBar = factory.inflate(R.layout.tool_bar, null);
        View toolsLayout = factory.inflate(R.layout.interior_view_tools, null);
        LayoutParams leftLayout = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.LEFT);

        // The tool strip is pinned to the left edge; the toolbar inflated above is added further
        // down.
        addContentView(toolsLayout, leftLayout);
	
		Button screenShotBtn = (Button) toolsLayout.findViewById(R.id.screenShotBtn);
		screenShotBtn.setOnClickListener(this);
		
		Button modelDetailsBtn = (Button) toolsLayout.findViewById(R.id.modelDetailsBtn);
		modelDetailsBtn.setOnClickListener(this);
		
		Button saveBtn = (Button) toolsLayout.findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(this);
		
		Button shareBtn = (Button) toolsLayout.findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(this);

        Button interiorViewBtn = (Button) toolBar.findViewById(R.id.interior_view_btn);
        // The button for the current view stays disabled; only the exterior and plan buttons
        // switch views.
        interiorViewBtn.setEnabled(false);
        m_btnExteriorView = (Button) toolBar.findViewById(R.id.exterior_view_btn);
        m_btnExteriorView.setOnClickListener(this);
        m_btnBluePrint = (Button) toolBar.findViewById(R.id.plan_view_btn);
        m_btnBluePrint.setOnClickListener(this);
        LayoutParams topLayout = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        addContentView(toolBar, topLayout);
        
        ViewGroup.LayoutParams wcwc = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The map is added last, so it lies above both tool layouts.
        m_mapView = new MyMapView(this);
        addContentView(m_mapView, wcwc);
        
        mapCheckBox = (Button) toolsLayout.findViewById(R.id.navigatorBtn);
        // The map starts hidden, with the button showing its unselected drawable, so the two
        // agree.
        setMapCheckBox(false);
        m_mapView.setVisible(false);

        mapCheckBox.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// toggleVisible also swaps the button background through setMapCheckBox.
        		m_mapView.toggleVisible();
        		if (m_mapView.isVisible()) {
        			String text = getResources().getString(R.string.MapIndoorLocation);
        			Toast.makeText(GLInteriorActivity.this, text, 5000).show();
        		}
        	}
        } );

        forwardButton = (ImageButton) toolsLayout.findViewById(R.id.forwardBtn);
        backwardButton = (ImageButton) toolsLayout.findViewById(R.id.backwardBtn);
        
        forwardButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                //Multi touch
                
                //Get the action that was done on this touch event
                int action = event.getAction();

                //store the action in a temporary integer as we will mask this variable
                int actionCode = action & MotionEvent.ACTION_MASK;
                
                //check for multi-touch events on the overlay
                if(event.getPointerCount() == 2){
                    //Handle multiple pointer events
                    if(actionCode == MotionEvent.ACTION_POINTER_DOWN){
                        //Handle the second pointer down event
                        startX = event.getX(1);
                        startY = event.getY(1);
                    }
                    else if(actionCode == MotionEvent.ACTION_MOVE){
                        //Handle all pointer move events
                        float offsetX = event.getX(1) - startX;
                        float offsetY = event.getY(1) - startY;
                        // Example: the second finger goes down at (100, 200) and moves to (130,
                        // 190), giving rotate(30, -10). The start point then becomes (130, 190),
                        // so the next move only adds its own step.
                        myApp.getNavigator().rotate(offsetX, offsetY);
                        startX = event.getX(1);
                        startY = event.getY(1);
                    }
                }
                else {
                    //handle any other touch event for a single touch
                    if(actionCode == MotionEvent.ACTION_DOWN){
                    	// ACTION_UP below sets NONE whichever button started the walk, and the
                    	// moves stop there.
                    	if(state_move == MOVE.NONE){
                    		state_move = MOVE.FORWARD;
                    		moveForwardThread.Start();
                    	}
                    }
                    else if(actionCode == MotionEvent.ACTION_UP){
                    	state_move = MOVE.NONE;
                    }
                }

                //indicate that our onTouchEvent() method has handled this event.
                return true;
            }
        });
        
        backwardButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                //Multi touch
                
                //Get the action that was done on this touch event
                int action = event.getAction();

                //store the action in a temporary integer as we will mask this variable
                int actionCode = action & MotionEvent.ACTION_MASK;
                
                //check for multi-touch events on the overlay
                if(event.getPointerCount() == 2){
                    //Handle multiple pointer events
                    if(actionCode == MotionEvent.ACTION_POINTER_DOWN){
                        //Handle the second pointer down event
                        startX = event.getX(1);
                        startY = event.getY(1);
                    }
                    else if(actionCode == MotionEvent.ACTION_MOVE){
                        //Handle all pointer move events
                        float offsetX = event.getX(1) - startX;
                        float offsetY = event.getY(1) - startY;
                        // Same rotation path as the forward button; both write the shared
                        // startX/startY.
                        myApp.getNavigator().rotate(offsetX, offsetY);
                        startX = event.getX(1);
                        startY = event.getY(1);
                    }
                }
                else {
                    //handle any other touch event for a single touch
                    if(action == MotionEvent.ACTION_DOWN){
                    	if(state_move == MOVE.NONE){
                    		// Same start rule as forward: only from NONE, with the backward thread
                    		// and direction.
                    		state_move = MOVE.BACKWARD;
                    		moveBackwardThread.Start();
                    	}
                    }
                    else if(action == MotionEvent.ACTION_UP){
                    	state_move = MOVE.NONE;
                    }
                }

                //indicate that our onTouchEvent() method has handled this event.
                return true;
            }
        });

        // GLView's own touch path is the designer's; here a one-finger drag turns the view, as
        // the buttons' two-finger handlers do.
        m_view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN events only record the point below, so the first MOVE turns by the distance
                // from where the finger landed.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                    myApp.getNavigator().rotate(event.getX() - startX, event.getY() - startY);
                    // The map's heading arrow depends on the view direction, so the map is redrawn
                    // with the GL frame.
                    redrawMapView();
                    m_view.requestRender();
                }
                startX = event.getX();
                startY = event.getY();
                return true;
            }
        });

        // The renderer hands the captured frame here, for the screenshot dialog.
        m_view.getRenderer().setShareScreenShootHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The captured frame arrives as a Bitmap under the "screenShoot" key in the
                // message's data bundle.
                new ScreenShot((Bitmap) msg.getData().getParcelable("screenShoot"), GLInteriorActivity.this);
            }
        });

        myApp.adjustCameraPos();
                
        myMainMenu = new MyMainMenu(this, GLInteriorActivity.class,this);
	}

    public void setMapCheckBox(boolean pressed) {
    	if(pressed)
    		mapCheckBox.setBackgroundResource(R.drawable.interior_navigator_selected);
    	else
    		mapCheckBox.setBackgroundResource(R.drawable.interior_navigator_enabled);
    }
    
    public void redrawMapView() {
    	m_mapView.invalidate();
    }
    
    /**
     * Moves the camera by speed. The map invalidate is posted to run on the UI thread, so this
     * method also works when called from another thread.
     */
    public void MoveForward(){
    	m_view.MoveForward(speed);
        m_mapView.post(new Runnable() {
        	public void run() {
        		m_mapView.invalidate();
        	}
        });
    }

    public Constants.MOVE getMoveMode() {
    	return state_move;
    }

    /**
     * Sideways steps have no effect in this view.
     */
    public void MoveLeft() {
    }

    public void MoveRight() {
    }

    public void MoveBackward(){
    	m_view.MoveForward(-speed);
        m_mapView.post(new Runnable() {
        	public void run() {
        		m_mapView.invalidate();
        	}
        });
    }

    public void Zoom(float dist){
    	myApp.getNavigator().Zoom(dist);
    }
    
    /**
     * Reads straight from the navigator's camera; the setter below goes through GLView and asks
     * for a new frame.
     */
    public void get2DCameraPosition(float[] camPos) {
    	myApp.getNavigator().getCamera().get2DPosition(camPos);
    }

    public void set2DCameraPosition(float[] camPos) {
    	m_view.set2DCameraPosition(camPos);
    	// Asks for a frame so the new position is drawn.
    	m_view.requestRender();
    }

    public void get2DCameraViewDir(float[] viewDir) {
    	// GLExternalCamera keeps its direction in a ViewDir of its own (InteriorViewMap reads it
    	// the same way); 2D y is negative z.
    	float[] dir = myApp.getNavigator().getCamera().getViewDirection();
    	// The 3D z axis maps to 2D y with its sign flipped: a direction (0.6, 0, -0.8) becomes
    	// (0.6, 0.8).
    	viewDir[0] = dir[0];
    	viewDir[1] = -dir[2];
    }

    @Override
    public boolean isExternalView() {
    	return false;
    }

    public void RotateX(float dy){
    	myApp.getNavigator().getCamera().RotateX(dy);
    }

    public void RotateY(float dx){
    	myApp.getNavigator().getCamera().RotateY(dx);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The dialog is built when the options menu is created; onPrepareOptionsMenu shows it each
        // time the menu is opened.
        m_mainMenuDlg = new MainMenuDlg(this, 0);
        
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	m_mainMenuDlg.show();
        return super.onPrepareOptionsMenu(menu);
    }

    private void showHelp(){
        Intent i = new Intent(this, ShowHelp.class);
        startActivity(i);
   }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results are routed by request code, and the first branch that matches wins.
    	if (requestCode == TTS_CHECK_CODE) {
	          finish();
    	} else if (requestCode == REQUEST_LOAD) {
            if (resultCode == RESULT_OK) {
                // After a project load, the exterior view is started and this activity closes.
                Intent i = new Intent(this, GLExteriorActivity.class);
                startActivity(i);
                finish();
            }
        } else if(requestCode == MyApplication.REQUEST_PICK_CONTACT) {
            if (resultCode == RESULT_OK) {  
                Uri contactData = data.getData();  
                // Reads the first row of the picked contact and only logs its display name and
                // email column.
                Cursor cursor = getContentResolver().query(contactData, null, null, null, null);  
                if (cursor.moveToFirst()) {
                    int nameColumnIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    String name = cursor.getString(nameColumnIndex);
                    Log.d("MyRoom","Contact name = " + name);
                    int emailColumnIndex = cursor.getColumnIndex(Email.DATA);
                    String eMail = cursor.getString(emailColumnIndex);
                    Log.d("MyRoom","eMail = " + eMail);
                }  
            }  
        } else if (requestCode == MyApplication.SHARE_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // The address comes back in the "Email" extra and is handed to SendModel together
                // with this activity.
                String eMail = data.getStringExtra("Email");
                
                MyApplication myApp = MyApplication.getInstance();
                myApp.SendModel(this, eMail);
            }
        } else if (requestCode == MyApplication.REQUEST_TEMPLATES) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }
    
    /**
     * The model, undo history, room and project name are reset before PlanActivity starts with
     * "new" set to true. finish() only schedules closing, so starting the next activity after it
     * still works.
     */
    protected void NewProject() {
     	myApp.ClearModel(this);
     	myApp.setProjectName(null);
    	myApp.InitEmptyRoom(this);
    	finish();
    	Intent myIntent = new Intent(this, PlanActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("new", true);
    	myIntent.putExtras(bundle);
    	startActivity(myIntent);
   }

    protected void Settings() {
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
   }

    @Override
    public void onBackPressed() {
        Log.d(TAG,"GLInteriorActivity.onBackPressed");
    	// Back opens ExitDialog instead of closing the activity directly.
    	new ExitDialog(this).run();
    }
    
    private boolean mCameraPositionMode = false;

    public boolean getCameraPositionMode() {
    	return mCameraPositionMode;
    }
    
    public void disableCameraPositionMode() {
		mCameraPositionMode = false;
    }

    @Override
    protected void onPause() {
        // The "Loading..." dialog shown by onClick is dismissed only when the activity is really
        // finishing.
        if(isFinishing())
        	MyApplication.dismissProgressDialog();

        if (_tipsDlg != null && _tipsDlg.isShowing())
            _tipsDlg.dismiss();
    	
    	// The GL view is paused first; the walker's place is then read from the navigator camera.
    	m_view.onPause();
        // the walker's place, which onResume puts it back at
        float[] camPos = new float[2];
        get2DCameraPosition(camPos);
        myApp.changePlanCameraPos(camPos);
        if (myMainMenu != null)
        	myMainMenu.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
    	// Tips appear only when the preference is on; it defaults to false.
    	if(showTips()) {
        	_tipsDlg = new TipsDlg(this, GLInteriorActivity.class, this);
    	    _tipsDlg.show();    
    	}
    	// The GL view resumes before the navigator mode and position are set.
    	m_view.onResume();
    	// GLView.onResume turns every view to top view; the interior view walks, from the plan's
    	// camera place (adjustCameraPos, or where onPause left the walker).
    	myApp.getNavigator().setMode(Constants.CameraMode.WALKTHROUGH);
    	float[] camPos = new float[2];
    	myApp.get2DCameraPosition(camPos);
    	set2DCameraPosition(camPos);
    	super.onResume();
    }

	@Override
	public void onClick(View v) {
        Intent i = null;
		// The two view buttons only build an intent. The other buttons act at once and leave i
		// null, so the block after the switch is skipped.
		switch(v.getId()){
		case R.id.exterior_view_btn:
			MyApplication.showProgressDialog(this, "", "Loading...");
			i = new Intent(this, GLExteriorActivity.class);
            Bundle bundle = new Bundle();
            // Only the exterior intent carries "Authentication" = 1.
            bundle.putInt("Authentication",1);
            i.putExtras(bundle);
			break;
		case R.id.plan_view_btn:
			MyApplication.showProgressDialog(this, "", "Loading...");
			i = new Intent(this, PlanActivity.class);
			break;
		case R.id.screenShotBtn:
	        screenShot();
	        break;
		case R.id.modelDetailsBtn:
			modelDetails(this);
			break;
		case R.id.saveBtn:
			Save(this);
			break;
		case R.id.shareBtn:
			Share(this);
			break;
		default:
			break;
		}
        if(i != null){
            // putExtras adds to the extras already on the intent, so the exterior intent keeps
            // "Authentication" along with this flag.
            Bundle bundle = new Bundle();
            bundle.putBoolean(DONT_LOAD_PROJECT_AGAIN, true);
            i.putExtras(bundle);
            startActivity(i);
            // This activity finishes, so the new view replaces it rather than stacking on top.
            finish();
        }
	}
	
	private void screenShot() {
		// Sets the flag on GLView and forces a frame; the bitmap comes back through the handler
		// set in onCreate.
		m_view.setScreenShot(true);
		m_view.requestRender();
		Toast.makeText(this, "Screenshot", Toast.LENGTH_LONG).show();
	}
	
	private void Share(Activity context) {
        new ShareModel(context);
	}
	
	private void Save(Context context) {
		InsteadSaveDlg.show(this);
	}
	
	private void modelDetails(Context context) {
		Intent intent = new Intent(context, ViewSummaryInformation.class);
		// Started through m_context, which onCreate sets to this activity.
		m_context.startActivity(intent); 
	}
	
	@Override
	public boolean showTips() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Same key that showTips(boolean) writes.
		return pref.getBoolean("ShowGLInteriorActivityTips", false);
	}
	
	@Override
	public void showTips(boolean enable) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean("ShowGLInteriorActivityTips", enable);
		// commit writes the preference synchronously before returning.
		e.commit();
	}

	@Override
    protected void onDestroy(){
    	// The GL view is released before the activity's own teardown.
    	m_view.onDestroy();
    	super.onDestroy();
    }
}
