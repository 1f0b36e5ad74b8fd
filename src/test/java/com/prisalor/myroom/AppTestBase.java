/*
 * Base for the Robolectric tests. A @Before step prepares the device environment and resets static
 * fields, and the protected helpers serve the subclasses. The helpers fall into three groups:
 * starting the designer activity, pumping the main looper and AsyncTask queue until background
 * work settles, and reflection calls that reach private or static members by exact name.
 * Subclasses start the designer first and then mix in the others.
 */
package com.prisalor.myroom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings.Secure;

import com.facebook.AccessToken;
import com.facebook.share.widget.ShareDialog;
import com.prisalor.myroom.Viewer3D.GLExteriorActivity;
import com.prisalor.myroom.Viewer3D.GLView;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.Viewer3D.Tutorial;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
		// MyApplication.getInstance gives the program's own handle to the application Robolectric
		// built for this test.
		myApp = MyApplication.getInstance();
		// Mounted storage and granted permissions keep code that checks either from taking its
		// refusal path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.READ_CONTACTS);
		// A fixed id string gives code that reads ANDROID_ID a non-null value.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "test-device");
		// The static myApp copies in these classes are pointed at this test's application; a copy
		// left from an earlier test would refer to an older one.
		setStatic(GLExteriorActivity.class, "myApp", myApp);
		setStatic(Tutorial.class, "myApp", myApp);
		setStatic(Authentication.class, "myApp", myApp);
		// Navigation mode and the stored rotation angles are set to fixed values so no test
		// inherits the previous test's camera.
		setStatic(GLExteriorActivity.class, "navigationMode", null);
		setStatic(GLExteriorActivity.class, "rotateX", -45.0);
		setStatic(GLExteriorActivity.class, "rotateY", -101.0);
		setStatic(MyApplication.class, "mContext", null);
		SplashScreenActivity.isFirstInterior = SplashScreenActivity.isFirst3D = SplashScreenActivity.isFirstAirplan = true;
		LoginActivity.accessToken = LoginActivity.userID = LoginActivity.userName = LoginActivity.userEmail = null;
		// The login token and the last shared content are cleared as well.
		AccessToken.setCurrentAccessToken(null);
		ShareDialog.lastShownContent = null;
	}

	/** The 3D designer as the launcher leaves it, on screen. */
	protected GLExteriorActivity startDesigner() {
		// setup() takes the activity through create, start, resume and visible; the idle then runs
		// what those steps posted to the main looper.
		ActivityController<GLExteriorActivity> c = Robolectric.buildActivity(GLExteriorActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	/**
	 * Runs the main looper while the program's worker threads go on, until done holds (ten
	 * seconds at most).
	 */
	protected static void idleUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Idles once before the first check and again after each 10 ms sleep, so results that
		// worker threads post get delivered; the assertion fails the test once the deadline
		// passes.
		for (ShadowLooper.idleMainLooper(); !done.call(); ShadowLooper.idleMainLooper()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Lets the AsyncTasks started so far finish, and those their results start in turn. */
	protected static void finishAsyncTasks() throws Exception {
		// Each round queues an empty marker behind everything on AsyncTask's serial executor and
		// waits for it, so all earlier tasks have run; idling then delivers their results, which
		// may queue new tasks for the next round. Three rounds cover chains three tasks deep.
		for (int i = 0; i < 3; i++) {
			FutureTask<Void> marker = new FutureTask<Void>(new Runnable() {
				public void run() {
				}
			}, null);
			AsyncTask.SERIAL_EXECUTOR.execute(marker);
			marker.get(10, TimeUnit.SECONDS);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * What a drawn frame makes of a finger on the 3D view over floor point (x, z): the renderer's
	 * floor point, which the touch handlers then read (GLRenderer.updateMouse3DXZ).
	 */
	protected static void fingerAt(GLView view, float x, float z) throws Exception {
		// Writes the floor point straight into the renderer fields the touch handlers read.
		setPrivate(view.getRenderer(), "mouse3DX", x);
		setPrivate(view.getRenderer(), "mouse3DZ", z);
	}

	/** Calls the no-argument method that the program's own handler would call. */
	protected static Object callPrivate(Object target, String name) throws Exception {
		// getDeclaredMethod finds only methods declared on the runtime class itself, not inherited
		// ones; setAccessible lets private ones be invoked.
		Method m = target.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}

	protected static void setPrivate(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/**
	 * Static fields take null as the target; a boxed value such as -45.0 is unboxed when the field
	 * is a matching primitive.
	 */
	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
