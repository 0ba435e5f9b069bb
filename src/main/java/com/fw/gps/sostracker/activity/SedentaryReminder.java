/*
 * Edits a device's sedentary reminder, an on/off switch plus a numeric time, and sends it to the
 * device as a "SEDENTARY" command. The current setting comes in the launching intent and fills the
 * form. Saving sends "<switch>,<time>" through SendCommandByAPP. A successful send returns a
 * command id, which is polled with GetResponse up to three times, 5 seconds apart, while a
 * progress dialog shows and a 50-second timer waits as a fallback. Handlers show and dismiss the
 * dialog and report the outcome; on confirmation the activity finishes with result code 2.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SedentaryReminder extends Activity implements OnClickListener,ResultListener {
	
	private Button saveButton;

	/**
	 * Model code sent with every command. For login type 0 it comes from the cached device list,
	 * otherwise from the stored selected-device model.
	 */
	private int deviceModel;

	private EditText timeInput;
	/**
	 * Sized for three switches, but only slot 0 is bound to views and sent.
	 */
	private TextView[] openLabels = new TextView[3];
	private TextView[] closeLabels = new TextView[3];
	private ToggleButton [] toggles = new ToggleButton[3];
	/**
	 * The "0"/"1" state of each switch, sent as the first field of the command parameter.
	 */
	private String [] switchStates = new String[]{"0","1"};
	
	private ProgressDialog progressDialog;
	
	/**
	 * Id returned by the send, which each GetResponse poll asks about; retryCount counts the polls
	 * made for it.
	 */
	private int commandId;
	private int retryCount;
	Timer timeoutTimer;
	/**
	 * These Handlers are created with the activity on the main thread, so posting to them from the
	 * timer or from callbacks runs the dialog and toast work there.
	 */
	private Handler showProgressHandler = new Handler(){
		@Override
		public void handleMessage(final android.os.Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(SedentaryReminder.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	};

	private Handler dismissProgressHandler = new Handler(){
		@Override
		public void handleMessage(final android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	};

	private Handler queryResponseHandler = new Handler(){
		@Override
		public void handleMessage(final android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// Request id 2 routes the poll reply to the second branch of onResult.
				WebServiceRequest wsr = new WebServiceRequest(SedentaryReminder.this,2,false,"GetResponse");
				HashMap<String, Object> requestParameters = new HashMap<String, Object>();
				requestParameters.put("CommandID", commandId);
				requestParameters.put("TimeZones", AppConfig.getInstance(SedentaryReminder.this).getTimeZone());
				wsr.addResultListener(SedentaryReminder.this);
				wsr.executeInBackground(requestParameters);
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	};

	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(final android.os.Message msg) {
			try {
				super.handleMessage(msg);
				dismissProgressHandler.sendEmptyMessage(0);
				// A what of 1 means the device answered; 0 means polling ran out without an
				// answer.
				if (msg.what == 1) {
					Toast.makeText(SedentaryReminder.this, R.string.commandsendsuccess, Toast.LENGTH_LONG).show();
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					Intent returnData = new Intent();
					// Result code 2 tells the caller that the command was confirmed.
					SedentaryReminder.this.setResult(2, returnData);
					SedentaryReminder.this.finish();
				} else {
					Toast.makeText(SedentaryReminder.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
				}

			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	};


	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sedentary_reminder);
		// For login type 0 the model comes from the device list entry whose id matches the
		// selected device; if none matches, deviceModel stays 0.
		if(AppConfig.getInstance(this).getLoginType() == 0) {
			for(int i=0;i<Application.getDeviceList().length();i++){
				try {
					JSONObject deviceJSON = Application.getDeviceList().getJSONObject(i);
					if(AppConfig.getInstance(this).getSelectedDevice() == deviceJSON.getInt("id")){
						deviceModel = deviceJSON.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else {
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		}
		
		saveButton = (Button)findViewById(R.id.btn_save);
		
		
		timeInput = (EditText)findViewById(R.id.tv_time1);
		timeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		openLabels[0] = (TextView)findViewById(R.id.tv_open1);
		closeLabels[0] = (TextView)findViewById(R.id.tv_close1);
		toggles[0] = (ToggleButton)findViewById(R.id.tbtn_clock1);
		
		saveButton.setOnClickListener(this);

		// stored setting has the form "<on/off>,<time>"
		if(!TextUtils.isEmpty(this.getIntent().getExtras().getString("SEDENTARY"))){
			String[] params = this.getIntent().getExtras().getString("SEDENTARY").split(",");
			 // A value with fewer than two fields, e.g. "1" alone, leaves the form unchanged.
			 if(params.length > 1){
				 timeInput.setText(params[1]);
				 // The toggle listener is installed later by setupToggle, so the labels and
				 // switchStates are set by hand here to match.
				 if(params[0].equals("1")){
					 toggles[0].setChecked(true);
					 openLabels[0].setVisibility(View.VISIBLE);
					 closeLabels[0].setVisibility(View.INVISIBLE);
					 
					 switchStates[0] = "1";
				 }else {
					 toggles[0].setChecked(false);
					 openLabels[0].setVisibility(View.INVISIBLE);
					 closeLabels[0].setVisibility(View.VISIBLE);
					 switchStates[0] = "0";
				 }
			 }
		}
		findViewById(R.id.button_back).setOnClickListener(this);
		
		
		setupToggle(0);
	}
	
	private void setupToggle(final int index){
		// One listener per slot keeps the open/close labels and switchStates in step with the
		// toggle.
		toggles[index].setOnCheckedChangeListener(
				new OnCheckedChangeListener(){

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						if(isChecked){
							openLabels[index].setVisibility(View.VISIBLE);
							closeLabels[index].setVisibility(View.INVISIBLE);
							switchStates[index] = "1";
						}else{
							openLabels[index].setVisibility(View.INVISIBLE);
							closeLabels[index].setVisibility(View.VISIBLE);
							switchStates[index] = "0";
						}
					}
				}
			);
	}
	

	@Override
	public void onClick(final View view) {
		int id = view.getId();
		switch (id) {
		case R.id.btn_save:
			save();
			break;
		case R.id.button_back:
			finish();
			break;
		}
	}

	private void save() {
		// E.g. switch on and time " 30 " sends "1,30"; the time is trimmed, but nothing checks it
		// is non-empty.
		sendCommand("SEDENTARY",switchStates[0] + "," + timeInput.getText().toString().trim(), 1);
	}
	private void sendCommand(final String commandType,final String commandParameter,final int requestId){
		// Request id 1 routes the send reply to the first branch of onResult.
		WebServiceRequest wsr = new WebServiceRequest(this,requestId,true,"SendCommandByAPP");
		HashMap <String,Object> requestParameters = new HashMap <String,Object> ();
		requestParameters.put("SN", "");
		requestParameters.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		requestParameters.put("CommandType", commandType);
		requestParameters.put("Model", deviceModel);
		requestParameters.put("Paramter", commandParameter);
		wsr.addResultListener(this);
		wsr.executeOnUi(requestParameters);
	}
	
	@Override
	public void onResult(final String method, final int id, final String result) {
		if(id == 1){
			Log.e("print","------result----" + result);
			// Negative codes are errors. Any other result is taken as the command id to poll for.
			if(result.equals("-1")){
				Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
			}else if(result.equals("-2")){
				Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
			}else if(result.equals("-3")){
				Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
			}else if(result.equals("-4")){
				Toast.makeText(this, R.string.command_invalid, Toast.LENGTH_LONG).show();
			}else if(result.equals("-5")){
				Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();
			}else {
				showProgressHandler.sendEmptyMessage(0);
				// Cancels any earlier timer first, so only one fallback is pending.
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				// Fallback after 50 s: if the dialog is still up, show a timeout toast and dismiss
				// it. Toast needs a Looper, so it is shown from the main thread, not this timer thread.
				timeoutTimer = new Timer();
				timeoutTimer.schedule(new TimerTask(){
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog != null) {
									Toast.makeText(SedentaryReminder.this, R.string.commandsendtimeout, Toast.LENGTH_LONG).show();
									dismissProgressHandler.sendEmptyMessage(0);
								}
							}
						});
						// Clears the field once the fallback has run, so later code sees no
						// pending timer.
						timeoutTimer = null;
					}
				}, 50000);
				// The first poll is number 1; see the retry limit below.
				retryCount = 1;

				// E.g. a reply of "1234" makes 1234 the command id to poll.
				commandId = Integer.parseInt(result);

				queryResponseHandler.sendEmptyMessage(0);
			}
		}else if(id == 2){
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					// isResponse 0 means the device has not answered yet. Polls 1 and 2 each wait
					// 5 seconds on the calling thread and ask again. After poll 3 the timeout
					// result is reported.
					if (jsonObject.getInt("isResponse") == 0) {
						if (retryCount < 3) {
							try {
								Thread.sleep(1000 * 5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							retryCount++;
							queryResponseHandler.sendEmptyMessage(0);
						} else {
							resultHandler.sendEmptyMessage(0);
						}
					} else {
						resultHandler.sendEmptyMessage(1);
					}

				}  else if (state == 2002) {
					// Any reply state other than 0 ends polling: the timer is stopped, the dialog
					// is dismissed and the state is reported.
					if(null != timeoutTimer){
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(SedentaryReminder.this, R.string.no_result, Toast.LENGTH_LONG).show();
				}else {
					if(null != timeoutTimer){
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(SedentaryReminder.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
