/*
 * Round-trips one string: the incoming dhb extra fills a single text field, and on submit the
 * trimmed text goes back to the caller in the result intent. Nothing is validated or parsed here.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fw.gps.sostracker.R;

/**
 * Edits the device's phone book as the raw "dhb" string from Setting. Submit returns the text as
 * "dhbs" with RESULT_OK, and Setting sends it as the PHB command; back returns nothing.
 */
public class PhoneBook extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phonebook);
		final EditText dhbEdit = (EditText) findViewById(R.id.editText_dhb);
		// Without a dhb extra the field keeps its layout default.
		if (getIntent().getStringExtra("dhb") != null) {
			dhbEdit.setText(getIntent().getStringExtra("dhb"));
		}
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is set before finish so that the caller receives it. Back finishes
				// without setting a result, which leaves Android's default RESULT_CANCELED.
				setResult(RESULT_OK, new Intent().putExtra("dhbs", dhbEdit.getText().toString().trim()));
				finish();
			}
		});
	}
}
