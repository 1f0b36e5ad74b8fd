/*
 * Base activity that holds the shared MyApplication instance. isMain and isExternalView answer
 * false unless a subclass overrides them. On pause it deselects and clears the application-wide
 * selected object, so no selection outlives the screen.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.os.Bundle;

public class GLActivity extends Activity {
	
	MyApplication myApp = MyApplication.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public boolean isMain()
	{
		return false;
	}
	public boolean isExternalView()
	{
		return false;
	}
	
	@Override
	protected void onPause() {
		if(null != myApp._selectedObject)
		{
			myApp._selectedObject.setSelected(false);
		}
		myApp._selectedObject = null;
		super.onPause();
	}
}
