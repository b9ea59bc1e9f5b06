/*
 * Robolectric tests that drive the camera screen in MainActivity through capture, the accept
 * screen, the attribute form and value entry, checking what gets saved and which errors are shown.
 * Settings is static state shared across tests, so each test starts from freshly loaded settings
 * with a licence and default forms, and the changed fields are put back afterwards. cameraWithFix
 * starts the camera with one simulated GPS fix, and acceptedPhotoForm builds on it to reach the
 * form screen. Saves and dialogs don't finish within the click, so several tests poll with bounded
 * sleeps, idling the main looper where posted work must run.
 */
package com.midato.GeoJotPlus.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Data.PhotoList;
import com.midato.GeoJotPlus.Forms.AttributeEntryActivity;
import com.midato.GeoJotPlus.Forms.ValuesEnterActivity;
import com.midato.GeoJotPlus.Home.MainActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.TestData;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void licensedWithDefaultForm() throws Exception {
		// Settings is given the application context before loading, and is marked loaded so the
		// screens under test see it as ready.
		Settings.context = app;
		Settings.LoadSettings();
		Settings.settingsLoaded = true;
		TestData.licensed();
		Settings.photoList = new PhotoList();
		// Cleared so a test can tell whether a shot produced raw photo data, as the accuracy test
		// checks.
		Settings.NewPhotoData.rawPhoto = null;
		// Writes the default forms; the end-to-end test expects the saved photo to use the one
		// named Notes.
		AttributeList.writeDefaultLists(app);
		TestData.newCamera();
	}

	@After
	public void reset() {
		Settings.settingsLoaded = false;
		Settings.licenseStatus = Settings.LicenseStatus.NOT_LICENSED;
		Settings.licenseExpire = null;
		Settings.photoList = new PhotoList();
		Settings.requiredAccuracy = 0;
		Settings.CameraShowPreview = false;
		Settings.directionUnitsFormat = Settings.FormatDirectionUnits.TRUE_NORTH;
		Settings.groupPhotos = false;
	}

	/** MainActivity opens on drawer entry 0, the camera, which gets a GPS fix. */
	private MainActivity cameraWithFix(float accuracy) {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the activity starts so the fix simulated below is
		// delivered to its GPS listener.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.8567844);
		fix.setLongitude(151.2152967);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
		// Runs the queued location callbacks so the camera holds the fix when this returns.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** With the preview on, takes a photo, accepts it and opens its form screen. */
	private static AttributeEntryActivity acceptedPhotoForm(MainActivity main) {
		// With the preview on, the shutter click starts the accept screen rather than saving at
		// once, as the grouping test does.
		Settings.CameraShowPreview = true;
		main.findViewById(R.id.clickImageView).performClick();
		Intent accept = shadowOf(main).getNextStartedActivity();
		// Robolectric's camera hands over an empty picture
		Settings.NewPhotoData.rawPhoto = TestData.jpeg();
		// Built from the intent main actually started, so the accept screen receives the same
		// extras.
		CameraAcceptPhotoActivity acceptScreen = Robolectric.buildActivity(CameraAcceptPhotoActivity.class, accept).setup().get();
		acceptScreen.findViewById(R.id.buttonOk).performClick();
		// Hands the accept screen's result code back to main as if it had returned; main then
		// starts the form screen read on the next line.
		shadowOf(main).receiveResult(accept, shadowOf(acceptScreen).getResultCode(), null);
		return Robolectric.buildActivity(AttributeEntryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void captureThroughAcceptAndEntrySavesLocationAndValue() throws Exception {
		// Accuracy 4.5 is asserted later on the saved point, along with these coordinates.
		MainActivity main = cameraWithFix(4.5f);
		AttributeEntryActivity form = acceptedPhotoForm(main);
		ListView fields = (ListView) form.findViewById(android.R.id.list);
		// Clicking the first field row starts the value entry screen for it.
		fields.performItemClick(fields.getChildAt(0), 0, 0);
		Intent valueIntent = shadowOf(form).getNextStartedActivity();
		ValuesEnterActivity valueScreen = Robolectric.buildActivity(ValuesEnterActivity.class, valueIntent).setup().get();
		((EditText) valueScreen.findViewById(R.id.editText)).setText("Oak");
		shadowOf(valueScreen).clickMenuItem(Menu.FIRST);
		// Passes the entered value back to the form as the returned activity result.
		shadowOf(form).receiveResult(valueIntent, shadowOf(valueScreen).getResultCode(), shadowOf(valueScreen).getResultIntent());
		// Done on the form starts the save; the loop waits at most 50 × 100 ms = 5 s for the form
		// to finish.
		shadowOf(form).clickMenuItem(Menu.FIRST);
		for (int i = 0; i < 50 && !form.isFinishing(); i++) {
			Thread.sleep(100);
		}

		// Reads the saved photo back from its file by the first key in the photo list, so the
		// checks cover what was written, not what is in memory.
		PhotoInfo photo = new PhotoInfo(Settings.photoList.getFileKeyArray()[0].getFileName());
		assertEquals(-33.8567844, photo.getPointInfo().getLat(), 1e-6);
		assertEquals(151.2152967, photo.getPointInfo().getLon(), 1e-6);
		assertEquals(4.5f, photo.getPointInfo().getAccuracy(), 0f);
		assertEquals("Notes", photo.getAttrList().getFileName());
		assertEquals("Oak", photo.getAttrList().getAttributes().get(0).getUserValue());
	}

	@Test
	public void photoThatCannotBeWrittenAtDoneIsReportedBeforeTheFormCloses() throws Exception {
		AttributeEntryActivity form = acceptedPhotoForm(cameraWithFix(4.5f));
		// A file stands where the photo folder goes, so the photo can't be written
		File dir = Utilities.GetPhotoDir();
		File[] inside = dir.listFiles();
		for (File file : inside == null ? new File[0] : inside) file.delete();
		dir.delete();
		assertTrue(dir.createNewFile());

		shadowOf(form).clickMenuItem(Menu.FIRST);
		// Waits up to 5 s while the progress dialog is still the latest one, idling the main
		// looper so the error dialog posted after the failed save appears.
		for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.error_save_photo), shadowOf(told).getMessage());
		// The form must stay open until the error is acknowledged; only the neutral button closes
		// it, and no photo is recorded.
		assertFalse(form.isFinishing());
		told.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
		assertEquals(0, Settings.photoList.getPhotoCount());
	}

	@Test
	public void compassHeadingIsShownAsTrueOrMagnetic() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Sensors are added before the activity is built so it finds both when it registers for
		// readings.
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		MainActivity main = cameraWithFix(4.5f);
		// Held upright, the camera facing magnetic east: the field points north (the phone's -x) and down
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.81f, 0}).build());
		SensorEvent east = SensorEventBuilder.newBuilder(magnetometer, new float[]{-25f, -45f, 0}).build();
		shadowOf(sensors).sendSensorEventToListeners(east);
		TextView direction = (TextView) main.findViewById(R.id.directionTextView);
		float declination = new GeomagneticField(-33.8567844f, 151.2152967f, 0, System.currentTimeMillis()).getDeclination();
		assertEquals(Settings.formatDirection(90 + declination, (Location) null), direction.getText().toString());

		Settings.directionUnitsFormat = Settings.FormatDirectionUnits.MAGNETIC_NORTH;
		// After the pause the same reading is sent again, so only the units setting differs: 90
		// with no declination and a mag suffix.
		Thread.sleep(310);
		shadowOf(sensors).sendSensorEventToListeners(east);
		assertEquals(Settings.formatDirection(90f, (Location) null) + " mag", direction.getText().toString());
	}

	@Test
	public void requiredFieldBlocksDone() {
		AttributeList trees = new AttributeList("Trees");
		// A one-field form whose field is required and has no value, so Done must warn and keep
		// the form open.
		trees.getAttributes().add(new Attribute("Species", "Memo01", 0, 1, "", "", true, false, false, true));
		trees.saveList(app);
		// Makes Trees the current form that the entry screen opens on.
		Settings.setPhotoList(app, "Trees", false);
		AttributeEntryActivity form = Robolectric.buildActivity(AttributeEntryActivity.class).setup().get();

		shadowOf(form).clickMenuItem(Menu.FIRST);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.NotAllRequiredEntered), shadowOf(dialog).getMessage());
		assertFalse(form.isFinishing());
	}

	@Test
	public void shotBelowRequiredAccuracyIsRefused() {
		MainActivity main = cameraWithFix(50f);
		// Set after the fix arrives, so the check happens at the shutter click against a fix of
		// accuracy 50.
		Settings.requiredAccuracy = 2;

		main.findViewById(R.id.clickImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.required_accuracy_warning, Settings.getRequiredAccuracy(2)), shadowOf(dialog).getMessage());
		// A refused shot starts no screen and leaves no raw photo data.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(Settings.NewPhotoData.rawPhoto);
	}

	/**
	 * 0.5 N 35.9 E (Kenya) lies in UTM zone 36, 2.9 degrees east of its central meridian 33 E:
	 * easting about 500 km + 322.8 km = 822.8 km, northing about 55.3 km, band N (0 to 8 N).
	 * Zone 36 is MGRS set 6 (36 mod 6 = 0): columns S to Z, so the eighth 100 km column is Z,
	 * and rows start at F, so the first 100 km row is F: square 36N ZF.
	 */
	@Test
	public void mgrsAndUtmAreShownEastInZoneOfSetSix() {
		// The coordinate format is saved here and restored in finally so later tests see the value
		// they started with.
		Settings.FormatCoordinate format = Settings.coordinateFormat;
		Settings.showMGRS = true;
		Settings.coordinateFormat = Settings.FormatCoordinate.UTM;
		try {
			MainActivity main = cameraWithFix(4.5f);
			// A second fix replaces the one from cameraWithFix; it has no accuracy set.
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(0.5);
			fix.setLongitude(35.9);
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();

			// The digits 22823 are the easting within square ZF (822 823 m less the 800 km column
			// start) and 55336 is the northing in metres.
			assertEquals("36NZF2282355336", ((TextView) main.findViewById(R.id.MGRSTextView)).getText().toString());
			// In UTM mode the longitude view shows the 7-digit zero-padded northing followed by
			// the zone and band.
			assertEquals("0055336  36N", ((TextView) main.findViewById(R.id.lonTextView)).getText().toString());
		} finally {
			Settings.showMGRS = false;
			Settings.coordinateFormat = format;
		}
	}

	@Test
	public void groupPhotoThatCannotBeWrittenIsReported() throws Exception {
		Settings.groupPhotos = true;
		// Grouping on with an empty set, so the shot is saved straight into the group folder.
		Settings.groupByPhotosList = new HashSet<>();
		// A file stands where the group's folder goes, so the photo can't be written
		Utilities.GetPhotoDir().mkdirs();
		// A plain file named GroupBy takes the place of the group folder.
		assertTrue(new File(Utilities.GetPhotoDir(), "GroupBy").createNewFile());
		MainActivity main = cameraWithFix(4.5f);

		// Preview is off after reset, so the click saves directly and shows a dialog; the loop
		// waits up to 100 × 50 ms = 5 s for it to close.
		main.findViewById(R.id.clickImageView).performClick();
		Dialog saving = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 100 && saving.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(app.getString(R.string.error_save_photo), ShadowToast.getTextOfLatestToast());
		// A failed write must leave the group set empty.
		assertTrue(Settings.groupByPhotosList.isEmpty());
	}

	@Test
	public void laserReadingReachesCameraOnlyFromTheApp() throws Exception {
		MainActivity main = cameraWithFix(4.5f);
		TextView laser = (TextView) main.findViewById(R.id.laserDistTextView);
		// Another installed app sends a made-up reading under the app's action name
		PackageInfo other = new PackageInfo();
		other.packageName = "org.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// The action name is built from the app's own package name plus a suffix, and the
		// broadcast is sent from the other package's context.
		Intent fake = new Intent(app.getPackageName() + ".BT.MSG_RCVD")
				.putExtra(app.getString(R.string.LaserMsg), "HV").putExtra(app.getString(R.string.Distance), 99f);
		app.createPackageContext(other.packageName, 0).sendBroadcast(fake);
		shadowOf(Looper.getMainLooper()).idle();
		// The laser view stays empty, so the reading from the other package was not shown.
		assertEquals("", laser.getText().toString());

		// A sentence parsed inside the app does reach the camera; the 12.30 distance and 45.0
		// angle are what it shows.
		Utilities.ParseNmea("$PLTIT,HV,12.30M,M,45.0,D,10.0,D,12.49M,M*64");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.formatLaser(12.3f, 45f, (Location) null), laser.getText().toString());
	}
}
