/*
 * Checks how CalendarAdapter lays out one week row of a month grid, and how CalendarHelper counts
 * days and weekdays. The week helper builds an adapter for a year, month and week number, always
 * passing the fixed values 5 and 4 and setting true only for week 1. The tests then read each
 * cell's day label and the year and month behind each of the seven cells. This shows how leading
 * and trailing cells borrow days from the neighbouring months.
 */
package com.fw.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarAdapterTest {

	private CalendarAdapter week(int year, int month, int week) {
		return new CalendarAdapter(RuntimeEnvironment.getApplication(), null, year, month, week, 5, 4, week == 1);
	}

	@Test
	public void firstWeekOfJanuaryStartsOnTheSundayOfTheYearBefore() {
		// 1 Jan 2024 is a Monday
		CalendarAdapter adapter = week(2024, 1, 1);
		assertArrayEquals(new String[] { "31", "1", "2", "3", "4", "5", "6" }, adapter.getDayLabels());
		assertEquals(2023, adapter.getYearAt(0));
		assertEquals(12, adapter.getMonthAt(0));
		assertEquals(2024, adapter.getYearAt(1));
		assertEquals(1, adapter.getMonthAt(1));
		// today is not in that week, so the selection handed in stays
		assertEquals(4, adapter.getTodayPosition());
		// a month that starts on Sunday has no leading cells
		assertEquals("1", week(2024, 9, 1).getDayLabels()[0]);
	}

	@Test
	public void lastWeekOfLeapFebruaryRunsIntoMarch() {
		CalendarHelper helper = new CalendarHelper();
		assertEquals(29, helper.getDaysInMonth(helper.isLeapYear(2024), 2));
		// 1900 is divisible by 100 but not by 400, so it is not a leap year, while 2024 is.
		assertEquals(28, helper.getDaysInMonth(helper.isLeapYear(1900), 2));
		// February 2024 starts on Thursday (4) and ends on Thursday: its fifth row is shared with March
		assertEquals(4, helper.getFirstWeekday(2024, 2));
		assertEquals(4, helper.getWeekday(2024, 2, 29));
		CalendarAdapter adapter = week(2024, 2, 5);
		assertArrayEquals(new String[] { "25", "26", "27", "28", "29", "1", "2" }, adapter.getDayLabels());
		assertEquals(2, adapter.getMonthAt(4));
		assertEquals(3, adapter.getMonthAt(5));
	}
}
