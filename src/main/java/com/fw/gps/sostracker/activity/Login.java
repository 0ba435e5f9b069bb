/*
 * Signs in either by user name or by plate, then picks the next screen from the server's reply.
 * onClick checks both fields and sends a Login request with id 0. onResult handles both requests,
 * told apart by id, and stores credentials and settings in AppConfig. A plate login ends at Home.
 * A user-name login fires a second request, GetDeviceList with id 1, in the background; its result
 * picks the selected device and opens Main. Tab index 0 is the plate tab and index 1 the user-name
 * tab, and both tabs share one pair of edit fields, so a tab change moves their text through the
 * saved fields.
 */
package com.fw.gps.sostracker.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.AppUpdater;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceRequest;
import com.fw.map.MapFragment2;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements OnClickListener, WebServiceRequest.ResultListener {
	
	private EditText accountEdit;
	private EditText passwordEdit;
	private CheckBox rememberCheckBox;
	private Button loginButton;

	private TabHost tabHost;
	private static String usernameTabTag="tab_username";
	private static String plateTabTag="tab_plate";

	/**
	 * These hold the text of the tab that is not shown, so each tab keeps its own entry across
	 * switches; they start null, and setText(null) leaves a field empty.
	 */
	private String savedUsername;
	private String savedUserPassword;
	private String savedPlate;
	private String savedPlatePassword;
	
	/**
	 * Only the most recent dialog is kept here; each show message replaces this reference.
	 */
	private ProgressDialog progressDialog;

	/**
	 * All three handlers are created during construction on the main thread, so their dialog and
	 * toast work runs there whichever thread posts the message; the message contents are ignored.
	 */
	private Handler showLoadingHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
		    	progressDialog = new ProgressDialog(Login.this);
		    	progressDialog.setMessage(getResources().getString(R.string.loading));
				// Not cancelable, so Back cannot close the spinner; only a dismiss message does.
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler dismissLoadingHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Handler toastErrorHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.waring_internet_error, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
		
		tabHost=getTabHost();
		View view = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        TextView textView=(TextView) view.findViewById(R.id.tab_item_view_textview);
		textView.setText(R.string.loginbyUserName);
		
		View viewPlate = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        TextView textViewPlate=(TextView) viewPlate.findViewById(R.id.tab_item_view_textview);
        textViewPlate.setText(R.string.loginbyPlate);
        
		// The plate tab is added first, so it is index 0 and the user-name tab is index 1.
		// onCreate, onClick and onResult all depend on this order.
		tabHost.addTab(tabHost.newTabSpec(plateTabTag)
				.setIndicator(viewPlate)
                .setContent(R.id.login_layout_plate));
		
		tabHost.addTab(tabHost.newTabSpec(usernameTabTag)
				.setIndicator(view)
		        .setContent(R.id.login_layout_user));
		
		// The listener is registered before the edit fields are looked up. The setCurrentTab calls
		// that can fire it come after the fields are assigned.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Log.i(tabId,tabId);
				// On each switch, the fields' current trimmed text goes into one pair of saved
				// strings, and the other pair is written back, with the hint set to match.
				if(tabId==usernameTabTag){
					accountEdit.setHint(R.string.username);
					savedUsername = accountEdit.getText().toString().trim();
					savedUserPassword = passwordEdit.getText().toString().trim();
					accountEdit.setText(savedPlate);
					passwordEdit.setText(savedPlatePassword);
				}else{
					accountEdit.setHint(R.string.plate);
					savedPlate = accountEdit.getText().toString().trim();
					savedPlatePassword = passwordEdit.getText().toString().trim();
					accountEdit.setText(savedUsername);
					passwordEdit.setText(savedUserPassword);
				}
			}
		});
		
		accountEdit = (EditText) findViewById(R.id.editText_UserName);
		passwordEdit= (EditText) findViewById(R.id.editText_Password);
		
		rememberCheckBox=(CheckBox) findViewById(R.id.checkBox_Remember);
		rememberCheckBox.setChecked(AppConfig.getInstance(this).isLoginRemember());
		
		loginButton=(Button) findViewById(R.id.button_login);
		loginButton.setOnClickListener(this);
		
		// A saved type of 0 selects the user-name tab (index 1); any other value selects the plate
		// tab (index 0). Selecting tab 1 fires the listener, which rewrites both fields, so the
		// remembered text below has to be written after this.
		if(AppConfig.getInstance(this).getLoginType()==0){
			accountEdit.setHint(R.string.username);
			tabHost.setCurrentTab(1);
		}else{
			accountEdit.setHint(R.string.plate);
			tabHost.setCurrentTab(0);
		}
		
		// Remembered credentials go into the fields of whichever tab is now shown.
		if(AppConfig.getInstance(this).isLoginRemember()){
			accountEdit.setText(AppConfig.getInstance(this).getUserName());
			passwordEdit.setText(AppConfig.getInstance(this).getUserPass());
		}
		
		String ver = this.getVersionName();
        if(ver != null && ver.length()>0){
            TextView labelVersion=(TextView) findViewById(R.id.textView_Version);
            labelVersion.setText("V" + ver);
        }
        // Opens ResetPassword without finishing this screen, so Back returns here.
        this.findViewById(R.id.textView_reset_password).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(Login.this, ResetPassword.class);
				startActivity(intent);
			}
		});
    }

	@Override
	public void onClick(View v) {
		// Runs on every tap, even when the validation below rejects the input.
		MapFragment2.saveMapConfig( 2,1);
			
			// The remember choice is stored before validation, so it persists even when no request
			// is sent.
			AppConfig.getInstance(this).setLoginRemember(rememberCheckBox.isChecked());
			
			String name=accountEdit.getText().toString().trim();
			String pass=passwordEdit.getText().toString().trim();
			
			// Checked after trimming, so input of only spaces counts as empty; the message names
			// the field of the shown tab.
			if(name==null||name.length()==0){
				if(tabHost.getCurrentTabTag()==usernameTabTag){
					Toast.makeText(this, R.string.username_cannot_be_null, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(this, R.string.plate_cannot_be_null, Toast.LENGTH_LONG).show();
				}
				return;
			}
			
			if(pass==null || pass.length()==0){
				Toast.makeText(this, R.string.password_cannot_be_null, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Id 0 is how onResult recognizes the reply to this login request.
			WebServiceRequest request=new WebServiceRequest(this, 0, (String) getResources().getText(R.string.loging), "Login");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("Name", name);
			map.put("Pass", pass);
			// The sent login type is the reverse of the tab index: plate tab 0 sends 1 and
			// user-name tab 1 sends 0. onResult stores the same mapping in AppConfig after
			// success.
			if(tabHost.getCurrentTab()==0){
				map.put("LoginType",1);
			}else{
				map.put("LoginType",0);
			}
			map.put("project", Application.projectName); 
			// Zone plus daylight offset in minutes, sent as hours:minutes. For example, 330
			// minutes gives "5:30", 60 gives "1:00" and -210 gives "-3:30".
			int gmt=(Calendar.getInstance().get(Calendar.ZONE_OFFSET)+Calendar.getInstance().get(Calendar.DST_OFFSET))/(60*1000);
			map.put("GMT", gmt/60+":"+ String.format("%02d", Math.abs(gmt-(gmt/60*60))));
			
			request.addResultListener(this);
			request.executeOnUi(map);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back opens the dialog.
		if(KeyEvent.KEYCODE_BACK==keyCode){
			if(event.getRepeatCount()==0){
				showExitDialog();
				return true;
			}
		}
		// A held back key stays consumed; other keys, such as volume, get the default handling.
		return KeyEvent.KEYCODE_BACK == keyCode || super.onKeyDown(keyCode, event);
	}
	
	
	protected void showExitDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Confirm ends the app's process at once rather than finishing the activity.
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

	@Override
	public void onResult(String method,int id,String result) {
		try {
			if(id==0){
				
				// A state of 0 is success; any other state shows the error for the shown tab. A
				// reply that is not JSON or lacks a read key ends in the catch at the bottom,
				// which only logs it.
				JSONObject obj=new JSONObject(result);
				if(obj.getInt("state")==0){
					// Unchecked remember clears any credentials saved earlier.
					if(rememberCheckBox.isChecked()){
						AppConfig.getInstance(this).setUserName(accountEdit.getText().toString());
						AppConfig.getInstance(this).setUserPass(passwordEdit.getText().toString());
					}else{
						AppConfig.getInstance(this).setUserName("");
						AppConfig.getInstance(this).setUserPass("");
					}
					
					// getVersionCode returns 0 when the lookup fails, and 0 skips the update check
					// below.
					int version=getVersionCode();
					JSONObject userInfo;
					// The user-name tab reads userInfo and the plate tab reads deviceInfo; each is
					// read as a string and parsed again.
					if(tabHost.getCurrentTab()==1){
						AppConfig.getInstance(this).setLoginType(0);
						userInfo=new JSONObject(obj.getString("userInfo"));
					}else{
						AppConfig.getInstance(this).setLoginType(1);
						userInfo = new JSONObject(obj.getString("deviceInfo"));
					}
					// The server version is parsed as a double and compared with the integer
					// version code. For example, "12" against a local 11 starts the update with
					// the reply's url and returns, so nothing after this point is saved and no
					// screen opens.
					if(version!=0  && Double.parseDouble(userInfo.getString("version"))>version){
						new AppUpdater(this).startUpdate(userInfo.getString("url"));
						return;
					}
					// A missing warnStr key throws JSONException here, and login goes on with the
					// alert settings left as they were.
					try{
						String warnStr=userInfo.getString("warnStr");
						if(warnStr==null || warnStr.length()==0){
							warnStr="0-0-0-1-1-1-1-1-1-1-1-1-1";
						}
						// warnStr is a dash-separated list read by position, and an empty value
						// falls back to thirteen flags. Entries 0, 1 and 2 turn alarm alert, sound
						// and vibration on when equal to 1. AlarmSet joins entries 10, 4, 11 and
						// 12 in that order, each inverted: 1 becomes "0" and anything else becomes
						// "1". With the default, those four are all 1, giving "0000", and entries
						// 0 to 2 are 0, so the first three settings are off.
						String []warnFlags=warnStr.split("-");
						AppConfig.getInstance(this).setAlarmAlert(Integer.parseInt(warnFlags[0])==1);
						AppConfig.getInstance(this).setAlertSound(Integer.parseInt(warnFlags[1])==1);
						AppConfig.getInstance(this).setAlertVibration(Integer.parseInt(warnFlags[2])==1);
						AppConfig.getInstance(this).setAlarmSet(
								(Integer.parseInt(warnFlags[10])==1? "0" : "1") + 
								(Integer.parseInt(warnFlags[4])==1? "0" : "1") + 
								(Integer.parseInt(warnFlags[11])==1? "0" : "1") + 
								(Integer.parseInt(warnFlags[12])==1? "0" : "1"));
					}catch(JSONException e){
						e.printStackTrace();
					}
					
					// ad and adurl are read with getString, which throws if either is absent, and
					// the outer catch then stops the login here.
					AppConfig.getInstance(this).setAd(userInfo.getString("ad"));
					AppConfig.getInstance(this).setAdUrl(userInfo.getString("adurl"));
					
					if(tabHost.getCurrentTab()==1){
						int userId=userInfo.getInt("userID");

						// a different user logged in: forget the previously selected device
						if(AppConfig.getInstance(this).getUserId()!=userId){
							AppConfig.getInstance(this).setSelectedDevice(0);
							AppConfig.getInstance(this).setSelectedDeviceName(null);
						}
						
						// The stored id is overwritten only after the comparison above, which
						// needs the previous user's id.
						AppConfig.getInstance(this).setUserId(userId);
						AppConfig.getInstance(this).setTimeZone(userInfo.getString("timeZone"));
						// A missing key2018 stores an empty string, so no value from an earlier
						// login is kept.
						if(userInfo.has("key2018")){
							AppConfig.getInstance(this).setKey2018(userInfo.getString("key2018"));
						}else{
							AppConfig.getInstance(this).setKey2018("");
						}
						// Id 1 routes the reply to the device-list branch of onResult. Page 1 with
						// a page count of 10000 asks for the list in one reply, keyed by the user
						// id just stored.
						WebServiceRequest request=new WebServiceRequest(this, 1, (String) getResources().getText(R.string.loading), "GetDeviceList");
						HashMap<String, Object> map=new HashMap<String, Object>();
						map.put("ID", AppConfig.getInstance(this).getUserId());
						map.put("PageNo", 1);
						map.put("PageCount", 10000);
						map.put("TypeID", 0);
						map.put("IsAll", true);
						map.put("Language", getResources().getConfiguration().locale.getLanguage());
						request.addResultListener(this);
						request.executeInBackground(map);
					}else{
						// A plate login has no user account: the user id is stored as 0 and this
						// device becomes the selected one.
						int deviceId=userInfo.getInt("deviceID");
						
						if(userInfo.has("key2018")){
							AppConfig.getInstance(this).setKey2018(userInfo.getString("key2018"));
						}else{
							AppConfig.getInstance(this).setKey2018("");
						}
						
						AppConfig.getInstance(this).setSelectedDevice(deviceId);
						AppConfig.getInstance(this).setSelectedDeviceName(userInfo.getString("deviceName"));
						AppConfig.getInstance(this).setSelectedDeviceModel(userInfo.getInt("model"));
						AppConfig.getInstance(this).setUserId(0);
						AppConfig.getInstance(this).setTimeZone(userInfo.getString("timeZone"));
                        // When the reply has no sn, the typed plate text is stored as the serial.
                        if(userInfo.has("sn")){
                            AppConfig.getInstance(this).setSelectedDeviceSN(userInfo.getString("sn"));
                        }else{
                            AppConfig.getInstance(this).setSelectedDeviceSN(accountEdit.getText().toString());
                        }
						// A plate login goes straight to Home, without the device-list request or
						// the tabbed Main screen.
						Intent intent = new Intent();
						intent.setClass(this, Home.class);
						startActivity(intent);
						finish();
					}
				}else{
					if(tabHost.getCurrentTab()==1){
						Toast.makeText(this, R.string.username_or_password_error, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(this, R.string.plate_or_password_error, Toast.LENGTH_LONG).show();
					}
				}
			}else if(id==1){
				JSONObject obj=new JSONObject(result);
				int state = obj.getInt("state");
				// On state 0 the list is stored in Application, then the selection is restored
				// from it.
				if(state==0){
					((Application)getApplication()).setDeviceList(obj.getJSONArray("arr"), result);
					
					//设置选中的设备
					int deviceId = AppConfig.getInstance(this).getSelectedDevice();
					// The selection is reset to 0 and set again only when the previously chosen id
					// is still in the list. For example, a stored id of 57 missing from the list
					// leaves 0, and the fallback below takes the first entry.
					AppConfig.getInstance(this).setSelectedDevice(0);
					for(int i=0;i<Application.getDeviceList().length();i++){
						if(deviceId == Application.getDeviceList().getJSONObject(i).getInt("id")){
							AppConfig.getInstance(this).setSelectedDevice(Application.getDeviceList().getJSONObject(i).getInt("id"));
							AppConfig.getInstance(this).setSelectedDeviceSN(Application.getDeviceList().getJSONObject(i).getString("sn"));
							AppConfig.getInstance(this).setSelectedDeviceName(Application.getDeviceList().getJSONObject(i).getString("name"));
							AppConfig.getInstance(this).setCommand(Application.getDeviceList().getJSONObject(i).getString("sendCommand"));
							break;
						}
					}
					// With an empty list the selection stays 0, and Main still opens.
					if(AppConfig.getInstance(this).getSelectedDevice()==0){
						if(Application.getDeviceList().length()>0){
							AppConfig.getInstance(this).setSelectedDevice(Application.getDeviceList().getJSONObject(0).getInt("id"));
							AppConfig.getInstance(this).setSelectedDeviceSN(Application.getDeviceList().getJSONObject(0).getString("sn"));
							AppConfig.getInstance(this).setSelectedDeviceName(Application.getDeviceList().getJSONObject(0).getString("name"));
							AppConfig.getInstance(this).setCommand(Application.getDeviceList().getJSONObject(0).getString("sendCommand"));
						}
					}
					Intent intent=new Intent();
					intent.setClass(this, Main.class);
					startActivity(intent);
					finish();
					return;
				}
				// State 2002 gets its own no-device message; any other non-zero state shows a
				// generic error, and the screen stays on login.
				if(state==2002){
					Toast.makeText(this, R.string.nodevice, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取当前版本号
	 */
	public int getVersionCode() {
		// Stays 0 when the package lookup fails, and onResult treats 0 as "skip the update check".
		int versionCode = 0;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * 获取当前版本名称
	 */
	public String getVersionName() {
		// Stays empty on failure, and onCreate then leaves the version label unchanged.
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
