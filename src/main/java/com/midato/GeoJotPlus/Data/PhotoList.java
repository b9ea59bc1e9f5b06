/*
 * Keeps a catalogue of the JPG photos in the photo directory as a sorted map from FileKey to
 * PhotoInfo, in the map's key order. rescan brings the map in line with the files on disk. When a
 * file name reappears under a different key, its info is carried over. Lookups try an exact key
 * first and then fall back to a case-insensitive file-name match, because a key held by a caller
 * may predate a rescan. Cloud upload status is read and changed per photo, and each change is
 * broadcast as an intent. Mutations set the dirty flag, and only setDirty clears it, so callers
 * can tell the list changed since they last cleared it.
 */
package com.midato.GeoJotPlus.Data;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class PhotoList implements Serializable {
	private static final long serialVersionUID = -2490722757666885669L;
	private static final String TAG = "PhotoList";

	/**
	 * Accepts names ending in .jpg in any letter case. Upper-casing with Locale.US keeps the test
	 * independent of the device locale, so "a.jpg" and "B.JPG" pass while "c.jpeg" does not.
	 */
	public static class ImageFilenameFilter implements FilenameFilter {
		public boolean accept(File dir, String filename) {
			return filename.toUpperCase(Locale.US).endsWith(".JPG");
		}
	}

	/**
	 * Sorted by FileKey ordering. Values may be null for files added by rescan(false), which is
	 * why readers check PhotoInfo for null.
	 */
	private SortedMap<FileKey, PhotoInfo> photoList = new TreeMap<FileKey, PhotoInfo>();
	/**
	 * Set true by the constructors, rescan, setPhotoInfo, RemoveFile and real status changes; only
	 * setDirty can clear it.
	 */
	private boolean mIsDirty;

	public synchronized boolean isDirty() {
		return mIsDirty;
	}

	public synchronized void setDirty(boolean isDirty) {
		this.mIsDirty = isDirty;
	}

	public PhotoList() {
		mIsDirty = true;
	}

	/**
	 * Builds a new map, but it holds the same PhotoInfo objects as oldList, so a change to an
	 * entry's info shows in both lists.
	 */
	public PhotoList(PhotoList oldList) {
		photoList.putAll(oldList.photoList);

		mIsDirty = true;
	}

	@Override
	public String toString() {
		return "PhotoList{" +
				"photoList.count = " + photoList.size() +
				", mIsDirty=" + mIsDirty +
				'}';
	}

	/**
	 * Lists JPGs in the photo directory and reconciles the map. A null or empty listing replaces
	 * the map with an empty one. Otherwise, saved keys not equal to any disk key are removed,
	 * after their info is copied to a disk key with the same file name. Then every disk key is put
	 * back with its existing info, with a new PhotoInfo when loadInfo is true and none exists, or
	 * with null. Exceptions are only logged, and the list is marked dirty in every case.
	 */
	public void rescan(boolean loadInfo) {
		try {
			File mediaStorageDir = Utilities.GetPhotoDir();

			File[] fileList = mediaStorageDir.listFiles(new ImageFilenameFilter());
			if (fileList == null || fileList.length == 0) {
				synchronized (this) {
					photoList = new TreeMap<FileKey, PhotoInfo>();
					setDirty(true);
					return;
				}
			}

			AbstractList<FileKey> diskFileKeys = new ArrayList<>(fileList.length);
			for (File element : fileList) {
				diskFileKeys.add(new FileKey(element));
			}

			// Works on a snapshot array rather than the live key set, because the loop changes the
			// map. An empty map yields a one-element array holding null, hence the null skip.
			FileKey[] savedFileKeys = getFileKeyArray();
			for (FileKey savedFileKey : savedFileKeys) {
				if (savedFileKey == null) {
					continue;
				}

				// found becomes true only on an equal key. The name-match branch leaves it false,
				// so the saved key is still removed after its info has moved. E.g. saved key K1
				// and disk key K2 both for IMG_1.JPG: K2 gets K1's info, then K1 is dropped.
				boolean found = false;
				for (FileKey diskFileKey : diskFileKeys) {
					if (diskFileKey.equals(savedFileKey)) {
						found = true;
						break;
					} else {
						if (!diskFileKey.getFileName().equals(savedFileKey.getFileName())) {
							continue;
						}

						// Same file name but a different key: carry the info over to the new key
						PhotoInfo photoInfo = photoList.get(savedFileKey);
						synchronized (this) {
							photoList.put(diskFileKey, photoInfo);
						}
						break;
					}
				}

				if (!found) {
					synchronized (this) {
						photoList.remove(savedFileKey);
					}
				}
			}

			// Existing entries, including ones just carried over, keep their info. With loadInfo
			// false, a key absent from the map is stored with a null value.
			for (FileKey diskFileKey : diskFileKeys) {
				PhotoInfo photoInfo = photoList.get(diskFileKey);
				if (loadInfo) {
					if (photoInfo == null) {
						photoInfo = new PhotoInfo(diskFileKey.getFileName());
					}
				}

				synchronized (this) {
					photoList.put(diskFileKey, photoInfo);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "rescan - Error = " + e);
		}

		setDirty(true);
	}

	@Nullable
	private synchronized FileKey getFileKeyFromName(FileKey inFileKey) {
		// Returns inFileKey itself if it is a key in the map. Otherwise it returns the first key
		// in map order whose file name matches ignoring case, or null if none does.
		FileKey newFileKey = null;

		if (inFileKey == null || photoList == null) return newFileKey;

		if (photoList.containsKey(inFileKey)) {
			newFileKey = inFileKey;
		} else {
			Iterator<FileKey> photoFileList = getIterator();
			while (photoFileList.hasNext()) {
				FileKey fileKey = photoFileList.next();
				String curFileKey = fileKey.getFileName();
				if (curFileKey.equalsIgnoreCase(inFileKey.getFileName())) {
					newFileKey = fileKey;

					break;
				}
			}
		}

		return newFileKey;
	}

	public int getPhotoCount() {
		return photoList.size();
	}

	/**
	 * Counts entries whose status is QUEUED; null infos are skipped.
	 */
	public synchronized int getQueuedPhotoCount() {
		Iterator<FileKey> photoFileList = getIterator();

		int count = 0;
		while (photoFileList.hasNext()) {
			FileKey fileKey = photoFileList.next();
			PhotoInfo photoInfo = photoList.get(fileKey);

			if (photoInfo != null) {
				if (photoInfo.getCloudStatus() == PhotoInfo.CloudStatus.QUEUED) {
					++count;
				}
			}
		}

		return count;
	}

	/**
	 * Counts each non-null info whose status is anything but UPLOADED, so QUEUED, ERROR and any
	 * other status all count.
	 */
	public synchronized int getUnsentPhotoCount() {
		Iterator<FileKey> photoFileList = getIterator();

		int count = 0;
		while (photoFileList.hasNext()) {
			FileKey fileKey = photoFileList.next();
			PhotoInfo photoInfo = photoList.get(fileKey);

			if (photoInfo != null) {
				if (photoInfo.getCloudStatus() != PhotoInfo.CloudStatus.UPLOADED) {
					++count;
				}
			}
		}

		return count;
	}

	/**
	 * One-based position in key order of the first key whose file name matches ignoring case.
	 * Returns 0 when nothing matches or the input is null. E.g. with keys a.jpg, b.jpg, c.jpg, a
	 * key named B.JPG gives 2.
	 */
	public synchronized int getPhotoNum(FileKey inFileKey) {
		if (inFileKey == null || photoList == null) return 0;

		Iterator<FileKey> photoFileList = getIterator();

		int count = 0;
		while (photoFileList.hasNext()) {
			++count;
			FileKey fileKey = photoFileList.next();
			String curFileKey = fileKey.getFileName();
			if (curFileKey.equalsIgnoreCase(inFileKey.getFileName())) {
				return count;
			}
		}
		return 0;
	}

	public synchronized void setPhotoInfo(FileKey fileKey, PhotoInfo photoInfo) {
		photoList.put(fileKey, photoInfo);
		setDirty(true);
	}

	public synchronized void setPhotoInfo(File file, PhotoInfo photoInfo) {
		photoList.put(new FileKey(file), photoInfo);
		setDirty(true);
	}

	/**
	 * True when the key matches exactly or by file name ignoring case.
	 */
	boolean hasPhotoInfo(FileKey fileKey) {
		FileKey newFileKey = getFileKeyFromName(fileKey);
		return newFileKey != null;
	}

	//Use when file might have been rescanned, thus reference could be wrong
	@Nullable
	public PhotoInfo getPhotoInfoDontAdd(FileKey fileKey) {
		// Looks up by exact key, then by case-insensitive name. If both miss, it returns a fresh
		// PhotoInfo for the file name without storing it, so a null fileKey is what yields null.
		PhotoInfo photoInfo = null;

		if (fileKey != null) {
			if (photoList != null) {
				photoInfo = photoList.get(fileKey);

				if (photoInfo == null) {
					FileKey newFileKey = getFileKeyFromName(fileKey);
					if (newFileKey != null) {
						photoInfo = photoList.get(newFileKey);
					}

					if (photoInfo == null) {
						photoInfo = new PhotoInfo(fileKey.getFileName());
					}
				}
			}
		}

		return photoInfo;
	}

	//Use when file might have been rescanned, thus reference could be wrong
	@Nullable
	public PhotoInfo getPhotoInfo(FileKey fileKey) {
		// Uses the same lookup as getPhotoInfoDontAdd, but a freshly created PhotoInfo is stored
		// so later calls get the same object. It goes under the name-matched key when one exists
		// (its value may have been null), else under fileKey. This insertion leaves the dirty flag
		// unchanged.
		PhotoInfo photoInfo = null;

		if (fileKey != null) {
			if (photoList != null) {
				photoInfo = photoList.get(fileKey);

				if (photoInfo == null) {
					FileKey newFileKey = getFileKeyFromName(fileKey);
					if (newFileKey != null) {
						photoInfo = photoList.get(newFileKey);
					}

					if (photoInfo == null) {
						photoInfo = new PhotoInfo(fileKey.getFileName());
						if (photoInfo != null) {
							synchronized (this) {
								photoList.put(newFileKey != null ? newFileKey : fileKey, photoInfo);
							}
						}
					}
				}
			}
		}

		return photoInfo;
	}

	public Iterator<FileKey> getIterator() {
		// Iterates the live key set. The counting and navigation methods call this while holding
		// the lock.
		return photoList.keySet().iterator();
	}

	@Nullable
	public synchronized FileKey[] getFileKeyArray() {
		// toArray fills this one-slot array when the map holds at most one key, so an empty map
		// returns {null} rather than an empty array. That is why callers skip null entries.
		FileKey[] fileKeyArray = new FileKey[]{null};
		return photoList != null ? photoList.keySet().toArray(fileKeyArray) : null;
	}

	/**
	 * Returns the key after the first case-insensitive name match in key order. Returns null when
	 * the match is last or absent. curFile must be non-null.
	 */
	@Nullable
	public synchronized FileKey getNextPhoto(FileKey curFile) {
		Iterator<FileKey> photoInfoIter = getIterator();
		FileKey nextFile = null;

		while (photoInfoIter.hasNext()) {
			FileKey fileKey = photoInfoIter.next();
			String curFileKey = fileKey.getFileName();
			if (curFileKey.equalsIgnoreCase(curFile.getFileName())) {
				if (photoInfoIter.hasNext()) {
					nextFile = photoInfoIter.next();
				}
				break;
			}
		}
		return nextFile;
	}

	/**
	 * Returns the key just before the first name match, or null when the match is first. If no key
	 * matches, the loop runs to the end and the last key is returned.
	 */
	public synchronized FileKey getPrevPhoto(FileKey curFile) {
		Iterator<FileKey> photoInfoIter = getIterator();
		FileKey prevFile = null;

		while (photoInfoIter.hasNext()) {
			FileKey fileKey = photoInfoIter.next();

			String curFileKey = fileKey.getFileName();
			if (curFileKey.equalsIgnoreCase(curFile.getFileName())) {
				break;
			}
			prevFile = fileKey;
		}
		return prevFile;
	}

	/**
	 * Picks the photo to show after curPhoto is deleted, using the shared Settings.photoList
	 * rather than an instance. It takes the previous photo when curPhoto is past the first
	 * position, else the next one when at least two photos exist. E.g. deleting the first of three
	 * gives the second; deleting the only photo gives null.
	 */
	@Nullable
	public static FileKey getPhotoAfterDeleted(FileKey curPhoto) {
		int photoCount = Settings.photoList.getPhotoCount();
		int photoNum = Settings.photoList.getPhotoNum(curPhoto);

		FileKey fileKey = null;
		if (photoNum > 1) {
			fileKey = Settings.photoList.getPrevPhoto(curPhoto);
		} else if (photoCount > 1) {
			fileKey = Settings.photoList.getNextPhoto(curPhoto);
		}

		return fileKey;
	}

	/**
	 * Resolves the file name to a stored key. Only when the status differs does it update it, mark
	 * the list dirty and broadcast an intent. The action is the package name plus ".CLOUD_STATUS",
	 * with the file name and new status as extras. An unknown name or a null info does nothing.
	 */
	public void setCloudStatus(String curFile, PhotoInfo.CloudStatus cloudStatus) {
		FileKey fileKey = new FileKey(curFile);
		if (hasPhotoInfo(fileKey)) {
			FileKey newFileKey = getFileKeyFromName(fileKey);
			if (newFileKey != null) {
				PhotoInfo photoInfo = photoList.get(newFileKey);
				if (photoInfo != null) {
					if (photoInfo.getCloudStatus() == cloudStatus) {
						Log.d(TAG, " status already set - " + curFile + " Status = " + cloudStatus);
					} else {
						photoInfo.setCloudStatus(cloudStatus);
						setDirty(true);

						Intent intent = new Intent(Settings.context.getPackageName() + ".CLOUD_STATUS");
						intent.putExtra("curFile", curFile);
						intent.putExtra("cloudStatus", cloudStatus);
						Settings.context.sendBroadcast(intent);
					}
				}
			}
		}
	}

	/**
	 * Tries an exact-key lookup first. A missing entry or null status falls back to the name-based
	 * overload, which answers NONE when nothing is found.
	 */
	public PhotoInfo.CloudStatus getCloudStatus(FileKey fileKey) {
		PhotoInfo photoInfo = photoList.get(fileKey);
		if (photoInfo != null && photoInfo.getCloudStatus() != null) {
			return photoInfo.getCloudStatus();
		}

		return getCloudStatus(fileKey.getFileName());
	}

	public PhotoInfo.CloudStatus getCloudStatus(String curFile) {
		FileKey fileKey = new FileKey(curFile);
		
		if (hasPhotoInfo(fileKey)) {
			FileKey newFileKey = getFileKeyFromName(fileKey);
			if (newFileKey != null) {
				PhotoInfo photoInfo = photoList.get(newFileKey);
				if (photoInfo != null && photoInfo.getCloudStatus() != null) {
					return photoInfo.getCloudStatus();
				}
			}
		}

		return PhotoInfo.CloudStatus.NONE;
	}

	/**
	 * Moves each UPLOADING or ERROR entry back to QUEUED through setCloudStatus, so each change
	 * also marks the list dirty and is broadcast.
	 */
	public void updateStatus() {
		if (photoList != null && !photoList.isEmpty()) {
			FileKey[] dirArray = getFileKeyArray();
			for (FileKey curFile : dirArray) {
				if (curFile == null) {
					continue;
				}

				PhotoInfo photoInfo = photoList.get(curFile);
				if (photoInfo != null &&
						((photoInfo.getCloudStatus() == PhotoInfo.CloudStatus.UPLOADING)
								|| (photoInfo.getCloudStatus() == PhotoInfo.CloudStatus.ERROR))) {
					setCloudStatus(curFile.getFileName(), PhotoInfo.CloudStatus.QUEUED);
				}
			}
		}
	}

	/**
	 * Removes only the first key whose file name matches ignoring case. When nothing matches,
	 * nothing changes, including the dirty flag.
	 */
	public synchronized void RemoveFile(FileKey fileKey) {
		if (fileKey != null && photoList != null && !photoList.isEmpty()) {
			FileKey[] fileKeys = getFileKeyArray();
			for (FileKey curFileKey : fileKeys) {
				if (curFileKey == null) continue;
				if( curFileKey.getFileName().equalsIgnoreCase(fileKey.getFileName()) ) {
					photoList.remove(curFileKey);
					setDirty(true);
					return;
				}
			}
		}
	}

	public boolean isEmpty() {
		return photoList == null || photoList.isEmpty();
	}
}
