/*
 * Hosts the main tabbed screen after a user-name login: four tabs, each running its own activity,
 * with Home at index 0. While the screen is in the foreground, a receiver registered in onResume
 * and removed in onPause listens for the com.fw.gps.device broadcast and brings Home to the front.
 * On creation it adds itself to Application and, from Android M on, asks for location, storage,
 * phone, audio and related permissions when any is missing. Back opens a confirmation that ends
 * the whole process.
 */
package com.fw.gps.sostracker.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.Application;

@TargetApi(Build.VERSION_CODES.M)
public class Main extends TabActivity {
	
	private TabHost tabHost;

    /**
     * A delivery with the device action returns the user to tab 0, which holds Home.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            if(intent.getAction().equals("com.fw.gps.device")){
                tabHost.setCurrentTab(0);
            }
        }
    };

	/**
	 * This request code goes out with the permission request and comes back in
	 * onRequestPermissionsResult.
	 */
	private int permissionRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // Adds this activity to the Application instance's list of activities.
        Application.getInstance().addActivity(this);
        tabHost = getTabHost();
        
		// Each tab indicator is its own inflated view of text and icon, since a view can have only
		// one parent and so cannot be shared between tabs.
		View view = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView textView=(TextView) view.findViewById(R.id.tab_item_view_textview);
        ImageView imageView=(ImageView) view.findViewById(R.id.tab_item_view_imageview);
		textView.setText(R.string.Home);
		imageView.setImageResource(R.drawable.main_tab_home);
		 
		// The tab content is an Intent, so TabHost runs Home as a child activity inside this one.
		// The order of the addTab calls fixes the indices: 0 Home, 1 DeviceList, 2 Monitoring, 3
		// DeviceMessage.
		Intent intent=new Intent().setClass(this, Home.class);
        tabHost.addTab(tabHost.newTabSpec("tab_home")
                .setIndicator(view)
                .setContent(intent));
        
        View view2 = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView textView2=(TextView) view2.findViewById(R.id.tab_item_view_textview);
        ImageView imageView2=(ImageView) view2.findViewById(R.id.tab_item_view_imageview);
        textView2.setText(R.string.DeviceList);
        imageView2.setImageResource(R.drawable.main_tab_list);
        intent=new Intent().setClass(this, DeviceList.class);
        tabHost.addTab(tabHost.newTabSpec("tab_list")
                .setIndicator(view2)
                .setContent(intent));
        
        View view3 = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView textView3=(TextView) view3.findViewById(R.id.tab_item_view_textview);
        ImageView imageView3=(ImageView) view3.findViewById(R.id.tab_item_view_imageview);
        textView3.setText(R.string.Monitoring);
        imageView3.setImageResource(R.drawable.main_tab_tracking);
        intent=new Intent();
        intent.setClass(this, Monitoring.class);
        tabHost.addTab(tabHost.newTabSpec("tab_monitoring")
                .setIndicator(view3)
                .setContent(intent));
       
        View view4 = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView textView4=(TextView) view4.findViewById(R.id.tab_item_view_textview);
        ImageView imageView4=(ImageView) view4.findViewById(R.id.tab_item_view_imageview);
        textView4.setText(R.string.Message);
        imageView4.setImageResource(R.drawable.main_tab_message);
        intent=new Intent().setClass(this, DeviceMessage.class);
        tabHost.addTab(tabHost.newTabSpec("tab_message")
                .setIndicator(view4)
                .setContent(intent));
        
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {}
        });
		// Runs on every creation, so a recreated screen asks again if anything is still missing.
		checkAndRequestPermissions();
    }

	private void checkAndRequestPermissions() {
		// Below Android M, permissions are granted at install time and checkSelfPermission and
		// requestPermissions are not available, so the method returns.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

		// The request dialog appears only if one of these checks fails.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return;

		// The listed permissions are requested in one call with permissionRequestCode; the system
		// prompts only for those not yet granted.
		requestPermissions(new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.VIBRATE,
				Manifest.permission.RECORD_AUDIO
		}, permissionRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == permissionRequestCode) {

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode){
			if(event.getRepeatCount() == 0) {
				showExitDialog();
				return true;
			}
		}
		// A held back key stays consumed; other keys, such as volume, get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume: every pause follows a resume, so the receiver
        // is registered whenever this runs, and no broadcast reaches a paused screen.
        unregisterReceiver(deviceReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh filter and registration on each resume; with the unregister in onPause, at most
        // one registration is live.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fw.gps.device");
        registerReceiver(deviceReceiver, filter);
    }

    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Ends the process directly instead of finishing the tab activities one by one.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
