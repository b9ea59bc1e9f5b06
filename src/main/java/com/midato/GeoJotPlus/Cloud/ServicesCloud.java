/*
 * Keeps one shared set of CloudRail storage services, indexed by provider number (slot 0 unused),
 * together with each one's signed-in account name. prepare() must run with an activity before
 * getService() can build a service; it also reloads the names from preferences. logIn and logOut
 * make the service call on a new thread, then update the name and the saved state under the
 * object's lock. The broadcast is sent afterwards even when the call failed.
 */
package com.midato.GeoJotPlus.Cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cloudrail.si.CloudRail;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.services.Dropbox;
import com.cloudrail.si.services.GoogleDrive;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

import java.util.Locale;

/**
 * Holds the CloudRail services, 1 = Dropbox and 2 = Google Drive. The sign-in state of each service
 * and the account name are kept in shared preferences, so they survive a restart. Logging in and
 * out runs on a background thread and ends with a CLOUD_PROVIDER_UPDATE broadcast.
 */
public class ServicesCloud {

    private static final String TAG = "ServicesCloud";
    private static final String PREFS = "ServicesCloud";
    /**
     * Indexed by provider number; the preference keys are "<name>User" and "<name>State".
     */
    private static final String[] PREF_NAMES = {null, "Dropbox", "GoogleDrive"};

    // Placeholders: the app's own CloudRail key and provider client ids go here
    private static final String CLOUDRAIL_APP_KEY = "CLOUDRAIL_APP_KEY";
    private static final String DROPBOX_APP_KEY = "DROPBOX_APP_KEY";
    private static final String DROPBOX_APP_SECRET = "DROPBOX_APP_SECRET";
    private static final String GOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    private static final String GOOGLE_CLIENT_SECRET = "";

    /**
     * Created lazily under the class lock by getInstance().
     */
    private static ServicesCloud instance;

    private Activity mActivity;
    /**
     * Length 3, so provider numbers 1 and 2 index directly; any other number beyond 2 is out of
     * range.
     */
    private final CloudStorage[] services = new CloudStorage[3];
    private final String[] usernames = new String[3];

    private ServicesCloud() {
    }

    public static synchronized ServicesCloud getInstance() {
        if (instance == null) instance = new ServicesCloud();
        return instance;
    }

    // Keeps the activity the services show their login screens from, and reads the saved sign-ins
    public synchronized void prepare(Activity activity) {
        mActivity = activity;
        CloudRail.setAppKey(CLOUDRAIL_APP_KEY);
        SharedPreferences prefs = getPrefs();
        for (int i = 1; i < services.length; i++) {
            // Services are made again on first use, for the new activity
            services[i] = null;
            // The logged-in state comes only from the saved name, without contacting the service.
            usernames[i] = prefs.getString(PREF_NAMES[i] + "User", null);
        }
    }

    // The service chosen by Settings.CloudProvider, null for other providers or before prepare
    public CloudStorage getActiveService() {
        if (Settings.CloudProvider == null) return null;
        // Compares against localized resource strings. getService() returns null until prepare()
        // has set an activity.
        if (Settings.CloudProvider.equals(Settings.context.getString(R.string.dropbox))) return getService(1);
        if (Settings.CloudProvider.equals(Settings.context.getString(R.string.google_drive))) return getService(2);
        return null;
    }

    public synchronized boolean isLoggedIn(int provider) {
        return usernames[provider] != null;
    }

    public synchronized String getUsername(int provider) {
        return usernames[provider];
    }

    public void logIn(final int provider) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    CloudStorage service = getService(provider);
                    // May block while the provider's login screen is shown, which is why this runs
                    // on its own thread.
                    service.login();
                    String username = service.getUserLogin();
                    String saved = service.saveAsString();
                    synchronized (ServicesCloud.this) {
                        // An empty name still counts as logged in, because isLoggedIn() only tests
                        // for null.
                        usernames[provider] = (username == null) ? "" : username;
                        getPrefs().edit().putString(PREF_NAMES[provider] + "User", usernames[provider])
                                .putString(PREF_NAMES[provider] + "State", saved).apply();
                    }
                } catch (Exception e) {
                    // On failure nothing is stored, so the earlier name and state stay in place.
                    Log.e(TAG, "logIn " + provider + " Error = " + e);
                }
                sendUpdate();
            }
        }, TAG).start();
    }

    public void logOut(final int provider) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The local name and state are cleared even when the service's logout throws.
                    getService(provider).logout();
                } catch (Exception e) {
                    Log.e(TAG, "logOut " + provider + " Error = " + e);
                }
                synchronized (ServicesCloud.this) {
                    usernames[provider] = null;
                    getPrefs().edit().remove(PREF_NAMES[provider] + "User")
                            .remove(PREF_NAMES[provider] + "State").apply();
                }
                sendUpdate();
            }
        }, TAG).start();
    }

    public CloudUploadPicture getCloudUploadPicture(Context context, String folder, String fileName) {
        // Makes a new task for each call; the caller runs it.
        return new ServicesCloudUploadPicture(context, folder, fileName);
    }

    private synchronized CloudStorage getService(int provider) {
        // Returns null while no activity has been given; once built, a service is reused until the
        // next prepare().
        if (services[provider] == null && mActivity != null) {
            if (provider == 1) {
                services[provider] = new Dropbox(mActivity, DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
            } else {
                // Google's sign-in comes back to SettingsProviderGoogleActivity through this address
                GoogleDrive googleDrive = new GoogleDrive(mActivity, GOOGLE_CLIENT_ID, GOOGLE_CLIENT_SECRET,
                        mActivity.getPackageName().toLowerCase(Locale.US) + ":/oauth2redirect", "state");
                googleDrive.useAdvancedAuthentication();
                services[provider] = googleDrive;
            }
            // Restores the session saved by an earlier logIn, so no new login is needed.
            String saved = getPrefs().getString(PREF_NAMES[provider] + "State", null);
            if (saved != null) {
                try {
                    services[provider].loadAsString(saved);
                } catch (Exception e) {
                    Log.e(TAG, "Error loading sign-in of " + PREF_NAMES[provider] + " : " + e);
                }
            }
        }
        return services[provider];
    }

    private SharedPreferences getPrefs() {
        return Settings.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void sendUpdate() {
        // The action is prefixed with the package name, so receivers must register for that exact
        // string.
        Settings.context.sendBroadcast(new Intent(Settings.context.getPackageName() + ".CLOUD_PROVIDER_UPDATE"));
    }
}
