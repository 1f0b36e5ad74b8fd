/*
 * Lists the project folders found under the application folder and lets the user open one, delete
 * one, or delete all of them, reporting the outcome through the activity result. onCreate builds
 * the layout in code, reads folder names through getExistingProjects into m_localProjects (sorted
 * ignoring case) and copies the names into localProjectsNames, which ProjectsArrayAdapter shows as
 * rows of a name and an X button. Tapping a name runs loadProject, which loads data on a worker
 * thread and then signals m_loadProjectHandler to close the progress dialog and finish. Tapping X
 * or Delete All goes through a confirmation dialog before folders are deleted and the shared
 * MyApplication house and project name are reset.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoadProjectActivity extends Activity {
	
	static final String TAG = "ProjectList";

	// Handler message codes
	static final int FINISH_IMPORT_REMOTE_PROJECT = 0;
	/**
	 * Only FINISH_LOADING is sent in this class, by the loading thread in loadProject;
	 * m_loadProjectHandler also handles FINISH_IMPORT_REMOTE_PROJECT.
	 */
	static final int FINISH_LOADING = 1;

	ListView localProjectsListView;
	ArrayAdapter<String> localProjectsAdapter;
	/**
	 * Sorted project items, filled together with localProjectsNames in loadLocalProjectsNames so
	 * both lists start in the same order; the row click handlers index into it by position.
	 */
	ArrayList<ProjectListItem> m_localProjects = new ArrayList<ProjectListItem>();
	/**
	 * Backing list handed to ProjectsArrayAdapter itself, so removing or clearing entries here and
	 * then calling notifyDataSetChanged changes the rows shown.
	 */
	private ArrayList<String> localProjectsNames = new ArrayList<String>(); 

	/**
	 * Name of the project last tapped; getView also writes it while rows are drawn,
	 * onSaveInstanceState keeps it, and the handler uses it as a progress dialog title.
	 */
	String selectedProjectName;
	private Button deleteAllBtn;
	MyApplication myApp;
	Activity m_context;
	private GoogleApiClient client;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		myApp = MyApplication.getInstance();
		m_context = this;
		LinearLayout	mainLayout = new LinearLayout(m_context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(myApp.getScreenWidth(this),  myApp.getScreenHeight(this)));
		localProjectsListView = new ListView(m_context);
		// The list gets 80% of the screen height, leaving the rest for the Delete All button below
		// it; a 1920-pixel-tall screen gives a 1536-pixel list.
		localProjectsListView.setLayoutParams(new LinearLayout.LayoutParams(myApp.getScreenWidth(this), (int) (myApp.getScreenHeight(this) *0.80f)));

		// Load local projects list
		loadLocalProjectsNames();
		// Init listeners click
		initLocalProjectsListViewClickListener();

		// Names were loaded before the listener setup because
		// initLocalProjectsListViewClickListener creates the adapter only when localProjectsNames
		// is non-empty.
		deleteAllBtn = new Button(m_context);
		deleteAllBtn.setText("Delete All");
		deleteAllBtn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onDeleteAllProjectsClick();
			}
		});

		mainLayout.addView(localProjectsListView);
		mainLayout.addView(deleteAllBtn);

		setContentView(mainLayout);

		// With no project folders the list view has no adapter, so only this toast and a hidden
		// Delete All button remain.
		if (localProjectsNames.size() == 0)
		{
			// No local files
			Toast.makeText(m_context, "No projects found", Toast.LENGTH_LONG).show();
			deleteAllBtn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Confirmation step for Delete All; deleteAllProjects runs only when Yes is pressed, inside
	 * the dialog callback on the UI thread.
	 */
	private void onDeleteAllProjectsClick()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setMessage("Are you sure you want to delete all projects ?");
		builder.setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteAllProjects();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("No",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * projectNameForDelete is final so the Yes listener can capture it; nothing is deleted unless
	 * Yes is pressed.
	 */
	private void onDeleteProjectClick(final String projectNameForDelete)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setMessage("Are you sure you want to delete this project?");
		builder.setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteProject(projectNameForDelete);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("No",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Recursively removes the folder at application folder + "/" + name, so "Kitchen" maps to
	 * "<root>/Kitchen". On success the name leaves localProjectsNames and the list refreshes; if
	 * it was the project MyApplication currently holds, the house is replaced by a fresh one and
	 * the name cleared, and REQUEST_DELETED_PROJECT is set as the result. On failure only a toast
	 * is shown.
	 */
	private void deleteProject(String projectNameForDelete)
	{
   	 	String path = myApp.getApplicationFolderDir(this) + "/" + projectNameForDelete;
   	 	File file = new File(path);
   	 	String resultText;
   	 	
   	 	if (Utils.DeleteRecursive(file))
   	 	{
   	 		resultText =  projectNameForDelete + " has deleted successfully";
   	 		// remove from the list
   	 		localProjectsNames.remove(projectNameForDelete);
   	 		localProjectsAdapter.notifyDataSetChanged();
   	 		
   	 		// in case we deleted the loaded project, create a new house and reset its name
			if (projectNameForDelete.equals(myApp.getProjectName()))
			{
				// The house is set to null before createHouse, so the shared model no longer holds
				// the deleted project's house.
				myApp.setHouse(null);
				myApp.createHouse();
				myApp.setProjectName(null);
			}
			
			setResult(MyApplication.REQUEST_DELETED_PROJECT);
   	 	} 
   	 	else 
   	 	{
   	 		resultText = "deleting has failed";
		}    

		// The Handler binds to the calling thread's looper, which is the UI thread here because
		// this runs from a dialog callback; the toast shows after the current callback returns.
		Handler handler = new Handler();
		final String finalText = resultText;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(m_context, finalText, Toast.LENGTH_SHORT).show();
			}
		});

		// The selection is cleared whether or not the deletion succeeded.
		selectedProjectName = null;
	}
	
	/**
	 * Walks the application folder and recursively deletes each subfolder except ExternObjects,
	 * AutoSave and data, leaving plain files at that level in place. Success is decided only by no
	 * exception escaping the loop; afterwards the list, shared project name and house are reset
	 * whichever project was open.
	 */
	private void deleteAllProjects()
	{
   	 	String path = myApp.getApplicationFolderDir(this);
   	 	File file = new File(path);
   	 	String resultText;

   	 	try 
   	 	{
   	 		// Only subfolders other than ExternObjects, AutoSave and data are removed. Plain
   	 		// files in the root stay.
   	 		if(file.isDirectory())
			{
				for (File iter : file.listFiles()) 
				{
					// Don't delete External object / auto save / data folders
					if (!iter.getName().equals("ExternObjects") && !iter.getName().equals("AutoSave") && !iter.getName().equals("data"))
					{
						if (iter.isDirectory()) 
						{
							Utils.DeleteRecursive(iter);
						}
					}
				}
			}

   	 		resultText =  "All projects has deleted successfully";
   	 		// remove from the list
   	 		localProjectsNames.clear();
   	 		localProjectsAdapter.notifyDataSetChanged();
			// we no longer have projects
			myApp.setProjectName(null);
			myApp.setHouse(null);
			myApp.createHouse();
			setResult(MyApplication.REQUEST_DELETED_PROJECT);

   	 	} catch (Exception e) 
   	 	{
   	 		resultText = "deleting has failed";
   	 	}

		Handler handler = new Handler();
		final String finalText = resultText;
		handler.post(new Runnable() { // Runs on the UI thread
			@Override
			public void run() {
				Toast.makeText(m_context, finalText, Toast.LENGTH_SHORT).show();
			}
		});

		selectedProjectName = null;
		myApp.setM_projectName(null);
		// Nothing is left to delete, so the button is hidden, as onCreate does when the list
		// starts empty.
		deleteAllBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Refills m_localProjects from disk, sorts it by name ignoring case ("bath", "Kitchen",
	 * "attic" become "attic", "bath", "Kitchen"), then appends each name to localProjectsNames in
	 * that order. It appends without clearing, so localProjectsNames is expected to be empty, as
	 * it is on the call from onCreate.
	 */
	private void loadLocalProjectsNames() 
    {	
    	m_localProjects = getLocalProjectNames();
  
    	if (m_localProjects.size() != 0)
    	{
    		Collections.sort(m_localProjects, new Comparator<ProjectListItem>() 
    		{
    			@Override
    			public int compare(ProjectListItem lhs, ProjectListItem rhs) 
    			{
    				return lhs.getProjectName().compareToIgnoreCase(rhs.getProjectName());
    			}
    		});

    		for (int i = 0; i < m_localProjects.size(); i++)
    		{
    			localProjectsNames.add(m_localProjects.get(i).getProjectName());
    		}
    	}
    }
	  
    /**
     * Clears and refills the field in place and returns that same list object.
     */
    private ArrayList<ProjectListItem> getLocalProjectNames() 
    {
    	m_localProjects.clear();   //Just to make sure the existing list is cleared
    	m_localProjects.addAll(getExistingProjects(this));
    	return m_localProjects;
    }
    
    /**
     * Static so it can run with only a Context. Each direct subfolder of the application folder
     * counts as a project, except the reserved ExternObjects, AutoSave and data folders; plain
     * files are ignored and a missing root folder yields an empty list. Items carry only the name,
     * with the other three fields null.
     */
    public static List<ProjectListItem> getExistingProjects(Context context) 
    {
    	MyApplication myApp = MyApplication.getInstance();
    	List<ProjectListItem> existingProjects = new ArrayList<ProjectListItem>();
    	
    	String rootDir = myApp.getApplicationFolderDir(context);
    	File rootFolder = new File(rootDir); 
    	
    	// Check if root dir exists.
    	if (rootFolder.exists()) 
    	{
    		// File.list returns names in no guaranteed order, which is why loadLocalProjectsNames
    		// sorts the result.
    		String[] fileNames = rootFolder.list();
    		
    		for (int i =0; i < fileNames.length; i++) 
    		{
    			// Don't load ExternObjects, AutoSave and data as projects
    			if (fileNames[i].equals("ExternObjects") || fileNames[i].equals("AutoSave") || fileNames[i].equals("AutoSave") || fileNames[i].equals("data"))
    			{
    				continue;
    			}
    			
    			File f = new File(rootDir + File.separator + fileNames[i]);
    			if (f.isDirectory()) 
    			{
    				String projectName = f.getName();
    				existingProjects.add(new ProjectListItem(projectName, null, null, null));
    			}
    		}
    	}
    	
    	return existingProjects;
    }


    // Local projects
	protected void initLocalProjectsListViewClickListener() 
	{
		// Init local projects list
		if (localProjectsNames.size() != 0)
		{
			// The adapter holds localProjectsNames itself rather than a copy, which is what lets
			// the delete methods update the rows by editing that list.
			localProjectsAdapter = new ProjectsArrayAdapter (m_context, localProjectsNames);

			localProjectsListView.setItemsCanFocus(false);
			// Allow to select only one item
			localProjectsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			localProjectsListView.setAdapter(localProjectsAdapter);
		}
	}
	
    @Override
    public void onBackPressed() 
    {
        // Closes any dialog opened by loadProject so it does not outlive the activity.
        MyApplication.dismissProgressDialog();
    	super.onBackPressed();
    }

	/**
	 * Sets the shared project name, replaces any open progress dialog, clears the current model on
	 * the UI thread, then loads the local model on a new thread. When loading returns,
	 * FINISH_LOADING goes to m_loadProjectHandler, which closes the dialog, sets RESULT_OK and
	 * finishes, keeping all dialog and activity calls on the UI thread.
	 */
	private void loadProject(String selectedProjectName) 
	{
		myApp.setProjectName(selectedProjectName);

		// Dismissing first matters because the new dialog overwrites the shared m_progressDlg
		// field, which would otherwise lose the earlier dialog.
		MyApplication.dismissProgressDialog();
		MyApplication.m_progressDlg = ProgressDialog.show(m_context, selectedProjectName, "Loading...");

		// Clear map and lists
		myApp.ClearModel(m_context);
		new Thread(new Runnable()	
		{
			@Override
			public void run() 
			{
				myApp.loadData(m_context, MyApplication.LOCAL_MODEL);
				// Send message to handler to close the progress
				m_loadProjectHandler.sendEmptyMessage(FINISH_LOADING);

			}
		}).start();
	}

	@Override
	protected void onSaveInstanceState(Bundle out) 
	{
	    // Only the selected name survives recreation, under the key "m_projectName" that
	    // onRestoreInstanceState reads back.
	    out.putString("m_projectName", selectedProjectName);
	}
	@Override
	protected void onRestoreInstanceState(Bundle in) 
	{
		selectedProjectName = in.getString("m_projectName");
	}
	@Override
	protected void onPause()
	{
		Log.d(TAG, "LoadProjectActivity.onPause()");
        // Also dismissed on pause, so the dialog is closed if the user leaves while a project is
        // loading.
        MyApplication.dismissProgressDialog();
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	/**
	 * Created in a field initializer on the UI thread, so messages sent from the loading thread
	 * are handled on the UI thread, where dialogs and finish may be called.
	 */
	private Handler m_loadProjectHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == FINISH_IMPORT_REMOTE_PROJECT) 
			{
				MyApplication.dismissProgressDialog();		
				// Swaps the dialog for a new "Loading..." one titled with selectedProjectName and
				// leaves the activity open.
				MyApplication.progressDialog(m_context, selectedProjectName, "Loading...");
			} 
			
			else if (msg.what == FINISH_LOADING) 
			{
				MyApplication.dismissProgressDialog();
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	};
	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	



	/**
	 * One list row: the name takes 90% of the screen width and the X button the other 10%; text
	 * size is screen width / 30 in pixels, so a 1080-pixel-wide screen gives 36-pixel text.
	 */
	private class SingleRowInsideListView extends LinearLayout
	{
		private Button	removeProjectBT;
		private TextView projectNameTV;
		
		public SingleRowInsideListView(Context context, String projectName) 
		{
			super(context);
			setGravity(Gravity.CENTER_VERTICAL);
			setOrientation(LinearLayout.HORIZONTAL);

			projectNameTV = new TextView(context);
			projectNameTV.setGravity(Gravity.CENTER);
			projectNameTV.setLayoutParams(new LinearLayout.LayoutParams(
					(int)(myApp.getScreenWidth(LoadProjectActivity.this) * 0.90), LinearLayout.LayoutParams.WRAP_CONTENT));
			projectNameTV.setText(projectName);
			projectNameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(myApp.getScreenWidth(LoadProjectActivity.this) / 30f));
			addView(projectNameTV);

			removeProjectBT = new Button(context);
			removeProjectBT.setLayoutParams(new LinearLayout.LayoutParams((int)(myApp.getScreenWidth(LoadProjectActivity.this) * 0.10), LinearLayout.LayoutParams.WRAP_CONTENT));
			removeProjectBT.setText("X");
			addView(removeProjectBT);
		}

		public Button getRemoveProjectBT() 
		{
			return removeProjectBT;
		}
		
		public TextView getProjectNameTextView() 
		{
			return projectNameTV;
		}
		
	}
	
	/**
	 * Builds a new SingleRowInsideListView for every position without reusing convertView, and
	 * wires the name to loadProject and the X button to onDeleteProjectClick.
	 */
	private class ProjectsArrayAdapter extends ArrayAdapter<String>
	{
		private Context context;
		ArrayList<String> projectNames = null;

		public ProjectsArrayAdapter(Context context, ArrayList<String> projectNames) 
		{	
			super(context, android.R.layout.simple_spinner_item, projectNames);
			this.context = context;
			this.projectNames = projectNames;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// position is final so both click listeners can capture it; they read the name from
			// projectNames and the item from m_localProjects at that index.
			SingleRowInsideListView row = new SingleRowInsideListView(context, projectNames.get(position));
			selectedProjectName = projectNames.get(position);

			row.getProjectNameTextView().setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					ProjectListItem projectListItem = m_localProjects.get(position);
					
					selectedProjectName = projectListItem.getProjectName();

					loadProject(projectNames.get(position));
				}
			});
			
			
			row.getRemoveProjectBT().setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					ProjectListItem projectListItem = m_localProjects.get(position);
					
					selectedProjectName = projectListItem.getProjectName();
					
					onDeleteProjectClick(projectNames.get(position));
					
					if (projectNames.size() == 0)
					{
						deleteAllBtn.setVisibility(View.INVISIBLE);
					}
				}
			});
				
			return row;
		}
	}

	
}
