/*
 * Tests the change-password screen reached from Setting. A wrong old password is refused and the
 * right one changes the password; afterward only the new password logs in, and the old one gets
 * the plate error.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.Password;
import com.fw.gps.sostracker.activity.Setting;

import org.junit.Test;

public class PasswordTest extends AppTest {

	@Test
	public void wrongOldPasswordIsRefusedAndTheNewOneLogsIn() throws Exception {
		Setting setting = openSetting("211000000000003");
		tapRow(setting, R.string.change_password);
		Password password = open(waitForStart(setting));
		((EditText) password.findViewById(R.id.editText_OldPassword)).setText("000000");
		((EditText) password.findViewById(R.id.editText_NewPassword)).setText("654321");
		((EditText) password.findViewById(R.id.editText_ConfirmPassword)).setText("654321");
		password.findViewById(R.id.button_Confirm).performClick();
		// The first confirm uses an old password that does not match, so the change fails and the
		// fields stay filled for the retry.
		waitForToast(password, R.string.password_change_failed);

		((EditText) password.findViewById(R.id.editText_OldPassword)).setText(PASS);
		password.findViewById(R.id.button_Confirm).performClick();
		waitForToast(password, R.string.password_changed);

		// The old password is now refused. The drain below empties the queued start intents, so
		// the wait after the next login sees only that login's start.
		waitForToast(submitLogin(0, "211000000000003", PASS), R.string.plate_or_password_error);
		while (shadowOf(password).getNextStartedActivity() != null) continue; // Home's permission request
		// The second login uses the new password and must start Home.
		Intent next = waitForStart(submitLogin(0, "211000000000003", "654321"));
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
	}
}
