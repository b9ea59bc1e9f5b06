/*
 * Talks to a licensing server to activate, verify or deactivate a serial number on this device,
 * and writes the result into the static license fields of Settings. Each of the three entry points
 * clears the previous outcome and stores the context and an action key. It then builds a GET query
 * from the serial number and the device id from getMachineId, and passes it to sendCommand.
 * sendCommand parses the JSON reply, collects any server errors, and reads the license details
 * from the object stored under that same action key. Callers then read the messages through
 * getErrors, so an instance carries state from the entry call to that read.
 */
package com.midato.GeoJotPlus.Tools;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.midato.GeoJotPlus.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.OpenUDID.OpenUDID_manager;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Authenticate {

    /**
     * Base address of the license server; the JVM system property "licence.server" overrides the
     * built-in default, and every request appends its query to it.
     */
    private static final String URLserver = System.getProperty("licence.server", "https://store.vendor.example/");

    /**
     * Messages collected during the last request, either copied from the server's "errors" array
     * or one local failure message; emptied by clearErrors.
     */
    private final List<String> errors = new ArrayList<>(0);
    private Context context;
    /**
     * Becomes true only when the reply contains an object under the current auth_type key; reset
     * by clearErrors.
     */
    private boolean success;
    /**
     * One of "activate", "verify" or "deactivate"; sendCommand uses it both as the reply key to
     * look up and to decide whether a success resets the license.
     */
    private String auth_type;
    private String auth_name;

    public static String getMachineId() { // make sure OpenUDID was initialized
        // Allows at most five waits of 100 ms, about half a second in total, for the manager to
        // become ready.
        int trys = 5;
        while (!OpenUDID_manager.isInitialized() && trys > 0) {
            try {
                Thread.sleep(100);
                trys--;
            } catch (InterruptedException ignore) {
            }
        }
        String mac;
        // The counter, not the manager's state, decides the outcome, so running out of tries
        // returns null and each caller treats null as "no device id".
        if (trys == 0) {
            Log.e("getMachineId", "Timout - Could not initialize OpenUDID");
            mac = null;
        } else {
            mac = OpenUDID_manager.getOpenUDID();
        }
        return mac;
    }

    /**
     * Puts the license back to unlicensed with an expiry date long in the past, then persists it,
     * so any later expiry check fails.
     */
    private static void resetLicense() { // no license, use defaults
        Settings.licenseStatus = Settings.LicenseStatus.NOT_LICENSED;
        Settings.licenseExpire = Calendar.getInstance();
        Settings.licenseExpire.set(1999, Calendar.JANUARY, 1);
        Settings.SaveSettings();
    }

    public void clearErrors() {
        this.success = false;
        this.errors.clear();
    }

    /**
     * Sends an activation request; when no device id is available, it adds a localized error
     * instead of contacting the server.
     */
    public void registerApp(Context context_in, String serialNumberIn, String nameIn, String emailIn) {
        this.context = context_in;
        clearErrors();
        this.auth_type = "activate";
        this.auth_name = this.context.getString(R.string.activate);
        // Reports the device as, for example, "Android - Samsung - SM-G900F", with the
        // manufacturer's first letter capitalized; the value is URL-encoded before it goes into
        // the query.
        String platform = "Android - " + Utilities.initCap(Build.MANUFACTURER) + " - " + Build.MODEL;
        String machine_id = getMachineId();
        if (machine_id != null) {
            @SuppressWarnings("HardCodedStringLocalization")
            String URL = String.format(Locale.US, "api-activate?serial_number=%s&name=%s&email=%s&machine_code=%s&version=GeoJot+App&platform=%s",
                                       URLEncoder.encode(serialNumberIn.trim()), URLEncoder.encode(nameIn), URLEncoder.encode(emailIn), machine_id,
                                       URLEncoder.encode(platform));
            sendCommand(URLserver + URL);
        } else {
            this.errors.add(this.context.getString(R.string.license_udid_error));
        }
    }

    /**
     * Refreshes the license state for a stored serial number.
     */
    public void verifyApp(Context context_in, final String serialNumberIn) {
        clearErrors();
        this.context = context_in;
        this.auth_type = "verify";
        this.auth_name = this.context.getString(R.string.refresh);
        // A missing serial number, or one whose trimmed length is not exactly 8, counts as
        // unlicensed, and the server is not contacted; for example, " ABCD1234 " passes and
        // "ABC123" resets the license.
        if (serialNumberIn == null || serialNumberIn.trim().length() != 8) {
            resetLicense();
        } else {
            String machine_id = getMachineId();
            // With no device id, nothing is sent, success stays false and no error is recorded.
            if (machine_id != null) {
                @SuppressWarnings("HardCodedStringLocalization")
                String URL = String.format(Locale.US, "api-verify?serial_number=%s&machine_code=%s&version=GeoJot+App",
                                           URLEncoder.encode(serialNumberIn.trim()), machine_id);
                sendCommand(URLserver + URL);
            }
        }
    }

    /**
     * Sends a deactivation request; on success sendCommand resets the local license instead of
     * applying reply fields.
     */
    public void unregisterApp(Context context_in, String serialNumberIn) {
        clearErrors();
        this.context = context_in;
        this.auth_type = "deactivate";
        this.auth_name = this.context.getString(R.string.deactivate);
        String machine_id = getMachineId();
        if (machine_id != null) {
            @SuppressWarnings("HardCodedStringLocalization")
            String URL = String.format(Locale.US, "api-deactivate?serial_number=%s&machine_code=%s&version=GeoJot+App",
                                       URLEncoder.encode(serialNumberIn.trim()), machine_id);
            sendCommand(URLserver + URL);
        }
    }

    /**
     * Any failure along the way (connection, timeout, a reply that is not JSON, or a field that is
     * not a string) is caught at the end and turned into a single localized error naming the
     * action.
     */
    public void sendCommand(final String address) { // sends the request and applies the license from the reply
        try {

            final HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000); // Set the timeout in milliseconds until a connection is
            // established.
            HttpConnectionParams.setSoTimeout(httpParameters, 5000); // Set the socket timeout in milliseconds.

            final HttpClient httpclient = new DefaultHttpClient(httpParameters);
            final HttpResponse response = httpclient.execute(new HttpGet(new URI(address)));
            final StringBuilder result = new StringBuilder(0);
            // The whole reply body is read line by line into one string before parsing, and the
            // reader is closed even if reading fails.
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            try {
                for (String line; (line = bufferedReader.readLine()) != null; ) {
                    result.append(line).append('\n');
                }
            } finally {
                bufferedReader.close();
            }

            final JSONTokener jsonTokener = new JSONTokener(result.toString());
            JSONObject json = new JSONObject(jsonTokener);
            // A reply with "errors" drops the license before the messages are stored, but
            // processing continues, so a reply that also carries the action object can still set a
            // new license below.
            if (json.has("errors")) {
                resetLicense();
                final JSONArray errorsArray = json.getJSONArray("errors");
                for (int i = 0; i < errorsArray.length(); i++) {
                    this.errors.add(errorsArray.getString(i));
                }
            }
            String identifier = null;
            String expiration_date = null;
            String autorenew = null;
            String skinId = null;
            // The reply is expected to nest its data under the action name, for example {"verify":
            // {"identifier": ..., "expiration_date": ...}}; every field inside is optional.
            if (json.has(this.auth_type)) {
                this.success = true;
                final JSONObject jsonResult = json.getJSONObject(this.auth_type);
                if (jsonResult.has("identifier")) {
                    identifier = ((String) jsonResult.get("identifier")).trim();
                }
                if (jsonResult.has("expiration_date")) {
                    expiration_date = ((String) jsonResult.get("expiration_date")).trim();
                }
                if (jsonResult.has("autorenew")) {
                    autorenew = ((String) jsonResult.get("autorenew")).trim();
                }
                if (jsonResult.has("skin_id")) {
                    skinId = ((String) jsonResult.get("skin_id")).trim();
                }
            }
            // A successful deactivation always clears the license, whatever fields came back.
            if (this.success && this.auth_type.equals("deactivate")) {
                resetLicense();
            } else if (identifier != null && expiration_date != null && !identifier.isEmpty()) {
                Settings.licenseStatus = Settings.LicenseStatus.NOT_LICENSED;
                // Settings.LicenseStrings and Settings.LicenseStatus are matched by position: the
                // first non-empty prefix that the identifier starts with selects the status at the
                // same index. If nothing matches, the status stays NOT_LICENSED.
                for (int i = 0; i < Settings.LicenseStrings.length; i++) {
                    if (!Settings.LicenseStrings[i].isEmpty() && identifier.startsWith(Settings.LicenseStrings[i])) {
                        Settings.licenseStatus = Settings.LicenseStatus.values()[i];
                        break;
                    }
                }
                Settings.licenseClearSettings();
                Settings.autoRenew = autorenew.equals("1");
                Settings.skinId = skinId;
                try {
                    // Expects year-month-day as three dash-separated numbers; any other shape
                    // leaves the expiry as licenseClearSettings left it, and a number that fails
                    // to parse is only logged.
                    final String[] values = expiration_date.split("-");
                    if (values.length == 3) {
                        final int year = Integer.parseInt(values[0]);
                        // Calendar months are zero-based, so a month value of 5 becomes index 4,
                        // which is May.
                        final int month = Integer.parseInt(values[1]) - 1;
                        final int day = Integer.parseInt(values[2]);
                        Settings.licenseExpire = Calendar.getInstance();
                        // The time is set to the last second of the day, so the license stays
                        // valid through the whole expiry date.
                        Settings.licenseExpire.set(year, month, day, 23, 59, 59);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Saved even if the expiry could not be parsed, so the status, auto-renew flag and
                // skin id persist.
                Settings.SaveSettings();
            }
        } catch (Exception e) {
            // The localized template receives the action's display name set by the entry point.
            this.errors.add(String.format(Locale.US, this.context.getString(R.string.license_server_error), this.auth_name));
        }
    }

    /**
     * Returns the live list rather than a copy, so the next request's clearErrors empties what the
     * caller holds.
     */
    public List<String> getErrors() {
        return this.errors;
    }
}
