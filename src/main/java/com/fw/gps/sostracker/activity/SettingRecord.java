/*
 * Fetches the selected device's command log once in onCreate and turns each entry into a two-line
 * row. The first line is the command text; the second is the send time with a status. Rows are
 * built into a fresh list and a new adapter is set on every reply, so nothing persists between
 * calls. Until a successful reply arrives, and when the reply has no entries, the list shows its
 * empty view.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceRequest;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The commands sent to the selected device, newest first, each with its state.
 */
public class SettingRecord extends Activity implements ResultListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingrecord);
		((TextView) findViewById(R.id.textView_Title)).setText(R.string.setting_record);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ListView) findViewById(R.id.listView)).setEmptyView(findViewById(R.id.textView_empty));
		// There is a single request and no refresh, so the list reflects the log as it stood when
		// the screen opened.
		WebServiceRequest request = new WebServiceRequest(this, 0, true, "GetCommandList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		request.addResultListener(this);
		request.executeOnUi(params);
	}

	@Override
	public void onResult(String method, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			// Any state other than 0 and 2002 shows a toast. A JSON error is only logged and
			// leaves the empty view on screen.
			int state = json.getInt("state");
			if (state == 0) {
				// The adapter is set only after the whole array is read, so a missing field in any
				// entry throws before any row is shown.
				JSONArray arr = json.getJSONArray("arr");
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				// The server lists the commands newest first.
				for (int i = 0; i < arr.length(); i++) {
					JSONObject command = arr.getJSONObject(i);
					Map<String, String> row = new HashMap<String, String>();
					// The command line is the type and its parameter string joined by one space.
					row.put("command", command.getString("commandType") + " " + command.getString("paramter"));
					// isResponse: 0 waiting for the device, 1 answered, anything else failed.
					int status = command.getInt("isResponse");
					// The status line is the send time, two spaces, then the localized status
					// text.
					row.put("state", command.getString("sendTime") + "  " + getString(status == 0
							? R.string.command_waiting : status == 1 ? R.string.commandsendsuccess : R.string.command_send_failed));
					// Rows are appended in reply order, so the server's order is kept.
					rows.add(row);
				}
				((ListView) findViewById(R.id.listView)).setAdapter(new SimpleAdapter(this, rows,
						android.R.layout.simple_list_item_2, new String[] { "command", "state" },
						new int[] { android.R.id.text1, android.R.id.text2 }));
			} else if (state != 2002) {
				// 2002 is no matching result: the empty text is shown.
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
