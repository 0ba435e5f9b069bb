/*
 * Keeps process-wide state in statics that onCreate sets once: the instance, the application
 * context and the device list, so other classes can reach them without a Context. At start the
 * device list is rebuilt from the raw reply that AppConfig stored, and setDeviceList updates
 * memory and storage together. Open activities are collected so that exit() can finish all of them
 * at once.
 */
package com.fw.gps.util;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application object: the shared context, the device list from GetDeviceList and the open
 * screens that exit() closes.
 */
public class Application extends android.app.Application {
	/** App name sent to the server as "project" at login and "LoginAPP" at the silent re-login. */
	public static String projectName = "SOSTracker";
	/**
	 * This field is copied from projectName when the class loads, so later changes to projectName
	 * do not reach it.
	 */
	public static String loginApp = projectName;

	private static Application instance;
	private static Context context;
	private static JSONArray deviceList = new JSONArray();
	/**
	 * Activities are only ever added here; the list empties only in exit(), so a finished activity
	 * stays referenced until then.
	 */
	private List<Activity> activities = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// The raw GetDeviceList reply kept by setDeviceList brings the list back after a restart.
		String raw = AppConfig.getInstance(this).getDeviceListArray();
		try {
			// Only text that starts like a JSON object is parsed, and anything else leaves the
			// empty array. A stored object without an "arr" array throws, and the exception is
			// only logged.
			if (raw.startsWith("{")) {
				deviceList = new JSONObject(raw).getJSONArray("arr");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static Application getInstance() {
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	public static JSONArray getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(JSONArray arr, String result) {
		deviceList = arr;
		AppConfig.getInstance(this).setDeviceListArray(result);
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
