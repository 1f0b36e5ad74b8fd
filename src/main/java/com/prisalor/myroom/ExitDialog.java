/*
 * Asks whether to exit and, on Yes, finishes the activity given to the constructor; No only closes
 * the dialog. Each call to run builds a new dialog.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.prisalor.myroom.Viewer3D.MyApplication;

public class ExitDialog {

	@SuppressWarnings("unused")
	MyApplication myApp = MyApplication.getInstance();

	Activity m_activity;
	
	public ExitDialog(Activity activity){
		m_activity = activity;
	}
	
	public void run() {

		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
		builder.setMessage(R.string.exitFromApplication);
		builder.setPositiveButton(R.string.Yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_activity.finish();
					}
				});

		builder.setNegativeButton(R.string.No, null);
		AlertDialog dlg = builder.create();
		dlg.show();
	}
}
