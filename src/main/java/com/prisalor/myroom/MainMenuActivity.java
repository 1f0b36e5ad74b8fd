/*
 * Shows the app's start menu and sends each of its six buttons to a project action or another
 * screen. New project resets the shared model in the application singleton and closes the menu at
 * once. Load, sample, templates and settings open screens for a result, and help opens without
 * one. onActivityResult then decides whether the menu closes: a loaded project opens the exterior
 * viewer, a sample run closes it whatever the result, and templates close it only when one was
 * picked.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.MyApplication;

public class MainMenuActivity extends Activity implements View.OnClickListener  {
	TipsDlg _tipsDlg;
	/**
	 * Application-wide singleton holding the current model and project name, which the other
	 * screens share.
	 */
	MyApplication myApp = MyApplication.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main_menu_layout);
        
	    Button btnNewProject = (Button)findViewById(R.id.btnNewProject);
	    Button btnSelectTemplate = (Button)findViewById(R.id.btnSelectTemplate);
	    Button btnLoadProject = (Button)findViewById(R.id.btnLoadProject);
	    Button btnSample = (Button)findViewById(R.id.btnSample);
	    Button btnHelp = (Button)findViewById(R.id.btnHelp);
	    Button btnSettings = (Button)findViewById(R.id.btnSettings);

    	// One listener, this activity, serves all six buttons; onClick tells them apart by view
    	// id.
    	btnNewProject.setOnClickListener(this);
    	btnSelectTemplate.setOnClickListener(this);
    	btnLoadProject.setOnClickListener(this);
    	btnSample.setOnClickListener(this);
    	btnHelp.setOnClickListener(this);
    	btnSettings.setOnClickListener(this);
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNewProject: {
			// An empty, unnamed house; finishing the menu returns to the designer beneath it,
			// which adds the house's first undo entry as it starts.
			myApp.setProjectName("");
			myApp.ClearModel(this);
			finish();
			break;
		}
		case R.id.btnSelectTemplate: {
			Intent intentTemplates = new Intent(this, TemplatesGallery.class);  
            startActivityForResult(intentTemplates, MyApplication.REQUEST_TEMPLATES);
            break;
		}
		case R.id.btnLoadProject: {
			Intent loadProjectActivity = new Intent(this, LoadProjectActivity.class);  
            startActivityForResult(loadProjectActivity, MyApplication.REQUEST_LOAD);
			break;
		}
		case R.id.btnSample: {
			Intent i = new Intent(this, LoadSampleProject.class); 
            startActivityForResult(i, MyApplication.REQUEST_SAMPLE);
            break;
		}
		case R.id.btnHelp: {
		    Intent i = new Intent(this, ShowHelp.class);    		
    		// Help returns nothing, so it is started without a request code and onActivityResult
    		// never sees it.
    		startActivity(i);
			break;
		}
		case R.id.btnSettings: {
		    Intent intent = new Intent(this, Settings.class); 
		    // Settings results reach onActivityResult but match none of its branches, so the menu
		    // stays open after settings.
		    startActivityForResult(intent, MyApplication.REQUEST_SETTINGS);
			break;
		}

		}
	}

	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
		super.onActivityResult(requestCode, resultCode, data);	
		if(requestCode == MyApplication.REQUEST_LOAD)
		{
			// A cancelled load leaves the menu showing so the user can choose again.
			if( resultCode == RESULT_OK)
			{
	    	   Intent intentExt = new Intent(this, GLExteriorActivity.class);
	    	   // The designer beneath the menu makes way for this one.
	    	   intentExt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	   startActivity(intentExt);
	    	   finish();
			}
		}
		else if(requestCode == MyApplication.REQUEST_SAMPLE)
		{
				// Closes for any result code, unlike the load and template branches, which need
				// RESULT_OK.
				finish();
		}
		else if(requestCode == MyApplication.REQUEST_TEMPLATES)
		{
			if(resultCode == RESULT_OK)
				finish();
		}
	}
}
