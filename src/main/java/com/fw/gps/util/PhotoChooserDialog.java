/*
 * Builds a title-less dialog from dialog_photo_chooser, sets the title from the given resource and
 * exposes the three buttons as public fields. Only cancel gets a listener here, so the camera and
 * album buttons do nothing, and the dialog stays open, until the caller's listeners act.
 */
package com.fw.gps.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fw.gps.sostracker.R;

/**
 * Asks where a photo comes from. The caller sets the camera and album listeners; cancel closes.
 */
public class PhotoChooserDialog extends Dialog {
	public Button cameraButton;
	public Button albumButton;
	public Button cancelButton;

	public PhotoChooserDialog(Context context, int titleRes) {
		super(context);
		// The window feature must be requested before setContentView, otherwise the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_photo_chooser);
		((TextView) findViewById(R.id.textView_photo_chooser_title)).setText(titleRes);
		cameraButton = (Button) findViewById(R.id.button_photo_chooser_camera);
		albumButton = (Button) findViewById(R.id.button_photo_chooser_album);
		cancelButton = (Button) findViewById(R.id.button_photo_chooser_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}
}
