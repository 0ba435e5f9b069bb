package com.fw.gps.sostracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fw.gps.sostracker.activity.Login;

import com.fw.gps.util.AppConfig;
import com.fw.stub.server.TrackerServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the job tests: a fresh tracker stand-in on a free loopback port for each test, the app
 * pointed at it through tracker.url, and waits for the web service's replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected TrackerServer server;

	@Before
	public void startServer() throws Exception {
		System.setProperty("tracker.commandDelayMs", "300");
		server = TrackerServer.start(0);
		System.setProperty("tracker.url", server.getUrl());
		// AppConfig keeps the preferences of the first test's application: start each test anew
		Field instance = AppConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds or 10 seconds pass; its clock runs five times
	 * faster, so the screens' 5 s polls come round within a second.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits until the activity starts another one and returns its intent. */
	protected static Intent waitForStart(Activity activity) throws Exception {
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Waits until the latest toast shows the given string. */
	protected static void waitForToast(Context context, int id) throws Exception {
		waitUntil(() -> context.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The seeded account and device password. */
	protected static final String USER = "demo", PASS = "123456";

	/** Fills in the Login screen on the given tab (0 plate/IMEI, 1 user name) and presses login. */
	protected static Login submitLogin(int tab, String name, String pass) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.getTabHost().setCurrentTab(tab);
		((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) login.findViewById(R.id.editText_Password)).setText(pass);
		login.findViewById(R.id.button_login).performClick();
		return login;
	}

	/** Logs in as the user (Main opens) or with a device's SN (Home opens) and opens that screen. */
	protected static <T extends Activity> T login(int tab, String name) throws Exception {
		return open(waitForStart(submitLogin(tab, name, PASS)));
	}

	/** Creates, starts and resumes the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}
}
