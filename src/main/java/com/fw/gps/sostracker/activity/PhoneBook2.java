/*
 * Keeps a fixed table of 15 slots, each split into name, phone and avatar file, and renders it
 * through an inner adapter. The table is first filled from the dhb extra so the list is not blank,
 * then overwritten by the server reply, which can also replace the avatar base URL. The adapter
 * reads slots and imgUrl directly on every getView, so both must be updated before
 * notifyDataSetChanged. A tap passes the slot's fields and its 1-based index to the editor, and
 * only the editor's RESULT_OK triggers another fetch.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.ImageLoader;
import com.fw.gps.util.WebServiceRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's 15 phone-book slots PHBX1..PHBX15, each "name,phone,avatarFile". Setting passes
 * them as "dhb", each slot after a '-', and the avatar base URL as "imgUrl". A tap opens
 * PhoneBook2Edit, which sends PHBX itself; when this screen opens and after PhoneBook2Edit returns
 * RESULT_OK the slots are read again from GetDeviceSetInfo. This screen never returns RESULT_OK,
 * because Setting would then send PHB.
 */
public class PhoneBook2 extends Activity implements WebServiceRequest.ResultListener {
	private static final int SLOTS = 15;

	/**
	 * After onCreate every entry is a three-element array, and a missing field is an empty string,
	 * never null.
	 */
	private String[][] slots = new String[SLOTS][];
	private String imgUrl;
	private PhoneBookAdapter adapter;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phonebook2);
		imageLoader = ImageLoader.getInstance(this);
		imgUrl = getIntent().getStringExtra("imgUrl");
		// Setting sends '-' before each of the 15 slots; the last 15 parts are the slots.
		String dhb = getIntent().getStringExtra("dhb");
		// split with limit -1 keeps trailing empty parts, so an empty last slot still counts as a
		// slot.
		String[] parts = dhb == null ? new String[0] : dhb.split("-", -1);
		for (int i = 0; i < SLOTS; i++) {
			// Slots are taken from the end of the parts. With 16 parts (a leading empty part, then
			// 15 slots), slot 0 gets parts[1] and slot 14 gets parts[15]. With fewer parts, the
			// first slots map below index 1 and stay empty, and parts[0] is never used.
			int n = parts.length - SLOTS + i;
			setSlot(i, n >= 1 ? parts[n] : "");
		}

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new PhoneBookAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PhoneBook2.this, PhoneBook2Edit.class);
				// The editor gets a 1-based slot number, matching the PHBX1..PHBX15 keys.
				intent.putExtra("index", position + 1);
				intent.putExtra("name", slots[position][0]);
				intent.putExtra("phone", slots[position][1]);
				intent.putExtra("avatar", slots[position][2]);
				intent.putExtra("imgUrl", imgUrl);
				startActivityForResult(intent, 0);
			}
		});
		// Setting's copy of the slots is loaded once, so they are read again here.
		loadSlots();
	}

	/**
	 * An empty string yields three empty fields, and any fields beyond the third are ignored. For
	 * example, "Ann,123,a.jpg,x" gives Ann, 123 and a.jpg.
	 */
	private void setSlot(int i, String slot) {
		String[] fields = slot.split(",", -1);
		slots[i] = new String[] { fields[0], fields.length > 1 ? fields[1] : "", fields.length > 2 ? fields[2] : "" };
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, including a cancelled edit, leaves the current slots as they are.
		if (resultCode == RESULT_OK) {
			loadSlots();
		}
	}

	private void loadSlots() {
		WebServiceRequest request = new WebServiceRequest(this, 0, true, "GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		request.addResultListener(this);
		request.executeOnUi(params);
	}

	@Override
	public void onResult(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getInt("state") == 0) {
				// The base URL from the intent is kept unless the reply carries PHBXURL.
				if (jsonObject.has("PHBXURL")) {
					imgUrl = jsonObject.getString("PHBXURL");
				}
				for (int i = 0; i < SLOTS; i++) {
					// A key missing from the reply clears that slot instead of keeping the older
					// value.
					setSlot(i, jsonObject.has("PHBX" + (i + 1)) ? jsonObject.getString("PHBX" + (i + 1)) : "");
				}
				// Runs only on state 0. On an error the slots parsed from the intent stay on
				// screen.
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class PhoneBookAdapter extends BaseAdapter {
		private Context mContext;

		public PhoneBookAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return SLOTS;
		}

		@Override
		public Object getItem(int position) {
			return slots[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view in the row is set again on each call.
			View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.phonebook2_item, parent, false);
			((TextView) view.findViewById(R.id.textView_name)).setText((position + 1) + ". " + slots[position][0]);
			((TextView) view.findViewById(R.id.textView_phone)).setText(slots[position][1]);
			ImageView avatar = (ImageView) view.findViewById(R.id.imageView_Avatar);
			// Cleared first, so a recycled row never shows the previous slot's avatar while
			// loading or when this slot has none.
			avatar.setImageDrawable(null);
			// The image address is the base URL with the file name appended directly, with no
			// separator added between them.
			if (imgUrl != null && imgUrl.length() > 0 && slots[position][2].length() > 0) {
				imageLoader.displayImage(avatar, imgUrl + slots[position][2], 0);
			}
			return view;
		}
	}
}
