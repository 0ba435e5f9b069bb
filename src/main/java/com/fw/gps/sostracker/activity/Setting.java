/*
 * Shows a settings menu for the selected tracker, chosen by its model number and serial, loads the
 * device's stored settings from the web service, and lets the user change each setting in a dialog
 * that sends a device command. onCreate resolves deviceModel and deviceSn, fills menuItems with
 * string ids in display order, and requests GetDeviceSetInfo; onResult stores the answer in fields
 * that the dialogs read to preselect their controls. Confirming a dialog calls sendCommand, whose
 * answer either shows a toast or starts a progress dialog, a 50 second timeout and up to three
 * GetResponse polls. The dialogs share dialogBuilder, dialogLayout, spinner, the input fields and
 * selectedOption.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.sostracker.service.Alert;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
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
 * Implements ResultListener so that one onResult receives every request this screen makes. The int
 * type given to each WebServiceRequest tells the answers apart: 0 is the settings load, 1 a
 * command to be polled, 10 a command answered by a toast only, 2 a GetResponse poll and 3 a time
 * zone update.
 */
public class Setting extends Activity implements WebServiceRequest.ResultListener {

	private ListView listView;
	/**
	 * String resource ids of the visible rows, in display order. Each id is at once the row text,
	 * the key onMenuItemClick dispatches on and the key into menuIcons, so adding or removing an
	 * id here changes all three together.
	 */
	private List<Integer> menuItems;
	/**
	 * Model number of the selected device, set once in onCreate. It stays 0 when no device in the
	 * list matches the selected id. Almost every menu, dialog and command choice in this class
	 * branches on it.
	 */
	private int deviceModel;
	private SettingAdapter settingAdapter;
	/**
	 * Shared text fields. Each dialog that needs them creates new EditText objects, assigns them
	 * here, and reads them back in its confirm handler, so a handler only sees the fields of the
	 * most recently built dialog.
	 */
	EditText inputField;
	EditText inputField2;
	/**
	 * Numbers from the sos1, sos2 and sos3 keys of the settings answer. They prefill the family
	 * number dialog (first two) and the three-number SOS dialog.
	 */
	private String sos1Number;
	private String sos2Number;
	private String sos3Number;
	/**
	 * From centerPhone and centerPhone2. The center number and SOS1 dialogs prefill from
	 * centerNumber, and the SOS2 dialog prefills from centerNumber2.
	 */
	private String centerNumber;
	private String centerNumber2;
	/**
	 * Empty until loaded, so the medicine reminder extra built from them reads ",," rather than
	 * containing null. Loaded values have every comma replaced by '-', which keeps each time as
	 * one comma-separated item in that extra.
	 */
	private String medicineTime1 = "";
	private String medicineTime2 = "";
	private String medicineTime3 = "";
	/**
	 * Comma-separated whitelist from the bmd key. It is stored only when non-empty, so an empty
	 * bmd in a later load keeps the previous list. The five-number whitelist dialog splits it.
	 */
	private String bmdSetting;
	private String phoneBookResult;
	/**
	 * Interval read from uploadTime. The interval dialog preselects a row only for 60, 600, 3600
	 * or 43200. The default 30 matches none of them, so the spinner stays on its first entry until
	 * a load sets one of those values.
	 */
	private int uploadInterval = 30;
	private String familyNumber1;
	private String familyNumber2;
	private String familyNumber3;
	private String whitelistValue;
	private String languageValue;
	private String languageZoneValue;
	/**
	 * Built by the turn-on button of the timing switch dialog as "boot,off,,". The turn-off button
	 * sends this same field as it stands and does not rebuild it from the dialog's time fields.
	 */
	private String timingSwitchValue;
	private String profileValue;
	/**
	 * The spof value, read in onResult only for models 154, 211, 212, 215, 218 and 227. Its first
	 * two comma parts prefill the boot and off times of the timing switch dialog.
	 */
	private String timingSwitchSetting;
	/**
	 * Schedule string passed to the TimingSwitch screen as extra spof4g. openTimingSwitch puts
	 * this same default back whenever a load has left the field empty.
	 */
	private String timingSwitch4g = "06,00,1,0,0,1111111";
	/**
	 * Holds the spinner position at first and then, after the switch in the confirm handler, the
	 * interval value that is sent.
	 */
	private int gpsIntervalSelected = 30;
	private int soundListenSelected;
	private int ledSelected;
	private int doNotDisturbSelected;
	private int fallsAlarmSelected;
	private int outputLevelSelected;
	/**
	 * Last position confirmed in showSwitchDialog, where 0 is close and 1 is open. It is only
	 * written, on each confirm.
	 */
	private int closeOpenSelected = 1;
	private int answerModeSelected;
	private int hornSelected;
	private int autoHornSelected;
	/**
	 * Id that SendCommandByAPP returns for the command just sent. pollHandler passes it as
	 * CommandID to GetResponse.
	 */
	private int commandId;
	AlertDialog.Builder dialogBuilder;
	LinearLayout dialogLayout;

	/**
	 * Name of the last command sent or time zone update made. onResult checks it for PIC, which
	 * gets a saved message instead of a timeout message, and for FACTORY, which ends the session.
	 */
	private String command;
	/**
	 * Non-null while the waiting spinner is shown. The timeout task checks it so it only toasts
	 * when the spinner is still up.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Count of GetResponse polls made for the current command. onResult sets it to 1 before the
	 * first poll and increments it before each further poll.
	 */
	private int retryCount;
	private final int maxRetries = 3;
	/**
	 * Timeout of the pending command. Starting a new command cancels the previous timer first, so
	 * at most one timeout from this screen is pending at a time.
	 */
	Timer timer;
	/**
	 * Zone name picked in the time zone dialog. It is copied into timeZone only when the update
	 * answers with state 2005.
	 */
	private String pendingTimeZone;
	/**
	 * Both time fields of the timing switch dialog use these. The tapped field's text is parsed
	 * with HH:mm into calendar, the picker starts from it, and the picked time is formatted back.
	 * For example, picking 7:05 writes "07:05".
	 */
	private Calendar calendar = Calendar.getInstance();
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Created with the activity, so its messages run on the main thread. Each message builds and
	 * shows a new spinner that cannot be canceled; only dismissHandler takes it down, when the
	 * timeout fires or polling ends.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(Setting.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Dismisses progressDialog and clears the reference. It does nothing when no spinner is shown,
	 * so the timeout and the poll results can both send to it without double dismissal.
	 */
	private Handler dismissHandler = new Handler() {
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
	 * Starts one GetResponse request for commandId in the background. The request is created with
	 * false where requestDeviceInfo passes its showDialog flag. The answer arrives in onResult as
	 * type 2. The time zone from AppConfig is sent along with the id.
	 */
	private Handler pollHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebServiceRequest request = new WebServiceRequest(Setting.this, 2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", AppConfig.getInstance(Setting.this).getTimeZone());
				request.addResultListener(Setting.this);
				request.executeInBackground(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Loaded DON and NON values. They are the preselected positions (0 close, 1 open) of the door
	 * sensor and sound alarm switch dialogs.
	 */
	private int doorSensorMode;
	private int soundAlarmMode;
	private int hornMode;
	/**
	 * Raw remind and drinkremind strings, passed unchanged to the Clock screen as extra clock.
	 */
	private String clockRemind;
	private String drinkRemind;
	/**
	 * The lz value, read as "code,zone", for models that set language and zone with the LZ
	 * command.
	 */
	private String languageZone;
	private int doNotDisturbMode;
	private int fallsAlarmMode;
	/**
	 * The horn value. The horn dialog shows 1 as on and every other value as off.
	 */
	private int hornState;
	private int outputLevelMode;
	/**
	 * The LAG value, read as "language,zone" with a 1-based language. Both the language dialog for
	 * models 71, 72, 74 and 160–179 and the SMS language dialog parse it.
	 */
	private String languageSetting;
	private int ledMode;
	private int soundListenMode;
	/**
	 * String choice shared by the SMS language, scene mode and upload mode dialogs. The scene and
	 * upload dialogs reset it when they open, so a choice left over from an earlier dialog is not
	 * sent.
	 */
	private String selectedOption;
	private int answerMode;
	/**
	 * Starts from the zone saved in AppConfig and is replaced by the timeZone key of each settings
	 * load. The time zone dialog finds its spinner row by looking this name up in timeZoneNames.
	 */
	private String timeZone = AppConfig.getInstance(this).getTimeZone();
	List<String> timeZoneNames;
	/**
	 * Loaded remove value, default 1. It is the preselected position of the removeAlert switch
	 * dialog, where 1 is open.
	 */
	private int remove = 1;
	private String phoneBookUrl;
	/**
	 * Dash-joined PHBX slots built in onResult. It is passed to PhoneBook2 as extra dhb.
	 */
	private String phoneBookEntries = "";
	/**
	 * SCF0 and SCF1 codes. They default to empty so the equals checks in the fence dialogs work
	 * before any load.
	 */
	private String fenceSetting0 = "";
	private String fenceSetting1 = "";
	/**
	 * Codes sent by the fence dialogs. Each starts as the loaded code and changes when a radio
	 * button is picked.
	 */
	private String fenceSetting0Selected;
	private String fenceSetting1Selected;
	/**
	 * Scene mode "1" to "4" from the PROFILE key.
	 */
	private String PROFILE;
	/**
	 * The mod value "0" to "3". The empty default keeps workMode non-null, so showUploadModeDialog
	 * can call equals on it before a load.
	 */
	private String workMode = "";
	/**
	 * Drawable id for each menu string id. initMenuIcons fills it before the adapter first asks
	 * for a row.
	 */
	private Map<Integer, Integer> menuIcons;
	/**
	 * Raw dhb string from the settings load, handed to the PhoneBook screen.
	 */
	private String phoneBookData;
	private String sos2InputNumber;
	private String sosInputNumber;
	/**
	 * Loaded von level and the level last sent with VON. Which spinner row a level maps to depends
	 * on the model; see showSensitivityDialog.
	 */
	private int vibrationLevelSelected = 1;
	private int vibrationLevel = 1;
	/**
	 * 1 is on and 0 is off. It is loaded from SOSSMS, or from SMSONOFF for some models and
	 * serials. The find pet and find device dialogs also read and write it, so a choice in one
	 * shows in the other dialogs until the next load.
	 */
	private int smsSwitch;
	Spinner spinner;
	/**
	 * Third number field of the three-number SOS dialog. The whitelist dialog declares its own
	 * local field with this name.
	 */
	EditText inputField3;
	/**
	 * AUTOHSW value. The voice time row parses it with Integer.parseInt, so a non-empty value must
	 * be numeric.
	 */
	private String autoHornSetting;
	/**
	 * falldown value "a,b", each part 1 or 0. The fall alarm dialog reads it only when it is
	 * exactly three characters long.
	 */
	private String fallDownSetting;
	/**
	 * LSSET value, used directly as the fall level spinner position.
	 */
	private String fallDownLevel;
	private CheckBox fallPhoneCheck;
	private CheckBox fallDownCheck;
	/**
	 * Selectors passed to the light dialogs. Only typeSecond is ever compared, and any other value
	 * picks the LED branch.
	 */
	private final int typeFirst = 0;
	private final int typeSecond = 1;
	private final int typeThird = 2;
	/**
	 * Serial of the selected device. Several menu and command choices test whether it starts with
	 * a digit string, written as indexOf(...) == 0.
	 */
	private String deviceSn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; requesting a window feature after the content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		// Login type 0 searches the cached device list for the selected id. Any other type reads
		// the model and serial that AppConfig stores. If nothing matches, deviceModel stays 0 and
		// deviceSn null. The menu then holds only device info, change password and factory reset,
		// and clicks do nothing because onMenuItemClick handles no model 0.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				JSONObject device;
				try {
					device = Application.getDeviceList().getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id")) {
						deviceModel = device.getInt("model");
						deviceSn = device.getString("sn");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else {
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
			deviceSn = AppConfig.getInstance(this).getSelectedDeviceSN();

		}
		Log.e("print","-----model==="+deviceModel);

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// The list button and the send button both open the SettingRecord screen.
		findViewById(R.id.button_list).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Setting.this, SettingRecord.class);
				startActivity(intent);
			}
		});
		if (deviceModel == 206 || deviceModel == 207) {
			findViewById(R.id.button_list).setVisibility(View.GONE);
		}
		findViewById(R.id.button_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(Setting.this, SettingRecord.class);
				startActivity(intent);
			}
		});

		// Rows are added in display order. Device info and change password always come first.
		// factory_reset is appended last, before the model-specific removals, and none of those
		// removals touch it.
		menuItems = new LinkedList<Integer>();
		menuItems.add(R.string.deviceinfo);
		menuItems.add(R.string.change_password);

		// Models 70–89 and 160–179 share one scheme. Inside it, each check narrows the rows by
		// exact model number.
		if ((deviceModel >= 70 && deviceModel < 90) || (deviceModel >= 160 && deviceModel < 180)) {
			if (deviceModel != 74 && deviceModel != 71 && deviceModel != 72 && deviceModel != 168 && deviceModel != 169) {
				menuItems.add(R.string.traninterval);
			}

			menuItems.add(R.string.SOS1);
			// Models 71, 72, 74, 161, 162, 166, 168, 169 and 175 get only the SOS1 row.
			if (deviceModel != 74 && deviceModel != 162 && deviceModel != 166 && deviceModel != 161 && deviceModel != 71 && deviceModel != 72 && deviceModel != 168 && deviceModel != 169 && deviceModel != 175) {
				menuItems.add(R.string.SOS2);
			}
			menuItems.add(R.string.while_list);
			// For 160 and 165, the answer mode row is left out when the app's locale language
			// contains de or ru.
			if (deviceModel == 160 || deviceModel == 165) {
				menuItems.add(R.string.anti_harass);
				String language = getResources().getConfiguration().locale.getLanguage();
				if (language.contains("de") || language.contains("ru")) {

				} else {
					menuItems.add(R.string.answer_mode);
				}
			} else if (deviceModel == 166) {
				menuItems.add(R.string.alert_Horn_setting);
			}

			// Fence set and remove rows for all of 70–89 plus the listed 16x and 175 models.
			if ((deviceModel >= 70 && deviceModel < 90)
					|| deviceModel == 161
					|| deviceModel == 162
					|| deviceModel == 168
					|| deviceModel == 169 || deviceModel == 166 || deviceModel == 175) {
				menuItems.add(R.string.setfence);
				menuItems.add(R.string.removefence);
			}

			if (deviceModel == 74
					|| deviceModel == 161
					|| deviceModel == 162
					|| deviceModel == 168
					|| deviceModel == 169
					|| deviceModel == 71
					|| deviceModel == 72 || deviceModel == 166 || deviceModel == 175) {
				menuItems.add(R.string.alarm_mode);
			}

			if (deviceModel >= 160) {
			} else {
			}

			// && binds tighter than ||, so this reads as (70–89 but not 73 or 74) or (160 and
			// above but not 163 or 164). For example, 73 gets no SMS language row while 165 does.
			if (((deviceModel >= 70 && deviceModel < 90)
					&& deviceModel != 73 && deviceModel != 74 || (deviceModel >= 160 && deviceModel != 163 && deviceModel != 164))) {
				menuItems.add(R.string.SMS_language);
			}

			if (deviceModel == 175) {

				menuItems.add(R.string.output_level_no);
			    menuItems.add(R.string.close_GPRS);
			}
			
			if (deviceModel == 74 ) {

				menuItems.add(R.string.languageAndTimeZone);
			    
			}

		} else if ((deviceModel >= 90 && deviceModel < 100) || (deviceModel >= 180 && deviceModel < 200)) {
		}

		// Model 150 has its own fixed list, added after the common rows.
		if (deviceModel == 150) {
			menuItems.add(R.string.traninterval);
			menuItems.add(R.string.center_number);
			menuItems.add(R.string.family_number);
			menuItems.add(R.string.monitor_number);
			menuItems.add(R.string.while_list);
			menuItems.add(R.string.removeAlert);
			menuItems.add(R.string.languageAndTimeZone);

			menuItems.add(R.string.devicerestart);
			menuItems.add(R.string.shutdown);
		} else if (deviceModel == 156 || deviceModel == 154 || deviceModel == 159 || deviceModel == 201 || deviceModel == 202 || deviceModel == 203 || deviceModel == 204 || deviceModel == 216 || deviceModel == 206 || deviceModel == 207 || deviceModel == 211 || deviceModel == 212 || deviceModel == 213 || deviceModel == 214 || deviceModel == 215 || deviceModel == 217 || deviceModel == 177 || deviceModel == 218 || deviceModel == 227 || deviceModel == 219 ||deviceModel == 220 || deviceModel == 226 || deviceModel == 221 || deviceModel == 222 || deviceModel == 223|| deviceModel == 224) {

			// 217 and 226 get a center number row and no interval row. 177 gets neither. All other
			// models in this group get the interval row, and all except 216 also get the center
			// number.
			if (deviceModel == 217 || deviceModel==226) {
				menuItems.add(R.string.center_number);
			}else{
				if (deviceModel != 177) {
					menuItems.add(R.string.traninterval);
					// Model 216 gets a center number row only when its serial starts with 21043 or
					// 21041.
					if(deviceModel == 216){
						if(deviceSn!=null&&deviceSn.indexOf("21043")==0|| deviceSn!=null&&deviceSn.indexOf("21041")==0){
							menuItems.add(R.string.center_number);
						}
					}else{
						menuItems.add(R.string.center_number);
					}
				}
			}

			// These models get a whitelist row and the second list gets an sosnumber row.
			// onMenuItemClick handles both ids in the same branch.
			if (deviceModel == 156 || deviceModel == 159 || deviceModel == 201 || deviceModel == 202 || deviceModel == 206 || deviceModel == 207) {
				menuItems.add(R.string.while_list);
			} else if (deviceModel == 154 || deviceModel == 203 || deviceModel == 204|| deviceModel == 216 || deviceModel == 211|| deviceModel == 212 || deviceModel == 213|| deviceModel == 214 ||deviceModel == 215 || deviceModel == 217 ||deviceModel == 218 || deviceModel == 219 || deviceModel == 227 || deviceModel == 220|| deviceModel == 226 || deviceModel == 221 || deviceModel == 222 || deviceModel == 223|| deviceModel == 224) {
				menuItems.add(R.string.sosnumber);
			}

			if (deviceModel == 203 || deviceModel == 204 || deviceModel == 216 || deviceModel == 213 || deviceModel == 214 || deviceModel == 217 || deviceModel == 220) {
				menuItems.add(R.string.phonebook);
			}

			if (deviceModel == 216|| deviceModel == 217|| deviceModel == 215 || deviceModel == 227 || deviceModel == 212 || deviceModel == 204 || deviceModel == 213 || deviceModel == 218 || deviceModel == 219 || deviceModel == 220 || deviceModel == 226 || deviceModel == 221|| deviceModel == 222|| deviceModel == 223|| deviceModel == 224) {
				menuItems.add(R.string.SOS_SMS);
			}

			// Locale language, read once for the answer mode checks below.
			String language = getResources().getConfiguration().locale.getLanguage();

			if (deviceModel == 154 || deviceModel == 201 || deviceModel == 202) {
				if (language.contains("de") || language.contains("ru")) {

				} else {
					menuItems.add(R.string.answer_mode);
				}
			}
			
			// 206 leaves out answer mode only for ru; 154, 201 and 202 leave it out for de or ru.
			if (deviceModel == 206) {
				if (language.contains("ru")) {

				} else {
					menuItems.add(R.string.answer_mode);
				}
			}
			
			if (deviceModel == 217) {
					menuItems.add(R.string.answer_mode);
			}
			if (deviceModel == 222 || deviceModel == 223) {
				menuItems.add(R.string.answer_mode);
		}

			if (deviceModel == 154 ||deviceModel == 203|| deviceModel == 211 || deviceModel == 215 || deviceModel == 227 || deviceModel == 216 || deviceModel == 177 || deviceModel == 220|| deviceModel == 224) {
				menuItems.add(R.string.removeAlert);
			}

			if (deviceModel == 156 || deviceModel == 157 || deviceModel == 159 || deviceModel == 207 || deviceModel == 212 || deviceModel == 218) {
				menuItems.add(R.string.sensor_lights);
			}

			if (deviceModel == 215 || deviceModel == 227 || deviceModel == 216 || deviceModel == 219 || deviceModel == 220|| deviceModel == 226 || deviceModel == 224) {
				menuItems.add(R.string.measuing_body_temperature);
			}

			if (deviceModel == 154 || deviceModel == 211 || deviceModel == 215 || deviceModel == 227 || deviceModel == 177) {
				menuItems.add(R.string.LED_light);
			}
			if (deviceModel == 156 || deviceModel == 157 || deviceModel == 159 || deviceModel == 207 || deviceModel == 212 || deviceModel == 227 || deviceModel == 215 || deviceModel == 218) {
				menuItems.add(R.string.signal_light);
			}

			// 211, 215 and 227 get both vibration sensitivity and local horn rows.
			if (deviceModel == 211 || deviceModel == 227 || deviceModel == 215) {
				menuItems.add(R.string.vibration_induction_setting);
				menuItems.add(R.string.local_alarm_horn);
				
			}
			if (deviceModel == 154 || deviceModel == 201 || deviceModel == 227 || deviceModel == 202 || deviceModel == 206|| deviceModel == 211 || deviceModel == 215) {
				menuItems.add(R.string.alarm_mode);
			}
			if (deviceModel == 201 || deviceModel == 206 || deviceModel == 216 || deviceModel == 220) {
				menuItems.add(R.string.photo);
			}
			if (deviceModel == 201 || deviceModel == 202) {
				menuItems.add(R.string.falls_alarm);
				menuItems.add(R.string.anti_harass);
			}
			if (deviceModel == 216 || deviceModel == 212 || deviceModel == 227 || deviceModel == 215 || deviceModel == 217 || deviceModel == 220 || deviceModel == 225 || deviceModel == 226|| deviceModel == 222|| deviceModel == 223) {
				menuItems.add(R.string.safe_model);
			}

			if (deviceModel == 216 || deviceModel == 217 || deviceModel == 204 || deviceModel == 220 || deviceModel == 226|| deviceModel == 222|| deviceModel == 223|| deviceModel == 224) {
				menuItems.add(R.string.scene_mode);
			}
			if (deviceModel == 213 || deviceModel == 221) {
				menuItems.add(R.string.scene_mode);
			}
			if (deviceModel == 206) {
				menuItems.add(R.string.falls_alarm);
			}

			if (deviceModel == 204||deviceModel == 216 || deviceModel == 220|| deviceModel == 226|| deviceModel == 224) {
				menuItems.add(R.string.voice_monitoring);
				menuItems.add(R.string.clock_remind);
				menuItems.add(R.string.medicine_remind);
			}

			if (deviceModel == 219) {
				menuItems.add(R.string.voice_monitoring);
				menuItems.add(R.string.clock_remind);

			}
			if (deviceModel == 213 || deviceModel == 214) {
				menuItems.add(R.string.voice_monitoring);
				menuItems.add(R.string.clock_remind);
			}

			if (deviceModel == 217) {
				menuItems.add(R.string.clock_remind);
			}

			if (deviceModel == 216) {
				menuItems.add(R.string.voice_time);
				menuItems.add(R.string.fall_down_alarm);
				menuItems.add(R.string.fall_down_level);
			}
			if (deviceModel == 217 || deviceModel == 222|| deviceModel == 223) {
				menuItems.add(R.string.voice_time);
				menuItems.add(R.string.fall_down_alarm);
				menuItems.add(R.string.fall_down_level);
			}



			// The find row has a different label for 212 and 218. All three labels lead to find
			// dialogs in onMenuItemClick.
			if (deviceModel == 203 || deviceModel == 204 || deviceModel == 212 || deviceModel == 213 || deviceModel == 214 || deviceModel == 227 || deviceModel == 215 || deviceModel == 216 || deviceModel == 217 || deviceModel == 218 || deviceModel == 219 || deviceModel == 220|| deviceModel == 226 || deviceModel == 221|| deviceModel == 222|| deviceModel == 223|| deviceModel == 224) {
				if (deviceModel == 212) {
					menuItems.add(R.string.find_pet);
				} else if (deviceModel == 218) {
					menuItems.add(R.string.find_locator);
				} else {
					menuItems.add(R.string.find_device);
				}
			}

			// Added for every model in this group. The 212, 177 and 220/224/226 handling further
			// down removes it or moves it.
			menuItems.add(R.string.languageAndTimeZone);
			if (deviceModel == 211 || deviceModel == 154 || deviceModel == 218 || deviceModel == 221|| deviceModel == 222) {
				menuItems.add(R.string.timing_switch_machine);
			}
			if (deviceModel == 223) {
				menuItems.add(R.string.timing_switch_machine);
			}
			// 212 and 215 with a serial starting with 97050 drop the center number and SOS SMS
			// rows and gain the timing switch row.
			if ((deviceModel == 212 || deviceModel == 215)) {
				if(deviceSn!=null&&deviceSn.indexOf("97050")==0){
					for (int i = 0; i < menuItems.size(); i++) {
						if (menuItems.get(i) == R.string.center_number || menuItems.get(i)==R.string.SOS_SMS) {
							menuItems.remove(i);
						}
					}
					menuItems.add(R.string.timing_switch_machine);
				}
			}
			if (deviceModel == 227) {
				if(deviceSn!=null&&deviceSn.indexOf("21043")==0){
					for (int i = 0; i < menuItems.size(); i++) {
						if (menuItems.get(i) == R.string.SOS_SMS) {
							menuItems.remove(i);
						}
					}
					menuItems.add(R.string.timing_switch_machine);
				}
			}

			if (deviceModel == 217 || deviceModel == 216) {

				if(deviceSn!=null&&deviceSn.indexOf("97050")==0){
					for (int i = 0; i < menuItems.size(); i++) {
						if (menuItems.get(i) == R.string.center_number) {
							menuItems.remove(i);
						}
					}
					menuItems.add(R.string.timing_switch_machine);
				}

			}

			// These models lose the timing switch row when the serial starts with 21043.
			if ((deviceModel == 212 || deviceModel == 215 || deviceModel == 217 || deviceModel == 216 || deviceModel == 220|| deviceModel == 226)) {
				if(deviceSn!=null&&deviceSn.indexOf("21043")==0){
					for (int i = 0; i < menuItems.size(); i++) {
						if (menuItems.get(i)==R.string.timing_switch_machine ) {
							menuItems.remove(i);
						}
					}
				}
			}

			// For 227 the timing switch row stays only with a 21043 serial, which is also the case
			// in which it was added above.
			if (deviceModel == 227) {
				if(deviceSn!=null&&deviceSn.indexOf("21043")!=0) {
					for (int i = 0; i < menuItems.size(); i++) {
						if (menuItems.get(i)==R.string.timing_switch_machine ) {
							menuItems.remove(i);
						}
					}
				}
			}



			// Every model in this group gets shutdown. 203 and 219 get no restart row.
			if (deviceModel != 203 && deviceModel != 219) {
				menuItems.add(R.string.devicerestart);
			}
			menuItems.add(R.string.shutdown);
		} else if (deviceModel == 62) {
			menuItems.add(R.string.oilElectric);
			menuItems.add(R.string.recoveryElectric);
			menuItems.add(R.string.setfence);
			menuItems.add(R.string.removefence);
			
		} else if (deviceModel == 12) {
			menuItems.add(R.string.oilElectric);
			menuItems.add(R.string.recoveryElectric);
			
		} else if (deviceModel == 60 || deviceModel == 61) {
			menuItems.add(R.string.setfence);
			menuItems.add(R.string.removefence);
		}

		// Removes the interval, photo, voice monitoring and medicine reminder rows for these
		// models, even where the blocks above added them.
		if (deviceModel == 216 || deviceModel == 227 || deviceModel == 215 || deviceModel == 212 || deviceModel == 204 || deviceModel == 213 || deviceModel == 218 || deviceModel == 219 || deviceModel == 220 || deviceModel == 226 || deviceModel == 221 || deviceModel == 224) {
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).equals(R.string.traninterval)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.photo)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.voice_monitoring)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.medicine_remind)) {
					menuItems.remove(i);
				}
			}
		}

		// && binds tighter than ||. So 216 and 212 match for any serial, 227 only with a serial
		// starting with 21043 or 97050, and 215 only with 21043 or 27060. Matching models lose the
		// body temperature row.
		if (deviceModel == 216 || deviceModel == 227 && (deviceSn!=null&&deviceSn.indexOf("21043")==0 || deviceSn!=null&&deviceSn.indexOf("97050")==0)
				|| deviceModel == 215 && deviceSn!=null&&deviceSn.indexOf("21043")==0
				|| deviceModel == 215 && deviceSn!=null&&deviceSn.indexOf("27060")==0 || deviceModel == 212 || deviceModel == 204 || deviceModel == 213
				|| deviceModel == 218 || deviceModel == 219 || deviceModel == 220 || deviceModel == 226 || deviceModel == 221 || deviceModel == 224) {
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).equals(R.string.measuing_body_temperature)) {
					menuItems.remove(i);
				}
			}
		}

		if (deviceModel == 217 || deviceModel == 154 || deviceModel == 177 || deviceModel == 222 || deviceModel == 223) {
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).equals(R.string.traninterval)) {
					menuItems.remove(i);
				}
			}
		}

		// 177 keeps none of the SOS, whitelist, single location, SMS language or language rows.
		if (deviceModel == 177) {
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).equals(R.string.SOS1)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.SOS2)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.while_list)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.single_location)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.SMS_language)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.languageAndTimeZone)) {
					menuItems.remove(i);
				}
			}
		}

		// These models get answer mode, voice time and both fall rows, appended after the rows
		// added so far.
		if (deviceModel == 220 || deviceModel == 226 || deviceModel == 224) {
			menuItems.add(R.string.answer_mode);
			menuItems.add(R.string.voice_time);
			menuItems.add(R.string.fall_down_alarm);
			menuItems.add(R.string.fall_down_level);
			// move these entries to the end of the list
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).equals(R.string.languageAndTimeZone)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.devicerestart)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.shutdown)) {
					menuItems.remove(i);
				}
			}
			// 220 with a serial starting with 97050 trades its center number row for the timing
			// switch row, placed just before the three trailing rows.
			if (deviceModel == 220 && deviceSn!=null&&deviceSn.indexOf("97050")==0) {
				for (int i = 0; i < menuItems.size(); i++) {
					if (menuItems.get(i) == R.string.center_number) {
						menuItems.remove(i);
					}
				}
				menuItems.add(R.string.timing_switch_machine);
			}
			menuItems.add(R.string.languageAndTimeZone);
			menuItems.add(R.string.devicerestart);
			menuItems.add(R.string.shutdown);
		}

		// 152 and 225 share a short list. 152 also gets center number, signal light and language
		// rows.
		if (deviceModel == 152 || deviceModel == 225) {

			if (deviceModel == 152) {
				menuItems.add(R.string.center_number);
			}

			menuItems.add(R.string.while_list);

			if (deviceModel == 152) {
				menuItems.add(R.string.signal_light);
			}
			menuItems.add(R.string.door_sensor_alarm);
			
			menuItems.add(R.string.alarmVibration);
		
			// A 152 whose serial starts with 21043 gets no sound alarm row; every other 152 and
			// 225 gets it.
			if (
					(deviceModel == 152&&deviceSn!=null&&deviceSn.indexOf("21043")==0)
				
				) {

			}else{
				menuItems.add(R.string.soundAlarm);
			}
			if (deviceModel == 225) {
			menuItems.add(R.string.safe_model);
			}
			menuItems.add(R.string.local_alarm_horn);
			menuItems.add(R.string.alarm_mode);
			
			if (deviceModel == 152) {
			menuItems.add(R.string.languageAndTimeZone);
			}
			menuItems.add(R.string.devicerestart);
			menuItems.add(R.string.shutdown);
		}
		menuItems.add(R.string.factory_reset);
		// Final removals for 212 and 224. They run after factory_reset has been appended.
		if(deviceModel == 212){
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).equals(R.string.center_number)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.SOS_SMS)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.languageAndTimeZone)) {
					menuItems.remove(i);
				}
			}
		}

		if(deviceModel == 224){
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).equals(R.string.center_number)) {
					menuItems.remove(i);
				}
				if (menuItems.get(i).equals(R.string.SOS_SMS)) {
					menuItems.remove(i);
				}
			}
		}

		// 227 with a serial starting with 21043 loses the find device and SOS SMS rows.
		if (deviceModel == 227) {
			if(deviceSn!=null&&deviceSn.indexOf("21043")==0) {
				for (int i = 0; i < menuItems.size(); i++) {
					if (menuItems.get(i).equals(R.string.find_device)) {
						menuItems.remove(i);
					}
					if (menuItems.get(i).equals(R.string.SOS_SMS)) {
						menuItems.remove(i);
					}
				}
			}
		}

		// Must run before the adapter is set, because getView reads menuIcons for every row it
		// draws.
		initMenuIcons();

		listView = (ListView) findViewById(R.id.listView);
		settingAdapter = new SettingAdapter(this);
		listView.setAdapter(settingAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		// The click passes the row position; onMenuItemClick turns it back into a string id
		// through menuItems.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMenuItemClick(position);
			}
		});
		// First load, with the request's own waiting dialog. Until the answer arrives, dialogs
		// preselect from the field defaults.
		requestDeviceInfo(true);
	}

	/**
	 * Maps each menu string id to its row icon. Several ids share one drawable, for example both
	 * light rows and both find rows. getView sets no image for an id that has no entry here.
	 */
	private void initMenuIcons() {
		menuIcons = new HashMap<Integer, Integer>();
		menuIcons.put(R.string.deviceinfo, R.drawable.ic_deviceinfo);
		menuIcons.put(R.string.change_password, R.drawable.ic_change_password);
		menuIcons.put(R.string.traninterval, R.drawable.ic_interval);
		menuIcons.put(R.string.SOS1, R.drawable.ic_sos1);
		menuIcons.put(R.string.SOS2, R.drawable.ic_sos2);
		menuIcons.put(R.string.while_list, R.drawable.ic_whitelist);
		menuIcons.put(R.string.anti_harass, R.drawable.ic_anti_harass_mode);
		menuIcons.put(R.string.safe_model, R.drawable.ic_anti_harass_mode);
		menuIcons.put(R.string.answer_mode, R.drawable.ic_answer_mode);
		menuIcons.put(R.string.alert_Horn_setting, R.drawable.ic_alert_horn_setting);
		menuIcons.put(R.string.setfence, R.drawable.ic_arm);
		menuIcons.put(R.string.removefence, R.drawable.ic_disarm);
		menuIcons.put(R.string.alarm_mode, R.drawable.ic_alarm_mode);
		menuIcons.put(R.string.timezone, R.drawable.ic_timezone);
		menuIcons.put(R.string.languageAndTimeZone, R.drawable.ic_language_timezone);
		menuIcons.put(R.string.center_number, R.drawable.ic_center_number);
		menuIcons.put(R.string.family_number, R.drawable.ic_family_number);
		menuIcons.put(R.string.monitor_number, R.drawable.ic_monitor);
		menuIcons.put(R.string.removeAlert, R.drawable.ic_remove_alarm);
		menuIcons.put(R.string.devicerestart, R.drawable.ic_boot_time);
		menuIcons.put(R.string.shutdown, R.drawable.ic_shutdown);
		menuIcons.put(R.string.sosnumber, R.drawable.ic_sos);
		menuIcons.put(R.string.phonebook, R.drawable.ic_phonebook);
		menuIcons.put(R.string.sensor_lights, R.drawable.ic_sensor_lights);
		menuIcons.put(R.string.LED_light, R.drawable.ic_led);
		menuIcons.put(R.string.signal_light, R.drawable.ic_led);
		menuIcons.put(R.string.photo, R.drawable.ic_photo);
		menuIcons.put(R.string.falls_alarm, R.drawable.ic_falls_alarm);
		menuIcons.put(R.string.oilElectric, R.drawable.ic_oiloff);
		menuIcons.put(R.string.recoveryElectric,  R.drawable.ic_oilon);
		menuIcons.put(R.string.timing_switch_machine, R.drawable.ic_timing_switch);
		menuIcons.put(R.string.single_location, R.drawable.ic_tracking);
		menuIcons.put(R.string.SMS_language, R.drawable.ic_work_pattern);
		menuIcons.put(R.string.voice_monitoring, R.drawable.ic_monitor);
		menuIcons.put(R.string.output_level_no, R.drawable.ic_work_model_custom);
		menuIcons.put(R.string.close_GPRS, R.drawable.ic_gps_close);
		menuIcons.put(R.string.clock_remind, R.drawable.ic_clock_alarm);
		menuIcons.put(R.string.medicine_remind, R.drawable.ic_medicatio_reminder);
		menuIcons.put(R.string.find_pet, R.drawable.ic_setfence);
		menuIcons.put(R.string.find_device, R.drawable.ic_setfence);
		menuIcons.put(R.string.vibration_induction_setting, R.drawable.ic_vibration_induction);
		menuIcons.put(R.string.local_alarm_horn, R.drawable.ic_alarm_horn);
		menuIcons.put(R.string.factory_reset, R.drawable.ic_restore_factory);
		menuIcons.put(R.string.measuing_body_temperature, R.drawable.weight_ic);
		menuIcons.put(R.string.scene_mode, R.drawable.scene_mode);
		menuIcons.put(R.string.SOS_SMS, R.drawable.sos_sms);
		menuIcons.put(R.string.voice_time, R.drawable.voice_time_icon);
		menuIcons.put(R.string.fall_down_alarm, R.drawable.falldown_switch_icon);
		menuIcons.put(R.string.fall_down_level, R.drawable.falldown_grade_icon);
		menuIcons.put(R.string.alarmVibration, R.drawable.ic_vibration_induction);
		menuIcons.put(R.string.door_sensor_alarm, R.drawable.sos_sms);
		menuIcons.put(R.string.soundAlarm, R.drawable.voice_time_icon);
	}

	/**
	 * Asks GetDeviceSetInfo for the settings of the selected device; the answer reaches onResult
	 * as type 0. showDialog is true for the first load. It is false for the quiet reloads after a
	 * confirmed command and after a medicine reminder edit is canceled.
	 */
	private void requestDeviceInfo(boolean showDialog) {
		WebServiceRequest request = new WebServiceRequest(this, 0, showDialog, "GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		request.addResultListener(this);
		request.executeOnUi(params);
	}

	/**
	 * Dispatches a click by the string id at that position, not by the position itself, so rows
	 * can be added, removed or reordered without changes here. The 90–99 and 180–199 models switch
	 * on the raw position instead. Models in neither group ignore clicks.
	 */
	private void onMenuItemClick(int position) {
		if ((deviceModel >= 70 && deviceModel < 90) || (deviceModel >= 160 && deviceModel < 180) || deviceModel == 12 || deviceModel == 150 || deviceModel == 152 || deviceModel == 225 || deviceModel == 156 || deviceModel == 159 || deviceModel == 201 || deviceModel == 202 || deviceModel == 203 || deviceModel == 204 || deviceModel == 216 || deviceModel == 206 || deviceModel == 207|| deviceModel == 154|| deviceModel == 62|| deviceModel == 60|| deviceModel == 61 || deviceModel == 211 || deviceModel == 212 || deviceModel == 213|| deviceModel == 214|| deviceModel == 215 || deviceModel == 227 || deviceModel == 217|| deviceModel == 218|| deviceModel == 219|| deviceModel == 220|| deviceModel == 226|| deviceModel == 221|| deviceModel == 222|| deviceModel == 223 || deviceModel == 224) {
			if (menuItems.get(position).equals(R.string.deviceinfo)) {
				Intent intent = new Intent();
				intent.setClass(Setting.this, DeviceInfo.class);
				startActivity(intent);
			} else if (menuItems.get(position).equals(R.string.door_sensor_alarm)) {
				showSwitchDialog(getResources().getString(R.string.door_sensor_alarm),doorSensorMode,"DON");
			} else if (menuItems.get(position).equals(R.string.soundAlarm)) {
				showSwitchDialog(getResources().getString(R.string.soundAlarm), soundAlarmMode,"NON");
			} else if (menuItems.get(position).equals(R.string.alarmVibration)) {
				showSensitivityDialog(getResources().getString(R.string.alarmVibration));
			}else if (menuItems.get(position).equals(R.string.change_password)) {
				Intent intent = new Intent();
				intent.setClass(Setting.this, Password.class);
				startActivity(intent);
			} else if (menuItems.get(position).equals(R.string.traninterval)) {
				// The listed models send UPLOAD and the rest send D1. Both carry the interval
				// value that the dialog maps from the spinner row.
				if (deviceModel == 150 || deviceModel == 152 || deviceModel == 225 || deviceModel == 156 || deviceModel == 159 || deviceModel == 201 || deviceModel == 202 || deviceModel == 203 || deviceModel == 204 || deviceModel == 216 || deviceModel == 206 || deviceModel == 207|| deviceModel == 227|| deviceModel == 154 || deviceModel == 211 || deviceModel == 212 || deviceModel == 213|| deviceModel == 214 || deviceModel == 215 || deviceModel == 177|| deviceModel == 218|| deviceModel == 219|| deviceModel == 220|| deviceModel == 226|| deviceModel == 221|| deviceModel == 222|| deviceModel == 224) {
					showGpsIntervalDialog("UPLOAD", position);
				} else {
					showGpsIntervalDialog("D1", position);
				}
			} else if (menuItems.get(position).equals(R.string.phonebook)) {
				Intent intent;
				// These models open PhoneBook2 with the dash-joined PHBX slots and the image URL;
				// the rest open PhoneBook with the raw dhb string. Both return through request
				// code 0, which sends PHB.
				if (deviceModel == 204 ||deviceModel == 216|| deviceModel == 217|| deviceModel == 219 || deviceModel == 220|| deviceModel == 226|| deviceModel == 222|| deviceModel == 223|| deviceModel == 224) {
					intent = new Intent(this, PhoneBook2.class);
					intent.putExtra("dhb", phoneBookEntries);
					intent.putExtra("imgUrl", phoneBookUrl);

				} else {
					intent = new Intent(this, PhoneBook.class);
					intent.putExtra("dhb", phoneBookData);
				}

				startActivityForResult(intent, 0);
			} else if (menuItems.get(position).equals(R.string.timing_switch_machine)) {
				// These models edit the times in a dialog that sends SPOF or SPOFOFF. The others
				// open the TimingSwitch screen, which returns through request code 3 and sends
				// SPOF4G.
				if (deviceModel == 227 || deviceModel == 211 || deviceModel == 154|| deviceModel == 218|| deviceModel == 221|| deviceModel == 222 ) {
					showTimingSwitchDialog();
				} else {
					openTimingSwitch();
				}

			} else if (menuItems.get(position).equals(R.string.SOS1)) {
				// The SOS1 row sends S2 and the SOS2 row sends S28.
				showSos1Dialog("S2", position);
			} else if (menuItems.get(position).equals(R.string.SOS2)) {
				showSos2Dialog("S28", position);
			} else if (menuItems.get(position).equals(R.string.while_list) || menuItems.get(position).equals(R.string.sosnumber)) {
				// 150 is tested first, so it gets the five-number whitelist even though it also
				// appears in the next list. The listed models send three numbers with SOS, and all
				// others with S8.
				if (deviceModel == 150) {
					showWhitelistDialog();
				} else if (deviceModel == 154 || deviceModel == 156 || deviceModel == 159 || deviceModel == 201 || deviceModel == 202 || deviceModel == 203 || deviceModel == 204 || deviceModel == 216 || deviceModel == 206 || deviceModel == 207|| deviceModel == 211 || deviceModel == 212 || deviceModel == 213|| deviceModel == 214|| deviceModel == 215|| deviceModel == 217|| deviceModel == 227|| deviceModel == 218|| deviceModel == 219|| deviceModel == 220|| deviceModel == 226|| deviceModel == 221|| deviceModel == 222 || deviceModel == 150|| deviceModel == 152|| deviceModel == 225|| deviceModel == 223|| deviceModel == 224) {
					showSosNumbersDialog("SOS", position);
				} else {
					showSosNumbersDialog("S8", position);
				}
			} else if (menuItems.get(position).equals(R.string.answer_mode)) {
				// 220, 224 and 226 get the two-choice answer dialog; every other model gets the
				// three-choice one.
				if(deviceModel == 220 || deviceModel == 224|| deviceModel == 226){
					showSimpleAnswerDialog(position);
				}else{
					showAnswerModeDialog(position);
				}
			} else if (menuItems.get(position).equals(R.string.setfence)) {
				// The fence command depends on the model: 111 for 62, 808SF for 60 and 61, and
				// SCF0 for all others.
				if (deviceModel == 62) {
					showFenceSetDialog("111", position);
				} else if (deviceModel == 60 || deviceModel == 61) {
					showFenceSetDialog("808SF", position);
				} else {
					showFenceSetDialog("SCF0", position);
				}
			} else if (menuItems.get(position).equals(R.string.removefence)) {

				// 60 and 61 use the set dialog with 808CF, so their removal preselects from
				// fenceSetting0 and sends the set dialog's codes.
				if (deviceModel == 62) {
					showFenceRemoveDialog("112", position);
				} else if (deviceModel == 60 || deviceModel == 61) {
					showFenceSetDialog("808CF", position);
				} else {
					showFenceRemoveDialog("SCF1", position);
				}
			} else if (menuItems.get(position).equals(R.string.alarm_mode)) {
				showUploadModeDialog(position);
			}else if (menuItems.get(position).equals(R.string.single_location)) {
				// Sent as type 10, so onResult only shows a toast and does not poll.
				sendCommand("LOC", "", 10);
			} else if (menuItems.get(position).equals(R.string.timezone)) {
				showTimeZoneDialog();
			}  else if (menuItems.get(position).equals(R.string.removeAlert)) {
				showSwitchDialog(getResources().getString(R.string.removeAlert), remove,"REMOVE");
			}  else if (menuItems.get(position).equals(R.string.shutdown)) {
				showPowerOffDialog();
			}  else if (menuItems.get(position).equals(R.string.devicerestart)) {
				showRestartDialog();
			} else if (menuItems.get(position).equals(R.string.photo)) {
				showPhotoDialog();
			} else if (menuItems.get(position).equals(R.string.falls_alarm)) {
				showFallsAlarmDialog();
			} else if (menuItems.get(position).equals(R.string.languageAndTimeZone)) {
				showLanguageDialog();
			} else if (menuItems.get(position).equals(R.string.monitor_number)) {
				showMonitorNumberDialog();
			} else if (menuItems.get(position).equals(R.string.anti_harass)) {
				// The anti-harass and safe mode rows open the same DND dialog with the same state;
				// only the title differs.
				showDndDialog(R.string.anti_harass);
			}else if (menuItems.get(position).equals(R.string.safe_model)) {
				showDndDialog(R.string.safe_model);
			}  else if (menuItems.get(position).equals(R.string.SMS_language)) {
				showSmsLanguageDialog();
			}  else if (menuItems.get(position).equals(R.string.family_number)) {
				showFamilyNumberDialog();
			}  else if (menuItems.get(position).equals(R.string.center_number)) {
				showCenterNumberDialog();
			}  else if (menuItems.get(position).equals(R.string.sensor_lights)) {
				// Passes typeSecond, so the dialog preselects soundListenMode and sends LSN.
				showSoundListenDialog(typeSecond, position);
			}  else if (menuItems.get(position).equals(R.string.LED_light)) {
				showLedDialog(typeSecond, position);
			} else if (menuItems.get(position).equals(R.string.measuing_body_temperature)) {
				showTemperatureDialog();
			} else if (menuItems.get(position).equals(R.string.scene_mode)) {
				showSceneModeDialog();
			}
			else if (menuItems.get(position).equals(R.string.signal_light)) {
				// Passes 2, which is not typeSecond, so the dialog preselects ledMode and sends
				// LED.
				showLedSimpleDialog(2, position);
			} else if (menuItems.get(position).equals(R.string.alert_Horn_setting)) {
				showHornDialog();
			} else if (menuItems.get(position).equals(R.string.output_level_no)) {
				showOutputLevelDialog();
			} else if (menuItems.get(position).equals(R.string.close_GPRS)) {
				showCloseGprsDialog();
			} else if (menuItems.get(position).equals(R.string.oilElectric)) {
				showOilOffDialog();
			} 
			else if (menuItems.get(position).equals(R.string.recoveryElectric)) {
				showOilOnDialog();
			} else if (menuItems.get(position).equals(R.string.find_pet)) {
				showFindPetDialog();
			} else if (menuItems.get(position).equals(R.string.find_device)) {
				// 215 and 227 get the open/close dialog that sends BON. Other models confirm a
				// plain FIND.
				if (deviceModel == 215 || deviceModel == 227) {
					showFindPetDialog();
				} else {
					showFindDeviceDialog();
				}
			} else if (menuItems.get(position).equals(R.string.clock_remind)) {
				// Type 1 tells the Clock screen which reminder it edits. Request code 1 sends the
				// returned data with REMIND.
				Intent intent = new Intent(this, Clock.class);
				intent.putExtra("clock", clockRemind);
				intent.putExtra("type", 1);
				startActivityForResult(intent, 1);

			} else if (menuItems.get(position).equals(R.string.medicine_remind)) {
				Intent intent = new Intent(this, Clock.class);
				intent.putExtra("type", 2);
				// These models get the three TAKEPILLS times joined by commas, for example
				// "08-30,12-00," when only two are set. Other models get drinkremind. Request code
				// 2 sends the returned data with DRINKREMIND.
				if (deviceModel == 204 ||deviceModel == 216|| deviceModel == 213 || deviceModel == 214 || deviceModel == 220|| deviceModel == 226|| deviceModel == 221|| deviceModel == 224) {
					intent.putExtra("clock", medicineTime1 + "," + medicineTime2 + "," + medicineTime3);
				} else {
					intent.putExtra("clock", drinkRemind);
				}

				startActivityForResult(intent, 2);
			} else if (menuItems.get(position).equals(R.string.voice_monitoring)) {
				showVoiceMonitorDialog();
			} else if (menuItems.get(position).equals(R.string.vibration_induction_setting)) {
				showSensitivityDialog(getResources().getString(R.string.vibration_induction_setting));
			} else if (menuItems.get(position).equals(R.string.local_alarm_horn)) {
				showHornModeDialog();
			} else if (menuItems.get(position).equals(R.string.factory_reset)) {
				reset();
			} else if (menuItems.get(position).equals(R.string.SOS_SMS)) {
				showOnOffDialog(getString(R.string.SOS_SMS));
			} else if (menuItems.get(position).equals(R.string.voice_time)) {
				// Voice time dialog built inline: off is the first button and sends 0 through
				// AUTOHSW, on is the second and sends 1.
				dialogLayout = new LinearLayout(this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				RadioGroup radioGroup = new RadioGroup(this);
				final RadioButton firstButton = new RadioButton(this);
				firstButton.setText(R.string.turn_off);
				final RadioButton secondButton = new RadioButton(this);
				secondButton.setText(R.string.turn_on);
				radioGroup.addView(firstButton);
				radioGroup.addView(secondButton);
				// An empty or zero AUTOHSW preselects off. Any other integer preselects on and is
				// kept as autoHornSelected, so "2" confirmed without a change sends 2.
				autoHornSelected = 0;
				if(TextUtils.isEmpty(autoHornSetting)||Integer.parseInt(autoHornSetting)==0){
					radioGroup.check(firstButton.getId());
				}else{
					autoHornSelected = Integer.parseInt(autoHornSetting);
					radioGroup.check(secondButton.getId());
				}
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int i) {
						if (firstButton.isChecked()) {
							autoHornSelected = 0;
						} else if (secondButton.isChecked()) {
							autoHornSelected = 1;
						}
					}
				});

				dialogLayout.addView(radioGroup);
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(getString(R.string.voice_time)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						sendCommand("AUTOHSW", String.valueOf(autoHornSelected), 1);
					}
				});
				dialogBuilder.create();
				dialogBuilder.show();
			}  else if (menuItems.get(position).equals(R.string.fall_down_alarm)) {
				// Fall alarm dialog built inline: two rows, each with a label on the left and a
				// checkbox on the right that uses a drawable instead of the standard box.
				dialogLayout = new LinearLayout(this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				RelativeLayout layout1 = new RelativeLayout(this);
				// Each row is 40 dp high with a 5 px top margin. The checkbox is 80 by 30 dp,
				// sized through dpToPx.
				LinearLayout.LayoutParams relParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40), 1);
				relParams.setMargins(0,5,0,0);
				dialogLayout.addView(layout1,relParams);
				fallDownCheck = new CheckBox(this);
				fallDownCheck.setBackgroundResource(R.drawable.alarm_enable);
				fallDownCheck.setButtonDrawable(null);
				// Turning fall detection off also clears the phone alarm. The listener reads the
				// field fallPhoneCheck, which is assigned below before anything can change this
				// box.
				fallDownCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(!isChecked){
							fallPhoneCheck.setChecked(false);
						}
					}
				});
				TextView title1 = new TextView(this);
				title1.setText(R.string.fall_down_alarm);
				RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tvParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				tvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				tvParams.setMargins(20,0,0,0);
				RelativeLayout.LayoutParams edParams = new RelativeLayout.LayoutParams(dpToPx(80), dpToPx(30));
				edParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				edParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				edParams.setMargins(0,0,20,0);
				layout1.addView(title1, tvParams);
				layout1.addView(fallDownCheck, edParams);

				RelativeLayout layout2 = new RelativeLayout(this);
				LinearLayout.LayoutParams relParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40), 1);
				relParams1.setMargins(0,5,0,0);
				dialogLayout.addView(layout2,relParams1);
				fallPhoneCheck = new CheckBox(this);
				fallPhoneCheck.setBackgroundResource(R.drawable.alarm_enable);
				fallPhoneCheck.setButtonDrawable(null);
				TextView title2 = new TextView(this);
				title2.setText(R.string.fall_phone_alarm);
				RelativeLayout.LayoutParams tvParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tvParams2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				tvParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				tvParams2.setMargins(20,0,0,0);
				RelativeLayout.LayoutParams edParams2 = new RelativeLayout.LayoutParams(dpToPx(80), dpToPx(30));
				edParams2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				edParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				edParams2.setMargins(0,0,20,0);
				layout2.addView(title2,tvParams2);
				layout2.addView(fallPhoneCheck, edParams2);

				// "1,0" has three characters and checks fall detection but not the phone alarm.
				// Any other length, or null, leaves both boxes unchecked.
				if(fallDownSetting!=null&&fallDownSetting.length()==3){
					String[] split = fallDownSetting.split(",");
					if(split.length>0&&split[0].equals("1")){
						fallDownCheck.setChecked(true);
					}else{
						fallDownCheck.setChecked(false);
					}
					if(split.length>1&&split[1].equals("1")){
						fallPhoneCheck.setChecked(true);
					}else{
						fallPhoneCheck.setChecked(false);
					}
				}
				dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				// The Integer id is unboxed and used as the title resource, so the title is the
				// row's own text.
				dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						// Sends two flags, for example "1,0" for fall detection on and phone alarm
						// off.
						String param = (fallDownCheck.isChecked()?"1":"0") + "," + (fallPhoneCheck.isChecked()?"1":"0");
						sendCommand("FALLDOWN", param, 1);
					}
				});
				dialogBuilder.create();
				dialogBuilder.show();
			}else if (menuItems.get(position).equals(R.string.fall_down_level)) {
				dialogLayout = new LinearLayout(this);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				final LinearLayout.LayoutParams tvTitleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
				tvTitleParams.setMargins(dpToPx(20), dpToPx(8), 0,dpToPx(8));
				tvTitleParams.gravity = Gravity.CENTER_HORIZONTAL;

				TextView textView = new TextView(this);
				textView.setText(R.string.fall_down_level_ps);
				dialogLayout.addView(textView,tvTitleParams);

				// Seven levels. The spinner position is itself the value sent with LSSET.
				String[] list = new String[]{getResources().getString(R.string.level0), getResources().getString(R.string.level1), getResources().getString(R.string.level2), getResources().getString(R.string.level3), getResources().getString(R.string.level4), getResources().getString(R.string.level5), getResources().getString(R.string.level6)};
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
				spinner = new Spinner(this);
				spinner.setAdapter(adapter);
				// An empty LSSET preselects level 0. Otherwise the value is parsed and used
				// directly as the position.
				spinner.setSelection(!TextUtils.isEmpty(fallDownLevel) ? Integer.parseInt(fallDownLevel) : 0);
				dialogLayout.addView(spinner);
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(getResources().getString(R.string.fall_down_level)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						sendCommand("LSSET", String.valueOf(spinner.getSelectedItemPosition()),  1);
					}
				});
				dialogBuilder.create();
				dialogBuilder.show();
			}
		} else if ((deviceModel >= 90 && deviceModel < 100) || (deviceModel >= 180 && deviceModel < 200)) {

			// The menu of these models holds device info, change password and factory reset, but
			// only the first two positions start an action; any other position falls to default.
			switch (position) {
			case 0: {
				Intent intent = new Intent();
				intent.setClass(Setting.this, DeviceInfo.class);
				startActivity(intent);
				break;
			}
			case 1: {
				Intent intent = new Intent();
				intent.setClass(Setting.this, Password.class);
				startActivity(intent);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Radio dialog for the SOS SMS switch. Turn on is the first button and maps to 1, turn off to
	 * 0. The choice lands in smsSwitch, which the find dialogs share.
	 */
	private void showOnOffDialog(String title) {

		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton firstButton = new RadioButton(this);
		firstButton.setText(R.string.turn_on);
		final RadioButton secondButton = new RadioButton(this);
		secondButton.setText(R.string.turn_off);

		radioGroup.addView(firstButton);
		radioGroup.addView(secondButton);
		if (smsSwitch == 1) {
			radioGroup.check(firstButton.getId());
		} else {
			radioGroup.check(secondButton.getId());

		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				if (firstButton.isChecked()) {
					smsSwitch = 1;
				} else if (secondButton.isChecked()) {
					smsSwitch = 0;
				}
			}
		});

		dialogLayout.addView(radioGroup);
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// Same condition onResult uses to read SMSONOFF: 216, 217 and 220 with a serial
				// starting with 97050, or any 226, send SMSONOFF. All others send SOSSMS.
				if(((deviceModel == 216 || deviceModel == 217 || deviceModel == 220)&&deviceSn!=null&&deviceSn.indexOf("97050")==0)||deviceModel==226){
					sendCommand("SMSONOFF", String.valueOf(smsSwitch), 1);
				}else{
					sendCommand("SOSSMS", String.valueOf(smsSwitch), 1);
				}
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Edits the monitor phone kept in AppConfig. Confirm saves whatever was typed, even an empty
	 * field, but sends MONITOR only when the number is non-empty.
	 */
	private void showVoiceMonitorDialog() {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		inputField = new EditText(this);
		inputField.setHint(getResources().getString(R.string.monitor_number));
		inputField.setFocusable(true);
		inputField.setInputType(InputType.TYPE_CLASS_PHONE);
		inputField.setText(AppConfig.getInstance(this).getMonitorPhone());
		dialogLayout.addView(inputField);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.voice_monitoring).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				AppConfig.getInstance(Setting.this).setMonitorPhone(inputField.getText().toString());
				if (inputField.getText().toString().length() > 0) {
					sendCommand("MONITOR", inputField.getText().toString(), 1);
				}
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Open/close dialog that reads and writes smsSwitch, the same field the SOS SMS dialog uses.
	 * It therefore preselects from the loaded SOSSMS or SMSONOFF value, and a choice here changes
	 * what that dialog shows until the next load.
	 */
	private void showFindPetDialog() {

		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton firstButton = new RadioButton(this);
		firstButton.setText(R.string.open);
		final RadioButton secondButton = new RadioButton(this);
		secondButton.setText(R.string.close);

		radioGroup.addView(firstButton);
		radioGroup.addView(secondButton);
		if (smsSwitch == 1) {
			radioGroup.check(firstButton.getId());

		} else {
			radioGroup.check(secondButton.getId());

		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				if (firstButton.isChecked()) {
					smsSwitch = 1;

				} else if (secondButton.isChecked()) {
					smsSwitch = 0;

				}
			}
		});

		dialogLayout.addView(radioGroup);
		dialogBuilder = new AlertDialog.Builder(this);
		if (deviceModel == 212) {
			dialogBuilder = dialogBuilder.setTitle(R.string.find_pet);
		} else {
			dialogBuilder = dialogBuilder.setTitle(R.string.find_device);
		}
		dialogBuilder.setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// 212, 215 and 227 send BON; other models that reach this dialog send FIND. The
				// parameter is 1 for open and 0 for close.
				if (deviceModel == 212 || deviceModel == 227 || deviceModel == 215) {
					sendCommand("BON", String.valueOf(smsSwitch), 1);
				} else {
					sendCommand("FIND", String.valueOf(smsSwitch), 1);
				}

			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Confirmation dialog only. It sends FIND with the current smsSwitch as its parameter.
	 */
	private void showFindDeviceDialog() {

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.find_device).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				sendCommand("FIND", String.valueOf(smsSwitch), 1);

			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}



	/**
	 * Asks the device to measure, sending GETTEMP with an empty parameter.
	 */
	private void showTemperatureDialog() {

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.measuing_body_temperature).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				sendCommand("GETTEMP", "", 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Language and time zone dialog. The language list and the codes each row stands for depend on
	 * the model. 71, 72, 74 and 160–179 read and send LAG with a 1-based language; all other
	 * models read lz and send LZ with model-specific codes.
	 */
	private void showLanguageDialog() {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		String[] list;
		// Row order matters: the parse and send switches below turn positions into codes, so
		// reordering a list needs the matching case changes.
		if (deviceModel == 206 || deviceModel == 207) {
			list = new String[] { getString(R.string.language_en), getString(R.string.language_de), getString(R.string.language_fr), getString(R.string.language_it) };
		} else if (deviceModel == 221) {
			list = new String[] { getString(R.string.language_en), getString(R.string.language_cn) };
		} else if (deviceModel == 156 || deviceModel == 202 || deviceModel == 204|| deviceModel == 211 || deviceModel == 213) {
			list = new String[] { getString(R.string.language_en), getString(R.string.language_cn), getString(R.string.language_es), getString(R.string.language_ru_rRu) };
		} else if ((deviceModel >= 160 && deviceModel < 180) || deviceModel == 74 || deviceModel == 71 || deviceModel == 72) {
			if (deviceModel == 71 || deviceModel == 72) {
				list = new String[] { getString(R.string.language_cn), getString(R.string.language_en) };

			} else {
				list = new String[] { getString(R.string.language_cn), getString(R.string.language_en), getString(R.string.language_fr) };
			}
		} else {
			list = new String[] { getString(R.string.language_en), getString(R.string.language_cn) };
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);

		dialogLayout.addView(spinner);

		inputField = new EditText(this);
		inputField.setHint(getResources().getString(R.string.timeZone));
		inputField.setFocusable(true);
		// The zone field starts at "2" and keeps it unless a loaded value overrides it.
		inputField.setText("2");
		dialogLayout.addView(inputField);
		// LAG is "language,zone" with a 1-based language. For example "2,8" selects row 1 and
		// fills 8. It needs at least three characters and exactly two parts.
		if ((deviceModel >= 160 && deviceModel < 180) || deviceModel == 74 || deviceModel == 71 || deviceModel == 72) {
			if (languageSetting != null && languageSetting.length() >= 3) {
				String[] splits = languageSetting.split(",");
				if (splits.length == 2) {
					spinner.setSelection(Integer.parseInt(splits[0]) - 1);
					inputField.setText(splits[1]);
				}
			}
		} else {
			if (languageZone != null && languageZone.length() >= 3) {
				String[] splits = languageZone.split(",");
				if (splits.length == 2) {
					// For 206 and 207, the lz codes 0, 5, 10 and 11 map to rows 0 to 3. An unknown
					// code leaves the spinner on its first row.
					if (deviceModel == 206 || deviceModel == 207) {

						switch (splits[0]) {
						case "0":
							spinner.setSelection(0);
							break;
						case "5":
							spinner.setSelection(1);
							break;
						case "10":
							spinner.setSelection(2);
							break;
						case "11":
							spinner.setSelection(3);
							break;

						default:
							break;
						}
					} else  if (deviceModel == 213|| deviceModel == 202 || deviceModel == 204 || deviceModel == 156|| deviceModel == 211) {
						switch (splits[0]) {
						case "0":
							spinner.setSelection(0);
							break;
						case "1":
							spinner.setSelection(1);
							break;
						case "4":
							spinner.setSelection(2);
							break;
						case "9":
							spinner.setSelection(3);
							break;

						default:
							spinner.setSelection(0);
							break;
						}
					} else if (deviceModel == 221) {
						switch (splits[0]) {
						case "0":
							spinner.setSelection(0);
							break;
						case "1":
							spinner.setSelection(1);
							break;
						default:
							spinner.setSelection(0);
							break;
						}
					} else {
						// Other models use the code itself as the row.
						spinner.setSelection(Integer.parseInt(splits[0]));
					}
					inputField.setText(splits[1]);
				}
			}
		}

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.languageAndTimeZone)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				String timeZone = inputField.getText().toString();
				// An empty zone reopens a fresh dialog instead of sending.
				if (timeZone.length() == 0) {
					showLanguageDialog();

				} else {
					int languageCode;
					// Sends the 1-based language. For example, row 2 and zone 8 give "3,8".
					if ((deviceModel >= 160 && deviceModel < 180) || deviceModel == 74 || deviceModel == 71 || deviceModel == 72) {
						languageCode = spinner.getSelectedItemPosition();
						languageValue = (languageCode + 1) + "," + timeZone;

						sendCommand("LAG", languageValue, 1);
					} else {
						// Maps the row back to the same codes used when preselecting. For example,
						// a 206 on row 2 sends "10,<zone>" with LZ.
						if (deviceModel == 206 || deviceModel == 207) {

							switch (spinner.getSelectedItemPosition()) {
							case 0:
								languageCode = 0;
								break;
							case 1:
								languageCode = 5;
								break;
							case 2:
								languageCode = 10;
								break;
							case 3:
								languageCode = 11;
								break;
							default:
								languageCode = 0;
								break;
							}
						} else if (deviceModel == 156|| deviceModel == 202 || deviceModel == 204|| deviceModel == 211|| deviceModel == 213) {
							switch (spinner.getSelectedItemPosition()) {
							case 0:
								languageCode = 0;
								break;
							case 1:
								languageCode = 1;
								break;
							case 2:
								languageCode = 4;
								break;
							case 3:
								languageCode = 9;
								break;

							default:
								languageCode = 0;
								break;
							}
						} else {
							languageCode = spinner.getSelectedItemPosition();
						}
						languageZoneValue = languageCode + "," + timeZone;

						sendCommand("LZ", languageZoneValue, 1);
					}
				}
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Edits the boot and off times with time pickers. Turn on sends SPOF with "boot,off,,", and
	 * the negative button, labelled turn off, sends SPOFOFF.
	 */
	private void showTimingSwitchDialog() {
		String[] splits = null;
		// Splits only when the value has more than four characters, for example "07:00,22:30". The
		// first part is the boot time and the second the off time.
		if (timingSwitchSetting != null && timingSwitchSetting.length() > 4) {
			splits = timingSwitchSetting.split(",");
		}

		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvParams.setMargins(20, 0, 0, 0);
		LinearLayout.LayoutParams edParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		edParams.setMargins(20, 0, 0, 0);

		LinearLayout layout1 = new LinearLayout(this);
		LinearLayout.LayoutParams relParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relParams1.setMargins(0, 5, 0, 0);
		dialogLayout.addView(layout1, relParams1);
		TextView title1 = new TextView(this);
		title1.setText(getResources().getString(R.string.off_time));

		layout1.addView(title1, tvParams);
		LinearLayout layout2 = new LinearLayout(this);
		LinearLayout.LayoutParams relParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relParams2.setMargins(0, 5, 0, 0);
		dialogLayout.addView(layout2, relParams2);
		inputField2 = new EditText(this);
		inputField2.setHint(getResources().getString(R.string.off_time));
		// The time fields take no focus or cursor, so they change only through the picker opened
		// by a tap.
		inputField2.setCursorVisible(false);
		inputField2.setFocusable(false);
		inputField2.setFocusableInTouchMode(false);
		if (splits != null && splits.length >= 2) {
			inputField2.setText(splits[1]);
		}
		layout2.addView(inputField2, edParams);

		LinearLayout layout3 = new LinearLayout(this);
		LinearLayout.LayoutParams relParams3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relParams3.setMargins(0, 5, 0, 0);
		dialogLayout.addView(layout3, relParams3);
		TextView title2 = new TextView(this);
		title2.setText(getResources().getString(R.string.boot_time));

		layout3.addView(title2, tvParams);
		LinearLayout layout4 = new LinearLayout(this);
		LinearLayout.LayoutParams relParams4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relParams4.setMargins(0, 5, 0, 0);
		dialogLayout.addView(layout4, relParams4);
		inputField = new EditText(this);
		inputField.setHint(getResources().getString(R.string.boot_time));
		inputField.setCursorVisible(false);
		inputField.setFocusable(false);
		inputField.setFocusableInTouchMode(false);
		if (splits != null && splits.length >= 1) {
			inputField.setText(splits[0]);
		}
        layout4.addView(inputField, edParams);
		// Shared by both time fields. The tapped view tells which field receives the picked time.
		OnClickListener timeFieldClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				final EditText timeField = (EditText) view;
				try {
					calendar.setTime(timeFormat.parse(timeField.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
					Date currentTime = new Date();
					currentTime.setHours(0);
					currentTime.setMinutes(0);
					currentTime.setSeconds(0);
					calendar.setTime(currentTime);
				}
				new TimePickerDialog(Setting.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
						timePicker.clearFocus();
						// Reads the hour and minute from the picker itself and writes them into
						// calendar, which is then formatted as HH:mm.
						calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
						calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
						timeField.setText(timeFormat.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		};
		inputField.setOnClickListener(timeFieldClickListener);
		inputField2.setOnClickListener(timeFieldClickListener);

		dialogBuilder = new AlertDialog.Builder(this);
		// Sends the last turn-on value held in timingSwitchValue, not the times shown in this
		// dialog.
		dialogBuilder.setTitle(R.string.timing_switch_machine).setView(dialogLayout).setNegativeButton(getString(R.string.turn_off), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				sendCommand("SPOFOFF", timingSwitchValue, 1);
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.turn_on), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// For example, boot 07:00 and off 22:30 give "07:00,22:30,,".
				timingSwitchValue = inputField.getText().toString() + "," + inputField2.getText().toString() + ",,";
				sendCommand("SPOF", timingSwitchValue, 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Opens the TimingSwitch screen with the current spof4g schedule. The result comes back
	 * through request code 3 and is sent with SPOF4G.
	 */
	private void openTimingSwitch() {
		if (TextUtils.isEmpty(timingSwitch4g)) {
			timingSwitch4g = "06,00,1,0,0,1111111";
		}
		Intent intent = new Intent(this, TimingSwitch.class);
		intent.putExtra("spof4g", timingSwitch4g);
		startActivityForResult(intent, 3);
	}

	/**
	 * Prefills the loaded center number and sends the typed value with CENTER, also keeping it in
	 * sosInputNumber.
	 */
	private void showCenterNumberDialog() {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		inputField = new EditText(this);
		inputField.setHint(getResources().getString(R.string.center_number));
		inputField.setFocusable(true);
        inputField.setInputType(InputType.TYPE_CLASS_PHONE);
		inputField.setText(centerNumber);
		dialogLayout.addView(inputField);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.center_number).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				sosInputNumber = inputField.getText().toString();
				sendCommand("CENTER", sosInputNumber, 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Two fields prefilled from sos1 and sos2. Confirm sends them with SOS and an empty third
	 * slot, for example "12345,67890,".
	 */
	private void showFamilyNumberDialog() {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		inputField = new EditText(this);
		inputField.setHint(getResources().getString(R.string.father));
		inputField.setFocusable(true);
        inputField.setInputType(InputType.TYPE_CLASS_PHONE);
		inputField.setText(sos1Number);
		dialogLayout.addView(inputField);

		inputField2 = new EditText(this);
		inputField2.setHint(getResources().getString(R.string.mother));
		inputField2.setFocusable(true);
		inputField2.setInputType(InputType.TYPE_CLASS_PHONE);
		inputField2.setText(sos2Number);
		dialogLayout.addView(inputField2);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.family_number)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				familyNumber1 = inputField.getText().toString();
				familyNumber2 = inputField2.getText().toString();
				familyNumber3 = "";
				sendCommand("SOS", familyNumber1 + "," + familyNumber2 + "," + familyNumber3 ,
						1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Five number fields prefilled from the loaded bmd list. Confirm sends all five, comma-joined,
	 * with WHITELIST1.
	 */
	private void showWhitelistDialog() {
		String[] splits = null;
		// Splits only when the list has more than four characters; shorter values leave every
		// field empty.
		if (bmdSetting != null && bmdSetting.length() > 4) {
			splits = bmdSetting.split(",");
		}
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		inputField = new EditText(this);
		inputField.setHint(getResources().getString(R.string.phoneNumber) + "1");
		inputField.setFocusable(true);
        inputField.setInputType(InputType.TYPE_CLASS_PHONE);
		if (splits != null && splits.length >= 1) {
			inputField.setText(splits[0]);
		}
		dialogLayout.addView(inputField);

		inputField2 = new EditText(this);
		inputField2.setHint(getResources().getString(R.string.phoneNumber) + "2");
		inputField2.setFocusable(true);
        inputField2.setInputType(InputType.TYPE_CLASS_PHONE);
		if (splits != null && splits.length >= 2) {
			inputField2.setText(splits[1]);
		}
		dialogLayout.addView(inputField2);

		// Local field that hides the class field of the same name, so the confirm handler reads
		// this one.
		final EditText inputField3 = new EditText(this);
		inputField3.setHint(getResources().getString(R.string.phoneNumber) + "3");
		inputField3.setFocusable(true);

		inputField3.setInputType(InputType.TYPE_CLASS_PHONE);
		if (splits != null && splits.length >= 3) {
			inputField3.setText(splits[2]);
		}
		dialogLayout.addView(inputField3);
		final EditText inputField4 = new EditText(this);
		inputField4.setHint(getResources().getString(R.string.phoneNumber) + "4");
		inputField4.setFocusable(true);
        inputField4.setInputType(InputType.TYPE_CLASS_PHONE);
		if (splits != null && splits.length >= 4) {
			inputField4.setText(splits[3]);
		}
		dialogLayout.addView(inputField4);
		final EditText inputField5 = new EditText(this);
		inputField5.setHint(getResources().getString(R.string.phoneNumber) + "5");
		inputField5.setFocusable(true);
        inputField5.setInputType(InputType.TYPE_CLASS_PHONE);
		if (splits != null && splits.length >= 5) {
			inputField5.setText(splits[4]);
		}
		dialogLayout.addView(inputField5);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.while_list).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// Empty fields keep their slot, for example "111,,333,," when only fields 1 and 3
				// are filled.
				whitelistValue = inputField.getText().toString() + "," + inputField2.getText().toString() + "," + inputField3.getText().toString() + "," + inputField4.getText().toString() + "," + inputField5.getText().toString() ;
				sendCommand("WHITELIST1", whitelistValue, 1);

			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * SMS language dialog with codes 1 Chinese, 2 English and 3 French. Confirm sends "code,zone"
	 * with LAG.
	 */
	private void showSmsLanguageDialog() {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton firstButton = new RadioButton(this);
		firstButton.setText(R.string.chinese);
		radioGroup.addView(firstButton);
		final RadioButton secondButton = new RadioButton(this);
		secondButton.setText(R.string.english);
		radioGroup.addView(secondButton);
		final RadioButton thirdButton = new RadioButton(this);
		// The French button exists for every model but joins the group only for 74 and models 160
		// and above.
		if (deviceModel >= 160 || deviceModel == 74) {
			thirdButton.setText(R.string.French);
			radioGroup.addView(thirdButton);
		}

		// The listener is set before the preselection below, so checking a button there also sets
		// selectedOption.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				if (firstButton.isChecked()) {
					selectedOption = "1";
				} else if (secondButton.isChecked()) {
					selectedOption = "2";
				} else if (thirdButton.isChecked()) {
					selectedOption = "3";
				}
			}
		});

		dialogLayout.addView(radioGroup);

		inputField = new EditText(this);
		inputField.setHint(getResources().getString(R.string.timeZone));
		inputField.setFocusable(true);
		inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		// Without a loaded LAG, English is checked and code 2 is used.
		if (TextUtils.isEmpty(languageSetting)) {
			radioGroup.check(secondButton.getId());
			selectedOption = "2";
		} else {
			try {
				// A LAG value that is not "number,zone" is caught; the checks and zone text
				// already applied remain.
				String[] split = languageSetting.split(",");
				if (Integer.parseInt(split[0]) == 1) {
					radioGroup.check(firstButton.getId());
				} else if (Integer.parseInt(split[0]) == 2) {
					radioGroup.check(secondButton.getId());
				} else if (Integer.parseInt(split[0]) == 3) {
					radioGroup.check(thirdButton.getId());
				}

				inputField.setText(split[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		dialogLayout.addView(inputField);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.SMS_language)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// For example, English with zone 8 sends "2,8".
				sendCommand("LAG", selectedOption + "," + inputField.getText().toString(), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Scene mode dialog with codes "1" to "4" in button order, sent with PROFILE.
	 */
	private void showSceneModeDialog() {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton firstButton = new RadioButton(this);
		firstButton.setText(R.string.scene_mode_1);
		radioGroup.addView(firstButton);
		final RadioButton secondButton = new RadioButton(this);
		secondButton.setText(R.string.scene_mode_2);
		radioGroup.addView(secondButton);
		final RadioButton thirdButton = new RadioButton(this);
		thirdButton.setText(R.string.scene_mode_3);
		radioGroup.addView(thirdButton);
		final RadioButton fourthButton = new RadioButton(this);
		if(deviceModel == 217){
			fourthButton.setText(R.string.scene_mode_4);
		}else {
			fourthButton.setText(R.string.scene_mode_4);
		}
		if(deviceModel != 254)
		radioGroup.addView(fourthButton);
		// Cleared first. If PROFILE was never loaded and nothing is picked, confirm sends nothing.
		selectedOption="";
		if (PROFILE != null && PROFILE.length() > 0) {
			if (PROFILE.equals("1")) {
				radioGroup.check(firstButton.getId());
				selectedOption = "1";
			} else if (PROFILE.equals("2")) {
				radioGroup.check(secondButton.getId());
				selectedOption = "2";
			} else if (PROFILE.equals("3")) {
				radioGroup.check(thirdButton.getId());
				selectedOption = "3";
			} else if (PROFILE.equals("4")) {
				radioGroup.check(fourthButton.getId());
				selectedOption = "4";
			} else {
				// A loaded PROFILE other than 1 to 4 preselects mode 1.
				radioGroup.check(firstButton.getId());
				selectedOption = "1";
			}
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				if (firstButton.isChecked()) {
					selectedOption = "1";
				} else if (secondButton.isChecked()) {
					selectedOption = "2";
				} else if (thirdButton.isChecked()) {
					selectedOption = "3";
				}else if (fourthButton.isChecked()) {
					selectedOption = "4";
				}
			}
		});

		dialogLayout.addView(radioGroup);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.scene_mode)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {

				// Empty choice: the confirm does nothing.
				if (selectedOption == null || selectedOption.length() <= 0) {

				} else {
					profileValue = selectedOption;
					sendCommand("PROFILE", profileValue, 1);
				}
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * On/off dialog sending DND with 1 for on and 0 for off. The title id is passed in because the
	 * anti-harass and safe mode rows share this dialog.
	 */
	private void showDndDialog(int title) {

		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton firstButton = new RadioButton(this);
		firstButton.setText(R.string.turn_on);
		final RadioButton secondButton = new RadioButton(this);
		secondButton.setText(R.string.turn_off);

		radioGroup.addView(firstButton);
		radioGroup.addView(secondButton);
		// Starts from the loaded value, so confirming without a change resends it. Any loaded
		// value other than 1 counts as off.
		doNotDisturbSelected = doNotDisturbMode == 1 ? 1 : 0;
		if (doNotDisturbMode == 1) {
			radioGroup.check(firstButton.getId());
		} else {
			radioGroup.check(secondButton.getId());
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				if (firstButton.isChecked()) {
					doNotDisturbSelected = 1;
				} else if (secondButton.isChecked()) {
					doNotDisturbSelected = 0;
				}
			}
		});

		dialogLayout.addView(radioGroup);
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(title)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				sendCommand("DND", String.valueOf(doNotDisturbSelected), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Same monitor phone editor as the voice monitoring row, with a different title.
	 */
	private void showMonitorNumberDialog() {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		inputField = new EditText(this);
		inputField.setHint(getResources().getString(R.string.monitor_number));
		inputField.setFocusable(true);
		inputField.setInputType(InputType.TYPE_CLASS_PHONE);
		inputField.setText(AppConfig.getInstance(this).getMonitorPhone());
		dialogLayout.addView(inputField);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.monitor_number)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				AppConfig.getInstance(Setting.this).setMonitorPhone(inputField.getText().toString());
				if (inputField.getText().toString().length() > 0) {
					sendCommand("MONITOR", inputField.getText().toString(), 1);
				}
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Close/open spinner whose position is sent as the value of the command named by commandName:
	 * 0 is close and 1 is open. open must be 0 or 1 to preselect a valid position. Used for DON,
	 * NON and REMOVE.
	 */
	private void showSwitchDialog(String title, int open, final String commandName) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final String[] list = new String[] { getResources().getString(R.string.close), getResources().getString(R.string.open) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		spinner.setSelection(open);
		dialogLayout.addView(spinner);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				closeOpenSelected = spinner.getSelectedItemPosition();
				sendCommand(commandName, String.valueOf(closeOpenSelected), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Spinner dialog for the sensor light or LED. typeSecond preselects soundListenMode and sends
	 * LSN; any other selector preselects ledMode and sends LED. The position itself is the value
	 * sent.
	 */
	private void showSoundListenDialog(final int soundOrLed, int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final String[] list;
		// These models get off, mode 1 and mode 2, and the rest get off and on.
		if (deviceModel == 211 || deviceModel == 227 || deviceModel == 215 || deviceModel == 217 || deviceModel == 222 || deviceModel == 223) {
			list = new String[] { getResources().getString(R.string.off), getResources().getString(R.string.led_mode_1), getResources().getString(R.string.led_mode_2) };

		} else {
			list = new String[] { getResources().getString(R.string.off), getResources().getString(R.string.on) };
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		if (soundOrLed == typeSecond) {
			spinner.setSelection(soundListenMode);
		} else {
			spinner.setSelection(ledMode);
		}
		dialogLayout.addView(spinner);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (soundOrLed == typeSecond) {
					soundListenSelected = spinner.getSelectedItemPosition();
					sendCommand("LSN", String.valueOf(soundListenSelected), 1);
				} else {
					ledSelected = spinner.getSelectedItemPosition();
					sendCommand("LED", String.valueOf(ledSelected), 1);
				}
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();

	}

	/**
	 * Same as showSoundListenDialog except for which models get the three-entry list. Here these
	 * are 211, 215, 217, and 227 when its serial is present and does not start with 21043.
	 */
	private void showLedDialog(final int soundOrLed, int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final String[] list;
		if (deviceModel == 211|| (deviceModel == 227&&deviceSn!=null&&deviceSn.indexOf("21043")!=0) || deviceModel == 215  || deviceModel == 217) {
			list = new String[] { getResources().getString(R.string.off), getResources().getString(R.string.led_mode_1), getResources().getString(R.string.led_mode_2) };
		} else {
			list = new String[] { getResources().getString(R.string.off), getResources().getString(R.string.on) };
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		if (soundOrLed == typeSecond) {
			spinner.setSelection(soundListenMode);
		} else {
			spinner.setSelection(ledMode);
		}
		dialogLayout.addView(spinner);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (soundOrLed == typeSecond) {
					soundListenSelected = spinner.getSelectedItemPosition();
					sendCommand("LSN", String.valueOf(soundListenSelected), 1);
				} else {
					ledSelected = spinner.getSelectedItemPosition();
					sendCommand("LED", String.valueOf(ledSelected), 1);
				}
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();

	}

	/**
	 * Always a two-entry off/on list. The selector decides between LSN with soundListenMode and
	 * LED with ledMode.
	 */
	private void showLedSimpleDialog(final int soundOrLed, int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final String[] list;

		list = new String[] { getResources().getString(R.string.off), getResources().getString(R.string.on)};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		if (soundOrLed == typeSecond) {
			spinner.setSelection(soundListenMode);
		} else {
			spinner.setSelection(ledMode);
		}
		dialogLayout.addView(spinner);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (soundOrLed == typeSecond) {
					soundListenSelected = spinner.getSelectedItemPosition();
					sendCommand("LSN", String.valueOf(soundListenSelected), 1);
				} else {
					ledSelected = spinner.getSelectedItemPosition();
					sendCommand("LED", String.valueOf(ledSelected), 1);
				}
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();

	}

	/**
	 * Close/open spinner preselected from the loaded ext value. The position is sent with EXT.
	 */
	private void showOutputLevelDialog() {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final String[] list = new String[] { getResources().getString(R.string.close), getResources().getString(R.string.open) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		spinner.setSelection(outputLevelMode);
		dialogLayout.addView(spinner);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.output_level_no)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				outputLevelSelected = spinner.getSelectedItemPosition();
				sendCommand("EXT", String.valueOf(outputLevelSelected), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Off/on spinner preselected from fon. The position is sent with FON.
	 */
	private void showFallsAlarmDialog() {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final String[] list = new String[] { getResources().getString(R.string.off), getResources().getString(R.string.on) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		spinner.setSelection(fallsAlarmMode);
		dialogLayout.addView(spinner);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.falls_alarm)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				fallsAlarmSelected = spinner.getSelectedItemPosition();
				sendCommand("FON", String.valueOf(fallsAlarmSelected), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Off/on spinner. The position is sent with HORN.
	 */
	private void showHornDialog() {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final String[] list = new String[] { getResources().getString(R.string.off), getResources().getString(R.string.on) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		if (hornState == 0) {
			spinner.setSelection(0);
		} else if (hornState == 1) {
			spinner.setSelection(1);
		} else {
			spinner.setSelection(0);
		}
		dialogLayout.addView(spinner);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.alert_Horn_setting)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				sendCommand("HORN", String.valueOf(spinner.getSelectedItemPosition()), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Sent as type 10, so the result only shows a toast and no polling starts.
	 */
	private void showPowerOffDialog() {
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.shutdown)).setMessage(R.string.shutDown_ps).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				sendCommand("POWEROFF", "", 10);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Sends GPRS with no parameter as type 10, after a confirmation.
	 */
	private void showCloseGprsDialog() {
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.close_GPRS)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				sendCommand("GPRS", "", 10);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Model 12 sends DY; other models send 109.
	 */
	private void showOilOffDialog() {
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.oilElectric)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (deviceModel == 12) {
					sendCommand("DY", "", 1);
				} else {
					sendCommand("109", "", 1);
				}
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Model 12 sends HFY; other models send 110.
	 */
	private void showOilOnDialog() {
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.recoveryElectric)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (deviceModel == 12) {
					sendCommand("HFY", "", 1);
				} else {
					sendCommand("110", "", 1);
				}
				
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}




	/**
	 * Sends RESET with no parameter as type 10, after a reboot warning.
	 */
	private void showRestartDialog() {
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.devicerestart)).setMessage(R.string.reboot_ps).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				sendCommand("RESET", "", 10);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Photo dialog. 206 only confirms and always sends PIC 1. Other models pick a count from a
	 * spinner, and the count shown is the value sent.
	 */
	private void showPhotoDialog() {
		if (deviceModel == 206) {
			dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(getResources().getString(R.string.photo)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
				}
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					sendCommand("PIC", "1", 1);
				}
			});
			dialogBuilder.create();
			dialogBuilder.show();
		} else {
			dialogLayout = new LinearLayout(this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			String[] list;
			// 221, 222 and 223, and 216 or 217 with a serial starting with 21043 or 97050, offer
			// only 1. Everything else offers 1 to 3.
			if (deviceModel == 221|| deviceModel == 222|| deviceModel == 223) {
				list = new String[] { "1" };
			} else if(deviceModel == 216 || deviceModel == 217){
				if(deviceSn!=null&&deviceSn.indexOf("21043")==0 || deviceSn.indexOf("97050")==0){
					list = new String[] { "1" };
				}else{
					list = new String[] { "1", "2", "3" };}
			} else {
				list = new String[] { "1", "2", "3" };
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
			spinner = new Spinner(this);
			spinner.setAdapter(adapter);

			dialogLayout.addView(spinner);
			dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(getResources().getString(R.string.photo)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
				}
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					// Position 0 sends "1", position 2 sends "3".
					sendCommand("PIC", String.valueOf(spinner.getSelectedItemPosition() + 1), 1);
				}
			});
			dialogBuilder.create();
			dialogBuilder.show();
		}
	}

	/**
	 * Zone picker with two parallel arrays: list holds the display texts and timeZoneNames the
	 * names sent, at the same index. Both must keep the same length and order.
	 */
	private void showTimeZoneDialog() {
		final String[] list = new String[] { "(UTC-12:00) International Date Line West", "(UTC-11:00) Coordinated Universal Time-11", "(UTC-10:00) Hawaii", "(UTC-09:00) Alaska",
				"(UTC-08:00) Baja California", "(UTC-08:00) Pacific Time (US & Canada)", "(UTC-07:00) Arizona", "(UTC-07:00) Chihuahua, La Paz, Mazatlan",
				"(UTC-07:00) Mountain Time (US &amp; Canada)", "(UTC-06:00) Central America", "(UTC-06:00) Central Time (US & Canada)", "(UTC-06:00) Guadalajara, Mexico City, Monterrey",
				"(UTC-06:00) Saskatchewan", "(UTC-05:00) Bogota, Lima, Quito", "(UTC-05:00) Eastern Time (US & Canada)", "(UTC-05:00) Indiana (East)", "(UTC-04:30) Caracas",
				"(UTC-04:00) Asuncion", "(UTC-04:00) Atlantic Time (Canada)", "(UTC-04:00) Cuiaba", "(UTC-04:00) Georgetown, La Paz, Manaus, San Juan", "(UTC-04:00) Santiago", "(UTC-03:30) Newfoundland",
				"(UTC-03:00) Brasilia", "(UTC-03:00) Buenos Aires", "(UTC-03:00) Cayenne, Fortaleza", "(UTC-03:00) Greenland", "(UTC-03:00) Montevideo", "(UTC-03:00) Salvador",
				"(UTC-02:00) Coordinated Universal Time-02", "(UTC-02:00) Mid-Atlantic", "(UTC-01:00) Azores", "(UTC-01:00) Cape Verde Is.", "(UTC) Casablanca", "(UTC) Coordinated Universal Time",
				"(UTC) Dublin, Edinburgh, Lisbon, London", "(UTC) Monrovia, Reykjavik", "(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna",
				"(UTC+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague", "(UTC+01:00) Brussels, Copenhagen, Madrid, Paris", "(UTC+01:00) Sarajevo, Skopje, Warsaw, Zagreb",
				"(UTC+01:00) West Central Africa", "(UTC+01:00) Windhoek", "(UTC+02:00) Amman", "(UTC+02:00) Athens, Bucharest", "(UTC+02:00) Beirut", "(UTC+02:00) Cairo", "(UTC+02:00) Damascus",
				"(UTC+02:00) Harare, Pretoria", "(UTC+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius", "(UTC+02:00) Istanbul", "(UTC+02:00) Jerusalem", "(UTC+02:00) Nicosia",
				"(UTC+03:00) Baghdad", "(UTC+03:00) Kaliningrad, Minsk", "(UTC+03:00) Kuwait, Riyadh", "(UTC+03:00) Nairobi", "(UTC+03:30) Tehran", "(UTC+04:00) Abu Dhabi, Muscat", "(UTC+04:00) Baku",
				"(UTC+04:00) Moscow, St. Petersburg, Volgograd", "(UTC+04:00) Port Louis", "(UTC+04:00) Tbilisi", "(UTC+04:00) Yerevan", "(UTC+04:30) Kabul", "(UTC+05:00) Islamabad, Karachi",
				"(UTC+05:00) Tashkent", "(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi", "(UTC+05:30) Sri Jayawardenepura", "(UTC+05:45) Kathmandu", "(UTC+06:00) Astana", "(UTC+06:00) Dhaka",
				"(UTC+06:00) Ekaterinburg", "(UTC+06:30) Yangon (Rangoon)", "(UTC+07:00) Bangkok, Hanoi, Jakarta", "(UTC+07:00) Novosibirsk", "(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi",
				"(UTC+08:00) Krasnoyarsk", "(UTC+08:00) Kuala Lumpur, Singapore", "(UTC+08:00) Perth", "(UTC+08:00) Taipei", "(UTC+08:00) Ulaanbaatar", "(UTC+09:00) Irkutsk", "(UTC+09:00) Osaka, Sapporo, Tokyo",
				"(UTC+09:00) Seoul", "(UTC+09:30) Adelaide", "(UTC+09:30) Darwin", "(UTC+10:00) Brisbane", "(UTC+10:00) Canberra, Melbourne, Sydney", "(UTC+10:00) Guam, Port Moresby", "(UTC+10:00) Hobart",
				"(UTC+10:00) Yakutsk", "(UTC+11:00) Solomon Is., New Caledonia", "(UTC+11:00) Vladivostok", "(UTC+12:00) Auckland, Wellington", "(UTC+12:00) Coordinated Universal Time+12",
				"(UTC+12:00) Fiji", "(UTC+12:00) Magadan", "(UTC+12:00) Petropavlovsk-Kamchatsky - Old", "(UTC+13:00) Nuku&#39;alofa", "(UTC+13:00) Samoa" };
		timeZoneNames = Arrays.asList(new String[] { "Dateline Standard Time", "UTC-11", "Hawaiian Standard Time", "Alaskan Standard Time", "Pacific Standard Time (Mexico)", "Pacific Standard Time",
				"US Mountain Standard Time", "Mountain Standard Time (Mexico)", "Mountain Standard Time", "Central America Standard Time", "Central Standard Time", "Central Standard Time (Mexico)",
				"Canada Central Standard Time", "SA Pacific Standard Time", "Eastern Standard Time", "US Eastern Standard Time", "Venezuela Standard Time", "Paraguay Standard Time",
				"Atlantic Standard Time", "Central Brazilian Standard Time", "SA Western Standard Time", "Pacific SA Standard Time", "Newfoundland Standard Time", "E. South America Standard Time",
				"Argentina Standard Time", "SA Eastern Standard Time", "Greenland Standard Time", "Montevideo Standard Time", "Bahia Standard Time", "UTC-02", "Mid-Atlantic Standard Time",
				"Azores Standard Time", "Cape Verde Standard Time", "Morocco Standard Time", "UTC", "GMT Standard Time", "Greenwich Standard Time", "W. Europe Standard Time",
				"Central Europe Standard Time", "Romance Standard Time", "Central European Standard Time", "W. Central Africa Standard Time", "Namibia Standard Time", "Jordan Standard Time",
				"GTB Standard Time", "Middle East Standard Time", "Egypt Standard Time", "Syria Standard Time", "South Africa Standard Time", "FLE Standard Time", "Turkey Standard Time",
				"Israel Standard Time", "E. Europe Standard Time", "Arabic Standard Time", "Kaliningrad Standard Time", "Arab Standard Time", "E. Africa Standard Time", "Iran Standard Time",
				"Arabian Standard Time", "Azerbaijan Standard Time", "Russian Standard Time", "Mauritius Standard Time", "Georgian Standard Time", "Caucasus Standard Time", "Afghanistan Standard Time",
				"Pakistan Standard Time", "West Asia Standard Time", "India Standard Time", "Sri Lanka Standard Time", "Nepal Standard Time", "Central Asia Standard Time", "Bangladesh Standard Time",
				"Ekaterinburg Standard Time", "Myanmar Standard Time", "SE Asia Standard Time", "N. Central Asia Standard Time", "China Standard Time", "North Asia Standard Time",
				"Singapore Standard Time", "W. Australia Standard Time", "Taipei Standard Time", "Ulaanbaatar Standard Time", "North Asia East Standard Time", "Tokyo Standard Time",
				"Korea Standard Time", "Cen. Australia Standard Time", "AUS Central Standard Time", "E. Australia Standard Time", "AUS Eastern Standard Time", "West Pacific Standard Time",
				"Tasmania Standard Time", "Yakutsk Standard Time", "Central Pacific Standard Time", "Vladivostok Standard Time", "New Zealand Standard Time", "UTC+12", "Fiji Standard Time",
				"Magadan Standard Time", "Kamchatka Standard Time", "Tonga Standard Time", "Samoa Standard Time" });
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		// Finds the row by the current zone name. indexOf gives -1 when the name is not in the
		// list.
		spinner.setSelection(timeZoneNames.indexOf(timeZone));
		dialogLayout.addView(spinner);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.timezone)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// Sets command here as well, although this is not a device command.
				command = "UpdateDeviceTimeZone";
				pendingTimeZone = timeZoneNames.get(spinner.getSelectedItemPosition());
				// Type 3 answers go to onResult, which commits pendingTimeZone only on state 2005.
				WebServiceRequest request = new WebServiceRequest(Setting.this, 3, (String) getResources().getText(R.string.loading), "UpdateDeviceTimeZone");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("DeviceID", AppConfig.getInstance(Setting.this).getSelectedDevice());
				params.put("TimeZone", timeZoneNames.get(spinner.getSelectedItemPosition()));
				request.addResultListener(Setting.this);
				request.executeOnUi(params);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Alarm mode dialog with codes "0" to "3" in button order, sent with MOD. Confirm sends
	 * nothing while selectedOption is empty, which happens when mod was never loaded and no button
	 * is picked.
	 */
	private void showUploadModeDialog(final int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton firstButton = new RadioButton(this);
		firstButton.setText(R.string.platform_alarm);
		final RadioButton secondButton = new RadioButton(this);
		secondButton.setText(R.string.SMS_platform_phone);
		final RadioButton thirdButton = new RadioButton(this);
		
		thirdButton.setText(R.string.platform_phone);
		final RadioButton fourthButton = new RadioButton(this);
		
		fourthButton.setText(R.string.SMS_platform);

		radioGroup.addView(firstButton);
		radioGroup.addView(secondButton);
		radioGroup.addView(thirdButton);
		radioGroup.addView(fourthButton);

		// An unchanged confirm sends the mode shown, not a choice left from another dialog.
		selectedOption = workMode;
		if (workMode.equals("0")) {
			firstButton.setChecked(true);
		} else if (workMode.equals("1")) {
			secondButton.setChecked(true);
		} else if (workMode.equals("2")) {
			thirdButton.setChecked(true);
		} else if (workMode.equals("3")) {
			fourthButton.setChecked(true);
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				if (firstButton.isChecked()) {
					selectedOption = "0";
				} else if (secondButton.isChecked()) {
					selectedOption = "1";
				}else if (thirdButton.isChecked()) {
					selectedOption = "2";
				}else if (fourthButton.isChecked()) {
					selectedOption = "3";
				}
			}
		});

		dialogLayout.addView(radioGroup);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				if (selectedOption == null || selectedOption.length() <= 0) {

				} else {
					sendCommand("MOD", selectedOption, 1);
				}
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Answer mode dialog with three choices sent with ANS. The code each button stands for depends
	 * on the model.
	 */
	private void showAnswerModeDialog(final int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton firstButton = new RadioButton(this);
		firstButton.setText(R.string.silent_mode);
		final RadioButton secondButton = new RadioButton(this);
		secondButton.setText(R.string.autoanswer);
		final RadioButton thirdButton = new RadioButton(this);
		thirdButton.setText(R.string.manual_answer);
		// These models hide the silent button. It stays in the group and can still be checked by
		// the preselection below.
		if(deviceModel == 206 || deviceModel == 207||deviceModel == 217|| deviceModel == 221|| deviceModel == 222|| deviceModel == 223){
			firstButton.setVisibility(View.GONE);
		}

		radioGroup.addView(firstButton);
		radioGroup.addView(secondButton);
		radioGroup.addView(thirdButton);
		// Starts from the loaded mode, so confirming without a change resends it.
		answerModeSelected = answerMode;
		// For these models the codes are reversed: 0 checks manual, 1 auto and 2 silent. Other
		// models use 0 silent, 1 auto and 2 manual. The listener below mirrors the same mapping.
		if (deviceModel == 154 || deviceModel == 201 || deviceModel == 202 ||deviceModel == 206 || deviceModel == 217|| deviceModel == 222|| deviceModel == 223) {
			switch (answerMode) {
			case 0:
				thirdButton.setChecked(true);
				break;
			case 1:
				secondButton.setChecked(true);
				break;
			case 2:
				firstButton.setChecked(true);
				break;
			default:
				break;
			}
		} else {
			switch (answerMode) {
			case 0:
				firstButton.setChecked(true);
				break;
			case 1:
				secondButton.setChecked(true);
				break;
			case 2:
				thirdButton.setChecked(true);
				break;
			default:
				break;
			}
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {

				if (deviceModel == 154 || deviceModel == 201 || deviceModel == 202 ||deviceModel == 206|| deviceModel == 217|| deviceModel == 222|| deviceModel == 223) {
					if (firstButton.isChecked()) {
						answerModeSelected = 2;
					} else if (secondButton.isChecked()) {
						answerModeSelected = 1;
					} else {
						answerModeSelected = 0;
					}
				} else {
					if (firstButton.isChecked()) {
						answerModeSelected = 0;
					} else if (secondButton.isChecked()) {
						answerModeSelected = 1;
					} else {
						answerModeSelected = 2;
					}
				}
			}
		});

		dialogLayout.addView(radioGroup);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				sendCommand("ANS", String.valueOf(answerModeSelected), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Two-choice answer dialog: 0 is answer by button and 1 is handsfree automatic answering, sent
	 * with ANS.
	 */
	private void showSimpleAnswerDialog(final int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton firstButton = new RadioButton(this);
		firstButton.setText(getResources().getString(R.string.button_answer));

		final RadioButton secondButton = new RadioButton(this);
		secondButton.setText(getResources().getString(R.string.handsfree_automatic_answering));

	

		radioGroup.addView(firstButton);
		radioGroup.addView(secondButton);

		answerModeSelected = answerMode;
		switch (answerMode) {
			case 0:
				firstButton.setChecked(true);
				break;
			case 1:
				secondButton.setChecked(true);
				break;
			default:
				break;
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {

				
					if (firstButton.isChecked()) {
						answerModeSelected = 0;
					} else if (secondButton.isChecked()) {
						answerModeSelected = 1;
					} else {
						answerModeSelected = 0;
					}
			}
		});

		dialogLayout.addView(radioGroup);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				sendCommand("ANS", String.valueOf(answerModeSelected), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Interval dialog whose rows map to 60, 600, 3600 and 43200. The mapped value is sent with the
	 * command name the caller chose.
	 */
	private void showGpsIntervalDialog(final String commandName, final int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final String[] list = new String[] { getResources().getString(R.string.gps_interval_1), getResources().getString(R.string.gps_interval_2), getResources().getString(R.string.gps_interval_3),
				getResources().getString(R.string.gps_interval_4) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		// A loaded value not in the table leaves the spinner on row 0.
		switch (uploadInterval) {
		case 60:
			spinner.setSelection(0);
			break;
		case 10 * 60:
			spinner.setSelection(1);
			break;
		case 60 * 60:
			spinner.setSelection(2);
			break;
		case 720 * 60:
			spinner.setSelection(3);
			break;
		}
		dialogLayout.addView(spinner);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				// For example, row 1 becomes 600 and is sent as "600".
				gpsIntervalSelected = spinner.getSelectedItemPosition();
				switch (gpsIntervalSelected) {
				case 0:
					gpsIntervalSelected = 60;
					break;
				case 1:
					gpsIntervalSelected = 10 * 60;
					break;
				case 2:
					gpsIntervalSelected = 60 * 60;
					break;
				case 3:
					gpsIntervalSelected = 720 * 60;
					break;
				}
				sendCommand(commandName, String.valueOf(gpsIntervalSelected), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * One-number dialog prefilled with centerNumber. The typed number is sent with the given
	 * command, S2 from the menu.
	 */
	private void showSos1Dialog(String commandName, final int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		inputField = new EditText(this);
		inputField.setHint("SOS1");
		inputField.setFocusable(true);
        inputField.setInputType(InputType.TYPE_CLASS_PHONE);
		inputField.setText(centerNumber);
		dialogLayout.addView(inputField);
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				sosInputNumber = inputField.getText().toString();
				sendCommand(commandName, sosInputNumber, 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * One-number dialog prefilled with centerNumber2. The typed number is sent with the given
	 * command, S28 from the menu.
	 */
	private void showSos2Dialog(String commandName, final int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		inputField = new EditText(this);
		inputField.setHint("SOS2");
		inputField.setFocusable(true);
        inputField.setInputType(InputType.TYPE_CLASS_PHONE);
		inputField.setText(centerNumber2);
		dialogLayout.addView(inputField);
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				sos2InputNumber = inputField.getText().toString();
				sendCommand(commandName, sos2InputNumber, 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Three number fields prefilled from sos1 to sos3. They are sent comma-joined with the given
	 * command, for example "111,222," when the third is empty.
	 */
	private void showSosNumbersDialog(String commandName, final int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		inputField = new EditText(this);
		inputField.setHint(R.string.phoneNumber);
		inputField.setFocusable(true);
        inputField.setInputType(InputType.TYPE_CLASS_PHONE);
		inputField.setText(sos1Number);
		dialogLayout.addView(inputField);

		inputField2 = new EditText(this);
		inputField2.setHint(R.string.phoneNumber);
		inputField2.setFocusable(true);
        inputField2.setInputType(InputType.TYPE_CLASS_PHONE);
		inputField2.setText(sos2Number);
		dialogLayout.addView(inputField2);

		inputField3 = new EditText(this);
		inputField3.setHint(R.string.phoneNumber);
		inputField3.setFocusable(true);
        inputField3.setInputType(InputType.TYPE_CLASS_PHONE);
		inputField3.setText(sos3Number);
		dialogLayout.addView(inputField3);
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				familyNumber1 = inputField.getText().toString();
				familyNumber2 = inputField2.getText().toString();

				familyNumber3 = inputField3.getText().toString();

				sendCommand(commandName, familyNumber1 + "," + familyNumber2 + "," + familyNumber3, 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Sends FACTORY as type 10. A non-error answer makes onResult stop the Alert service, exit the
	 * app and restart at Login.
	 */
	private void reset() {
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.factory_reset)).setMessage(R.string.factory_reset_ps).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				sendCommand("FACTORY", "", 10);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Fence arming dialog. Which of the five buttons are shown depends on the model, and the code
	 * sent depends on both the button and the model range.
	 */
	private void showFenceSetDialog(String commandName, final int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton firstButton = new RadioButton(this);
		firstButton.setText(R.string.openall);
		final RadioButton secondButton = new RadioButton(this);
		secondButton.setText(R.string.SOS_check);
		final RadioButton thirdButton = new RadioButton(this);
		thirdButton.setText(R.string.vibration);
		final RadioButton fourthButton = new RadioButton(this);
		fourthButton.setText(R.string.sound);
		final RadioButton fifthButton = new RadioButton(this);
		fifthButton.setText(R.string.magnetometer);
		// Only buttons added to the group appear. Models outside both ranges, such as 60, 61 and
		// 62, get an empty group, and confirm sends the loaded code unchanged.
		if ((deviceModel >= 70 && deviceModel < 90) || (deviceModel >= 160 && deviceModel < 180)) {

			if (deviceModel == 73) {
				radioGroup.addView(firstButton);

			}
			if (deviceModel == 71 || deviceModel == 72 || deviceModel == 73) {
				radioGroup.addView(secondButton);

			}

			if (deviceModel == 74 || deviceModel == 73 || deviceModel == 166) {
				radioGroup.addView(thirdButton);
				radioGroup.addView(fourthButton);
				radioGroup.addView(fifthButton);

			}
			if (deviceModel == 161 || deviceModel == 162 || deviceModel == 168 || deviceModel == 169) {
				radioGroup.addView(thirdButton);
				radioGroup.addView(fourthButton);

			}
		} else if ((deviceModel >= 90 && deviceModel < 100) || (deviceModel >= 180 && deviceModel < 200)) {
			if (deviceModel == 181 || deviceModel == 180 || deviceModel == 92 || deviceModel == 93)
			{

				radioGroup.addView(thirdButton);

			}
			if (deviceModel == 181 || deviceModel == 90 || deviceModel == 92 || deviceModel == 93 || deviceModel == 91)
			{
				radioGroup.addView(fourthButton);
			}
			if (deviceModel == 180)
			{
				radioGroup.addView(fifthButton);
			}

		}

		// Preselects from the loaded SCF0 code. The codes 10 to 14 belong to 70–89 and 160–179,
		// and 0 to 2 to the other range; the third, fourth and fifth buttons accept either form.
		if (fenceSetting0.equals("10")) {
			firstButton.setChecked(true);
		} else if (fenceSetting0.equals("14")) {
			secondButton.setChecked(true);
		} else if (fenceSetting0.equals("11")) {
			thirdButton.setChecked(true);
		} else if (fenceSetting0.equals("0")) {
			thirdButton.setChecked(true);
		} else if (fenceSetting0.equals("12")) {
			fourthButton.setChecked(true);
		} else if (fenceSetting0.equals("1")) {
			fourthButton.setChecked(true);
		} else if (fenceSetting0.equals("13")) {
			fifthButton.setChecked(true);
		} else if (fenceSetting0.equals("2")) {
			fifthButton.setChecked(true);
		}
		// Starts from the loaded code, so confirming without a change resends it.
		fenceSetting0Selected = fenceSetting0;
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				if (firstButton.isChecked()) {
					fenceSetting0Selected = "10";
				} else if (secondButton.isChecked()) {
					fenceSetting0Selected = "14";
				} else if (thirdButton.isChecked()) {
					// The same button sends a different code by model range. For example,
					// vibration sends 11 for 74 and 0 for 181.
					if ((deviceModel >= 70 && deviceModel < 90) || (deviceModel >= 160 && deviceModel < 180)) {
						fenceSetting0Selected = "11";
					} else {
						fenceSetting0Selected = "0";
					}

				} else if (fourthButton.isChecked()) {
					if ((deviceModel >= 70 && deviceModel < 90) || (deviceModel >= 160 && deviceModel < 180)) {
						fenceSetting0Selected = "12";
					} else {
						fenceSetting0Selected = "1";
					}

				} else if (fifthButton.isChecked()) {
					// The fifth button uses 13 only for 70–89 and 166; other models, such as 180,
					// send 2.
					if ((deviceModel >= 70 && deviceModel < 90) || deviceModel == 166) {
						fenceSetting0Selected = "13";
					} else {
						fenceSetting0Selected = "2";
					}

				}
			}
		});

		dialogLayout.addView(radioGroup);
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				sendCommand(commandName, fenceSetting0Selected, 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Fence disarming dialog with the same buttons and model rules as the arming dialog. It uses
	 * the codes 00 to 04, or 0 to 2 for the 90–99 and 180–199 range, and is preselected from SCF1.
	 */
	private void showFenceRemoveDialog(String commandName, final int position) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton firstButton = new RadioButton(this);
		firstButton.setText(R.string.openall);
		final RadioButton secondButton = new RadioButton(this);
		secondButton.setText(R.string.SOS_check);
		final RadioButton thirdButton = new RadioButton(this);
		thirdButton.setText(R.string.vibration);
		final RadioButton fourthButton = new RadioButton(this);
		fourthButton.setText(R.string.sound);
		final RadioButton fifthButton = new RadioButton(this);
		fifthButton.setText(R.string.magnetometer);
		if ((deviceModel >= 70 && deviceModel < 90) || (deviceModel >= 160 && deviceModel < 180)) {

			if (deviceModel == 73) {
				radioGroup.addView(firstButton);

			}
			if (deviceModel == 71 || deviceModel == 72 || deviceModel == 73) {
				radioGroup.addView(secondButton);

			}

			if (deviceModel == 74 || deviceModel == 73 || deviceModel == 166) {
				radioGroup.addView(thirdButton);
				radioGroup.addView(fourthButton);
				radioGroup.addView(fifthButton);

			}
			if (deviceModel == 161 || deviceModel == 162 || deviceModel == 168 || deviceModel == 169) {
				radioGroup.addView(thirdButton);
				radioGroup.addView(fourthButton);

			}
		} else if ((deviceModel >= 90 && deviceModel < 100) || (deviceModel >= 180 && deviceModel < 200)) {
			if (deviceModel == 181 || deviceModel == 180 || deviceModel == 92 || deviceModel == 93)
			{

				radioGroup.addView(thirdButton);

			}
			if (deviceModel == 181 || deviceModel == 90 || deviceModel == 92 || deviceModel == 93 || deviceModel == 91)
			{
				radioGroup.addView(fourthButton);
			}
			if (deviceModel == 180)
			{
				radioGroup.addView(fifthButton);
			}

		}

		// For example, SCF1 "02" or "1" both check the sound button.
		if (fenceSetting1.equals("00")) {
			firstButton.setChecked(true);
		} else if (fenceSetting1.equals("04")) {
			secondButton.setChecked(true);
		} else if (fenceSetting1.equals("01")) {
			thirdButton.setChecked(true);
		} else if (fenceSetting1.equals("0")) {
			thirdButton.setChecked(true);
		} else if (fenceSetting1.equals("02")) {
			fourthButton.setChecked(true);
		} else if (fenceSetting1.equals("1")) {
			fourthButton.setChecked(true);
		} else if (fenceSetting1.equals("03")) {
			fifthButton.setChecked(true);
		} else if (fenceSetting1.equals("2")) {
			fifthButton.setChecked(true);
		}
		fenceSetting1Selected = fenceSetting1;
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				if (firstButton.isChecked()) {
					fenceSetting1Selected = "00";
				} else if (secondButton.isChecked()) {
					fenceSetting1Selected = "04";
				} else if (thirdButton.isChecked()) {
					if ((deviceModel >= 70 && deviceModel < 90) || (deviceModel >= 160 && deviceModel < 180)) {
						fenceSetting1Selected = "01";
					} else {
						fenceSetting1Selected = "0";
					}

				} else if (fourthButton.isChecked()) {
					if ((deviceModel >= 70 && deviceModel < 90) || (deviceModel >= 160 && deviceModel < 180)) {
						fenceSetting1Selected = "02";
					} else {
						fenceSetting1Selected = "1";
					}

				} else if (fifthButton.isChecked()) {
					if ((deviceModel >= 70 && deviceModel < 90) || deviceModel == 166) {
						fenceSetting1Selected = "03";
					} else {
						fenceSetting1Selected = "2";
					}

				}
			}
		});

		dialogLayout.addView(radioGroup);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(menuItems.get(position)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				sendCommand(commandName, fenceSetting1Selected, 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Vibration sensitivity dialog, sent with VON. For 211, 215, 227, 152 and 225, row 0 is close
	 * and the row equals the level. For other models there is no close row, and row 0 is level 1.
	 */
	private void showSensitivityDialog(String title) {

		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final String[] list;
		if (deviceModel == 211 || deviceModel == 227 || deviceModel == 215 || deviceModel == 152 || deviceModel == 225) {
			list = new String[] { getString(R.string.close), getString(R.string.high_sensitivity_1), getString(R.string.high_sensitivity_2), getString(R.string.medium_sensitivity_3),
					getString(R.string.medium_sensitivity_4) };

		} else {
			list = new String[] { getString(R.string.high_sensitivity_1), getString(R.string.high_sensitivity_2), getString(R.string.medium_sensitivity_3), getString(R.string.medium_sensitivity_4) };
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		// For example, level 3 selects row 3 on the listed models and row 2 on the others. Levels
		// outside the range leave the first row.
		if (deviceModel == 211 || deviceModel == 227 || deviceModel == 215 || deviceModel == 152 || deviceModel == 225) {
			if (vibrationLevel >= 0 && vibrationLevel <= 4) {
				spinner.setSelection(vibrationLevel);
			}
		} else {
			if (vibrationLevel >= 1 && vibrationLevel <= 4) {
				spinner.setSelection(vibrationLevel - 1);
			}
		}
		dialogLayout.addView(spinner);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// Turns the row back into a level with the same rule, so a confirm without a
				// change resends the loaded level.
				if (deviceModel == 211 || deviceModel == 227 || deviceModel == 215 || deviceModel == 152 || deviceModel == 225) {
					vibrationLevelSelected = spinner.getSelectedItemPosition();
				} else {
					vibrationLevelSelected = spinner.getSelectedItemPosition() + 1;
				}

				sendCommand("VON", String.valueOf(vibrationLevelSelected), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Local horn dialog, sent with HON using the row position. It has four rows, two rows or three
	 * rows depending on model and serial.
	 */
	private void showHornModeDialog() {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final String[] list;
		// 211, and 215 with a serial present that does not start with 21043, get close plus three
		// modes. A 215 with no serial matches neither of the first two tests and gets the
		// three-row list.
		if (deviceModel == 211 || (deviceModel == 215&&deviceSn!=null&&deviceSn.indexOf("21043")!=0)) {
			list = new String[] { getString(R.string.close), getString(R.string.horn_mode_1), getString(R.string.horn_mode_2), getString(R.string.horn_mode_3) };
		} else if (deviceModel == 150 || deviceModel == 152 || deviceModel == 225 || deviceModel ==227 || (deviceModel == 215&&deviceSn!=null&&deviceSn.indexOf("21043")==0)) {
			list = new String[] { getString(R.string.close), getString(R.string.open),  };
		} else {
			list = new String[] { getString(R.string.close), getString(R.string.horn_mode_1), getString(R.string.horn_mode_2) };
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,

		android.R.layout.simple_spinner_item, list);
		spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		if (deviceModel == 211 || (deviceModel == 215&&deviceSn!=null&&deviceSn.indexOf("21043")!=0)) {
			if (hornMode >= 0 && hornMode <= 3) {
				spinner.setSelection(hornMode);
			}
		}else if ((deviceModel == 215&&deviceSn!=null&&deviceSn.indexOf("21043")==0) || deviceModel == 227){
				if (hornMode == 0) {
					spinner.setSelection(0);
				} else {
					spinner.setSelection(1);
				}

		} else {
			if (hornMode >= 0 && hornMode <= 2) {
				spinner.setSelection(hornMode);
			}
		}

		dialogLayout.addView(spinner);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.local_alarm_horn)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {

				hornSelected = spinner.getSelectedItemPosition();

				sendCommand("HON", String.valueOf(hornSelected), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Sends a device command through SendCommandByAPP, using the same flag that requestDeviceInfo
	 * names showDialog, set to true. type is handed back with the answer in onResult: 1 starts the
	 * polling, and 10 only shows a toast.
	 */
	private void sendCommand(final String command, String paramter, int type) {
		// Remembered so that onResult can handle PIC and FACTORY answers differently.
		this.command = command;
		WebServiceRequest request = new WebServiceRequest(Setting.this, type, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The serial is sent empty and the model as 0; the device is named by DeviceID. The
		// parameter key is spelled Paramter.
		params.put("SN", "");
		params.put("DeviceID", AppConfig.getInstance(Setting.this).getSelectedDevice());
		params.put("CommandType", command);
		params.put("Model", 0);
		params.put("Paramter", paramter);
		request.addResultListener(Setting.this);
		request.executeOnUi(params);
	}

	/**
	 * Handles every answer, split by type: 0 is the settings load, 1 a polled command, 3 a time
	 * zone update, 10 a command answered by a toast, and 2 a GetResponse poll.
	 */
	@Override
	public void onResult(String method, int type, String result) {
		// Settings load: only state 0 updates the fields. Keys that are absent keep their previous
		// values, so a later reload updates only what the device reports.
		if (type == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {

					// bmd is kept only when non-empty; sos, dhb and centerPhone are copied even
					// when empty.
					if (jsonObject.has("bmd") && jsonObject.getString("bmd").length() > 0) {
						bmdSetting = jsonObject.getString("bmd");
					}
					if (jsonObject.has("sos1")) {
						sos1Number = jsonObject.getString("sos1");
					}

					if (jsonObject.has("sos2")) {
						sos2Number = jsonObject.getString("sos2");
					}
					if (jsonObject.has("sos3")) {
						sos3Number = jsonObject.getString("sos3");
					}
					if (jsonObject.has("dhb")) {
						phoneBookData = jsonObject.getString("dhb");
					}
					if (jsonObject.has("centerPhone")) {
						centerNumber = jsonObject.getString("centerPhone");
					}
					if (jsonObject.has("centerPhone2")) {
						centerNumber2 = jsonObject.getString("centerPhone2");
					}
					// For example, TAKEPILLS1 "08,30" is stored as "08-30".
					if (jsonObject.has("TAKEPILLS1") && jsonObject.getString("TAKEPILLS1").length() > 0) {
						medicineTime1 = jsonObject.getString("TAKEPILLS1").replace(',', '-');
					}
					if (jsonObject.has("TAKEPILLS2") && jsonObject.getString("TAKEPILLS2").length() > 0) {
						medicineTime2 = jsonObject.getString("TAKEPILLS2").replace(',', '-');
					}
					if (jsonObject.has("TAKEPILLS3") && jsonObject.getString("TAKEPILLS3").length() > 0) {
						medicineTime3 = jsonObject.getString("TAKEPILLS3").replace(',', '-');
					}

					// Values that fail to parse are skipped silently, and the previous value is
					// kept.
					if (jsonObject.has("uploadTime") && jsonObject.getString("uploadTime").length() > 0) {
						try {
							uploadInterval = Integer.parseInt(jsonObject.getString("uploadTime"));
						} catch (Exception e) {
						}
					}
					if (jsonObject.has("gyd") && jsonObject.getString("gyd").length() > 0) {
						try {
							soundListenMode = Integer.parseInt(jsonObject.getString("gyd"));
						} catch (Exception e) {
						}
					}
					if (jsonObject.has("led") && jsonObject.getString("led").length() > 0) {
						try {
							ledMode = Integer.parseInt(jsonObject.getString("led"));
						} catch (Exception e) {
						}
					}
					// getInt throws for a value that is not a number. The catch at the end then
					// stops the whole parse at this key.
					if (jsonObject.has("remove") && !TextUtils.isEmpty(jsonObject.getString("remove"))) {
						remove = jsonObject.getInt("remove");
					}
					if (jsonObject.has("timeZone")) {
						timeZone = jsonObject.getString("timeZone");
					}
					if (jsonObject.has("ans") && jsonObject.getString("ans").length() > 0) {
						try {
							answerMode = Integer.parseInt(jsonObject.getString("ans"));
						} catch (Exception e) {
						}
					}
					if (jsonObject.has("fon") && jsonObject.getString("fon").length() > 0) {
						try {
							fallsAlarmMode = Integer.parseInt(jsonObject.getString("fon"));
						} catch (Exception e) {
						}
					}
					if (jsonObject.has("dnd") && jsonObject.getString("dnd").length() > 0) {
						try {
							doNotDisturbMode = Integer.parseInt(jsonObject.getString("dnd"));
						} catch (Exception e) {
						}
					}
					if (jsonObject.has("ext") && jsonObject.getString("ext").length() > 0) {
						try {
							outputLevelMode = jsonObject.getInt("ext");
						} catch (Exception e) {
						}
					}
					if (jsonObject.has("remind")) {
						clockRemind = jsonObject.getString("remind");
					}
					if (jsonObject.has("drinkremind")) {
						drinkRemind = jsonObject.getString("drinkremind");
					}
					// Only these models read spof, which is the value the timing switch dialog
					// splits.
					if ((deviceModel == 154 || deviceModel == 211|| deviceModel == 212|| deviceModel == 227 || deviceModel == 215|| deviceModel == 218) && jsonObject.has("spof")) {
						timingSwitchSetting = jsonObject.getString("spof");
					}
					if (jsonObject.has("lz")) {
						languageZone = jsonObject.getString("lz");
					}
					if (jsonObject.has("PHBXURL")) {
						phoneBookUrl = jsonObject.getString("PHBXURL");
					}
					// Builds one string from the fifteen slots PHBX1 to PHBX15. Each slot adds '-'
					// plus its value, or a bare '-' when missing or empty, so positions are kept.
					// Only PHBX2 = "x" gives "--x" followed by thirteen '-'. Each load starts
					// anew, so a reload does not repeat the slots.
					phoneBookEntries = "";
					for (int i = 1; i < 16; i++) {
						if (jsonObject.has("PHBX" + i) && jsonObject.getString("PHBX" + i).length() > 0) {
							phoneBookEntries = phoneBookEntries + "-" + jsonObject.getString("PHBX" + i);

						} else {
							phoneBookEntries = phoneBookEntries + "-";

						}

					}

					// For models with a close row, von 0 means close; see showSensitivityDialog.
					if (jsonObject.has("von") && jsonObject.getString("von").length() > 0) {
						try {
							vibrationLevel = jsonObject.getInt("von");
						} catch (Exception e) {
						}
					}

					if (jsonObject.has("hon") && jsonObject.getString("hon").length() > 0) {
						try {
							hornMode = jsonObject.getInt("hon");
						} catch (Exception e) {
						}
					}

					if (jsonObject.has("PROFILE")) {
						PROFILE = jsonObject.getString("PROFILE");
					}

					if (jsonObject.has("SCF0")) {
						fenceSetting0 = jsonObject.getString("SCF0");
					}
					if (jsonObject.has("SCF1")) {
						fenceSetting1 = jsonObject.getString("SCF1");
					}

					if (jsonObject.has("mod")) {
						workMode = jsonObject.getString("mod");
					}
					if (jsonObject.has("LAG")) {
						languageSetting = jsonObject.getString("LAG");
					}
					// SOSSMS is read first. SMSONOFF then overwrites it for 216, 217 and 220 with
					// a serial starting with 97050, and for 226, so these devices show the value
					// their own command sets.
					if (jsonObject.has("SOSSMS")) {
						smsSwitch = jsonObject.getInt("SOSSMS");
					}
					if (jsonObject.has("SMSONOFF") && !TextUtils.isEmpty(jsonObject.getString("SMSONOFF"))&&(((deviceModel == 216
							|| deviceModel == 217|| deviceModel == 220)&&deviceSn!=null&&deviceSn.indexOf("97050")==0)||deviceModel==226)) {
						smsSwitch = jsonObject.getInt("SMSONOFF");
					}
					if (jsonObject.has("horn")) {
						hornState = jsonObject.getInt("horn");
					}
					if (jsonObject.has("AUTOHSW")) {
						autoHornSetting = jsonObject.getString("AUTOHSW");
					}
					if (jsonObject.has("falldown")) {
						fallDownSetting = jsonObject.getString("falldown");
					}
					if (jsonObject.has("LSSET")) {
						fallDownLevel = jsonObject.getString("LSSET");
					}
					if (jsonObject.has("DON") && !TextUtils.isEmpty(jsonObject.getString("DON"))) {
						doorSensorMode = jsonObject.getInt("DON");
					}
					if (jsonObject.has("NON") && !TextUtils.isEmpty(jsonObject.getString("NON"))) {
						soundAlarmMode = jsonObject.getInt("NON");
					}

					// An empty spof4g is stored here and replaced by the default in
					// openTimingSwitch.
					if (jsonObject.has("spof4g")) {
						timingSwitch4g = jsonObject.getString("spof4g");
					}
				}
			} catch (JSONException e) {
				// A JSONException from any key ends parsing there. Keys later in this method keep
				// their old values.
				e.printStackTrace();
			}
		} else if (type == 1) {
			// Results -1 to -5 are error codes and only show a toast. Any other result is the id
			// of the queued command.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, Toast.LENGTH_LONG).show();
			} else if (result.equals("-5")) {
				Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();
			} else {
				// Waiting spinner. It stays until the poll result or the 50 second timeout
				// dismisses it.
				showProgressHandler.sendEmptyMessage(0);
				// Cancels the timeout of any earlier command so it cannot dismiss this command's
				// spinner.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				timer = new Timer();
				// give up waiting for the device response after 50 seconds
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// This runs on the Timer's own thread, which has no Looper, and Toast
						// needs one on the calling thread, so the toast is shown from the main thread.
						// The dialog itself is only dismissed through dismissHandler, never
						// touched from this thread.
						runOnUiThread(new Runnable() {
							public void run() {
								if (Setting.this.progressDialog != null) {
									if(command.equals("PIC")){
										Toast.makeText(Setting.this, R.string.commandsave, Toast.LENGTH_LONG).show();
									}else{
										Toast.makeText(Setting.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
									}

									dismissHandler.sendEmptyMessage(0);
								}
							}
						});
						// Runs on the timer thread after the toast is queued, so the next command
						// starts from a cleared timer.
						timer = null;
					}
				}, 50000);
				// The first poll counts as 1. With maxRetries 3, at most three polls are made,
				// with five second pauses before the second and third.
				retryCount = 1;
				commandId = Integer.parseInt(result);
				pollHandler.sendEmptyMessage(0);
			}
		} else if (type == 3) {
			// The time zone update counts as done only on state 2005. Any other state leaves
			// timeZone unchanged.
			try {
				JSONObject jsonObject = new JSONObject(result);
				String state = jsonObject.getString("state");
				if (state.equals("2005")) {
					timeZone = pendingTimeZone;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type == 10) {
			// FACTORY ends the session unless the result is an error code (-1 to -5), which is
			// shown below. The Alert service is stopped, the app exits to Login, and the process
			// is killed.
			if (command.equals("FACTORY") && !result.startsWith("-")) {
				stopService(new Intent(Setting.this, Alert.class));
				Application.getInstance().exit();
				Intent intent = new Intent();
				intent.setClass(Setting.this, Login.class);
				startActivity(intent);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				// Error codes show their message. Any other answer means the command was queued,
				// and only a sending toast follows; no spinner or poll starts.
				if (result.equals("-1")) {
					Toast.makeText(Setting.this, R.string.device_notexist, Toast.LENGTH_LONG).show();
				} else if (result.equals("-2")) {
					Toast.makeText(Setting.this, R.string.device_offline, Toast.LENGTH_LONG).show();
				} else if (result.equals("-3")) {
					Toast.makeText(Setting.this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
				} else if (result.equals("-4")) {
					Toast.makeText(Setting.this, R.string.command_invalid, Toast.LENGTH_LONG).show();
				} else if (result.equals("-5")) {
					Toast.makeText(Setting.this, R.string.commandsave, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Setting.this, R.string.commandsending, Toast.LENGTH_LONG).show();
				}
			}
		} else if (type == 2) {
			// GetResponse poll for commandId. isResponse 0 means no device answer yet.
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					if (jsonObject.getInt("isResponse") == 0) {
						// Retries while retryCount is below 3. Counting 1, 2, 3, the third
						// unanswered poll gives up with a timeout toast, or a saved toast for PIC.
						if (retryCount < maxRetries) {
							try {
								// Blocks for five seconds the thread that delivers this result
								// before asking again.
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							retryCount++;
							pollHandler.sendEmptyMessage(0);
						} else {
							if (command.equals("PIC")) {
								Toast.makeText(Setting.this, R.string.commandsave, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(Setting.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
							}

							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							dismissHandler.sendEmptyMessage(0);
						}
					} else {
						// The device answered: the timeout is canceled, the spinner dismissed and
						// the settings reloaded quietly so the dialogs reflect the new value.
						Toast.makeText(Setting.this, R.string.commandsendsuccess, Toast.LENGTH_LONG).show();
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						dismissHandler.sendEmptyMessage(0);
						requestDeviceInfo(false);
					}
				} else if (state == 2002) {
					// State 2002 ends the wait with a no-result message; any other non-zero state
					// ends it with a data error.
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.no_result, Toast.LENGTH_LONG).show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Row adapter over menuItems. Each row shows the string id's text and, when mapped, its icon.
	 */
	private class SettingAdapter extends BaseAdapter {
		private Context mContext;

		public SettingAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; clicks read the id from menuItems instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;
			// Reuses a recycled row when given one, and inflates setting_item only for new rows.
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.setting_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}
			((TextView) layout.findViewById(R.id.textView_name)).setText(menuItems.get(position));
			ImageView imageView = (ImageView) layout.findViewById(R.id.imageView_icon);
			// Only ids mapped in menuIcons set an image; other rows leave the image view as it is.
			if (menuIcons.containsKey(menuItems.get(position))) {
				imageView.setImageResource(menuIcons.get(menuItems.get(position)));
			}
			return layout;
		}
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before the cast truncates. 40 dp at density 1.5
	 * gives 60.5 and so 60; at density 2.75 it gives 110.5 and so 110.
	 */
	public int dpToPx(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Receives the edits from the sub-screens and sends them as commands. The request codes are 0
	 * phone book, 1 clock reminder, 2 medicine reminder and 3 4G timing switch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:// phoneBook
			if (resultCode == Activity.RESULT_OK) {
				// Keeps the returned phone book string and sends it unchanged with PHB.
				phoneBookResult = data.getStringExtra("dhbs");
				sendCommand("PHB", data.getStringExtra("dhbs"), 1);
			}
			break;
		case 1:// clockRemind
			if (resultCode == Activity.RESULT_OK) {
				sendCommand("REMIND", data.getStringExtra("data"), 1);
			}
			break;
		case 2:// medicineTime
			if (resultCode == Activity.RESULT_OK) {
				sendCommand("DRINKREMIND", data.getStringExtra("data"), 1);
			}else if (deviceModel == 204 ||deviceModel == 213|| deviceModel == 214 || deviceModel == 216 || deviceModel == 219|| deviceModel == 220|| deviceModel == 226|| deviceModel == 221|| deviceModel == 224){
				requestDeviceInfo(false);
			}
			break;
		case 3:// timingSwitch
			// Sends the schedule returned by the TimingSwitch screen with SPOF4G.
			if (resultCode == RESULT_OK) {
				sendCommand("SPOF4G", data.getStringExtra("data"), 1);
			}
			break;
		}

	}
}
