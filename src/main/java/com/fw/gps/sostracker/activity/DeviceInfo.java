/*
 * Shows one tracked device's details and lets the user edit and save them. onCreate builds a
 * read-only screen and sends a "GetDeviceDetail" request with request type 0. The save button
 * first switches the screen into edit mode, and a second press sends "UpdateDevice" with request
 * type 1. Both replies arrive in onResult, which uses the request type to choose between filling
 * the screen and confirming a save. The editMode flag, the widget fields and the two parallel time
 * zone arrays are shared across these steps.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements WebServiceRequest.ResultListener{
	
	/**
	 * False while the screen is read-only, which is the default when the activity is created; the
	 * save button handler reads it to decide between entering edit mode and submitting. It is set
	 * back to false only after a save succeeds.
	 */
	private boolean editMode;
	private Spinner timeZoneSpinner;
	private CheckBox lbsCheckBox;
	private CheckBox wifiCheckBox;
	/**
	 * The spinner's display strings. Entry i must describe the same zone as timeZoneIds[i],
	 * because positions and indexes are carried from one array to the other in both directions.
	 */
	private String[] timeZoneLabels=new String[]{
			"(UTC-12:00) International Date Line West",
			"(UTC-11:00) Coordinated Universal Time-11",
			"(UTC-10:00) Hawaii",
			"(UTC-09:00) Alaska",
			"(UTC-08:00) Baja California",
			"(UTC-08:00) Pacific Time (US & Canada)",
			"(UTC-07:00) Arizona",
			"(UTC-07:00) Chihuahua, La Paz, Mazatlan",
			"(UTC-07:00) Mountain Time (US &amp; Canada)",
			"(UTC-06:00) Central America",
			"(UTC-06:00) Central Time (US & Canada)",
			"(UTC-06:00) Guadalajara, Mexico City, Monterrey",
			"(UTC-06:00) Saskatchewan",
			"(UTC-05:00) Bogota, Lima, Quito",
			"(UTC-05:00) Eastern Time (US & Canada)",
			"(UTC-05:00) Indiana (East)",
			"(UTC-04:30) Caracas",
			"(UTC-04:00) Asuncion",
			"(UTC-04:00) Atlantic Time (Canada)",
			"(UTC-04:00) Cuiaba",
			"(UTC-04:00) Georgetown, La Paz, Manaus, San Juan",
			"(UTC-04:00) Santiago",
			"(UTC-03:30) Newfoundland",
			"(UTC-03:00) Brasilia",
			"(UTC-03:00) Buenos Aires",
			"(UTC-03:00) Cayenne, Fortaleza",
			"(UTC-03:00) Greenland",
			"(UTC-03:00) Montevideo",
			"(UTC-03:00) Salvador",
			"(UTC-02:00) Coordinated Universal Time-02",
			"(UTC-02:00) Mid-Atlantic",
			"(UTC-01:00) Azores",
			"(UTC-01:00) Cape Verde Is.",
			"(UTC) Casablanca",
			"(UTC) Coordinated Universal Time",
			"(UTC) Dublin, Edinburgh, Lisbon, London",
			"(UTC) Monrovia, Reykjavik",
			"(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna",
			"(UTC+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague",
			"(UTC+01:00) Brussels, Copenhagen, Madrid, Paris",
			"(UTC+01:00) Sarajevo, Skopje, Warsaw, Zagreb",
			"(UTC+01:00) West Central Africa",
			"(UTC+01:00) Windhoek",
			"(UTC+02:00) Amman",
			"(UTC+02:00) Athens, Bucharest",
			"(UTC+02:00) Beirut",
			"(UTC+02:00) Cairo",
			"(UTC+02:00) Damascus",
			"(UTC+02:00) Harare, Pretoria",
			"(UTC+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius",
			"(UTC+02:00) Istanbul",
			"(UTC+02:00) Jerusalem",
			"(UTC+02:00) Nicosia",
			"(UTC+03:00) Baghdad",
			"(UTC+03:00) Kaliningrad, Minsk",
			"(UTC+03:00) Kuwait, Riyadh",
			"(UTC+03:00) Nairobi",
			"(UTC+03:30) Tehran",
			"(UTC+04:00) Abu Dhabi, Muscat",
			"(UTC+04:00) Baku",
			"(UTC+04:00) Moscow, St. Petersburg, Volgograd",
			"(UTC+04:00) Port Louis",
			"(UTC+04:00) Tbilisi",
			"(UTC+04:00) Yerevan",
			"(UTC+04:30) Kabul",
			"(UTC+05:00) Islamabad, Karachi",
			"(UTC+05:00) Tashkent",
			"(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi",
			"(UTC+05:30) Sri Jayawardenepura",
			"(UTC+05:45) Kathmandu",
			"(UTC+06:00) Astana",
			"(UTC+06:00) Dhaka",
			"(UTC+06:00) Ekaterinburg",
			"(UTC+06:30) Yangon (Rangoon)",
			"(UTC+07:00) Bangkok, Hanoi, Jakarta",
			"(UTC+07:00) Novosibirsk",
			"(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi",
			"(UTC+08:00) Krasnoyarsk",
			"(UTC+08:00) Kuala Lumpur, Singapore",
			"(UTC+08:00) Perth",
			"(UTC+08:00) Taipei",
			"(UTC+08:00) Ulaanbaatar",
			"(UTC+09:00) Irkutsk",
			"(UTC+09:00) Osaka, Sapporo, Tokyo",
			"(UTC+09:00) Seoul",
			"(UTC+09:30) Adelaide",
			"(UTC+09:30) Darwin",
			"(UTC+10:00) Brisbane",
			"(UTC+10:00) Canberra, Melbourne, Sydney",
			"(UTC+10:00) Guam, Port Moresby",
			"(UTC+10:00) Hobart",
			"(UTC+10:00) Yakutsk",
			"(UTC+11:00) Solomon Is., New Caledonia",
			"(UTC+11:00) Vladivostok",
			"(UTC+12:00) Auckland, Wellington",
			"(UTC+12:00) Coordinated Universal Time+12",
			"(UTC+12:00) Fiji",
			"(UTC+12:00) Magadan",
			"(UTC+12:00) Petropavlovsk-Kamchatsky - Old",
			"(UTC+13:00) Nuku&#39;alofa",
			"(UTC+13:00) Samoa"
	};
	/**
	 * Zone ids in the same order as timeZoneLabels. A "timeZone" value from the server is matched
	 * against these, and the id at the spinner's position is what gets stored in AppConfig.
	 * Adding, removing or reordering an entry in only one of the arrays shifts every later zone.
	 */
	private String[] timeZoneIds=new String[]{
		"Dateline Standard Time",
		"UTC-11",
		"Hawaiian Standard Time",
		"Alaskan Standard Time",
		"Pacific Standard Time (Mexico)",
		"Pacific Standard Time",
		"US Mountain Standard Time",
		"Mountain Standard Time (Mexico)",
		"Mountain Standard Time",
		"Central America Standard Time",
		"Central Standard Time",
		"Central Standard Time (Mexico)",
		"Canada Central Standard Time",
		"SA Pacific Standard Time",
		"Eastern Standard Time",
		"US Eastern Standard Time",
		"Venezuela Standard Time",
		"Paraguay Standard Time",
		"Atlantic Standard Time",
		"Central Brazilian Standard Time",
		"SA Western Standard Time",
		"Pacific SA Standard Time",
		"Newfoundland Standard Time",
		"E. South America Standard Time",
		"Argentina Standard Time",
		"SA Eastern Standard Time",
		"Greenland Standard Time",
		"Montevideo Standard Time",
		"Bahia Standard Time",
		"UTC-02",
		"Mid-Atlantic Standard Time",
		"Azores Standard Time",
		"Cape Verde Standard Time",
		"Morocco Standard Time",
		"UTC",
		"GMT Standard Time",
		"Greenwich Standard Time",
		"W. Europe Standard Time",
		"Central Europe Standard Time",
		"Romance Standard Time",
		"Central European Standard Time",
		"W. Central Africa Standard Time",
		"Namibia Standard Time",
		"Jordan Standard Time",
		"GTB Standard Time",
		"Middle East Standard Time",
		"Egypt Standard Time",
		"Syria Standard Time",
		"South Africa Standard Time",
		"FLE Standard Time",
		"Turkey Standard Time",
		"Israel Standard Time",
		"E. Europe Standard Time",
		"Arabic Standard Time",
		"Kaliningrad Standard Time",
		"Arab Standard Time",
		"E. Africa Standard Time",
		"Iran Standard Time",
		"Arabian Standard Time",
		"Azerbaijan Standard Time",
		"Russian Standard Time",
		"Mauritius Standard Time",
		"Georgian Standard Time",
		"Caucasus Standard Time",
		"Afghanistan Standard Time",
		"Pakistan Standard Time",
		"West Asia Standard Time",
		"India Standard Time",
		"Sri Lanka Standard Time",
		"Nepal Standard Time",
		"Central Asia Standard Time",
		"Bangladesh Standard Time",
		"Ekaterinburg Standard Time",
		"Myanmar Standard Time",
		"SE Asia Standard Time",
		"N. Central Asia Standard Time",
		"China Standard Time",
		"North Asia Standard Time",
		"Singapore Standard Time",
		"W. Australia Standard Time",
		"Taipei Standard Time",
		"Ulaanbaatar Standard Time",
		"North Asia East Standard Time",
		"Tokyo Standard Time",
		"Korea Standard Time",
		"Cen. Australia Standard Time",
		"AUS Central Standard Time",
		"E. Australia Standard Time",
		"AUS Eastern Standard Time",
		"West Pacific Standard Time",
		"Tasmania Standard Time",
		"Yakutsk Standard Time",
		"Central Pacific Standard Time",
		"Vladivostok Standard Time",
		"New Zealand Standard Time",
		"UTC+12",
		"Fiji Standard Time",
		"Magadan Standard Time",
		"Kamchatka Standard Time",
		"Tonga Standard Time",
		"Samoa Standard Time"
	};
	/**
	 * A fixed-size List view over timeZoneIds, built in onCreate, so that indexOf and get can be
	 * used for lookups in both directions.
	 */
	List<String> timeZoneValues;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.deviceinfo);
		timeZoneValues=Arrays.asList(timeZoneIds);
		timeZoneSpinner=(Spinner)findViewById(R.id.spinner_timezone);
		// The spinner is backed by the labels, so a selected position is also an index into
		// timeZoneIds and timeZoneValues.
		ArrayAdapter timeZoneAdapter=new ArrayAdapter(this,android.R.layout.simple_spinner_item,timeZoneLabels);
		timeZoneSpinner.setAdapter(timeZoneAdapter);
		lbsCheckBox=(CheckBox)findViewById(R.id.checkBox_filter_LBS);
		wifiCheckBox=(CheckBox)findViewById(R.id.checkBox_filter_WIFI);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Closes the screen without sending anything, so any unsaved edits are dropped.
				DeviceInfo.this.finish();
			}
			
		});
		
		this.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// First press: hide the text views, show the matching edit fields, enable the
				// checkboxes, reveal the spinner and swap the button to the save icon. Later
				// presses, until a save succeeds, take the else branch and submit.
				if(editMode==false)
				{
					((TextView) findViewById(R.id.textView_devicename)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.textView_devicephone)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.textView_devicecontact)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.textView_devicecontactphone)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.textView_timezone)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicename)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editText_devicephone)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editText_devicecontact)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editText_devicecontactphone)).setVisibility(View.VISIBLE);
					lbsCheckBox.setEnabled(true);
					wifiCheckBox.setEnabled(true);
					timeZoneSpinner.setVisibility(View.VISIBLE);
					// 保存状态改变
					editMode=true;
					// 变更按钮显示
					findViewById(R.id.button_save).setBackgroundResource(R.drawable.save);
					
				}
				else
				{
					// 更新Device
					WebServiceRequest request=new WebServiceRequest(DeviceInfo.this,1,(String) DeviceInfo.this.getResources().getText(R.string.loading),"UpdateDevice");
					HashMap<String,Object> params=new HashMap<String,Object>();
					// The device id comes from AppConfig's current selection, the same source the
					// detail request used, so the update targets the device that was shown.
					params.put("DeviceID", AppConfig.getInstance(DeviceInfo.this).getSelectedDevice());
					// Values are trimmed here, and onResult trims the edit fields again when it
					// copies them into the text views, so the displayed and submitted values
					// match.
					params.put("DeviceName", ((EditText) DeviceInfo.this.findViewById(R.id.editText_devicename)).getText().toString().trim());
					params.put("PhoneNumbe", ((EditText) DeviceInfo.this.findViewById(R.id.editText_devicephone)).getText().toString().trim());
					params.put("CarUserName", ((EditText) findViewById(R.id.editText_devicecontact)).getText().toString().trim());
					params.put("CellPhone", ((EditText) findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());
					// The flags are sent as the strings "1" and "0", the same form onResult parses
					// back from isLBS and isWifi.
					params.put("IsLBS", lbsCheckBox.isChecked()?"1":"0");
					params.put("IsWifi", wifiCheckBox.isChecked()?"1":"0");
					
					// The listener is registered before the call runs so that the reply reaches
					// onResult.
					request.addResultListener(DeviceInfo.this);
					request.executeOnUi(params);
					
				}
				
			}
			
		});
		((EditText) findViewById(R.id.editText_devicename)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicephone)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicecontact)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicecontactphone)).setVisibility(View.GONE);
		// The initial view mode: the edit fields are hidden, the checkboxes stay visible to show
		// the saved flags but are disabled, and the spinner is hidden while textView_timezone
		// shows the offset.
		lbsCheckBox.setEnabled(false);
		wifiCheckBox.setEnabled(false);
		timeZoneSpinner.setVisibility(View.GONE);
		// Request type 0 marks the detail load for onResult.
		WebServiceRequest request=new WebServiceRequest(this,0,(String) this.getResources().getText(R.string.loading),"GetDeviceDetail");
		HashMap<String,Object> params=new HashMap<String,Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		// Sends the time zone stored in AppConfig, which a successful save in onResult overwrites
		// with the zone id chosen in the spinner.
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		request.addResultListener(this);
		request.executeOnUi(params);
	}

	/**
	 * Called with the request type that the request was built with, so the 0/1 split here must
	 * match the values passed in onCreate and in the save handler.
	 */
	@Override
	public void onResult(String method, int requestType, String result) {

		try {
			// A reply that is not JSON, or that lacks "state", throws JSONException and ends in
			// the catch below.
			JSONObject json=new JSONObject(result);
			int state=json.getInt("state");
			// 0: device detail request, otherwise: update request
			if(requestType==0)
			{
				// The detail call succeeds only on state 0. A timeZone that is not one of
				// timeZoneIds is shown as it came and leaves the spinner where it is. The label
				// is cut to its offset, e.g. "(UTC+08:00) Perth" becomes "UTC+08:00" by
				// substring(1, indexOf(")")).
				if(state==0)
				{
					((TextView) findViewById(R.id.textView_devicename)).setText(json.getString("name"));
					((TextView) findViewById(R.id.textView_devicesn)).setText(json.getString("sn"));
					((TextView) findViewById(R.id.textView_deviceexpreid)).setText(json.getString("hireExpireTime"));
					((TextView) findViewById(R.id.textView_devicemodel)).setText(json.getString("type"));
					((TextView)findViewById(R.id.textView_devicephone)).setText(json.getString("phone"));
					((TextView)findViewById(R.id.textView_devicecontact)).setText(json.getString("userName"));
					((TextView) findViewById(R.id.textView_devicecontactphone)).setText(json.getString("cellPhone"));
					// List.indexOf does an exact, case-sensitive equals match and returns the
					// first hit or -1. Only ids spelled exactly as in timeZoneIds map to a label
					// and a spinner position.
					int zoneIndex = timeZoneValues.indexOf(json.getString("timeZone"));
					((TextView)findViewById(R.id.textView_timezone)).setText(zoneIndex < 0 ? json.getString("timeZone") : timeZoneLabels[zoneIndex].substring(1, timeZoneLabels[zoneIndex].indexOf(")")));
					((EditText) findViewById(R.id.editText_devicename)).setText(json.getString("name"));
					((EditText) findViewById(R.id.editText_devicephone)).setText(json.getString("phone"));
					((EditText) findViewById(R.id.editText_devicecontact)).setText(json.getString("userName"));
					((EditText) findViewById(R.id.editText_devicecontactphone)).setText(json.getString("cellPhone"));
					// When the zone is not found, the spinner stays at its default position 0, so
					// an edit-then-save without touching it would store the first id.
					if (zoneIndex >= 0) timeZoneSpinner.setSelection(zoneIndex);
					// An empty isLBS string skips this block, leaving the checkbox in its current
					// state (unchecked on first load). Only the exact value 1 checks it, so "0"
					// and "2" both clear it.
					if(json.getString("isLBS")!=null&&json.getString("isLBS").length()>0)
					{
						// LBS复选框
						
						lbsCheckBox.setChecked(Integer.parseInt(json.getString("isLBS"))==1);
					}	
					// The Wi-Fi flag follows the same rule as the LBS flag above.
					if(json.getString("isWifi")!=null&&json.getString("isWifi").length()>0)
					{
						wifiCheckBox.setChecked(Integer.parseInt(json.getString("isWifi"))==1);
					}
				}
				else
				{
					// A detail reply with a non-zero state changes no widget, so the screen keeps
					// whatever it showed before.
					Toast.makeText(DeviceInfo.this, R.string.getdataerror, 3000).show();
				}
			}
			else
			{
				// Only state 2005 counts as a successful update. Any other state shows the failure
				// toast and leaves editMode true with the edit fields open, so the user can
				// correct the values and press save again.
				if(state==2005)
				{
					// 保存成功
					((TextView) findViewById(R.id.textView_devicename)).setText(((EditText) findViewById(R.id.editText_devicename)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicephone)).setText(((EditText) findViewById(R.id.editText_devicephone)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicecontact)).setText(((EditText) findViewById(R.id.editText_devicecontact)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicecontactphone)).setText(((EditText) findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_timezone)).setText(timeZoneSpinner.getSelectedItem().toString().trim().substring(1,timeZoneSpinner.getSelectedItem().toString().trim().indexOf(")")));
					((TextView) findViewById(R.id.textView_devicename)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_devicephone)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_devicecontact)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_devicecontactphone)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_timezone)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editText_devicename)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicephone)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicecontact)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicecontactphone)).setVisibility(View.GONE);
					// Restores the same read-only state that onCreate sets up, with the checkboxes
					// disabled but keeping their saved ticks.
					lbsCheckBox.setEnabled(false);
					wifiCheckBox.setEnabled(false);
					timeZoneSpinner.setVisibility(View.GONE);
					// The spinner position indexes timeZoneValues, so the stored id matches the
					// label just shown. The next detail request from onCreate sends this value as
					// TimeZones.
					AppConfig.getInstance(this).setTimeZone(timeZoneValues.get(timeZoneSpinner.getSelectedItemPosition()));
					Toast.makeText(this, R.string.saveSucess, 3000).show();
					// Restores the edit icon that the first press replaced with the save icon,
					// matching editMode going back to false.
					findViewById(R.id.button_save).setBackgroundResource(R.drawable.edit);
					editMode=false;
					
				}
				else
				{
					// The edited values stay in the edit fields, and the text views still show the
					// last loaded or saved values.
					Toast.makeText(this, R.string.savefailed, 3000).show();
				}
			}
			
		} catch (JSONException e) {
			// An unparseable response is logged and reported as the failed load or save; the
			// screen keeps its current mode.
			e.printStackTrace();
			Toast.makeText(this, requestType == 0 ? R.string.getdataerror : R.string.savefailed, Toast.LENGTH_LONG).show();
		}
	}
}
