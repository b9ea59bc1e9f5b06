/*
 * Shows the help screen: a version line built from string resources and Utilities, and a WebView
 * that loads an HTML page bundled in the app's help assets. The page comes from the hosting
 * activity's "helpPage" intent extra, or the help home page when that extra is missing or empty.
 * onCreateView stores the activity in faActivity, which onResume later uses to reload the shared
 * Settings, so onResume depends on the lifecycle running onCreateView first. The WebView client
 * sends mail, phone and http links to other apps and loads everything else in place.
 */
package com.midato.GeoJotPlus.Home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

public class HelpFragment extends BaseFragment {

    private static final String TAG = "HelpFragment";

    private FragmentActivity faActivity;

    /**
     * The position goes into the arguments under "ARG_SECTION_NUMBER"; nothing in this class reads
     * it back.
     */
    public static HelpFragment newInstance(int sectionNumber) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_SECTION_NUMBER", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {

        if( !isAdded() ) {
            Log.e(TAG,"onResume - Fragment not added");
            return;
        }

        // Reload settings if they are not loaded
        if (!Settings.settingsLoaded) {
            // Settings keeps static state and needs a context before LoadSettings. The application
            // context is used so that static field does not hold on to the activity.
            Settings.context = faActivity.getApplicationContext();
            Settings.LoadSettings();
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        faActivity = getActivity();
        View v = inflater.inflate(R.layout.help_page, container, false);

        // Set the version text
        TextView versionText = (TextView)v.findViewById(R.id.versionText);
        versionText.setText(getString(R.string.GeoJot) + " " + getString(R.string.Version) + " " + Utilities.getGeoJotVersion());

        // Set the web browser
        WebView webview = (WebView)v.findViewById(R.id.webView);
        webview.setWebViewClient(new myWebViewClient());

        // The extra is appended as a path relative to the help asset folder. A null or empty value
        // falls through to Android-HelpHome.html.
        String helpPage = faActivity.getIntent().getStringExtra("helpPage");
        if( helpPage != null && !helpPage.isEmpty() ){
            webview.loadUrl("file:///android_asset/help/" + helpPage);
        }
        else{
            webview.loadUrl("file:///android_asset/help/Android-HelpHome.html");
        }

        return v;
    }

    private class myWebViewClient extends WebViewClient {

        // Hand mail, phone and http links to external apps
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the link was handled outside it and must not load.
            // False lets it load the page itself, which includes https links, since only the
            // "http:" prefix is matched.
            boolean urlHandled = false;
            if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("http:")) {
                Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(mailIntent);
                urlHandled = true;
            }
            return urlHandled;
        }
    }

}
