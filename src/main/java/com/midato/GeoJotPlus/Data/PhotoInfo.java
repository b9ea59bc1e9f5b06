package com.midato.GeoJotPlus.Data;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.media.ExifInterface;
import android.util.Log;
import android.util.Xml;

import com.midato.GeoJotPlus.Camera.CameraFragment;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One photo's data, kept in the JPEG itself. Position, altitude, direction, GPS date and
 * orientation are standard EXIF tags, so other apps see them too. The rest of the PointInfo and
 * the form with its entered values go into the EXIF UserComment as a small XML document (root
 * element PhotoInfo holding an AttributeListPickCollection), written in US-ASCII with every other
 * character escaped, since EXIF keeps only ASCII there. The cloud status is not in the file: it
 * lives in memory and is saved with the serialized PhotoList.
 */
public class PhotoInfo implements Serializable {
	private static final long serialVersionUID = -1860316728372064512L;
	private static final String TAG = "PhotoInfo";
	private static final String ROOT_TAG = "PhotoInfo";

	public enum CloudStatus {NONE, QUEUED, UPLOADING, UPLOADED, ERROR}

	private PointInfo pointInfo = new PointInfo();
	private AttributeList attrList;
	private int orientation = ExifInterface.ORIENTATION_NORMAL;
	private CloudStatus cloudStatus = CloudStatus.NONE;

	public PhotoInfo() {
	}

	/**
	 * Reads the data of fileName, relative to the photo dir (so "GroupBy/x.jpg" works). A file that
	 * can't be read gives an empty PhotoInfo.
	 */
	public PhotoInfo(String fileName) {
		try {
			readExif(new ExifInterface(new File(Utilities.GetPhotoDir(), fileName).getPath()));
		} catch (Exception e) {
			Log.e(TAG, "PhotoInfo - " + fileName + " Error = " + e);
		}
	}

	public PhotoInfo(byte[] jpeg) {
		try {
			readExif(new ExifInterface(new ByteArrayInputStream(jpeg)));
		} catch (Exception e) {
			Log.e(TAG, "PhotoInfo - raw photo Error = " + e);
		}
	}

	@Override
	public String toString() {
		return "PhotoInfo{" +
				"pointInfo=" + pointInfo +
				", attrList=" + attrList +
				", cloudStatus=" + cloudStatus +
				'}';
	}

	public CloudStatus getCloudStatus() {
		return cloudStatus == null ? CloudStatus.NONE : cloudStatus;
	}

	public void setCloudStatus(CloudStatus cloudStatus) {
		this.cloudStatus = cloudStatus;
	}

	public AttributeList getAttrList() {
		return attrList;
	}

	public void setAttrList(AttributeList attrList) {
		this.attrList = attrList;
	}

	public PointInfo getPointInfo() {
		return pointInfo;
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * Builds the photo just taken from Settings.NewPhotoData and the current form, and writes it
	 * with its data under a new name. In group mode it goes to the GroupBy folder, to get its form
	 * values later; otherwise it joins Settings.photoList. A photo that can't be written throws
	 * (unchecked), so the caller can tell the user.
	 */
	public static void savePhotoData(Activity activity) {
		PhotoInfo photoInfo = new PhotoInfo();
		photoInfo.pointInfo = new PointInfo(Settings.NewPhotoData.curLocation,
				Settings.NewPhotoData.azimuth_angle, Settings.NewPhotoData.pitch_angle,
				Settings.NewPhotoData.roll_angle,
				(Settings.NewPhotoData.lock == null) ? null : Settings.NewPhotoData.lock == CameraFragment.LOCK_ON,
				Settings.NewPhotoData.laser_dist, Settings.NewPhotoData.laser_azi,
				Settings.NewPhotoData.laser_height, Settings.NewPhotoData.zoom,
				Settings.NewPhotoData.horiz_fov, Settings.NewPhotoData.vert_fov,
				Settings.NewPhotoData.averagePoints, Settings.NewPhotoData.addressLines,
				Settings.NewPhotoData.addressStreet, Settings.NewPhotoData.addressCity,
				Settings.NewPhotoData.addressState, Settings.NewPhotoData.addressPost,
				Settings.NewPhotoData.addressCountry);
		if (Settings.curAttrList != null) {
			try {
				photoInfo.attrList = new AttributeList(Settings.curAttrList, false);
				photoInfo.attrList.setListName(Settings.curAttrList.getFileName());
			} catch (CloneNotSupportedException e) {
				Log.e(TAG, "savePhotoData - could not copy form " + e);
			}
		}

		File file = Utilities.getOutputMediaFile(Settings.groupPhotos ? "GroupBy" : getNamingValue(Settings.FilenameAttribute, photoInfo.attrList));
		// The built-in camera hands over the JPEG, an external camera app leaves it in the temp file
		File tempFile = Utilities.GetTempPhotoFile();
		try {
			InputStream in = (Settings.NewPhotoData.rawPhoto != null)
					? new ByteArrayInputStream(Settings.NewPhotoData.rawPhoto) : new FileInputStream(tempFile);
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (Settings.NewPhotoData.rawPhoto == null) tempFile.delete();
			photoInfo.writeExif(file);
		} catch (IOException e) {
			Log.e(TAG, "savePhotoData - " + file + " Error = " + e);
			throw new RuntimeException(e);
		}

		if (Settings.groupPhotos) {
			Settings.groupByPhotosList.add("GroupBy" + File.separator + file.getName());
		} else {
			Settings.photoList.setPhotoInfo(file, photoInfo);
			// As for group photos, a new photo is queued when auto send is on
			if (Settings.isCloudConnected() && Settings.CloudAutoSend) {
				Settings.photoList.setCloudStatus(file.getName(), CloudStatus.QUEUED);
			}
		}
	}

	/**
	 * The value a naming setting (Settings.FilenameAttribute for file names, CloudSubfolder for
	 * upload folders) stands for. It stays empty when the setting is empty or no attribute's unique
	 * id matches it. "Form Name" and "User Name" are matched ignoring case. Any other value must
	 * equal an attribute's unique id exactly.
	 */
	public static String getNamingValue(String setting, AttributeList attrList) {
		String UserName = "";
		if (!setting.isEmpty()) {
			if (setting.equalsIgnoreCase("Form Name") && (attrList != null)) {
				UserName = attrList.getFileName();
			} else if (setting.equalsIgnoreCase("User Name")) {
				UserName = Settings.licenseName;
			} else if (attrList != null) {
				for (Attribute attr : attrList.getAttributes()) {
					if (attr.getUniqueId().equals(setting)) {
						UserName = attr.getUserValue();
						break;
					}
				}
			}
		}
		return UserName;
	}

	/**
	 * Writes this photo's point and form data into the JPEG of fileKey, then renames it to
	 * newFileName unless that is empty. The file's entry in Settings.photoList is replaced, since
	 * its key (name and date) has changed. A JPEG that can't be written throws (unchecked), and the
	 * entry stays.
	 */
	public void addDataToPhoto(Context context, FileKey fileKey, String newFileName) {
		if (fileKey == null) return;
		File photoDir = Utilities.GetPhotoDir();
		File file = new File(photoDir, fileKey.getFileName());
		try {
			writeExif(file);
		} catch (IOException e) {
			Log.e(TAG, "addDataToPhoto - " + file + " Error = " + e);
			throw new RuntimeException(e);
		}

		if (newFileName != null && !newFileName.isEmpty() && !newFileName.equals(fileKey.getFileName())) {
			File newFile = new File(photoDir, newFileName);
			if (file.renameTo(newFile)) {
				file = newFile;
			} else {
				Log.e(TAG, "addDataToPhoto - could not rename " + file + " to " + newFileName);
			}
		}

		Settings.photoList.RemoveFile(fileKey);
		Settings.photoList.setPhotoInfo(file, this);
	}

	private void readExif(ExifInterface exif) {
		orientation = readOrientation(exif);

		Element data = null;
		String comment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
		if (comment != null && comment.contains("<" + ROOT_TAG)) {
			try {
				Document doc = AttributeList.parse(new ByteArrayInputStream(comment.getBytes("US-ASCII")));
				if (doc != null) {
					data = doc.getDocumentElement();
					AttributeList list = new AttributeList("");
					if (list.readFromDoc(doc)) attrList = list;
				}
			} catch (IOException e) {
				Log.e(TAG, "readExif Error = " + e);
			}
		}

		// The Location carries what PointInfo takes from one, so its constructor sets fix, date
		// and hasLocation as it does for a new photo.
		Location location = null;
		Double lat = toDegrees(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF), "S");
		Double lon = toDegrees(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF), "W");
		long time = exif.getGpsDateTime();
		if (lat != null && lon != null) {
			location = new Location(getString(data, "Provider"));
			location.setLatitude(lat);
			location.setLongitude(lon);
			if (exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
				location.setAltitude(exif.getAltitude(0));
			}
			if (time > 0) location.setTime(time);
			Float accuracy = getFloat(data, "Accuracy");
			if (accuracy != null) location.setAccuracy(accuracy);
			Float bearing = getFloat(data, "Bearing");
			if (bearing != null) location.setBearing(bearing);
			Float speed = getFloat(data, "Speed");
			if (speed != null) location.setSpeed(speed);
		}

		String dir = exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION);
		String lock = getString(data, "Lock");
		String averagePoints = getString(data, "AveragePoints");
		pointInfo = new PointInfo(location,
				(dir == null) ? null : (float) exif.getAttributeDouble(ExifInterface.TAG_GPS_IMG_DIRECTION, 0),
				getFloat(data, "Pitch"), getFloat(data, "Roll"), (lock == null) ? null : lock.equals("1"),
				getFloat(data, "LaserDist"), getFloat(data, "LaserAzi"), getFloat(data, "LaserHeight"),
				getFloat(data, "Zoom"), getFloat(data, "HorizFOV"), getFloat(data, "VertFOV"),
				(averagePoints == null) ? 0 : Integer.parseInt(averagePoints),
				getString(data, "AddressLines"), getString(data, "AddressStreet"), getString(data, "AddressCity"),
				getString(data, "AddressState"), getString(data, "AddressPost"), getString(data, "AddressCountry"));
		String fix = getString(data, "Fix");
		if (fix != null) pointInfo.setFix(Integer.valueOf(fix));
		if (location != null && time <= 0) pointInfo.setDate(null);
	}

	/**
	 * Writes the data into the JPEG's EXIF and reads the photo's orientation from it.
	 */
	private void writeExif(File file) throws IOException {
		ExifInterface exif = new ExifInterface(file.getPath());
		orientation = readOrientation(exif);

		PointInfo pt = pointInfo;
		if (pt.getLat() != null && pt.getLon() != null) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(pt.getLat()));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, pt.getLat() < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(pt.getLon()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, pt.getLon() < 0 ? "W" : "E");
		}
		if (pt.getAlt() != null) {
			exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(pt.getAlt()) * 1000) + "/1000");
			exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, pt.getAlt() < 0 ? "1" : "0");
		}
		if (pt.getDir() != null) {
			// Directions are held from true north, EXIF wants 0 to 360
			exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, Math.round((pt.getDir() % 360 + 360) % 360 * 100) + "/100");
			exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, "T");
		}
		GregorianCalendar date = pt.getDate();
		if (date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd", Locale.US);
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, dateFormat.format(date.getTime()));
			exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, timeFormat.format(date.getTime()));
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(out, "US-ASCII");
		serializer.startDocument(null, null);
		serializer.startTag(null, ROOT_TAG);
		AttributeList.putAttr(serializer, "Provider", pt.getProvider());
		AttributeList.putAttr(serializer, "Accuracy", pt.getAccuracy());
		AttributeList.putAttr(serializer, "Bearing", pt.getBearing());
		AttributeList.putAttr(serializer, "Speed", pt.getSpeed());
		AttributeList.putAttr(serializer, "Lock", pt.getGps_lock());
		AttributeList.putAttr(serializer, "Pitch", pt.getPitch());
		AttributeList.putAttr(serializer, "Roll", pt.getRoll());
		AttributeList.putAttr(serializer, "LaserDist", pt.getLaser_dist());
		AttributeList.putAttr(serializer, "LaserAzi", pt.getLaser_azi());
		AttributeList.putAttr(serializer, "LaserHeight", pt.getLaser_height());
		AttributeList.putAttr(serializer, "Zoom", pt.getZoom());
		AttributeList.putAttr(serializer, "HorizFOV", pt.getHoriz_fov());
		AttributeList.putAttr(serializer, "VertFOV", pt.getVert_fov());
		AttributeList.putAttr(serializer, "Fix", pt.getFix());
		AttributeList.putAttr(serializer, "AveragePoints", pt.getAveragePoints());
		AttributeList.putAttr(serializer, "AddressLines", pt.getAddressLines());
		AttributeList.putAttr(serializer, "AddressStreet", pt.getAddressStreet());
		AttributeList.putAttr(serializer, "AddressCity", pt.getAddressCity());
		AttributeList.putAttr(serializer, "AddressState", pt.getAddressState());
		AttributeList.putAttr(serializer, "AddressPost", pt.getAddressPost());
		AttributeList.putAttr(serializer, "AddressCountry", pt.getAddressCountry());
		if (attrList != null) attrList.writeXml(serializer, true);
		serializer.endTag(null, ROOT_TAG);
		serializer.endDocument();
		// The character code prefix EXIF asks of a UserComment, ExifInterface drops it on reading
		exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "ASCII\0\0\0" + out.toString("US-ASCII"));

		exif.saveAttributes();
	}

	// A JPEG without the tag (or with 0, undefined) shows as is
	private static int readOrientation(ExifInterface exif) {
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		return (orientation == ExifInterface.ORIENTATION_UNDEFINED) ? ExifInterface.ORIENTATION_NORMAL : orientation;
	}

	// Degrees, minutes and seconds to a ten-thousandth of a second (about 3 mm)
	private static String toRational(double degrees) {
		long tenThousandths = Math.round(Math.abs(degrees) * 3600 * 10000);
		return (tenThousandths / 36000000) + "/1," + (tenThousandths / 600000 % 60) + "/1,"
				+ (tenThousandths % 600000) + "/10000";
	}

	// ExifInterface gives lat/lon only as float, so the "d/1,m/1,s/10000" rationals are read here
	private static Double toDegrees(String rational, String ref, String negativeRef) {
		if (rational == null || ref == null) return null;
		try {
			String[] parts = rational.split(",");
			double degrees = 0;
			for (int i = 0; i < 3; i++) {
				String[] fraction = parts[i].split("/");
				degrees += Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]) / Math.pow(60, i);
			}
			return ref.equals(negativeRef) ? -degrees : degrees;
		} catch (Exception e) {
			Log.e(TAG, "toDegrees - " + rational + " Error = " + e);
		}
		return null;
	}

	private static String getString(Element data, String name) {
		return (data == null) ? null : AttributeList.getAttr(data, name);
	}

	private static Float getFloat(Element data, String name) {
		String val = getString(data, name);
		return (val == null) ? null : Float.valueOf(val);
	}
}
