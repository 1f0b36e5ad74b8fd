/*
 * Runs the floor-plan editor screen. A PlanView fills the window, and a top toolbar and a left
 * tool panel are inflated and laid over it with addContentView; one onClick dispatches their
 * buttons to the view's editing methods. The public methods let other code change button states,
 * the dimension panel, the status bar and the grid scale. The plan is saved into the launching
 * intent's "State" extra on pause and read back on resume, and it also goes into the
 * instance-state bundle. Importing a 3D object downloads and parses it on a worker thread, which
 * reports back through two handlers.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.GLInteriorActivity;
import com.prisalor.myroom.Viewer3D.MyApplication;

public class PlanActivity extends Activity implements View.OnClickListener, ITipsDlg {

	static final String TAG = "MyRoom";
	PlanView m_view;
	/**
	 * Passed once to the application as the selected wall index in onCreate; nothing in this class
	 * assigns it again.
	 */
	int m_iWall = -1;
	View m_mainToolBar;
	Button m_deleteBtn, m_paintBtn;
	Button m_undoBtn;
	Button m_redoBtn;
	Button m_doorBtn;
	Button m_externObjDeleteBtn;
	
	DimensionViewControl m_dimView;
	View m_dimentionViewLayout;
	GridScaleControl m_gridControl;

	TextView m_statusBar;
	MainMenuDlg m_mainMenuDlg;
	
	Button m_obj3dBtn;
	Button m_btnProps;

	ScrollView m_basicScrollView;

	boolean m_more = false;
	FrameLayout.LayoutParams m_bottomToolLayout;
	FrameLayout.LayoutParams m_moreToolLayout;
	
	boolean plan_zoom = true;
	boolean grid_zoom = false;

	Handler myHandler = new Handler();

	MyApplication myApp;
	/**
	 * Progress dialog for an object import, shown by onSelectExternObject and dismissed by the
	 * handlers or by onPause.
	 */
	private ProgressDialog m_progressDlg;
	/**
	 * Backs the category list in showObjectCategories.
	 */
	ExternObjCategoriesAdapter externObjCategoryAdapter = new ExternObjCategoriesAdapter(this);
	TipsDlg _tipsDlg;
	private ExternObjGrid m_externObjGrid;
	
	/**
	 * Receives -1 from the import thread when a remote object could not be loaded or imported; any
	 * other message code is ignored.
	 */
	private Handler m_importHandler = new Handler(){
		public void handleMessage(Message msg){
			if (msg.what == -1)
				runOnUiThread(new Runnable() {
					public void run() {
						m_progressDlg.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(PlanActivity.this);
						builder.setMessage(R.string.importObjectFailed);
						builder.show();
					}
				});
		}
	};
	
	/**
	 * Gets the parse result from the import thread: what 0 carries the parsed ExternalObject in
	 * obj and places it in the plan, any other value is reported as a failure. The progress dialog
	 * is closed first in both cases.
	 */
	private Handler m_parseThreadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if (m_progressDlg != null && m_progressDlg.isShowing())
				m_progressDlg.dismiss();
			if (msg.what == 0){
				Toast.makeText(PlanActivity.this, R.string.placeYourObjectInPlan, Toast.LENGTH_LONG).show();
				ExternalObject obj = (ExternalObject )msg.obj;
				m_view.onSelectObjectFromGallery(obj);
			}
			else{
				Toast.makeText(PlanActivity.this, "Parsing has faied", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "PlanActivity: Parsing has faied");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.dismissProgressDialog();

		Log.d(TAG, "PlanActivity.onCreate");

		MyApplication.dismissProgressDialog();

		// Window features must be requested before setContentView, so these two calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.plan_room_layout);

		// findViewById only works after setContentView; the toolbar added just below with
		// addContentView is also searched by the activity's findViewById.
		m_view = (PlanView) findViewById(R.id.plan_room_view);
		m_view.setBackgroundColor(Color.WHITE);

				LayoutInflater inflater = LayoutInflater.from(this);
				m_mainToolBar = inflater.inflate(R.layout.tool_bar, null);

				FrameLayout.LayoutParams toolBarLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				addContentView(m_mainToolBar, toolBarLayout);

				Button btnPlanView = (Button) findViewById(R.id.plan_view_btn);
				// The screen already shows the plan, so its own view button stays disabled.
				btnPlanView.setEnabled(false);

				Button btnInteriorView = (Button) findViewById(R.id.interior_view_btn);
				btnInteriorView.setOnClickListener(this);

				Button btnExteriorView = (Button) findViewById(R.id.exterior_view_btn);
				btnExteriorView.setOnClickListener(this);

				myApp = MyApplication.getInstance();
				myApp.setSelectedWallIndex(m_iWall);

				LinearLayout.LayoutParams buttonLayout2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT);
				LinearLayout.LayoutParams buttonLayout3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				LayoutInflater basicToolInflater = LayoutInflater.from(this);

				// The tool panel is inflated without a parent, so its buttons are found through v.
				// It is attached below, after its buttons are set up.
				View v = basicToolInflater.inflate(R.layout.plan_view_tools, null);
				// This panel is not attached yet, so its views are looked up through v and not
				// through the activity.
				View basicToolPanel = v.findViewById(R.id.basic_tool_panel);
				basicToolPanel.setBackgroundColor(Color.TRANSPARENT);
				// The grid control builds its UI inside the panel and receives this activity as
				// the third argument.
				m_gridControl = new GridScaleControl(this, (LinearLayout) basicToolPanel, this);

				m_paintBtn = (Button) v.findViewById(R.id.paint_button);
				m_paintBtn.setOnClickListener(this);
				togglePaintBtn(false);

				m_undoBtn = (Button) v.findViewById(R.id.undo_btn);
				m_undoBtn.setOnClickListener(this);
				// Undo and redo start disabled and are switched on through setEnableUndoBtn and
				// setEnableRedoBtn.
				m_undoBtn.setEnabled(false);

				m_redoBtn = (Button) v.findViewById(R.id.redo_btn);
				m_redoBtn.setOnClickListener(this);
				m_redoBtn.setEnabled(false);

				m_deleteBtn = (Button) v.findViewById(R.id.delete_btn);
				m_deleteBtn.setOnClickListener(this);
				m_deleteBtn.setEnabled(false);

				m_doorBtn = (Button) v.findViewById(R.id.door_btn);
				m_doorBtn.setOnClickListener(this);
				toggleDoorBtn(false);
				
				m_obj3dBtn = (Button) v.findViewById(R.id.obj3dBtn);
				m_obj3dBtn.setOnClickListener(this);
				
				Button modelDetailsBtn = (Button) v.findViewById(R.id.modelDetailsBtn);
				modelDetailsBtn.setOnClickListener(this);
				
				Button saveBtn = (Button) v.findViewById(R.id.saveBtn);
				saveBtn.setOnClickListener(this);
				
				Button shareBtn = (Button) v.findViewById(R.id.shareBtn);
				shareBtn.setOnClickListener(this);

				FrameLayout.LayoutParams leftPanel = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
				addContentView(v, leftPanel);

		m_dimentionViewLayout = findViewById(R.id.dimensionView);
		m_dimView = new DimensionViewControl(this, m_dimentionViewLayout);
		// The dimension panel stays hidden until showDimView, enableDimView(true) or a
		// setVisibleDimView call shows it.
		hideDimView();

		m_statusBar = (TextView) findViewById(R.id.status_bar);
		
		m_btnProps = (Button) findViewById(R.id.btn_properties);
		m_btnProps.setOnClickListener(this);
		visibleBtnProps(false);

		// Runs only after m_view and m_dimView exist, because restoreInstanceState writes into
		// both.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
		
        Bundle bundle = getIntent().getExtras();
		// Only the key's presence matters, not its value; because this runs after the restore, a
		// new plan replaces any restored state.
		if (bundle != null && bundle.containsKey("new"))
		{
			m_view.newPlan();
		}

	}
	
	/**
	 * GONE also drops the button's space from the layout, unlike INVISIBLE.
	 */
	public void visibleBtnProps(boolean visible){
		if (visible)
			m_btnProps.setVisibility(View.VISIBLE);
		else
			m_btnProps.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		// Dialogs are closed before the activity loses focus so that no dialog window outlives it.
		if (isFinishing())
			MyApplication.dismissProgressDialog();
		if (_tipsDlg != null && _tipsDlg.isShowing())
			_tipsDlg.dismiss();
		if (m_progressDlg != null && m_progressDlg.isShowing())
			m_progressDlg.dismiss();
		if (m_externObjGrid != null)
			m_externObjGrid.DismissProgressDialog();
		m_view.onPause();
		Intent intent = getIntent();
		Bundle b = new Bundle();
		// Plan state goes into an extra on the activity's own intent, which onResume reads back.
		m_view.SaveContext(b);
		intent.putExtra("State", b);
		if (m_mainMenuDlg != null){
			m_mainMenuDlg.dismiss();
		}
		// Dropping the menu dialog makes onPrepareOptionsMenu build a fresh one the next time.
		m_mainMenuDlg = null;
		super.onPause();
	}

   	@Override
	protected void onResume() {
		m_view.onResume();
		m_dimView.onResume();
		
		// Tips appear only when the "ShowPlanActivityTips" preference is true.
		if (this.showTips()){
			_tipsDlg = new TipsDlg(this, PlanActivity.class, this);
			_tipsDlg.show();
		}
		
		Intent intent = getIntent();
		Bundle b = intent.getBundleExtra("State");
		// The extra is absent until onPause has run at least once, so the first resume restores
		// nothing from it.
		if (b != null)
			m_view.RestoreContext(b);
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "PlanActivity.onSaveInstanceState");
		// Both the plan and the dimension control write their state into the same bundle, and
		// restoreInstanceState reads it back in the same pairing.
		m_view.SaveContext(outState);
		m_dimView.SaveContext(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreInstanceState(savedInstanceState);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "PlanRoomActivity.restoreInstanceState");
		m_view.RestoreContext(savedInstanceState);
		m_dimView.restoreContext(savedInstanceState);
	}

	/**
	 * Instead of showing a system menu, this opens the app's own MainMenuDlg after pushing the
	 * current room state, and returns true.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		m_view.UpdateRoom();
		if (m_mainMenuDlg == null)
			m_mainMenuDlg = new MainMenuDlg(this, 0);
		m_mainMenuDlg.show();
		return true;
	}

	public void setEnableUndoBtn(boolean enable) {
		m_undoBtn.setEnabled(enable);
	}

	public void setEnableRedoBtn(boolean enable) {
		m_redoBtn.setEnabled(enable);
	}
	
	public void onClick(View v) {
		
		// Every click first closes any progress dialog held by the application.
		MyApplication.dismissProgressDialog();

		if (v.getId() == R.id.paint_button)
			m_view.onDrawBtn();
		else if (v.getId() == R.id.fit_button)
			m_view.Fit();
		else if (v.getId() == R.id.delete_btn) {
			m_view.onBtnDelete();
			// After a delete nothing is selected, so the delete button is disabled again.
			toggleDeleteBtn(false);
		}
		else if (v.getId() == R.id.undo_btn)
			m_view.onUndo();
		else if (v.getId() == R.id.redo_btn)
			m_view.onRedo();
		else if (v.getId() == R.id.door_btn)
			m_view.onDoor();
		else if (v.getId() == R.id.btn_minus)
			m_view.ZoomGridOut();
		else if (v.getId() == R.id.btn_plus)
			m_view.ZoomGridIn();
		else if (v.getId() == R.id.exterior_view_btn){
			// The 3D views read the shared house, so the room is pushed into it before this
			// activity hands over and finishes.
			m_view.UpdateRoom();
			myApp.UpdateHouse(this);
			
			MyApplication.showProgressDialog(this, "", "Loading...");
			
			Intent i = new Intent(this, GLExteriorActivity.class);
			Bundle extra = new Bundle();
			extra.putInt("Authentication", 1);
			i.putExtras(extra);
			startActivity(i);
			finish();
		}
		else if (v.getId() == R.id.interior_view_btn){
			m_view.UpdateRoom();
			myApp.UpdateHouse(this);

			MyApplication.m_progressDlg = ProgressDialog.show(this, "", "Loading...");
			
			Intent i = new Intent(this, GLInteriorActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("Don\'t Load Project", true);
			i.putExtras(b);
			startActivity(i);
			finish();
		}
		else if (v.getId() == R.id.obj3dBtn){
			m_view.onObj3dBtn();
			showObjectCategories();
		}
		else if (v.getId() == R.id.btn_properties)
			m_view.showProperties();
		else if (v.getId() == R.id.modelDetailsBtn)
			modelDetails(this);
		else if (v.getId() == R.id.saveBtn)
			Save(this);
		else if (v.getId() == R.id.shareBtn)
			Share(this);
	}
	
	/**
	 * Passing -1 leaves no item preselected; the chosen index picks the category opened by
	 * ExternObjGrid. The grid is kept in a field so onPause can close its progress dialog.
	 */
	private void showObjectCategories(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.selectCategory3dObj);
		builder.setSingleChoiceItems(externObjCategoryAdapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				m_externObjGrid = new ExternObjGrid(PlanActivity.this, which);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void toggleDoorBtn(boolean isDoor) {
		// The null check covers calls that arrive before onCreate has found the button.
		if (m_doorBtn != null) {
			if (isDoor) {
				m_doorBtn.setBackgroundResource(R.drawable.door_selected);
			} else
				m_doorBtn.setBackgroundResource(R.drawable.door_enabled);
		}
	}

	public void togglePaintBtn(boolean check) {
		if (m_paintBtn != null) {
			if (check) {
				m_paintBtn.setBackgroundResource(R.drawable.draw_selected);
			} else
				m_paintBtn.setBackgroundResource(R.drawable.draw_enabled);
		}
	}

	/**
	 * Fills in both values and shows the length and angle editors together.
	 */
	public void showDimView(float length, float angle) {
		m_dimView.setLength(length);
		m_dimView.setAngle(angle);
		m_dimView.showEditLength(true);
		m_dimView.showEditAngle(true);
		m_dimentionViewLayout.setVisibility(View.VISIBLE);
	}

	public void setLengthLabelName(int resId) {
		m_dimView.setLengthLabelName(resId);
	}

	public void onDimentionsChanged(float length, float angle) {
		m_view.onDimensionsChanged(length, angle);
	}

	public void resetDimView() {
		m_dimView.setLength(0.0f);
		m_dimView.setAngle(0.0f);
	}

	public void showSBText(String text) {
		m_statusBar.setText(text);
	}

	/**
	 * Request 0 calls Activity's default back handling directly, which skips the exit dialog in
	 * this class's onBackPressed. Share results carry an "Email" extra that the model is sent to.
	 * Request 1 with RESULT_OK opens the exterior view, and a template result with RESULT_OK
	 * closes this screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0)
			super.onBackPressed();
		else if (requestCode == MyApplication.REQUEST_SETTINGS)
			onRefreshSettings();
		else if (requestCode == MyApplication.SHARE_ACTIVITY){
			if (resultCode == Activity.RESULT_OK){
				String email = data.getStringExtra("Email");
				MyApplication myApp = MyApplication.getInstance();
				myApp.SendModel(this, email);
			}
		}
		else if (requestCode == 1){ //Exterior view
			if (resultCode == Activity.RESULT_OK){
				Intent i = new Intent(this, GLExteriorActivity.class);
				startActivity(i);
				finish();
			}
		}
		else if (requestCode == MyApplication.REQUEST_TEMPLATES)
			if (resultCode == Activity.RESULT_OK){
				finish();
			}
	}
	
	/**
	 * A local object goes straight to parsing; a remote one is parsed once it is already loaded or
	 * imports successfully. Because || stops at the first true result, an object that is already
	 * loaded is not imported again. Of the parse errors, only OutOfMemoryError is caught and
	 * reported as a failure.
	 */
	public void onSelectExternObject(final ExternalObject obj){
		m_progressDlg = ProgressDialog.show(this, "", getResources().getString(R.string.Loading));
		
		new Thread(new Runnable(){
			public void run(){
				if ( !obj.remoteObject() || myApp.isExternObjectLoaded(PlanActivity.this, obj.id()) ||
						myApp.importExternObject(PlanActivity.this, obj) ){
					// Dialog text must be changed on the UI thread, not on this worker thread.
					runOnUiThread(new Runnable(){
						public void run(){
							m_progressDlg.setMessage("Parsing...");
						}
					});
					try {
						if (obj.Parse(PlanActivity.this)){
							Message msg = new Message();
							msg.what = 0;
							msg.obj = obj;
							m_parseThreadHandler.sendMessage(msg);
						}
						else{
							Message msg = new Message();
							msg.what = -1;
							m_parseThreadHandler.sendMessage(msg);
						}
					}
					catch(OutOfMemoryError e){
						Log.e("MyRoom", "PlanActivity: obj.Parser() - OutOfMemory");
						Message msg = new Message();
						msg.what = -1;
						m_parseThreadHandler.sendMessage(msg);
					}
				}
				else
					m_importHandler.sendEmptyMessage(-1);
			}
		}).start();
	}

	private void onRefreshSettings() {
		m_view.onRefreshSettings();
	}
	
	@Override
	public void onBackPressed() {
		// Back first pushes the room state, then asks through ExitDialog instead of closing at
		// once.
		m_view.UpdateRoom();
		new ExitDialog(this).run();
	}
	
	@Override
	public void finish() {
		// Every path that closes this screen, the 3D-view switches included, goes through here, so
		// the shared progress dialog is dismissed and the plan view is finished before the
		// activity.
		MyApplication.dismissProgressDialog();
		m_view.finish();
		super.finish();
	}

	public void setMoreFlag(boolean set) {
		m_more = set;
	}

	public void hideDimView() {
		m_dimentionViewLayout.setVisibility(View.GONE);
	}

	/**
	 * Enabling also shows the panel, but disabling leaves its visibility unchanged.
	 */
	public void enableDimView(boolean enable) {
		m_dimView.setEnable(enable);
		if (enable)
			m_dimentionViewLayout.setVisibility(View.VISIBLE);
	}
	
	public void setVisibleDimView(boolean editLength, boolean editAngle, String text){
		m_dimView.showEditLength(editLength, text);
		m_dimView.showEditAngle(editAngle);
		m_dimentionViewLayout.setVisibility(View.VISIBLE);
	}

	public void setVisibleDimView(boolean showLength, boolean showAngle){
		m_dimView.showEditLength(showLength);
		m_dimView.showEditAngle(showAngle);
		m_dimentionViewLayout.setVisibility(View.VISIBLE);
	}
	
	public void UpdateGridControl(float scale){
		m_gridControl.showScale(scale);
	}
	
	public void toggleDeleteBtn(boolean enable){
		m_deleteBtn.setEnabled(enable);
	}

	@Override
	public boolean showTips() {
		// When the key is missing this returns false, so tips stay off until showTips(true) stores
		// the setting.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowPlanActivityTips", false);
	}

	@Override
	public void showTips(boolean enable) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean("ShowPlanActivityTips", enable);
		// commit writes the preference synchronously before returning.
		e.commit();
	}
	
	public void onShowProperties(){
		m_view.showProperties();
	}
	
	private void Share(Activity context){
		new ShareModel(context);
	}
	
	private void Save(Context context){
		// The context argument is not used; the dialog is always shown for this activity.
		InsteadSaveDlg.show(this);
	}
	
	private void modelDetails(Context context){
		// the summary reads the house: the plan's walls are handed over first
		m_view.UpdateRoom();
		myApp.UpdateHouse(this);
		Intent intent;
		intent = new Intent(context, ViewSummaryInformation.class);
		context.startActivity(intent);
	}
}
