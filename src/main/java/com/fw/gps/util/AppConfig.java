/*
 * Keeps the app's login, selected-device and alert settings in the private SharedPreferences file
 * "config", with one typed getter and setter per key. Callers share one object through
 * getInstance. Each setter writes its key at once with commit(), so the next getter reads the new
 * value back. The two public fields statusFlag and historyResult are not written to the file; they
 * live only in memory on the object.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppConfig {
	private static AppConfig instance;
	private SharedPreferences prefs;
	private static Lock lock = new ReentrantLock();
	
	/**
	 * Only the preferences handle is kept, not the context. An object built directly with this
	 * public constructor still reads and writes the same "config" file as the shared one.
	 */
	public AppConfig(Context context) {
		prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}
	
	/**
	 * Singleton
	 */
	public static AppConfig getInstance(Context context) {
		// The lock makes the null check and the creation one step, so two threads calling at once
		// get the same object; once it exists, the context passed on later calls is ignored.
		lock.lock();
		if (instance == null) {
			instance = new AppConfig(context);
		}
		lock.unlock();
		
		return instance;
	}

	public int getUserId() {
		return prefs.getInt("userId", 0);
	}

	public void setUserId(int userId) {
		// commit() writes to storage before it returns; its boolean result is dropped here and in
		// every other setter.
		prefs.edit().putInt("userId", userId).commit();
	}
	public String getMonitorPhone() {
		return prefs.getString("MonitorPhone", "");
	}

	public void setMonitorPhone(String monitorPhone) {
		prefs.edit().putString("MonitorPhone", monitorPhone).commit();
	}

	public String getUserName() {
		return prefs.getString("userName", "");
	}

	public void setUserName(String userName) {
		prefs.edit().putString("userName", userName).commit();
	}
	
	public String getTimeZone() {
		return prefs.getString("timeZone", "");
	}

	public void setTimeZone(String timeZone) {
		prefs.edit().putString("timeZone", timeZone).commit();
	}
	
	public int getSelectedDevice() {
		return prefs.getInt("selectedDevice", 0);
	}

	public void setSelectedDevice(int selectedDevice) {
		prefs.edit().putInt("selectedDevice", selectedDevice).commit();
	}
	
	public String getSelectedDeviceName() {
		return prefs.getString("selectedDeviceName", "");
	}

	public void setSelectedDeviceName(String selectedDeviceName) {
		prefs.edit().putString("selectedDeviceName", selectedDeviceName).commit();
	}
	
	public int getSelectedDeviceModel() {
		// Key names are case-sensitive and mixed in style, so "SelectedDeviceModel" and
		// "selectedDevice" are separate entries; a misspelt key just reads back its default.
		return prefs.getInt("SelectedDeviceModel", 0);
	}

	public void setSelectedDeviceModel(int selectedDeviceModel) {
		prefs.edit().putInt("SelectedDeviceModel", selectedDeviceModel).commit();
	}
	
	public String getUserPass() {
		return prefs.getString("userPass", "");
	}

	public void setUserPass(String userPass) {
		prefs.edit().putString("userPass", userPass).commit();
	}
	
	public void setCommand(String cmd) {
		prefs.edit().putString("command", cmd).commit();
	}

	public boolean isLoginRemember() {
		return prefs.getBoolean("loginRemember", false);
	}

	public void setLoginRemember(boolean remember) {
		prefs.edit().putBoolean("loginRemember", remember).commit();
	}
	
	public int getLoginType() {
		// With nothing stored, the login type reads as 1, not 0.
		return prefs.getInt("loginType", 1);
	}

	public void setLoginType(int loginType) {
		prefs.edit().putInt("loginType", loginType).commit();
	}
	
	public String getAlarmSet() {
		// This getter and getDeviceListArray both return "0000" when their key has never been
		// written.
		return prefs.getString("alarmset", "0000");
	}

	public void setAlarmSet(String alarmSetting) {
		prefs.edit().putString("alarmset", alarmSetting).commit();
	}
	public String getDeviceListArray() {
		return prefs.getString("deviceListArray", "0000");
	}

	public void setDeviceListArray(String deviceList) {
		prefs.edit().putString("deviceListArray", deviceList).commit();
	}
	public boolean isAlarmAlert() {
		return prefs.getBoolean("AlarmAlert", false);
	}

	public void setAlarmAlert(boolean alarmAlert) {
		prefs.edit().putBoolean("AlarmAlert", alarmAlert).commit();
	}
	public boolean isAlertSound() {
		return prefs.getBoolean("AlertSound", false);
	}


	public void setAlertSound(boolean alertSound) {
		prefs.edit().putBoolean("AlertSound", alertSound).commit();
	}
	public boolean isAlertVibration() {
		return prefs.getBoolean("AlertVibration", false);
	}


	public void setAlertVibration(boolean alertVibration) {
		prefs.edit().putBoolean("AlertVibration", alertVibration).commit();
	}
	public void setAd(String ad) {
		prefs.edit().putString("ad", ad).commit();
	}
	public void setAdUrl(String adUrl) {
		prefs.edit().putString("adUrl", adUrl).commit();
	}
	public int getVoiceShowDevice() {
		return prefs.getInt("VoiceShowDevice", 0);
	}

	public void setVoiceShowDevice(int deviceId) {
		prefs.edit().putInt("VoiceShowDevice", deviceId).commit();
	}

	public String getSelectedDeviceSN() {
		return prefs.getString("SelectedDeviceSN", "");
	}

	public void setSelectedDeviceSN(String selectedDeviceSN) {
		prefs.edit().putString("SelectedDeviceSN", selectedDeviceSN).commit();
	}
	public String getKey2018() {
		return prefs.getString("key2018", "");
	}

	public void setKey2018(String key2018) {
		prefs.edit().putString("key2018", key2018).commit();
	}
	
	
	
	/**
	 * These fields are plain members, not preferences: they reset when the process restarts, and
	 * since getInstance hands out one object, every caller of it sees the same values.
	 */
	public boolean statusFlag;
	public String  historyResult;
}
