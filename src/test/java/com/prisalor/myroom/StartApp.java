/*
 * Runs the app under Robolectric as a launch from the home screen would, with the local server
 * keeping its data in a folder under target. It starts the launcher activity and then,
 * breadth-first, every activity each one asks to start, in the order asked. The last started
 * activity that is not finishing is taken as the screen shown; its visible texts are printed and
 * its window is drawn to a PNG. The server is stopped in the finally block even when a start
 * throws.
 */
package com.prisalor.myroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisalor.stubs.server.LocalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (mvn -B test -Dtest=StartApp), not one of the tests: with the local
 * server running, it resolves the manifest's MAIN/LAUNCHER intent, starts that activity and the
 * screens it opens, prints the visible texts of the screen on top and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// A fixed folder, not a temporary one, so the server's data is kept between runs.
		LocalServer server = new LocalServer(new File("target/server-data"));
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity top = null;
			Deque<Intent> started = new ArrayDeque<>();
			started.add(intent);
			while (!started.isEmpty()) {
				intent = started.poll();
				System.out.println("start: " + intent.getComponent().getClassName());
				// The class is loaded from the intent's name; a class that is not an Activity
				// fails the cast.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				// setup takes the activity through create, start and resume; idling the looper
				// then runs what those steps posted.
				Activity a = Robolectric.buildActivity(cls, intent).setup().get();
				ShadowLooper.idleMainLooper();
				// An activity that finishes during its own start never becomes the screen.
				if (!a.isFinishing()) top = a;
				// Robolectric hands back the newest first: start them in the order they were asked for
				Deque<Intent> next = new ArrayDeque<>();
				// For requests A then B the shadow returns B then A; pushing each onto the front
				// gives A, B again.
				for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) next.push(i);
				started.addAll(next);
			}
			System.out.println("screen: " + top.getClass().getName() + " \"" + top.getTitle() + "\"");
			View root = top.getWindow().getDecorView();
			printTexts(root);
			// Drawn at the decor view's laid-out size, so the picture shows the whole window.
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				// PNG is lossless, so the quality value has no effect.
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture: target/screen.png");
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View v) {
		// A view that is not shown hides its whole subtree, so the walk stops there.
		if (!v.isShown()) return;
		// Text views with empty text are skipped.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  [" + ((TextView) v).getText() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
	}
}
