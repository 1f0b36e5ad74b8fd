/*
 * Runs the whole share start from its constructor. A progress dialog goes up, the contact list is
 * filled off the UI thread, and the UI thread then closes the dialog and opens ShareActivity.
 */
package com.prisalor.myroom;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.prisalor.myroom.Viewer3D.MyApplication;

/**
 * The e-mail share command. It gathers the contacts' e-mail addresses on a worker thread (when
 * READ_CONTACTS is granted) and then asks for the address in ShareActivity, started for result
 * SHARE_ACTIVITY (6); the host passes the returned "Email" extra to MyApplication.SendModel.
 */
public class ShareModel
{
	Activity m_context;
	ProgressDialog m_progressDlg;

	public ShareModel(Activity context)
	{
		m_context = context;
		m_progressDlg = ProgressDialog.show(m_context, "", m_context.getString(R.string.Loading));
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// Without the permission the list is left as it was, and the share screen opens
				// anyway.
				if (MyApplication.getInstance().isPermissionGranted(m_context, Manifest.permission.READ_CONTACTS))
					new EmailContacts(m_context, MyApplication.myContactList);
				m_context.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// Closes the progress dialog before the next activity starts; the host may
						// also call onPause, which does nothing once the dialog is gone.
						onPause();
						m_context.startActivityForResult(new Intent(m_context, ShareActivity.class), MyApplication.SHARE_ACTIVITY);
					}
				});
			}
		}).start();
	}

	public void onPause()
	{
		if (m_progressDlg != null && m_progressDlg.isShowing())
			m_progressDlg.dismiss();
	}
}
