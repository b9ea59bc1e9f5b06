/*
 * Exercises several settings screens under Robolectric against the live Settings statics. A
 * coordinate format picked on one screen must be saved and shown on another, and a shared settings
 * file must restore changed values after a reset. FTP and HTTP passwords must be masked in their
 * row and dialog, a reused greyed camera row must come back active, and a Google Drive disconnect
 * must clear the account. setUp loads settings from the test application; tearDown clears the
 * loaded flag, camera display options and licence fields, since these statics would otherwise
 * carry into the next test.
 */
package com.midato.GeoJotPlus.UserSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.GeoJotPlus.Forms.FileAssociationActivity;
import com.midato.GeoJotPlus.Home.MainActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.TestData;
import com.midato.GeoJotPlus.Tools.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@Before
	public void setUp() {
		Settings.context = RuntimeEnvironment.getApplication();
		Settings.LoadSettings();
	}

	@After
	public void tearDown() {
		Settings.settingsLoaded = false;
		Settings.cameraDisplayOptions = null;
		Settings.licenseStatus = Settings.LicenseStatus.NOT_LICENSED;
		Settings.licenseExpire = null;
	}

	/**
	 * The looper is idled first so the list fragment placed in android.R.id.content is attached
	 * before its ListView is read. The row numbers the tests use are positions in this adapter.
	 */
	private static ListView rows(ActionBarActivity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
	}

	@Test
	public void formatChangedOnItsScreenIsSavedAndShownInSummary() {
		SettingsCoordinateActivity screen = Robolectric.buildActivity(SettingsCoordinateActivity.class).setup().get();
		screen.findViewById(R.id.rUTM).performClick();

		// Reloading from storage proves the click saved UTM rather than only setting it in memory.
		Settings.LoadSettings();
		assertEquals(Settings.FormatCoordinate.UTM, Settings.coordinateFormat);

		SettingsGPSActivity gps = Robolectric.buildActivity(SettingsGPSActivity.class).setup().get();
		ListView rows = rows(gps);
		// Row 4 of the GPS screen carries the coordinate format in its detail text.
		TextView detail = (TextView) rows.getAdapter().getView(4, null, rows).findViewById(R.id.detail);
		assertEquals(gps.getString(R.string.UTM), detail.getText().toString());
	}

	@Test
	public void sharedSettingsFileImportedIntoResetAppRestoresChangedValues() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drawer item 4 opens the screen whose options menu the test drives below: Menu.FIRST
		// shares and Menu.FIRST + 1 resets.
		main.onNavigationDrawerItemSelected(4, false);
		shadowOf(Looper.getMainLooper()).idle();
		Settings.distanceFormat = Settings.FormatDistance.METERS;
		Settings.FilenamePrefix = "Site";
		Settings.SaveSettings();

		// Cleared so the next started activity is the share chooser, not something started while
		// MainActivity was set up. The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and
		// that intent carries the settings file as EXTRA_STREAM.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(Menu.FIRST); // Share
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);

		shadowOf(main).clickMenuItem(Menu.FIRST + 1); // Reset
		shadowOf(Looper.getMainLooper()).idle();
		// Confirms the reset dialog. FEET afterwards shows that METERS was discarded.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.FormatDistance.FEET, Settings.distanceFormat);

		// Opening the shared file as an ACTION_VIEW asks for confirmation, and accepting it
		// imports the values.
		Robolectric.buildActivity(FileAssociationActivity.class, new Intent(Intent.ACTION_VIEW, file)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Reloading shows the import was written to storage: METERS and the "Site" prefix are
		// back.
		Settings.LoadSettings();
		assertEquals(Settings.FormatDistance.METERS, Settings.distanceFormat);
		assertEquals("Site", Settings.FilenamePrefix);
	}

	/** Row 2 shows a mask; dialog 2, as showDialog(2) prepares it, keeps the password and hides what is typed. */
	private static void assertPasswordHidden(ActionBarActivity screen, Dialog dialog) {
		ListView rows = rows(screen);
		assertEquals("********", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.detail)).getText().toString());
		EditText field = (EditText) dialog.findViewById(R.id.renameText);
		assertEquals("s3cret", field.getText().toString());
		// TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_VARIATION_PASSWORD (128) gives 129, a text
		// field that hides typed characters.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
	}

	@Test
	public void ftpAndHttpPasswordsAreMaskedInTheirRowAndDialog() {
		// Both passwords are set before either screen is built, so each screen's row and dialog
		// read "s3cret".
		Settings.ftp_password = Settings.http_password = "s3cret";
		// Android's showDialog(id, args) calls these two; Robolectric's calls only onCreateDialog(int).
		SettingsProviderFtpActivity ftp = Robolectric.buildActivity(SettingsProviderFtpActivity.class).setup().get();
		Dialog dialog = ftp.onCreateDialog(2, null);
		ftp.onPrepareDialog(2, dialog, null);
		assertPasswordHidden(ftp, dialog);

		SettingsProviderHttpActivity http = Robolectric.buildActivity(SettingsProviderHttpActivity.class).setup().get();
		dialog = http.onCreateDialog(2, null);
		http.onPrepareDialog(2, dialog, null);
		assertPasswordHidden(http, dialog);
	}

	@Test
	public void rowReusingAGreyedCameraRowIsActiveAndUngreyed() {
		// With the external camera app on, row 0 comes out greyed. Row 8 is built once fresh to
		// get its normal title colour, then built again on the greyed view to check that reuse
		// restores the enabled state and colour.
		Settings.CameraUseExtApp = true;
		ListView rows = rows(Robolectric.buildActivity(SettingsCameraActivity.class).setup().get());
		View greyed = rows.getAdapter().getView(0, null, rows);
		TextView fresh = (TextView) rows.getAdapter().getView(8, null, rows).findViewById(R.id.title);

		View reused = rows.getAdapter().getView(8, greyed, rows);
		assertTrue(reused.findViewById(R.id.check_box).isEnabled());
		assertEquals(fresh.getCurrentTextColor(), ((TextView) reused.findViewById(R.id.title)).getCurrentTextColor());
	}

	@Test
	public void disconnectFromGoogleDriveUnbindsTheCredential() throws Exception {
		// A Google account matching the saved account name is added to the shadow AccountManager.
		// Saving and then reloading builds the Drive provider from stored settings, which must
		// report it as logged in.
		TestData.licensed();
		shadowOf(AccountManager.get(Settings.context)).addAccount(new Account("ann@example.com", "com.google"));
		Settings.GoogleDriveAccount = "ann@example.com";
		Settings.SaveSettings();
		Settings.LoadSettings();
		assertTrue(Settings.googleDriveProvider.getLoggedIn());

		ListView rows = rows(Robolectric.buildActivity(SettingsProviderGoogleDriveActivity.class).setup().get());
		// Clicks row 1, the Disconnect row, at position 1 with id 1.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1); // Disconnect
		// The account is cleared only some time after the click returns, so the test polls for up
		// to about 5 s, idling the looper each time.
		for (int i = 0; i < 100 && Settings.GoogleDriveAccount != null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(Settings.GoogleDriveAccount);
		assertFalse(Settings.googleDriveProvider.getLoggedIn());
	}
}
