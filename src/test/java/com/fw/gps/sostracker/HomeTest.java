/*
 * Robolectric tests of Home and of the screens reached from Home and Main: the status title and
 * alarm banner, the manual page, logout and exit, key handling, the device list and the alarm
 * message list. Each test logs in through the shared helpers, drives views by id or by label text,
 * and waits on the UI while the test server answers. List rows are read through the adapter's
 * items, each a map holding a text and a time.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.sostracker.activity.DeviceList;
import com.fw.gps.sostracker.activity.DeviceMessage;
import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.Login;
import com.fw.gps.sostracker.activity.Main;
import com.fw.gps.sostracker.activity.Pic;
import com.fw.gps.sostracker.activity.UserInfo;
import com.fw.gps.sostracker.activity.Web;
import com.fw.gps.sostracker.service.Alert;
import com.fw.gps.util.AppConfig;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class HomeTest extends AppTest {

	/** The texts of the list's rows (DeviceMessage: device name and alarm, then its time). */
	@SuppressWarnings("unchecked")
	static String cell(ListView list, int position, String key) {
		// Throws ClassCastException if the adapter's items are not maps; a key that is absent
		// gives null.
		return ((Map<String, String>) list.getAdapter().getItem(position)).get(key);
	}

	/**
	 * Joins each row's text with a trailing ';'. A suffix check on the result therefore tests
	 * exactly the last row, and a contains check matches one whole row text.
	 */
	static String texts(ListView list) {
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) texts.append(cell(list, i, "text")).append(';');
		return texts.toString();
	}

	@Test
	public void statusAndAlarmBannerLeadToTheDevicesMessages() throws Exception {
		Home home = login(0, "201000000000004");
		TextView title = home.findViewById(R.id.textView_Title);
		// The banner appears only once the status has loaded, so the title is read after it shows.
		waitUntil(() -> home.findViewById(R.id.linearlayout_alarm).getVisibility() == View.VISIBLE);
		assertTrue(title.getText().toString(), title.getText().toString().startsWith("Kid Watch Stationary "));
		assertTrue(((TextView) home.findViewById(R.id.textView_alarm)).getText().toString().endsWith(" Low battery"));

		home.findViewById(R.id.linearlayout_alarm).performClick();
		DeviceMessage messages = open(waitForStart(home));
		ListView list = messages.findViewById(R.id.listView);
		// Waiting for exactly two rows makes the order assertions run on the complete list.
		waitUntil(() -> list.getCount() == 2);
		assertEquals("Kid Watch Low battery", cell(list, 0, "text"));
		assertEquals("Kid Watch SOS alarm", cell(list, 1, "text"));
	}

	@Test
	public void instructionOpensTheManualTheStatusNames() throws Exception {
		Home home = login(0, "201000000000004");
		TextView title = home.findViewById(R.id.textView_Title);
		waitUntil(() -> title.getText().toString().contains("Stationary"));
		clickText(home, R.string.instruction);
		Web web = open(waitForStart(home));
		assertEquals("Instructions", ((TextView) web.findViewById(R.id.textView_Title)).getText().toString());
		// The manual URL comes from the server URL with the API path /openapiv3.asmx replaced by
		// /files/manual.html.
		assertEquals(server.getUrl().replace("/openapiv3.asmx", "/files/manual.html"),
				shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void logoutReturnsToLoginAndBackExits() throws Exception {
		Home home = login(0, "201000000000004");
		clickText(home, R.string.logout);
		// Confirming logout must start Login, clear the stored key to the empty string, stop the
		// Alert service and finish Home.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Login.class.getName(), waitForStart(home).getComponent().getClassName());
		assertEquals("", AppConfig.getInstance(home).getKey2018());
		assertEquals(Alert.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
		assertTrue(home.isFinishing());

		// Back on Home asks before exiting. After the positive button is pressed, idling the main
		// looper runs the posted work that ends with the process being killed.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** Login, Main and Home keep the back key for their exit dialog and leave volume keys to the system. */
	@Test
	public void volumeKeysAreNotTakenByTheScreens() throws Exception {
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		Login login = submitLogin(1, USER, PASS);
		// A false return from dispatchKeyEvent means the screen did not consume the key.
		assertFalse(login.dispatchKeyEvent(volume));
		Main main = open(waitForStart(login));
		assertFalse(main.dispatchKeyEvent(volume));
		assertFalse(login(0, "201000000000004").dispatchKeyEvent(volume));
	}

	@Test
	public void deviceListSwitchesHomesDeviceAndOpensTheAccount() throws Exception {
		Main main = login(1, USER);
		DeviceList devices = open(new Intent(main, DeviceList.class));
		ListView list = devices.findViewById(R.id.listView);
		// The checked row starts on the device selected at login.
		assertEquals("Grandpa Watch (210430000000001)", list.getAdapter().getItem(list.getCheckedItemPosition()));
		// Clicking row 3 makes 1004 the selected device and sends the com.fw.gps.device broadcast,
		// which is the first one recorded.
		list.performItemClick(null, 3, 3);
		Intent broadcast = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.fw.gps.device", broadcast.getAction());
		assertEquals(1004, AppConfig.getInstance(main).getSelectedDevice());

		// A Home opened afterwards shows the status of the newly chosen device.
		Home home = open(new Intent(main, Home.class));
		TextView title = home.findViewById(R.id.textView_Title);
		waitUntil(() -> title.getText().toString().startsWith("Kid Watch Stationary"));
		clickText(home, R.string.picture); // the 201's own entry
		assertEquals(Pic.class.getName(), waitForStart(home).getComponent().getClassName());

		devices.findViewById(R.id.button_userinfo).performClick();
		UserInfo info = open(waitForStart(devices));
		TextView name = info.findViewById(R.id.textView_customername);
		// Account details load asynchronously, so the name is polled.
		waitUntil(() -> "Demo User".equals(name.getText().toString()));
	}

	@Test
	public void messageTabListsTheAccountsAlarmsNewestFirst() throws Exception {
		Main main = login(1, USER);
		DeviceMessage messages = open(new Intent(main, DeviceMessage.class));
		ListView list = messages.findViewById(R.id.listView);
		waitUntil(() -> texts(list).contains("Kid Watch Low battery;"));
		assertTrue(texts(list).endsWith("Grandpa Watch SOS alarm;"));
		for (int i = 1; i < list.getCount(); i++) {
			// Times are compared as strings, and no row's time may sort below the next row's,
			// which gives newest first.
			assertTrue(cell(list, i - 1, "time").compareTo(cell(list, i, "time")) >= 0);
		}
	}
}
