/*
 * Reuses the inherited tracking screen with two changes, both applied after the parent's own
 * setup. Any other key falls through to DeviceTracking's handling, and so does back when the
 * parent is not Main.
 */
package com.fw.gps.sostracker.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.fw.gps.sostracker.R;

/**
 * Main's Monitoring tab: the live map of the selected device. DeviceTracking's back button
 * finishes the screen, which would leave the tab empty, so it is hidden here and the back key
 * opens Main's exit dialog.
 */
public class Monitoring extends DeviceTracking {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This lookup runs after super.onCreate because the button belongs to the view the parent
		// builds.
		findViewById(R.id.button_back).setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() instanceof Main) {
			((Main) getParent()).showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
