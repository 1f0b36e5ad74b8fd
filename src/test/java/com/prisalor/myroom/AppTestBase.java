package com.prisalor.myroom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.provider.Settings.Secure;

import com.facebook.AccessToken;
import com.facebook.share.widget.ShareDialog;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.Viewer3D.Tutorial;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Common ground of the tests: storage mounted and permissions granted as on a device where the
 * user said yes, and the program's static state (which a device process starts fresh, but
 * Robolectric keeps from one test to the next) set back to its start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected MyApplication myApp;

	@Before
	public void resetProgramState() throws Exception {
		app = RuntimeEnvironment.getApplication();
		myApp = MyApplication.getInstance();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.READ_CONTACTS);
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "test-device");
		setStatic(GLExteriorActivity.class, "myApp", myApp);
		setStatic(Tutorial.class, "myApp", myApp);
		setStatic(Authentication.class, "myApp", myApp);
		setStatic(GLExteriorActivity.class, "navigationMode", null);
		setStatic(GLExteriorActivity.class, "rotateX", -45.0);
		setStatic(GLExteriorActivity.class, "rotateY", -101.0);
		setStatic(MyApplication.class, "mContext", null);
		SplashScreenActivity.isFirstInterior = SplashScreenActivity.isFirst3D = SplashScreenActivity.isFirstAirplan = true;
		LoginActivity.accessToken = LoginActivity.userID = LoginActivity.userName = LoginActivity.userEmail = null;
		AccessToken.setCurrentAccessToken(null);
		ShareDialog.lastShownContent = null;
	}

	/** The 3D designer as the launcher leaves it, on screen. */
	protected GLExteriorActivity startDesigner() {
		ActivityController<GLExteriorActivity> c = Robolectric.buildActivity(GLExteriorActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
