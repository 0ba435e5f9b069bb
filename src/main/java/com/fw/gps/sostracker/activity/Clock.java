/*
 * Reads a comma-separated clock string into at least three ClockItem rows and lists them with
 * time, type and weekdays. Each row opens ClockEdit with its position as the request code, and
 * onActivityResult writes the returned fields back into that row. The device model, found in the
 * cached device list or in AppConfig depending on login type, decides pillMode. pillMode changes
 * parsing, hides the save button, locks the row switches and skips the type dialog. Outside
 * pillMode, join() rebuilds the string from the rows, leaving out alert and path.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of alarm clocks ("type" 1) or medicine times ("type" 2) passed in as the "clock" extra;
 * each row opens ClockEdit, outside medicine slots as the single, daily or custom clock picked
 * first. Alarm clocks and the single drinkremind string are items "HH:mm-enable-type[-week]"
 * joined by ',', and the save button returns them as "data" with RESULT_OK for the caller to
 * send. Models that keep three TAKEPILLS slots get them as three
 * ',' slots "HH:mm-enable-type[-week]-index-alert[-path]"; ClockEdit sends each slot itself, so
 * this screen never returns RESULT_OK for them and the caller reloads instead.
 */
public class Clock extends Activity {
	/** Rows shown at least; empty slots get a disabled daily clock at 08:00. */
	private static final int SLOTS = 3;

	/**
	 * Stays 0 when the selected device is not found in the list.
	 */
	private int deviceModel;
	private int clockType;
	// true when ClockEdit sends TAKEPILLS itself (three medicine slots)
	private boolean pillMode;
	private List<ClockItem> items = new ArrayList<ClockItem>();
	private ClockAdapter adapter;

	/**
	 * The defaults describe a disabled daily clock at 08:00 with no weekdays. Empty or unreadable
	 * slots keep them.
	 */
	private static class ClockItem {
		String time = "08:00";
		String enable = "0";
		String type = "2";
		String week = "0000000";
		String alert = "";
		String path = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clock);

		// Login type 0 looks the model up in the cached device list by the selected id; other
		// login types read it straight from AppConfig.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int j = 0; j < Application.getDeviceList().length(); j++) {
				try {
					JSONObject json = Application.getDeviceList().getJSONObject(j);
					if (AppConfig.getInstance(this).getSelectedDevice() == json.getInt("id")) {
						deviceModel = json.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		}

		clockType = getIntent().getIntExtra("type", 1);
		// Only medicine lists on the listed models use the three-slot TAKEPILLS handling.
		pillMode = clockType == 2 && (deviceModel == 204 || deviceModel == 213 || deviceModel == 214 || deviceModel == 216 || deviceModel == 217
				|| deviceModel == 220 || deviceModel == 221 || deviceModel == 224 || deviceModel == 226);
		parse(getIntent().getStringExtra("clock"));

		((TextView) findViewById(R.id.textView_Title)).setText(clockType == 1 ? R.string.clock_remind : R.string.medicine_remind);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View saveButton = findViewById(R.id.button_save);
		if (pillMode) {
			saveButton.setVisibility(View.GONE);
		}
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("data", join()));
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new ClockAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				if (pillMode) {
					edit(position, items.get(position).type);
					return;
				}
				// ClockEdit shows no type choice outside medicine slots, so the type is picked here.
				String[] types = { getString(R.string.single_clock), getString(R.string.daily_clock), getString(R.string.customer) };
				// "123".indexOf maps type "1" to "3" onto choices 0 to 2, and which + 1 maps back.
				// An unknown type gives -1, so no choice is pre-checked.
				new AlertDialog.Builder(Clock.this).setSingleChoiceItems(types, "123".indexOf(items.get(position).type),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								edit(position, String.valueOf(which + 1));
							}
						}).show();
			}
		});
	}

	/** Opens the item at the position in ClockEdit as a clock of the given type. */
	private void edit(int position, String type) {
		ClockItem item = items.get(position);
		Intent intent = new Intent(Clock.this, ClockEdit.class);
		intent.putExtra("time", item.time);
		intent.putExtra("type", type);
		intent.putExtra("enable", item.enable);
		intent.putExtra("week", item.week);
		intent.putExtra("alert", item.alert);
		intent.putExtra("path", item.path);
		intent.putExtra("index", position + 1);
		intent.putExtra("setType", pillMode ? 1 : 0);
		// ClockEdit then requires the alert text (and a voice outside 204/216/217).
		intent.putExtra("Type", pillMode && (deviceModel == 204 || deviceModel == 216 || deviceModel == 217
				|| deviceModel == 220 || deviceModel == 224 || deviceModel == 226) ? 2 : 1);
		// The row position is the request code; onActivityResult uses it to find the row to
		// update.
		startActivityForResult(intent, position);
	}

	private void parse(String clock) {
		// The -1 limit keeps trailing empty slots, so "a,," gives three slots. A null string gives
		// none, which still yields three default rows.
		String[] slots = clock == null ? new String[0] : clock.split(",", -1);
		// Runs to the larger of the stored count and SLOTS: two stored clocks give three rows,
		// five give five.
		for (int i = 0; i < slots.length || i < SLOTS; i++) {
			ClockItem item = new ClockItem();
			String[] p = i < slots.length ? slots[i].split("-") : new String[0];
			// A slot needs at least time, enable and type, with a time like 8:30 or 08:30. For
			// example, "07:30-1-3-0111110" becomes 07:30, enabled, custom, week 0111110.
			if (p.length >= 3 && p[0].matches("\\d{1,2}:\\d{2}")) {
				item.time = p[0];
				item.enable = p[1];
				item.type = p[2];
				int k = 3;
				// The week is read only for type 3. k then moves past it, so in pillMode the
				// index, alert and path fields sit one place later for custom clocks.
				if (item.type.equals("3") && p.length > k) {
					item.week = p[k++];
				}
				if (pillMode) {
					k++; // the slot number, which is the row position here
					item.alert = p.length > k ? p[k++] : "";
					item.path = p.length > k ? p[k] : "";
				}
			}
			items.add(item);
		}
	}

	private String join() {
		StringBuilder data = new StringBuilder();
		for (ClockItem item : items) {
			if (data.length() > 0) {
				data.append(',');
			}
			// Writes the same layout parse reads, with the week only for type 3. Rows left at
			// their defaults are still written, as "08:00-0-2".
			data.append(item.time).append('-').append(item.enable).append('-').append(item.type);
			if (item.type.equals("3")) {
				data.append('-').append(item.week);
			}
		}
		return data.toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or a missing intent leaves the row unchanged. The size check drops codes that
		// match no row.
		if (resultCode == RESULT_OK && data != null && requestCode < items.size()) {
			ClockItem item = items.get(requestCode);
			item.time = data.getStringExtra("time");
			item.type = data.getStringExtra("type");
			item.week = data.getStringExtra("week");
			item.alert = data.getStringExtra("alert");
			item.enable = data.getStringExtra("enable");
			// The path is replaced only when ClockEdit returns one, so an edit without a new voice
			// keeps the old path.
			if (data.hasExtra("path")) {
				item.path = data.getStringExtra("path");
			}
			adapter.notifyDataSetChanged();
		}
	}

	private class ClockAdapter extends BaseAdapter {
		private Context mContext;

		public ClockAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.clock_item, parent, false);
			final ClockItem item = items.get(position);
			((TextView) view.findViewById(R.id.tv_time)).setText(item.time);
			((TextView) view.findViewById(R.id.tv_type)).setText(item.type.equals("1") ? R.string.single_clock
					: item.type.equals("2") ? R.string.daily_clock : R.string.customer);
			// Day names of the '1' characters of the week mask, index 0 being Sunday.
			String days = "";
			if (item.type.equals("3")) {
				String[] names = getString(R.string.clock_week_days).split(",");
				// Stops at the shorter of the name list and the mask.
				for (int i = 0; i < names.length && i < item.week.length(); i++) {
					if (item.week.charAt(i) == '1') {
						days += names[i] + " ";
					}
				}
			}
			((TextView) view.findViewById(R.id.tv_week)).setText(days.trim());
			ToggleButton enable = (ToggleButton) view.findViewById(R.id.tbtn_enable);
			// The listener is removed before setChecked, so a recycled view's old listener cannot
			// write this row's state into another row's item.
			enable.setOnCheckedChangeListener(null);
			enable.setChecked(item.enable.equals("1"));
			// Medicine slots change their switch in ClockEdit, which sends it to the device.
			enable.setEnabled(!pillMode);
			enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.enable = isChecked ? "1" : "0";
				}
			});
			return view;
		}
	}
}
