/*
 * Lets the user choose how directions are shown: 8 or 16 cardinal points, degrees and cardinal
 * text in four combinations, and true or magnetic north. onCreate finds three radio groups and
 * checks the button that matches the current static Settings value in each. It then attaches a
 * listener to each group that maps the new button id back to an enum value and calls
 * Settings.SaveSettings. The Help item and the up arrow are handled in onOptionsItemSelected, and
 * onPause sets the slide animation for leaving.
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

public class SettingsDirectionActivity extends ActionBarActivity {

    /**
     * This is the only menu item the screen adds, and its id is separate from android.R.id.home.
     */
    private static final int HELP_ID = Menu.FIRST;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.setting_direction_view);

            // The group is looked up after setContentView, since findViewById only finds views of
            // the inflated layout.
            RadioGroup rgCardinal = (RadioGroup) findViewById(R.id.rgCardinal);

        // Two-way choice: any value other than POINTS_8 shows the 16-point button.
        if (Settings.directionCardinalFormat == Settings.FormatDirectionCardinal.POINTS_8) {
            rgCardinal.check(R.id.r8points);
        } else {
            rgCardinal.check(R.id.r16points);
        }

        // The listener is set after the initial check, so the stored value is not saved back when
        // the screen opens.
        rgCardinal
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {
                        // Any id but r8points, including the r16points button, selects POINTS_16.
                        if (checkedId == R.id.r8points) {
                            Settings.directionCardinalFormat = Settings.FormatDirectionCardinal.POINTS_8;
                        } else {
                            Settings.directionCardinalFormat = Settings.FormatDirectionCardinal.POINTS_16;
                        }

                        Settings.SaveSettings();
                    }
                });

        RadioGroup rgDirectionDisplayAs = (RadioGroup) findViewById(R.id.rgDirectionDisplayAs);

        // A directionFormat with no case below leaves no button checked in this group.
        switch (Settings.directionFormat) {
            case DEGREES:
                rgDirectionDisplayAs.check(R.id.rDegrees);
                break;
            case CARDINAL:
                rgDirectionDisplayAs.check(R.id.rCardinal);
                break;
            case DEGREES_CARDINAL:
                rgDirectionDisplayAs.check(R.id.rDegreesCardinal);
                break;
            case CARDINAL_DEGREES:
                rgDirectionDisplayAs.check(R.id.rCardinalDegrees);
                break;
        }

        rgDirectionDisplayAs
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {
                        // Unlisted ids keep the current directionFormat, but SaveSettings is still
                        // called.
                        switch (checkedId) {
                            case R.id.rDegrees:
                                Settings.directionFormat = Settings.FormatDirection.DEGREES;
                                break;
                            case R.id.rCardinal:
                                Settings.directionFormat = Settings.FormatDirection.CARDINAL;
                                break;
                            case R.id.rDegreesCardinal:
                                Settings.directionFormat = Settings.FormatDirection.DEGREES_CARDINAL;
                                break;
                            case R.id.rCardinalDegrees:
                                Settings.directionFormat = Settings.FormatDirection.CARDINAL_DEGREES;
                                break;
                        }
                        Settings.SaveSettings();
                    }
                });

        RadioGroup rgDirection = (RadioGroup) findViewById(R.id.rgDirection);

        // Anything other than TRUE_NORTH is shown as magnetic north.
        if (Settings.directionUnitsFormat == Settings.FormatDirectionUnits.TRUE_NORTH) {
            rgDirection.check(R.id.rTrueNorth);
        } else {
            rgDirection.check(R.id.rMagneticNorth);
        }

        rgDirection
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {
                        // The choice is binary, so every id but rTrueNorth maps to MAGNETIC_NORTH.
                        if (checkedId == R.id.rTrueNorth) {
                            Settings.directionUnitsFormat = Settings.FormatDirectionUnits.TRUE_NORTH;
                        } else {
                            Settings.directionUnitsFormat = Settings.FormatDirectionUnits.MAGNETIC_NORTH;
                        }
                        Settings.SaveSettings();
                    }
                });

    }

    @Override
    public void onPause() {
        // Chooses the slide-in-left and slide-out-right animation for the activity transition
        // before the base class pause runs.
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
                // HelpActivity is told which page to open through the helpPage extra.
                i.putExtra("helpPage", "Android-HelpSettingsGPS.html");
                startActivity(i);
                break;
            case android.R.id.home:
                finish();
                break;

        }
        // Every item, matched or not, is reported as handled.
        return true;
    }

}
