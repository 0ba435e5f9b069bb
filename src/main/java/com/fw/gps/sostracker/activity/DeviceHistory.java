/*
 * Lets the user choose a history time range (today, yesterday, or a custom start and end from date
 * and time pickers) and asks the web service for the selected device's track over that range. The
 * radio handler and the picker callbacks keep startDateTime/endDateTime and the two Calendars in
 * step, and the query button reads the two Dates. The query is sent only if start is not after end
 * and the range is at most 24 hours. onResult opens DeviceHistoryView only when the reply has
 * state 0 and a non-empty "devices" array, and it hands over the whole reply string.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceRequest;
import com.fw.map.MapFragment2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick a time range, requests the selected device's history for it, and opens
 * DeviceHistoryView when at least one record comes back. The raw JSON reply is passed on through
 * AppConfig.historyResult rather than the Intent.
 */
public class DeviceHistory extends Activity implements OnClickListener,WebServiceRequest.ResultListener{

	private RadioButton todayRadio;
	private RadioButton yesterdayRadio;
	private RadioButton customRadio;
	private EditText startDateText;
	private EditText startTimeText;
	private EditText endDateText;
	private EditText endTimeText;
	
	private Button queryButton;
	private CheckBox showLbsCheckBox;
	
	/**
	 * Working copies that the pickers edit field by field. After each change the matching Date is
	 * rebuilt from its Calendar, so the Calendar and the Date must be updated together.
	 */
	private Calendar startCalendar=Calendar.getInstance();
	private Calendar endCalendar=Calendar.getInstance();
	
	/**
	 * The range the query sends. Both are null until onClick(todayRadio) runs at the end of
	 * onCreate, which means the query listener depends on that call.
	 */
	private Date startDateTime;
	private Date endDateTime;
	
	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Format of StartTime and EndTime in the request. The other two formats are only for display
	 * in the text boxes.
	 */
	SimpleDateFormat dateTimeFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
	SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicehistory);
		
		//button_back
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DeviceHistory.this.finish();
			}
		});
		
		
		todayRadio=(RadioButton)findViewById(R.id.radioButton_today);
		yesterdayRadio=(RadioButton)findViewById(R.id.radioButton_yesterday);
		customRadio=(RadioButton)findViewById(R.id.radioButton_customer);
		showLbsCheckBox=(CheckBox)findViewById(R.id.checkBox_ShowLbs);
		showLbsCheckBox.setChecked(true);
		
		todayRadio.setOnClickListener(this);
		yesterdayRadio.setOnClickListener(this);
		customRadio.setOnClickListener(this);
		
		queryButton=(Button)findViewById(R.id.mychildhistory_button);
		queryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Checked before the length check, because a reversed range would give a negative
				// day count and pass it.
				if (startDateTime.after(endDateTime)) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							DeviceHistory.this)
							.setTitle(R.string.waring)
							.setMessage(R.string.waring_start_time_is_after_end)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
										}
									}).create();
					alertDialog.setButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertDialog.show();
					return;
				}
				// Range length in days as a fraction. For example, 00:00:00 to 23:59:59 on one day
				// gives about 0.99999 and is allowed, while anything over exactly 24 hours is
				// refused.
				double days=(endDateTime.getTime() - startDateTime.getTime()) / (1000.0 * 60 * 60 * 24);
				if(days>1){
					AlertDialog alertDialog = new AlertDialog.Builder(
							DeviceHistory.this)
							.setTitle(R.string.waring)
							.setMessage(R.string.waring_time)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
										}
									}).create();
					alertDialog.setButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertDialog.show();
					return;
				}
				
				// The reply arrives in onResult, because this activity is registered as the result
				// listener just before the request runs.
				WebServiceRequest request = new WebServiceRequest(DeviceHistory.this, 0,true, "GetDevicesHistory");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("DeviceID", AppConfig.getInstance(
						DeviceHistory.this).getSelectedDevice());
				params.put("StartTime",
						dateTimeFormat.format(startDateTime));
				params.put("EndTime", dateTimeFormat.format(endDateTime));
				params.put("TimeZones", AppConfig.getInstance(
						DeviceHistory.this).getTimeZone());
				// ShowLBS is sent as the string "1" or "0", not as a boolean.
				params.put("ShowLBS", showLbsCheckBox.isChecked() ? "1"
						: "0");
				params.put("MapType",MapFragment2.getMapTypeName());
				params.put("SelectCount",10000);
				request.addResultListener(DeviceHistory.this);
				request.executeOnUi(params);
			}
		});
		
		startDateText=(EditText)findViewById(R.id.mychildhistory_editText_startdate);
		startTimeText=(EditText)findViewById(R.id.mychildhistory_editText_starttime);
		endDateText=(EditText)findViewById(R.id.mychildhistory_editText_enddate);
		endTimeText=(EditText)findViewById(R.id.mychildhistory_editText_endtime);
		
		// The four boxes are made non-focusable so that a tap reaches their click listeners and
		// opens a picker instead of the keyboard.
		startDateText.setCursorVisible(false); 
		startDateText.setFocusable(false); 
		startDateText.setFocusableInTouchMode(false); 
		
		startTimeText.setCursorVisible(false); //设置输入框中的光标不可见   
		startTimeText.setFocusable(false);//无焦点 
		startTimeText.setFocusableInTouchMode(false); //触摸时也得不到焦点  
		
		endDateText.setCursorVisible(false); //设置输入框中的光标不可见   
		endDateText.setFocusable(false);//无焦点 
		endDateText.setFocusableInTouchMode(false); //触摸时也得不到焦点  
		
		endTimeText.setCursorVisible(false); //设置输入框中的光标不可见   
		endTimeText.setFocusable(false);//无焦点 
		endTimeText.setFocusableInTouchMode(false); //触摸时也得不到焦点  
		
		startDateText.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				DatePickerDialog dateDialog=new DatePickerDialog(DeviceHistory.this, new OnDateSetListener(){

					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// DatePicker months are 0-based, like Calendar.MONTH, so the value is
						// stored unchanged.
						startCalendar.set(Calendar.YEAR, year);
						startCalendar.set(Calendar.MONTH, monthOfYear);
						startCalendar.set(Calendar.DATE, dayOfMonth);
						startDateTime=startCalendar.getTime();
						startDateText.setText(dateFormat.format(startDateTime));
						
						// Choosing a start date also moves the end to 23:59 of that same day. This
						// keeps a new custom range within one day before the user edits the end.
						endCalendar.set(Calendar.YEAR, year);
						endCalendar.set(Calendar.MONTH, monthOfYear);
						endCalendar.set(Calendar.DATE, dayOfMonth);
						endCalendar.set(Calendar.HOUR_OF_DAY, 23);
						endCalendar.set(Calendar.MINUTE, 59);
						endDateTime=endCalendar.getTime();	
						endDateText.setText(dateFormat.format(endDateTime));	
						endTimeText.setText(timeFormat.format(endDateTime));	
					}}, startCalendar.get(Calendar.YEAR),startCalendar.get(Calendar.MONTH),startCalendar.get(Calendar.DATE));
				dateDialog.show();
			}
			
		});
		
		startTimeText.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				TimePickerDialog timeDialog=new TimePickerDialog(DeviceHistory.this, new TimePickerDialog.OnTimeSetListener(){

					public void onTimeSet(TimePicker view, int hour,
							int minute) {
						// Only the hour and minute change. The date and the seconds already in
						// startCalendar are kept.
						startCalendar.set(Calendar.HOUR_OF_DAY, hour);
						startCalendar.set(Calendar.MINUTE, minute);
						startDateTime=startCalendar.getTime();
						startTimeText.setText(timeFormat.format(startDateTime));
					}}, startCalendar.get(Calendar.HOUR_OF_DAY),startCalendar.get(Calendar.MINUTE),true);
				timeDialog.show();
			}
			
		});
		
		endDateText.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				DatePickerDialog dateDialog=new DatePickerDialog(DeviceHistory.this, new OnDateSetListener(){

					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The end date is changed on its own, so a range that spans several days
						// is possible here. It is then refused at query time.
						endCalendar.set(Calendar.YEAR, year);
						endCalendar.set(Calendar.MONTH, monthOfYear);
						endCalendar.set(Calendar.DATE, dayOfMonth);
						endDateTime=endCalendar.getTime();						
						endDateText.setText(dateFormat.format(endDateTime));
					}}, endCalendar.get(Calendar.YEAR),endCalendar.get(Calendar.MONTH),endCalendar.get(Calendar.DATE));
				dateDialog.show();
			}
			
		});
		
		endTimeText.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				TimePickerDialog timeDialog=new TimePickerDialog(DeviceHistory.this, new TimePickerDialog.OnTimeSetListener(){

					public void onTimeSet(TimePicker view, int hour,
							int minute) {
						endCalendar.set(Calendar.HOUR_OF_DAY, hour);
						endCalendar.set(Calendar.MINUTE, minute);
						endDateTime=endCalendar.getTime();
						endTimeText.setText(timeFormat.format(endDateTime));
					}}, endCalendar.get(Calendar.HOUR_OF_DAY),endCalendar.get(Calendar.MINUTE),true);
				timeDialog.show();
			}
			
		});
		
		// Sets up the default "today" range and the radio states. It has to run after every view
		// field above is assigned.
		onClick(todayRadio);
		
	}

	@Override
	public void onClick(View v) {
		if (v==todayRadio){
			todayRadio.setChecked(true);
			yesterdayRadio.setChecked(false);
			customRadio.setChecked(false);
			startDateText.setEnabled(false);
			startTimeText.setEnabled(false);
			endDateText.setEnabled(false);
			endTimeText.setEnabled(false);
			
			// Today runs from midnight to the current minute. The end's seconds are forced to 59
			// so it covers that whole minute.
			startDateTime=new Date();
			startDateTime.setHours(0);
			startDateTime.setMinutes(0);
			startDateTime.setSeconds(0);
			endDateTime=new Date();
			endDateTime.setSeconds(59);
			startDateText.setText(dateFormat.format(startDateTime));
			startTimeText.setText(timeFormat.format(startDateTime));
			
			endDateText.setText(dateFormat.format(endDateTime));
			endTimeText.setText(timeFormat.format(endDateTime));
			
			startCalendar.setTime(startDateTime);
			endCalendar.setTime(endDateTime);
		}else if(v==yesterdayRadio){
			todayRadio.setChecked(false);
			yesterdayRadio.setChecked(true);
			customRadio.setChecked(false);
			startDateText.setEnabled(false);
			startTimeText.setEnabled(false);
			endDateText.setEnabled(false);
			endTimeText.setEnabled(false);
			
			// Yesterday is first built as today 00:00:00 to 23:59:59. Both ends are then moved
			// back one day through the Calendars, so a range on January 1 becomes December 31 of
			// the year before.
			startDateTime=new Date();
			startDateTime.setHours(0);
			startDateTime.setMinutes(0);
			startDateTime.setSeconds(0);
			
			endDateTime=new Date();
			endDateTime.setHours(23);
			endDateTime.setMinutes(59);
			endDateTime.setSeconds(59);
			
			startCalendar.setTime(startDateTime);
			startCalendar.add(Calendar.DAY_OF_YEAR, -1);
			
			endCalendar.setTime(endDateTime);
			endCalendar.add(Calendar.DAY_OF_YEAR, -1);
			// The Dates are read back from the shifted Calendars, because the Dates built above
			// still hold today.
			startDateTime=startCalendar.getTime();
			endDateTime=endCalendar.getTime();
			
			startDateText.setText(dateFormat.format(startDateTime));
			startTimeText.setText(timeFormat.format(startDateTime));
			endDateText.setText(dateFormat.format(endDateTime));
			endTimeText.setText(timeFormat.format(endDateTime));
		}else if(v==customRadio){
			todayRadio.setChecked(false);
			yesterdayRadio.setChecked(false);
			customRadio.setChecked(true);
			startDateText.setEnabled(true);
			startTimeText.setEnabled(true);
			endDateText.setEnabled(true);
			endTimeText.setEnabled(true);
		}
			
	}

	@Override
	public void onResult(String requestName, int whichRequest, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			int deviceCount = 0;
			if (state == 0) {
				deviceCount = json.getJSONArray("devices").length();
			}
			if (deviceCount == 0) {
				Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent();
				intent.setClass(DeviceHistory.this,
						DeviceHistoryView.class);
				// The raw reply goes through the shared AppConfig rather than the Intent.
				// DeviceHistoryView reads it once, when its map has loaded.
				AppConfig.getInstance(DeviceHistory.this).historyResult = result;
				startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
