/*
 * Sets the GPS upload interval in two ways, from Setting and from the tracking refresh popup. Each
 * send is checked as uploadTime on the server, and the tests then wait until a newly opened dialog
 * shows the sent spinner position. Spinner position 2 is stored as "3600". The last step sets a
 * command delay, so the final confirm ends in the timeout toast.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Spinner;

import com.fw.gps.sostracker.activity.DeviceTracking;
import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.Setting;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** GPS upload interval (UPLOAD): sent from Setting or the tracking popup, then shown again from the device's settings. */
public class UploadIntervalTest extends AppTest {

	/**
	 * Reads the selected position and then dismisses the dialog, so repeated polls do not leave
	 * dialogs open.
	 */
	private static int shownInterval(AlertDialog dialog) {
		int position = views(dialog, Spinner.class).get(0).getSelectedItemPosition();
		dialog.dismiss();
		return position;
	}

	@Test
	public void intervalFromSettingIsAnsweredAndShownAfterTheReload() throws Exception {
		Setting setting = openSetting("201000000000004");
		choose(setting, R.string.traninterval, Spinner.class, 2);
		assertEquals("3600", setting(1004, "uploadTime"));
		// Polls by opening the row again until the reloaded setting shows position 2.
		waitUntil(() -> shownInterval(tapRow(setting, R.string.traninterval)) == 2);
	}

	/** The popup of model 216 opens the interval dialog; a reopened tracking screen shows the new value. */
	@Test
	public void intervalFromTheTrackingPopupIsAnsweredAndShownOnReopening() throws Exception {
		Home home = login(0, "210430000000001");
		clickText(home, R.string.Tracking);
		DeviceTracking tracking = open(waitForStart(home));
		// The screen has loaded the device's current interval (600) before the test changes it.
		waitUntil(() -> (int) field(tracking, "uploadInterval") == 600);
		AlertDialog dialog = intervalDialog(tracking);
		views(dialog, Spinner.class).get(0).setSelection(2);
		confirm(tracking, dialog, R.string.commandsendsuccess);
		assertEquals("3600", setting(1001, "uploadTime"));

		clickText(home, R.string.Tracking);
		DeviceTracking reopened = open(waitForStart(home));
		// A reopened tracking screen must load the new value, not the one it started with.
		waitUntil(() -> shownInterval(intervalDialog(reopened)) == 2);

		// a watch that does not answer: the wait ends after three polls
		server.setCommandDelay(600000);
		confirm(reopened, intervalDialog(reopened), R.string.commandsendtimeout);
	}

	/**
	 * The refresh button opens the popup, and the popup's interval item opens the dialog, which is
	 * taken as the latest AlertDialog.
	 */
	private static AlertDialog intervalDialog(DeviceTracking tracking) {
		tracking.findViewById(R.id.button_refresh).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_traninterval).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
