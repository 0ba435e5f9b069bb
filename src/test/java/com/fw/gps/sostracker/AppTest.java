/*
 * Gives each job test a fresh TrackerServer on its own port, points the app at it through system
 * properties, and then drives screens as a user would. waitUntil pumps the main looper while
 * polling a condition, and every other wait builds on it. login, open and waitForStart follow the
 * app from one screen to the next. openSetting, tapRow, choose, confirm and waitForRow drive the
 * dialogs of the Setting screen. call and setting query the server directly over SOAP to check
 * what a command changed. field reads private state for assertions.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fw.gps.sostracker.activity.Login;
import com.fw.gps.sostracker.activity.Setting;
import com.fw.gps.sostracker.activity.Home;

import com.fw.gps.util.AppConfig;
import com.fw.stub.server.TrackerServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Base of the job tests: a fresh tracker stand-in on a free loopback port for each test, the app
 * pointed at it through tracker.url, and waits for the web service's replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Replaced before every test and stopped after it; tests use it to make devices send events
	 * and to read what commands changed.
	 */
	protected TrackerServer server;

	@Before
	public void startServer() throws Exception {
		// The property is set before start() so the server created below can see it.
		System.setProperty("tracker.commandDelayMs", "300");
		// Port 0 lets the system choose a free port, and getUrl reports the port actually bound.
		server = TrackerServer.start(0);
		System.setProperty("tracker.url", server.getUrl());
		// AppConfig keeps the preferences of the first test's application: start each test anew
		Field instance = AppConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// With the static cleared, the next getInstance builds a new AppConfig on the current
		// test's application.
		instance.set(null, null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds or 20 seconds pass; its clock runs five times
	 * faster, so the screens' 5 s polls come round within a second.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The limit is twenty seconds of wall time. Each round sleeps 20 ms of real time and
		// advances the looper clock by 100 ms, which is where the fivefold speed comes from.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			// Failing with "timed out" ends the test instead of letting it hang.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/**
	 * Waits until the activity starts another one and returns its intent, passing over the system's
	 * permission requests.
	 */
	protected static Intent waitForStart(Activity activity) throws Exception {
		Intent[] started = new Intent[1];
		// Each call removes the next started intent, so permission requests are used up and
		// skipped; the one-element array carries the intent out of the lambda.
		waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
				&& !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started[0].getAction()));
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
		// setup() takes Login through create, start and resume, so its tab host and views exist
		// before they are filled in.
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
		// The class comes from the intent's component, so the intent must name an activity
		// explicitly; a wrong T shows only when the caller uses the result.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// Building with the intent makes its extras available to the opened screen through
		// getIntent().
		return controller.setup().get();
	}

	/** Clicks the view showing the given text: a list row through its list, any other view itself. */
	protected static void clickText(Activity activity, int text) throws Exception {
		// Idling first lets pending layout and adapter work run, so the text is on screen before
		// the search starts.
		shadowOf(Looper.getMainLooper()).idle();
		View view = findText(activity.getWindow().getDecorView(), activity.getString(text));
		assertTrue(activity.getString(text), view != null);
		// Walks up from the matched view. If any ancestor sits directly inside an AdapterView, the
		// click goes through the list so its item-click listener fires; performClick on the row
		// would not reach that listener.
		for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
	}

	private static View findText(View view, String text) {
		// The search is depth-first, so when a text appears twice the first match in child order
		// wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Calls a method of the stand-in as WebServiceRequest does and returns the reply text. */
	protected String call(String method, Object... namesAndValues) throws Exception {
		// Arguments arrive as name, value pairs, so a list of odd length throws
		// ArrayIndexOutOfBoundsException on the missing value.
		SoapObject request = new SoapObject("http://tempuri.org/", method);
		for (int i = 0; i < namesAndValues.length; i += 2) request.addProperty((String) namesAndValues[i], namesAndValues[i + 1]);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		new HttpTransportSE(server.getUrl()).call("http://tempuri.org/" + method, envelope);
		// The reply is read from the property named after the method plus "Result".
		return ((SoapObject) envelope.bodyIn).getProperty(method + "Result").toString();
	}

	/** One setting of the device as GetDeviceSetInfo shows it. */
	protected String setting(int device, String key) throws Exception {
		// The value is returned as text whatever its JSON type, so numbers are compared as
		// strings.
		return new JSONObject(call("GetDeviceSetInfo", "DeviceID", device)).get(key).toString();
	}

	/** The stand-in Google map of the activity's map fragment, to read what the screen put on it. */
	protected static GoogleMap map(Activity activity) throws Exception {
		GoogleMap[] map = new GoogleMap[1];
		waitUntil(() -> {
			// Every poll asks each map fragment for its map until one callback has fired; the
			// array carries the map out of the lambda.
			for (Fragment fragment : activity.getFragmentManager().getFragments()) {
				if (fragment instanceof MapFragment) ((MapFragment) fragment).getMapAsync(m -> map[0] = m);
			}
			return map[0] != null;
		});
		return map[0];
	}

	/** Reads a private field (of the class or a superclass), e.g. the markers the map keeps. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object object, String name) throws Exception {
		// Searches from the runtime class up through its superclasses. NoSuchFieldException is
		// rethrown only when the topmost class also lacks the field; for example, field(service,
		// "pollHandler") starts at Alert.
		for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null) throw e;
			}
		}
	}

	/** Logs in with the device's SN and opens Home > Command (Setting); a test may open several. */
	protected static Setting openSetting(String sn) throws Exception {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue;
		// The loop above clears activity starts left over from an earlier openSetting, so
		// waitForStart sees only the screen this login opens.
		Home home = login(0, sn);
		clickText(home, R.string.Command);
		// Resetting the dialog record makes the wait below consider only dialogs opened by this
		// Setting screen.
		ShadowDialog.reset();
		Setting setting = open(waitForStart(home));
		// the settings have loaded when their loading dialog closes; a later reply would undo a test's change
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		return setting;
	}

	/** Taps the Setting row with the given label, on screen or not, and returns the dialog it opens. */
	protected static AlertDialog tapRow(Setting setting, int label) {
		ListView list = (ListView) setting.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built anew from the adapter rather than taken from the list; the
			// position is also passed as the item id.
			View row = list.getAdapter().getView(i, null, list);
			if (setting.getString(label).equals(((TextView) row.findViewById(R.id.textView_name)).getText().toString())) {
				list.performItemClick(row, i, i);
				// The latest AlertDialog shown anywhere is returned, so the click is expected to
				// have opened one.
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		// The AssertionError fails the test and names the label that is missing.
		throw new AssertionError("no row " + setting.getString(label));
	}

	/** The views of a type in the dialog, in layout order. */
	protected static <V extends View> List<V> views(Dialog dialog, Class<V> type) {
		// A breadth-first walk driven by an index into a growing list, so shallower views come
		// before deeper ones and siblings keep their order.
		List<V> found = new ArrayList<V>();
		List<View> queue = new ArrayList<View>();
		queue.add(dialog.getWindow().getDecorView());
		for (int i = 0; i < queue.size(); i++) {
			View v = queue.get(i);
			if (type.isInstance(v)) found.add(type.cast(v));
			for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++) queue.add(((ViewGroup) v).getChildAt(j));
		}
		return found;
	}

	/** Presses the dialog's confirm button and waits for the toast that tells how the command went. */
	protected static void confirm(Activity activity, AlertDialog dialog, int toast) throws Exception {
		// Clearing earlier toasts first keeps an identical older toast from ending the wait.
		ShadowToast.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(activity, toast);
	}

	/**
	 * Taps the Setting row, picks the radio button or spinner entry at the index, confirms, waits for
	 * the device's answer, then until the row's dialog opens on that entry from the reloaded settings.
	 */
	protected static void choose(Setting setting, int row, Class<?> control, int index) throws Exception {
		AlertDialog dialog = tapRow(setting, row);
		// Only the dialog's first spinner is used, while radio buttons are indexed across the
		// whole dialog.
		if (control == Spinner.class) views(dialog, Spinner.class).get(0).setSelection(index);
		else views(dialog, RadioButton.class).get(index).performClick();
		confirm(setting, dialog, R.string.commandsendsuccess);
		// The row is reopened until the reloaded settings show the chosen entry, so the test never
		// reads settings from before the change.
		waitForRow(setting, row, d -> control == Spinner.class ? views(d, Spinner.class).get(0).getSelectedItemPosition() == index
				: views(d, RadioButton.class).get(index).isChecked());
	}

	/** Re-taps the Setting row until its dialog shows what the test expects. */
	protected static void waitForRow(Setting setting, int row, Predicate<AlertDialog> shows) throws Exception {
		waitUntil(() -> {
			AlertDialog dialog = tapRow(setting, row);
			boolean shown = shows.test(dialog);
			// Each attempt dismisses its dialog, so dialogs do not pile up between polls.
			dialog.dismiss();
			return shown;
		});
	}

	/** Waits until the child screen finishes and hands its result to the parent that started it for one. */
	protected static void returnResult(Activity parent, Intent started, Activity child) throws Exception {
		// Robolectric does not pass a finished child's result back by itself, so this delivers it
		// to the parent.
		waitUntil(child::isFinishing);
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The row at the position of the screen's listView, as its adapter builds it (on screen or not). */
	protected static View row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the row at the position of the screen's listView. */
	protected static void tapItem(Activity activity, int position) {
		((ListView) activity.findViewById(R.id.listView)).performItemClick(row(activity, position), position, position);
	}
}
