/*
 * Handles the options-menu items that screens share, given the host activity plus a class and a
 * tips callback that are passed on to the tips dialog. onPrepareOptionsMenu serves as the item
 * handler. It starts the matching screen from the host and returns true, or returns false for an
 * id it does not know. Load, templates and settings are started for a result on the host, which
 * receives those request codes.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.prisalor.myroom.Viewer3D.MyApplication;

public class MyMainMenu {
	Activity m_context;
	MyApplication myApp;
	ShareModel m_shareModel;
	ITipsDlg m_iface;
	Class<?> _class;
	
	public MyMainMenu(Activity context, Class<?> c, ITipsDlg iface) {
		m_context = context;
		_class = c;
		myApp =  MyApplication.getInstance();
		m_iface = iface;
	}
	
	public boolean onPrepareOptionsMenu(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.load_project: {
			    Intent intent = new Intent(m_context, LoadProjectActivity.class);
                m_context.startActivityForResult(intent, MyApplication.REQUEST_LOAD);
				break;
			}
			case R.id.templates: {
				Intent intentTemplates = new Intent(m_context, TemplatesGallery.class);  
	            m_context.startActivityForResult(intentTemplates, MyApplication.REQUEST_TEMPLATES);
				break;
			}	        
	        case R.id.new_project:	        	    
	        	// NewProject is built on the host and run in place, without starting a screen for
	        	// a result.
	        	new NewProject(m_context).run();	                                           		        	
	            break;
            case R.id.help: {   		
                Intent i = new Intent(m_context, ShowHelp.class);    		
                m_context.startActivity(i);    			
                break;
            }
    		case R.id.settings: {

    		    Intent i = new Intent(m_context, Settings.class);  
    		    m_context.startActivityForResult(i, MyApplication.REQUEST_SETTINGS);
    		    
    			break;
    		}
			case R.id.tips:
				showTips();
				break;
    		case R.id.sample_project: {
    			// start new activity with sample project
    		    m_context.finish(); 
            	Intent iLoadSampleProject = new Intent(m_context, LoadSampleProject.class);  
            	m_context.startActivity(iLoadSampleProject); 

    			break;
    		}
    		default: {
    			// Unknown ids return false so the caller can handle the item; every handled id
    			// falls through to true.
    			return false;
    		}				           
		}
		return true;
	}
	
	private void showTips() {
    	// The class and callback given to the constructor go to the tips dialog unchanged.
    	TipsDlg dlg = new TipsDlg(m_context, _class, m_iface);    	
		dlg.show();
	}

	protected void SaveAndReturn() {
		Intent i = new Intent(m_context, SaveDataDlg.class);  
		Bundle b = new Bundle();
		b.putBoolean("EXIT", false);
		i.putExtras(b);
		m_context.startActivity(i);
	}
	
	public void onPause(){
    	// Forwarded only while a share model is held.
    	if (m_shareModel != null)
            m_shareModel.onPause();
	}
}
