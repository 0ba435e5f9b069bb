/*
 * Edits one timed switch entry passed in through the "spof4g" extra, a comma-separated string of
 * hour, minute, state, a fourth field, type and a seven-character day mask. With an empty or short
 * string the activity finishes without a result, so the caller gets RESULT_CANCELED. Otherwise the
 * time picker, both spinners and seven day checkboxes are bound and write their changes back into
 * fields. Submit rebuilds the string in the same order and returns it as the "data" extra with
 * RESULT_OK.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.fw.gps.sostracker.R;

public class TimingSwitch extends Activity implements OnClickListener {

	private int hour, minute, state, reserved, type = 1;
	/**
	 * The mask has one character per day, Sunday first, with '1' marking a selected day.
	 */
	private String settingsData, weekMask = "0000000";
	private TimePicker timePicker;
	private CheckBox sunday, monday, tuesday, wednesday, thursday, friday,
			saturday;
	private Spinner stateSpinner,typeSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_timing_switch);
		settingsData = getIntent().getStringExtra("spof4g");
		if (!TextUtils.isEmpty(settingsData)) {
			String[] data = settingsData.split(",");
			if (data.length >= 6) {
				hour = Integer.valueOf(data[0]);
				minute = Integer.valueOf(data[1]);
				state = Integer.parseInt(data[2]);
				// The fourth field is never read, and 0 is always sent back in its place.
				reserved = 0;
				type = Integer.parseInt(data[4]);
				weekMask = data[5];
				findViewById(R.id.bt_back).setOnClickListener(this);
				typeSpinner = (Spinner) findViewById(R.id.sp_timing_switch);
				timePicker = (TimePicker) findViewById(R.id.tp);
				sunday = (CheckBox) findViewById(R.id.cb_sun);
				monday = (CheckBox) findViewById(R.id.cb_mon);
				tuesday = (CheckBox) findViewById(R.id.cb_tues);
				wednesday = (CheckBox) findViewById(R.id.cb_wed);
				thursday = (CheckBox) findViewById(R.id.cb_thu);
				friday = (CheckBox) findViewById(R.id.cb_fri);
				saturday = (CheckBox) findViewById(R.id.cb_sat);
				stateSpinner = (Spinner) findViewById(R.id.sp_state);
				findViewById(R.id.bt_submit).setOnClickListener(this);
				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(hour);
				timePicker.setCurrentMinute(minute);
				timePicker
						.setOnTimeChangedListener(new OnTimeChangedListener() {

							@Override
							public void onTimeChanged(TimePicker view,
									int hourOfDay, int minuteOfHour) {
								TimingSwitch.this.hour = hourOfDay;
								TimingSwitch.this.minute = minuteOfHour;
							}
						});
				String[] typeLabels = {getResources().getString(R.string.boot_open), getResources().getString(R.string.boot_close)};
				ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, typeLabels);
				typeSpinner.setAdapter(typeAdapter);
				// The spinner position is the type value: 0 is boot_open and 1 is boot_close. The
				// state spinner likewise maps 0 to close and 1 to open.
				typeSpinner.setSelection(type);
				typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						TimingSwitch.this.type = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				String[] stateLabels = {getResources().getString(R.string.close), getResources().getString(R.string.open)};
				ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, stateLabels);
				stateSpinner.setAdapter(stateAdapter);
				stateSpinner.setSelection(state);
				stateSpinner
						.setOnItemSelectedListener(new OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								TimingSwitch.this.state = position;
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
				// The indexes 0 to 6 are positions in weekMask, so the mask needs at least seven
				// characters for charAt.
				bindDayCheckBox(sunday, 0);
				bindDayCheckBox(monday, 1);
				bindDayCheckBox(tuesday, 2);
				bindDayCheckBox(wednesday, 3);
				bindDayCheckBox(thursday, 4);
				bindDayCheckBox(friday, 5);
				bindDayCheckBox(saturday, 6);
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	private void bindDayCheckBox(CheckBox cb, final int dayIndex/* 代表周几 0--周日,1--周一 */) {
		if (!TextUtils.isEmpty(weekMask)) {
			// Set before the listener is attached, so filling in the boxes doesn't rewrite the
			// mask.
			cb.setChecked(weekMask.charAt(dayIndex) == '1');
		} else {
			cb.setChecked(false);
		}
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					setDayBit('1', dayIndex);
				} else {
					setDayBit('0', dayIndex);
				}
			}
		});
	}

	/**
	 * Rebuilds weekMask with only the character at position replaced. The length stays unchanged.
	 */
	private void setDayBit(char value, int position) {
		char[] result = new char[weekMask.length()];
		for (int i = 0; i < weekMask.length(); i++) {
			result[i] = weekMask.charAt(i);
		}
		// For example, "0000000" with ('1', 1) becomes "0100000".
		result[position] = value;
		weekMask = "";
		for (int i = 0; i < result.length; i++) {
			weekMask = weekMask + result[i];
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_submit:
			// Clearing focus commits a value still being typed into the picker before it is read.
			timePicker.clearFocus();
			hour = timePicker.getCurrentHour();
			minute = timePicker.getCurrentMinute();
			// For example, 7:05, state 1, type 0 and mask "0111110" give "7,5,1,0,0,0111110". Hour
			// and minute are not zero-padded.
			String result = hour + "," + minute + "," + state + "," + reserved
					+ "," + type + "," + weekMask;
			Intent intent = new Intent();
			intent.putExtra("data", result);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}
}
