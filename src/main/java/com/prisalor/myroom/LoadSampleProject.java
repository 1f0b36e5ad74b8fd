/*
 * Runs the Sample load off the UI thread and hands the outcome back to it. The worker enables
 * loading, calls loadXMLData and sends RESULT_OK or RESULT_CANCELED to a Handler bound to this
 * activity, whose handleMessage runs on the UI thread. The progress dialog lives in the shared
 * MyApplication.m_progressDlg; it is dismissed here only on failure and is left open when this
 * activity finishes after success.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.MyApplication;

/**
 * Loads the Sample project on a worker thread. On success it opens GLExteriorActivity and finishes
 * with RESULT_OK; on failure it finishes with RESULT_CANCELED.
 */
public class LoadSampleProject extends Activity implements Handler.Callback
{

	private Handler m_handler;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Log.d("MyRoom", "loadSampleProject");
		final MyApplication myApp = MyApplication.getInstance();
		myApp.setProjectName("Sample");

		MyApplication.dismissProgressDialog();
		MyApplication.m_progressDlg = ProgressDialog.show(this, "Sample", getString(R.string.Loading));
		// Created in onCreate on the UI thread, so the Handler uses the main looper.
		m_handler = new Handler(this);
		new Thread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				myApp.setLoadEnabeled(true);
				if (myApp.loadXMLData(LoadSampleProject.this, MyApplication.SAMPLE_MODEL))
				{
					// The message code is passed on as the activity result.
					m_handler.sendEmptyMessage(RESULT_OK);
					myApp.setProjectName("Sample");
				}
				else
				{
					m_handler.sendEmptyMessage(RESULT_CANCELED);
				}
			}
		}).start();
	}
	@Override
	public boolean handleMessage(Message msg) 
	{
		if (msg.what == RESULT_OK)
		{
			// CLEAR_TOP removes any activities above an existing GLExteriorActivity in the task.
			startActivity(new Intent(this, GLExteriorActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		else
		{
			MyApplication.dismissProgressDialog();
		}
		setResult(msg.what);
		finish();
		return true;
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
}
