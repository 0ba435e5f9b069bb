/*
 * Robolectric tests for the device details screen opened from Setting. Details load into text
 * views, the save button is pressed once before the fields are typed in and once more to save, and
 * a reopened screen shows the saved name and contact. A second test sets the device's time zone
 * through call before each opening and checks both the shown zone and the kept zone id.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.sostracker.activity.DeviceInfo;
import com.fw.gps.sostracker.activity.Setting;
import com.fw.gps.util.AppConfig;

import org.junit.Test;

public class DeviceInfoTest extends AppTest {

	@Test
	public void detailsLoadAndTheEditIsSaved() throws Exception {
		Setting setting = openSetting("201000000000004");
		tapRow(setting, R.string.deviceinfo);
		DeviceInfo info = open(waitForStart(setting));
		TextView name = (TextView) info.findViewById(R.id.textView_devicename);
		// The name arrives after loading, so the test waits for it before reading the serial
		// number.
		waitUntil(() -> name.getText().toString().equals("Kid Watch"));
		assertEquals("201000000000004", ((TextView) info.findViewById(R.id.textView_devicesn)).getText().toString());

		// This first press comes before any typing. Only the second press is followed by the
		// saveSucess toast.
		info.findViewById(R.id.button_save).performClick();
		((EditText) info.findViewById(R.id.editText_devicename)).setText("Kid Watch 2");
		((EditText) info.findViewById(R.id.editText_devicecontact)).setText("Dad");
		info.findViewById(R.id.button_save).performClick();
		waitForToast(info, R.string.saveSucess);
		// The read-only name view already shows the new name after saving, without reopening the
		// screen.
		assertEquals("Kid Watch 2", name.getText().toString());

		// The screen is opened again from Setting to show that the saved contact comes back from
		// the server.
		tapRow(setting, R.string.deviceinfo);
		DeviceInfo again = open(waitForStart(setting));
		TextView contact = (TextView) again.findViewById(R.id.textView_devicecontact);
		waitUntil(() -> contact.getText().toString().equals("Dad"));
		assertEquals("Kid Watch 2", ((TextView) again.findViewById(R.id.textView_devicename)).getText().toString());
	}

	@Test
	public void casablancaZoneIsShownAndKeptUnderItsOwnId() throws Exception {
		// The zone is first cleared through the same call used below, so the first opening sees a
		// device with no zone.
		call("UpdateDeviceTimeZone", "DeviceID", 1004, "TimeZone", "");
		Setting setting = openSetting("201000000000004");
		tapRow(setting, R.string.deviceinfo);
		DeviceInfo unset = open(waitForStart(setting));
		EditText name = (EditText) unset.findViewById(R.id.editText_devicename);
		waitUntil(() -> name.getText().toString().equals("Kid Watch")); // a watch with no zone still fills the form

		call("UpdateDeviceTimeZone", "DeviceID", 1004, "TimeZone", "Morocco Standard Time");
		tapRow(setting, R.string.deviceinfo);
		DeviceInfo info = open(waitForStart(setting));
		TextView zone = (TextView) info.findViewById(R.id.textView_timezone);
		// The stored zone id is shown as UTC in the text view.
		waitUntil(() -> zone.getText().toString().equals("UTC"));
		info.findViewById(R.id.button_save).performClick();
		// The spinner selects the Casablanca entry for that same id.
		assertEquals("(UTC) Casablanca", ((Spinner) info.findViewById(R.id.spinner_timezone)).getSelectedItem());
		info.findViewById(R.id.button_save).performClick();
		waitForToast(info, R.string.saveSucess);
		// After saving, the config keeps the zone id rather than the UTC label that was shown.
		assertEquals("Morocco Standard Time", AppConfig.getInstance(info).getTimeZone());
	}
}
