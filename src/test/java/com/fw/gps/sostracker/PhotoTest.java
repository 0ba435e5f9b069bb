/*
 * Tests the photo screens. A remote PIC command is sent from Photo, with a waiting dialog shown
 * until the watch answers, and Pic then lists the photos. Pic's paging, selection and deletion are
 * checked down to an empty strip. Pic keeps its photos in a JSONArray field, which the tests read
 * directly, and it loads only when its window gains focus.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.Photo;
import com.fw.gps.sostracker.activity.Pic;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PhotoTest extends AppTest {

	private static JSONArray photos(Pic pic) throws Exception {
		// Null until Pic's load has finished.
		return field(pic, "photos");
	}

	@Test
	public void remotePhotoCommandBringsThePictures() throws Exception {
		Home home = login(0, "210430000000001");
		clickText(home, R.string.photo);
		Photo photo = open(waitForStart(home));
		tapItem(photo, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) field(photo, "spinner")).setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a newly shown dialog other than the command dialog, which is the progress
		// dialog with the waiting message.
		waitUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(photo.getString(R.string.commandsendwaitresponse),
				shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		android.app.Dialog waiting = ShadowDialog.getLatestDialog();
		waitForToast(photo, R.string.commandsendsuccess); // the watch's answer, well before the 50 s timer
		// The watch's answer closes the waiting dialog.
		assertFalse(waiting.isShowing());
		tapItem(photo, 1); // Pictures, once the watch has answered
		Pic pic = open(waitForStart(photo));
		pic.onWindowFocusChanged(true); // Pic loads when its window gets focus
		waitUntil(() -> field(pic, "photos") != null);
		assertEquals(2, photos(pic).length()); // PIC 2: the watch took two
	}

	@Test
	public void picturesPageSelectAndDelete() throws Exception {
		// Sends the PIC command to device 1004 straight through the API before login, so the
		// photos exist when Pic loads.
		call("SendCommandByAPP", "SN", "", "DeviceID", 1004, "CommandType", "PIC", "Model", 0, "Paramter", "2");
		// the watch answers with two more photos, five in all
		waitUntil(() -> call("GetCommandList", "DeviceID", 1004, "TimeZones", "").contains("\"isResponse\":1"));
		Home home = login(0, "201000000000004");
		clickText(home, R.string.picture);
		Pic pic = open(waitForStart(home));
		pic.onWindowFocusChanged(true);
		ViewFlipper flipper = pic.findViewById(R.id.viewFlipper);
		// Five photos at three a page round up to two pages.
		waitUntil(() -> flipper.getChildCount() == 2); // three thumbnails a page
		pic.findViewById(R.id.button_next).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		pic.findViewById(R.id.button_pre).performClick();
		assertEquals(0, flipper.getDisplayedChild());

		((ImageView[]) field(pic, "thumbnails"))[1].performClick();
		// The id is kept to check afterwards that the deleted photo is gone.
		String second = photos(pic).getJSONObject(1).getString("id");
		assertEquals(photos(pic).getJSONObject(1).getString("createTime"),
				((TextView) pic.findViewById(R.id.textView_Time)).getText().toString());
		pic.findViewById(R.id.button_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(pic, R.string.deleteSuccess);
		waitUntil(() -> photos(pic).length() == 4);
		// An indexOf of -1 means no element in the JSON text carries that id.
		assertEquals(-1, photos(pic).toString().indexOf("\"id\":\"" + second + "\""));

		// deleting the last photo empties the strip
		for (int left = 3; left >= 0; left--) {
			// A copy the lambda can capture, since the loop variable changes on each pass.
			int remaining = left;
			pic.findViewById(R.id.button_del).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitUntil(() -> photos(pic).length() == remaining);
		}
		// With no photos left, the flipper holds no pages.
		assertEquals(0, flipper.getChildCount());
	}
}
