/*
 * Tests the timed power switch and the conversation screen. Commands are sent either from inline
 * dialogs or from separate screens whose result returns to Setting. Each check reads what the test
 * server stored or queued for the device. The call tests cover the CALL_PHONE permission path, a
 * device with no phone number, and listen-in with both an answered and an unanswered command.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import com.fw.gps.sostracker.activity.Conversation;
import com.fw.gps.sostracker.activity.DeviceInfo;
import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.Setting;
import com.fw.gps.sostracker.activity.TimingSwitch;
import com.fw.gps.util.AppConfig;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PowerAndCallTest extends AppTest {

	/** Taps the time field and picks the time in the picker it opens. */
	private static void pick(EditText field, int hour, int minute) {
		// The latest dialog must be the picker that this click opened.
		field.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Logs in with the device's SN, opens Home > conversation and waits for the device's phone. */
	private static Conversation conversation(String sn) throws Exception {
		Home home = login(0, sn);
		clickText(home, R.string.conversation);
		Conversation conversation = open(waitForStart(home));
		// Waits until the conversation's devicePhone field is set.
		waitUntil(() -> field(conversation, "devicePhone") != null);
		return conversation;
	}

	@Test
	public void inlineDialogSendsSpofThenSpofoff() throws Exception {
		Setting setting = openSetting("211000000000003");
		AlertDialog dialog = tapRow(setting, R.string.timing_switch_machine);
		List<EditText> fields = views(dialog, EditText.class); // off time above boot time
		// Boot time 06:45 goes into the second field and off time 23:00 into the first.
		pick(fields.get(1), 6, 45);
		pick(fields.get(0), 23, 0);
		confirm(setting, dialog, R.string.commandsendsuccess);
		// The stored value lists boot time first, then off time, then two empty parameters:
		// 06:45,23:00,,.
		assertEquals("06:45,23:00,,", setting(1003, "spof"));

		// Clearing old toasts keeps the next wait from matching the first success toast.
		ShadowToast.reset();
		// The negative button switches the timer off by queueing SPOFOFF with the last parameters.
		tapRow(setting, R.string.timing_switch_machine).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForToast(setting, R.string.commandsendsuccess);
		assertTrue(call("GetCommandList", "DeviceID", 1003, "TimeZones", "")
				.contains("\"commandType\":\"SPOFOFF\",\"paramter\":\"06:45,23:00,,\""));
	}

	@Test
	public void timingSwitchReturnsSpof4g() throws Exception {
		Setting setting = openSetting("970500000000002");
		tapRow(setting, R.string.timing_switch_machine);
		Intent started = waitForStart(setting);
		TimingSwitch timing = open(started);
		((TimePicker) timing.findViewById(R.id.tp)).setCurrentHour(7);
		((TimePicker) timing.findViewById(R.id.tp)).setCurrentMinute(30);
		((CheckBox) timing.findViewById(R.id.cb_sun)).setChecked(false);
		((CheckBox) timing.findViewById(R.id.cb_sat)).setChecked(false);
		timing.findViewById(R.id.bt_submit).performClick();
		returnResult(setting, started, timing);
		waitForToast(setting, R.string.commandsendsuccess);
		// The values 7 and 30 are the picked time. The seven-digit day mask has 0 at both ends for
		// the unchecked Sunday and Saturday, and 1 for the five other days.
		assertEquals("7,30,1,0,0,0111110", setting(1002, "spof4g"));
	}

	@Test
	public void callTheWatchAsksForThePermissionThenCalls() throws Exception {
		Conversation conversation = conversation("210430000000001");
		clickText(conversation, R.string.pull_watch);
		// Without the permission, the first tap only requests CALL_PHONE.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(conversation).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(conversation.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// Simulates the grant reply with request code 0, after which the call starts.
		conversation.onRequestPermissionsResult(0, new String[] { Manifest.permission.CALL_PHONE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent call = waitForStart(conversation);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes to the device's own number.
		assertEquals("tel:+6591000001", call.getDataString());
	}

	@Test
	public void watchWithoutNumberLeadsToDeviceInfo() throws Exception {
		Conversation conversation = conversation("223000000001107");
		shadowOf(conversation.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// The permission is granted first, so the tap reaches the missing-number dialog, whose
		// positive button opens DeviceInfo.
		clickText(conversation, R.string.pull_watch);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(DeviceInfo.class.getName(), waitForStart(conversation).getComponent().getClassName());
	}

	@Test
	public void listenInSendsMonitor() throws Exception {
		Conversation conversation = conversation("210430000000001");
		shadowOf(conversation.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		clickText(conversation, R.string.voice_monitoring);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		views(dialog, EditText.class).get(0).setText("555");
		confirm(conversation, dialog, R.string.commandsendsuccess);
		// A confirmed listen-in stores the number in AppConfig and queues MONITOR with that number
		// as its parameter.
		assertEquals("555", AppConfig.getInstance(conversation).getMonitorPhone());
		assertTrue(call("GetCommandList", "DeviceID", 1001, "TimeZones", "").contains("\"commandType\":\"MONITOR\",\"paramter\":\"555\""));

		// a watch that does not answer: the wait ends after three polls
		server.setCommandDelay(600000);
		clickText(conversation, R.string.voice_monitoring);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		views(dialog, EditText.class).get(0).setText("556");
		// The second attempt waits out the polls and ends with the timeout toast.
		confirm(conversation, dialog, R.string.commandsendtimeout);
	}
}
