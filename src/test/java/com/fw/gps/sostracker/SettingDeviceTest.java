/*
 * Exercises the Setting rows that switch device features or make the device act. Each one either
 * stores a value on the server, read back with setting(id, key), or adds a command type, read back
 * through commandTypes. Several tests open two models in turn to show that the same row writes
 * different keys depending on the model.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.fw.gps.sostracker.activity.Setting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Home > Command rows that set or work the device. */
public class SettingDeviceTest extends AppTest {

	@Test
	public void sceneProfileSendsProfile() throws Exception {
		choose(openSetting("210430000000001"), R.string.scene_mode, RadioButton.class, 2);
		// Radio index 2 is stored as PROFILE "3".
		assertEquals("3", setting(1001, "PROFILE"));
	}

	@Test
	public void sosSmsSendsSmsOnOffOrSosSms() throws Exception {
		choose(openSetting("970500000000002"), R.string.SOS_SMS, RadioButton.class, 0);
		// On model 970500 the row writes two keys: SMSONOFF "1" and SOSSMS "0".
		assertEquals("1", setting(1002, "SMSONOFF"));
		assertEquals("0", setting(1002, "SOSSMS"));
		choose(openSetting("210430000000001"), R.string.SOS_SMS, RadioButton.class, 0);
		// On model 210430 the same choice writes only SOSSMS, as "1".
		assertEquals("1", setting(1001, "SOSSMS"));
	}

	@Test
	public void hourlyVoiceTimeSendsAutohsw() throws Exception {
		choose(openSetting("210430000000001"), R.string.voice_time, RadioButton.class, 1);
		assertEquals("1", setting(1001, "AUTOHSW"));
	}

	@Test
	public void lightRowsSendLsnAndLed() throws Exception {
		choose(openSetting("211000000000003"), R.string.LED_light, Spinner.class, 2);
		// On model 211 the LED_light row writes gyd, and so does sensor_lights on model 212.
		assertEquals("2", setting(1003, "gyd"));
		Setting setting = openSetting("212000000001102");
		choose(setting, R.string.signal_light, Spinner.class, 1);
		assertEquals("1", setting(1102, "led"));
		choose(setting, R.string.sensor_lights, Spinner.class, 1);
		assertEquals("1", setting(1102, "gyd"));
	}

	@Test
	public void findDeviceSendsFindAndFindPetSendsBon() throws Exception {
		Setting setting = openSetting("210430000000001");
		// Find device sends no value, so only the command list can show that it was sent.
		confirm(setting, tapRow(setting, R.string.find_device), R.string.commandsendsuccess);
		setting = openSetting("212000000001102");
		AlertDialog dialog = tapRow(setting, R.string.find_pet);
		views(dialog, RadioButton.class).get(0).performClick();
		confirm(setting, dialog, R.string.commandsendsuccess);
		// Each device's list holds just the one command: FIND for 1001 and BON for 1102.
		assertEquals("FIND,BON", commandTypes(1001) + "," + commandTypes(1102));
	}

	@Test
	public void armAndDisarmSendScf0AndScf1() throws Exception {
		Setting setting = openSetting("166000000001103");
		choose(setting, R.string.setfence, RadioButton.class, 1);
		choose(setting, R.string.removefence, RadioButton.class, 2);
		// Radio index 1 of setfence is stored as SCF0 "12", and radio index 2 of removefence as
		// SCF1 "03".
		assertEquals("12", setting(1103, "SCF0"));
		assertEquals("03", setting(1103, "SCF1"));
	}

	@Test
	public void relayOutputAndGprsCommandsAreSent() throws Exception {
		Setting setting = openSetting("620000000001104");
		confirm(setting, tapRow(setting, R.string.oilElectric), R.string.commandsendsuccess);
		confirm(setting, tapRow(setting, R.string.recoveryElectric), R.string.commandsendsuccess);
		setting = openSetting("175000000001105");
		choose(setting, R.string.output_level_no, Spinner.class, 1);
		assertEquals("1", setting(1105, "ext"));
		// Close GPRS toasts "sending" and does not wait for an answer.
		confirm(setting, tapRow(setting, R.string.close_GPRS), R.string.commandsending);
		// Newest first: recoveryElectric (109) was sent after oilElectric (110).
		assertEquals("110,109", commandTypes(1104));
		assertEquals("GPRS,EXT", commandTypes(1105));
	}

	/** The command types sent to the device, newest first, as the command record lists them. */
	private String commandTypes(int device) throws Exception {
		StringBuilder types = new StringBuilder();
		// TimeZones is sent empty; only the commandType of each entry is used.
		JSONArray arr = new JSONObject(call("GetCommandList", "DeviceID", device, "TimeZones", "")).getJSONArray("arr");
		// Joins the types with commas, and puts a comma only before the second and later items.
		for (int i = 0; i < arr.length(); i++) types.append(i > 0 ? "," : "").append(arr.getJSONObject(i).getString("commandType"));
		return types.toString();
	}
}
