/*
 * Shows a one-week calendar strip and, for the chosen day, the data that GetJiankang returns for
 * the selected device. The constructor works out today's month and which week row today falls in.
 * onCreate builds the first GridView with a CalendarAdapter. After that, swipes or the arrow
 * buttons call flipToNext or flipToPrevious, which step selectedWeek, let adjustWeek roll it
 * across month and year ends, and swap in a fresh grid. Each date change sends a request whose
 * reply onResult hands to a DataSheetFragment, while a separate command flow polls GetResponse
 * through the Handler fields under a 50-second timer and a progress dialog.
 */
package com.fw.gps.sostracker.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fw.calendar.CalendarAdapter;
import com.fw.calendar.CalendarHelper;
import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResultListener so every WebServiceRequest started here reports back to onResult,
 * which tells replies apart by requestCode: 0 for day data, 1 for a command reply, 2 for response
 * polling, 100 for device settings.
 */
public class DataSheet extends FragmentActivity implements OnClickListener, WebServiceRequest.ResultListener {
	private static String TAG = "DataSheet";

	TextView textView_dataSheetMonth;
	TextView textView_dataSheetDate;

	private ViewFlipper flipper = null;
	private GridView calendarGrid = null;
	private GestureDetector gestureDetector = null;
	/**
	 * Month and year of the week row on screen; adjustWeek keeps displayMonth in 1 to 12 as weeks
	 * cross month ends.
	 */
	private int displayMonth = 0;
	private int displayYear = 0;
	private int initialDay;
	private int todayYear = 0;
	private int todayDay = 0;
	private int todayMonth = 0;
	private String currentDate = "";

	private int daysOfMonth = 0; // 某月的天数
	private int weekDayOfDayOne = 0; // 某月第一天为星期几
	/**
	 * Scratch result shared by getWeekCountOfMonth and getCurrentWeekCount; each call overwrites
	 * it.
	 */
	private int weekCount = 0;
	private int currentWeekCount = 0;
	/**
	 * Number of week rows in displayMonth, the bound that adjustWeek checks selectedWeek against.
	 */
	private int weekCountOfMonth;
	private CalendarHelper calendarHelper = null;
	private CalendarAdapter adapter = null;
	private boolean isLeapYear = false; // 是否为闰年
	private int currentDateIndex = 0; // 当前日期在GridView中的索引
	private String[] dayLabels = new String[7];

	/**
	 * Passed to the flip methods as the insert position; nothing in this class changes it, so a
	 * new grid goes in at 1 before the old one at 0 is removed.
	 */
	private int flipperIndex = 0;

	private int todayWeek = 0;
	/**
	 * 1-based row of displayMonth being shown; a flip can move it briefly outside 1 to
	 * weekCountOfMonth until adjustWeek brings it back.
	 */
	private int selectedWeek;

	/**
	 * WEEK on start and after a flip, DAY after a cell tap; handed to the fragment with each
	 * result.
	 */
	private String viewMode;
	String sql = null;
	private ProgressDialog progressDialog;
	Timer timeoutTimer;
	private int commandId;
	/**
	 * Polling attempts made for the current command, compared with 3 in onResult.
	 */
	private int retryCount;
	private int heartRateStart;

	private static int activeFlag = 0;

	/**
	 * Runs before onCreate and needs no Context, so it only fills date fields. Today's year, month
	 * and day are read by splitting the "yyyy-M-d" text on hyphens.
	 */
	public DataSheet() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		currentDate = sdf.format(date);
		todayYear = Integer.parseInt(currentDate.split("-")[0]);
		todayMonth = Integer.parseInt(currentDate.split("-")[1]);
		todayDay = Integer.parseInt(currentDate.split("-")[2]);
		displayYear = todayYear;
		displayMonth = todayMonth;
		initialDay = todayDay;

		calendarHelper = new CalendarHelper();
		// loadMonth must run first: the week count and the week index below read daysOfMonth and
		// weekDayOfDayOne, which it sets.
		loadMonth(todayYear, todayMonth);
		currentWeekCount = getCurrentWeekCount();
		weekCountOfMonth = currentWeekCount;

		if (weekDayOfDayOne == 7) {
			// When the first weekday is 7, rows start at day 1, so day 8 falls in row (8 - 1) / 7
			// + 1 = 2.
			todayWeek = (todayDay - 1) / 7 + 1;
		} else {
			// Otherwise the first row holds days 1 to 7 - w for first weekday w. For w = 3 and day
			// 10, 10 - 4 = 6 is not a multiple of 7, so the row is 6 / 7 + 2 = 2; day 11 gives 7,
			// a multiple, so 7 / 7 + 1 = 2.
			if (todayDay <= 7 - weekDayOfDayOne) {
				todayWeek = 1; // 第一周
			} else if ((todayDay - (7 - weekDayOfDayOne)) % 7 == 0) {
				todayWeek = (todayDay - (7 - weekDayOfDayOne)) / 7 + 1;// 第几周
			} else {
				todayWeek = (todayDay - (7 - weekDayOfDayOne)) / 7 + 2;// 第几周
			}
		}
		selectedWeek = todayWeek;

		// 处理week以需要 防止跨月 跨年
		adjustWeek();
	}

	/**
	 * 获取指定月份的周数。
	 * 
	 * @param year
	 * @param month
	 * @return
	 */
	public int getWeekCountOfMonth(int year, int month) {
		int firstWeekday = getWeekdayOfDayOne(year, month);
		// The first weekday (0 = Sunday, never 7) is the number of leading cells. For example, 31
		// days starting on weekday 3 make 34 cells, which is 4 full rows plus one, so 5 weeks.
		int cellCount = calendarHelper.getDaysInMonth(calendarHelper.isLeapYear(year), month) + (firstWeekday == 7 ? 0 : firstWeekday);
		// Rounds the cell count up to whole rows: 35 cells make exactly 5 weeks, 36 make 6. The
		// result is also left in the weekCount field.
		if (cellCount % 7 == 0) {
			weekCount = cellCount / 7;
		} else {
			weekCount = cellCount / 7 + 1;
		}
		return weekCount;
	}

	/**
	 * 获取指定月份第一天的周日序列。
	 * 
	 * @param year
	 * @param month
	 * @return
	 */
	public int getWeekdayOfDayOne(int year, int month) {

		return calendarHelper.getFirstWeekday(year, month);

	}

	/**
	 * Weekday of the month's last day, found by passing the day count as the day; adjustWeek
	 * compares it with 6 to decide whether the last row is shown as the next month's week 1.
	 */
	public int getLastWeekdayOfMonth(int year, int month) {

		return calendarHelper.getWeekday(year, month, calendarHelper.getDaysInMonth(calendarHelper.isLeapYear(year), month));

	}

	/**
	 * 根据日历的规则，为某个月的第一天设置对应的月历（为了之后的计算）
	 * 
	 * @param year
	 * @param month
	 */
	public void loadMonth(int year, int month) {

		isLeapYear = calendarHelper.isLeapYear(year); // 是否为闰年
		daysOfMonth = calendarHelper.getDaysInMonth(isLeapYear, month); // 某月的总天数
		weekDayOfDayOne = calendarHelper.getFirstWeekday(year, month); // 某月第一天为星期几
	}

	/**
	 * 根据当前月份的天数及第一天的星期，计算当前月的周数。
	 * 
	 * @return
	 */
	public int getCurrentWeekCount() {
		// Same row count as getWeekCountOfMonth, but built from the fields loadMonth set, so it
		// reflects the last loaded month. For example, 30 days starting on weekday 6 fill 36
		// cells, which round up to 6 weeks.
		int offset;
		if (weekDayOfDayOne != 7) {
			offset = weekDayOfDayOne;
		} else {
			offset = 0;
		}
		if ((daysOfMonth + offset) % 7 == 0) {
			weekCount = (daysOfMonth + offset) / 7;
		} else {
			weekCount = (daysOfMonth + offset) / 7 + 1;
		}
		return weekCount;
	}

	/**
	 * 处理周下标跨月、跨年的情况，例如从当月最后一周向右滑动。
	 */
	public void adjustWeek() {
		// Keeps displayMonth within 1 to 12. Stepping past December moves to January of the next
		// year, and stepping before January moves to December of the previous year.
		if (selectedWeek > weekCountOfMonth) {
			if (displayMonth + 1 <= 12) {
				displayMonth++;
			} else {
				displayMonth = 1;
				displayYear++;
			}
			selectedWeek = 1;
			weekCountOfMonth = getWeekCountOfMonth(displayYear, displayMonth);
		} else if (selectedWeek == weekCountOfMonth) {
			if (getLastWeekdayOfMonth(displayYear, displayMonth) != 6) {
				if (displayMonth + 1 <= 12) {
					displayMonth++;
				} else {
					displayMonth = 1;
					displayYear++;
				}
				selectedWeek = 1;
				weekCountOfMonth = getWeekCountOfMonth(displayYear, displayMonth);
			}

		} else if (selectedWeek < 1) {
			if (displayMonth - 1 >= 1) {
				displayMonth--;
			} else {
				displayMonth = 12;
				displayYear--;
			}
			weekCountOfMonth = getWeekCountOfMonth(displayYear, displayMonth);

			// Stepping back from week 1 lands on the previous month's second-to-last row when its
			// last row is this month's week 1, and on its last row when that ends on weekday 6.
			selectedWeek = getLastWeekdayOfMonth(displayYear, displayMonth) == 6 ? weekCountOfMonth : weekCountOfMonth - 1;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_sheet);

		// Model stays 0 when the login type is 0 and no list entry matches the selected device id,
		// so the else-branch layout is used.
		int deviceModel = 0;
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				JSONObject deviceInfo;
				// A JSONException on one entry is logged and the loop goes on to the next entry.
				try {
					deviceInfo = Application.getDeviceList().getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == deviceInfo.getInt("id")) {
						deviceModel = deviceInfo.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		}
		// These model codes get the heart and blood title and descriptions; every other model
		// keeps the layout's texts and hides the hypertension and hypotension rows.
		if (deviceModel == 204 || deviceModel == 213 || deviceModel == 214 || deviceModel == 216 || deviceModel == 219
				|| deviceModel == 220) {
			((TextView) findViewById(R.id.textView_Title)).setText(R.string.heart_blood);
			((TextView) findViewById(R.id.textView_description_1)).setText(R.string.heart_description_1);
			((TextView) findViewById(R.id.textView_description_2)).setText(R.string.heart_description_2);
			((TextView) findViewById(R.id.textView_description_3)).setText(R.string.heart_description_3);
		} else {
			findViewById(R.id.linearLayout_hypertension).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_hypotension).setVisibility(View.GONE);
		}

		findViewById(R.id.btn_left).setOnClickListener(this);
		// The right button opens HeartRateAndBloodPressure instead of paging.
		findViewById(R.id.btn_right).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DataSheet.this, HeartRateAndBloodPressure.class);
				startActivity(intent);
			}
		});
		textView_dataSheetMonth = ((TextView) this.findViewById(R.id.tv_month));
		textView_dataSheetDate = ((TextView) this.findViewById(R.id.tv_date));

		gestureDetector = new GestureDetector(new OnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only horizontal travel decides. More than 80 pixels leftward pages to the next
				// week and more than 80 rightward to the previous one; anything shorter returns
				// false, so the event is not consumed.
				if (e1.getX() - e2.getX() > 80) {

					flipToNext(flipperIndex);

					return true;
				} else if (e1.getX() - e2.getX() < -80) {

					flipToPrevious(flipperIndex);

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

		flipper = (ViewFlipper) findViewById(R.id.flipper1);

		// currentDateIndex is still 0 here and is replaced by the adapter's today position just
		// below. The last argument tells the adapter whether the row is its month's first week.
		adapter = new CalendarAdapter(this, this.getResources(), displayYear, displayMonth, selectedWeek,
				weekCountOfMonth, currentDateIndex, selectedWeek == 1);

		createCalendarGrid();

		dayLabels = adapter.getDayLabels();

		calendarGrid.setAdapter(adapter);
		// From here on currentDateIndex is the selected column. Flips keep it, so the same weekday
		// stays selected in the new week.
		currentDateIndex = adapter.getTodayPosition();
		calendarGrid.setSelection(currentDateIndex);
		flipper.addView(calendarGrid, 0);
		setViewMonthDate();

		Date date = new Date();
		// Passes today zero-padded, whereas flips and taps pass month and day without padding.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

		loadDeviceInfo();
		loadHealthData(sdf.format(date));
	}

	@Override
	protected void onPause() {
		super.onPause();
		activeFlag = 0;
	}

	/**
	 * Resets viewMode to WEEK. The date label comes from the selected cell and the month label
	 * from cell 3, the middle of the seven, so a week spanning two months is labelled with the
	 * month of its middle day.
	 */
	private void setViewMonthDate() {
		viewMode = "WEEK";
		textView_dataSheetDate.setText(adapter.getYearAt(currentDateIndex) + "/"
				+ twoDigit(adapter.getMonthAt(currentDateIndex)) + "/"
				+ twoDigit(Integer.valueOf(dayLabels[currentDateIndex])));
		textView_dataSheetMonth
				.setText(adapter.getYearAt(3) + "/" + twoDigit(adapter.getMonthAt(3)));
	}

	/**
	 * Pads 0 to 9 with one leading zero, so 7 gives "07" while 12 stays "12".
	 */
	private String twoDigit(int number) {
		if (number < 10) {
			return "0" + number;
		} else {
			return String.valueOf(number);
		}
	}

	/**
	 * 移动到下一周
	 */
	private void flipToNext(int flipperIndex) {
		createCalendarGrid();

		selectedWeek++;
		adjustWeek();

		adapter = new CalendarAdapter(this, this.getResources(), displayYear, displayMonth, selectedWeek,
				weekCountOfMonth, currentDateIndex, selectedWeek == 1);

		dayLabels = adapter.getDayLabels();

		calendarGrid.setAdapter(adapter);
		// Added after the current grid at 0. showNext animates to it, and removeViewAt(0) drops
		// the old grid, leaving one child again.
		flipper.addView(calendarGrid, flipperIndex + 1);
		adapter.setSelectedPosition(currentDateIndex);

		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		flipper.showNext();
		flipper.removeViewAt(0);
		setViewMonthDate();
		// Requests data for the same column in the new week: if Wednesday was selected, the next
		// Wednesday is loaded.
		loadHealthData(adapter.getYearAt(currentDateIndex) + "/" + adapter.getMonthAt(currentDateIndex) + "/"
				+ dayLabels[currentDateIndex]);
	}

	/**
	 * 移动到上一周
	 */
	private void flipToPrevious(int flipperIndex) {
		createCalendarGrid();

		selectedWeek--;
		adjustWeek();

		adapter = new CalendarAdapter(this, this.getResources(), displayYear, displayMonth, selectedWeek,
				weekCountOfMonth, currentDateIndex, selectedWeek == 1);

		dayLabels = adapter.getDayLabels();

		calendarGrid.setAdapter(adapter);
		flipper.addView(calendarGrid, flipperIndex + 1);
		adapter.setSelectedPosition(currentDateIndex);

		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		// With two children, showPrevious from index 0 wraps around to the new grid at index 1;
		// the removal then leaves only that grid.
		flipper.showPrevious();
		flipper.removeViewAt(0);

		setViewMonthDate();
		loadHealthData(adapter.getYearAt(currentDateIndex) + "/" + adapter.getMonthAt(currentDateIndex) + "/"
				+ dayLabels[currentDateIndex]);
	}

	/**
	 * Asks GetJiankang for the selected device over the whole given day, 00:00:00 to 23:59:59 in
	 * the stored time zone; the reply comes back as requestCode 0.
	 */
	private void loadHealthData(String date) {
		WebServiceRequest request = new WebServiceRequest(this, 0, true, "GetJiankang");

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		params.put("StartTime", date + " 00:00:00");
		params.put("EndTime", date + " 23:59:59");
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());

		request.addResultListener(this);

		request.executeOnUi(params);
	}

	private void loadDeviceInfo() {
		// Shown with the loading text; the reply arrives as requestCode 100 and may set
		// heartRateStart.
		WebServiceRequest request = new WebServiceRequest(this, 100,
				(String) getResources().getText(R.string.loading), "GetDeviceSetInfo");

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());

		request.addResultListener(this);

		request.executeOnUi(params);
	}

	/**
	 * 填充日历gridview
	 */
	private void createCalendarGrid() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		calendarGrid = new GridView(this);
		calendarGrid.setNumColumns(7);
		calendarGrid.setGravity(Gravity.CENTER_VERTICAL);
		calendarGrid.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 去除默认点击阴影
		calendarGrid.setVerticalSpacing(1);
		calendarGrid.setHorizontalSpacing(1);
		calendarGrid.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false when the detector does not take the event lets the grid treat it
				// as a normal tap, so item clicks still work alongside swipes.
				if (DataSheet.this.gestureDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		});

		calendarGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "day:" + dayLabels[position]);
				// A tap switches to DAY mode, moves the highlight to the tapped column and loads
				// that single day.
				currentDateIndex = position;
				adapter.setSelectedPosition(currentDateIndex);
				adapter.notifyDataSetChanged();
				viewMode = "DAY";

				textView_dataSheetDate
						.setText(adapter.getYearAt(currentDateIndex) + "/" + twoDigit(adapter.getMonthAt(currentDateIndex))
								+ "/" + twoDigit(Integer.valueOf(dayLabels[currentDateIndex])));
				String gridDate = adapter.getYearAt(currentDateIndex) + "/" + adapter.getMonthAt(currentDateIndex) + "/"
						+ dayLabels[currentDateIndex];
				loadHealthData(gridDate);
			}
		});
		calendarGrid.setLayoutParams(params);
	}

	@Override
	public void onResult(String method, int requestCode, String result) {
		JSONObject responseObject;
		try {
			if (requestCode == 0) {
				responseObject = new JSONObject(result);
				int state = responseObject.getInt("state");

				if (state == 0) {
					// An empty arr hides the fragment area. Otherwise a new DataSheetFragment gets
					// the raw reply and viewMode and replaces whatever fragment was shown.
					if (responseObject.getJSONArray("arr").length() == 0) {
						this.findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);
						Toast.makeText(this, R.string.no_result, 3000).show();
					} else {
						DataSheetFragment fragment = new DataSheetFragment();
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						Bundle args = new Bundle();
						args.putString("Result", result);
						args.putString("DateIndex", viewMode);
						fragment.setArguments(args);
						this.findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
						transaction.replace(R.id.fragment_container, fragment);
						transaction.commit();
					}

				} else if (state == 2002) { // no data
					// States other than 0 and 2002 leave the screen as it was.
					this.findViewById(R.id.fragment_container).setVisibility(View.INVISIBLE);
				}

			} else if (requestCode == 1) {
				// Results "-1" to "-5" are error codes. Any other result is parsed as a command id,
				// which starts response polling.
				if (result.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist, 3000).show();
				} else if (result.equals("-2")) {
					Toast.makeText(this, R.string.device_offline, 3000).show();
				} else if (result.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed, 3000).show();
				} else if (result.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid, 3000).show();
				} else if (result.equals("-5")) {
					Toast.makeText(this, R.string.commandsave, 3000).show();
				} else { // 命令保存成功
					// Shows the waiting dialog, then cancels any earlier timer, so only one
					// 50-second timeout is pending.
					progressShowHandler.sendEmptyMessage(0);

					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}

					timeoutTimer = new Timer();
					timeoutTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The timer thread has no Looper, so the Toast is shown from the main thread.
							runOnUiThread(new Runnable() {
								public void run() {
									// A null dialog means polling already finished and dismissed
									// it, so a late timeout shows nothing.
									if (progressDialog != null) {
										Toast.makeText(DataSheet.this, R.string.commandsendtimeout, 3000).show();
										progressDismissHandler.sendEmptyMessage(0);
									}
								}
							});
							timeoutTimer = null;
						}
					}, 50000);

					// Polling starts at attempt 1, and the requestCode == 2 branch stops at 3.
					retryCount = 1;
					// The reply text itself is the command id that GetResponse is polled with.
					commandId = Integer.parseInt(result);
					requestHandler.sendEmptyMessage(0);
				}
			} else if (requestCode == 2) {
				try {
					responseObject = new JSONObject(result);
					int state = responseObject.getInt("state");

					if (state == 0) {
						// isResponse 0 means no answer yet. While retryCount is below 3, a new
						// poll follows a 5-second pause, so three polls are made in all, and the
						// third unanswered reply reports a timeout. Any other value reports
						// success.
						if (responseObject.getInt("isResponse") == 0) {
							if (retryCount < 3) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								retryCount++;
								requestHandler.sendEmptyMessage(0);
							} else {
								resultHandler.sendEmptyMessage(0);
							}
						} else {
							resultHandler.sendEmptyMessage(1);
						}
					} else if (state == 2002) {
						// Both failure states stop the timer and close the dialog before showing
						// their message.
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}

						progressDismissHandler.sendEmptyMessage(0);
						Toast.makeText(DataSheet.this, R.string.no_result, 3000).show();
					} else {
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}

						progressDismissHandler.sendEmptyMessage(0);
						Toast.makeText(DataSheet.this, R.string.getdataerror, 3000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (requestCode == 100) {
				try {
					responseObject = new JSONObject(result);
					int state = responseObject.getInt("state");
					if (state == 0) {

						// An empty hrtstart leaves heartRateStart as it was.
						if (responseObject.getString("hrtstart").length() > 0) {
							heartRateStart = Integer.parseInt(responseObject.getString("hrtstart"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches outside the grid also reach the gesture detector, so swipes work anywhere on the
		// activity.
		return this.gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		// The arrows page exactly like swipes; btn_left closes the activity.
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.iv_before:
			flipToPrevious(flipperIndex);

			break;
		case R.id.iv_next:
			flipToNext(flipperIndex);
			break;
		default:
			break;
		}

	}

	/**
	 * A Handler made without a Looper argument binds to the thread that creates the activity, so
	 * these handlers do their work on that thread.
	 */
	private Handler progressShowHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Each show builds a new dialog; the field also serves as the sign that a command
				// is still waiting.
				progressDialog = new ProgressDialog(DataSheet.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler progressDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Clearing the field lets the timeout task see that polling has finished.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler requestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Polls as requestCode 2, in the background and without its own dialog; the dialog
				// from progressShowHandler stays up meanwhile.
				WebServiceRequest request = new WebServiceRequest(DataSheet.this, 2, false, "GetResponse");

				HashMap<String, Object> params = new HashMap<String, Object>();

				params.put("CommandID", commandId);
				params.put("TimeZones", AppConfig.getInstance(DataSheet.this).getTimeZone());

				request.addResultListener(DataSheet.this);

				request.executeInBackground(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// what 1 is an answered command and anything else a timeout; both close the dialog
				// and stop the timer.
				progressDismissHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(DataSheet.this, R.string.commandsendsuccess, 3000).show();

					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}

					// Fetches the device settings again after success, which can update
					// heartRateStart.
					loadDeviceInfo();
				} else {
					Toast.makeText(DataSheet.this, R.string.commandsendtimeout, 3000).show();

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
}
