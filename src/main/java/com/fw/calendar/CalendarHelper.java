/*
 * Date arithmetic for the week strip: a Gregorian leap-year test, month lengths, and weekday
 * lookups through java.util.Calendar, shifted so Sunday is 0.
 */
package com.fw.calendar;

import java.util.Calendar;

/**
 * Month arithmetic for the week strips. Weekdays are 0 = Sunday ... 6 = Saturday, which is also the
 * number of cells before day 1 in a week that starts on Sunday.
 */
public class CalendarHelper {

	public boolean isLeapYear(int year) {
		// Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	/** @param month 1 to 12 */
	public int getDaysInMonth(boolean isLeapYear, int month) {
		switch (month) {
		case 2:
			return isLeapYear ? 29 : 28;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		default:
			return 31;
		}
	}

	public int getFirstWeekday(int year, int month) {
		return getWeekday(year, month, 1);
	}

	/** Weekday of the given day of the month. */
	public int getWeekday(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the 0 to 6
		// range used here.
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}
}
