/*
 * Robolectric tests for the health history screens reached from Healthy. A week strip inside a
 * flipper picks a day, and that day's readings either fill the chart or hide it with a no_result
 * toast. Before opening, two tests add a reading with no value to the server's list through
 * readingWithoutValue. The values charted afterwards must all fall within a fixed range, and the
 * empty days before or after clear the chart.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.fw.calendar.CalendarAdapter;
import com.fw.gps.sostracker.activity.Healthy;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Home > healthy histories: week strips loading a day's readings into the charts. */
public class HealthHistoryTest extends AppTest {

	private static Activity openFromHealthy(String sn, int entry) throws Exception {
		// Login and the Healthy screen come from HealthTest.openHealthy. The screen started by the
		// tapped entry is returned.
		Healthy healthy = HealthTest.openHealthy(sn);
		clickText(healthy, entry);
		return open(waitForStart(healthy));
	}

	/** A reading the watch sent today without a value. */
	private void readingWithoutValue(String list, int device) throws Exception {
		Map<String, Object> reading = new HashMap<String, Object>();
		reading.put("dev", device);
		// The time is one minute ago, so the reading falls on today. No value key is put.
		reading.put("t", System.currentTimeMillis() - 60000);
		// The list is reached on the server object by field name and changed in place.
		List<Map<String, Object>> readings = field(server, list);
		readings.add(reading);
	}

	/** The week strip on show. */
	private static GridView week(Activity activity) {
		return (GridView) ((ViewGroup) activity.findViewById(R.id.flipper1)).getChildAt(0);
	}

	/** The readings the chart stand-in holds, once it holds some. */
	private static List<Entry> chartValues(Activity activity) throws Exception {
		LineChart chart = (LineChart) activity.findViewById(R.id.lc_chart);
		waitUntil(() -> chart.getData() != null);
		// Only the first data set is read.
		return chart.getData().getDataSets().get(0).getValues();
	}

	@Test
	public void heartRateHistoryShowsTodayAndNoResultForADayWithoutData() throws Exception {
		Activity sheet = openFromHealthy("210430000000001", R.string.heart_rate_and_blood_pressure);
		View chart = sheet.findViewById(R.id.fragment_container);
		// The line view appears only after loading, so it is looked up again on each evaluation.
		waitUntil(() -> sheet.findViewById(R.id.more_line_view) != null);
		ArrayList<ArrayList<Integer>> lines = field(sheet.findViewById(R.id.more_line_view), "dataList");
		assertEquals(3, lines.size());
		// There are three lines, and the second one starts at 110 or more. The time labels count
		// the same as the first line's points.
		assertTrue(lines.get(1).size() > 0 && lines.get(1).get(0) >= 110);
		List<String> times = field(sheet.findViewById(R.id.more_line_view), "bottomTextList");
		assertEquals(lines.get(0).size(), times.size());

		// a day two or more away from today has no readings
		int today = ((CalendarAdapter) week(sheet).getAdapter()).getTodayPosition();
		// The cell picked is at least two away from today. It is cell 0 when today sits at index 2
		// or later, otherwise cell 6: today at 0 or 1 gives a gap of 6 or 5.
		week(sheet).performItemClick(null, today >= 2 ? 0 : 6, 0);
		waitForToast(sheet, R.string.no_result);
		assertEquals(View.INVISIBLE, chart.getVisibility());
		week(sheet).performItemClick(null, today, 0);
		waitUntil(() -> chart.getVisibility() == View.VISIBLE);

		// the week before, same weekday
		ShadowToast.reset();
		// iv_before moves to the same weekday a week earlier, which has no readings here.
		sheet.findViewById(R.id.iv_before).performClick();
		waitForToast(sheet, R.string.no_result);
		assertEquals(View.INVISIBLE, chart.getVisibility());
	}

	@Test
	public void temperatureHistoryLoadsTodayAndClearsForTheWeekBefore() throws Exception {
		readingWithoutValue("temperatures", 1002);
		Activity history = openFromHealthy("970500000000002", R.string.mesure_choisi);
		List<Entry> temperatures = chartValues(history);
		assertTrue(temperatures.size() > 0);
		for (Entry temperature : temperatures) {
			// Every charted value lies between 36.2 and 37.0, so the value-less reading is not
			// among them.
			assertTrue(temperature.getY() >= 36.2f && temperature.getY() <= 37.0f);
		}
		history.findViewById(R.id.iv_before).performClick();
		LineChart chart = (LineChart) history.findViewById(R.id.lc_chart);
		// The week before has no temperatures, so the chart data goes back to null.
		waitUntil(() -> chart.getData() == null);
	}

	@Test
	public void bloodOxygenHistoryLoadsTodayAndClearsForTheWeekAfter() throws Exception {
		readingWithoutValue("oxygen", 1001);
		Activity history = openFromHealthy("210430000000001", R.string.blood_oxygen);
		List<Entry> oxygen = chartValues(history);
		assertTrue(oxygen.size() > 0);
		for (Entry reading : oxygen) {
			assertTrue(reading.getY() >= 95 && reading.getY() <= 99);
		}
		// The week after has no oxygen readings, so the chart clears.
		history.findViewById(R.id.iv_next).performClick();
		LineChart chart = (LineChart) history.findViewById(R.id.lc_chart);
		waitUntil(() -> chart.getData() == null);
	}
}
