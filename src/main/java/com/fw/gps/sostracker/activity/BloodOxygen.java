/*
 * Shows a selected device's blood oxygen readings for one day as a line chart under a one-week
 * calendar strip. The constructor works out today's month and week row, and onCreate builds the
 * first week grid inside a ViewFlipper, then requests the device settings and today's readings.
 * Swipes or the arrow buttons step currentWeekIndex and normalizeWeekIndex rolls baseMonth and
 * baseYear. A new CalendarAdapter and grid then replace the old ones and the same weekday column's
 * date is fetched; tapping a day fetches that day. Server answers come back through onResult,
 * which dispatches on requestCode to draw the chart, poll a command's response or read settings.
 */
package com.fw.gps.sostracker.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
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

public class BloodOxygen extends FragmentActivity implements View.OnClickListener, WebServiceRequest.ResultListener {
	private static String TAG = "ZzL";
	private LineChart lineChart;
	/**
	 * Holds the points of the last non-empty readings answer; onResult clears and refills it
	 * before drawing.
	 */
	private List<TemperaturePoint> dataList;
	/**
	 * Non-null only while the command-wait dialog is up; the 50-second timeout task treats a
	 * non-null value as a command still waiting.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Each new command cancels the earlier timer before scheduling its own, so one timeout at most
	 * is pending; the task clears this field when it fires.
	 */
	Timer timeoutTimer;
	/**
	 * Number of GetResponse polls sent for commandId; set to 1 with the first poll, and polling
	 * stops once it reaches 3.
	 */
	private int retryCount;
	/**
	 * Id parsed from a requestCode 1 result and sent with every GetResponse poll.
	 */
	private int commandId;
	/**
	 * Filled from the hrtstart value of a device settings answer.
	 */
	private int heartRateStart;
	String pendingDate = null;
	private static int pauseFlag;
	private String queryType;
	private static int tempYear;
	private static int tempMonth;
    private ViewFlipper viewFlipper = null;
	/**
	 * The grid currently shown in the flipper; each week change builds a replacement through
	 * initGridView.
	 */
	private GridView gridView = null;
	/**
	 * Adapter for the shown week, replaced on each week change; its getYearAt, getMonthAt and
	 * getDayLabels feed the headers and the date requests.
	 */
	private CalendarAdapter calendarAdapter;
	/**
	 * Today's date, fixed by the constructor; the base* fields are the ones that move when weeks
	 * change.
	 */
	private int currentYear = 0;
	private int currentMonth = 0;
	private int currentDay = 0;
	private int currentWeek = 0;// 今天所在的周
	private int todayMonthRows = 0;// 当月的日历行数
	private String todayString = "";
	private int daysInMonth=0;// 当前月的天数
	private int firstWeekday=0;// 当前月的第一天星期
	private int weekRows=0;// 当前月的日历行数
	private CalendarHelper calendarHelper = null;
	private boolean isLeapYear=false;// 是否是闰年
	/**
	 * A column index from 0 to 6, passed into each new week's adapter so the same weekday stays
	 * selected.
	 */
	private int selectedPosition = 0;// 当选择日期时，记录选择的日期位置
	/**
	 * Day-of-month text for the seven cells of the shown week; Integer.valueOf parses it for
	 * headers, so readers must use the labels of the adapter now on screen.
	 */
	private String[] weekDayLabels = new String[7];
	private TextView monthText,dateText;
	/**
	 * Never reassigned here, so new week grids are added at index 1 of the flipper.
	 */
	private int currentPage = 0;
	
	SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
	SimpleDateFormat hourMinuteFormatAlt = new SimpleDateFormat("HH:mm");

	/**
	 * Works out which row of this month's calendar holds today; firstWeekday 0 (never 7) means
	 * a Sunday start with no leading blanks. Example: a month starting on weekday 3 puts days 1
	 * to 4 in row 1; day 12 leaves 8 days after those, 8 % 7 != 0, so row 8 / 7 + 2 = 3, while day
	 * 11 leaves 7 and gives row 7 / 7 + 1 = 2.
	 */
	public BloodOxygen() {
		// 取得当前的时间
		Date today = new Date();
		// No zero padding, so splitting on '-' yields three plain numbers that Integer.parseInt
		// reads directly.
		SimpleDateFormat todaySDF = new SimpleDateFormat("yyyy-M-d");
		todayString = todaySDF.format(today);
		currentYear = Integer.parseInt(todayString.split("-")[0]);
		currentMonth = Integer.parseInt(todayString.split("-")[1]);
		currentDay = Integer.parseInt(todayString.split("-")[2]);
		// The base* fields start at today's month and are moved by week navigation, while the
		// current* fields keep today.
		baseYear = currentYear;
		baseMonth = currentMonth;
		initialDay = currentDay;
		calendarHelper = new CalendarHelper();
		// Must run before countCurrentWeekRows, which reads the daysInMonth and firstWeekday this
		// fills.
		initMonth(currentYear, currentMonth);
		todayMonthRows = countCurrentWeekRows();
		// monthWeekRows follows baseMonth, which can later differ from today's month.
		monthWeekRows = todayMonthRows;
		if (firstWeekday == 7) {
			currentWeek = (currentDay - 1) / 7 + 1;
		} else {
			if (currentDay <= 7 - firstWeekday) {
				currentWeek = 1;
			} else {
				int leftDays = currentDay - (7 - firstWeekday);
				if (leftDays % 7 == 0) {
					currentWeek = leftDays / 7 + 1;
				} else {
					currentWeek = leftDays / 7 + 2;
				}
			}
		}
		currentWeekIndex = currentWeek;
		// If today sits in the month's last row and the month does not end on weekday 6, this
		// already moves the strip to week 1 of the next month.
		normalizeWeekIndex();
	}

	private int baseYear;
	private int baseMonth;
	private int initialDay;
	private int monthWeekRows;// 当月总周数
	private int currentWeekIndex;// 当前周索引

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts window features before setContentView, so the title is removed
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_blood_oxygen);

		int curDeviceModel = 0;
		// Login type 0 finds the model by matching the selected device id in the cached device
		// list, and a JSON error on one entry is printed while the scan goes on; other login types
		// read the stored model.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); ++i) {
				try {
					JSONObject device = Application.getDeviceList().getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id")) {
						curDeviceModel = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			curDeviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		}

		// Created before any request goes out, since onResult fills it.
		dataList = new ArrayList<TemperaturePoint>();
		findViewById(R.id.btn_left).setOnClickListener(this);
		lineChart = (LineChart) findViewById(R.id.lc_chart); // 获取图表控件
		monthText = (TextView)findViewById(R.id.tv_month);
		dateText = (TextView)findViewById(R.id.tv_date);
		// 左右滑动切换周
		gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			@Override
			public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
				// Start x minus end x above 80 px means the finger moved left, which shows the
				// next week; below -80 it moved right, which shows the previous week.
				if (motionEvent1.getX() - motionEvent2.getX() > 80) {
					showNextWeek(currentPage);
					return true;
				}

				if (motionEvent1.getX() - motionEvent2.getX() < -80) {
					showPreviousWeek(currentPage);
					return true;
				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

		});

		findViewById(R.id.iv_before).setOnClickListener(this);
		findViewById(R.id.iv_next).setOnClickListener(this);

		viewFlipper = (ViewFlipper) findViewById(R.id.flipper1);
		// The last argument tells the adapter whether the shown week is row 1 of baseMonth.
		calendarAdapter = new CalendarAdapter(this, getResources(), baseYear, baseMonth, currentWeekIndex, monthWeekRows, selectedPosition, currentWeekIndex == 1);
		// Creates the gridView that the next lines fill; gestureDetector is already assigned for
		// the grid's touch listener to use.
		initGridView();
		// 获取本周每格对应的日期
		weekDayLabels = calendarAdapter.getDayLabels();

		// 给gridview 添加数据源
		gridView.setAdapter(calendarAdapter);
		// Replaces the initial 0 with today's cell, so the header and the first request point at
		// today.
		selectedPosition = calendarAdapter.getTodayPosition();// 通过calendarAdapter获取默认日
		gridView.setSelection(selectedPosition);// 刷新时选定当天

		// The flipper holds just this grid; week changes add the new grid at index 1 and remove
		// index 0.
		viewFlipper.addView(gridView, 0);

		// Reads selectedPosition and weekDayLabels, so it must follow the assignments above.
		updateHeaderText();

		// 默认获取当天血氧
		Date date = new Date();
		// Zero-padded here, while taps and week changes send unpadded parts; both forms end up in
		// requestBloodOxygen.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		// Answers come back through onResult with requestCode 100 and then 0.
		requestDeviceSettings();
		requestBloodOxygen(sdf.format(date));
		
		setupChart();
		
		lineChart.setNoDataText(getResources().getString(R.string.no_data));
	}

	/**
	 * Drag stays on and scaling off, so a day with many readings scrolls sideways inside the
	 * ten-unit window that populateChart sets.
	 */
	private void setupChart() {
		lineChart.setTouchEnabled(true); //启用或禁用图表的触摸交互
		lineChart.setScaleEnabled(false); //启用或禁用缩放
		lineChart.setDragEnabled(true); //启用或禁用拖动手势
		lineChart.setPinchZoom(false); //手势捏
		lineChart.setDrawGridBackground(false); //在图表绘制垂直和水平的网格背景
		lineChart.setDrawBorders(false); //启用或禁用图表边界绘画。
	}

	 //数据源
		  private void populateChart(final List<TemperaturePoint> points, final List<String> labels) {
			 
			  //存放数据源的集合
		        List<Entry> yVals = new ArrayList<Entry>();
		        // Each point keeps the 1-based x given by onResult, so point k sits where the axis
		        // formatter shows labels.get(k - 1).
		        for (int i = 0; i < points.size(); i++) {
					yVals.add(new Entry(points.get(i).getX(), points.get(i).getY()));
				}
		        // An empty list still gets one entry at (-1, -1), left of the x range and below
		        // the y minimum, so a data set exists but nothing shows. Example: two records with
		        // no xueyang give no points, no labels and an x axis from 0 to 1.
		        if (points.size() == 0) {
		        	yVals.add(new Entry(-1.0f, -1.0f));
				}
		        //直线数据集合对象
		        LineDataSet lineSet = new LineDataSet(yVals,"");
		        //设置线的颜色
		        lineSet.setColor(Color.parseColor("#4DBA70"));
		        lineSet.setLineWidth(2f);
		        lineSet.setDrawCircles(true);
		        //设置折线模式
		        lineSet.setMode(LineDataSet.Mode.LINEAR);
		        //折线数据对象
		        LineData lineData = new LineData(lineSet);
		        lineData.setDrawValues(true);
		        //线条数值集合的大小
		        lineData.setValueTextSize(12f);
		        //设置线条数值集合在上面显示的格式
		        
		        lineData.setValueFormatter(new IValueFormatter() {
		            @Override
		            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
		            	// Prints the raw float, so a reading of 97 shows as 97.0.
		            	return value+"";
		            }
		        });
		         
		        //x轴
		        XAxis xAxis = lineChart.getXAxis();
		        //设置其位置在底部
		        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		        // A step of 1 keeps labels on whole x values, matching the point indexes.
		        xAxis.setGranularity(1f);
		        //设置x轴标签个数
		       xAxis.setLabelCount(labels.size() + 1, false);
		       xAxis.setAxisMaximum(labels.size() + 1);
		       xAxis.setAxisMinimum(0f);
		       xAxis.setAvoidFirstLastClipping(true);
		       xAxis.setLabelRotationAngle(0f);
		        // x轴第i个标签显示第i条记录的时间
		        xAxis.setValueFormatter(new IAxisValueFormatter() {

		            @Override
		            public String getFormattedValue(float value, AxisBase axis) {
		            	// Maps whole x values 1 to n to their time labels, and 0, n + 1 or any
		            	// fractional value get an empty string. Example: value 2.0 returns
		            	// labels.get(1).
		            	for (int i = 1; i < labels.size() + 1; i++) {
		            		if (i == value) {
		            			return labels.get(i - 1);
							}
						}
		            	return "";
		            }

					@Override
					public int getDecimalDigits() {
						return 0;
					}
		        });
		        //左侧y轴
		        YAxis axisLeft = lineChart.getAxisLeft();
		        //右侧y轴
		        YAxis axisRight = lineChart.getAxisRight();
		        //设置y轴坐标个数
		        axisLeft.setLabelCount(5, false);
		        //设置轴线显示位置
		        axisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		        //设置y轴坐标字体大小
		        axisLeft.setTextSize(10f);
		        // Fixed 0 to 100 scale in steps of 25; the formatter below names only those five
		        // exact values and returns empty text for any other.
		        axisLeft.setGranularity(25f);
		        axisLeft.setAxisMinimum(0f);
		        axisLeft.setAxisMaximum(100f);
		        axisRight.setEnabled(false);
		      axisLeft.setValueFormatter(new IAxisValueFormatter() {

		            @Override
		            public String getFormattedValue(float value, AxisBase axis) {
		                if (value == 0) {
		                	return "0";
		                } else if(value == 25.0f){
		                	return "25";
		                } else if(value == 50.0f){
		                	return "50";
		                } else if(value == 75.0f){
		                	return "75";
		                } else if(value == 100.0f){
		                	return "100";
		                }
		                return "";
		            }

					@Override
					public int getDecimalDigits() {
						return 0;
					}
		        });
		 
		        //隐藏图例
		        lineChart.getLegend().setEnabled(false);
		        //关闭描述对象
		        Description description = new Description();
		        description.setEnabled(false);
		        lineChart.setDescription(description);
		        //设置x轴和y轴数据(LineData类)
		        lineChart.setData(lineData);
		        lineChart.invalidate();
		        //500毫秒动画
		        lineChart.animateX(500);
		        
		        // From ten labels on, only ten x units show at once and dragging reaches the rest;
		        // 25 labels give an axis 26 units wide.
		        if (labels.size() >= 10) {
		        	lineChart.setVisibleXRangeMaximum(10f);
		        	lineChart.setVisibleXRange(10f, 10f);
				}
	  }

	/**
	 * Row count for any month, also stored in weekRows. Example: 31 days after 5 leading blanks
	 * make 36 cells, 36 % 7 = 1, so 36 / 7 + 1 = 6 rows; 28 days with no blanks make exactly 4.
	 */
	public int countWeekRows(int year,int month ) {
		int firstWeekday=getFirstWeekday(year,month);
		int monthDay = calendarHelper.getDaysInMonth(calendarHelper.isLeapYear(year), month);
		// firstWeekday 即第一周前面的空格数（0 为星期日，不会是 7）
		int cellCount = (firstWeekday == 7 ? 0 : firstWeekday) + monthDay;
		if (cellCount % 7 == 0) {
			weekRows = cellCount / 7;
		} else {
			weekRows = cellCount / 7 + 1;
		}
		return weekRows;
	}
	// 获取输入月第一天是星期几
		public int getFirstWeekday(int year, int month){
			return calendarHelper.getFirstWeekday(year, month);
		}
		// 获取这个月最后一天的星期
		public int getLastWeekday(int year, int month){
			return calendarHelper.getWeekday(year, month,
					calendarHelper.getDaysInMonth(calendarHelper.isLeapYear(year), month));
		}

	/**
	 * Loads the leap-year flag, month length and first weekday into the fields that
	 * countCurrentWeekRows reads.
	 */
	public void initMonth(int year, int month) {
		this.isLeapYear = calendarHelper.isLeapYear(year);
		this.daysInMonth = calendarHelper.getDaysInMonth(this.isLeapYear, month);
		this.firstWeekday = calendarHelper.getFirstWeekday(year, month);
	}

	@SuppressWarnings("deprecation")
	public int countCurrentWeekRows() {
		// firstWeekday 即第一周前面的空格数（0 为星期日，不会是 7）
		int cellCount = (firstWeekday == 7 ? 0 : firstWeekday) + daysInMonth;
		if (cellCount % 7 == 0) {
			weekRows = cellCount / 7;
		} else {
			weekRows = cellCount / 7 + 1;
		}
		return weekRows;
	}
	
	/**
	 * Builds a fresh, unattached GridView on each call; the caller gives it an adapter and adds it
	 * to the flipper.
	 */
	private void initGridView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		gridView = new GridView(this);
		// Seven columns make one row, so a single week fills the grid.
		gridView.setNumColumns(7);
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		// A transparent selector leaves the highlight to the adapter's selected position.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		// Touches on the grid feed the same detector as the activity, so swipes over the strip
		// change week.
		gridView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> gridView, View view,
									int position, long id) {
				Log.i(TAG, "day:" + weekDayLabels[position]);
				// Stored so the next week change keeps this column and the header can read it.
				selectedPosition = position;
				calendarAdapter.setSelectedPosition(position);
				calendarAdapter.notifyDataSetChanged();
				queryType = "DAY";
				// The header pads month and day, so month 3 with label "5" shows as .../03/05,
				// while the request string below sends .../3/5.
				dateText.setText(calendarAdapter.getYearAt(selectedPosition) + "/" + padTwoDigits(calendarAdapter.getMonthAt(selectedPosition)) + "/" + padTwoDigits(Integer.valueOf(weekDayLabels[selectedPosition])));
				String date = calendarAdapter.getYearAt(selectedPosition) + "/" + calendarAdapter.getMonthAt(selectedPosition) + "/" + weekDayLabels[selectedPosition];
				requestBloodOxygen(date);
			}
		});
		
		gridView.setLayoutParams(params);
	}
	
	/**
	 * Keeps currentWeekIndex inside 1..monthWeekRows by rolling baseMonth and baseYear across
	 * month and year ends. A month's last row is shown as week 1 of the next month unless the
	 * month ends on weekday 6; stepping back before row 1 lands on row monthWeekRows - 1 of the
	 * previous month, or on its last row when that ends on weekday 6.
	 */
	public void normalizeWeekIndex() {//normalize规范化
		// 当周总数超过周数后，显示下月的
		if (currentWeekIndex > monthWeekRows) {
			if (baseMonth + 1 <= 12) {
				baseMonth++;
			} else {
				baseMonth = 1;
				baseYear++;
			}
			currentWeekIndex = 1;// 跳到下月第一周
			monthWeekRows = countWeekRows(baseYear, baseMonth);
		} else if (currentWeekIndex == monthWeekRows) {
			// 若当月最后一天为星期6，则停留在本周
			if (getLastWeekday(baseYear, baseMonth) == 6) {
				return;
			}
			// 跳到下月第一周
			if (baseMonth + 1 <= 12) {
				baseMonth++;
			} else {
				baseMonth = 1;
				baseYear++;
			}

			currentWeekIndex = 1;// 跳到下月第一周
			monthWeekRows = countWeekRows(baseYear, baseMonth);
		} else if (currentWeekIndex < 1) {// 显示上月的周
			if (baseMonth - 1 >= 1) {
				baseMonth--;
			} else {
				baseMonth = 12;
				baseYear--;
			}

			monthWeekRows = countWeekRows(baseYear, baseMonth);
			currentWeekIndex = getLastWeekday(baseYear, baseMonth) == 6 ? monthWeekRows : monthWeekRows - 1;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button closes the activity.
		case R.id.btn_left:
			finish( );
			break;
		case R.id.iv_before:
			showPreviousWeek(currentPage);
			break;
		case R.id.iv_next:
			showNextWeek(currentPage);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseFlag = 0;
	}
	
	private GestureDetector gestureDetector = null;
	
	@SuppressWarnings("deprecation")
	private void updateHeaderText() {
		// Marks the view as a week change; a day tap sets DAY instead.
		queryType = "WEEK";
		dateText.setText(calendarAdapter.getYearAt(selectedPosition) + "/" + padTwoDigits(calendarAdapter.getMonthAt(selectedPosition)) + "/" + padTwoDigits(Integer.valueOf(weekDayLabels[selectedPosition])));
		// Column 3 is the week's middle cell, so a week crossing two months is labelled with the
		// month that holds that middle day.
		monthText.setText(calendarAdapter.getYearAt(3) + "/" + padTwoDigits(calendarAdapter.getMonthAt(3)));
	}
	
	/**
	 * Two-digit form for the headers: 7 gives 07 and 12 stays 12.
	 */
	private String padTwoDigits(int val) {
        if (val < 10) {
            return "0" + val;
        } else {
            return String.valueOf(val);
        }
    }

	private void showNextWeek(int page) {
		// Order matters: a new grid, the index step, normalizeWeekIndex possibly rolling the
		// month, then an adapter built from the updated base values and monthWeekRows.
		initGridView();
		currentWeekIndex++;
		normalizeWeekIndex();
		calendarAdapter = new CalendarAdapter(this, getResources(), baseYear,
				baseMonth, currentWeekIndex, monthWeekRows, selectedPosition,currentWeekIndex == 1);
		// Labels come from the new adapter, so later taps and the request below index the week now
		// shown.
		weekDayLabels = calendarAdapter.getDayLabels();
		gridView.setAdapter(calendarAdapter);
		// With currentPage 0 the new grid goes at index 1, after the grid on screen.
		viewFlipper.addView(gridView, page + 1);
		calendarAdapter.setSelectedPosition(selectedPosition);

		   //设置移动的动画效果
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
        viewFlipper.showNext();
        // After showNext the old grid at index 0 is dropped, so the flipper holds one grid again
        // and the next call's index stays valid.
        viewFlipper.removeViewAt(0);
        
        updateHeaderText();
        
        // Fetches the same column's date in the new week, with month and day unpadded.
        String date = calendarAdapter.getYearAt(selectedPosition) + "/" + calendarAdapter.getMonthAt(selectedPosition) + "/" + weekDayLabels[selectedPosition];
        requestBloodOxygen(date);
	}

	private void showPreviousWeek(int page) {
		initGridView();
		currentWeekIndex--;
		normalizeWeekIndex();
		calendarAdapter = new CalendarAdapter(this, getResources(), baseYear,
				baseMonth, currentWeekIndex, monthWeekRows, selectedPosition,currentWeekIndex == 1);
		weekDayLabels = calendarAdapter.getDayLabels();
		gridView.setAdapter(calendarAdapter);
		viewFlipper.addView(gridView, page + 1);
		calendarAdapter.setSelectedPosition(selectedPosition);

		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
        // With two children, showPrevious from index 0 wraps to index 1, the new grid, before the
        // old grid is removed.
        viewFlipper.showPrevious();
        viewFlipper.removeViewAt(0);

        updateHeaderText();
        
        String date = calendarAdapter.getYearAt(selectedPosition) + "/" + calendarAdapter.getMonthAt(selectedPosition) + "/" + weekDayLabels[selectedPosition];
        requestBloodOxygen(date);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Swipes outside the grid reach the same detector, so they also change week.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Answers arrive in onResult with requestCode 0; the range covers the whole given day.
	 */
	private void requestBloodOxygen(String date) {
		WebServiceRequest req = new WebServiceRequest(this, 0, true, "GetXueyang");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		// Turns the date into a full-day range; the date part is sent as given, padded or not.
		params.put("StartTime", date + " 00:00:00");
		params.put("EndTime", date + " 23:59:59");
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		req.addResultListener(this);
		req.executeOnUi(params);
	}
	
	/**
	 * Answers arrive in onResult with requestCode 100.
	 */
	private void requestDeviceSettings() {
		WebServiceRequest req = new WebServiceRequest(this, 100, (String) getResources().getText(R.string.loading),
				"GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		req.addResultListener(this);
		req.executeOnUi(params);
	}
	
	/**
	 * Created on the thread that builds the activity, so these handlers run their messages on that
	 * thread's looper; this lets the timer and result paths reach the UI through them.
	 */
	private Handler showDialogHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(BloodOxygen.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				// Not cancellable, so it closes only through dismissDialogHandler.
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	private Handler dismissDialogHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				// Clearing the field tells the timeout task that no command is still waiting.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Each message sends one GetResponse poll for commandId; the requestCode 2 branch of onResult
	 * decides whether to send another.
	 */
	private Handler requestResponseHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				// Answers arrive in onResult with requestCode 2.
				WebServiceRequest req = new WebServiceRequest(BloodOxygen.this, 2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", AppConfig.getInstance(BloodOxygen.this).getTimeZone());
				req.addResultListener(BloodOxygen.this);
				// Runs in the background, unlike the readings and settings requests, which use
				// executeOnUi.
				req.executeInBackground(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Ends a command wait: what 1 means the device answered and 0 means polling gave up; both
	 * dismiss the dialog and cancel the timeout.
	 */
	private Handler commandResultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				dismissDialogHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(BloodOxygen.this, R.string.commandsendsuccess, Toast.LENGTH_LONG).show();

					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}

					// After a confirmed command the device settings are read again.
					requestDeviceSettings();
				} else {
					Toast.makeText(BloodOxygen.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();

					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * requestCode matches the number given to each WebServiceRequest: 0 oxygen readings, 2 command
	 * response polls, 100 device settings; 1 carries either a negative status code or a command
	 * id.
	 */
	@Override
	public void onResult(String method, int requestCode, String result) {

			// State 0 carries records in arr, 2002 clears the chart, and any other state leaves
			// the chart as it was.
			if (requestCode == 0) {
				try {
					JSONObject json = new JSONObject(result);
					int errCode = json.getInt("state");

					if (errCode == 0) {
						JSONArray arr = json.getJSONArray("arr");
						int len = arr.length();
						// An empty array clears the chart but leaves dataList as it was.
						if (len == 0) {
							lineChart.clear();
							lineChart.setNoDataText(getResources().getString(R.string.no_data));
						} else {
							// The previous day's points are dropped; a record without time gets an
							// empty label but still takes an x position; one without a reading is left out.
							dataList.clear();
							List<String> labels = new ArrayList<String>();
							// Starts at 1 and rises only for kept records, so x positions stay
							// consecutive. Example: records (t1, 97), (t2, no reading), (t3, 95)
							// give labels t1 and t3 and points (1, 97) and (2, 95).
							float indexPos = 1.0f;
							for (int i = 0; i < len; i++) {
								JSONObject record = arr.getJSONObject(i);
								
								String time = "";
								String xuey = "";

								// has() guards getString, which throws on a missing key; an absent
								// or empty time leaves the label empty.
								if (record.has("time") && !TextUtils.isEmpty(record.getString("time"))) {
									time = record.getString("time");
								}
								
								if (record.has("xueyang") && !TextUtils.isEmpty(record.getString("xueyang"))) {
									xuey = record.getString("xueyang");
								} else {
									// a record without a reading has no point to draw
									continue;
								}
								
								labels.add(time);
								TemperaturePoint data = new TemperaturePoint();
								data.setX(indexPos++);
								data.setY(Float.parseFloat(xuey));
								dataList.add(data);
							}
							populateChart(dataList, labels);
						}
					} else if (errCode == 2002) {
						lineChart.clear();
						lineChart.setNoDataText(getResources().getString(R.string.no_data));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (requestCode == 1) {
				// Values -1 to -5 each map to an error toast; any other result is taken as a
				// command id and starts the wait.
				if (result.equals("-1")) {
					Toast.makeText(BloodOxygen.this, R.string.device_notexist, Toast.LENGTH_LONG).show();
				} else if (result.equals("-2")) {
					Toast.makeText(BloodOxygen.this, R.string.device_offline, Toast.LENGTH_LONG).show();
				} else if (result.equals("-3")) {
					Toast.makeText(BloodOxygen.this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
				} else if (result.equals("-4")) {
					Toast.makeText(BloodOxygen.this, R.string.command_invalid, Toast.LENGTH_LONG).show();
				} else if (result.equals("-5")) {
					Toast.makeText(BloodOxygen.this, R.string.commandsave, Toast.LENGTH_LONG).show();
				} else {
					showDialogHandler.sendEmptyMessage(0);
					
					// Cancels any earlier timeout so only one runs for the current command.
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					
					timeoutTimer = new Timer();
					// After 50000 ms the task runs on the timer's thread and posts its UI work to
					// the main thread; the toast appears only if the dialog is still up by then.
					timeoutTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									if (progressDialog != null) {
										Toast.makeText(BloodOxygen.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
										dismissDialogHandler.sendEmptyMessage(0);
									}
								}
							});
							
							timeoutTimer = null;
						}
					}, 50000);

					// Counts the poll sent just below as the first.
					retryCount = 1;
					commandId = Integer.parseInt(result);
					requestResponseHandler.sendEmptyMessage(0);
				}
			} else if (requestCode == 2) {
				try {
					JSONObject json = new JSONObject(result);
					int errCode = json.getInt("state");

					if (errCode == 0) {
						if (json.getInt("isResponse") == 0) {
							// Unanswered polls repeat until three have gone out: count 1 sleeps
							// and polls again as 2, then 3, and a third unanswered reply sends
							// what 0 to commandResultHandler.
							if (retryCount < 3) {
								try {
									// Pauses the thread delivering this result for 5 seconds
									// between polls.
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								retryCount++;
								requestResponseHandler.sendEmptyMessage(0);
							} else {
								commandResultHandler.sendEmptyMessage(0);
							}
						} else {
							commandResultHandler.sendEmptyMessage(1);
						}
					} else if (errCode == 2002) {
						// State 2002 means no result: cancel the timeout, close the dialog and
						// show a message; any other state does the same with a data error message.
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}

						dismissDialogHandler.sendEmptyMessage(0);
						Toast.makeText(BloodOxygen.this, R.string.no_result, Toast.LENGTH_LONG).show();
					} else {
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}

						dismissDialogHandler.sendEmptyMessage(0);
						Toast.makeText(BloodOxygen.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (requestCode == 100) {
				try {
					JSONObject json = new JSONObject(result);
					int errCode = json.getInt("state");
					// hrtstart is read only from a state 0 answer with a non-empty value;
					// otherwise heartRateStart keeps its previous value.
					if (errCode == 0 && json.has("hrtstart")
							&& !TextUtils.isEmpty(json.getString("hrtstart"))) {
						heartRateStart = Integer.parseInt(json.getString("hrtstart"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	}
}
