// Stand-in for CloudRail's services.Dropbox (the Dropbox servers and sign-in can't be reached
// here): keeps the files in the folder cloud/Dropbox under the app's files dir. The app key and
// secret are not used.
package com.cloudrail.si.services;

import android.content.Context;

public class Dropbox extends LocalFolderStorage {

    public Dropbox(Context context, String appKey, String appSecret) {
        super(context, "Dropbox");
    }
}
