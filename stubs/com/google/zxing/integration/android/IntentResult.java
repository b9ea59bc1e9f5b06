// Stand-in for ZXing's IntentResult (the Barcode Scanner app's answer); written beside the
// stand-in IntentIntegrator, since the served library lacks a member the app calls.
package com.google.zxing.integration.android;

public final class IntentResult {
    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    /** The scanned text, or null when the scan was cancelled or failed. */
    public String getContents() {
        return contents;
    }
}
