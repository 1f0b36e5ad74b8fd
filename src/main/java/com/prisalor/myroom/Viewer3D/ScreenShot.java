/*
 * Shows a captured bitmap in a dialog without a title bar, with share and save buttons. Share
 * writes the image as a PNG under a fixed name in the project data folder, on the click's thread,
 * and hands the file's URI to a share chooser. Save writes a PNG with a time stamp in its name on
 * a background thread while a progress dialog shows. It then asks the media scanner to index the
 * file and reports the outcome through a Handler message, which dismisses the dialog and shows a
 * toast.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.prisalor.myroom.R;
import com.prisalor.myroom.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScreenShot
{
	MyApplication myApp = MyApplication.getInstance();
	Activity m_context;
	ProgressDialog m_progressDialog;
	Bitmap m_bmp;

	public ScreenShot(Bitmap bmp, Activity context)
	{
		m_context = context;
		m_bmp = bmp;

		final View v = LayoutInflater.from(m_context).inflate(R.layout.screenshot_layout, null);
		ImageView imgView = (ImageView) v.findViewById(R.id.imageView);
		imgView.setImageBitmap(bmp);

		// The dialog must be built on the UI thread; runOnUiThread runs at once when already there
		// and otherwise queues the work, so the buttons below may be wired before the dialog
		// appears.
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Dialog dlg = new Dialog(m_context);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(v);
				dlg.setCancelable(true);
				dlg.show();
			}
		});

		Button btnShare = (Button) v.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String rootDir = myApp.getProjctFolderDataPath(m_context);
				if (!myApp.makeDirs(rootDir))
				{
					Toast.makeText(m_context, R.string.makeDirsFailed, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// A fixed file name, so each share replaces the file the previous share wrote.
				String path = rootDir + "/screenshot.png";
				try
				{
					Utils.writeBitmap(m_bmp, path, CompressFormat.PNG);
				} catch (Exception e)
				{
					Toast.makeText(m_context, R.string.writeBitmapFailed, Toast.LENGTH_SHORT)
							.show();
					e.printStackTrace();
					return;
				}

				Uri screenshotUri = Uri.fromFile(new File(path));

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

				// The activities found for the share intent are only logged; the chooser below
				// does its own lookup.
				List<ResolveInfo> resInfo = new ArrayList<ResolveInfo>();
				PackageManager pm = m_context.getPackageManager();
				resInfo = pm.queryIntentActivities(shareIntent, 0);

				for (ResolveInfo info : resInfo)
				{
					Log.d("ScreenShot", info.activityInfo.name);
				}
				Intent chooser = Intent.createChooser(shareIntent, "Select app to share");
				Log.d("ScreenShot", chooser.toString());
				m_context.startActivity(chooser);
			}
		});

		Button saveBtn = (Button) v.findViewById(R.id.btnSave);
		saveBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// what: 0 saved, 1 folder not created, 2 write failed
				final Handler handler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						// The progress dialog is shown before the worker starts, so it is set when
						// any message arrives.
						if (m_progressDialog.isShowing())
							m_progressDialog.dismiss();
						if (msg.what == 0)
						{
							Toast.makeText(m_context, "Saved in BuildApp folder",
									Toast.LENGTH_SHORT).show();

						} else if (msg.what == 1)
						{
							Toast.makeText(m_context, R.string.makeDirsFailed,
									Toast.LENGTH_SHORT).show();
						} else
						{
							Toast.makeText(m_context, R.string.cannotSaveScreenshot,
									Toast.LENGTH_SHORT).show();
						}
					}
				};
				// Shown on the UI thread before the worker thread starts; the handler dismisses it
				// for every outcome, success or failure.
				m_progressDialog = ProgressDialog.show(m_context, "", "Wait...");
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						String rootDir = myApp.ScreenShotRootDir(m_context);
						if (!myApp.makeDirs(rootDir))
						{
							handler.sendEmptyMessage(1);
							return;
						}
						// The time stamp uses dots instead of colons in the time, and has
						// one-second precision, so two saves in the same second build the same
						// path.
						String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss")
								.format(new Date());
						String path = rootDir + "/" + myApp.getProjectName() + " "
								+ timeStamp + ".png";
						try
						{
							Utils.writeBitmap(m_bmp, path, CompressFormat.PNG);
						} catch (IOException e)
						{
							e.printStackTrace();
							handler.sendEmptyMessage(2);
							return;
						}
						File file = new File(path);
						Uri contentUri = Uri.fromFile(file);
						// Asks the media scanner to index the new file so other apps on the device
						// can find the saved image.
						Intent mediaScanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(contentUri);
						m_context.sendBroadcast(mediaScanIntent);

						handler.sendEmptyMessage(0);
					}
				}).start();
			}
		});

	}

}
