/*
 * Asks for a project name in a dialog, then saves the project on a worker thread while a modal
 * progress dialog is shown. The OK button's listener is replaced in onShow, so a blank name keeps
 * the dialog open and shows a toast. After trimming, run stores the name on the shared application
 * object and calls its SaveXMLData. The worker then posts an empty message, and its handler on the
 * UI thread closes the progress dialog, sets RESULT_OK and finishes the activity.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prisalor.myroom.Viewer3D.MyApplication;

public class CopyOfSaveDataDlg extends Activity implements Runnable,
		DialogInterface.OnCancelListener {

	EditText m_editText;
	String m_projectName;
	AlertDialog alert;

	// Handler that closes the progress dialog once saving is done
	private ProgressDialog pd;
	/**
	 * Created on the UI thread, so handleMessage runs there and can touch views; pd is always
	 * assigned before the worker thread starts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// In this method will receive the message from the thread
			if (pd.isShowing()) {
				pd.dismiss();
			}
			setResult(RESULT_OK, null);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.project_name_dlg,
				null);
		m_editText = (EditText) textEntryView
				.findViewById(R.id.project_name_edit);

		MyApplication myApp = MyApplication.getInstance();
		// Fills the field with the current project name, if one is set.
		if (myApp.getProjectName() != null) {
			m_editText.setText(myApp.getProjectName());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(textEntryView);
		builder.setMessage(R.string.SaveProject);
		builder.setCancelable(true);
		// The default positive handler would dismiss the dialog on every click, so onShow swaps in
		// its own listener that checks the name first.
		builder.setPositiveButton(R.string.OK, null);
		builder.setOnCancelListener(this);
		builder.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		// Create the alert dialog
		alert = builder.create();

		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Get the button from the alert
				Button btnOK = alert.getButton(DialogInterface.BUTTON1);
				btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_projectName = m_editText.getText().toString();
						//cut extra char
						StringBuilder sb = new StringBuilder(m_projectName);
						// Strips trailing newlines, spaces and tabs, then leading ones, e.g. "
						// Room 1\n" becomes "Room 1", and a name of only blanks becomes empty.
						int i = sb.length();
						while (i > 0 && (sb.charAt(i - 1) == '\n' || sb.charAt(i - 1) == ' ' || sb.charAt(i - 1) == '\t')) {
							sb.deleteCharAt(i - 1);
							i--;
						}
						i = sb.length();
						while (i > 0 && (sb.charAt(0) == '\n' || sb.charAt(0) == ' ' || sb.charAt(0) == '\t')) {
							sb.deleteCharAt(0);
							i--;
						}
						String newProjectName = sb.toString();
						if (newProjectName.equals("")) {
							Toast.makeText(CopyOfSaveDataDlg.this,
									R.string.enter_name_of_project,
									Toast.LENGTH_SHORT).show();
						} else {
							m_projectName = newProjectName;
							alert.dismiss();

							// Prepare the progress dialog
							pd = new ProgressDialog(
									CopyOfSaveDataDlg.this);
							pd.setMessage("Please wait while saving...");
							pd.setIndeterminate(true);
							// Not cancellable, so the user cannot leave while the save thread
							// runs.
							pd.setCancelable(false);
							pd.show();
							// Execute some heavy task on a separated thread to
							// not
							// cause UI block
							Thread thread = new Thread(
									CopyOfSaveDataDlg.this);
							thread.start();
						}
					}
				});

				// BUTTON2 is the negative button; this listener overrides the builder's handler
				// and reports RESULT_OK.
				Button btnCancel = alert.getButton(DialogInterface.BUTTON2);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_OK, null);
						alert.dismiss();
						finish();
					}
				});
			}
		});

		alert.show();
	}

	/**
	 * This method will be execute on separated thread (not UI)
	 */
	public void run() {
		MyApplication myApp = MyApplication.getInstance();
		myApp.setProjectName(m_projectName);
		myApp.SaveXMLData(CopyOfSaveDataDlg.this, R.id.saveBtn);
		// This message (msg) will be handled by handler declared on UI thread
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Reached through the back key, since the builder made the dialog cancelable.
		setResult(RESULT_CANCELED, null);
		dialog.dismiss();
		finish();
	}
}
