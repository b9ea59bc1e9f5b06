/*
 * Shows the About screen with the app version. When Settings holds a skin id other than "GSE", it
 * swaps in a logo, web link and email link looked up by a resource name built from that id. An
 * options menu item opens a legal dialog that joins a bundled third-party notices file with the
 * Google Play services open-source license text; the Up button closes the screen.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.InputStream;
import java.util.Locale;

public class SettingsAboutActivity extends ActionBarActivity {

    /**
     * Menu id for the legal notices item, the only item this screen adds.
     */
    private static final int LEGAL_ID = Menu.FIRST;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.about_page);
        try {
            TextView versionText = (TextView) findViewById(R.id.versionText);
            versionText.setText(getString(R.string.GeoJot) + " " + getString(R.string.Version) + " " + Utilities.getGeoJotVersion());
            // A null skin id or "GSE" keeps the default logo and links from the layout.
            if (Settings.skinId != null && !Settings.skinId.equals("GSE")) {
                // skin logo is set when about page is shown
                int resID = this.getResources().getIdentifier("about_geojot_" + Settings.skinId.toLowerCase(Locale.US), "drawable",
                                                              this.getPackageName());
                if (resID != 0) {
                    ImageView img = (ImageView) this.findViewById(R.id.aboutLogo);
                    img.setImageResource(resID);
                }
                // use different web/email link information for each skin.
                resID = this.getResources().getIdentifier("webLink_" + Settings.skinId.toLowerCase(Locale.US), "string", this.getPackageName());
                if (resID != 0) {
                    TextView text = (TextView) this.findViewById(R.id.webLink);
                    text.setText(resID);
                }
                resID = this.getResources().getIdentifier("emailLink_" + Settings.skinId.toLowerCase(Locale.US), "string",
                                                          this.getPackageName());
                if (resID != 0) {
                    TextView text = (TextView) this.findViewById(R.id.emailLink);
                    text.setText(resID);
                }
            }
        } catch (Exception ignore) {
        }
    }

    private void showLegalDialog() {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle(this.getString(R.string.legal));
        StringBuilder notices = new StringBuilder(0);
        // get GeoJot legal
        try {
            // The asset is read in one call into a buffer sized by available(), and its bytes are
            // decoded with the platform's default charset; if it cannot be opened, the dialog
            // shows only the Play services text.
            InputStream stream = this.getAssets().open("3rdPartyNOTICES.TXT");
            int size = stream.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            stream.read(buffer);
            stream.close();
            notices.append(new String(buffer));
        } catch (Exception ignored) {
        }

        // add google play services legal
        String play = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this);
        if (play != null) {
            notices.append(play);
        }
        ad.setMessage(notices.toString());

        // The empty listener just lets the button close the dialog.
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.show();
    }

    @Override
    public void onPause() {
        // Plays the slide-back animation whenever the screen leaves the foreground.
        this.overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(0, LEGAL_ID, 1, R.string.legal);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case LEGAL_ID:
                showLegalDialog();
                break;
            default:
                break;
        }
        // Every item, including ones not handled here, is reported as consumed.
        return true; // returning true prevent the base class from processing
    }
}
