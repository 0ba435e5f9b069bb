/*
 * Shows three body-temperature measurement modes: single, cycle and timing. Each mode opens a
 * dialog that sends a device command through the web service. At start it works out the device
 * model and loads the stored device settings (request code 0); the BODYTEMP and BTTIMESET strings
 * from that reply prefill the cycle and timing dialogs. A sent command (request code 1) returns
 * either a negative error code or a command id. For a command id, a progress dialog and a
 * 50-second timer start, and GetResponse is polled (request code 2) up to three times. The fields
 * command, commandId, sendAttempts, timeoutTimer and progressDialog carry this exchange from one
 * callback to the next.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the result listener on every request it makes, so all replies arrive in
 * onResult and are told apart by request code.
 */
public class Measure extends Activity implements WebServiceRequest.ResultListener {
	private ListView listView;
	private MeasureItemAdapter listAdapter;
	private List<Integer> measureTypes;
	private Map<Integer, Integer> measureIcons;
	/**
	 * Raw BODYTEMP setting from the server in the form "state,count", e.g. "1,6"; stays null until
	 * settings arrive.
	 */
	private String intervalSetting;
	/**
	 * Raw BTTIMESET setting from the server: three comma-separated "HH:mm-mode" slots, e.g.
	 * "08:00-0,12:30-1,20:00-0".
	 */
	private String timingSetting;
	/**
	 * Type of the last command sent; the timeout messages check it for "PIC".
	 */
	private String command;
	private ProgressDialog progressDialog;
	/**
	 * Id returned by SendCommandByAPP, passed to every GetResponse poll for that command.
	 */
	private int commandId;
	/**
	 * Number of GetResponse polls made for the current command; reset to 1 when a new command id
	 * arrives.
	 */
	private int sendAttempts;
	/**
	 * Fires the 50-second give-up for the current command; set to null once it has run.
	 */
	Timer timeoutTimer;
	/**
	 * Model of the selected device; the single measurement only sends a command when this is 220.
	 */
	private int deviceModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_healthy);
		// The configured model is the default; for login type 0 it is replaced by the "model" of
		// the device-list entry whose "id" matches the selected device.
		deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject obj = Application.getDeviceList().getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == obj
							.getInt("id")) {
						deviceModel = obj.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		}
		Log.e("aaa", "-----model===" + deviceModel);
		// Row order in the list follows this list; dispatch compares resource ids rather than
		// positions, so reordering it keeps each row tied to its dialog.
		measureTypes = new LinkedList<Integer>();
		measureTypes.add(R.string.single_measurement);
		measureTypes.add(R.string.cycle_measurement);
		measureTypes.add(R.string.timing_measurement);
		initMeasureIcons();

		

		// == Get References ==
		listView = (ListView) findViewById(R.id.listView);
		listAdapter = new MeasureItemAdapter(this);
		listView.setAdapter(listAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				handleMeasureSelected(position);
			}
		});
		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.textView_Title)).setText(getResources()
				.getString(R.string.measuing_body_temperature));
		// Loads the stored settings up front so the cycle and timing dialogs can show the current
		// values.
		requestDeviceSetInfo(true);
	}

	private void handleMeasureSelected(int position) {
		// Resource ids are boxed Integers here, so equals compares the id values.
		if (measureTypes.get(position).equals(R.string.single_measurement)) {
			showSingleMeasureDialog(getResources().getString(
					R.string.single_measurement));
		} else if (measureTypes.get(position).equals(
				R.string.cycle_measurement)) {
			showCycleMeasureDialog(getResources().getString(
					R.string.cycle_measurement));
		} else if (measureTypes.get(position).equals(
				R.string.timing_measurement)) {
			showTimingMeasureDialog(getResources().getString(
					R.string.timing_measurement));
		}
	}

	/**
	 * Shared by the single and timing dialogs; each call replaces it with a fresh builder.
	 */
	AlertDialog.Builder dialogBuilder;

	private void showSingleMeasureDialog(String title) {
		dialogBuilder = new AlertDialog.Builder(Measure.this);
		dialogBuilder
				// set title of dialog
				.setTitle(title)
				// set Message of dialog
				.setMessage(R.string.sure_send_command)
				// Set cancel button
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.dismiss();
							}
						})
				// Set Positive button
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, send command
								if (deviceModel == 220) {
									sendCommand("BODYTEMP2", "", 1);
								}
							}
						});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	private void showCycleMeasureDialog(String title) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		String[] stateStrings = new String[] {
				getResources().getString(R.string.interval_measurement_off),
				getResources().getString(R.string.interval_measurement_on) };
		ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, stateStrings);
		final Spinner intervalSpinner = new Spinner(this);
		intervalSpinner.setAdapter(intervalAdapter);
		final EditText intervalEdit = new EditText(this);
		// The hint states the allowed range, but the field itself only limits input to digits and
		// at most six characters; the range is checked on confirm.
		intervalEdit.setHint(R.string.range_1_12);
		intervalEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		intervalEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				6) });
		// Without a server setting, the spinner shows the last confirmed state, which starts at 0
		// (off).
		if (TextUtils.isEmpty(intervalSetting)) {
			intervalSpinner.setSelection(state);
			intervalEdit.setEnabled(false);
		} else {
			try {
				String[] values = intervalSetting.split(",");
				// Only a value with at least two parts is applied, e.g. "1,6" gives state 1 and
				// count 6; a shorter value leaves the previous state and count in place.
				if (values.length > 1) {
					state = Integer.parseInt(values[0]);
					intervalCount = Integer.parseInt(values[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any nonzero state counts as on, so the spinner goes to position 1 and the count is
			// shown for editing.
			if (state != 0) {
				intervalSpinner.setSelection(1);
				intervalEdit.setEnabled(true);
				intervalEdit.setText(String.valueOf(intervalCount));
			} else {
				intervalSpinner.setSelection(0);
				intervalEdit.setEnabled(false);
			}
		}
		layout.addView(intervalSpinner);
		layout.addView(intervalEdit);
		intervalSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						switch (position) {
						case 0:
							intervalEdit.setEnabled(false);
							break;
						case 1:
							intervalEdit.setEnabled(true);
							break;
						default:
							break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setView(layout);

		// Set cancel button
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
					}
				})
				// Set Positive button
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Choosing off keeps the previous count, so the parameter becomes
								// e.g. "0,1" with the default count.
								if (intervalSpinner.getSelectedItemPosition() == 0) {
									state = intervalSpinner
											.getSelectedItemPosition();
								} else {
									if (intervalEdit.getText().toString()
											.length() > 0) {
										state = intervalSpinner
												.getSelectedItemPosition();
										intervalCount = Integer
												.parseInt(intervalEdit
														.getText().toString());
										// Counts outside 1 to 12 show a toast and return before
										// sending, e.g. "13" sends nothing.
										if (intervalCount < 1
												|| intervalCount > 12) {
											Toast.makeText(
													Measure.this,
													getResources().getString(
															R.string.range_1_12),
													Toast.LENGTH_SHORT).show();
											return;
										}
									} else {
										Toast.makeText(
												Measure.this,
												getResources()
														.getString(
																R.string.range_1_12),
												Toast.LENGTH_SHORT).show();
										return;
									}
								}
								// The parameter reuses the server's "state,count" format, e.g. on
								// with 6 sends "1,6".
								sendCommand("BODYTEMP", state + "," + intervalCount, 1);
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * Slot times and modes are fields, so values parsed from the server or picked in one dialog
	 * remain for the next one.
	 */
	String timeSlot1 = "00:00", timeSlot2 = "00:00", timeSlot3 = "00:00";
	LinearLayout timingLayout;
	EditText timeSlot1Edit, timeSlot2Edit, timeSlot3Edit;
	int timeSlot1Mode = 0, timeSlot2Mode = 0, timeSlot3Mode = 0;

	private void showTimingMeasureDialog(String title) {
		if (!TextUtils.isEmpty(timingSetting)) {
			String[] values = timingSetting.split(",");
			// At least three comma parts are needed; each part splits on "-" into a time and a
			// mode, e.g. "12:30-1" gives 12:30 and mode 1.
			if (values.length > 2) {
				String[] timeSlot1Temp = values[0].split("-");
				timeSlot1 = timeSlot1Temp[0];
				timeSlot1Mode = Integer.parseInt(timeSlot1Temp[1]);

				String[] timeSlot2Temp = values[1].split("-");
				timeSlot2 = timeSlot2Temp[0];
				timeSlot2Mode = Integer.parseInt(timeSlot2Temp[1]);

				String[] timeSlot3Temp = values[2].split("-");
				timeSlot3 = timeSlot3Temp[0];
				timeSlot3Mode = Integer.parseInt(timeSlot3Temp[1]);
			}
		}
		timingLayout = new LinearLayout(this);
		timingLayout.setOrientation(LinearLayout.VERTICAL);
		timingLayout.setGravity(Gravity.CENTER);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 0, 10, 0);
		// First time setting
		LinearLayout timeSlot1Layout = new LinearLayout(this);
		timeSlot1Layout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams layoutParams1 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams1.setMargins(0, 5, 0, 0);
		timingLayout.addView(timeSlot1Layout, layoutParams1);
		timeSlot1Edit = new EditText(this);
		// Not focusable, so a tap reaches the click listener below and opens a time picker instead
		// of the keyboard.
		timeSlot1Edit.setCursorVisible(false);
		timeSlot1Edit.setFocusable(false);
		timeSlot1Edit.setFocusableInTouchMode(false);
		timeSlot1Edit.setText(timeSlot1);
		timeSlot1Layout.addView(timeSlot1Edit, layoutParams);
		String[] timeSlot1Strings = new String[] {
				getResources().getString(R.string.every_day),
				getResources().getString(R.string.once) };
		ArrayAdapter<String> timeSlot1Adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, timeSlot1Strings);
		final Spinner timeSlot1Spinner = new Spinner(this);
		timeSlot1Spinner.setAdapter(timeSlot1Adapter);
		// The mode is the spinner position: 0 is every day and 1 is once, following the order of
		// the strings above.
		timeSlot1Spinner.setSelection(timeSlot1Mode);
		timeSlot1Spinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						switch (position) {
						case 0:
							timeSlot1Mode = 0;
							break;
						case 1:
							timeSlot1Mode = 1;
							break;
						default:
							break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		timeSlot1Layout.addView(timeSlot1Spinner);

		// Second time setting
		LinearLayout timeSlot2Layout = new LinearLayout(this);
		LayoutParams layoutParams2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.setMargins(0, 5, 0, 0);
		timingLayout.addView(timeSlot2Layout, layoutParams2);
		timeSlot2Edit = new EditText(this);
		timeSlot2Edit.setCursorVisible(false);
		timeSlot2Edit.setFocusable(false);
		timeSlot2Edit.setFocusableInTouchMode(false);
		timeSlot2Edit.setText(timeSlot2);
		timeSlot2Layout.addView(timeSlot2Edit, layoutParams);
		String[] timeSlot2Strings = new String[] {
				getResources().getString(R.string.every_day),
				getResources().getString(R.string.once) };
		ArrayAdapter<String> timeSlot2Adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, timeSlot2Strings);
		final Spinner timeSlot2Spinner = new Spinner(this);
		timeSlot2Spinner.setAdapter(timeSlot2Adapter);
		timeSlot2Spinner.setSelection(timeSlot2Mode);
		timeSlot2Spinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						switch (position) {
						case 0:
							timeSlot2Mode = 0;
							break;
						case 1:
							timeSlot2Mode = 1;
							break;
						default:
							break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		timeSlot2Layout.addView(timeSlot2Spinner);

		// Third time setting
		LinearLayout timeSlot3Layout = new LinearLayout(this);
		LayoutParams layoutParams3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams3.setMargins(0, 5, 0, 0);
		timingLayout.addView(timeSlot3Layout, layoutParams3);
		timeSlot3Edit = new EditText(this);
		timeSlot3Edit.setCursorVisible(false);
		timeSlot3Edit.setFocusable(false);
		timeSlot3Edit.setFocusableInTouchMode(false);
		timeSlot3Edit.setText(timeSlot3);
		timeSlot3Layout.addView(timeSlot3Edit, layoutParams);
		String[] timeSlot3Strings = new String[] {
				getResources().getString(R.string.every_day),
				getResources().getString(R.string.once) };
		ArrayAdapter<String> timeSlot3Adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, timeSlot3Strings);
		final Spinner timeSlot3Spinner = new Spinner(this);
		timeSlot3Spinner.setAdapter(timeSlot3Adapter);
		timeSlot3Spinner.setSelection(timeSlot3Mode);
		timeSlot3Spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					timeSlot3Mode = 0;
					break;
				case 1:
					timeSlot3Mode = 1;
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		timeSlot3Layout.addView(timeSlot3Spinner);

		// One listener serves all three time fields; the clicked view tells which field to update.
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				final EditText timeEdit = (EditText) view;
				try {
					// Starts the picker at the field's current "HH:mm" value; text that cannot be
					// parsed falls back to midnight today.
					calendar.setTime(timeFormat.parse(timeEdit.getText()
							.toString()));
				} catch (ParseException e) {
					e.printStackTrace();
					Date date = new Date();
					date.setHours(0);
					date.setMinutes(0);
					date.setSeconds(0);
					calendar.setTime(date);
				}
				// The final true makes the picker use 24-hour mode, which matches the HH:mm format
				// written back.
				new TimePickerDialog(Measure.this,
						new OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								view.clearFocus();
								calendar.set(Calendar.HOUR_OF_DAY, view
										.getCurrentHour());
								calendar.set(Calendar.MINUTE, view
										.getCurrentMinute());
								timeEdit.setText(timeFormat.format(calendar
										.getTime()));
							}
						}, calendar.get(Calendar.HOUR_OF_DAY), calendar
								.get(Calendar.MINUTE), true).show();
			}
		};
		timeSlot1Edit.setOnClickListener(onClickListener);
		timeSlot2Edit.setOnClickListener(onClickListener);
		timeSlot3Edit.setOnClickListener(onClickListener);

		dialogBuilder = new AlertDialog.Builder(Measure.this);
		dialogBuilder
				// set title of dialog
				.setTitle(title)
				.setView(timingLayout)
				// Set cancel button
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, just close
								// the dialog box and do nothing
							}
						})

				.setNeutralButton(getString(R.string.turn_off),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								sendCommand("BTTIMESET", "", 1);
							}
						})
				// Set Positive button
				.setPositiveButton(getString(R.string.turn_on),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The parameter is built in the same format the server returns,
								// e.g. "08:00-0,12:30-1,20:00-0".
								sendCommand(
										"BTTIMESET",
										timeSlot1Edit.getText().toString()
												+ "-" + timeSlot1Mode + ","
												+ timeSlot2Edit.getText()
														.toString() + "-"
												+ timeSlot2Mode + ","
												+ timeSlot3Edit.getText()
														.toString() + "-"
												+ timeSlot3Mode, 1);
							}
						});

		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Shared by the cycle dialog's setup and its confirm button, so a confirmed value is what the
	 * dialog shows when it opens again.
	 */
	int state = 0;
	int intervalCount = 1;

	private void sendCommand(String commandType, String paramter, int requestCode) {
		// Stored so the timeout messages in onResult can tell which command is waiting.
		command = commandType;
		// Every caller here passes 1.
		WebServiceRequest request = new WebServiceRequest(this, requestCode, true,
				"SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The serial number is left empty and the model is sent as 0; the device is identified by
		// DeviceID only.
		params.put("SN", "");
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", paramter);
		request.addResultListener(this);
		request.executeOnUi(params);
	}

	/**
	 * Uses request code 0, so the reply is parsed in the settings branch of onResult.
	 */
	private void requestDeviceSetInfo(boolean isCancelable) {
		WebServiceRequest request = new WebServiceRequest(this, 0, isCancelable,
				"GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		request.addResultListener(this);
		request.executeOnUi(params);
	}

	private void initMeasureIcons() {
		measureIcons = new HashMap<Integer, Integer>();
		measureIcons.put(R.string.single_measurement, R.drawable.dccl_icon);
		measureIcons.put(R.string.cycle_measurement, R.drawable.xhcl_icon);
		measureIcons.put(R.string.timing_measurement, R.drawable.dscl_icon);
	}

	/**
	 * Builds one row per entry in measureTypes, with the label and icon keyed by the entry's
	 * string resource id.
	 */
	private class MeasureItemAdapter extends BaseAdapter {
		private Context mContext;

		public MeasureItemAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return measureTypes.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position alone; the click handler looks the type up in
			// measureTypes.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout row;
			// A recycled row is reused as is; its text and icon are overwritten below.
			if (convertView == null) {
				row = (RelativeLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.setting_item, parent, false);
			} else {
				row = (RelativeLayout) convertView;
			}
			TextView nameText = ((TextView) row
					.findViewById(R.id.textView_name));
			nameText.setText(measureTypes.get(position));
			ImageView iconView = ((ImageView) row
					.findViewById(R.id.imageView_icon));
			// A type with no icon in the map keeps whatever icon the row already had.
			if (measureIcons.containsKey(measureTypes.get(position))) {
				iconView.setImageResource(measureIcons.get(measureTypes
						.get(position)));
			}
			return row;
		}
	}

	/**
	 * Created on the activity's thread, so its messages run on the main thread where the dialog
	 * can be shown; cancelable is off, so only the dismiss handler closes it.
	 */
	private Handler showProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(Measure.this);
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

	@Override
	public void onResult(String method, int requestCode, String resultString) {
		// Code 0 is the settings reply: state 0 stores the two setting strings, and state 2002
		// means no result.
		if (requestCode == 0) {
			try {
				JSONObject jsonObject = new JSONObject(resultString);
				int stateCode = jsonObject.getInt("state");
				if (stateCode == 0) {
					// Get the function settings of the current device
					if (jsonObject.has("BODYTEMP")) {
						intervalSetting = jsonObject.getString("BODYTEMP");
					}
					if (jsonObject.has("BTTIMESET")) {
						timingSetting = jsonObject.getString("BTTIMESET");
					}
				} else if (stateCode == 2002) {
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(this, R.string.getdataerror,
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestCode == 1) {
			// Replies "-1" to "-5" are error or status codes.
			if (resultString.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist,
						Toast.LENGTH_LONG).show();
			} else if (resultString.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG)
						.show();
			} else if (resultString.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed,
						Toast.LENGTH_LONG).show();
			} else if (resultString.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid,
						Toast.LENGTH_LONG).show();
			} else if (resultString.equals("-5")) {
				Toast.makeText(this, R.string.commandsave,
						Toast.LENGTH_LONG).show();
				// The stored settings are reloaded after a saved command, so a reopened dialog
				// shows what the server now holds.
				requestDeviceSetInfo(false);
			} else {
				// Any other reply is read as the new command id. The old timer is cancelled and a
				// 50-second one started, the attempt count is reset, and the first poll is made.
				showProgressHandler.sendEmptyMessage(0);
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				// timeout
				timeoutTimer = new Timer();
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// A timer thread has no looper of its own, and a Toast needs one, so the
						// toasts below are shown from the main thread.
						runOnUiThread(new Runnable() {
							public void run() {
								// The dialog is null once a poll has already finished the command,
								// so a late timer does nothing visible.
								if (progressDialog != null) {
									if (command.equals("PIC")) {
										Toast.makeText(Measure.this,
												R.string.commandsave,
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(Measure.this,
												R.string.commandsendtimeout,
												Toast.LENGTH_LONG).show();
									}
									dismissProgressHandler.sendEmptyMessage(0);
								}
							}
						});
						// Cleared so later cancel checks skip a timer that has already run.
						timeoutTimer = null;
					}
				}, 50 * 1000);
				sendAttempts = 1;
				commandId = Integer.parseInt(resultString);
				requestResponseHandler.sendEmptyMessage(0);
			}
		} else if (requestCode == 2) {
			try {
				JSONObject jsonObject = new JSONObject(resultString);
				int stateCode = jsonObject.getInt("state");
				if (stateCode == 0) {
					int isResponse = jsonObject.getInt("isResponse");
					if (isResponse == 0) {
						// Polls are retried while fewer than three have been made: attempt 1 is
						// made right away, then attempts 2 and 3 each after a 5-second wait. If
						// the third is still unanswered, the command is reported as timed out.
						if (sendAttempts < 3) {
							try {
								Thread.sleep(5 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							sendAttempts++;
							requestResponseHandler.sendEmptyMessage(0);
						} else {
							// "PIC" is reported as saved rather than timed out, the same as in the
							// timer.
							if (command.equals("PIC")) {
								Toast.makeText(this, R.string.commandsave,
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(this,
										R.string.commandsendtimeout,
										Toast.LENGTH_LONG).show();
							}
							if (timeoutTimer != null) {
								timeoutTimer.cancel();
								timeoutTimer.purge();
							}
							dismissProgressHandler.sendEmptyMessage(0);
						}
					} else {
						// Once the device answers, the timer and dialog are cleared and the
						// settings are reloaded, so the dialogs show the new values.
						Toast.makeText(this, R.string.commandsendsuccess,
								Toast.LENGTH_LONG).show();
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						requestDeviceSetInfo(false);
					}
				} else if (stateCode == 2002) {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG)
							.show();
				} else {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror,
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes one GetResponse poll for commandId with the user's time zone, using request code 2;
	 * each retry in onResult sends this message again.
	 */
	private Handler requestResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebServiceRequest request = new WebServiceRequest(
						Measure.this, 2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", AppConfig.getInstance(Measure.this)
						.getTimeZone());
				request.addResultListener(Measure.this);
				request.executeInBackground(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sets the dialog to null after dismissing it; that null is how the timeout task tells a
	 * finished command from a pending one.
	 */
	private Handler dismissProgressHandler = new Handler() {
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
	 * Used both to parse the text in the time fields and to format the picked time, so both stay
	 * in the "HH:mm" form the BTTIMESET parameter uses.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Shared by all three time fields; each click resets it from the clicked field before the
	 * picker opens.
	 */
	private Calendar calendar = Calendar.getInstance();
}
