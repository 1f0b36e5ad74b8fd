/*
 * Lists templates, loads the chosen one through MyApplication, and reports back through its own
 * Handler. onCreate collects the template folder names and builds the list and OK button in code.
 * The OK click sets the template name and clears the model on the UI thread. A worker thread then
 * loads and posts RESULT_OK or RESULT_CANCELED as the message code. handleMessage closes the
 * progress dialog, opens the designer on success, and finishes with that code.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.MyApplication;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Lists the project templates, one folder each under assets templates/ (holding
 * data/MyRoomData.plist and its textures). OK loads the chosen one as a new, unnamed project on a
 * worker thread, as LoadSampleProject loads the sample, opens the 3D designer and finishes with
 * RESULT_OK; a failed load finishes with RESULT_CANCELED.
 */
public class TemplatesGallery extends Activity implements Handler.Callback
{
	/**
	 * One list entry: every template shows the same icon, and the name is the asset folder name.
	 */
	public static class TemplateItem
	{
		int m_iconId;
		String m_templateName;
	}

	private TemplatesGalleryAdapter m_adapter;
	private Handler m_handler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.selectTemplate);

		// Stays empty if listing fails, so the gallery then shows no entries.
		String[] names = new String[0];
		try
		{
			names = getAssets().list("templates");
		}
		catch (IOException e)
		{
			Log.d("MyRoom", "TemplatesGallery: " + e.toString());
		}
		// Some asset managers (Robolectric's) list the files below a folder as paths: keep the
		// template folder names only
		LinkedHashSet<String> folders = new LinkedHashSet<String>();
		// Example: entries a/data, a/tex.png and b/data give a and b; the set drops duplicates and
		// keeps first-seen order.
		for (String name : names)
			folders.add(name.split("/")[0]);
		names = folders.toArray(new String[0]);
		TemplateItem[] items = new TemplateItem[names.length];
		for (int i = 0; i < names.length; i++)
		{
			items[i] = new TemplateItem();
			items[i].m_iconId = R.drawable.house_design_blueprint_example;
			items[i].m_templateName = names[i];
		}
		m_adapter = new TemplatesGalleryAdapter(this, items);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ListView listView = new ListView(this);
		listView.setAdapter(m_adapter);
		layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		Button btnOK = new Button(this);
		btnOK.setText(R.string.OK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				int pos = m_adapter.getSelectedPos();
				// -1 means no row is selected, and the click then does nothing.
				if (pos != -1)
					loadTemplate(((TemplateItem) m_adapter.getItem(pos)).m_templateName);
			}
		});
		layout.addView(btnOK);
		setContentView(layout);
		m_handler = new Handler(this);
	}

	private void loadTemplate(String templateName)
	{
		final MyApplication myApp = MyApplication.getInstance();
		// The template name and the empty project name are set on the UI thread before the worker
		// starts, so the load sees both.
		myApp.m_templateName = templateName;
		myApp.setProjectName("");
		MyApplication.showProgressDialog(this, templateName, getString(R.string.Loading));
		myApp.ClearModel(this);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				myApp.setLoadEnabeled(true);
				// The result code travels as msg.what; m_handler was created on the UI thread in
				// onCreate, so handleMessage runs there.
				m_handler.sendEmptyMessage(myApp.loadXMLData(TemplatesGallery.this, MyApplication.TEMPLATE_MODEL) ? RESULT_OK : RESULT_CANCELED);
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		MyApplication.dismissProgressDialog();
		if (msg.what == RESULT_OK)
			startActivity(new Intent(this, GLExteriorActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		setResult(msg.what);
		finish();
		return true;
	}
}
