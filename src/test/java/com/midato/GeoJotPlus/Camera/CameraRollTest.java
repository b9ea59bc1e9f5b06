/*
 * Robolectric tests that drive the camera roll in MainActivity and the detail, accept and form
 * screens it leads to, over two photos saved in openRoll through PhotoInfo.savePhotoData. Settings
 * is static and shared, so openRoll fills it with a one-field "Trees" form and a fresh photo list,
 * and reset restores the fields the tests change. Activities are built one at a time through
 * start, which records each controller. Results are passed back by hand with receiveResult, and
 * the main looper is idled after each step so that posted work runs.
 */
package com.midato.GeoJotPlus.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Data.PhotoList;
import com.midato.GeoJotPlus.Forms.AttributeEntryActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CameraRollTest {
	/**
	 * Kept newest first because start inserts at index 0, so reset tears down the most recently
	 * opened activity first.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();
	private MainActivity main;
	private ActivityController<?> mainController;
	private ListView roll;

	/** Two photos saved by the app (newest first in the roll), then the roll opened from the drawer. */
	@Before
	public void openRoll() throws Exception {
		TestData.newCamera();
		Settings.context = RuntimeEnvironment.getApplication();
		Settings.LoadSettings();
		Settings.settingsLoaded = true;
		TestData.licensed();
		Settings.photoList = new PhotoList();
		Settings.groupPhotos = false;
		Settings.groupByPhotosList = new HashSet<>(0);
		Settings.FilenamePrefix = "";
		Settings.FilenameAttribute = "";
		AttributeList form = new AttributeList("Trees");
		form.getAttributes().add(new Attribute("Species", "Memo01", 0, 1, "", "", false, false, false, true));
		form.saveList(Settings.context);
		Settings.setPhotoList(Settings.context, "Trees", false);
		// The photos are at -33.85 and -33.86 and 100 s apart (1500000000000 and 1500000100000
		// ms). Elm is therefore newer and sits in row 0, and Oak in row 1, the row the tests open.
		savePhoto("Oak", -33.85, 1500000000000L);
		savePhoto("Elm", -33.86, 1500000100000L);

		main = start(MainActivity.class, null);
		// Only MainActivity has been started so far, so its controller is at index 0.
		mainController = started.get(0);
		idle();
		drawer(MainActivity.CAMERA_ROLL_FRAGMENT);
		roll = ((CameraRollFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
		// Laid out so that getChildAt returns the list's row views.
		layout(roll);
	}

	/** Receivers registered with the (static) LocalBroadcastManager must not outlive a test. */
	@After
	public void reset() {
		// Each activity is paused, stopped and destroyed, in order.
		for (ActivityController<?> controller : started) controller.pause().stop().destroy();
		Settings.settingsLoaded = false;
		Settings.licenseStatus = Settings.LicenseStatus.NOT_LICENSED;
		Settings.licenseExpire = null;
		Settings.photoList = new PhotoList();
		Settings.photoType = 0;
		Settings.CameraShowPreview = false;
		Settings.NewPhotoData.curFile = null;
		Settings.NewPhotoData.photoInfo = null;
	}

	@Test
	public void rollListsTwoSavedPhotosAndDeletesOne() {
		assertEquals(2, roll.getAdapter().getCount());
		assertTrue(main.getSupportActionBar().getTitle().toString().endsWith("(2)"));
		// The oldest photo's file name is read before deleting, so the file on disk can be checked
		// afterwards.
		String oldest = ((TextView) roll.getChildAt(1).findViewById(R.id.title)).getText().toString();
		assertEquals("Species : Oak", ((TextView) roll.getChildAt(1).findViewById(R.id.detail1)).getText().toString());

		roll.showContextMenuForChild(roll.getChildAt(1));
		idle();
		// Item 0 of the context menu opens a confirmation, and its positive button performs the
		// delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Delete
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(1, roll.getAdapter().getCount());
		// The photo is checked as gone from disk, not only from the list; the title count drops
		// from (2) to (1).
		assertFalse(new File(Utilities.GetPhotoDir(), oldest).exists());
		assertTrue(main.getSupportActionBar().getTitle().toString().endsWith("(1)"));
	}

	@Test
	public void editedValueInAttributesTabIsWrittenIntoPhoto() throws Exception {
		enterFirstValue(openDetail(1), "Pine");
		// Reads the photo back from its file, so "Pine" must have been written there, not only
		// held in memory.
		PhotoInfo photo = new PhotoInfo(Settings.NewPhotoData.curFile.getFileName());
		assertEquals("Pine", photo.getAttrList().getAttributes().get(0).getUserValue());
	}

	@Test
	public void editedValueThatCannotBeWrittenIsReportedAndDropped() throws Exception {
		PictureDetailActivity detail = openDetail(1);
		// The photo file went away (say, removed over USB) while its detail was open
		assertTrue(new File(Utilities.GetPhotoDir(), Settings.NewPhotoData.curFile.getFileName()).delete());
		enterFirstValue(detail, "Pine");

		assertEquals(detail.getString(R.string.error_save_photo), ShadowToast.getTextOfLatestToast());
		// The in-memory value is still Oak: an edit that cannot be written is not applied.
		assertEquals("Oak", Settings.NewPhotoData.photoInfo.getAttrList().getAttributes().get(0).getUserValue());
	}

	@Test
	public void fieldOfFormEditedAfterPhotoOpensWithItsOwnDefinition() {
		// After the photos were taken the form got a new first field and a description for Species
		AttributeList form = new AttributeList("Trees");
		form.getAttributes().add(new Attribute("Height", "Memo02", 0, 1, "", "Tree height", false, false, false, true));
		form.getAttributes().add(new Attribute("Species", "Memo01", 1, 1, "", "Latin name", false, false, false, true));
		form.saveList(Settings.context);

		// Species is still the first field of the photo, and its value screen gets the description
		// "Latin name" from the edited form.
		Intent edit = tapFirstField(openDetail(1));
		assertEquals("Species", edit.getBundleExtra("valuesBundle").getString("attrName"));
		assertEquals("Latin name", edit.getBundleExtra("valuesBundle").getString("description"));
	}

	@Test
	public void pointMovedOnMapIsSavedIntoPhoto() throws Exception {
		PictureDetailActivity detail = openDetail(1);
		Fragment pictureMap = detail.getSupportFragmentManager().getFragments().get(0);
		// A one-element array, because the callback can only write through an effectively final
		// variable.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) pictureMap.getChildFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(googleMap -> map[0] = googleMap);
		idle();
		// A long click moves the point to -33.9, 151.3, and the dialog's positive button confirms
		// the move.
		map[0].getOnMapLongClickListener().onMapLongClick(new LatLng(-33.9, 151.3));
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// A device refuses (BadTokenException) a "saving" dialog whose window has no activity token
		assertNotNull(waitDismissed(ShadowDialog.getLatestDialog()).getWindow().getAttributes().token);
		// The latitude is read back from the photo file within 1e-6.
		assertEquals(-33.9, new PhotoInfo(Settings.NewPhotoData.curFile.getFileName()).getPointInfo().getLat(), 1e-6);
	}

	@Test
	public void takePhotoAtLocationHandsPointToCamera() {
		// Opens Oak's detail and picks its PhotoLocation menu entry.
		takePhotoFromDetail(R.id.PhotoLocation);

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraFragment);
		// The camera shows Oak's latitude -33.85, formatted by Settings.formatLat, rather than a
		// GPS fix.
		assertEquals(Settings.formatLat(-33.85), ((TextView) main.findViewById(R.id.latTextView)).getText().toString());
	}

	@Test
	public void cameraOpenedAgainAfterPhotoAtLocationSavesGpsFix() throws Exception {
		LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled so that the fix simulated below is delivered.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		takePhotoFromDetail(R.id.PhotoLocation);
		shoot();
		drawer(MainActivity.CAMERA_ROLL_FRAGMENT);
		// Leaving for the roll and coming back reopens the camera, which the test expects to use
		// the GPS fix rather than Oak's point.
		drawer(MainActivity.CAMERA_FRAGMENT);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-35.5);
		fix.setLongitude(149.1);
		shadowOf(locationManager).simulateLocation(fix);
		idle();
		shoot();

		// The first key is expected to be the photo just shot; a latitude of -35.5 shows that the
		// fix, not Oak's -33.85, was saved.
		PhotoInfo photo = new PhotoInfo(Settings.photoList.getFileKeyArray()[0].getFileName());
		assertEquals(-35.5, photo.getPointInfo().getLat(), 1e-6);
	}

	@Test
	public void photoWithValuesThroughPreviewReachesFormWithThem() {
		takePhotoFromDetail(R.id.PhotoValues);
		// Preview is switched on only after the camera is open, so this shutter press leads to the
		// accept screen.
		Settings.CameraShowPreview = true;
		main.findViewById(R.id.clickImageView).performClick();
		Intent accept = shadowOf(main).getNextStartedActivity();
		CameraAcceptPhotoActivity acceptScreen = start(CameraAcceptPhotoActivity.class, accept);
		acceptScreen.findViewById(R.id.buttonOk).performClick();
		// The result comes before the camera screen resumes, as on a device
		mainController.pause();
		// Only the result code is passed back, with no data.
		shadowOf(main).receiveResult(accept, shadowOf(acceptScreen).getResultCode(), null);
		mainController.resume();

		start(AttributeEntryActivity.class, shadowOf(main).getNextStartedActivity());
		// Oak, the value of the photo the camera was opened from, is expected to arrive in the new
		// form.
		assertEquals("Oak", Settings.curAttrList.getAttributes().get(0).getUserValue());
	}

	/** Opens the oldest photo's detail and picks a "take a photo" entry of its menu, which opens the camera. */
	private void takePhotoFromDetail(int menuItem) {
		// Row 1 is Oak; its detail is started for a result.
		roll.performItemClick(roll.getChildAt(1), 1, 1);
		ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		PictureDetailActivity detail = start(PictureDetailActivity.class, forResult.intent);
		idle();
		shadowOf(detail).clickMenuItem(menuItem);
		// The detail's result is handed back to main, which then opens the camera.
		shadowOf(main).receiveResult(forResult.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
	}

	/** The shutter with preview off, then Done on the form; returns when the photo is saved. */
	private void shoot() throws InterruptedException {
		main.findViewById(R.id.clickImageView).performClick();
		// The photo bytes are set after the shutter click and before the form saves.
		Settings.NewPhotoData.rawPhoto = TestData.jpeg();
		Intent entry = shadowOf(main).getNextStartedActivity();
		AttributeEntryActivity form = start(AttributeEntryActivity.class, entry);
		shadowOf(form).clickMenuItem(Menu.FIRST);
		// Waits up to 50 × 100 ms, about 5 s, for the form to finish saving.
		for (int i = 0; i < 50 && !form.isFinishing(); i++) Thread.sleep(100);
		// RESULT_OK is handed back to main so the camera continues.
		shadowOf(main).receiveResult(entry, Activity.RESULT_OK, null);
		idle();
	}

	private void drawer(int item) {
		ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// item is both the drawer row index and the position, for example
		// MainActivity.CAMERA_ROLL_FRAGMENT.
		drawer.performItemClick(drawer.getChildAt(item), item, 0);
		idle();
	}

	/** Opens the attributes tab and taps its first row; returns the intent of the value screen. */
	private Intent tapFirstField(PictureDetailActivity detail) {
		detail.findViewById(R.id.attributes_button).performClick();
		// The attributes list is the first fragment on the framework FragmentManager, not the
		// support one.
		ListView list = ((ListFragment) detail.getFragmentManager().getFragments().get(0)).getListView();
		layout(list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		return shadowOf(detail).getNextStartedActivity();
	}

	/** Enters a value for the first field; returns when the worker thread has written the photo. */
	private void enterFirstValue(PictureDetailActivity detail, String value) throws InterruptedException {
		Intent edit = tapFirstField(detail);
		// The value screen's reply is built by hand, carrying the new value for field position 0.
		shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("attrPosition", 0).putExtra("userValue", value));
		waitDismissed(ShadowDialog.getLatestDialog());
	}

	/** A worker thread writes the photo while the "saving" dialog shows. */
	private static Dialog waitDismissed(Dialog saving) throws InterruptedException {
		// Polls up to 100 × 50 ms, about 5 s, while the worker thread writes and the dialog shows.
		for (int i = 0; i < 100 && saving.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		// One more idle runs any work posted as the dialog closed.
		idle();
		return saving;
	}

	private PictureDetailActivity openDetail(int row) {
		// The row number is used as both position and id.
		roll.performItemClick(roll.getChildAt(row), row, row);
		PictureDetailActivity detail = start(PictureDetailActivity.class, shadowOf(main).getNextStartedActivity());
		idle();
		return detail;
	}

	private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		started.add(0, controller);
		// setup takes the activity through create, start and resume before it is returned.
		return controller.setup().get();
	}

	private static void savePhoto(String value, double lat, long time) {
		Settings.curAttrList.getAttributes().get(0).setUserValue(value);
		Location location = new Location("gps");
		location.setLatitude(lat);
		// Fixed longitude 151.2152967, which the locale test expects back in the geo URI.
		location.setLongitude(151.2152967);
		location.setTime(time);
		Settings.NewPhotoData.curLocation = location;
		Settings.NewPhotoData.azimuth_angle = 271.5f;
		Settings.NewPhotoData.localTime = new GregorianCalendar();
		// localTime is taken from the same milliseconds as the fix time.
		Settings.NewPhotoData.localTime.setTimeInMillis(time);
		Settings.NewPhotoData.rawPhoto = TestData.jpeg();
		// A bare built Activity is the context used for the save.
		PhotoInfo.savePhotoData(Robolectric.buildActivity(Activity.class).get());
	}

	private static void layout(ListView list) {
		// Exact 480 × 800 specs give the list a fixed size, so its rows can be created.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static void idle() {
		// Runs everything queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void externalMapGetsDotDecimalsInCommaLocale() {
		Locale locale = Locale.getDefault();
		Settings.hasGooglePlayServices = true;
		try {
			// The German locale uses comma decimals, so this checks that the URI is still built
			// with dots.
			Locale.setDefault(Locale.GERMANY);
			roll.showContextMenuForChild(roll.getChildAt(1));
			idle();
			// Item 2 of the context menu is Navigate.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Navigate
			Intent map = shadowOf(main).getNextStartedActivity();
			// Oak's point, with seven decimals for each number and dots as separators, followed by
			// a label in parentheses.
			assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=-33.8500000, 151.2152967 ("));
		} finally {
			// The locale and the Play services flag are restored even if an assertion fails, so
			// later tests are not affected.
			Locale.setDefault(locale);
			Settings.hasGooglePlayServices = false;
		}
	}
}
