/*
 * Drives the licence registration screen under Robolectric against a LicenceServer started on port
 * 18181. The tests check three things: a refused activation shows the server's refusal and leaves
 * the app unlicensed; blank or malformed fields each show their own message and leave the licence
 * name empty; and a reply that arrives after the screen is destroyed shows nothing there but
 * appears when the screen opens again. The licence fields, error list and loaded flag live in
 * Settings statics that outlive a test, so setUp and tearDown both clear them around each run.
 */
package com.midato.GeoJotPlus.UserSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import org.OpenUDID.OpenUDID_manager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import licenceserver.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsRegisterActivityTest {

	private ActivityController<SettingsRegisterActivity> screen;
	private SettingsRegisterActivity activity;

	@Before
	public void setUp() throws Exception {
		// Cleared before settings are loaded so that a licence left by an earlier test in the same
		// JVM cannot satisfy the checks.
		resetLicence();
		Settings.context = RuntimeEnvironment.getApplication();
		Settings.LoadSettings();
		OpenUDID_manager.sync(Settings.context);
		LicenceServer.start(18181);
		screen = Robolectric.buildActivity(SettingsRegisterActivity.class).setup();
		activity = screen.get();
	}

	@After
	public void tearDown() {
		LicenceServer.stop();
		resetLicence();
		// The auth errors and the loaded flag are static too, so they are cleared to keep a
		// refusal from one test out of the next.
		Settings.auth.clearErrors();
		Settings.settingsLoaded = false;
	}

	private static void resetLicence() {
		Settings.licenseStatus = Settings.LicenseStatus.NOT_LICENSED;
		Settings.licenseExpire = null;
		Settings.licenseName = Settings.licenseEmail = Settings.licenseSerialNumber = "";
	}

	/**
	 * Returns the message of the most recent alert dialog, or null if none has shown. After
	 * several calls in one test, that may be a dialog from an earlier call.
	 */
	private String activate(String name, String email, String serial) {
		((EditText) activity.findViewById(R.id.editName)).setText(name);
		((EditText) activity.findViewById(R.id.editEmail)).setText(email);
		((EditText) activity.findViewById(R.id.editSerialText)).setText(serial);
		activity.findViewById(R.id.registerButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void activateShowsTheServersRefusalAndStaysUnlicensed() throws Exception {
		activate("Ann Smith", "ann@example.com", "ABCD1234");
		// Polls at most 100 times, 50 ms apart (about 5 s), while the progress dialog is still the
		// latest. Each pass idles the main looper so the result the background reply posts can
		// replace it.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(shown, shown.contains("api-activate refused"));
		assertEquals("Not Licensed", Settings.licenseLevelString());
		assertFalse(Settings.isLicensed());
	}

	@Test
	public void fieldChecksShowTheirMessageAndSendNothing() {
		// A serial of one space counts as blank, so whitespace-only input fails the same check as
		// empty input.
		assertEquals(activity.getString(R.string.license_name_blank), activate("", "ann@example.com", "ABCD1234"));
		assertEquals(activity.getString(R.string.license_email_invalid), activate("Ann", "ann@", "ABCD1234"));
		assertEquals(activity.getString(R.string.license_serialnumber_blank), activate("Ann", "ann@example.com", " "));
		assertEquals("", Settings.licenseName);
	}

	@Test
	public void replyAfterTheScreenIsLeftShowsNothingThereAndItsRefusalShowsOnTheNextOpening() throws Exception {
		activate("Ann Smith", "ann@example.com", "ABCD1234");
		// The screen is torn down while the activation is still running. Each thread named
		// activateThread is then joined for up to 5 s, so its reply has arrived before the looper
		// is idled.
		screen.pause().stop().destroy();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("activateThread")) thread.join(5000);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The progress dialog is still the latest, which shows the late reply put no dialog on the
		// destroyed screen.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

		// A new screen shows the refusal as it opens, so the result must have been kept beyond the
		// destroyed activity.
		Robolectric.buildActivity(SettingsRegisterActivity.class).setup();
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(shown, shown.contains("api-activate refused"));
	}
}
