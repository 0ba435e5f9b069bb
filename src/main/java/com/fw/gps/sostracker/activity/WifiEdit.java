/*
 * Lets the user name a Wi-Fi geofence and pick the network it applies to from a live scan.
 * onCreate reads the "New", "id" and "name" extras and registers a scan-results receiver. It binds
 * a spinner to ssidList and starts a scan. ScanResultReceiver refills ssidList from wifiList on
 * each broadcast. Confirm checks the name and selection, then sends SaveWifiGeofence with the
 * selected device, the trimmed name and the chosen network's BSSID. onResult closes the screen
 * when the save succeeds.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceRequest;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiEdit extends Activity implements ResultListener {

	private Button backButton;
	private EditText nameEdit;
	private Button confirmButton;
	/**
	 * Set from the "id" extra when editing an existing fence, and 0 when adding one.
	 */
	private int fenceId;

	private Intent intent;
	
	WifiManager wifiManager;

	Spinner wifiSpinner;
	
	ArrayAdapter<String> wifiAdapter;
	
	/**
	 * Backing list of wifiAdapter. The receiver edits it in place so the adapter sees the changes.
	 */
	List<String> ssidList = new ArrayList<String>();
	
	/**
	 * Null until the first scan broadcast. Element i is the network whose SSID sits at position i
	 * of ssidList.
	 */
	List<ScanResult> wifiList;
	
	ScanResultReceiver scanReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicewifi_eidt);

		TextView titleTextView = (TextView) findViewById(R.id.textView_Title);

		backButton = (Button) findViewById(R.id.button_back);
		nameEdit = (EditText) findViewById(R.id.editText_name);
		confirmButton = (Button) findViewById(R.id.btn_confirm);

		intent = getIntent();
		fenceId = 0;
		// "New" defaults to true, so a missing extra is treated as adding. Only editing prefills
		// the name, and only adding changes the title.
		if (!intent.getBooleanExtra("New", true)) {
			fenceId = intent.getIntExtra("id", 0);
			nameEdit.setText(intent.getStringExtra("name"));
		} else {
			titleTextView.setText(getResources().getString(R.string.add_wifi_fence));
		}
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}

		});
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A name made only of spaces trims to length 0 and is rejected.
				if (nameEdit.getText().toString().trim()==null||nameEdit.getText().toString().trim().length()==0) {
					Toast.makeText(WifiEdit.this, R.string.name_empty, 3000).show();
					return;
				}
				// no network found (yet) to take the fence from
				if (wifiList == null || wifiSpinner.getSelectedItemPosition() < 0) {
					Toast.makeText(WifiEdit.this, R.string.no_result, Toast.LENGTH_LONG).show();
					return;
				}
				// Request id 0; the reply comes back through onResult.
				WebServiceRequest request = new WebServiceRequest(WifiEdit.this, 0, true, "SaveWifiGeofence");
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("DeviceID", AppConfig.getInstance(WifiEdit.this).getSelectedDevice());
				args.put("FenceName", nameEdit.getText().toString().trim());
				// The spinner shows SSIDs, but the BSSID of the same position is sent, so two
				// networks with the same name are told apart by their position.
				args.put("WifiMac", wifiList.get(wifiSpinner.getSelectedItemPosition()).BSSID);
				request.addResultListener(WifiEdit.this);
				request.executeOnUi(args);
			}

		});

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		scanReceiver = new ScanResultReceiver();
		// Registered before startScan below, so the results of that scan reach the receiver.
		registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		wifiSpinner = (Spinner) findViewById(R.id.spinner_wifi);
		wifiAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ssidList);
		wifiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		wifiSpinner.setAdapter(wifiAdapter);
		// Results arrive asynchronously. Until then the spinner is empty and confirm stops at the
		// no-result check.
		wifiManager.startScan();
		
	}

	@Override
	protected void onDestroy() {
		// registered in onCreate for the screen's whole life
		unregisterReceiver(scanReceiver);
		super.onDestroy();
	}

	@Override
	public void onResult(String method, int id, String result) {
		// The save reply is read as a bare integer, not JSON. A positive value means saved and
		// returns RESULT_FIRST_USER to the caller; the back button returns RESULT_CANCELED.
		int state = Integer.parseInt(result);
		if(state>0){
			Toast.makeText(this, R.string.saveSucess, 3000).show();
			setResult(RESULT_FIRST_USER);
			finish();
		}else{
			Toast.makeText(this, R.string.savefailed, 3000).show();
		}
	}
	
	

	class ScanResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast replaces the list with the latest scan, so the selection index refers
			// to the newest results.
			wifiList = wifiManager.getScanResults();
			// keep the spinner positions aligned with wifiList
			ssidList.clear();
			for(int i=0;i<wifiList.size();i++){
				ssidList.add(wifiList.get(i).SSID);
			}
			wifiAdapter.notifyDataSetChanged();
		}
	};
	
}
