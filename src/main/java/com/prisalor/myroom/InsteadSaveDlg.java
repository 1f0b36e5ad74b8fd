/*
 * Shows a message that saving is not available and offers one button that opens a store page
 * through an ACTION_VIEW intent started from the activity passed in. There is no negative button,
 * so the dialog is left with the back key.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class InsteadSaveDlg {
	
	public static void show(final Activity my){		
			final Activity me = my;
			AlertDialog.Builder builder = new AlertDialog.Builder(my);
			builder.setMessage("You can not save your project in Free BuildApp Viewer");
			
			builder.setPositiveButton("Buy Pro Version", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		new AlertDialog.Builder(me);
					
					Intent intent =
						new Intent
						(Intent.ACTION_VIEW,
						Uri.parse
						("http://market.android.com/details?id=com.prisalor.myroom.pro"));
					// Starts from the caller's activity, which stays open behind the opened page.
					me.startActivity(intent);
		        }
			}); 
			
			AlertDialog dlg = builder.create();
	    	dlg.show();		
	}
}
