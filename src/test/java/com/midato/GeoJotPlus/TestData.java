package com.midato.GeoJotPlus;

import android.graphics.Bitmap;

import com.midato.GeoJotPlus.Camera.CameraFragment;
import com.midato.GeoJotPlus.Tools.Settings;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;

/** What several tests set up alike. */
public final class TestData {

	private TestData() {
	}

	/** Tests begin behind the licence check: the top licence, in memory only, for a year. */
	public static void licensed() {
		Settings.licenseStatus = Settings.LicenseStatus.ENTERPRISE;
		Settings.licenseExpire = Calendar.getInstance();
		Settings.licenseExpire.add(Calendar.YEAR, 1);
	}

	/** A small JPEG, as a camera hands it over. */
	public static byte[] jpeg() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return jpeg.toByteArray();
	}

	/** The camera keeps the location and sensor managers, the last fix and the lock in statics; each test has a new application. */
	public static void newCamera() throws Exception {
		for (String name : new String[]{"locationManager", "mSensorManager", "mLocation", "lockState"}) {
			Field field = CameraFragment.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == int.class ? (Object) 0 : null);
		}
	}
}
