/*
 * Shows a full-screen splash screen with the app's version, then hands off to the login screen.
 * onCreate posts loginRedirectTask on mHandler with a 100 ms delay. The task sends a message back
 * to the same handler, whose handleMessage opens Login with no animation and finishes this
 * activity, so Back cannot return here.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fw.gps.sostracker.R;

public class Loading extends Activity {
	
	/**
	 * The handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs on that thread, where starting activities is allowed. Any message triggers the
	 * redirect, whatever its what value.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Intent intent=new Intent();
			intent.setClass(Loading.this, Login.class);
			startActivity(intent);
			overridePendingTransition(R.anim.empty, R.anim.empty);  
			finish();
		}
	};
	
	Runnable loginRedirectTask = new Runnable() {
		@Override
		public void run() {
			android.os.Message msg = android.os.Message.obtain();
			msg.what = 0;
			mHandler.sendMessage(msg);
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.loading);
		// An empty result from a failed package lookup leaves the version label as the layout
		// defines it.
		String ver = this.getVersionName();
        if(ver != null && ver.length()>0){
            TextView labelVersion=(TextView) findViewById(R.id.textView_Version);
            labelVersion.setText("V" + ver);
        }
        mHandler.postDelayed(loginRedirectTask, 100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
	/**
	 * Returns the app's version name, or an empty string on failure.
	 */
	public String getVersionName() {
		String versionName = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
