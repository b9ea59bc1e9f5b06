package com.midato.GeoJotPlus.UserSettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.GeoJotPlus.Forms.FileAssociationActivity;
import com.midato.GeoJotPlus.Home.MainActivity;
import com.midato.GeoJotPlus.R;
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
	}

	@Test
	public void formatChangedOnItsScreenIsSavedAndShownInSummary() {
		SettingsCoordinateActivity screen = Robolectric.buildActivity(SettingsCoordinateActivity.class).setup().get();
		screen.findViewById(R.id.rUTM).performClick();

		Settings.LoadSettings();
		assertEquals(Settings.FormatCoordinate.UTM, Settings.coordinateFormat);

		SettingsGPSActivity gps = Robolectric.buildActivity(SettingsGPSActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = ((ListFragment) gps.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
		TextView detail = (TextView) rows.getAdapter().getView(4, null, rows).findViewById(R.id.detail);
		assertEquals(gps.getString(R.string.UTM), detail.getText().toString());
	}

	@Test
	public void sharedSettingsFileImportedIntoResetAppRestoresChangedValues() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onNavigationDrawerItemSelected(4, false);
		shadowOf(Looper.getMainLooper()).idle();
		Settings.distanceFormat = Settings.FormatDistance.METERS;
		Settings.FilenamePrefix = "Site";
		Settings.SaveSettings();

		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(Menu.FIRST); // Share
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);

		shadowOf(main).clickMenuItem(Menu.FIRST + 1); // Reset
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.FormatDistance.FEET, Settings.distanceFormat);

		Robolectric.buildActivity(FileAssociationActivity.class, new Intent(Intent.ACTION_VIEW, file)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Settings.LoadSettings();
		assertEquals(Settings.FormatDistance.METERS, Settings.distanceFormat);
		assertEquals("Site", Settings.FilenamePrefix);
	}
}
