/*
 * Robolectric tests for geofences. Enclosure routes to the circular fence list or the Wi-Fi fence
 * list, and each list adds or edits one fence in an editor screen whose result is handed back
 * before the list reloads. saveAndReturn drives that round trip for both editors and is told which
 * button saves. The circular test checks that the fence lands on the device's tracked position.
 * The Wi-Fi test feeds scan results through the WifiManager shadow and checks the chosen network's
 * MAC, the refusal on an empty scan, and the receiver count after destroy.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fw.gps.sostracker.activity.DeviceZone;
import com.fw.gps.sostracker.activity.DeviceZonePoint;
import com.fw.gps.sostracker.activity.Enclosure;
import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.Wifi;
import com.fw.gps.sostracker.activity.WifiEdit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

public class FenceTest extends AppTest {

	/** Hands the edit screen's result back to the list and waits for the reloaded row. */
	private static Map<?, ?> saveAndReturn(Activity list, Activity edit, Intent started, int save, String name) throws Exception {
		ListView rows = list.findViewById(R.id.listView);
		// The current first row object is kept so the wait below can tell a reloaded row from the
		// old one. It is null when the list is empty, as it is before the first fence.
		Object before = rows.getCount() > 0 ? rows.getItemAtPosition(0) : null;
		((EditText) edit.findViewById(R.id.editText_name)).setText(name);
		// Earlier toasts are cleared, so the success toast awaited next comes from this save.
		ShadowToast.reset();
		edit.findViewById(save).performClick();
		waitForToast(edit, R.string.saveSucess);
		returnResult(list, started, edit);
		// Both after adding and after editing, the list must hold exactly one row, and that row
		// must be a new object.
		waitUntil(() -> rows.getCount() == 1 && rows.getItemAtPosition(0) != before);
		Map<?, ?> row = (Map<?, ?>) rows.getItemAtPosition(0);
		assertEquals(name, row.get("name"));
		return row;
	}

	@Test
	public void enclosureOpensBothFenceLists() throws Exception {
		Home home = login(0, "210430000000001");
		clickText(home, R.string.enclosure);
		Enclosure enclosure = open(waitForStart(home));
		ListView rows = enclosure.findViewById(R.id.listView);
		// Only the started intents are read, so the fence lists themselves are never opened: row 0
		// leads to DeviceZone and row 1 to Wifi.
		rows.performItemClick(null, 0, 0);
		assertEquals(DeviceZone.class.getName(), shadowOf(enclosure).getNextStartedActivity().getComponent().getClassName());
		rows.performItemClick(null, 1, 1);
		assertEquals(Wifi.class.getName(), shadowOf(enclosure).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void circularFenceIsAddedAtTheMapCentreEditedAndListed() throws Exception {
		Home home = login(0, "201000000000004");
		clickText(home, R.string.GPS_enclosure);
		DeviceZone zone = open(waitForStart(home));
		zone.findViewById(R.id.button_add).performClick();
		Intent started = waitForStart(zone);
		DeviceZonePoint point = open(started);
		point.findViewById(R.id.button_save).performClick();
		// Saving with no name is refused first, before any marker is checked.
		waitForToast(point, R.string.name_empty);
		// the map centres on the device's fix; the fence is saved there
		List<?> markers = field(map(point), "markers");
		// The markers field of the point's map holds one entry once the device's fix is placed.
		waitUntil(() -> markers.size() == 1);
		// After one press of increase, the saved row reports a radius of 200.0 m.
		point.findViewById(R.id.button_increase).performClick();
		Map<?, ?> row = saveAndReturn(zone, point, started, R.id.button_save, "School");
		assertEquals(point.getString(R.string.radius) + ": 200.0 m", row.get("info"));
		// The expected position comes from GetTracking for the same device. The row stores lat and
		// lng as strings, compared within 1e-6.
		JSONObject fix = new JSONObject(call("GetTracking", "DeviceID", 1004, "TimeZones", "Singapore Standard Time"));
		assertEquals(fix.getDouble("lat"), Double.parseDouble((String) row.get("lat")), 1e-6);
		assertEquals(fix.getDouble("lng"), Double.parseDouble((String) row.get("lng")), 1e-6);

		((ListView) zone.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		started = waitForStart(zone);
		point = open(started);
		assertEquals("School", ((EditText) point.findViewById(R.id.editText_name)).getText().toString());
		saveAndReturn(zone, point, started, R.id.button_save, "Park");
		// Editing leaves one fence on the server, not two.
		assertEquals(1, new JSONObject(call("GetGeofence", "DeviceID", 1004)).getJSONArray("arr").length());
	}

	@Test
	public void wifiFenceIsAddedFromTheScanEditedAndListed() throws Exception {
		WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Two networks are offered. With no selection made, the first one, with MAC ending 01, is
		// saved.
		shadowOf(manager).setScanResults(Arrays.asList(ShadowScanResult.newInstance("HomeNet", "aa:bb:cc:00:00:01", "", -50, 2412),
				ShadowScanResult.newInstance("SchoolNet", "aa:bb:cc:00:00:02", "", -60, 2437)));
		Home home = login(0, "201000000000004");
		clickText(home, R.string.wifi_fence);
		Wifi wifi = open(waitForStart(home));
		wifi.findViewById(R.id.button_add).performClick();
		Intent started = waitForStart(wifi);
		WifiEdit edit = open(started);
		Spinner networks = edit.findViewById(R.id.spinner_wifi);
		// The spinner fills from the scan, so the test waits for both results before saving.
		waitUntil(() -> networks.getCount() == 2);
		assertEquals("aa:bb:cc:00:00:01", saveAndReturn(wifi, edit, started, R.id.btn_confirm, "Home").get("mac"));

		// editing keeps the name and takes the other network
		((ListView) wifi.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		started = waitForStart(wifi);
		edit = open(started);
		Spinner other = edit.findViewById(R.id.spinner_wifi);
		waitUntil(() -> other.getCount() == 2);
		// The edit picks the second scan result while keeping the name Home.
		other.setSelection(1);
		assertEquals("aa:bb:cc:00:00:02", saveAndReturn(wifi, edit, started, R.id.btn_confirm, "Home").get("mac"));
		JSONArray fences = new JSONObject(call("GetWifiGeofence", "DeviceID", 1004)).getJSONArray("arr");
		// The edit replaced the fence, so the server still lists one.
		assertEquals(1, fences.length());

		// with no network found there is nothing to save
		shadowOf(manager).setScanResults(Arrays.asList());
		// The editor is opened again with the edit intent after the scan list is emptied, so its
		// spinner has nothing to offer.
		WifiEdit none = open(started);
		((EditText) none.findViewById(R.id.editText_name)).setText("Away");
		none.findViewById(R.id.btn_confirm).performClick();
		waitForToast(none, R.string.no_result);

		// the scan receiver goes with the screen
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		Robolectric.buildActivity(WifiEdit.class, started).setup().destroy();
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}
}
