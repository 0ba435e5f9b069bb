/*
 * Shows one image, loaded by Universal Image Loader from the "url" extra of the starting intent,
 * in a full-screen view with no title bar. Tapping the image or the back button closes the
 * activity.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.ImageFadeListener;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageShow extends Activity {

	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_show);
		
        findViewById(R.id.button_back).setOnClickListener(new OnClickListener(){
            
            @Override
            public void onClick(View v) {
                finish();
            }});
        
		imageView = (ImageView) findViewById(R.id.iv);

		// ImageFadeListener receives the loading callbacks for this image; the URL comes only from
		// the intent that started this activity.
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"), imageView, new ImageFadeListener());
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
