/*
 * Shows a project-name dialog from an activity that sets no content view of its own, then saves
 * the project off the main thread. The name box starts with the application's current project
 * name. OK trims the name, keeps it in the static m_projectName, shows a progress dialog that
 * cannot be cancelled and starts a Thread on this activity's run. run stores the name in
 * MyApplication and calls SaveXMLData, then messages the handler. The handler closes the progress
 * dialog and finishes with RESULT_OK.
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

import java.util.List;

public class SaveDataDlg extends Activity implements Runnable, DialogInterface.OnCancelListener
{
	private static final String TAG = SaveDataDlg.class.getSimpleName();
	AlertDialog alert;
	EditText m_editText;
	/**
	 * Static and shared across threads: the OK handler writes it before starting the save thread,
	 * and run reads it on that thread.
	 */
	static String m_projectName;
	private ProgressDialog pd;
	/**
	 * This Handler is built with no Looper argument while the activity is constructed on the main
	 * thread. So handleMessage runs on the main thread, where dismissing dialogs and finishing the
	 * activity must happen.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if ( pd.isShowing() )
				pd.dismiss();
			setResult(Activity.RESULT_OK, null);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.project_name_dlg, null);
		m_editText = (EditText) textEntryView.findViewById(R.id.project_name_edit);
		MyApplication app = MyApplication.getInstance();
		if (app.getProjectName() != null)
			m_editText.setText(app.getProjectName());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(textEntryView);
		// Lists the existing project names with the first one preselected. The item listener is
		// empty, so picking a name does not change the name box.
		final List<ProjectListItem> objects = LoadProjectActivity.getExistingProjects(this);
		String[] stringList = new String[objects.size()];
		for ( int i = 0; i < stringList.length; ++i )
			stringList[i] = objects.get(i).getProjectName(); 
		builder.setSingleChoiceItems(stringList, 0,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
				}
			});

		builder.setTitle(R.string.SaveProject);
		builder.setCancelable(true);
		// No listener is set here. The real one is attached in onShow, so clicking OK with an
		// empty name does not close the dialog automatically.
		builder.setPositiveButton(R.string.OK, null);
		builder.setOnCancelListener(this);
		builder.setNegativeButton( R.string.Cancel,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
					// next code won't see, when we close dialog by pressing back hardware button
					finish();
				}
			});

		alert = builder.create();
		// The dialog's buttons can only be fetched after it is shown, which is why they are wired
		// up in onShow.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				Button btnOK = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				btnOK.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						m_projectName = m_editText.getText().toString();
						// delete trails of spaces and end lines from both sides
						StringBuilder sb = new StringBuilder(m_projectName);
						int len = sb.length();
						// Strips only spaces, tabs and newlines, first from the end and then from
						// the start. For example, "  Den \n" becomes "Den", and input that is
						// entirely blank becomes empty.
						while ( len > 0 && (sb.charAt(len - 1) == '\n' || sb.charAt(len - 1) == ' ' || sb.charAt(len - 1) == '\t') )
						{
							sb.deleteCharAt(len - 1);
							--len;
						}
						len = sb.length();
						while ( len > 0 && (sb.charAt(0) == '\n' || sb.charAt(0) == ' ' || sb.charAt(0) == '\t') )
						{
							sb.deleteCharAt(0);
							--len;
						}
						String name = sb.toString();
						if ( name.isEmpty() )
							Toast.makeText(SaveDataDlg.this, R.string.enter_name_of_project, Toast.LENGTH_SHORT).show();
						else
						{
							m_projectName = name;
							alert.dismiss();
							pd = new ProgressDialog(SaveDataDlg.this);

							pd.setMessage("Please wait while saving...");
							pd.setIndeterminate(true);
							pd.setCancelable(false);
							pd.show();

							Thread thread = new Thread(SaveDataDlg.this);
							thread.start();
						}
					}
				});
				Button btnCancel = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
				btnCancel.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						setResult(RESULT_OK, null);
						alert.dismiss();
						finish();
					}
				});
			}
		});

		alert.show();
	}

	@Override
	public void run()
	{
		MyApplication app = MyApplication.getInstance();
		app.setProjectName(m_projectName);

		app.SaveXMLData(this, R.id.saveBtn);

		handler.sendEmptyMessage(0);
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		setResult(Activity.RESULT_CANCELED, null);
		dialog.dismiss();
		finish();
	}
}
