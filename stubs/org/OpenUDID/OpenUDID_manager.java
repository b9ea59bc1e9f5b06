// Stand-in for the OpenUDID library's OpenUDID_manager (a device id shared between apps), which no
// registry serves. This one makes a random id once per install and keeps it in the app's own
// SharedPreferences.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class OpenUDID_manager {
    private static final String PREFS = "openudid_prefs";
    private static final String KEY = "openudid";
    private static volatile String openUDID;

    private OpenUDID_manager() {
    }

    /** Reads the stored id, making and storing a new one the first time. */
    public static synchronized void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            byte[] bytes = new byte[8];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            id = sb.toString();
            prefs.edit().putString(KEY, id).commit();
        }
        openUDID = id;
    }

    public static boolean isInitialized() {
        return openUDID != null;
    }

    /** The id, or null before sync. */
    public static String getOpenUDID() {
        return openUDID;
    }
}
