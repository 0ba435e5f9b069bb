/*
 * Starts the app as a launch would, for a manual run. Loading is built through its whole
 * lifecycle, and the test waits until it starts Login and takes Login over. Login's laid-out decor
 * view is then drawn into a bitmap sized by the Config qualifiers (360x640 dp at xhdpi) and
 * written as a PNG. The server URL and the file path are printed to standard output.
 */
package com.fw.gps.sostracker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fw.gps.sostracker.activity.Loading;
import com.fw.gps.sostracker.activity.Login;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the tracker stand-in, then the launcher activity Loading under Robolectric;
 * Loading hands over to Login, whose screen is written to target/login.png. Not one of the tests:
 * run it by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("Tracker stand-in at " + server.getUrl());
		Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
		Login login = open(waitForStart(loading));
		View screen = login.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which the screen qualifiers fix.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		File file = new File("target", "login.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// For PNG the quality argument is ignored, because PNG compression is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Login screen: " + file);
	}
}
