/*
 * Lets a user reset a password by giving an identifier and a cell phone number. A spinner picks
 * the kind. Position 0 labels the field as a plate number and sends it as IMEI to InitDevicePass.
 * Position 1 labels it as a username and sends it as LoginName to InitUserPass. onResult shows
 * success or failure both as a toast and in a result label.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.WebServiceRequest;
import com.fw.gps.util.WebServiceRequest.ResultListener;

import java.util.HashMap;

public class ResetPassword extends Activity implements ResultListener {
	
	
	private EditText userNameEdit;
	private EditText cellPhoneEdit;
	
	private Spinner typeSpinner;
	private TextView userNameLabel;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_password);
		
		userNameEdit = (EditText)this.findViewById(R.id.editText_UserName);
		cellPhoneEdit = (EditText)this.findViewById(R.id.editText_CellPhone);
		
		userNameLabel = (TextView)this.findViewById(R.id.textView_UserName);
		
		typeSpinner = (Spinner)this.findViewById(R.id.spinner_Type);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,new String[]{
				this.getResources().getString(R.string.reset_password_login_by_id),
				this.getResources().getString(R.string.reset_password_login_by_user)});
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2,
					final long arg3) {
				// The label follows the spinner position, so the field's meaning is clear before
				// sending.
				if(typeSpinner.getSelectedItemPosition() == 0){
					userNameLabel.setText(R.string.plate);
				}else {
					userNameLabel.setText(R.string.username);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {
			}
			
		});
		// Starts on the first option, so the label and the request kind default to the device
		// mode.
		typeSpinner.setSelection(0);
		
		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener(){

					@Override
					public void onClick(final View arg0) {
						ResetPassword.this.finish();
					}
					
				}
			);
		
		findViewById(R.id.button_Confirm).setOnClickListener(
				new OnClickListener(){

					@Override
					public void onClick(final View arg0) {
						// Both fields must be non-empty; otherwise a toast asks for input and
						// nothing is sent.
						if(userNameEdit.getText().toString().length() != 0 && cellPhoneEdit.getText().toString().length() != 0){
							WebServiceRequest wsr;
							
							// Both request kinds use id 0, so onResult handles them the same way.
							if(typeSpinner.getSelectedItemPosition() == 0){
								// reset device password
								wsr = new WebServiceRequest(ResetPassword.this, 0, true, "InitDevicePass");
							}else {
								// reset user password
								wsr = new WebServiceRequest(ResetPassword.this,0,true,"InitUserPass");
							}
							HashMap < String,Object >  requestParameters = new HashMap < String,Object >();
							// The spinner position picks both the method above and the parameter
							// key here, so they stay paired; e.g. position 1 sends LoginName to
							// InitUserPass.
							if(typeSpinner.getSelectedItemPosition() == 0){
								requestParameters.put("IMEI", userNameEdit.getText().toString());
							}else {
								requestParameters.put("LoginName", userNameEdit.getText().toString());
							}
							// The phone number is sent with both kinds of request.
							requestParameters.put("CellPhone", cellPhoneEdit.getText().toString());
							wsr.addResultListener(ResetPassword.this);
							wsr.executeOnUi(requestParameters);
						}else {
							Toast.makeText(ResetPassword.this, R.string.reset_password_input,3000).show();
							return;
						}
						
					}
					
				}
			);
		
		
	}

	@Override
	public void onResult(final String method, final int id, final String result) {
		// Result "1" is success; any other result is shown as failure.
		if(id == 0){
			// Any reply text other than exactly "1", including an error code, takes the failure
			// branch.
			if(result.equals("1")){
				Toast.makeText(this, R.string.reset_password_successed, Toast.LENGTH_LONG).show();
				TextView textView = (TextView)this.findViewById(R.id.textView_Result);
				textView.setText(R.string.reset_password_successed);
			 }else {
				 Toast.makeText(this, R.string.reset_password_failed, Toast.LENGTH_LONG).show();
				 TextView textView = (TextView)this.findViewById(R.id.textView_Result);
				 textView.setText(R.string.reset_password_failed);
				 
			 }
		}
	}
	
	
}
