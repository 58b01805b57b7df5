/*
 * Drives the app from launch through every activity it starts in turn and saves the last screen as
 * a PNG; NATIVE graphics mode makes draw produce real pixels.
 */
package iec.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import iec.stubserver.StubServer;
import iec.widgets.memowidget.LauncherActivity;

/**
 * The start: runs the app as Android would, in Robolectric (the host here). It starts the stub
 * server on stubs/data, points the JVM's HTTP proxy at it, sets LauncherActivity going, starts each
 * activity the app asks for, and writes a PNG of the screen the app reaches. It asserts nothing.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(new File("stubs/data"), 0).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next;
		// Each pass gives background threads half a second of real time, then advances the main
		// looper's clock by two seconds so delayed posts such as timers fire. The loop stops on
		// the first pass that starts no new activity.
		do {
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// The started activity is built from the intent's class name and set up with that
			// intent, and it becomes the one captured if nothing follows it.
			if (next != null)
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		} while (next != null);
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The file is named after the activity's simple name under target/start.
		File png = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		server.stop();
		System.out.println("Screen of " + activity.getClass().getName() + ": " + png.getAbsolutePath());
	}
}
