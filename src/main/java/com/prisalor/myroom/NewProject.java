/*
 * Starts and saves projects through MyApplication's shared state: the name set with setProjectName
 * before a save, and the model that clear empties. run chooses between saving at once, asking the
 * user, or refusing under the free limit. AskProjectName collects a name and hands off to save,
 * which writes on a worker thread, then reports and signals the caller's Handler on the UI thread.
 * clear must come after a save, since it empties the model.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prisalor.myroom.Viewer3D.MyApplication;

import java.io.File;

/**
 * Names and saves a new project (AskProjectName), or starts an empty one (run).
 */
public class NewProject
{
	Activity m_context;
	MyApplication myApp;

	public NewProject(Activity context)
	{
		m_context = context;
		myApp = MyApplication.getInstance();
	}

	/**
	 * Asks for the project name, as SaveDataDlg does. A blank name keeps the dialog open. The
	 * project is then saved under that name on a worker thread, and the handler gets message 0
	 * when the save is over. Cancel leaves the project unnamed and sends nothing.
	 */
	public void AskProjectName(final Handler handler)
	{
		View textEntryView = LayoutInflater.from(m_context).inflate(R.layout.project_name_dlg, null);
		final EditText editText = (EditText) textEntryView.findViewById(R.id.project_name_edit);

		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setView(textEntryView);
		builder.setTitle(R.string.SaveProject);
		builder.setCancelable(true);
		// Null listeners here; the positive button gets its own click listener in onShow, so a
		// blank name can return without the dialog closing by itself.
		builder.setPositiveButton(R.string.OK, null);
		builder.setNegativeButton(R.string.Cancel, null);
		final AlertDialog alert = builder.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						// trim makes a name of only spaces count as blank.
						String name = editText.getText().toString().trim();
						if (name.isEmpty())
						{
							Toast.makeText(m_context, R.string.enter_name_of_project, Toast.LENGTH_SHORT).show();
							return;
						}
						alert.dismiss();
						// Set before save starts, so the save that follows sees this name.
						myApp.setProjectName(name);
						save(handler);
					}
				});
			}
		});
		alert.show();
	}

	private void save(final Handler handler)
	{
		final ProgressDialog pd = ProgressDialog.show(m_context, "", "Saving model...");
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// Runs off the UI thread; only the result flag crosses back, and the dialog, toast
				// and handler are touched inside runOnUiThread.
				final boolean isSuccess = myApp.SaveXMLData(m_context, R.id.saveBtn);
				m_context.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						pd.dismiss();
						if (isSuccess)
							Toast.makeText(m_context, "Project " + myApp.getProjectName() + " saved.", Toast.LENGTH_SHORT).show();
						// Message 0 is sent whether or not the save succeeded, so the caller's
						// next step (in run, clear) happens either way.
						handler.sendEmptyMessage(0);
					}
				});
			}
		}).start();
	}

	/**
	 * The free version saves no new project once one exists. A project is new until it has a
	 * folder, named (as the sample is) or not.
	 */
	public static boolean isBeyondFreeLimit(Context context)
	{
		MyApplication myApp = MyApplication.getInstance();
		// True only for the free flavor with at least one project on disk while the current
		// project has no folder of its own: a blank name, or a name whose ProjectDir is not a
		// directory.
		return BuildFlavor.BUILD_FLAVOR == BuildFlavor.BuildFlavorTypes.FREE && !LoadProjectActivity.getExistingProjects(context).isEmpty()
				&& (TextUtils.isEmpty(myApp.getProjectName()) || !new File(myApp.ProjectDir(context)).isDirectory());
	}

	/**
	 * Starts an empty project. A named project is saved first, unless the free version refuses it;
	 * an unnamed one asks whether to save it (under a new name) or drop it. The free version saves
	 * no new project once one exists.
	 */
	public void run()
	{
		// A named project within the limit is saved synchronously on the UI thread and cleared
		// with no dialog.
		if (!TextUtils.isEmpty(myApp.getProjectName()) && !isBeyondFreeLimit(m_context))
		{
			myApp.SaveXMLData(m_context, R.id.saveBtn);
			clear();
			return;
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Both buttons share this listener; which tells positive (start new, dropping the
				// project) from negative (save first).
				if (which == DialogInterface.BUTTON_POSITIVE)
					clear();
				else if (BuildFlavor.BUILD_FLAVOR == BuildFlavor.BuildFlavorTypes.FREE && !LoadProjectActivity.getExistingProjects(m_context).isEmpty())
					Toast.makeText(m_context, R.string.numberOfProjectsExceeds, Toast.LENGTH_LONG).show();
				else
					AskProjectName(new Handler() {
						// Runs once the save thread has posted its message, so the model is
						// cleared only after it has been written.
						@Override
						public void handleMessage(Message msg)
						{
							clear();
						}
					});
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setMessage(R.string.projectNotSavedWarning);
		builder.setPositiveButton("Yes, start new house", listener);
		builder.setNegativeButton("Save my project", listener);
		builder.show();
	}

	void clear()
	{
		// The name is emptied along with the model, so later run or isBeyondFreeLimit calls see an
		// unnamed project; addUndo then records the empty model.
		myApp.setProjectName("");
		myApp.ClearModel(m_context);
		myApp.getHouse().addUndo(m_context);
	}
}
