/*
 * Identifies a file by its name and last-modified time in milliseconds. The constructors take the
 * time from a File, from the file of that name in the photo directory, or from the caller.
 * Equality and hashing use both fields, and compareTo puts the newest file first, breaking ties by
 * name in reverse order.
 */
package com.midato.GeoJotPlus.Data;

import android.support.annotation.NonNull;
import android.util.Log;

import com.midato.GeoJotPlus.Tools.Utilities;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FileKey implements Serializable, Comparable<FileKey> {

    private static final String TAG = "FileKey";
    private static final long serialVersionUID = 8340370565129372359L;

    private String fileName = "";
    private Long date = 0L;

    public FileKey(File file) {
        this.fileName = file.getName();
        this.date = file.lastModified();
    }

    public FileKey(String file) {
        this.fileName = file;
        // File.lastModified returns 0 when the file does not exist or cannot be read, which is the
        // case logged below; the key is still created with date 0.
        File tempFile = new File(Utilities.GetPhotoDir(), file);
        this.date = tempFile.lastModified();
        if (date == 0) {
            Log.e(TAG, "new FileKey error : no date found : " + file);
        }
    }

    public FileKey(String file, long date) {
        this.fileName = file;
        this.date = date;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        result = prime * result
                + ((fileName != null) ? fileName.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileKey other = (FileKey) obj;
        if (date == null) {
            if (other.date != null)
                return false;
        } else if (!date.equals(other.date))
            return false;
        if (fileName == null) {
            if (other.fileName != null)
                return false;
        } else if (!fileName.equals(other.fileName))
            return false;
        return true;
    }

    @Override
    public int compareTo(@NonNull FileKey another) {
        // Dates are compared as another to this, so 200 sorts before 100; with equal dates,
        // "b.jpg" sorts before "a.jpg". Neither date nor fileName may be null here.
        return (date.equals(another.date)) ? another.fileName.compareTo(fileName)
                : another.date.compareTo(date);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // The Long is read as epoch milliseconds and shown in the device's default time zone, so
        // date 0 prints as the start of the epoch in local time.
        return fileName + " - " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US).format(date);
    }

}
