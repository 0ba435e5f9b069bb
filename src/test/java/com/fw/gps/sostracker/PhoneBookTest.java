/*
 * Tests both phone book flows opened from Setting. The first is a single text field sent as one
 * dhb setting. The second is a slot list, edited one entry at a time, where each entry holds a
 * name, a phone and an avatar file. Edits go back through returnResult to the screen that opened
 * the editor, and the test server's stored settings are then checked directly. The slot test also
 * covers the camera and crop path, an avatar that never loads, and a command that times out.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fw.gps.sostracker.activity.PhoneBook;
import com.fw.gps.sostracker.activity.PhoneBook2;
import com.fw.gps.sostracker.activity.PhoneBook2Edit;
import com.fw.gps.sostracker.activity.Setting;
import com.fw.gps.util.PhotoChooserDialog;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PhoneBookTest extends AppTest {

	/**
	 * Reads the text of one view in a list row, with row positions counted from 0.
	 */
	private static String text(PhoneBook2 book, int position, int id) {
		return ((TextView) row(book, position).findViewById(id)).getText().toString();
	}

	@Test
	public void phoneBookTextIsSentAsPhbAndReloaded() throws Exception {
		Setting setting = openSetting("214000000001106");
		tapRow(setting, R.string.phonebook);
		Intent started = waitForStart(setting);
		PhoneBook book = open(started);
		((EditText) book.findViewById(R.id.editText_dhb)).setText("Ann,123,Bob,456");
		book.findViewById(R.id.btn_submit).performClick();
		// Hands the editor's result to Setting, which sends the command and then shows the success
		// toast.
		returnResult(setting, started, book);
		waitForToast(setting, R.string.commandsendsuccess);
		assertEquals("Ann,123,Bob,456", setting(1106, "dhb"));
		// Reopens the phone book until Setting has reloaded and passes the new text as its dhb
		// extra. Each tap starts an intent, which getNextStartedActivity consumes.
		waitUntil(() -> {
			tapRow(setting, R.string.phonebook);
			return "Ann,123,Bob,456".equals(shadowOf(setting).getNextStartedActivity().getStringExtra("dhb"));
		});
	}

	@Test
	public void phoneBook2SlotWithACameraAvatarIsSentAsPhbxAndListed() throws Exception {
		Map<Integer, Map<String, Map<String, Object>>> devices = field(server, "devices");
		devices.get(1001).get("settings").put("PHBX4", "Kim,789,gone.png"); // an avatar the server lost
		Setting setting = openSetting("210430000000001");
		// a confirmed command reloads the settings; the phone book still gets each slot once
		choose(setting, R.string.scene_mode, RadioButton.class, 2);
		tapRow(setting, R.string.phonebook);
		Intent opened = waitForStart(setting);
		// A limit of -1 keeps trailing empty pieces, so empty slots still count toward the 16
		// pieces.
		assertEquals(16, opened.getStringExtra("dhb").split("-", -1).length);
		PhoneBook2 book = open(opened);
		assertEquals(15, ((ListView) book.findViewById(R.id.listView)).getAdapter().getCount());
		// Row labels number the slots from 1, so row 0 shows 1.
		assertEquals("1. Son", text(book, 0, R.id.textView_name));
		tapItem(book, 1);
		Intent editing = waitForStart(book);
		PhoneBook2Edit edit = open(editing);
		((EditText) edit.findViewById(R.id.editText_Name)).setText("Ann");
		((EditText) edit.findViewById(R.id.editText_Phone)).setText("123");

		// avatar: camera, then the crop screen writes the picture the screen reads
		shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		edit.findViewById(R.id.imageView_Avatar).performClick();
		((PhotoChooserDialog) ShadowDialog.getLatestDialog()).cameraButton.performClick();
		Intent camera = waitForStart(edit);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// An OK camera result makes the editor start the crop screen, whose output path is read
		// next.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = waitForStart(edit);
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 32 by 32 PNG is written to the crop screen's output path, so the editor has a real
		// picture to load.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);

		edit.findViewById(R.id.btn_submit).performClick();
		waitForToast(edit, R.string.commandsendsuccess);
		returnResult(book, editing, edit);
		waitUntil(() -> "2. Ann".equals(text(book, 1, R.id.textView_name)));
		assertEquals("123", text(book, 1, R.id.textView_phone));
		// The stored value is the name, the phone and an avatar file named from device 1001 and
		// slot 2.
		assertEquals("Ann,123,1001_2.png", setting(1001, "PHBX2"));
		// Setting keeps the slots it loaded, but the phone book opens again with the new one
		book.findViewById(R.id.button_back).performClick();
		tapRow(setting, R.string.phonebook);
		PhoneBook2 again = open(waitForStart(setting));
		waitUntil(() -> "2. Ann".equals(text(again, 1, R.id.textView_name)));

		// a saved avatar that has not loaded is not dropped by a submit
		tapItem(again, 3);
		PhoneBook2Edit kim = open(waitForStart(again));
		kim.findViewById(R.id.btn_submit).performClick();
		// The submit stops with the loading toast while the avatar has not loaded, and the stored
		// entry keeps its old file name.
		waitForToast(kim, R.string.loading);
		assertEquals("Kim,789,gone.png", setting(1001, "PHBX4"));

		// a watch that does not answer: the wait ends after three polls
		server.setCommandDelay(600000);
		tapItem(again, 2);
		PhoneBook2Edit silent = open(waitForStart(again));
		((EditText) silent.findViewById(R.id.editText_Name)).setText("Bob");
		((EditText) silent.findViewById(R.id.editText_Phone)).setText("456");
		silent.findViewById(R.id.btn_submit).performClick();
		// With replies delayed by 600000 ms, the polls run out first and the timeout toast
		// appears.
		waitForToast(silent, R.string.commandsendtimeout);
	}
}
