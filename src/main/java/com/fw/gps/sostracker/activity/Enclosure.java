/*
 * Shows the menu of fence types for the selected device and opens the screen that manages the
 * chosen type. onCreate finds the device model, builds menuItems as a list of string resource ids,
 * and binds it to the list. EnclosureAdapter draws each id as a text with its icon, and
 * openMenuItem maps a tapped position back to an id to choose the activity.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Enclosure extends Activity {
	private ListView listView;
	private EnclosureAdapter adapter;
	/**
	 * Each entry is a string resource id; it serves as the label, the icon key and the action key.
	 */
	private List<Integer> menuItems;

	// device model
	private int deviceModel = 0;
	private Map<Integer, Integer> iconMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_healthy);

		// Login type 0 looks the model up by device id in the shared device list; other login
		// types read it from the config. With no match, the model stays 0.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int j = 0; j < Application.getDeviceList().length(); j++) {
				try {
					JSONObject device = Application.getDeviceList().getJSONObject(j);
					if (AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id")) {
						this.deviceModel = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		}
		Log.e("print", "-----model===" + deviceModel);

		menuItems = new LinkedList<Integer>();
		menuItems.add(R.string.GPS_enclosure);
		// Model 219 gets only the GPS entry; every other model also gets the Wi-Fi fence entry.
		if (deviceModel != 219) {
			menuItems.add(R.string.wifi_fence);
		}
		initIconMap();

		listView = (ListView) findViewById(R.id.listView);
		adapter = new EnclosureAdapter(this);

		listView.setAdapter(adapter);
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
		((TextView) findViewById(R.id.textView_Title)).setText(getResources().getString(R.string.enclosure));
	}

	private void initIconMap() {
		iconMap = new HashMap<Integer, Integer>();
		iconMap.put(R.string.GPS_enclosure, R.drawable.gps_enclosure);
		iconMap.put(R.string.wifi_fence, R.drawable.wifigeofence);

	}

	private void openMenuItem(int position) {
		// Matching is done by resource id rather than by position, so the entry order can change
		// without breaking the actions.
		if (menuItems.get(position).equals(R.string.GPS_enclosure)) {
			Intent newIntent = new Intent();
			newIntent.setClass(this, DeviceZone.class);
			startActivity(newIntent);
		} else if (menuItems.get(position).equals(R.string.wifi_fence)) {
			Intent newIntent = new Intent();
			newIntent.setClass(this, Wifi.class);
			startActivity(newIntent);
		}
	}

	private class EnclosureAdapter extends BaseAdapter {

		private Context mContext;

		public EnclosureAdapter(Context context) {
			super();
			mContext = context;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RelativeLayout contentView;
			// Rows are recycled through convertView; the label is always reset, and the icon only
			// when the id has an icon mapped.
			if (convertView == null) {
				contentView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.setting_item, parent, false);
			} else {
				contentView = (RelativeLayout) convertView;
			}
			((TextView) contentView.findViewById(R.id.textView_name)).setText(menuItems.get(position));
			ImageView icon = (ImageView) contentView.findViewById(R.id.imageView_icon);
			if (iconMap.containsKey(menuItems.get(position))) {
				icon.setImageResource(iconMap.get(menuItems.get(position)));
			}
			return contentView;
		}
	}

}
