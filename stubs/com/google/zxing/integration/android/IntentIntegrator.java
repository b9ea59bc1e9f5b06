// Stand-in for ZXing's IntentIntegrator (starts the separate Barcode Scanner app by intent): the
// served com.google.zxing:android-integration lacks checkForBarcodeApp(), so the members the app
// calls are written here.
package com.google.zxing.integration.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";
    private final Activity activity;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    /** Starts the scanner app; its answer comes to the activity's onActivityResult. */
    public void initiateScan() {
        Intent intent = new Intent(SCAN_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (!isScannerInstalled(intent)) {
            showInstallDialog();
            return;
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Offers to install a scanner app when none is installed. */
    public void checkForBarcodeApp() {
        if (!isScannerInstalled(new Intent(SCAN_ACTION))) {
            showInstallDialog();
        }
    }

    private boolean isScannerInstalled(Intent intent) {
        return !activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    private void showInstallDialog() {
        new AlertDialog.Builder(activity)
                .setTitle("Install Barcode Scanner?")
                .setMessage("This needs the Barcode Scanner app. Would you like to install it?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SCANNER_PACKAGE)));
                        } catch (ActivityNotFoundException e) {
                            Log.w("IntentIntegrator", "No app store to install the Barcode Scanner from");
                        }
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /** The scan answer for a result of initiateScan, or null when the result is not one. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        return new IntentResult(resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra("SCAN_RESULT") : null);
    }
}
