/*
 * Builds the seven day cells of one Sunday-first week row and renders them as centred text cells.
 * The constructor works out each cell's year, month and day number once, starting from the Sunday
 * of the requested row. It also finds today's cell and, when today is in the row, makes it the
 * selection. getView styles each cell from those arrays and the two positions. When a cell is
 * picked, callers read its real year and month back through the position accessors, because a row
 * can cross into another month.
 */
package com.fw.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

/**
 * One week (Sunday to Saturday) of a month as seven day cells. Week 1 is the row holding day 1, so
 * its first cells may belong to the month before; later rows may run into the month after.
 */
public class CalendarAdapter extends BaseAdapter {
	private Context context;
	private int[] years = new int[7];
	private int[] months = new int[7];
	private String[] days = new String[7];
	private int todayPosition = -1;
	private int selectedPosition;

	/**
	 * @param month 1 to 12
	 * @param weekOfMonth 1-based row of the month
	 * @param selectedPosition cell selected when today is not in this week
	 */
	public CalendarAdapter(Context context, Resources resources, int year, int month, int weekOfMonth,
			int weekCountOfMonth, int selectedPosition, boolean isFirstWeekOfMonth) {
		this.context = context;
		Calendar day = Calendar.getInstance();
		// clear() drops the current time of day and other leftover fields, so only the date set
		// next counts.
		day.clear();
		day.set(year, month - 1, 1);
		// Steps back from day 1 by its weekday to reach the row's Sunday. If day 1 is a Wednesday
		// (weekday 3) and this is week 2, the offset is 7 - 3 = 4 and the row starts on day 5.
		// Week 1 gives -3, the last Sunday of the month before. Calendar.add rolls the month and
		// year as needed.
		day.add(Calendar.DAY_OF_MONTH, (weekOfMonth - 1) * 7 - new CalendarHelper().getFirstWeekday(year, month));
		Calendar today = Calendar.getInstance();
		for (int i = 0; i < 7; i++) {
			years[i] = day.get(Calendar.YEAR);
			months[i] = day.get(Calendar.MONTH) + 1;
			days[i] = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
			// Matching both year and day-of-year compares dates without their time of day.
			if (years[i] == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
				todayPosition = i;
			}
			// Advancing one day per cell lets Calendar carry into the next month or year partway
			// through the row.
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Today overrides the passed selection, so a week that shows today opens with today
		// selected.
		this.selectedPosition = todayPosition >= 0 ? todayPosition : selectedPosition;
	}

	/** Day of month of each cell. */
	public String[] getDayLabels() {
		return days;
	}

	/** Today's cell when today is in this week, otherwise the selected one. */
	public int getTodayPosition() {
		return todayPosition >= 0 ? todayPosition : selectedPosition;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public int getYearAt(int position) {
		return years[position];
	}

	public int getMonthAt(int position) {
		return months[position];
	}

	@Override
	public int getCount() {
		return days.length;
	}

	@Override
	public Object getItem(int position) {
		return days[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled TextView is reused, and every style property is set again below, so nothing
		// from an earlier position carries over.
		TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		float density = context.getResources().getDisplayMetrics().density;
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
		cell.setTextSize(16);
		cell.setText(days[position]);
		// Today is bold whether or not it is selected. The selected cell gets the filled
		// background, and today, when not selected, keeps the accent text colour.
		cell.setTypeface(null, position == todayPosition ? Typeface.BOLD : Typeface.NORMAL);
		if (position == selectedPosition) {
			cell.setTextColor(Color.WHITE);
			cell.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
		} else {
			cell.setTextColor(position == todayPosition ? Color.rgb(0x1E, 0x88, 0xE5) : Color.DKGRAY);
			cell.setBackgroundColor(Color.TRANSPARENT);
		}
		return cell;
	}
}
