/*
 * Binds three check boxes to AppConfig's alarm-alert, alert-sound and alert-vibration flags. Each
 * box starts from the stored value and writes back on every toggle. There is no save step, so
 * changes are kept however the screen is left.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;

/**
 * Switches for alarm notifications, their sound and their vibration. They are kept only in
 * AppConfig, which the Alert service reads; Login sets them again from the server's warnStr.
 */
public class AlarmSet extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarmset);
		((TextView) findViewById(R.id.textView_Title)).setText(R.string.AlarmSetting);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back only finishes; the values are already stored.
				finish();
			}
		});
		// Each box gets its stored state before its listener is attached, so the initial
		// setChecked triggers no write.
		final AppConfig config = AppConfig.getInstance(this);
		CheckBox alarmAlert = (CheckBox) findViewById(R.id.cb_alarm_alert);
		alarmAlert.setChecked(config.isAlarmAlert());
		alarmAlert.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				config.setAlarmAlert(isChecked);
			}
		});
		// The three switches are independent here; turning alerts off leaves the sound and
		// vibration flags as they are.
		CheckBox sound = (CheckBox) findViewById(R.id.cb_sound);
		sound.setChecked(config.isAlertSound());
		sound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				config.setAlertSound(isChecked);
			}
		});
		CheckBox vibration = (CheckBox) findViewById(R.id.cb_vibration);
		vibration.setChecked(config.isAlertVibration());
		vibration.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				config.setAlertVibration(isChecked);
			}
		});
	}
}
