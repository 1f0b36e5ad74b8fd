/*
 * Presents a themed dialog menu over a host activity and starts new, loaded, sample or template
 * projects from it. Every activity start and finish goes through the host. Project load and
 * template selection are started for a result on the host, so their outcome goes to the host's
 * onActivityResult, not to this dialog. The sample project is loaded on a worker thread that
 * reports back through a handler; on success the handler shows a progress dialog, empties the
 * texture and object singletons, opens the exterior viewer and finishes the host.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.MyApplication;

public class MainMenuDlg extends Dialog implements
		android.view.View.OnClickListener {
	TextToSpeech m_tts;
	Button btnLoadProject;
	Button btnTemplates;
	Button btnSample;
	Button btnSave;
	Button btnShare;
	Button btnExit;
	Button btnNewProject;
	Button btnHelp;
	Button btnBuy;
	/**
	 * Host activity; all intents are started from it, and the project actions finish it rather
	 * than just the dialog.
	 */
	Activity m_context;
	ShareModel m_shareModel;
	Thread m_thread;

	MyApplication myApp = MyApplication.getInstance();
	final String TAG = "MyRoom";
	
	public MainMenuDlg(Activity context, int theme)
	{
		super(context, theme);
		m_context = context;
	}
	
    @Override 
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // Only the four project buttons are looked up and wired here, so the other button fields
        // stay null.
        setContentView(R.layout.new_main_menu_layout);
        
        btnLoadProject = (Button)findViewById(R.id.menu_load_project);
        btnSample = (Button)findViewById(R.id.menu_sample);
        btnTemplates = (Button)findViewById(R.id.menu_templates);
        btnNewProject = (Button)findViewById(R.id.menu_new_project);
        btnLoadProject.setOnClickListener(this);
        btnSample.setOnClickListener(this);
        btnTemplates.setOnClickListener(this);
        btnNewProject.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
        case R.id.btnHelp:   
		    Intent intentShowHelp = new Intent(m_context, ShowHelp.class);        		
        	m_context.startActivity(intentShowHelp);
            break;          
        case R.id.btnSave:   
        	{
        		Intent i = new Intent(m_context, SaveDataDlg.class);  
        		Bundle b = new Bundle();
        		b.putBoolean("EXIT", false);
        		i.putExtras(b);
        		m_context.startActivity(i);
        		break;
        	}
        case R.id.btnShare:
        	// The share model is kept in a field so dismiss can drop it.
        	m_shareModel = new ShareModel(m_context);
            break;          
        case R.id.btnExit:   
        	MyApplication.dismissProgressDialog();
        	m_context.finish();
            break;    
        case R.id.menu_new_project:
        	goToNewProject();
        	m_context.finish();           
        	break;
        case R.id.menu_load_project:
        	{
        	    Intent loadProjectActivity = new Intent(m_context, LoadProjectActivity.class);  
                // Started on the host, so the REQUEST_LOAD result returns to the host's
                // onActivityResult rather than here.
                m_context.startActivityForResult(loadProjectActivity, MyApplication.REQUEST_LOAD);
                break;
            }
        case R.id.menu_sample:
        	// loadData runs off the UI thread, and its outcome is handed back as a message: -1 for
        	// success, 0 for failure.
        	m_thread = new Thread(new Runnable(){
				@Override
				public void run(){
					if (myApp.loadData(m_context, MyApplication.SAMPLE_MODEL))
					{						
						// The name is set only after a successful load, so a failed sample keeps
						// the previous project name.
						myApp.setProjectName("Sample");
						m_sampleProjectHandler.sendEmptyMessage(-1);
					}
					else
						m_sampleProjectHandler.sendEmptyMessage(0);
				}
			});
        	m_thread.start();
        	break;
        case R.id.menu_templates:
	        
	        Intent intentTemplates = new Intent(m_context, TemplatesGallery.class);  
            m_context.startActivityForResult(intentTemplates, MyApplication.REQUEST_TEMPLATES);
	        
        	break;
        }
    }
    
    // A new plan, as the older screens start one (GLInteriorActivity.NewProject).
    private void goToNewProject() {
		myApp.ClearModel(m_context);
		// Null here, while MainMenuActivity gives a new project an empty name.
		myApp.setProjectName(null);
		myApp.InitEmptyRoom(m_context);
		// The model is cleared and an empty room set up before the plan screen starts, and the
		// screen is told through the "new" extra that it is a new plan.
		Intent myIntent = new Intent(m_context, PlanActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("new", true);
		myIntent.putExtras(bundle);
		m_context.startActivity(myIntent);
	}

	/**
	 * Created as a field initializer, so the handler binds to the looper of the thread that
	 * constructs the dialog, and the worker's messages are handled there.
	 */
	Handler m_sampleProjectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only success is acted on; a 0 message leaves the dialog and host as they are.
            if(msg.what == -1)
            {
            	OpenGLExteriorActivity();
            	m_context.finish(); 
            }
        }
    };
    
	 protected void OpenGLExteriorActivity() 
    {
        // Any earlier progress dialog is closed first, because the static field can hold only one,
        // and the new one is stored there so later dismiss calls can close it.
        MyApplication.dismissProgressDialog();
        MyApplication.m_progressDlg = ProgressDialog.show(m_context, myApp.getProjectName(), "Activation...");
        TextureGridData textureGridData = TextureGridData.getInstance();
        textureGridData.clear();
        ExternObjectsData objectsData = ExternObjectsData.getInstance();
        objectsData.clear();
    	Intent i = new Intent(m_context, GLExteriorActivity.class);  
    	m_context.startActivity(i);
    }
	 
	@Override
	public void dismiss() {
		// Closes the shared progress dialog along with this one and drops the share model.
		MyApplication.dismissProgressDialog();
		m_shareModel = null;
		super.dismiss();
	} 
}
