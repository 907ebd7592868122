/*
 * Finds the launcher activity through the package manager instead of naming it, so a manifest
 * change needs no edit to the test. It then renders the activity's window into a bitmap and saves
 * that as a PNG file.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric, as a
 * phone's home screen would, and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull("the manifest names no launcher activity", launch);
		// asSubclass throws ClassCastException if the named class is not an Activity.
		final Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		final View screen = activity.getWindow().getDecorView();
		// By now setup has made the window visible and laid it out, so the decor view has a real
		// size; the NATIVE graphics mode lets draw produce actual pixels.
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory. Its target folder must already
		// exist, because FileOutputStream creates no folders.
		final File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
