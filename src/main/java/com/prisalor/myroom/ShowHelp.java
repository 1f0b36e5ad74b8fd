/*
 * Activity whose whole content is one WebView loading the bundled help page; its title adds a Help
 * suffix to the app name.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page from assets raw/help.htm, as TipsDlg shows the tips.
 */
public class ShowHelp extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.app_name) + " [Help]");
		WebView webView = new WebView(this);
		webView.loadUrl("file:///android_asset/raw/help.htm");
		setContentView(webView);
	}
}
