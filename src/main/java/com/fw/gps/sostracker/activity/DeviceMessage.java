/*
 * Loads alarm messages by chaining GetNewWarn requests. onResume raises loadId, clears the list
 * and asks with LastID 0. Each reply with state 0 is put at the top, if it passes the device
 * filter, and starts the next request with that reply's id. A non-zero state ends the chain. Every
 * request carries loadId as its id, so replies from a chain started before the latest resume are
 * ignored. The request scope follows login type: the user id for type 0, otherwise the selected
 * device.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarm messages, newest first. GetNewWarn answers one warning after LastID, so the list is read
 * by asking again with each reply's id until the state is not 0. The scope is Alert's: the
 * account for a user-name login, the device for a plate login. A "deviceId" extra keeps only
 * that device's messages. Main's Message tab shows this screen too.
 */
public class DeviceMessage extends Activity implements ResultListener {
	private List<Map<String, String>> messages = new LinkedList<Map<String, String>>();
	private SimpleAdapter adapter;
	/**
	 * 0 means no filter; every message is listed.
	 */
	private int filterDevice;
	// Each load gets its own request id; replies of an older load are dropped.
	private int loadId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemessage);
		((TextView) findViewById(R.id.textView_Title)).setText(R.string.DeviceMessage);
		if (getParent() instanceof Main) {
			// In a tab, finishing would leave the tab empty.
			findViewById(R.id.button_back).setVisibility(View.GONE);
		}
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		filterDevice = getIntent().getIntExtra("deviceId", 0);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setEmptyView(findViewById(R.id.textView_empty));
		adapter = new SimpleAdapter(this, messages, android.R.layout.simple_list_item_2,
				new String[] { "text", "time" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Raised before clearing, so replies still arriving for the earlier load are discarded in
		// onResult.
		loadId++;
		messages.clear();
		adapter.notifyDataSetChanged();
		requestWarn(0);
	}

	private void requestWarn(int lastId) {
		WebServiceRequest request = new WebServiceRequest(this, loadId, lastId == 0, "GetNewWarn");
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			params.put("ID", AppConfig.getInstance(this).getUserId());
		} else {
			params.put("ID", AppConfig.getInstance(this).getSelectedDevice());
		}
		params.put("TypeID", AppConfig.getInstance(this).getLoginType());
		params.put("LastID", lastId);
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.addResultListener(this);
		request.executeOnUi(params);
	}

	@Override
	public void onResult(String method, int id, String result) {
		if (id != loadId) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			if (json.getInt("state") == 0) {
				// A reply without deviceID is taken as the selected device's, which matches the
				// scope of a plate login.
				int deviceId = json.optInt("deviceID", AppConfig.getInstance(this).getSelectedDevice());
				// Filtered-out messages still move the chain forward below, so the filter only
				// hides rows.
				if (filterDevice == 0 || filterDevice == deviceId) {
					Map<String, String> row = new HashMap<String, String>();
					// The title is built as Alert's notification title: device name and warnTxt.
					row.put("text", deviceName(deviceId) + json.getString("warnTxt"));
					row.put("time", json.getString("warnTime"));
					// Replies come oldest first, so each one goes on top.
					messages.add(0, row);
					adapter.notifyDataSetChanged();
				}
				// The next request starts from this reply's id. A non-zero state, or a
				// JSONException on a missing field, ends the chain.
				requestWarn(json.getInt("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String deviceName(int deviceId) {
		// For logins other than type 0, every message is named after the selected device.
		if (AppConfig.getInstance(this).getLoginType() != 0) {
			return AppConfig.getInstance(this).getSelectedDeviceName();
		}
		for (int i = 0; i < Application.getDeviceList().length(); i++) {
			JSONObject device = Application.getDeviceList().optJSONObject(i);
			if (device != null && device.optInt("id") == deviceId) {
				return device.optString("name");
			}
		}
		// A device missing from the list gives an empty name, so the row text is just warnTxt.
		return "";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() instanceof Main) {
			((Main) getParent()).showExitDialog();
			// Consumes back inside Main so the tab is not finished.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
