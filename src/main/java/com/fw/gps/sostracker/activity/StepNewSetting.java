/*
 * Lets the user view and change a device's pedometer settings: step length, body weight, an on/off
 * switch and three daily time periods. On create it finds the selected device's model, binds the
 * views and requests the saved settings. onResult then fills the fields and keeps the loaded step
 * length and weight for later comparison. Toggling the checkbox or confirming the period dialog
 * sends a device command at once. Step length and weight are uploaded only when the screen is
 * left, and only if they changed. All three request kinds share the one onResult, told apart by
 * their request id.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StepNewSetting extends Activity implements OnClickListener,
		ResultListener {

	private TextView periodText;
	private EditText paceInput, weightInput;
	private CheckBox pedometerCheckBox;
	private int deviceModel;
	/**
	 * Holds at most one period dialog; showPeriodDialog cancels the previous one before building a
	 * new one.
	 */
	Dialog periodDialog;
	/**
	 * Parses button labels and formats picked times as 24-hour "HH:mm". A parsed label carries no
	 * date, so every parsed time falls on the same default day and comparisons depend only on the
	 * time of day.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Values last loaded from the server, compared with the inputs on leaving. They start empty,
	 * so if loading fails any non-empty input counts as a change.
	 */
	String savedWeight = "";
	String savedPace = "";
	/**
	 * Each period is "HH:mm-HH:mm" or empty. The dialog splits it on "-" into a start and an end
	 * button.
	 */
	String period1, period2, period3;
	String pedoState;

	/**
	 * Request ids are handed to WebServiceRequest and come back in onResult to route each
	 * response.
	 */
	final private int loadSettingsRequest = 0;
	final private int uploadStepRequest = 1;
	final private int sendCommandRequest = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.step_new_setting);
		// With login type 0 the model is looked up in the cached device list by matching the
		// selected id. If no entry matches, deviceModel stays 0; other login types read it from
		// config.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject jsonObject = Application.getDeviceList().getJSONObject(i);
					if (AppConfig.getInstance(StepNewSetting.this)
							.getSelectedDevice() == jsonObject.getInt("id")) {
						deviceModel = jsonObject.getInt("model");
						break;
					}
				} catch (JSONException e) {
					// A malformed entry is logged and skipped, and the search goes on.
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(this)
					.getSelectedDeviceModel();
		}
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.rl_period).setOnClickListener(this);
		findViewById(R.id.cb_pace).setOnClickListener(this);
		periodText = (TextView) findViewById(R.id.tv_period);
		paceInput = (EditText) findViewById(R.id.et_pace_cm);
		weightInput = (EditText) findViewById(R.id.et_weight_kg);
		pedometerCheckBox = (CheckBox) findViewById(R.id.cb_pace);
		// Started after the views are bound, because onResult writes into them.
		requestDeviceSettings();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			// These guards keep the equals calls below from failing on a null saved value.
			if (savedPace == null) {
				savedPace = "";
			}
			if (savedWeight == null) {
				savedWeight = "";
			}
			// Uploads only on a real change. For example, loaded weight "60" left as "60" with an
			// unchanged step length sends nothing.
			if (!savedPace.equals(paceInput.getText().toString())
					|| !savedWeight.equals(weightInput.getText().toString())) {
				uploadSettings();
			}
			StepNewSetting.this.finish();
			break;
		case R.id.cb_pace:
			// The click arrives after the box has toggled, so isChecked is the new state. The
			// command goes out at once, separately from the upload on leaving.
			if (pedometerCheckBox.isChecked()) {
				sendCommand("PEDO", "1");
			} else {
				sendCommand("PEDO", "0");
			}
			break;
		case R.id.rl_period:
			showPeriodDialog();
			break;
		default:
			break;
		}
	}

	private void showPeriodDialog() {
		if (periodDialog != null) {
			periodDialog.cancel();
		}
		View view = getLayoutInflater()
				.inflate(R.layout.dialog_select_time, null);
		periodDialog = new Dialog(StepNewSetting.this,
				R.style.transparentFrameWindowStyle);
		periodDialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = periodDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Full width is applied later through onWindowAttributesChanged(lp).
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		TextView labelA = (TextView) view.findViewById(R.id.tv_a);
		TextView labelB = (TextView) view.findViewById(R.id.tv_b);
		TextView labelC = (TextView) view.findViewById(R.id.tv_c);
		labelA.setText(StepNewSetting.this.getString(R.string.period) + "1");
		labelB.setText(StepNewSetting.this.getString(R.string.period) + "2");
		labelC.setText(StepNewSetting.this.getString(R.string.period) + "3");
		final Button startA = (Button) view.findViewById(R.id.btn_start_a);
		final Button endA = (Button) view.findViewById(R.id.btn_end_a);
		final Button startB = (Button) view.findViewById(R.id.btn_start_b);
		final Button endB = (Button) view.findViewById(R.id.btn_end_b);
		final Button startC = (Button) view.findViewById(R.id.btn_start_c);
		final Button endC = (Button) view.findViewById(R.id.btn_end_c);
		// Buttons keep their layout text unless a period was loaded. "08:00-12:00" gives start
		// "08:00" and end "12:00".
		if (!TextUtils.isEmpty(period1)) {
			startA.setText(period1.split("-")[0]);
			endA.setText(period1.split("-")[1]);
		}
		if (!TextUtils.isEmpty(period2)) {
			startB.setText(period2.split("-")[0]);
			endB.setText(period2.split("-")[1]);
		}
		if (!TextUtils.isEmpty(period3)) {
			startC.setText(period3.split("-")[0]);
			endC.setText(period3.split("-")[1]);
		}
		// Must run after the labels are set, because bindTimePicker reads the current label as the
		// picker's starting time.
		bindTimePicker(startA);
		bindTimePicker(endA);
		bindTimePicker(startB);
		bindTimePicker(endB);
		bindTimePicker(startC);
		bindTimePicker(endC);
		Button ok = (Button) view.findViewById(R.id.btn_OK);
		Button cancel = (Button) view.findViewById(R.id.btn_cancel);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// compareTo returns 1 only when start is later than end, so equal times pass.
					// For example, 09:00-08:00 is rejected but 08:00-08:00 is accepted. A label
					// that won't parse throws ParseException, caught below, which leaves the
					// dialog open with nothing sent.
					Calendar start = Calendar.getInstance();
					start.setTime(timeFormat.parse(startA.getText().toString()));
					Calendar end = Calendar.getInstance();
					end.setTime(timeFormat.parse(endA.getText().toString()));
					if (start.compareTo(end) == 1) { // 说明开始时间 大于结束时间
						Toast.makeText(StepNewSetting.this,
								R.string.time_not_right_PS, Toast.LENGTH_SHORT)
								.show();
						return;
					}

					// The same two Calendar objects are reused for periods 2 and 3.
					start.setTime(timeFormat.parse(startB.getText().toString()));
					end.setTime(timeFormat.parse(endB.getText().toString()));
					if (start.compareTo(end) == 1) { // 说明开始时间 大于结束时间
						Toast.makeText(StepNewSetting.this,
								R.string.time_not_right_PS, Toast.LENGTH_SHORT)
								.show();
						return;
					}

					start.setTime(timeFormat.parse(startC.getText().toString()));
					end.setTime(timeFormat.parse(endC.getText().toString()));
					if (start.compareTo(end) == 1) { // 说明开始时间 大于结束时间
						Toast.makeText(StepNewSetting.this,
								R.string.time_not_right_PS, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// Builds, for example, "08:00-12:00,13:00-17:00,18:00-20:00" as the WALKTIME
					// parameter.
					String period = startA.getText().toString()+"-"+endA.getText().toString()+","+
							startB.getText().toString()+"-"+endB.getText().toString()+","+
							startC.getText().toString()+"-"+endC.getText().toString();
					// The summary row shows only the first period.
					periodText.setText(startA.getText().toString()+"-"+endA.getText().toString());
					// kept, so the dialog opens again on the periods just sent
					String[] periods = period.split(",");
					period1 = periods[0];
					period2 = periods[1];
					period3 = periods[2];
					sendCommand("WALKTIME",period);
					// Closes only after all three checks pass and the command is sent.
					periodDialog.cancel();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				periodDialog.cancel();
			}
		});
		periodDialog.onWindowAttributesChanged(lp);
		periodDialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog
		periodDialog.show();
	}

	/**
	 * Reads the button's label once, when bound, as the picker's starting time. If the label
	 * doesn't parse, the error is logged and the button gets no listener, so that time can't be
	 * edited.
	 */
	private void bindTimePicker(final Button timeButton) {
		try {
			final Date initialDate = timeFormat.parse(timeButton.getText().toString());
			timeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Calendar c = Calendar.getInstance();
					c.setTime(initialDate);
					Dialog dialog = new TimePickerDialog(
							StepNewSetting.this,
							new TimePickerDialog.OnTimeSetListener() {

								@Override
								public void onTimeSet(TimePicker view,
										int hour, int minute) {
									// Only hour and minute matter here, since timeFormat prints
									// just those.
									Calendar c = Calendar.getInstance();
									c.set(Calendar.HOUR_OF_DAY, hour);
									c.set(Calendar.MINUTE, minute);
									timeButton.setText(timeFormat.format(c
											.getTime()));
								}
							}, c.get(Calendar.HOUR_OF_DAY), c
									.get(Calendar.MINUTE), true);
					dialog.show();
				}
			});
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the selected DeviceID; the answer reaches onResult with loadSettingsRequest.
	 */
	private void requestDeviceSettings() {
		WebServiceRequest wsr = new WebServiceRequest(this, loadSettingsRequest, true,
				"GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		wsr.addResultListener(this);
		wsr.executeOnUi(params);
	}

	/**
	 * Sends the current text of both fields as typed, including empty text.
	 */
	private void uploadSettings() {
		WebServiceRequest wsr = new WebServiceRequest(this, uploadStepRequest, true,
				"UpdateStep");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		params.put("Tizhong", weightInput.getText().toString());
		params.put("Buju", paceInput.getText().toString());
		wsr.addResultListener(this);
		wsr.executeOnUi(params);
	}

	/**
	 * SN and Model are sent as fixed values; DeviceID picks the target and CommandType names the
	 * command. The key "Paramter" is used exactly as spelled.
	 */
	private void sendCommand(String commandType, String parameter) {
		WebServiceRequest wsr = new WebServiceRequest(this, sendCommandRequest, true,
				"SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", parameter);
		wsr.addResultListener(this);
		wsr.executeOnUi(params);
	}

	@Override
	public void onResult(String methodName, int id, String result) {
		try {
			if (id == loadSettingsRequest) {
				JSONObject json = new JSONObject(result);
				// Any state other than 0 leaves every field untouched. A missing key makes
				// getString throw, and the fields after it stay unfilled.
				if (json.getInt("state") == 0) {
					savedPace = json.getString("buju");
					savedWeight = json.getString("tizhong");
					pedoState = json.getString("pedo");
					String jbqTime = json.getString("jbqTime");
					// "08:00-12:00,13:00-17:00" gives period1 and period2, and period3 becomes "".
					String[] periods = jbqTime.split(",");
					if(periods.length != 0){
						period1 = periods[0];
						// fewer periods leave the others empty, so their buttons keep the defaults
						period2 = periods.length > 1 ? periods[1] : "";
						period3 = periods.length > 2 ? periods[2] : "";
						periodText.setText(period1);
					}
					paceInput.setText(savedPace);
					weightInput.setText(savedWeight);
					// Checked only for "1". setChecked fires no click, so no PEDO command is sent
					// here.
					pedometerCheckBox.setChecked(pedoState.equals("1"));
				}
			} else if (id == uploadStepRequest) {
				if (result.equals("1")) {

				}
			} else if (id == sendCommandRequest) {
				// Codes -1 to -5 each map to their own message. Any other reply shows the
				// commandsending message.
				if (result.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist,
							3000).show();
				} else if (result.equals("-2")) {
					Toast.makeText(this, R.string.device_offline,
							3000).show();
				} else if (result.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed,
							3000).show();
				} else if (result.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid,
							3000).show();
				} else if (result.equals("-5")) {
					Toast.makeText(this, R.string.commandsave,
							3000).show();
				} else {
					Toast.makeText(StepNewSetting.this,
							R.string.commandsending, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back runs the same changed-value upload as the back button. Returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!savedPace.equals(paceInput.getText().toString())
					|| !savedWeight.equals(weightInput.getText().toString())) {
				uploadSettings();
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
