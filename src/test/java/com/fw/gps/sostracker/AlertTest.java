/*
 * Runs the Alert service against the TrackerServer and checks what it posts: alarm and voice
 * notifications, which screen each one opens, the automatic re-login after the stored key is
 * rejected, and how the AlarmSet checkboxes change the notification channel or stop notifications.
 * startAlert destroys any previous service before building a new one, and stopAlert destroys the
 * last one after every test, so no service outlives its test. Tests push events through
 * server.deviceSends and then force a poll through Alert's pollHandler instead of waiting for the
 * timer.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fw.gps.sostracker.activity.AlarmSet;
import com.fw.gps.sostracker.activity.DeviceMessage;
import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.VoiceComm;
import com.fw.gps.sostracker.service.Alert;
import com.fw.gps.util.AppConfig;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class AlertTest extends AppTest {
	private ServiceController<Alert> alert;

	/** Starts the service as Home does (Home.java:141-149). */
	private Alert startAlert() {
		if (alert != null) alert.destroy();
		// After onCreate, onStartCommand is delivered with flags 0 and start id 1.
		alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		return alert.get();
	}

	@After
	public void stopAlert() {
		if (alert != null) alert.destroy();
	}

	/** The notification Alert last posted with a title (warnings and voices share id 1). */
	private static Notification posted() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(manager).getNotification(1);
		// A notification without a title counts as none, so waits go on until Alert posts one that
		// has a title.
		return n != null && n.extras.getCharSequence(Notification.EXTRA_TITLE) != null ? n : null;
	}

	private static String title() {
		return String.valueOf(posted().extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void alarmNotificationOpensThatDevicesMessages() throws Exception {
		login(1, USER);
		startAlert();
		waitUntil(() -> posted() != null);
		assertEquals("Grandpa Watch SOS alarm", title());
		Intent intent = shadowOf(posted().contentIntent).getSavedIntent();
		// The content intent carries the id of the device that raised the alarm, so opening it
		// shows that device's messages.
		assertEquals(1001, intent.getIntExtra("deviceId", 0));
		DeviceMessage messages = open(intent);
		ListView list = messages.findViewById(R.id.listView);
		// The wait ends on one entry, and the full comparison then checks both warnings and their
		// order in the list.
		waitUntil(() -> HomeTest.texts(list).contains("Grandpa Watch Low battery;"));
		assertEquals("Grandpa Watch Low battery;Grandpa Watch SOS alarm;", HomeTest.texts(list));
	}

	@Test
	public void voiceNotificationOpensVoiceChat() throws Exception {
		login(0, "150000000000005");
		// Voices queued before the start must not be notified; the wait below ends only once Alert
		// has recorded a voice id.
		server.deviceSends(1005, "voice", 2);
		Alert service = startAlert();
		// the voices waiting at start raise no notification
		waitUntil(() -> (Integer) field(service, "voiceId") > 0);
		// This voice arrives after Alert has recorded the earlier ones, so any notification now
		// must come from it.
		server.deviceSends(1005, "voice", 3);
		((Handler) field(service, "pollHandler")).sendEmptyMessage(0); // the thread's 10 s tick
		waitUntil(() -> posted() != null);
		assertEquals("Old Tracker", title());
		assertEquals("Voice", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(VoiceComm.class.getName(), shadowOf(posted().contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aFirstVoiceIsNotifiedWhenNoneWaitedAtStart() throws Exception {
		login(0, "150000000000005");
		Alert service = startAlert();
		// firstLoad turning false marks the first poll as handled; with no voices waiting, the
		// voice sent next is the first one Alert sees.
		waitUntil(() -> !(Boolean) field(service, "firstLoad"));
		server.deviceSends(1005, "voice", 3);
		((Handler) field(service, "pollHandler")).sendEmptyMessage(0);
		waitUntil(() -> posted() != null);
		assertEquals("Old Tracker", title());
	}

	@Test
	public void eachVoiceNotificationOpensItsOwnWatchsChat() throws Exception {
		login(1, USER);
		((List<?>) field(server, "warnings")).clear();
		Alert service = startAlert();
		waitUntil(() -> (Integer) field(service, "voiceId") > 0);
		for (int device : new int[] { 1001, 1003 }) {
			// device is effectively final in each round, so the lambda sees that round's device,
			// and each round waits until the notification points at it.
			server.deviceSends(device, "voice", 2);
			((Handler) field(service, "pollHandler")).sendEmptyMessage(0);
			waitUntil(() -> posted() != null && shadowOf(posted().contentIntent).getSavedIntent().getIntExtra("deviceId", 0) == device);
		}
		// The last round was device 1003, so its name is now the title.
		assertEquals("Pet Tracker", title());
	}

	@Test
	public void rejectedKeyLogsInAgain() throws Exception {
		AppConfig.getInstance(RuntimeEnvironment.getApplication()).setLoginRemember(true);
		Activity main = login(1, USER);
		AppConfig config = AppConfig.getInstance(main);
		config.setKey2018("stale");
		startAlert();
		// Waits for Alert to replace the rejected key, then checks that the new one is not empty.
		waitUntil(() -> !"stale".equals(config.getKey2018()));
		assertNotEquals("", config.getKey2018());
	}

	@Test
	public void alarmSettingsDecideWhatAlertPosts() throws Exception {
		Home home = login(0, "210430000000001");
		clickText(home, R.string.AlarmSetting);
		AlarmSet settings = open(waitForStart(home));
		((CheckBox) settings.findViewById(R.id.cb_sound)).performClick();
		assertTrue(((CheckBox) settings.findViewById(R.id.cb_vibration)).isChecked());
		startAlert();
		waitUntil(() -> posted() != null);
		assertEquals("Grandpa Watch SOS alarm", title());
		assertEquals("Notification_Vibration", posted().getChannelId());

		((CheckBox) settings.findViewById(R.id.cb_alarm_alert)).performClick();
		Alert service = startAlert();
		((Handler) field(service, "pollHandler")).sendEmptyMessage(0);
		// Runs pending main-looper work before and after the pause, so a notification would be
		// visible by now if a poll had gone out.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500); // time for a reply, had a poll been sent
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, posted());
	}
}
