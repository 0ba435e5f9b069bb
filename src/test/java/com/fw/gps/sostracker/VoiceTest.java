/*
 * Goes through the voice chat flow: Home opens Conversation, and the voice intercom item opens
 * VoiceComm. Its list first holds the watch's clip and picture. Recording is driven with raw touch
 * events on RecordButton and covers three cases. An empty recording is refused by the server, a
 * slide away shows the cancel text, and a held recording is uploaded and listed. Playback is
 * checked through ShadowMediaPlayer's data source, and tapping the picture opens ImageShow with
 * the item's URL.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.ImageShow;
import com.fw.gps.sostracker.activity.VoiceComm;
import com.fw.gps.util.RecordButton;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

public class VoiceTest extends AppTest {

	@SuppressWarnings("unchecked")
	private static String item(ListView list, int position, String key) {
		// String.valueOf turns a missing key into the text "null" rather than throwing.
		return String.valueOf(((Map<String, Object>) list.getAdapter().getItem(position)).get(key));
	}

	@Test
	public void voiceChatSendsListsPlaysAndShowsPictures() throws Exception {
		Home home = login(0, "970500000000002");
		clickText(home, R.string.conversation);
		com.fw.gps.sostracker.activity.Conversation call = open(waitForStart(home));
		// CALL_PHONE is granted before the intercom item is tapped.
		shadowOf(call.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		clickText(call, R.string.voice_intercom);
		VoiceComm voice = open(waitForStart(call));
		ListView list = voice.findViewById(R.id.listView);
		waitUntil(() -> list.getCount() == 2); // the watch's voice clip and picture
		// The watch's clip is listed with its length in seconds and a " mark.
		assertEquals("3\"", item(list, 0, "length"));

		// a recording that wrote no file is sent empty: the server refuses it and nothing is listed
		RecordButton record = voice.findViewById(R.id.rb_record);
		// Clears the dialog record so that the latest dialog can only be the upload's progress
		// dialog.
		ShadowDialog.reset();
		record.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Waits 1.3 s so the press counts as held for over a second.
		Thread.sleep(1300);
		record.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The upload is over once its ProgressDialog has been shown and closed again.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, list.getCount());

		// slid up, the clip is marked cancelled; back near the start, the dialog shows recording again
		record.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
		record.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 30, 0));
		record.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 95, 0));
		// Reads the button's own dialog; its text must be the slide_cancel string once the finger
		// is back at y 95.
		Dialog recording = field(record, "recordDialog");
		assertEquals(voice.getString(R.string.slide_cancel),
				((TextView) recording.findViewById(R.id.record_dialog_txt)).getText().toString());
		record.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 95, 0));

		// hold the button over a second; the recorder's file is written here, as the shadow writes none
		record.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		byte[] clip = "#!AMR\n<recorded>".getBytes("US-ASCII");
		// The file is written where VoiceComm reads the recording, under HealthyRecord in the
		// files directory.
		Files.write(new File(voice.getFilesDir(), "HealthyRecord/SendVoice.amr").toPath(), clip);
		Thread.sleep(1300);
		record.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitUntil(() -> list.getCount() == 3);
		// A 1.3 s hold is listed as 1".
		assertEquals("1\"", item(list, 2, "length"));
		// The listed path is a URL on the server; its bytes must equal the clip that was written.
		try (InputStream in = new URL(item(list, 2, "path")).openStream()) {
			assertArrayEquals(clip, in.readAllBytes()); // what the server keeps
		}

		// A duration of 3000 ms for any source lets the shadow player prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
		tapItem(voice, 0);
		MediaPlayer player = field(voice, "mediaPlayer");
		waitUntil(() -> player.isPlaying());
		// The local copy is named after the last segment of the clip's URL; the regex drops
		// everything up to the last slash.
		File played = new File(voice.getFilesDir(), "HealthyRecord/" + item(list, 0, "path").replaceAll(".*/", ""));
		assertEquals(DataSource.toDataSource(played.getAbsolutePath()), shadowOf(player).getDataSource());
		assertTrue(played.length() > 6); // the clip the watch sent, fetched from the server

		tapItem(voice, 1);
		ImageShow picture = open(waitForStart(voice));
		assertEquals(item(list, 1, "path"), picture.getIntent().getStringExtra("url"));
		// Tapping the image closes ImageShow.
		picture.findViewById(R.id.iv).performClick();
		assertTrue(picture.isFinishing());
	}
}
