/*
 * Robolectric tests for the clock reminder flow. A settings or healthy screen starts Clock, a row
 * tap opens ClockEdit, and each editor's result is handed back up the chain before the stored
 * value is read back with setting(device, key). The edit helper saves the intent that started
 * ClockEdit, so the caller can later return the editor's result to Clock with that same intent.
 * Results always go back innermost first: ClockEdit to Clock, then Clock to whichever screen
 * opened it. The three tests cover the alarm list stored under "remind", a medicine slot with text
 * and a voice clip under "TAKEPILLS1", and another model's list under "drinkremind".
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.fw.gps.sostracker.activity.Clock;
import com.fw.gps.sostracker.activity.ClockEdit;
import com.fw.gps.sostracker.activity.Healthy;
import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.Setting;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ClockTest extends AppTest {

	/**
	 * Opens row n of the Clock list in ClockEdit, as the clock type at the index where Clock asks
	 * for one (-1 where it does not), sets the time there and returns the editor.
	 */
	private static ClockEdit edit(Clock clock, int n, int type, int hour, int minute, Intent[] started) throws Exception {
		tapItem(clock, n);
		// The chooser item is clicked only when type is not negative. The medicine test passes -1
		// because it clicks no chooser on that path.
		if (type >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
		// The started intent is stored in started[0] before the editor opens. The caller needs
		// that same intent when it hands ClockEdit's result back to Clock.
		ClockEdit edit = open(started[0] = waitForStart(clock));
		((TimePicker) edit.findViewById(R.id.tp)).setCurrentHour(hour);
		((TimePicker) edit.findViewById(R.id.tp)).setCurrentMinute(minute);
		return edit;
	}

	@Test
	public void alarmClockIsSentAsRemindAndShownAfterTheReload() throws Exception {
		Setting setting = openSetting("210430000000001");
		tapRow(setting, R.string.clock_remind);
		Intent started = waitForStart(setting), editing[] = new Intent[1];
		Clock clock = open(started);
		ClockEdit edit = edit(clock, 0, 2, 7, 30, editing); // custom: on week days
		// Chooser index 2 titles the editor with the customer string, which shows that the chosen
		// type reached ClockEdit.
		assertEquals(edit.getString(R.string.customer), ((TextView) edit.findViewById(R.id.tv_Title)).getText().toString());
		((CheckBox) edit.findViewById(R.id.cb_mon)).setChecked(true);
		edit.findViewById(R.id.btn_submit).performClick();
		// ClockEdit's result goes back to Clock before Clock's save is pressed, so the save that
		// follows carries the edited row.
		returnResult(clock, editing[0], edit);
		clock.findViewById(R.id.button_save).performClick();
		// The send is confirmed on the Setting screen, so Clock's result is returned to Setting
		// before the toast is awaited.
		returnResult(setting, started, clock);
		waitForToast(setting, R.string.commandsendsuccess);
		// The first entry carries the 07:30 edit with cb_mon checked. The other two entries were
		// not edited.
		String remind = "07:30-0-3-0100000,08:00-0-2,08:00-0-2";
		assertEquals(remind, setting(1001, "remind"));
		// Each time the condition is evaluated it taps the row again, because only a start after
		// the reload carries the new list in its "clock" extra.
		waitUntil(() -> {
			tapRow(setting, R.string.clock_remind);
			return remind.equals(shadowOf(setting).getNextStartedActivity().getStringExtra("clock"));
		});
	}

	@Test
	public void medicineSlotWithVoiceIsSentByClockEditAsTakePills() throws Exception {
		Home home = login(0, "970500000000002");
		clickText(home, R.string.healthy);
		Healthy healthy = open(waitForStart(home));
		clickText(healthy, R.string.medicine_remind);
		Intent started = waitForStart(healthy), editing[] = new Intent[1];
		Clock clock = open(started);
		// From Healthy the save button is hidden on Clock, so ClockEdit's own submit sends this
		// slot.
		assertEquals(View.GONE, clock.findViewById(R.id.button_save).getVisibility());
		ClockEdit edit = edit(clock, 0, -1, 8, 5, editing);
		// Choosing type 3 shows the week row, which the cb_mon check below needs.
		edit.findViewById(R.id.radio_Type3).performClick();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.ll_week).getVisibility());
		((CheckBox) edit.findViewById(R.id.cb_mon)).setChecked(true);
		((ToggleButton) edit.findViewById(R.id.tbtn_clock)).setChecked(true);
		// 220 needs the text and a voice clip
		edit.findViewById(R.id.btn_submit).performClick();
		waitForToast(edit, R.string.no_be_empty);
		((EditText) edit.findViewById(R.id.editText_alert)).setText("Pill");

		// a recording that wrote no file is refused by the server, and the screen says so
		View record = edit.findViewById(R.id.rb_record);
		// Both events share the same down time, and the up event is stamped 1300 ms later to match
		// the real sleep, so the hold spans that long in uptime.
		long t = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(1300);
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 5, 5, 0));
		waitForToast(edit, R.string.savefailed);

		// hold to record; the MediaRecorder shadow writes nothing, so the test puts the clip where it would be
		t = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The same array is compared later with the bytes served from the slot's URL.
		byte[] clip = "#!AMR\n clip".getBytes("UTF-8");
		// The file is written between ACTION_DOWN and ACTION_UP, under HealthyRecord in the files
		// dir, so it exists by the time the hold ends.
		Files.write(new File(edit.getFilesDir(), "HealthyRecord/SendVoice.amr").toPath(), clip);
		Thread.sleep(1300);
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 5, 5, 0));
		// The voice image shows once the recording is taken, and only then is submit pressed.
		waitUntil(() -> edit.findViewById(R.id.rl_voice_img).getVisibility() == View.VISIBLE);

		edit.findViewById(R.id.btn_submit).performClick();
		waitForToast(edit, R.string.commandsendsuccess);
		returnResult(clock, editing[0], edit);
		// The row shows the edited 08:05 once ClockEdit's result is back on Clock.
		assertEquals("08:05", ((TextView) row(clock, 0).findViewById(R.id.tv_time)).getText().toString());
		// The stored value has four comma-separated parts. The first three are compared together,
		// and the fourth is the URL of the uploaded clip.
		String[] slot = setting(1002, "TAKEPILLS1").split(",");
		assertEquals("08:05-1-3-0100000,1,Pill", slot[0] + "," + slot[1] + "," + slot[2]);
		try (InputStream in = new URL(slot[3]).openStream()) {
			assertArrayEquals(clip, in.readAllBytes());
		}
		// the slot opens again on the voice just sent
		tapItem(clock, 0);
		// The next ClockEdit start carries that same URL in its "path" extra.
		assertEquals(slot[3], waitForStart(clock).getStringExtra("path"));
		// Back is pressed, not save, and the result goes to Healthy with the intent that started
		// Clock.
		clock.findViewById(R.id.button_back).performClick();
		returnResult(healthy, started, clock);
		// not OK, so Healthy sends no DRINKREMIND and reloads: the slot opens with the new reminder
		waitUntil(() -> {
			clickText(healthy, R.string.medicine_remind);
			// The started intent's extra joins the fields with dashes, URL included, unlike the
			// comma-separated stored value.
			return shadowOf(healthy).getNextStartedActivity().getStringExtra("clock").startsWith("08:05-1-3-0100000-1-Pill-http");
		});
	}

	@Test
	public void otherModelsReturnTheListForDrinkRemind() throws Exception {
		Home home = login(0, "223000000001107");
		clickText(home, R.string.healthy);
		Healthy healthy = open(waitForStart(home));
		clickText(healthy, R.string.medicine_remind);
		Intent started = waitForStart(healthy), editing[] = new Intent[1];
		Clock clock = open(started);
		// Row 1 is edited with chooser item 1 at 21:15. On this model Clock has a save button that
		// sends the whole list.
		ClockEdit edit = edit(clock, 1, 1, 21, 15, editing);
		edit.findViewById(R.id.btn_submit).performClick();
		returnResult(clock, editing[0], edit);
		clock.findViewById(R.id.button_save).performClick();
		returnResult(healthy, started, clock);
		waitForToast(healthy, R.string.commandsendsuccess);
		// Only the second entry changes, matching row 1 of the list.
		assertEquals("08:00-0-2,21:15-0-2,08:00-0-2", setting(1107, "drinkremind"));
	}
}
