/*
 * Shows a titled list dialog of extra actions built from MyArrayAdapter and runs the action for
 * the tapped row. The row index goes to onClick, which maps positions 0 to 4 to settings, the
 * sample project, templates, the summary screen and help. Any other index does nothing. Settings
 * and templates are started for a result on the host activity, so their results go to the host.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.prisalor.myroom.Viewer3D.MyApplication;

public class MoreMainMenu {
	Activity m_context;
	MyArrayAdapter myAdapter;
    static final String TAG = "MyRoom";
	
	MyApplication myApp = MyApplication.getInstance();
	
	public MoreMainMenu(Activity context) {
		m_context = context;
		myAdapter = new MyArrayAdapter(m_context);
	}
	
	public void show() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
	    builder.setTitle(R.string.more);
	    final MoreMainMenu menu = this;
        // -1 means no row starts checked; tapping a row runs its action and closes the dialog at
        // once.
        builder.setSingleChoiceItems(myAdapter, -1, new DialogInterface.OnClickListener() {           
            @Override
            public void onClick(DialogInterface dialog, int which) {
                menu.onClick(which);
                dialog.dismiss();                   
            }
        });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
    protected void onClick(int which) {
    	switch (which) {
            case 0:     		
                Settings();
                break;           
	        case 1: {
	        	// start new activity with sample project
	    	    m_context.finish(); 
            	Intent iLoadSampleProject = new Intent(m_context, LoadSampleProject.class);  
            	m_context.startActivity(iLoadSampleProject); 
	            break;
	        }
	        case 2: {
	        	Intent intentTemplates = new Intent(m_context, TemplatesGallery.class);  
	            m_context.startActivityForResult(intentTemplates, MyApplication.REQUEST_TEMPLATES);
	        	break;
	        }
	        case 3: {
	        	Intent intent = new Intent(m_context, ViewSummaryInformation.class);
                m_context.startActivity(intent);
	        	break;
	        }
    		case 4:
    		{
    		    Intent i = new Intent(m_context, ShowHelp.class);    		
        		m_context.startActivity(i);
    		}
    		break;
    	}    	 
	 }
 	
 	private void Settings() {   	    
		Intent i = new Intent(m_context, Settings.class);  
		m_context.startActivityForResult(i, MyApplication.REQUEST_SETTINGS);   	    
	}
}
