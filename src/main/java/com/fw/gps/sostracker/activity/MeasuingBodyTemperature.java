/*
 * Shows a one-week calendar strip above a line chart of one day's body temperature readings for
 * the selected device, and tracks the reply to a device command. Swipes or the arrow buttons move
 * selectedWeek, adjustWeekPage rolls displayYear and displayMonth across month ends, a fresh
 * CalendarAdapter and GridView are swapped into the flipper, and the day in the same column is
 * requested from GetTemperature. Each web reply arrives in onResult, which branches on the request
 * code. Code 0 feeds renderChart, code 100 stores hrtstart, and codes 1 and 2 drive a command wait
 * with a progress dialog, a 50 second timer and up to three GetResponse polls. The Handler fields
 * run dialog, toast and polling work on the thread that built the activity.
 */
package com.fw.gps.sostracker.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import com.fw.calendar.CalendarAdapter;
import com.fw.calendar.CalendarHelper;
import com.fw.gps.sostracker.R;
import com.fw.gps.sostracker.bean.TemperaturePoint;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceRequest;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasuingBodyTemperature extends FragmentActivity implements
		View.OnClickListener, WebServiceRequest.ResultListener {

	private static int activeFlag;
	private static String TAG = "ZzL";

	private String viewMode;
	private TextView monthLabel;
	private TextView dateLabel;

	String pendingDate = null;

	private LineChart temperatureChart;
	/**
	 * Reused on each GetTemperature reply: cleared, then filled with one point per reading that
	 * has a temperature, at x = 1, 2, 3 and so on.
	 */
	private List<TemperaturePoint> temperatureEntries;
	/**
	 * Parsed from the hrtstart field of a GetDeviceSetInfo reply; left unchanged when that field
	 * is missing or empty.
	 */
	private int hrtStart;
	/**
	 * Number of GetResponse polls sent for the current command; set to 1 before the first poll and
	 * never raised past 3.
	 */
	private int retryCount;
	/**
	 * Command id parsed from a request-code-1 reply; sent as CommandID in each GetResponse poll.
	 */
	private int commandId;
	/**
	 * Non-null only while the wait dialog is showing; the timeout task checks it to tell whether
	 * the command is still pending.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Fires 50 seconds after a command id arrives; cancelled when a final answer comes first.
	 */
	Timer timeoutTimer;

	private ViewFlipper flipper = null;
	private GridView gridView = null;
	private GestureDetector gestureDetector = null;
	private int todayYear = 0;
	private int todayMonth = 0;
	private int todayDay = 0;
	private int todayWeek = 0;
	private int todayWeekCount = 0;
	/**
	 * Today's date as yyyy-M-d, without zero padding, in the default time zone.
	 */
	private String todayDate = "";
	/**
	 * displayYear and displayMonth name the month whose grid row selectedWeek (1-based) points to,
	 * and weekCount is that month's row count; the constructor, adjustWeekPage and the week-swap
	 * methods all share them.
	 */
	private int displayYear;
	private int displayMonth;
	private int initialDay;
	/**
	 * daysInMonth, firstWeekday and weekRows are filled by loadMonth and computeWeekRows;
	 * firstWeekday is the number of blank cells before day 1.
	 */
	private int daysInMonth = 0;
	private int firstWeekday = 0;
	private int weekRows = 0;
	private int weekCount;
	private CalendarHelper calendarHelper = null;
	private boolean leapYear = false;
	/**
	 * Cell index within the shown week's grid; it carries over when the week changes, so the same
	 * column stays selected.
	 */
	private int selectedPosition = 0;

	private int selectedWeek;
	/**
	 * Day-of-month text for each grid cell, taken from the adapter; parsed with Integer.valueOf,
	 * so the selected cell's label must be a plain number.
	 */
	private String[] dayLabels = new String[7];
	private CalendarAdapter calendarAdapter;
	/**
	 * Stays 0 in this code, so each new grid is inserted at flipper index 1.
	 */
	private int currentPage = 0;

	/**
	 * Runs before onCreate, so it sets today's date and the starting week without touching any
	 * views. The date string is split on '-' into year, month and day, then loadMonth fills
	 * daysInMonth and firstWeekday for today's month, which computeWeekRows and the week index
	 * below rely on.
	 */
	public MeasuingBodyTemperature() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		todayDate = sdf.format(date);
		this.todayYear = Integer.parseInt(todayDate.split("-")[0]);
		this.todayMonth = Integer.parseInt(todayDate.split("-")[1]);
		this.todayDay = Integer.parseInt(todayDate.split("-")[2]);

		displayYear = todayYear;
		displayMonth = todayMonth;
		initialDay = todayDay;
		calendarHelper = new CalendarHelper();
		loadMonth(todayYear, todayMonth);

		// weekCount starts as today's month row count; adjustWeekPage updates it whenever the
		// displayed month changes.
		todayWeekCount = computeWeekRows();
		weekCount = todayWeekCount;

		// firstWeekday is 0 (Sunday) to 6, never 7, so the first branch never runs; Sunday (0) means
		// no leading blank cells. The first row holds 7 - firstWeekday days. Example: firstWeekday
		// 3 puts days 1-4 in week 1; day 10 gives (10-4)=6, not a multiple of 7, so 6/7+2 = week
		// 2; day 11 gives 7, so 7/7+1 = week 2.
		if (firstWeekday == 7) {
			this.todayWeek = (todayDay - 1) / 7 + 1;
		} else {
			if (todayDay <= 7 - firstWeekday) {
				this.todayWeek = 1;
			} else {
				if (((todayDay - (7 - firstWeekday)) % 7) == 0) {
					this.todayWeek = (todayDay - (7 - firstWeekday)) / 7 + 1;
				} else {
					this.todayWeek = (todayDay - (7 - firstWeekday)) / 7 + 2;
				}
			}
		}
		selectedWeek = todayWeek;
		// If today falls in a last row that the month shares with the next one, this moves the
		// display to the next month's week 1, which holds the same days.
		adjustWeekPage();
	}

	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	SimpleDateFormat timeLabelFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Binds the views, shows the week holding today and starts the settings request and today's
	 * temperature request; the calendar fields read here were already set by the constructor.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_measuing_body_temperature);

		int deviceModel = 0;
		// Login type 0 finds the selected device's model by matching its id in the shared device
		// list, and an entry that throws JSONException is skipped. Other login types read the
		// stored model directly.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject device = Application.getDeviceList()
							.getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == device
							.getInt("id")) {
						deviceModel = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		}

		temperatureEntries = new ArrayList<TemperaturePoint>();

		this.findViewById(R.id.btn_left).setOnClickListener(this);
		// The right button opens the Measure screen; the left one goes through onClick and
		// finishes this activity.
		this.findViewById(R.id.btn_right)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(MeasuingBodyTemperature.this,
								Measure.class);
						MeasuingBodyTemperature.this.startActivity(intent);
					}
				});

		temperatureChart = (LineChart) findViewById(R.id.lc_chart);

		monthLabel = ((TextView) this.findViewById(R.id.tv_month));
		dateLabel = (TextView) this.findViewById(R.id.tv_date);
		// A fling whose start and end x differ by more than 80 pixels changes the week: a finger
		// moving left shows the next week, moving right the previous one. Shorter flings return
		// false as unhandled.
		gestureDetector = new GestureDetector(
				new GestureDetector.OnGestureListener() {
					public boolean onDown(MotionEvent e) {
						return false;
					}

					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						if (e1.getX() - e2.getX() > 80) {
							showNextWeek(currentPage);
							return true;
						} else if (e1.getX() - e2.getX() < -80) {
							showPreviousWeek(currentPage);
							return true;
						}
						return false;
					}

					public void onLongPress(MotionEvent e) {
					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					public void onShowPress(MotionEvent e) {
					}

					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}
				});

		findViewById(R.id.iv_before).setOnClickListener(this);

		findViewById(R.id.iv_next).setOnClickListener(this);

		flipper = (ViewFlipper) findViewById(R.id.flipper1);

		// The last argument tells the adapter whether the shown row is the month's first week.
		calendarAdapter = new CalendarAdapter(this, getResources(),
				displayYear, displayMonth, selectedWeek, weekCount,
				selectedPosition, selectedWeek == 1);

		setupGrid();

		dayLabels = calendarAdapter.getDayLabels();

		gridView.setAdapter(calendarAdapter);
		// The adapter's cell for today becomes the selection, so the first header and request use
		// today.
		selectedPosition = calendarAdapter.getTodayPosition();
		gridView.setSelection(selectedPosition);

		// The flipper holds this single grid at index 0 until the first week change.
		flipper.addView(gridView, 0);

		updateHeader();

		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		// Both replies come back through onResult, told apart by request codes 100 and 0. Today's
		// date is sent zero-padded here, while taps and swipes send month and day unpadded.
		requestDeviceSetInfo();
		requestTemperature(sdf.format(date));

		setupChart();
		temperatureChart.setNoDataText(getResources()
				.getString(R.string.no_data));

	}

	/**
	 * Turns on touch, drag, pinch and scale gestures and hides the grid background and borders;
	 * axes and data are set up later in renderChart.
	 */
	private void setupChart() {
		temperatureChart.setDrawGridBackground(true);
		temperatureChart.setTouchEnabled(true);
		temperatureChart.setScaleEnabled(true);
		temperatureChart.setDragEnabled(true);
		temperatureChart.setPinchZoom(true);

		temperatureChart.setDrawGridBackground(false);
		temperatureChart.setDrawBorders(false);
	}

	/**
	 * Draws one day's points as a single green line, with each value printed above its point.
	 * Points sit at x = 1..n and the x axis runs from 0 to n+1, so a blank slot is kept at each
	 * end; for 3 readings the axis spans 0 to 4 and only x = 1, 2 and 3 get time labels.
	 */
	private void renderChart(List<TemperaturePoint> pointList,
			final List<String> xAxisList) {

		List<Entry> values = new ArrayList<Entry>();
		for (int i = 0; i < pointList.size(); i++) {
			values.add(new Entry(pointList.get(i).getX(), pointList.get(i)
					.getY()));
		}
		// When every reading lacked a temperature the list is empty; a lone point at (-1, -1)
		// keeps the data set non-empty and lies below both axis minimums of 0 set below.
		if (pointList.size() == 0) {
			values.add(new Entry((float) -1.0, (float) -1.0));
		}

		LineDataSet dataSet = new LineDataSet(values, "");
		dataSet.setColor(Color.parseColor("#4DBA70"));
		dataSet.setLineWidth(2f);

		dataSet.setDrawCircles(true);
		dataSet.setMode(LineDataSet.Mode.LINEAR);

		LineData data = new LineData(dataSet);
		data.setDrawValues(true);
		data.setValueTextSize(12f);
		data.setValueFormatter(new IValueFormatter() {
			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex,
					ViewPortHandler viewPortHandler) {
				 // Prints the raw float, so 36.5 shows as 36.5 and 37 as 37.0.
				 return value + "";
			}
		});

		XAxis xAxis = temperatureChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setGranularity(1f);
		xAxis.setLabelCount(xAxisList.size() + 1, false);
		xAxis.setAxisMaximum(xAxisList.size() + 1);
		xAxis.setAxisMinimum(0);
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setLabelRotationAngle(0f);

		xAxis.setValueFormatter(new IAxisValueFormatter() {
			private String[] labels=xAxisList.toArray(new String[xAxisList.size()]);

			@Override
			public String getFormattedValue(float value, AxisBase axis) {
				// Maps whole x values 1..n to labels[value - 1]; any other value, including 0, n+1
				// and fractions, gets an empty label. For value 2 it returns the second kept
				// reading's time.
				for (int i = 1; i < labels.length + 1; i++) {
					if (i == value) {
						return labels[i - 1];
					}
				}
				return "";
			}

			@Override
			public int getDecimalDigits() {
				return 0;
			}
		});

		YAxis leftAxis = temperatureChart.getAxisLeft();
		YAxis rightAxis = temperatureChart.getAxisRight();
		rightAxis.setEnabled(false);

		leftAxis.setLabelCount(6, false);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.setTextSize(10f);
		// The y range is fixed at 0 to 50 degrees whatever the readings are.
		leftAxis.setAxisMinimum(0);
		leftAxis.setAxisMaximum(50);

		leftAxis.setValueFormatter(new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, AxisBase axis) {
				// Only exact multiples of 10 from 10 to 50 are labelled, with a degree sign; 0 and
				// every other value get an empty string.
				if (value == 0f) {
					return "";
				} else if (value == 10f) {
					return "10°";
				} else if (value == 20f) {
					return "20°";
				} else if (value == 30f) {
					return "30°";
				} else if (value == 40f) {
					return "40°";
				} else if (value == 50f) {
					return "50°";
				} else{
					return "";
				}
			}

			@Override
			public int getDecimalDigits() {
				return 0;
			}
		});

		Legend legend = temperatureChart.getLegend();
		legend.setEnabled(false);
		Description description = new Description();
		description.setEnabled(false);
		temperatureChart.setDescription(description);

		temperatureChart.setData(data);


		temperatureChart.invalidate();

		temperatureChart.animateX(500);
		// With 10 or more readings the chart shows 10 x units at a time and the rest is reached by
		// dragging.
		if (xAxisList.size() >= 10) {
			temperatureChart.setVisibleXRangeMaximum(10);
			temperatureChart.setVisibleXRange(10,
					10);
		}
	}

	/**
	 * Rows needed for any month: leading blanks plus days, divided by 7 and rounded up, with a
	 * first weekday of 7 counted as no blanks. Example: 30 days with 6 blanks is 36 cells, so 6
	 * rows. Overwrites weekRows as a side effect.
	 */
	public int calcWeekCount(int year, int month) {
		int leadingBlanks = this.calendarHelper
				.getFirstWeekday(year, month);
		if (leadingBlanks == 7) {
			leadingBlanks = 0;
		}
		int days = this.calendarHelper.getDaysInMonth(
				this.calendarHelper.isLeapYear(year), month);
		int cellCount = leadingBlanks + days;
		if (cellCount % 7 == 0) {
			this.weekRows = cellCount / 7;
		} else {
			this.weekRows = cellCount / 7 + 1;
		}
		return this.weekRows;
	}

	public int getFirstWeekday(int year, int month) {
		return this.calendarHelper
				.getFirstWeekday(year, month);
	}

	/**
	 * Weekday of the month's final day; adjustWeekPage compares it with 6 to tell whether the last
	 * row ends exactly at the month end or carries on into the next month.
	 */
	public int getLastWeekday(int year, int month) {
		return this.calendarHelper
				.getWeekday(
						year,
						month,
						this.calendarHelper.getDaysInMonth(
								this.calendarHelper.isLeapYear(year), month));
	}

	/**
	 * Fills leapYear, daysInMonth and firstWeekday for one month; computeWeekRows reads these, so
	 * it must run after this.
	 */
	public void loadMonth(int year, int month) {
		this.leapYear = this.calendarHelper.isLeapYear(year);
		this.daysInMonth = this.calendarHelper.getDaysInMonth(
				this.leapYear, month);
		this.firstWeekday = this.calendarHelper
				.getFirstWeekday(year, month);
	}

	/**
	 * Number of grid rows for the loaded month: ceil((daysInMonth + leading blanks) / 7). Example:
	 * 31 days with firstWeekday 5 gives 36, so 6 rows; 28 days with firstWeekday 0 gives 4 rows.
	 * Also stores the result in weekRows.
	 */
	public int computeWeekRows() {
		if (firstWeekday != 7) {
			if ((this.daysInMonth + this.firstWeekday) % 7 == 0) {
				this.weekRows = (this.daysInMonth + this.firstWeekday) / 7;
			} else {
				this.weekRows = (this.daysInMonth + this.firstWeekday) / 7 + 1;
			}
		} else {
			if (this.daysInMonth % 7 == 0) {
				this.weekRows = (this.daysInMonth) / 7;
			} else {
				this.weekRows = (this.daysInMonth) / 7 + 1;
			}
		}

		return this.weekRows;
	}

	/**
	 * Builds a fresh 7-column GridView on each call; callers attach an adapter and add it to the
	 * flipper. Touches on the grid go to the shared gestureDetector, so swipes over the days
	 * change the week.
	 */
	private void setupGrid() {
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.gridView = new GridView(this);
		this.gridView.setNumColumns(7);
		this.gridView.setGravity(Gravity.CENTER_VERTICAL);
		this.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		this.gridView.setVerticalSpacing(1);
		this.gridView.setHorizontalSpacing(1);
		this.gridView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Log.i(TAG, "day:" + dayLabels[position]);
				// A tap selects that cell, redraws the highlight and loads that day's readings.
				// The label shows month and day zero-padded, while the request date is sent
				// unpadded, for example year/3/5 rather than year/03/05.
				selectedPosition = position;
				calendarAdapter.setSelectedPosition(position);
				calendarAdapter.notifyDataSetChanged();
				viewMode = "DAY";
				dateLabel.setText(""
						+ calendarAdapter.getYearAt(selectedPosition) + "/"
						+ twoDigits(calendarAdapter.getMonthAt(selectedPosition))
						+ "/"
						+ twoDigits(Integer.valueOf(
						dayLabels[selectedPosition])));
				String date = calendarAdapter.getYearAt(selectedPosition)
						+ "/"
						+ calendarAdapter.getMonthAt(selectedPosition) + "/"
						+ dayLabels[selectedPosition];
				requestTemperature(date);
			}
		});
		this.gridView.setLayoutParams(rootParams);
	}

	/**
	 * Keeps selectedWeek a valid row of displayMonth after it moves by one, rolling into the next
	 * or previous month and across years (December steps to January of the next year, and January
	 * back to December). Going forward, a last row that does not end on weekday 6 also holds the
	 * next month's first days, so it is shown as the next month's week 1 instead. Example: a 5-row
	 * month whose last day is weekday 3 goes from week 4 straight to the next month's week 1.
	 */
	public void adjustWeekPage() {
		if (selectedWeek > weekCount) {
			if (displayMonth + 1 <= 12) {
				displayMonth++;
			} else {
				displayMonth = 1;
				displayYear++;
			}
			this.selectedWeek = 1;
			// weekCount is recomputed for the new month so that the next call compares against the
			// right row count.
			this.weekCount = calcWeekCount(displayYear, displayMonth);

		}
		else if (selectedWeek == weekCount) {
			if (getLastWeekday(displayYear, displayMonth) != 6) {
				if (displayMonth + 1 <= 12) {
					displayMonth++;
				} else {
					displayMonth = 1;
					displayYear++;
				}
				this.selectedWeek = 1;
				this.weekCount = calcWeekCount(displayYear, displayMonth);

			}
		}
		else if (selectedWeek < 1) {
			if (displayMonth - 1 >= 1) {
				displayMonth--;
			} else {
				displayMonth = 12;
				displayYear--;
			}
			this.weekCount = calcWeekCount(displayYear, displayMonth);
			// Steps back to weekCount - 1, not weekCount, to match the rule above that hands a
			// shared last row to the next month; a last row ending on weekday 6 is not shared.
			this.selectedWeek = getLastWeekday(displayYear, displayMonth) == 6 ? weekCount : weekCount - 1;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		activeFlag = 0;
	}

	/**
	 * The date label shows the selected cell's date. The month label uses cell 3, the fourth cell,
	 * so a seven-day row split across two months takes the month that owns at least four of its
	 * days.
	 */
	private void updateHeader() {
		viewMode = "WEEK";
		dateLabel.setText(""
				+ calendarAdapter.getYearAt(selectedPosition)
				+ "/"
				+ twoDigits(calendarAdapter.getMonthAt(selectedPosition))
				+ "/"
				+ twoDigits(Integer
				.valueOf(dayLabels[selectedPosition])));

		monthLabel.setText(""
				+ calendarAdapter.getYearAt(3)
				+ "/"
				+ twoDigits(calendarAdapter.getMonthAt(3)));
	}

	/**
	 * Zero-pads to two digits: 5 becomes 05, and 12 stays 12.
	 */
	private String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/**
	 * Builds the next week's grid and swaps it in with a left slide. currentPage is 0, so the new
	 * grid goes to index 1, showNext moves to it, and removing index 0 leaves it as the only
	 * child, at index 0 again. selectedPosition is kept, so the day in the same column is then
	 * requested.
	 */
	private void showNextWeek(int tempPage) {
		setupGrid();
		selectedWeek++;
		// Must run before the adapter is built, since it may change displayMonth, displayYear and
		// weekCount, which the adapter reads.
		adjustWeekPage();
		calendarAdapter = new CalendarAdapter(this, getResources(),
				displayYear, displayMonth, selectedWeek, weekCount,
				selectedPosition, selectedWeek == 1);
		dayLabels = calendarAdapter.getDayLabels();
		gridView.setAdapter(calendarAdapter);
		flipper.addView(gridView, tempPage + 1);
		calendarAdapter.setSelectedPosition(selectedPosition);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_left_out));
		flipper.showNext();
		flipper.removeViewAt(0);
		updateHeader();

		requestTemperature(calendarAdapter.getYearAt(selectedPosition) + "/"
				+ calendarAdapter.getMonthAt(selectedPosition) + "/"
				+ dayLabels[selectedPosition]);
	}

	/**
	 * Mirror of showNextWeek with a right slide: with two children and index 0 shown, showPrevious
	 * wraps around to index 1, the new grid, before the old one is removed.
	 */
	private void showPreviousWeek(int tempPage) {
		setupGrid();
		selectedWeek--;
		adjustWeekPage();
		calendarAdapter = new CalendarAdapter(this, getResources(),
				displayYear, displayMonth, selectedWeek, weekCount,
				selectedPosition, selectedWeek == 1);
		dayLabels = calendarAdapter.getDayLabels();
		gridView.setAdapter(calendarAdapter);
		flipper.addView(gridView, tempPage + 1);
		calendarAdapter.setSelectedPosition(selectedPosition);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_right_out));
		flipper.showPrevious();
		flipper.removeViewAt(0);
		updateHeader();

		requestTemperature(calendarAdapter.getYearAt(selectedPosition) + "/"
				+ calendarAdapter.getMonthAt(selectedPosition) + "/"
				+ dayLabels[selectedPosition]);
	}

	/**
	 * Asks GetTemperature for the selected device's readings from 00:00:00 to 23:59:59 of the
	 * given day in the stored time zone; the reply comes back to onResult as request code 0.
	 */
	private void requestTemperature(String date) {
		WebServiceRequest wr = new WebServiceRequest(this,
				0, true, "GetTemperature");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", AppConfig.getInstance(this)
				.getSelectedDevice());
		parameters.put("StartTime", date + " 00:00:00");
		parameters.put("EndTime", date + " 23:59:59");
		parameters.put("TimeZones", AppConfig.getInstance(this)
				.getTimeZone());
		wr.addResultListener(this);
		wr.executeOnUi(parameters);
	}

	/**
	 * Asks GetDeviceSetInfo with request code 100 and a loading message, and onResult keeps its
	 * hrtstart value. It is called again after a command succeeds so that the value is refreshed.
	 */
	private void requestDeviceSetInfo() {
		WebServiceRequest wr = new WebServiceRequest(this,
				100,
				(String) getResources().getText(R.string.loading),
				"GetDeviceSetInfo");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", AppConfig.getInstance(this)
				.getSelectedDevice());
		wr.addResultListener(this);
		wr.executeOnUi(parameters);
	}

	/**
	 * Each request in this class registers this method as its listener, and requestCode tells the
	 * replies apart. A JSONException from the code-0 parse is logged and that reply is dropped.
	 */
	@Override
	public void onResult(String callingMethod, int requestCode, String result) {
		try {
			if (requestCode == 0) {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");

				// State 0 holds readings in arr; state 2002 clears the chart the same way an empty
				// list does; any other state leaves the chart as it was.
				if (state == 0) {
					JSONArray dataArray = jsonObject.getJSONArray("arr");

					int dataSize = dataArray.length();

					if (dataSize == 0) {

						temperatureChart.clear();
						temperatureChart.setNoDataText((getResources()
								.getString(R.string.no_data)));

					} else {
						temperatureEntries.clear();

						List<String> xAxisList = new ArrayList<String>();
						// x counts only kept readings, so points stay at 1, 2, 3 without gaps and
						// xAxisList stays aligned with them. Readings A, B without temp and C give
						// x = 1 and 2, labelled with A's and C's times.
						float count = 1.0f;
						for (int i = 0; i < dataSize; i++) {
							JSONObject object = dataArray.getJSONObject(i);
							String timeLabel = "";
							String originalTemp = "";
							if (!object.has("time")
									|| TextUtils.isEmpty(object
									.getString("time"))) {
								// A reading with no time still becomes a point, with a blank axis
								// label.
								timeLabel = "";
							} else {
								timeLabel = object.getString("time");
							}
							if (!object.has("temp")
									|| TextUtils.isEmpty(object
									.getString("temp"))) {
								// a reading without a value has no point to draw
								continue;
							} else {
								originalTemp = object.getString("temp");
							}
							xAxisList.add(timeLabel);
							TemperaturePoint temperature = new TemperaturePoint();
							temperature.setX(count++);
							temperature.setY(Float.parseFloat(originalTemp));
							temperatureEntries.add(temperature);
						}

						renderChart(temperatureEntries, xAxisList);
					}

				} else if (state == 2002) {
					temperatureChart.clear();
					temperatureChart.setNoDataText((getResources()
							.getString(R.string.no_data)));
				}
			} else if (requestCode == 1) {
				// Each code from -1 to -5 names a failure shown as a toast; any other text is
				// taken as the new command's id.
				if (result.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist,
							Toast.LENGTH_LONG).show();
				} else if (result.equals("-2")) {
					Toast.makeText(this, R.string.device_offline,
							Toast.LENGTH_LONG).show();
				} else if (result.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed,
							Toast.LENGTH_LONG).show();
				} else if (result.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid,
							Toast.LENGTH_LONG).show();
				} else if (result.equals("-5")) {
					Toast.makeText(this, R.string.commandsave,
							Toast.LENGTH_LONG).show();
				} else {
					// The wait dialog goes up, any earlier timer is cancelled, and a fresh 50
					// second timeout is armed before polling starts.
					showDialogHandler.sendEmptyMessage(0);

					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					timeoutTimer = new Timer();
					// Toast.makeText needs a Looper on the calling thread, and this runs on the
					// Timer's own thread, so the toast is shown from the main thread. The dialog
					// itself is dismissed through dismissDialogHandler on the UI thread.
					timeoutTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									if (progressDialog != null) {
										Toast.makeText(
												MeasuingBodyTemperature.this,
												R.string.commandsendtimeout,
												Toast.LENGTH_LONG).show();
										dismissDialogHandler.sendEmptyMessage(0);
									}
								}
							});
							timeoutTimer = null;
						}
					}, 50000);
					// Counts this first poll as 1; request code 2 then allows three polls in all.
					retryCount = 1;
					commandId = Integer.parseInt(result);
					requestResponseHandler.sendEmptyMessage(0);

				}
			} else if (requestCode == 2) {
				try {
					JSONObject jsonObject = new JSONObject(result);

					int state = jsonObject.getInt("state");
					if (state == 0) {
						// isResponse 0 means the device has not answered yet. With retryCount
						// starting at 1, polls run at counts 1, 2 and 3 with 5 second pauses
						// between them, and a third empty answer reports a timeout through
						// resultHandler.
						int isResponse = jsonObject.getInt("isResponse");
						if (isResponse == 0) {
							if (retryCount < 3) {
								try {
									// Blocks whichever thread delivers this reply for the full 5
									// seconds.
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								retryCount++;
								requestResponseHandler.sendEmptyMessage(0);
							} else {
								resultHandler.sendEmptyMessage(0);
							}
						} else {
							resultHandler.sendEmptyMessage(1);
						}
					} else if (state == 2002) {
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						dismissDialogHandler.sendEmptyMessage(0);

						Toast.makeText(this,
								R.string.no_result, Toast.LENGTH_LONG).show();
					} else {
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}

						dismissDialogHandler.sendEmptyMessage(0);

						Toast.makeText(
								this,
								R.string.getdataerror,
								Toast.LENGTH_LONG)
								.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (requestCode == 100) {
				try {
					JSONObject jsonObject = new JSONObject(result);

					int state = jsonObject.getInt("state");

					if (state == 0) {
						if (jsonObject.has("hrtstart")
								&& !TextUtils.isEmpty(jsonObject
								.getString("hrtstart"))) {
							hrtStart = Integer.parseInt(jsonObject
									.getString("hrtstart"));
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Handlers made with the no-argument constructor post to the looper of the thread that creates
	 * the activity, so work sent from polling or timer code runs there. This one builds a new
	 * non-cancelable spinner dialog each time, and progressDialog then stays non-null until
	 * dismissDialogHandler runs.
	 */
	private Handler showDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				progressDialog = new ProgressDialog(
						MeasuingBodyTemperature.this);
				progressDialog.setMessage(getResources().getString(
						R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dismisses and clears progressDialog; a second message finds it null and does nothing.
	 */
	private Handler dismissDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sends one GetResponse poll for commandId with request code 2 in the background; onResult
	 * then either sends another message here or ends the wait.
	 */
	private Handler requestResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				WebServiceRequest wr = new WebServiceRequest(
						MeasuingBodyTemperature.this,
						2, false,
						"GetResponse");
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("CommandID", commandId);
				parameters.put("TimeZones", AppConfig.getInstance(
						MeasuingBodyTemperature.this).getTimeZone());
				wr.addResultListener(MeasuingBodyTemperature.this);
				wr.executeInBackground(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * what 1 means the device answered: a success toast, the timer cancelled, then device settings
	 * requested again. Any other value means the poll limit was reached and shows a timeout toast.
	 * The dialog is dismissed in both cases.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				dismissDialogHandler.sendEmptyMessage(0);
				if (msg.what == 1) {

					Toast.makeText(MeasuingBodyTemperature.this,
							R.string.commandsendsuccess, Toast.LENGTH_LONG)
							.show();

					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}

					requestDeviceSetInfo();

				} else {
					Toast.makeText(MeasuingBodyTemperature.this,
							R.string.commandsendtimeout, Toast.LENGTH_LONG)
							.show();
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Touches that no view handles also reach the gesture detector, so swipes outside the grid
	 * change the week too.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * The left button closes the screen, and the two arrows act the same as swipes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left:
				finish();
				break;
			case R.id.iv_before:
				showPreviousWeek(currentPage);
				break;
			case R.id.iv_next:
				showNextWeek(currentPage);
				break;
		}
	}
}
