/*
 * Shows the logged-in user's account details. On create it sends GetUserInfo with the user id and
 * time zone and shows the loading text while it waits. The single response fills six text views or
 * shows an error toast.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceRequest;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements ResultListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Request id 1 is the only request made here, so onResult doesn't check the id.
		WebServiceRequest wsr = new WebServiceRequest(this, 1,
				(String) getResources().getText(R.string.loading),
				"GetUserInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", AppConfig.getInstance(this)
				.getUserId());
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		wsr.addResultListener(this);
		wsr.executeOnUi(params);

	}

	@Override
	public void onResult(String methodName, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// state 0 means success and fills the six fields. Any other state shows an error
			// toast, as does a response that is not valid JSON; the fields then keep their layout
			// text.
			if (jsonObject.getInt("state") == 0) {
				((TextView) findViewById(R.id.textView_customername))
						.setText(jsonObject.getString("name"));
				((TextView) findViewById(R.id.textView_username))
						.setText(jsonObject.getString("loginName"));
				((TextView) findViewById(R.id.textView_contact))
						.setText(jsonObject.getString("contact"));
				((TextView) findViewById(R.id.textView_contactphone))
						.setText(jsonObject.getString("phone"));
				((TextView) findViewById(R.id.textView_email))
						.setText(jsonObject.getString("email"));
				((TextView) findViewById(R.id.textView_address))
						.setText(jsonObject.getString("address"));
			} else {
				Toast.makeText(this, R.string.getdataerror,
						3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that isn't valid JSON, or lacks a key, ends up here. Views filled before the
			// failing key keep their new text.
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
		}
	}

}
