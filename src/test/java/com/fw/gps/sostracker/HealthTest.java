/*
 * Robolectric tests for Healthy's command screens. Each opens from Healthy after login, sends a
 * setting or measurement command, and reads the result back through setting(device, key) or the
 * GetTemperature call. server.setCommandDelay makes the watch slow to answer, so the same screens
 * show the commandsendtimeout toast. Each test sets that delay last, after the checks that need a
 * prompt answer. openHealthy is also used by HealthTest's sibling history tests.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.sostracker.activity.Healthy;
import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.Measure;
import com.fw.gps.sostracker.activity.SedentaryReminder;
import com.fw.gps.sostracker.activity.StepNewSetting;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home > healthy jobs that send commands: sedentary reminder, steps, heart rate, temperature. */
public class HealthTest extends AppTest {

	/** Logs in with the device's SN and opens Home > healthy. */
	static Healthy openHealthy(String sn) throws Exception {
		Home home = login(0, sn);
		clickText(home, R.string.healthy);
		return open(waitForStart(home));
	}

	@Test
	public void sedentaryReminderSendsSedentaryAndReturnsToHealthy() throws Exception {
		Healthy healthy = openHealthy("217000000000006");
		clickText(healthy, R.string.sedentary_reminder);
		// The screen is started for result, so this intent is later handed back together with the
		// reminder's result code.
		IntentForResult started = shadowOf(healthy).getNextStartedActivityForResult();
		SedentaryReminder reminder = open(started.intent);
		reminder.findViewById(R.id.tbtn_clock1).performClick();
		((EditText) reminder.findViewById(R.id.tv_time1)).setText("45");
		reminder.findViewById(R.id.btn_save).performClick();
		// The screen finishes after sending, and only then is the toast text read.
		waitUntil(reminder::isFinishing);
		assertEquals(reminder.getString(R.string.commandsendsuccess), ShadowToast.getTextOfLatestToast());
		// The stored value joins the toggled switch's state and the 45 typed in.
		assertEquals("1,45", setting(1006, "SEDENTARY"));

		// Healthy reloads the settings, so the reminder opens again with the new value
		shadowOf(healthy).receiveResult(started.intent, shadowOf(reminder).getResultCode(), new Intent());
		// Each evaluation taps the entry again and checks the "SEDENTARY" extra of the next start
		// for result.
		waitUntil(() -> {
			clickText(healthy, R.string.sedentary_reminder);
			return "1,45".equals(shadowOf(healthy).getNextStartedActivityForResult().intent.getStringExtra("SEDENTARY"));
		});
	}

	@Test
	public void stepSettingsSwitchPedometerSetPeriodsAndSaveStepAndWeight() throws Exception {
		Healthy healthy = openHealthy("210430000000001");
		clickText(healthy, R.string.step_health);
		StepNewSetting step = open(waitForStart(healthy));
		TextView period = (TextView) step.findViewById(R.id.tv_period);
		// The periods load from the watch's settings, so the test waits for 08:00-12:00 before
		// changing anything.
		waitUntil(() -> "08:00-12:00".equals(period.getText().toString()));
		// Toggling the pedometer sends a command at once.
		step.findViewById(R.id.cb_pace).performClick();
		waitForToast(step, R.string.commandsending);

		// Toasts are cleared, so the time_not_right_PS check reads only what this dialog shows.
		ShadowToast.reset();
		step.findViewById(R.id.rl_period).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.btn_start_a)).setText("13:00");
		dialog.findViewById(R.id.btn_OK).performClick();
		// A start of 13:00 is refused against the 12:00 end shown, while 07:00 is accepted below.
		assertEquals(step.getString(R.string.time_not_right_PS), ShadowToast.getTextOfLatestToast());
		((TextView) dialog.findViewById(R.id.btn_start_a)).setText("07:00");
		dialog.findViewById(R.id.btn_OK).performClick();
		waitForToast(step, R.string.commandsending);
		assertEquals("07:00-12:00", period.getText().toString());
		// the dialog opens again on the periods just sent
		step.findViewById(R.id.rl_period).performClick();
		assertEquals("07:00", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_a)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		((EditText) step.findViewById(R.id.et_weight_kg)).setText("70");
		((EditText) step.findViewById(R.id.et_pace_cm)).setText("65");
		// Back, not a save button, sends weight and stride. The wait covers weight, pedometer and
		// period, and stride is checked after it.
		step.findViewById(R.id.button_back).performClick();
		waitUntil(() -> "70".equals(setting(1001, "tizhong")) && "0".equals(setting(1001, "pedo"))
				&& setting(1001, "jbqTime").startsWith("07:00-12:00,"));
		assertEquals("65", setting(1001, "buju"));
	}

	@Test
	public void stepSettingsOpenForAWatchWithoutWalkPeriods() throws Exception {
		// The devices map is reached by field name and changed in place, emptying this watch's
		// jbqTime before the screen loads.
		Map<Integer, Map<String, Map<String, Object>>> devices = field(server, "devices");
		devices.get(1001).get("settings").put("jbqTime", "");
		Healthy healthy = openHealthy("210430000000001");
		clickText(healthy, R.string.step_health);
		StepNewSetting step = open(waitForStart(healthy));
		EditText weight = step.findViewById(R.id.et_weight_kg);
		// A weight of 60 shows the form loaded even with no periods. The period text stays empty.
		waitUntil(() -> "60".equals(weight.getText().toString()));
		assertEquals("", ((TextView) step.findViewById(R.id.tv_period)).getText().toString());
	}

	@Test
	public void heartRateMeasuringAndLimitsAreSentFromTheDataSheet() throws Exception {
		Healthy healthy = openHealthy("210430000000001");
		clickText(healthy, R.string.heart_rate_and_blood_pressure);
		Activity sheet = open(waitForStart(healthy));
		sheet.findViewById(R.id.btn_right).performClick();
		// btn_right on the data sheet opens the heart rate screen.
		Activity heart = open(waitForStart(sheet));

		clickText(heart, R.string.heart_rate_measurement);
		confirm(heart, ShadowAlertDialog.getLatestAlertDialog(), R.string.commandsendsuccess);

		clickText(heart, R.string.abnormal_heart_rate_setting);
		AlertDialog limits = ShadowAlertDialog.getLatestAlertDialog();
		// The first field is stored as maxHRT and the second as minHRT.
		views(limits, EditText.class).get(0).setText("130");
		views(limits, EditText.class).get(1).setText("45");
		confirm(heart, limits, R.string.commandsendsuccess);
		assertEquals("130", setting(1001, "maxHRT"));
		assertEquals("45", setting(1001, "minHRT"));

		// a watch that does not answer: the wait ends after three polls
		server.setCommandDelay(600000);
		clickText(heart, R.string.heart_rate_measurement);
		// The same measurement now ends with the timeout toast.
		confirm(heart, ShadowAlertDialog.getLatestAlertDialog(), R.string.commandsendtimeout);
	}

	private int temperatures(int device) throws Exception {
		// The wide window and the UTC zone count every stored reading, whatever its time.
		return new JSONObject(call("GetTemperature", "DeviceID", device, "StartTime", "2000/1/1 00:00:00", "EndTime",
				"2100/1/1 00:00:00", "TimeZones", "UTC")).getJSONArray("arr").length();
	}

	@Test
	public void temperatureIsMeasuredNowFromHealthy() throws Exception {
		Healthy healthy = openHealthy("215000000001108");
		int readings = temperatures(1108);
		clickText(healthy, R.string.measuing_body_temperature);
		confirm(healthy, ShadowAlertDialog.getLatestAlertDialog(), R.string.commandsendsuccess);
		// A successful measurement adds exactly one reading.
		assertEquals(readings + 1, temperatures(1108));

		// a watch that does not answer: the wait ends after three polls
		server.setCommandDelay(600000);
		clickText(healthy, R.string.measuing_body_temperature);
		confirm(healthy, ShadowAlertDialog.getLatestAlertDialog(), R.string.commandsendtimeout);
	}

	@Test
	public void temperatureIsMeasuredNowAndOnASchedule() throws Exception {
		Healthy healthy = openHealthy("970500000000002");
		clickText(healthy, R.string.mesure_choisi);
		Activity history = open(waitForStart(healthy));
		history.findViewById(R.id.btn_right).performClick();
		Measure measure = open(waitForStart(history));

		int readings = temperatures(1002);
		clickText(measure, R.string.single_measurement);
		confirm(measure, ShadowAlertDialog.getLatestAlertDialog(), R.string.commandsendsuccess);
		assertEquals(readings + 1, temperatures(1002));

		// The cycle dialog runs twice: 13 is refused with range_1_12, then 6 is accepted.
		for (String count : new String[] { "13", "6" }) {
			clickText(measure, R.string.cycle_measurement);
			AlertDialog cycle = ShadowAlertDialog.getLatestAlertDialog();
			views(cycle, Spinner.class).get(0).setSelection(1);
			views(cycle, EditText.class).get(0).setText(count);
			confirm(measure, cycle, count.equals("13") ? R.string.range_1_12 : R.string.commandsendsuccess);
		}
		// Spinner item 1 with count 6 is stored as 1,6.
		assertEquals("1,6", setting(1002, "BODYTEMP"));

		clickText(measure, R.string.timing_measurement);
		AlertDialog timing = ShadowAlertDialog.getLatestAlertDialog();
		views(timing, EditText.class).get(0).setText("07:30");
		confirm(measure, timing, R.string.commandsendsuccess);
		// Only the first time changes to 07:30. The other two entries were not edited.
		assertEquals("07:30-0,12:00-0,20:00-0", setting(1002, "BTTIMESET"));

		// a watch that does not answer: the wait ends after three polls
		server.setCommandDelay(600000);
		clickText(measure, R.string.single_measurement);
		// After the delay is set, the single measurement ends with the timeout toast.
		confirm(measure, ShadowAlertDialog.getLatestAlertDialog(), R.string.commandsendtimeout);
	}
}
