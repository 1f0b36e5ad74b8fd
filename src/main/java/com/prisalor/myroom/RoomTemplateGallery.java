/*
 * Lists the kitchen room templates found in assets and passes the chosen index to MyApplication to
 * enter add-room mode. Cancelling ends that mode in the activity and resets the build mode. The
 * list shows numbered labels, not folder names.
 */
package com.prisalor.myroom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.prisalor.myroom.Viewer3D.Constants;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.MyApplication;

import java.io.IOException;

/**
 * Picker of the room templates in assets room-templates/kitchens/<n>/data.xml (n = position + 1,
 * as MyApplication.loadRoomFromTemplate reads them). A pick makes the next tap on the 3D view add
 * that room; a cancel leaves the add-room mode.
 */
public class RoomTemplateGallery
{
	static final String ROOM_TEMPLATES_DIR = "room-templates/kitchens";

	public static void showGallery(final GLExteriorActivity activity)
	{
		int count = 0;
		try
		{
			// The number of entries under the folder sets how many items are offered; if listing
			// fails, count stays 0 and the list is empty.
			count = activity.getAssets().list(ROOM_TEMPLATES_DIR).length;
		}
		catch (IOException e)
		{
			Log.d("MyRoom", "RoomTemplateGallery: " + e.toString());
		}
		String[] names = new String[count];
		for (int i = 0; i < count; i++)
			names[i] = activity.getString(R.string.kitchen) + " " + (i + 1);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.selectRoomTemplate);
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// An item click dismisses the dialog without running the cancel listener, so
				// add-room mode stays on.
				MyApplication.getInstance().setAddingRoom(true, which);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				activity.cancelAddRoom();
				MyApplication.getInstance().setBuildModeNumber(Constants.BUILD_MODE.NONE);
			}
		});
		builder.show();
	}
}
