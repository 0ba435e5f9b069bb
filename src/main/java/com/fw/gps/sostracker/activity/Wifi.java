/*
 * Lists Wi-Fi fences through a SimpleAdapter backed by the fences list, which onResult empties and
 * refills on each reply. The list is fetched in onCreate and again only when the editor finishes
 * with RESULT_FIRST_USER, so a cancelled edit costs no request. Each row map keeps the fence id
 * next to the displayed name and MAC, and a tap passes the id and name on to the editor.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selected device's Wi-Fi fences from GetWifiGeofence, each shown as name and MAC. Add opens
 * WifiEdit in add mode, a tap opens it on that fence; its result code RESULT_FIRST_USER (saved)
 * reloads the list.
 */
public class Wifi extends Activity implements WebServiceRequest.ResultListener {
	/**
	 * Each map holds id as an Integer plus name and mac as strings; the adapter displays only name
	 * and mac.
	 */
	private List<Map<String, Object>> fences = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started with no extras, unlike the tap below, which sets New to false.
				startActivityForResult(new Intent(Wifi.this, WifiEdit.class), 0);
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setEmptyView(findViewById(R.id.textView_empty));
		adapter = new SimpleAdapter(this, fences, android.R.layout.simple_list_item_2, new String[] { "name", "mac" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Wifi.this, WifiEdit.class);
				intent.putExtra("New", false);
				// The cast relies on onResult storing id as an Integer.
				intent.putExtra("id", (Integer) fences.get(position).get("id"));
				intent.putExtra("name", (String) fences.get(position).get("name"));
				startActivityForResult(intent, 0);
			}
		});
		requestFences();
	}

	private void requestFences() {
		WebServiceRequest request = new WebServiceRequest(this, 0, true, "GetWifiGeofence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		request.addResultListener(this);
		request.executeOnUi(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other code, including RESULT_OK or a back press, leaves the list unchanged.
		if (resultCode == RESULT_FIRST_USER) {
			requestFences();
		}
	}

	@Override
	public void onResult(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Cleared before the state is checked, so an error or a 2002 reply leaves the list
			// empty and the empty view shows.
			fences.clear();
			// 2002 means the device has no fence yet.
			if (jsonObject.getInt("state") == 0) {
				JSONArray arr = jsonObject.getJSONArray("arr");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject fence = arr.getJSONObject(i);
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("id", fence.getInt("id"));
					item.put("name", fence.getString("name"));
					item.put("mac", fence.getString("mac"));
					fences.add(item);
				}
			} else if (jsonObject.getInt("state") != 2002) {
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			}
			// Runs after every reply that parses, including errors, so a cleared list is redrawn
			// as well.
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
