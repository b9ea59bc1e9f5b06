/*
 * Shows a radio group for the distance units, preset from the shared Settings.distanceFormat, and
 * writes each change back to Settings and saves it at once. An options menu adds a help entry that
 * opens the settings help page, and Up closes the screen.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

/**
 * Screen for the distance units, metres or feet. A change is written straight to Settings and
 * saved, with no separate confirm step.
 */
public class SettingsDistanceActivity extends ActionBarActivity {

    /**
     * Id of the help menu item, matched again in onOptionsItemSelected.
     */
    private static final int HELP_ID = Menu.FIRST;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_distance_view);

        // getSupportActionBar is used without a null check; the annotation on onCreate silences
        // that warning.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RadioGroup rgDistance = (RadioGroup) findViewById(R.id.rgDistance);

        // Any value other than METERS shows Feet as checked.
        if (Settings.distanceFormat == Settings.FormatDistance.METERS) {
            rgDistance.check(R.id.rMeters);
        } else {
            rgDistance.check(R.id.rFeet);
        }

        // The listener is attached only after the initial check, so onCreate itself never saves.
        rgDistance
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {
                        // Any checked id other than rMeters is stored as FEET.
                        if (checkedId == R.id.rMeters) {
                            Settings.distanceFormat = Settings.FormatDistance.METERS;
                        } else {
                            Settings.distanceFormat = Settings.FormatDistance.FEET;
                        }
                        // Saved on each change, so the choice persists however the screen is left.
                        Settings.SaveSettings();
                    }
                });

    }

    @Override
    public void onPause() {
        // Called before super.onPause, so the slide animations apply as this screen goes away.
        overridePendingTransition(R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, HELP_ID, 1, R.string.help);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case HELP_ID:
                Intent i = new Intent(this, HelpActivity.class);
                i.putExtra("helpPage", "Android-HelpSettingsGPS.html");
                startActivity(i);
                break;
            case android.R.id.home:
                finish();
                break;

        }
        // Returns true for every item, including ids not handled here, so the superclass never
        // sees them.
        return true;
    }

}
