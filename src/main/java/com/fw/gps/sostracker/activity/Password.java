/*
 * Validates the three password fields and sends one change request. The method name and ID
 * parameter depend on the stored login type, and onResult reacts only to the literal reply. The
 * old and new values are trimmed before both the checks and the request, so surrounding spaces
 * never count. The result handler reads newEdit again to update the remembered password, so that
 * field's content is state shared between submit and onResult.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceRequest;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.util.HashMap;

/**
 * Changes the password of what is logged in: the user's for a user-name login (type 0), the
 * device's for a plate login. The reply "1" is success, as for the reset methods.
 */
public class Password extends Activity implements ResultListener {
	private EditText oldEdit, newEdit, confirmEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);
		((TextView) findViewById(R.id.textView_Title)).setText(R.string.change_password);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		oldEdit = (EditText) findViewById(R.id.editText_OldPassword);
		newEdit = (EditText) findViewById(R.id.editText_NewPassword);
		confirmEdit = (EditText) findViewById(R.id.editText_ConfirmPassword);
		findViewById(R.id.button_Confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * Checks run in order and stop at the first failure: an empty old or new password first, then
	 * a mismatched confirmation. The confirmation is trimmed too, so a new password "abc " and a
	 * confirmation "abc" match.
	 */
	private void submit() {
		String oldPass = oldEdit.getText().toString().trim();
		String newPass = newEdit.getText().toString().trim();
		if (oldPass.length() == 0 || newPass.length() == 0) {
			Toast.makeText(this, R.string.password_cannot_be_null, Toast.LENGTH_LONG).show();
			return;
		}
		if (!newPass.equals(confirmEdit.getText().toString().trim())) {
			Toast.makeText(this, R.string.password_not_match, Toast.LENGTH_LONG).show();
			return;
		}
		WebServiceRequest request;
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Any login type other than 0 counts as a device login and sends the selected device's ID.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			request = new WebServiceRequest(this, 0, true, "UpdateUserPass");
			params.put("UserID", AppConfig.getInstance(this).getUserId());
		} else {
			request = new WebServiceRequest(this, 0, true, "UpdateDevicePass");
			params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		}
		// Both passwords go in the trimmed form that passed the checks.
		params.put("OldPass", oldPass);
		params.put("NewPass", newPass);
		request.addResultListener(this);
		request.executeOnUi(params);
	}

	@Override
	public void onResult(String method, int id, String result) {
		// Any reply other than "1", including an error text, shows the failure toast and keeps the
		// screen open for another try.
		if ("1".equals(result)) {
			// A remembered password is what Alert's silent re-login sends, so it must follow.
			if (AppConfig.getInstance(this).isLoginRemember()) {
				AppConfig.getInstance(this).setUserPass(newEdit.getText().toString().trim());
			}
			Toast.makeText(this, R.string.password_changed, Toast.LENGTH_LONG).show();
			finish();
		} else {
			Toast.makeText(this, R.string.password_change_failed, Toast.LENGTH_LONG).show();
		}
	}
}
