/*
 * Checks that a photo saved the way the camera saves it reads back with its position, heading,
 * lock flag, fix time, form name and form value. Before each test, the shared static Settings get
 * an empty photo list and group set, and a one-field "Trees" form is saved and made current. The
 * pending NewPhotoData location and raw JPEG are also set. The first two tests then call
 * savePhotoData and read the result through PhotoList or a new PhotoInfo. The third test writes a
 * photo file directly and checks that a key held across rescans still finds the file's one entry.
 */
package com.midato.GeoJotPlus.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;

import com.midato.GeoJotPlus.TestData;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PhotoInfoTest {
	/**
	 * A newline, a non-ASCII letter and XML-special characters in one value, so reading it back
	 * proves all of them survive storage unchanged.
	 */
	private static final String VALUE = "Oak\nsecond \u00e9 <&>";

	@Before
	public void takePhoto() {
		Settings.context = RuntimeEnvironment.getApplication();
		// Settings fields are static, so each one these tests depend on is set here explicitly
		// rather than left from an earlier test.
		Settings.photoList = new PhotoList();
		Settings.groupByPhotosList = new HashSet<>(0);
		Settings.FilenamePrefix = "";
		Settings.FilenameAttribute = "";
		AttributeList form = new AttributeList("Trees");
		form.getAttributes().add(new Attribute("Species", "Memo01", 0, 1, "", "", false, false, false, true));
		// The form is saved before setPhotoList is given its name, and the user value is set
		// afterwards on Settings.curAttrList, the form that the save reads.
		form.saveList(Settings.context);
		Settings.setPhotoList(Settings.context, "Trees", false);
		Settings.curAttrList.getAttributes().get(0).setUserValue(VALUE);

		Location location = new Location("gps");
		location.setLatitude(-33.8567844);
		location.setLongitude(151.2152967);
		location.setAltitude(58.5);
		location.setAccuracy(4.5f);
		location.setTime(1500000000000L);
		Settings.NewPhotoData.curLocation = location;
		Settings.NewPhotoData.azimuth_angle = 271.5f;
		// A lock of 1 is what assertReadsBack later expects getGps_lock to report as true.
		Settings.NewPhotoData.lock = 1;
		Settings.NewPhotoData.localTime = new GregorianCalendar();
		Settings.NewPhotoData.rawPhoto = TestData.jpeg();
	}

	@Test
	public void savedPhotoReadsBackPositionAndValues() {
		// Ungrouped, the saved photo is expected straight in photoList, so its first key names the
		// saved file.
		Settings.groupPhotos = false;
		PhotoInfo.savePhotoData(Robolectric.buildActivity(Activity.class).get());

		FileKey fileKey = Settings.photoList.getFileKeyArray()[0];
		assertReadsBack(new PhotoInfo(fileKey.getFileName()));
	}

	@Test
	public void groupPhotoMovesToPhotoDirWithItsForm() throws Exception {
		// With grouping on, the photo count stays 0 and the saved name goes into groupByPhotosList
		// instead.
		Settings.groupPhotos = true;
		PhotoInfo.savePhotoData(Robolectric.buildActivity(Activity.class).get());
		assertEquals(0, Settings.photoList.getPhotoCount());
		String groupName = Settings.groupByPhotosList.iterator().next();

		// As AttributeEntryActivity saves a group
		FileKey groupKey = new FileKey(groupName);
		PhotoInfo info = Settings.photoList.getPhotoInfoDontAdd(groupKey);
		// A copy of the current form, renamed "Trees", is attached before addDataToPhoto; the
		// asserts require the data to land under Moved.jpg and the group file to leave the photo
		// directory.
		info.setAttrList(new AttributeList(Settings.curAttrList, false));
		info.getAttrList().setListName("Trees");
		info.addDataToPhoto(Settings.context, groupKey, "Moved.jpg");

		assertFalse(new File(Utilities.GetPhotoDir(), groupName).exists());
		assertEquals("Moved.jpg", Settings.photoList.getFileKeyArray()[0].getFileName());
		assertReadsBack(new PhotoInfo("Moved.jpg"));
	}

	@Test
	public void infoLoadedThroughKeyHeldFromBeforeRescanFillsTheFilesOneEntry() throws Exception {
		// A photo from an earlier run: the start's rescan maps it without loading its info
		File photo = new File(Utilities.GetPhotoDir(), "Earlier.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), TestData.jpeg());
		// The first rescan maps the file at one modification time and the key is taken from it;
		// the second rescan sees a newer time.
		photo.setLastModified(1000000L);
		Settings.photoList.rescan(false);
		FileKey held = Settings.photoList.getFileKeyArray()[0];

		photo.setLastModified(2000000L);
		Settings.photoList.rescan(false);
		// getPhotoInfo through the key from before the second rescan must fill the single entry
		// that a fresh key by name also reaches, not add a second one.
		PhotoInfo info = Settings.photoList.getPhotoInfo(held);

		assertEquals(1, Settings.photoList.getPhotoCount());
		assertSame(info, Settings.photoList.getPhotoInfo(new FileKey("Earlier.jpg")));
	}

	/**
	 * Coordinates allow 1e-7, altitude 1e-3 and the float heading 0.01 for rounding in storage;
	 * accuracy and fix time must match exactly.
	 */
	private static void assertReadsBack(PhotoInfo photo) {
		PointInfo point = photo.getPointInfo();
		assertTrue(point.getHasLocation());
		assertEquals(-33.8567844, point.getLat(), 1e-7);
		assertEquals(151.2152967, point.getLon(), 1e-7);
		assertEquals(58.5, point.getAlt(), 1e-3);
		assertEquals(271.5f, point.getDir(), 0.01f);
		assertEquals(4.5f, point.getAccuracy(), 0f);
		assertTrue(point.getGps_lock());
		assertEquals(1500000000000L, point.getDate().getTimeInMillis());
		assertEquals("Trees", photo.getAttrList().getListName());
		assertEquals(VALUE, photo.getAttrList().getAttributes().get(0).getUserValue());
	}
}
