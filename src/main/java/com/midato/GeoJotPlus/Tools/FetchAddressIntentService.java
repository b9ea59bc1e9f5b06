/*
 * Turns the LatLng in the starting intent into an address through the platform Geocoder and posts
 * the outcome to the caller's ResultReceiver. onHandleIntent runs on the IntentService worker
 * thread, so the blocking geocoder call stays off the main thread.
 */
package com.midato.GeoJotPlus.Tools;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.midato.GeoJotPlus.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the street address of a position off the UI thread. The caller passes a ResultReceiver
 * and a LatLng; the reply is SUCCESS_RESULT with the Address, or FAILURE_RESULT with a message,
 * both under RESULT_DATA_KEY.
 */
public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "FetchAddressService";

    private static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress";
    private static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    private static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    private static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    /**
     * These codes go to ResultReceiver.send; the receiver uses them to tell whether
     * RESULT_DATA_KEY holds an Address or a String message.
     */
    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;

    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, a missing receiver or a missing location ends the request with no reply
        // at all.
        if (intent == null)
            return;
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        LatLng location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        if (receiver == null || location == null) {
            Log.e(TAG, "No receiver or location passed");
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        String errorMessage = "";
        try {
            // At most one result is asked for, and only the first is ever sent.
            addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
        } catch (IOException e) {
            // Network or other I/O problem
            errorMessage = getString(R.string.address_service_not_available);
            Log.e(TAG, errorMessage, e);
        }

        Bundle bundle = new Bundle();
        if (addresses == null || addresses.isEmpty()) {
            // An empty message here means the lookup itself worked but found nothing, so the
            // not-found text is used. After an IOException, the service-not-available text is kept
            // instead.
            if (errorMessage.isEmpty())
                errorMessage = getString(R.string.address_not_found);
            bundle.putString(RESULT_DATA_KEY, errorMessage);
            receiver.send(FAILURE_RESULT, bundle);
        } else {
            bundle.putParcelable(RESULT_DATA_KEY, addresses.get(0));
            receiver.send(SUCCESS_RESULT, bundle);
        }
    }

}
