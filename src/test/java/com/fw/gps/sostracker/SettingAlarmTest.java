/*
 * Drives the Setting screen's alarm rows end to end: each test opens Setting for one device, picks
 * an option in a row's dialog with choose (a RadioButton or Spinner index), and then reads back
 * with setting(id, key) the value stored for that device. Within a test the order matters: the
 * checks after a cancelled or unchanged dialog only mean something because an earlier send has
 * already stored a known value.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.fw.gps.sostracker.activity.Setting;

import org.junit.Test;

/** Home > Command rows that set how the watch alarms. */
public class SettingAlarmTest extends AppTest {

	@Test
	public void alarmModeSendsMod() throws Exception {
		Setting setting = openSetting("211000000000003");
		// Radio index 2 is sent as mod "2"; the later checks expect this same value to survive.
		choose(setting, R.string.alarm_mode, RadioButton.class, 2);
		assertEquals("2", setting(1003, "mod"));
		// a choice cancelled is not what a later unchanged confirm sends
		AlertDialog dialog = tapRow(setting, R.string.alarm_mode);
		// Index 1 is picked and then dropped by the negative button, so the dialog's remembered
		// choice must still be 2.
		views(dialog, RadioButton.class).get(1).performClick();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Reopened and confirmed without any change, the dialog sends what it shows, so the stored
		// value stays "2" and not the cancelled "1".
		confirm(setting, tapRow(setting, R.string.alarm_mode), R.string.commandsendsuccess);
		assertEquals("2", setting(1003, "mod"));
	}

	@Test
	public void safeModeSendsDnd() throws Exception {
		// On this model, radio index 0 is stored as dnd "1", so index and value differ by one.
		choose(openSetting("210430000000001"), R.string.safe_model, RadioButton.class, 0);
		assertEquals("1", setting(1001, "dnd"));
		// a new screen confirmed unchanged sends what its dialog shows: on
		Setting setting = openSetting("210430000000001");
		// A fresh Setting screen loads the stored "1" into its dialog, and confirming sends that
		// value again.
		confirm(setting, tapRow(setting, R.string.safe_model), R.string.commandsendsuccess);
		assertEquals("1", setting(1001, "dnd"));
	}

	@Test
	public void switchRowsSendRemoveDoorAndSoundAlarm() throws Exception {
		// Spinner index 0 is stored as remove "0"; on these spinner rows the index and the value
		// match.
		choose(openSetting("211000000000003"), R.string.removeAlert, Spinner.class, 0);
		assertEquals("0", setting(1003, "remove"));
		// Both rows are set on the same screen, one after the other, before either value is
		// checked.
		Setting setting = openSetting("152000000001101");
		choose(setting, R.string.door_sensor_alarm, Spinner.class, 1);
		choose(setting, R.string.soundAlarm, Spinner.class, 1);
		assertEquals("1", setting(1101, "DON"));
		assertEquals("1", setting(1101, "NON"));
	}

	@Test
	public void fallAlarmAndLevelAreSent() throws Exception {
		Setting setting = openSetting("210430000000001");
		AlertDialog dialog = tapRow(setting, R.string.fall_down_alarm);
		// Both boxes are ticked, so falldown is stored as "1,1": one value per box, joined by a
		// comma.
		for (CheckBox box : views(dialog, CheckBox.class)) box.setChecked(true);
		confirm(setting, dialog, R.string.commandsendsuccess);
		// Waits until the reopened dialog shows the second box ticked, meaning the reload after
		// the send has finished, before the next row is changed.
		waitForRow(setting, R.string.fall_down_alarm, d -> views(d, CheckBox.class).get(1).isChecked());
		choose(setting, R.string.fall_down_level, Spinner.class, 5);
		assertEquals("1,1", setting(1001, "falldown"));
		assertEquals("5", setting(1001, "LSSET"));
		// A different model uses the falls_alarm row, which writes fon rather than falldown.
		choose(openSetting("201000000000004"), R.string.falls_alarm, Spinner.class, 1);
		assertEquals("1", setting(1004, "fon"));
	}

	@Test
	public void shakeSensitivitySendsVon() throws Exception {
		// Spinner index 4 is stored as von "4".
		choose(openSetting("211000000000003"), R.string.vibration_induction_setting, Spinner.class, 4);
		assertEquals("4", setting(1003, "von"));
	}

	@Test
	public void hornRowsSendHonAndHorn() throws Exception {
		choose(openSetting("211000000000003"), R.string.local_alarm_horn, Spinner.class, 3);
		assertEquals("3", setting(1003, "hon"));
		// The horn row on model 166 writes horn, while the row on 211 writes hon.
		choose(openSetting("166000000001103"), R.string.alert_Horn_setting, Spinner.class, 1);
		assertEquals("1", setting(1103, "horn"));
	}
}
