// Stand-in for CloudRail's services.GoogleDrive (the Google Drive servers and sign-in can't be
// reached here): keeps the files in the folder cloud/GoogleDrive under the app's files dir. The
// client id, secret, redirect address and state are not used.
package com.cloudrail.si.services;

import android.content.Context;

public class GoogleDrive extends LocalFolderStorage {

    public GoogleDrive(Context context, String clientId, String clientSecret, String redirectUri, String state) {
        super(context, "GoogleDrive");
    }

    // Sign-in here has no browser step to switch
    public void useAdvancedAuthentication() {
    }
}
