/*
 * Shows the cached device list as single-choice rows of "name (sn)" and checks the selected
 * device. A tap writes the device's id, sn, name and command string into AppConfig, then
 * broadcasts "com.fw.gps.device". onResume rebuilds the rows from Application's device list, one
 * per entry in order, so the click handler indexes that list directly by position. When Main hosts
 * this screen, back opens Main's exit dialog.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main's device tab: lists the account's devices from the cached device list. A tap selects the
 * device as Login does and brings Home to the front through the "com.fw.gps.device" broadcast.
 */
public class DeviceList extends Activity {
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);
		((TextView) findViewById(R.id.textView_Title)).setText(R.string.DeviceList);
		// The account screen needs a user id, which only a user-name login has.
		View userInfoButton = findViewById(R.id.button_userinfo);
		// Only login type 0 gets a working account button; other logins hide it.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			userInfoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(DeviceList.this, UserInfo.class));
				}
			});
		} else {
			userInfoButton.setVisibility(View.GONE);
		}
		listView = (ListView) findViewById(R.id.listView);
		listView.setEmptyView(findViewById(R.id.textView_empty));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Position indexes Application.getDeviceList() directly, because onResume adds
					// one row per entry in the same order.
					JSONObject device = Application.getDeviceList().getJSONObject(position);
					AppConfig.getInstance(DeviceList.this).setSelectedDevice(device.getInt("id"));
					AppConfig.getInstance(DeviceList.this).setSelectedDeviceSN(device.getString("sn"));
					AppConfig.getInstance(DeviceList.this).setSelectedDeviceName(device.getString("name"));
					AppConfig.getInstance(DeviceList.this).setCommand(device.getString("sendCommand"));
					// The broadcast goes out after every AppConfig write, so receivers read the
					// complete new selection. A missing key throws before this point, so no
					// broadcast is sent, though any fields written before the missing key stay
					// changed.
					sendBroadcast(new Intent("com.fw.gps.device"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every visit, so the mark follows a selection made elsewhere.
		List<String> rows = new ArrayList<String>();
		// Stays -1 when the stored id matches no device, which leaves nothing checked.
		int selected = -1;
		for (int i = 0; i < Application.getDeviceList().length(); i++) {
			try {
				JSONObject device = Application.getDeviceList().getJSONObject(i);
				rows.add(device.getString("name") + " (" + device.getString("sn") + ")");
				if (device.getInt("id") == AppConfig.getInstance(this).getSelectedDevice()) {
					selected = i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A fresh adapter each time replaces any rows and check state from an earlier visit.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, rows));
		if (selected >= 0) {
			listView.setItemChecked(selected, true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As a tab, back would finish Main without asking; Main's exit dialog is shown instead.
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() instanceof Main) {
			((Main) getParent()).showExitDialog();
			// Returning true consumes the key, so the activity is not finished.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
