/*
 * Shows the coordinate display options and writes each change straight into the static Settings
 * fields. onCreate loads the layout and sets the MGRS check box and the format radio button from
 * the current Settings values. Only then does it attach the listeners, each of which updates one
 * field and calls Settings.SaveSettings. The action bar's up arrow and the Help menu item are
 * handled in onOptionsItemSelected, and onPause sets the slide animation used when the screen is
 * left.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

public class SettingsCoordinateActivity extends ActionBarActivity {

    /**
     * Help is the only menu item added here, so its id, Menu.FIRST, cannot clash with
     * android.R.id.home, which is handled below.
     */
    private static final int HELP_ID = Menu.FIRST;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_coordinate_view);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The box is set before its listener exists, so showing the stored value does not trigger
        // a save.
        CheckBox cShowMGRS = (CheckBox) findViewById(R.id.cShowMGRS);
        cShowMGRS.setChecked(Settings.showMGRS);
        cShowMGRS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Settings.showMGRS = isChecked;
                Settings.SaveSettings();
            }
        });

        RadioGroup rgCoordinate = (RadioGroup) findViewById(R.id.rgCoordinate);

        // A format with no case here leaves every button unchecked.
        switch (Settings.coordinateFormat) {
            case DD:
                rgCoordinate.check(R.id.rDD);
                break;
            case DM:
                rgCoordinate.check(R.id.rDM);
                break;
            case DMS:
                rgCoordinate.check(R.id.rDMS);
                break;
            case UTM:
                rgCoordinate.check(R.id.rUTM);
                break;
        }

        // Attached after check() above, because RadioGroup.check notifies an attached listener and
        // would write the value straight back.
        rgCoordinate
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {
                        // An id not listed leaves coordinateFormat unchanged, but SaveSettings
                        // still runs.
                        switch (checkedId) {
                            case R.id.rDMS:
                                Settings.coordinateFormat = Settings.FormatCoordinate.DMS;
                                break;
                            case R.id.rDM:
                                Settings.coordinateFormat = Settings.FormatCoordinate.DM;
                                break;
                            case R.id.rDD:
                                Settings.coordinateFormat = Settings.FormatCoordinate.DD;
                                break;
                            case R.id.rUTM:
                                Settings.coordinateFormat = Settings.FormatCoordinate.UTM;
                                break;
                        }
                        Settings.SaveSettings();
                    }
                });

    }

    @Override
    public void onPause() {
        // Sets the animation for the transition away from this screen; it is set before the base
        // class pause runs.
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
        // True is returned for every item, including ids not matched above, so no item reaches the
        // superclass handler.
        return true;
    }

}
