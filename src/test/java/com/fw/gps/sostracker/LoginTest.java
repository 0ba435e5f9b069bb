/*
 * Robolectric tests of the login and reset-password screens. A user login lands on Main with the
 * account's five devices, and a plate login lands on Home with that one device. A wrong password
 * stays on Login, and reset password reports success or failure. Login results are checked in
 * AppConfig and Application.
 */
package com.fw.gps.sostracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.sostracker.activity.Home;
import com.fw.gps.sostracker.activity.Login;
import com.fw.gps.sostracker.activity.Main;
import com.fw.gps.sostracker.activity.ResetPassword;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

	@Test
	public void userLoginReachesMainWithTheAccountsDevices() throws Exception {
		Main main = login(1, USER);
		// The test server holds five devices for this account, and the first, 1001, becomes the
		// selected one.
		assertEquals(5, Application.getDeviceList().length());
		AppConfig config = AppConfig.getInstance(main);
		assertEquals(0, config.getLoginType());
		assertEquals(1001, config.getSelectedDevice());
		assertTrue(config.getKey2018().length() > 0);
	}

	@Test
	public void plateLoginReachesHomeWithThatDevice() throws Exception {
		Home home = login(0, "201000000000004");
		AppConfig config = AppConfig.getInstance(home);
		assertEquals(1004, config.getSelectedDevice());
		assertEquals(201, config.getSelectedDeviceModel());
		// A plate login leaves user id 0 and takes the device's id and model from the plate's
		// record.
		assertEquals(0, config.getUserId());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStays() throws Exception {
		final Login login = submitLogin(1, USER, "wrong");
		waitForToast(login, R.string.username_or_password_error);
		// Null means no activity was started after the error.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void resetPasswordAnswersSuccessOrFailure() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.textView_reset_password).performClick();
		final ResetPassword reset = open(shadowOf(login).getNextStartedActivity());
		((Spinner) reset.findViewById(R.id.spinner_Type)).setSelection(1);
		final TextView result = (TextView) reset.findViewById(R.id.textView_Result);
		((EditText) reset.findViewById(R.id.editText_UserName)).setText(USER);
		((EditText) reset.findViewById(R.id.editText_CellPhone)).setText("+6590000001");
		reset.findViewById(R.id.button_Confirm).performClick();
		waitUntil(() -> result.getText().length() > 0);
		assertEquals(reset.getString(R.string.reset_password_successed), result.getText().toString());

		// Clearing the result makes the next wait see only the second answer; otherwise it would
		// pass at once on the first text.
		result.setText("");
		((EditText) reset.findViewById(R.id.editText_UserName)).setText("nobody");
		reset.findViewById(R.id.button_Confirm).performClick();
		waitUntil(() -> result.getText().length() > 0);
		assertEquals(reset.getString(R.string.reset_password_failed), result.getText().toString());
	}
}
