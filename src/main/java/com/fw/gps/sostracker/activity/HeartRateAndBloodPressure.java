/*
 * Shows a small menu of heart-rate actions for the selected tracker and turns each choice into a
 * device command sent through the SendCommandByAPP web method. The device model picks which menu
 * items appear and which dialog opens. A successful send returns a command ID, which is polled
 * through GetResponse at most three times while a progress dialog and a 50-second Timer run.
 * Whichever ends first, a reply, an error state or the timer, dismisses the dialog. Device
 * settings come from GetDeviceSetInfo and are shared through fields that fill the dialogs: request
 * type 0 supplies the alarm thresholds and type 100 the timed-upload interval.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All web results come back through onResult, and the requestType passed to each WebServiceRequest
 * says which branch handles them: 0 for thresholds, 1 for a send, 2 for polling and 100 for the
 * timed-upload setting.
 */
public class HeartRateAndBloodPressure extends Activity implements WebServiceRequest.ResultListener {

	/**
	 * Command type of the last send; the timeout and poll-exhausted paths check it against "PIC"
	 * to choose which toast to show.
	 */
	private String command;// 命令


	/**
	 * ID parsed from a successful SendCommandByAPP result; requestResponseHandler sends it to
	 * GetResponse on every poll.
	 */
	private int commandId;
	private int deviceModel;//设备型号
	private int minHeartRate;//最小
	private int maxHeartRate;//最大
	/**
	 * Timed-measurement interval in seconds, read from the "hrtstart" field; 0 makes the timing
	 * dialog open with the close option selected.
	 */
	private int hrtStartSeconds;
	private int uploadIntervalSeconds;//上传时间间隔，单位是秒
	private ListView listView;
	private HealthItemAdapter itemAdapter;
	/**
	 * String resource IDs in display order; the list position is used both as the adapter row and
	 * as the click index.
	 */
	private List<Integer> menuItems; // 菜单项
	/**
	 * Maps a menu string resource to its row icon; both measurement items share one drawable.
	 */
	private Map<Integer, Integer> iconMap;
	/**
	 * Number of GetResponse polls made for the current command, reset to 1 each time a new command
	 * ID arrives.
	 */
	private int sendAttempts;
	/**
	 * Non-null only while the wait dialog is showing; the timeout task checks it to know whether a
	 * reply already closed the dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * At most one pending timeout; any earlier timer is cancelled before a new one is made, and
	 * the task sets this back to null after it fires.
	 */
	Timer timeoutTimer;
	LinearLayout settingLayout;
	android.app.AlertDialog.Builder dialogBuilder;
	EditText highValueEdit;
	EditText minValueEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_healthy);

		// Fallback model; for login type 0 it stays in place only when no device in the list
		// matches the selected ID.
		deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();

		Application app = (Application) getApplication();
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < app.getDeviceList().length(); i++) {
				try {

					JSONObject device = app.getDeviceList().getJSONObject(i);
					// Each entry is matched by its "id" field; a row that fails to parse is logged
					// and the scan goes on to the next one.
					if (AppConfig.getInstance(HeartRateAndBloodPressure.this).getSelectedDevice() == device.getInt("id")) {

						deviceModel = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(HeartRateAndBloodPressure.this).getSelectedDeviceModel();
		}

		Log.e("aaa", "-----model===" + deviceModel);

		menuItems = new LinkedList<Integer>();
		// These four models get a one-shot measurement item, and every other model gets the
		// timed-measurement item; the alarm-threshold item is always added second.
		if (deviceModel == 216 || deviceModel == 204|| deviceModel ==219|| deviceModel == 220) {
			menuItems.add(R.string.heart_rate_measurement);
		} else {
			menuItems.add(R.string.heart_rate_timing_measurement);
		}

		menuItems.add(R.string.abnormal_heart_rate_setting);

		initIconMap();

		listView = (ListView) findViewById(R.id.listView);
		itemAdapter = new HealthItemAdapter(this);
		listView.setAdapter(itemAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMenuItemClick(position);
			}
		});

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HeartRateAndBloodPressure.this.finish();
			}
		});

		((TextView) findViewById(R.id.textView_Title)).setText(getResources().getString(R.string.heart_rate_and_blood_pressure));
		// Both calls hit GetDeviceSetInfo, but with request types 0 and 100, so onResult reads the
		// thresholds from one reply and hrtstart from the other.
		requestDeviceSetInfo(true);
		requestDeviceSettings();
	}

	@Override
	protected void onDestroy() {
		// A pending command timeout goes with the screen.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the string resource stored at the clicked position, not on the position
	 * itself, so reordering menuItems needs no change here.
	 */
	private void onMenuItemClick(final int position) {

		if (menuItems.get(position).equals(R.string.heart_rate_measurement)) {
			// Model 204 shows the measurement label but opens the timing dialog, whose title then
			// reads as measurement.
			if (deviceModel == 204) {
				showTimingMeasurementDialog();
			} else {
				showHeartRateMeasurementDialog();
			}

		} else if (menuItems.get(position).equals(R.string.heart_rate_timing_measurement)) {
			showTimingMeasurementDialog();
		} else if (menuItems.get(position).equals(R.string.abnormal_heart_rate_setting)) {
			showAbnormalSettingDialog();
		}
	}

	// 心率测量
	private void showHeartRateMeasurementDialog() {
		dialogBuilder = new android.app.AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.heart_rate_measurement)).setMessage(R.string.sure_send_command)
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Model 204 never reaches this dialog, so in practice these are the only
						// models that show it; the parameter "1" is sent as a fixed value.
						if (deviceModel == 216 || deviceModel ==219|| deviceModel ==220) {
							sendCommand("HRTSTART", String.valueOf(1), 1);
						}

					}
				});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	// 心率定时测量
	private void showTimingMeasurementDialog() {
		// Builds the view in code: a spinner with two modes (close or custom) above a numeric
		// field that takes minutes and is enabled only for the custom mode.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		String[] modes = new String[] { getResources().getString(R.string.close_upload), getResources().getString(R.string.custom_upload) };// 上传方式
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modes);
		final Spinner uploadModeSpinner = new Spinner(this);
		uploadModeSpinner.setAdapter(adapter);
		final EditText intervalEdit = new EditText(this);
		intervalEdit.setHint(R.string.notice_heart);
		intervalEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		intervalEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });// 上传时间间隔的输入只能允许6个字符
		if (hrtStartSeconds != 0) {
			uploadModeSpinner.setSelection(1);
			intervalEdit.setEnabled(true);
			// The stored value is in seconds and the field shows minutes, e.g. 1800 seconds is
			// shown as 30; integer division drops any remainder.
			intervalEdit.setText(String.valueOf(hrtStartSeconds / 60));
		} else {
			uploadModeSpinner.setSelection(0);
			intervalEdit.setEnabled(false);
		}
		layout.addView(uploadModeSpinner);
		layout.addView(intervalEdit);

		// Toggles the field's enabled state only; text typed earlier stays when the close mode is
		// chosen.
		uploadModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						intervalEdit.setEnabled(false);
						break;
					case 1:
						intervalEdit.setEnabled(true);
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(HeartRateAndBloodPressure.this);
		if (deviceModel == 204) {
			dialogBuilder.setTitle(R.string.heart_rate_measurement);
		} else {
			dialogBuilder.setTitle(R.string.heart_demand);
		}
		dialogBuilder.setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Close mode sends "0", the spinner position itself, as the HRTSTART parameter.
				if (uploadModeSpinner.getSelectedItemPosition() == 0) {
					uploadIntervalSeconds = uploadModeSpinner.getSelectedItemPosition();
				} else {
					if (intervalEdit.getText().toString().length() > 0) {
						// Minutes become seconds, e.g. an input of 10 gives 600. The length filter
						// of 6 digits keeps the product within int range.
						uploadIntervalSeconds = Integer.parseInt(intervalEdit.getText().toString()) * 60;
						// The accepted range is 300 to 43200 seconds, i.e. 5 to 720 minutes; an
						// input of 4 gives 240 and is rejected without sending.
						if (uploadIntervalSeconds < 300 || uploadIntervalSeconds > 43200) {
							// An empty or out-of-range entry clicks the btn_right view and returns
							// before sendCommand, so no command goes out.
							findViewById(R.id.btn_right).performClick();
							return;
						}
					} else {
						findViewById(R.id.btn_right).performClick();
						return;
					}
				}
				sendCommand("HRTSTART", String.valueOf(uploadIntervalSeconds), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();

	}

	// 异常设置
	private void showAbnormalSettingDialog() {
		// The edit fields are kept in fields so the confirm listener can read them. They are
		// prefilled with the thresholds from the last type-0 reply, which are 0 until that reply
		// arrives.
		settingLayout = new LinearLayout(this);
		settingLayout.setOrientation(LinearLayout.VERTICAL);

		highValueEdit = new EditText(this);
		highValueEdit.setHint(getResources().getString(R.string.highest_value));
		highValueEdit.setFocusable(true);
		highValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		highValueEdit.setText(String.valueOf(maxHeartRate));//异常设置里的最高值
		settingLayout.addView(highValueEdit);

		minValueEdit = new EditText(this);
		minValueEdit.setHint(getResources().getString(R.string.minimum_value));
		minValueEdit.setFocusable(true);
		minValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		minValueEdit.setText(String.valueOf(minHeartRate)); //异常设置里的最小值
		settingLayout.addView(minValueEdit);
		dialogBuilder = new android.app.AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.abnormal_heart_rate_setting)).setView(settingLayout)
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The parameter is high then low joined by a dash, e.g. "120-50" for a
						// high of 120 and a low of 50.
						sendCommand("BPHRTSET", highValueEdit.getText().toString().trim() + "-" + minValueEdit.getText().toString().trim(), 1);
					}
				});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Records the command type for the later timeout toast and posts it for the selected device;
	 * the reply arrives in onResult under requestType, which callers here always set to 1.
	 */
	private void sendCommand(final String cmd, String param, int requestType) {
		command = cmd;
		WebServiceRequest request = new WebServiceRequest(this, requestType, true, "SendCommandByAPP");
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("SN", "");
		args.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		args.put("CommandType", cmd);
		args.put("Model", 0);
		args.put("Paramter", param);
		request.addResultListener(this);
		request.executeOnUi(args);
	}

	//设备详情
	private void requestDeviceSetInfo(boolean showProgress) {
		// The showProgress flag is true only for the first load. Reloads after a send pass false,
		// so they run without the progress display.
		WebServiceRequest request = new WebServiceRequest(this, 0, showProgress, "GetDeviceSetInfo");
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		request.addResultListener(this);
		request.executeOnUi(args);
	}

	/**
	 * 命令返回结果
	 */
	@Override
	public void onResult(String method, int requestType, String result) {
		if (requestType == 0) { // 获取设备相关信息
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				// State 2002 and any other non-zero state only show a toast and leave the current
				// thresholds untouched.
				if (state == 0) {
					if (json.has("maxHRT")) {
						maxHeartRate = json.getInt("maxHRT");
					}
					if (json.has("minHRT")) {
						minHeartRate = json.getInt("minHRT");
					}
				} else if (state == 2002) {
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestType == 1) { // 获取指令ID
			// Negative results from -1 to -5 are status codes; any other result is parsed as the
			// integer command ID.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, Toast.LENGTH_LONG).show();
			} else if (result.equals("-5")) {
				// -5 is reported as saved for later sending and only reloads the thresholds; no
				// polling or progress dialog follows.
				Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();
				requestDeviceSetInfo(false);
			} else {
				// Ordering matters: the wait dialog and the timer start before the first poll, so
				// any poll outcome finds them ready to cancel.
				showProgressHandler.sendEmptyMessage(0);
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				// 50000 ms is an overall limit that covers all polls, including the 5-second
				// pauses between them.
				timeoutTimer = new Timer();
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// This runs on the Timer thread, which has no Looper, and Toast needs one, so
						// the toast is shown from the main thread.
						// Dismissing the dialog is posted to dismissProgressHandler, which was
						// created on the main thread.
						runOnUiThread(new Runnable() {
							public void run() {
								// A null dialog means a poll result already dismissed it, so the
								// timeout does nothing in that case.
								if (progressDialog != null) {
									if (command.equals("PIC")) {
										Toast.makeText(HeartRateAndBloodPressure.this, R.string.commandsave, Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(HeartRateAndBloodPressure.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
									}
									dismissProgressHandler.sendEmptyMessage(0);
								}
							}
						});
						// Clearing the field lets later cancel paths skip this timer, since it has
						// already fired.
						timeoutTimer = null;
					}
				}, 50000);
				// The first GetResponse counts as attempt 1, so with the check below at most three
				// polls are made per command.
				sendAttempts = 1;
				commandId = Integer.parseInt(result);
				requestResponseHandler.sendEmptyMessage(0);
			}
		} else if (requestType == 2) { // 分析GetResponse内容
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					// isResponse 0 means no reply yet. Attempts 1 and 2 each wait 5 seconds and
					// poll again; after the third poll the timeout toast shows and the wait ends.
					if (json.getInt("isResponse") == 0) {
						if (sendAttempts < 3) {
							try {
								// This pause runs on the thread that delivers onResult, before the
								// next poll is posted.
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							sendAttempts++;
							requestResponseHandler.sendEmptyMessage(0);
						} else {
							if (command.equals("PIC")) {
								Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
							}

							if (timeoutTimer != null) {
								timeoutTimer.cancel();
								timeoutTimer.purge();
							}
							dismissProgressHandler.sendEmptyMessage(0);
						}
					} else {
						// When the device replies, both the timer and the dialog end, and both
						// settings requests are reissued so the dialogs show the new values.
						Toast.makeText(this, R.string.commandsendsuccess, Toast.LENGTH_LONG).show();
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						requestDeviceSetInfo(false);
						requestDeviceSettings();
					}
				} else if (state == 2002) {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
				} else {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestType == 100) {// 获取相关的设备状态
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					// An empty "hrtstart" leaves the earlier value in place; the value is taken as
					// seconds by the timing dialog.
					if (json.getString("hrtstart").length() > 0)
						hrtStartSeconds = Integer.parseInt(json.getString("hrtstart"));

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void requestDeviceSettings() {
		// Uses the constructor overload that takes a message string rather than the boolean
		// progress flag used for request type 0.
		WebServiceRequest request = new WebServiceRequest(this, 100, (String) getResources().getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		request.addResultListener(this);
		request.executeOnUi(args);
	}

	// 发送命令显示进度框
	private Handler showProgressHandler = new Handler() {
		// Creates a new dialog on each call and keeps it in progressDialog; any exception while
		// showing it is logged and not thrown.
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(HeartRateAndBloodPressure.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 收到指令返回隐藏进度框
	private Handler dismissProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Nulling the field after dismissing makes the dismiss idempotent and tells the
				// timeout task that the dialog is gone.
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
	 * Each message starts one GetResponse poll for the current commandId in the background, and
	 * its result comes back as request type 2.
	 */
	private Handler requestResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebServiceRequest request = new WebServiceRequest(HeartRateAndBloodPressure.this, 2, false, "GetResponse");
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("CommandID", commandId);
				args.put("TimeZones", AppConfig.getInstance(HeartRateAndBloodPressure.this).getTimeZone());
				request.addResultListener(HeartRateAndBloodPressure.this);
				request.executeInBackground(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void initIconMap() {
		iconMap = new HashMap<Integer, Integer>();
		iconMap.put(R.string.heart_rate_timing_measurement, R.drawable.heart_rate_timing_measurement);
		// The one-shot measurement item reuses the timed-measurement icon.
		iconMap.put(R.string.heart_rate_measurement, R.drawable.heart_rate_timing_measurement);
		iconMap.put(R.string.abnormal_heart_rate_setting, R.drawable.abnormal_heart_rate_setting);

	}

	/**
	 * Rows come from the shared menuItems list, so getCount and getView always match whatever
	 * onCreate added.
	 */
	private class HealthItemAdapter extends BaseAdapter {

		private Context mContext;

		public HealthItemAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the click path reads menuItems directly and never calls
			// this.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;
			// Recycled rows are reused as they are, and the text and icon are set again for the
			// new position.
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.setting_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}
			((TextView) layout.findViewById(R.id.textView_name)).setText(menuItems.get(position));
			ImageView icon = (ImageView) layout.findViewById(R.id.imageView_icon);
			// A string without a mapped icon leaves the image view as it was.
			if (iconMap.containsKey(menuItems.get(position))) {
				icon.setImageResource(iconMap.get(menuItems.get(position)));
			}
			return layout;
		}

	}

}
