/*
 * Robolectric tests of the device history screens. Each test logs in by plate, opens History from
 * Home, and then asks either for today's route or for a custom date range. The drawn route and the
 * position marker are read from the Google map's polylines and markers fields, and playback is
 * driven through the speed and play bars. One test adds its own fixes to the test server before it
 * opens the screen.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.fw.gps.sostracker.activity.DeviceHistory;
import com.fw.gps.sostracker.activity.DeviceHistoryView;
import com.fw.gps.sostracker.activity.Home;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HistoryTest extends AppTest {

	/**
	 * Logs in by plate as the device whose fixes these tests read, taps History on Home and opens
	 * the activity that Home started.
	 */
	private static DeviceHistory openHistory() throws Exception {
		Home home = login(0, "201000000000004");
		clickText(home, R.string.History);
		return open(waitForStart(home));
	}

	/**
	 * Opens the date picker behind a field, sets the date and confirms it. The month is
	 * zero-based, as in DatePicker. Idling the main looper lets work posted by the confirm
	 * listener finish before the caller reads the fields.
	 */
	private static void pickDate(Activity activity, int field, int year, int month, int day) {
		activity.findViewById(field).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void todaysRouteIsDrawnAndPlayed() throws Exception {
		DeviceHistory history = openHistory();
		history.findViewById(R.id.mychildhistory_button).performClick();
		DeviceHistoryView view = open(waitForStart(history));
		GoogleMap map = map(view);
		// The map's list is live, so waiting on its size sees the route as soon as it is drawn.
		List<Polyline> lines = field(map, "polylines");
		waitUntil(() -> lines.size() == 1);
		List<LatLng> route = field(lines.get(0), "points");
		assertTrue(route.size() >= 2);

		((SeekBar) view.findViewById(R.id.seekBar_Speed)).setProgress(100);
		CheckBox play = view.findViewById(R.id.checkBox_play);
		play.performClick();
		// playback steps through every fix and stops on the last one
		waitUntil(() -> !play.isChecked());
		SeekBar position = view.findViewById(R.id.seekBar_play);
		// A finished playback leaves the position bar at its max, and the one marker sits on the
		// route's last point.
		assertEquals(position.getMax(), position.getProgress());
		List<Marker> markers = field(map, "markers");
		LatLng at = field(markers.get(0), "position");
		assertEquals(route.get(route.size() - 1).latitude, at.latitude, 1e-9);
		assertEquals(route.get(route.size() - 1).longitude, at.longitude, 1e-9);
	}

	/** 101 fixes fill the play bar's default 0 to 100 exactly; the first one is still marked. */
	@Test
	public void aDayOfHundredAndOneFixesMarksTheFirst() throws Exception {
		// Fixes start at noon at UTC+8 and step one minute and 0.001 degrees of latitude each. Fix
		// i therefore lies at 1.3 + i*0.001, and the last fix, i = 100, comes 100 minutes after
		// the first.
		long noon = LocalDateTime.of(2020, 1, 1, 12, 0).toInstant(ZoneOffset.ofHours(8)).toEpochMilli();
		for (int i = 0; i < 101; i++) {
			server.addFix(1004, noon + i * 60000L, 1.3 + i * 0.001, 103.8, 0, 10, 1);
		}
		DeviceHistory history = openHistory();
		// Custom range is chosen before the start date, so the picked day is queried rather than
		// today.
		history.findViewById(R.id.radioButton_customer).performClick();
		pickDate(history, R.id.mychildhistory_editText_startdate, 2020, 0, 1);
		history.findViewById(R.id.mychildhistory_button).performClick();
		DeviceHistoryView view = open(waitForStart(history));
		GoogleMap map = map(view);
		List<Polyline> lines = field(map, "polylines");
		List<Marker> markers = field(map, "markers");
		// Both lists must be filled before they are read, since the line and the marker may be
		// added at different times.
		waitUntil(() -> lines.size() == 1 && markers.size() == 1);
		List<LatLng> route = field(lines.get(0), "points");
		LatLng at = field(markers.get(0), "position");
		assertEquals(101, route.size());
		// The marker's latitude equals fix 0's, 1.3, not a later fix's.
		assertEquals(route.get(0).latitude, at.latitude, 1e-9);
	}

	@Test
	public void anEmptyCustomRangeShowsNoResultAndOneOverADayIsRefused() throws Exception {
		DeviceHistory history = openHistory();
		history.findViewById(R.id.radioButton_customer).performClick();
		// picking the start date sets the end to 23:59 of that day
		pickDate(history, R.id.mychildhistory_editText_startdate, 2020, 0, 1);
		history.findViewById(R.id.mychildhistory_button).performClick();
		// No fixes exist in that one-day range, so the query shows the no_result toast and stays
		// on this screen.
		waitForToast(history, R.string.no_result);

		// Moving the end two days past the start makes the range longer than a day. That range is
		// answered with the waring_time alert instead of a query.
		pickDate(history, R.id.mychildhistory_editText_enddate, 2020, 0, 3);
		history.findViewById(R.id.mychildhistory_button).performClick();
		assertEquals(history.getString(R.string.waring_time),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
