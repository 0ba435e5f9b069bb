/*
 * Checks the map screens against the server's last fix from GetTracking. DeviceTracking and
 * Monitoring must show one marker, titled "<name> GPS" and carrying the fix time, at the fix
 * position within 1e-6 degrees. Other tests drive the tracking controls (phone distance, zoom, map
 * type, the refresh popup) and street view. Street view gets the fix converted with GeoPoint. Most
 * tests log in through login(...) and open Tracking from Home, then take the started activity
 * over.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fw.gps.sostracker.activity.DeviceList;
import com.fw.gps.sostracker.activity.DeviceTracking;
import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.Main;
import com.fw.gps.sostracker.activity.Monitoring;
import com.fw.gps.sostracker.activity.PanoViewG;
import com.fw.map.GeoPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TrackingTest extends AppTest {

	/**
	 * The last fix as GetTracking returns it, with times given in the named time zone.
	 */
	private JSONObject fix(int device) throws Exception {
		return new JSONObject(call("GetTracking", "DeviceID", device, "TimeZones", "Singapore Standard Time"));
	}

	/** Waits for the one device marker and checks it against the device's last fix. */
	private List<Marker> assertMarkerAtFix(GoogleMap map, int device, String name) throws Exception {
		// Reads the map's internal marker list; the same list object is polled until it holds
		// exactly one marker.
		List<Marker> markers = field(map, "markers");
		waitUntil(() -> markers.size() == 1);
		JSONObject fix = fix(device);
		String title = markers.get(0).getTitle();
		// The title is passed as the failure message, so a mismatch shows what was drawn.
		assertTrue(title, title.startsWith(name + " GPS") && title.contains(fix.getString("positionTime")));
		LatLng at = field(markers.get(0), "position");
		assertEquals(fix.getDouble("lat"), at.latitude, 1e-6);
		assertEquals(fix.getDouble("lng"), at.longitude, 1e-6);
		return markers;
	}

	private static DeviceTracking openTracking(Home home) throws Exception {
		clickText(home, R.string.Tracking);
		return open(waitForStart(home));
	}

	@Test
	public void trackingShowsTheDeviceTheDistanceAndTheControls() throws Exception {
		Main main = login(1, USER);
		DeviceTracking tracking = openTracking(open(new Intent(main, Home.class)));
		GoogleMap map = map(tracking);
		assertMarkerAtFix(map, 1001, "Grandpa Watch");
		TextView countdown = tracking.findViewById(R.id.textView_timeout);
		assertTrue(countdown.getText().toString().matches("Refresh in \\d+ s"));

		// the phone's own fix 0.005° north: the distance row shows about 556 m
		GoogleMap.OnMyLocationChangeListener phone = field(map, "myLocationChangeListener");
		Location here = new Location("gps");
		here.setLatitude(fix(1001).getDouble("lat") + 0.005);
		here.setLongitude(fix(1001).getDouble("lng"));
		phone.onMyLocationChange(here);
		TextView distance = tracking.findViewById(R.id.textView_distance);
		waitUntil(() -> distance.isShown());
		assertEquals(tracking.getString(R.string.distance_between_you_and_car) + " 556m", distance.getText().toString());

		float zoom = map.getCameraPosition().zoom;
		tracking.findViewById(R.id.button_zoomin).performClick();
		// One click raises the camera zoom by exactly one level.
		assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
		// At most 10 more clicks, stopping once the button is disabled, so the loop cannot run
		// forever.
		for (int i = 0; i < 10 && tracking.findViewById(R.id.button_zoomin).isEnabled(); i++) {
			tracking.findViewById(R.id.button_zoomin).performClick();
		}
		assertEquals(map.getMaxZoomLevel(), map.getCameraPosition().zoom, 0.01); // zoomed in to the last level
		assertFalse(tracking.findViewById(R.id.button_zoomin).isEnabled());
		tracking.findViewById(R.id.checkBox_maptype).performClick();
		// The map type checkbox switches the map to hybrid.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) field(map, "mapType"));
	}

	/** A watch whose last fix is by BeiDou, before the phone has a fix of its own. */
	@Test
	public void aBeidouFixIsShownBeforeThePhoneHasAFix() throws Exception {
		JSONObject last = fix(1004);
		// Adds a newer fix 0.01° north of the last one; the marker must then sit on whatever
		// GetTracking reports as the new last fix.
		server.addFix(1004, System.currentTimeMillis(), last.getDouble("lat") + 0.01, last.getDouble("lng"), 0, 0, 4);
		DeviceTracking tracking = openTracking(login(0, "201000000000004"));
		List<Marker> markers = field(map(tracking), "markers");
		waitUntil(() -> markers.size() == 1);
		LatLng at = field(markers.get(0), "position");
		assertEquals(fix(1004).getDouble("lat"), at.latitude, 1e-6);
	}

	@Test
	public void monitoringTabShowsTheSelectedDevice() throws Exception {
		Main main = login(1, USER);
		DeviceList list = open(new Intent(main, DeviceList.class));
		ListView rows = list.findViewById(R.id.listView);
		// Clicking row position 2 selects the third device, 1003, which Monitoring then shows.
		rows.performItemClick(null, 2, 2);
		Monitoring monitoring = open(new Intent(main, Monitoring.class));
		assertMarkerAtFix(map(monitoring), 1003, "Pet Tracker");
	}

	/** Locate now: the popup's single refresh sends CR2 (model 217); the offline device's refresh is refused. */
	@Test
	public void locateNowSendsTheRefreshCommand() throws Exception {
		DeviceTracking tracking = openTracking(login(0, "217000000000006"));
		tracking.findViewById(R.id.button_refresh).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.tv_single_refresh).performClick();
		// The popup's single refresh puts CR2 in the device's command list; the test polls until
		// it is there.
		waitUntil(() -> call("GetCommandList", "DeviceID", 1006, "TimeZones", "Singapore Standard Time").contains("CR2"));

		// Empties the queue of activities started from the first tracking screen before logging in
		// again.
		while (shadowOf(tracking).getNextStartedActivity() != null) {
		}
		tracking = openTracking(login(0, "150000000000005"));
		tracking.findViewById(R.id.button_refresh).performClick();
		waitForToast(tracking, R.string.device_offline);
	}

	@Test
	public void streetViewOpensAtTheDevicesPosition() throws Exception {
		DeviceTracking tracking = openTracking(login(0, "201000000000004"));
		// Waits for the map first, so that the street view button works from a loaded map.
		map(tracking);
		tracking.findViewById(R.id.btn_panoview).performClick();
		PanoViewG pano = open(waitForStart(tracking));
		StreetViewPanoramaFragment fragment = (StreetViewPanoramaFragment) pano.getFragmentManager().findFragmentById(R.id.panorama);
		StreetViewPanorama[] panorama = new StreetViewPanorama[1];
		// Asks for the panorama on every poll; the one-element array lets the lambda store the
		// callback's result.
		waitUntil(() -> {
			fragment.getStreetViewPanoramaAsync(p -> panorama[0] = p);
			return panorama[0] != null && panorama[0].getLocation() != null;
		});
		// the fix is GCJ-02 (MapType Google); the panorama takes it in WGS-84
		JSONObject fix = fix(1004);
		// Type 2 marks the coordinates as GCJ-02; getWgsLat and getWgsLon give the WGS-84 values
		// the panorama must match.
		GeoPoint at = new GeoPoint(2, fix.getDouble("lat"), fix.getDouble("lng"));
		assertEquals(at.getWgsLat(), panorama[0].getLocation().position.latitude, 1e-6);
		assertEquals(at.getWgsLon(), panorama[0].getLocation().position.longitude, 1e-6);
	}
}
