/*
 * Covers the Setting command rows that take typed or chosen values. Each test fills a dialog,
 * confirms it, and waits for confirm's toast (success, sending, timeout or device offline). It
 * then checks the value stored on the server, the command list, or AppConfig. Some tests go
 * further: a reopened dialog must show the reloaded values, and the SettingRecord list must put
 * the last command first. The tests that use setCommandDelay put the long delay last, because
 * every send after it times out.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Process;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.fw.gps.sostracker.activity.Login;
import com.fw.gps.sostracker.activity.Setting;
import com.fw.gps.sostracker.activity.SettingRecord;
import com.fw.gps.util.AppConfig;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** Setting's command rows: dialog, SendCommandByAPP, the wait and GetResponse polls, the reload. */
public class SettingCommandTest extends AppTest {

	/**
	 * The dialog's EditTexts in view order; the tests address them by index.
	 */
	private static List<EditText> fields(AlertDialog dialog) {
		return views(dialog, EditText.class);
	}

	@Test
	public void languageAndTimeZoneIsSentAsLzAndReloaded() throws Exception {
		Setting setting = openSetting("211000000000003");
		AlertDialog dialog = tapRow(setting, R.string.languageAndTimeZone);
		views(dialog, Spinner.class).get(0).setSelection(2); // Español: code 4 on model 211
		fields(dialog).get(0).setText("1");
		confirm(setting, dialog, R.string.commandsendsuccess);
		// The language is sent as its model-specific code (4), then a comma, then the typed time
		// zone field.
		assertEquals("4,1", setting(1003, "lz"));
		// Each try opens a new dialog and dismisses it, so dialogs do not pile up while the test
		// waits for the reloaded settings to show spinner position 2 and field "1".
		waitUntil(() -> {
			AlertDialog again = tapRow(setting, R.string.languageAndTimeZone);
			again.dismiss();
			return views(again, Spinner.class).get(0).getSelectedItemPosition() == 2
					&& fields(again).get(0).getText().toString().equals("1");
		});
	}

	@Test
	public void smsLanguageIsSentAsLag() throws Exception {
		Setting setting = openSetting("166000000001103");
		AlertDialog dialog = tapRow(setting, R.string.SMS_language);
		views(dialog, RadioButton.class).get(2).performClick(); // French
		fields(dialog).get(0).setText("8");
		confirm(setting, dialog, R.string.commandsendsuccess);
		// Radio index 2 is sent as language code 3, then the typed number: "3,8".
		assertEquals("3,8", setting(1103, "LAG"));
	}

	@Test
	public void sosAndCentreNumbersAreSentAndTheSentListShowsThem() throws Exception {
		Setting setting = openSetting("210430000000001");
		AlertDialog dialog = tapRow(setting, R.string.sosnumber);
		// Fills the three fields with "110", "111" and "112", in order, for sos1 to sos3.
		for (int i = 0; i < 3; i++) fields(dialog).get(i).setText("11" + i);
		confirm(setting, dialog, R.string.commandsendsuccess);
		assertEquals("110 111 112", setting(1001, "sos1") + " " + setting(1001, "sos2") + " " + setting(1001, "sos3"));

		dialog = tapRow(setting, R.string.center_number);
		fields(dialog).get(0).setText("555");
		confirm(setting, dialog, R.string.commandsendsuccess);
		assertEquals("555", setting(1001, "centerPhone"));

		setting.findViewById(R.id.button_list).performClick();
		// The list button starts SettingRecord, which the test then takes over.
		SettingRecord record = open(waitForStart(setting));
		ListView list = (ListView) record.findViewById(R.id.listView);
		// The adapter is set only after the record list has loaded, so reading it earlier could
		// give null.
		waitUntil(() -> list.getAdapter() != null);
		// Item 0 is the newest entry: the CENTER command just sent.
		Map<?, ?> newest = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("CENTER 555", newest.get("command"));
		// The state text ends with the success string; whatever comes before it is not checked.
		assertTrue(newest.get("state").toString().endsWith(record.getString(R.string.commandsendsuccess)));

		// a watch that does not answer: the wait ends after three polls
		server.setCommandDelay(600000);
		dialog = tapRow(setting, R.string.center_number);
		fields(dialog).get(0).setText("556");
		// With the delay in place the watch gives no answer, so the wait ends with the timeout
		// toast rather than success.
		confirm(setting, dialog, R.string.commandsendtimeout);
	}

	@Test
	public void sos1AndSos2AreSentAsS2AndS28() throws Exception {
		Setting setting = openSetting("160000000001201");
		AlertDialog dialog = tapRow(setting, R.string.SOS1);
		fields(dialog).get(0).setText("701");
		confirm(setting, dialog, R.string.commandsendsuccess);
		dialog = tapRow(setting, R.string.SOS2);
		fields(dialog).get(0).setText("702");
		confirm(setting, dialog, R.string.commandsendsuccess);
		// On model 160, SOS1 and SOS2 write centerPhone and centerPhone2.
		assertEquals("701,702", setting(1201, "centerPhone") + "," + setting(1201, "centerPhone2"));
	}

	@Test
	public void answerModeUsesTheReversedCodesOn201() throws Exception {
		Setting setting = openSetting("201000000000004");
		AlertDialog dialog = tapRow(setting, R.string.answer_mode);
		views(dialog, RadioButton.class).get(0).performClick(); // silent: code 2 on 201
		confirm(setting, dialog, R.string.commandsendsuccess);
		// On 201 the first radio is stored as ans "2", the reverse of the other models' order.
		assertEquals("2", setting(1004, "ans"));
	}

	@Test
	public void answerModeHasTwoWaysOn220() throws Exception {
		Setting setting = openSetting("970500000000002");
		AlertDialog dialog = tapRow(setting, R.string.answer_mode);
		views(dialog, RadioButton.class).get(0).performClick(); // button answer on 220
		confirm(setting, dialog, R.string.commandsendsuccess);
		assertEquals("0", setting(1002, "ans"));
	}

	@Test
	public void answerModeConfirmedUnchangedSendsTheModeShown() throws Exception {
		Setting setting = openSetting("217000000000006"); // auto answer
		confirm(setting, tapRow(setting, R.string.answer_mode), R.string.commandsendsuccess);
		// Confirming an unchanged dialog sends the mode the dialog loaded, which is "1" here.
		assertEquals("1", setting(1006, "ans"));
	}

	@Test
	public void listenInNumberIsSentAsMonitor() throws Exception {
		Setting setting = openSetting("214000000001106");
		AlertDialog dialog = tapRow(setting, R.string.voice_monitoring);
		fields(dialog).get(0).setText("555");
		confirm(setting, dialog, R.string.commandsendsuccess);
		// The number is also kept on the phone in AppConfig.
		assertEquals("555", AppConfig.getInstance(setting).getMonitorPhone());
		// The server's command list must hold a MONITOR entry whose paramter (the JSON key as
		// spelled) is "555".
		assertTrue(call("GetCommandList", "DeviceID", 1106).contains("\"commandType\":\"MONITOR\",\"paramter\":\"555\""));
	}

	@Test
	public void restartAndShutdownAreSentWithoutWaiting() throws Exception {
		Setting setting = openSetting("210430000000001");
		// These rows send and toast "sending" straight away, without the GetResponse wait.
		confirm(setting, tapRow(setting, R.string.devicerestart), R.string.commandsending);
		confirm(setting, tapRow(setting, R.string.shutdown), R.string.commandsending);
		// Only the device status the server reports afterwards shows that the commands took
		// effect.
		waitUntil(() -> new JSONObject(call("GetDeviceStatusBySOSTracker", "DeviceID", 1001)).get("status").toString()
				.equals("3"));
	}

	@Test
	public void factoryResetLogsOut() throws Exception {
		Setting setting = openSetting("201000000000004");
		tapRow(setting, R.string.factory_reset).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button leads to the process being killed (recorded by the shadow) and to a
		// start of Login.
		waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(Login.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void offlineDeviceRefusesFamilyAndListenInNumbers() throws Exception {
		// Device 150...005 is offline, so each send is refused with the device_offline toast.
		Setting setting = openSetting("150000000000005");
		AlertDialog dialog = tapRow(setting, R.string.family_number);
		fields(dialog).get(0).setText("301");
		confirm(setting, dialog, R.string.device_offline);
		dialog = tapRow(setting, R.string.monitor_number);
		fields(dialog).get(0).setText("302");
		confirm(setting, dialog, R.string.device_offline);
		// Even though the send was refused, AppConfig keeps the typed number 302.
		assertEquals("302", AppConfig.getInstance(setting).getMonitorPhone());
		// a factory reset refused for the offline watch is told and keeps the session
		confirm(setting, tapRow(setting, R.string.factory_reset), R.string.device_offline);
		assertFalse(setting.isFinishing());
	}
}
