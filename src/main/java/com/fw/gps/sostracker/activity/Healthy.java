/*
 * Shows a health menu for the selected device and opens the matching screen or sends a device
 * command when an entry is tapped. The menu entries depend on the device's model number and
 * serial-number prefix. On create, the activity finds the model and serial, builds the menu, and
 * fetches the device's saved settings (webServiceId 0), so pill, drink and sedentary values are
 * ready for child screens. Sending a command (id 1) returns a command id. The activity then shows
 * a spinner, starts a 50-second timer, and polls GetResponse (id 2) up to three times, five
 * seconds apart. All three reply kinds arrive through onResult, told apart by the id.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class Healthy extends Activity implements WebServiceRequest.ResultListener{
	private ListView listView;
	private MenuAdapter itemAdapter;
	/**
	 * Menu entries stored as string resource ids. Each id is the row label, the key into iconMap
	 * and the value openMenuItem matches on.
	 */
	private List<Integer> menuItems;
	private Map<Integer, Integer> iconMap;
	/**
	 * Stays 0 when login type is 0 and no entry in the device list matches the selected id.
	 */
	private int deviceModel;
	/**
	 * Can stay null in the same no-match case, which is why every prefix check below tests it for
	 * null first.
	 */
	private String serialNumber;
	private String command;
	/**
	 * Command id parsed from the SendCommandByAPP reply and sent as CommandID in each GetResponse
	 * poll.
	 */
	private int commandId;
	/**
	 * Non-null only while the waiting spinner is up. The timeout task reads this to decide whether
	 * the wait is still open.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Number of GetResponse queries made for the current command. It starts at 1 for the first
	 * query.
	 */
	private int retryCount;
	/**
	 * Timeout for the current command. It is cancelled when a reply settles the command and set to
	 * null by its own task after it fires.
	 */
	Timer timeoutTimer;
	/**
	 * Web service id for GetResponse polls, so their replies reach the third branch of onResult.
	 */
	private final int responseType = 2;
	//设备服药时间
	private String takePillsTime1 = "";
	private String takePillsTime2 = "";
	private String takePillsTime3 = "";
	//喝水提醒和久坐提醒
	private String drinkRemind;
	/**
	 * Raw SEDENTARY value handed to SedentaryReminder.
	 */
	private String sedentaryValue;
	
	/**
	 * Builder for the temperature confirmation dialog.
	 */
	AlertDialog.Builder dialogBuilder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_healthy);

		// Login type 0 searches the cached device list for the selected id. Other login types read
		// the model and serial stored in AppConfig. A JSONException on one entry skips only that
		// entry.
		if (AppConfig.getInstance(Healthy.this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject jsonObject = Application.getDeviceList().getJSONObject(i);
					if (AppConfig.getInstance(Healthy.this).getSelectedDevice() == jsonObject.getInt("id")) {
						deviceModel = jsonObject.getInt("model");
						serialNumber = jsonObject.getString("sn");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(Healthy.this).getSelectedDeviceModel();
			serialNumber = AppConfig.getInstance(Healthy.this).getSelectedDeviceSN();
		}
		
		Log.e("print","-----model==="+deviceModel);
		
		// The menu is built in steps: base entries are added, some are removed for certain models,
		// then model- or serial-specific entries are appended. Example: model 217 first gets heart
		// rate, step, medicine and sedentary, then heart rate is removed, leaving step, medicine
		// and sedentary.
		menuItems = new LinkedList<Integer>();
		if(deviceModel != 202){
			menuItems.add(R.string.heart_rate_and_blood_pressure);
		}
		menuItems.add(R.string.step_health);
		if(deviceModel != 219 && deviceModel != 202){
			menuItems.add(R.string.medicine_remind);
		}
		if(deviceModel == 217){
			menuItems.add(R.string.sedentary_reminder);
		}
		if(deviceModel == 217 || deviceModel == 227 || deviceModel == 215 || deviceModel == 212 || deviceModel == 213 ||deviceModel == 218 || deviceModel == 221 || deviceModel == 222 || deviceModel == 223){
			for (int i = 0; i < menuItems.size(); i++) {
				if(menuItems.get(i).equals(R.string.heart_rate_and_blood_pressure)){
					// The argument is an Integer, so this calls remove(Object) and drops the first
					// equal element, not the element at index i.
					menuItems.remove(menuItems.get(i));
				}
			}
		}
		if(deviceModel == 212 || deviceModel == 215 || deviceModel == 227 || deviceModel == 213 || deviceModel == 219){
			for (int i = 0; i < menuItems.size(); i++) {
				if(menuItems.get(i).equals(R.string.medicine_remind)){
					menuItems.remove(menuItems.get(i));
				}
			}
		}
		// The temperature entry is added for model 215 only when a serial exists and does not
		// start with "21043".
		if(deviceModel == 215 && serialNumber != null && serialNumber.indexOf("21043")!=0){
			menuItems.add(R.string.measuing_body_temperature);
		}
		if(deviceModel == 220){
			menuItems.add(R.string.mesure_choisi);
		}
		// Blood oxygen is added for models 220 and 216 only when the serial begins with one of the
		// two listed prefixes.
		if(deviceModel==220 || deviceModel == 216){
			if(serialNumber !=null && serialNumber.indexOf("97050")==0){
				menuItems.add(R.string.blood_oxygen);
			}else if(serialNumber !=null && serialNumber.indexOf("21043") == 0) {
				menuItems.add(R.string.blood_oxygen);
			}
		}

		// 初始化资源图标对应表
		initIconMap();

		listView = (ListView) findViewById(R.id.listView);
		itemAdapter = new MenuAdapter(this);
		listView.setAdapter(itemAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openMenuItem(position);
			}
		});

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		((TextView) findViewById(R.id.textView_Title)).setText(getResources().getString(R.string.healthy));
		
		// Loads the settings with a progress indicator. The reply is handled in branch 0 of
		// onResult.
		requestDeviceSetInfo(true);
	}
	
	/**
	 * Sends GetDeviceSetInfo for the selected device with webServiceId 0. showProgress is false
	 * for the silent refreshes after a command or a child screen.
	 */
	private void requestDeviceSetInfo(boolean showProgress){
		WebServiceRequest request = new WebServiceRequest(Healthy.this,0,showProgress, "GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(Healthy.this).getSelectedDevice());
		request.addResultListener(this);
		request.executeOnUi(params);
	}
	

	@Override
	public void onResult(String method, int webServiceId, String result) {
		if (webServiceId == 0) {
			
			try {
				JSONObject resultObject = new JSONObject(result);
				int state = resultObject.getInt("state");
				// On state 0, only fields present in the reply are copied, so earlier values
				// survive when a field is missing. State 2002 and all other states only show a
				// toast.
				if (state == 0) {
						
					if(resultObject.has("TAKEPILLS1") && resultObject.getString("TAKEPILLS1").length()>0){
						// Commas become dashes so the string joined in openMenuItem has exactly three
						// comma-separated slots. A missing or empty field stays "".
						takePillsTime1 = resultObject.getString("TAKEPILLS1").replace(',', '-');
					}
					if(resultObject.has("TAKEPILLS2") && resultObject.getString("TAKEPILLS2").length()>0){
						takePillsTime2 = resultObject.getString("TAKEPILLS2").replace(',', '-');
					}
					if(resultObject.has("TAKEPILLS3") && resultObject.getString("TAKEPILLS3").length()>0){
						takePillsTime3 = resultObject.getString("TAKEPILLS3").replace(',', '-');
					}
					if(resultObject.has("drinkremind")){
						drinkRemind = resultObject.getString("drinkremind");
					}
					if(resultObject.has("SEDENTARY")){
						sedentaryValue = resultObject.getString("SEDENTARY");
					}
				}else if (state == 2002) {
					Toast.makeText(Healthy.this, R.string.no_result,Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Healthy.this, R.string.getdataerror,Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(webServiceId == 1){
			if (result.equals("-1")) {
				Toast.makeText(Healthy.this, R.string.device_notexist,Toast.LENGTH_LONG).show();
			}else if (result.equals("-2")) {
				Toast.makeText(Healthy.this, R.string.device_offline,Toast.LENGTH_LONG).show();
			}else if (result.equals("-3")) {
				Toast.makeText(Healthy.this, R.string.command_send_failed,Toast.LENGTH_LONG).show();
			}else if (result.equals("-4")) {
				Toast.makeText(Healthy.this, R.string.command_invalid,Toast.LENGTH_LONG).show();
			}else if (result.equals("-5")) {
				Toast.makeText(Healthy.this, R.string.commandsave,Toast.LENGTH_LONG).show();
			}else {
				showProgressHandler.sendEmptyMessage(0);
				// Cancels any previous timeout so that only one timer is live for the current
				// command.
				if(timeoutTimer != null){
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				timeoutTimer = new Timer();
				// After 50000 ms, the toast and dismissal happen only if the spinner is still up,
				// that is, if no reply has already settled the command.
				timeoutTimer.schedule(new TimerTask(){
					public void run() {
						// This runs on the Timer thread, which has no Looper: the toast is shown from the
						// main thread, so this thread is not left looping after the task.
						runOnUiThread(new Runnable() {
							public void run() {
								if ( progressDialog != null ) {
									if(command.equals("PIC")){
										Toast.makeText(Healthy.this, R.string.commandsave,Toast.LENGTH_LONG).show();
									}else{
										Toast.makeText(Healthy.this, R.string.commandsendtimeout,Toast.LENGTH_LONG).show();
									}
									dismissProgressHandler.sendEmptyMessage(0);
								}
							}
						});
						// Cleared so later code sees no live timer.
						timeoutTimer = null;
					}
				}, 50000);
				
				// Resets the count for the new command and posts the first poll through the
				// handler.
				retryCount = 1;
				commandId = Integer.parseInt(result);
				queryResponseHandler.sendEmptyMessage(0);
			}
		}else if(webServiceId == 2){
			try {
				JSONObject resultObject = new JSONObject(result);
				int state = resultObject.getInt("state");
				if (state == 0) {
					// isResponse 0 means the device has not answered yet.
					if (resultObject.getInt("isResponse") == 0) {
						
						// Trace: at count 1 it sleeps, moves to 2 and polls again. At 2 it sleeps,
						// moves to 3 and polls. At 3 it gives up with a toast, cancels the timer
						// and closes the spinner.
						if ( retryCount < 3 ) {
							try {
								// Blocks whichever thread delivers this callback for five seconds
								// before the next poll is posted.
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							retryCount++;
							queryResponseHandler.sendEmptyMessage(0);
						} else {
							// Picks the toast text from the current value of command.
							if(command.equals("PIC")){
								Toast.makeText(Healthy.this, R.string.commandsave,Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(Healthy.this, R.string.commandsendtimeout,Toast.LENGTH_LONG).show();
							}
							if (timeoutTimer != null) {
								timeoutTimer.cancel();
								timeoutTimer.purge();
							}
							dismissProgressHandler.sendEmptyMessage(0);
						}
						
					}else{
						// The device answered. Stopping the timer and closing the spinner here
						// keeps the timeout toast from appearing later.
						Toast.makeText(Healthy.this, R.string.commandsendsuccess ,Toast.LENGTH_LONG).show();
						if(timeoutTimer!=null){
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						
						// Reloads the settings silently, so values passed to child screens reflect
						// the change.
						requestDeviceSetInfo(false);
						
					}
				}else if (state == 2002) {
					// Cancelling the timer and dismissing before the toast keeps the timeout task
					// from reporting this command a second time.
					if ( timeoutTimer != null ) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(Healthy.this, R.string.no_result,
							Toast.LENGTH_LONG).show();
				} else {
					if ( timeoutTimer != null ) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(Healthy.this, R.string.getdataerror,
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Creates a new non-cancelable spinner on each message. Any exception is caught and printed,
	 * so the UI flow continues without a spinner.
	 */
	private Handler showProgressHandler = new Handler(){
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(Healthy.this);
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
	 * Dismissing and then nulling progressDialog is what tells the timeout task that the wait is
	 * over.
	 */
	private Handler dismissProgressHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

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
	 * Each message sends one GetResponse in the background with the current commandId and the
	 * configured time zone. It uses responseType as the id so the reply lands in branch 2.
	 */
	private Handler queryResponseHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				WebServiceRequest request = new WebServiceRequest(Healthy.this, responseType, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", AppConfig.getInstance(Healthy.this).getTimeZone());
				request.addResultListener(Healthy.this);
				request.executeInBackground(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	// 初始化图标对应关系
	private void initIconMap() {
		// Maps each menu string id to its drawable. A row whose id is missing here keeps whatever
		// icon the row view already had.
		iconMap = new HashMap<Integer, Integer>();
		iconMap.put(R.string.heart_rate_and_blood_pressure, R.drawable.heart_rate_and_blood_pressure);
		iconMap.put(R.string.step_health, R.drawable.step_health);
		iconMap.put(R.string.medicine_remind, R.drawable.medicine_remind);
		iconMap.put(R.string.measuing_body_temperature, R.drawable.weight_ic);
		iconMap.put(R.string.mesure_choisi, R.drawable.twcl_icon);
		iconMap.put(R.string.sedentary_reminder, R.drawable.sedentary_reminder);
		iconMap.put(R.string.blood_oxygen, R.drawable.blood_ox_icon);
	}

	/**
	 * Matches on the string id at the tapped position rather than on the position itself, because
	 * the menu order varies by model.
	 */
	private void openMenuItem(int position) {
		
		if (menuItems.get(position).equals(R.string.heart_rate_and_blood_pressure)) {
			Intent intent = new Intent();
			intent.setClass(Healthy.this, DataSheet.class);
			startActivity(intent);
		}else if (menuItems.get(position).equals(R.string.step_health)) {
			Intent intent = new Intent();
			intent.setClass(Healthy.this, StepNewSetting.class);
			startActivity(intent);
		}else if (menuItems.get(position).equals(R.string.medicine_remind)) {
			Intent intent = new Intent(Healthy.this, Clock.class);
			intent.putExtra("type", 2);
			// For the listed models, the extra is the three pill times joined by commas. Example:
			// "08:00", "" and "20:00" become "08:00,,20:00", so an empty slot stays empty. Other
			// models get drinkRemind.
			if(deviceModel != 204 && deviceModel != 216 && deviceModel != 213 && deviceModel != 214 && deviceModel != 217 && deviceModel != 220 && deviceModel != 226 && deviceModel != 221 && deviceModel != 224){
				intent.putExtra("clock", drinkRemind);
			}else{
				intent.putExtra("clock", takePillsTime1 + "," + takePillsTime2 + "," + takePillsTime3);
			}
			
			// Request code 2 is shared with the sedentary screen, so onActivityResult handles both
			// returns the same way.
			startActivityForResult(intent, 2);
		}else if (menuItems.get(position).equals(R.string.measuing_body_temperature)) {
			showTemperatureDialog();
		}else if (menuItems.get(position).equals(R.string.mesure_choisi)) {
			startActivity(new Intent(this,MeasuingBodyTemperature.class));
		}else if (menuItems.get(position).equals(R.string.sedentary_reminder)) {
			Intent intent = new Intent(this,SedentaryReminder.class);
			intent.putExtra("SEDENTARY", sedentaryValue);
			startActivityForResult(intent, 2);
		}else if (menuItems.get(position).equals(R.string.blood_oxygen)) {
			startActivity(new Intent(this,BloodOxygen.class));
		}
	}
	
	
	private void showTemperatureDialog(){
		dialogBuilder = new AlertDialog.Builder(this);  
		dialogBuilder.setTitle(R.string.measuing_body_temperature)    
		        .setMessage(R.string.sure_send_command)  
		        .setNegativeButton(getString(R.string.cancel),  
		                        new DialogInterface.OnClickListener() {  
		  
		                            @Override  
		                            public void onClick(DialogInterface dialog,  
		                                    int which) {  
		                            	dialog.dismiss();
		                            }  
		                        })  
		        .setPositiveButton(getString(R.string.confirm),  
	                        new DialogInterface.OnClickListener() {  
	  
	                            @Override  
	                            public void onClick(DialogInterface dialog,  
	                                    int which) {  
	                            	// Only the positive button sends a command. GETTEMP with id 1
	                            	// enters the same send, spinner and poll flow as any other
	                            	// command.
	                            	sendCommand("GETTEMP", "",1);
	                            }  
	                        });  
		  
		dialogBuilder.create();  
		dialogBuilder.show();  
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				// getStringExtra is called on data, so a RESULT_OK return must carry an Intent.
				sendCommand("DRINKREMIND", data.getStringExtra("data"),1);
			} else if (deviceModel == 204 || deviceModel == 213 || deviceModel == 214 || deviceModel == 216 || deviceModel == 217 || deviceModel == 219 || deviceModel == 220 || deviceModel == 226 || deviceModel == 221 || deviceModel == 222 || deviceModel == 223 || deviceModel == 224) {
				requestDeviceSetInfo(false);
			}
		}
	}
	
	/**
	 * Sets command, then posts SendCommandByAPP with the given id. Every call here passes 1, so
	 * the reply reaches branch 1 of onResult. The device is chosen by DeviceID, while SN is sent
	 * empty and Model as 0.
	 */
	private void sendCommand(String commandType,String parameter,int webServiceId) {
		command = "UpdateDeviceTimeZone";
		
		WebServiceRequest request = new WebServiceRequest(Healthy.this,webServiceId,true,"SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppConfig.getInstance(Healthy.this).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", parameter);
		request.addResultListener(Healthy.this);
		request.executeOnUi(params);
	}
	

	/**
	 * Rows are read straight from menuItems. The list is complete before the adapter is attached
	 * and is not changed afterwards, so no change notification is issued. getItem and getItemId
	 * both return the position.
	 */
	private class MenuAdapter extends BaseAdapter {
		private Context mContext;

		public MenuAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return menuItems.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout item;
			// Inflates a row only when no recycled view is given.
			if (convertView == null) {
				item = (RelativeLayout) LayoutInflater.from(mContext).
						inflate(R.layout.setting_item, parent, false);
			} else {
				item = (RelativeLayout) convertView;
			}

			// 设置名称
			((TextView) item.findViewById(R.id.textView_name)).setText(menuItems.get(position));
			
			// 设置图标
			ImageView icon = (ImageView) item.findViewById(R.id.imageView_icon);
			// Sets the icon only when the entry has one in iconMap.
			if (iconMap.containsKey(menuItems.get(position))) {
				icon.setImageResource(iconMap.get(menuItems.get(position)));
			}
			
			return item;
		}
	}

}
