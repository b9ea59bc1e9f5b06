/*
 * Shows the advanced settings as a list inside a fragment. Two rows are checkboxes that flip
 * static flags in Settings, and one row has an arrow and opens the Bluetooth connection screen.
 * The list is rebuilt from Settings on every resume and after every checkbox click, and its saved
 * scroll state is restored so it does not jump. Everything depends on the ADVANCED_SETTINGS
 * license feature: without it the rows are grayed out and disabled, row clicks do nothing, and a
 * notice dialog appears each time the fragment starts. The activity adds the fragment and handles
 * the Up and help menu items.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.GeoJotPlus.Bluetooth.BluetoothConnect;
import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;

/** Activity for showing and changing Advanced settings */
public class SettingsAdvancedActivity extends ActionBarActivity {

    /**
     * Menu id for the help item that opens the advanced settings help page.
     */
    private static final int HELP_ID = Menu.FIRST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a second list.
        if (savedInstanceState == null) { // during initial setup plug in the details fragment
            SettingsAdvancedFragment details = new SettingsAdvancedFragment();
            this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, details).commit();
        }
    }

    @Override
    public void onPause() {
        this.overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(0, HELP_ID, 1, R.string.help);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case HELP_ID:
                Intent i = new Intent(SettingsAdvancedActivity.this, HelpActivity.class);
                //noinspection HardCodedStringLiteral
                i.putExtra("helpPage", "Android-HelpSettingsAdvanced.html");
                this.startActivity(i);
                break;
            default:
                break;
        }
        return true; // returning true prevent the base class from processing
    }

    //
    // Fragment
    //
    public static class SettingsAdvancedFragment extends ListFragment {

        /**
         * Number of rows readSettings builds; the position switches in readSettings,
         * onListItemClick and OnCheckBoxClickListener all assume this order.
         */
        private static final int settingsItems = 3;
        private static final String TAG = "SettingsAdvanced";
        private CustomAdapter adapter;
        /**
         * Scroll position of the list, saved before it is rebuilt or paused and reapplied by
         * readSettings.
         */
        private Parcelable mListState;
        private LayoutInflater mInflater;
        /**
         * The current license notice, kept so a later start or onDestroy can dismiss it.
         */
        private AlertDialog ad;
        private FragmentActivity faActivity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            this.faActivity = this.getActivity();
            View layout = inflater.inflate(R.layout.settings_view_container, container, false); // show UI
            this.setHasOptionsMenu(true);
            // Kept for CustomAdapter, which inflates rows outside this method.
            this.mInflater = (LayoutInflater) this.faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return layout;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs on every start, so the notice appears again each time the screen comes back
            // while unlicensed.
            warnIfNotLicensed();
        }

        private void warnIfNotLicensed() {
            if (!Settings.LicenseHasFeature(Settings.LicenseFeatures.ADVANCED_SETTINGS)) { // alert if currently grayed out
                if (this.ad != null) { // one still open from the last start is closed, not stacked
                    this.ad.dismiss();
                }
                this.ad = new AlertDialog.Builder(this.faActivity).create();
                this.ad.setMessage(this.getString(R.string.license_feature_not_available));
                this.ad.setButton(AlertDialog.BUTTON_NEUTRAL, this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                this.ad.show();
            }
        }

        /**
         * Rebuilds all rows from the current Settings values and installs a new adapter, so any
         * change made elsewhere shows up. It is called from onResume and after each checkbox
         * toggle.
         */
        private void readSettings() {
            // read in data to list (& update existing list if it exists
            RowData rd = null;
            List<RowData> data = new ArrayList<>(settingsItems);
            for (int i = 0; i < settingsItems; i++) {
                try {
                    String title = "";
                    String detail = "";
                    // Stays null for rows without an on/off state; the adapter shows an arrow for
                    // them instead of a checkbox.
                    Boolean checked = null;
                    switch (i) {
                        case 0:
                            title = this.getString(R.string.group_photos);
                            detail = this.getString(R.string.group_photos_detail);
                            checked = Settings.groupPhotos;
                            break;
                        case 1:
                            title = this.getString(R.string.enable_barcode);
                            detail = this.getString(R.string.enable_barcode_detail);
                            checked = Settings.enableBarcode;
                            break;
                        case 2:
                            title = this.getString(R.string.BluetoothConnect);
                            detail = this.getString(R.string.BluetoothConnectDetail);
                            break;
                        default:
                            break;
                    }
                    rd = new RowData(i, title, detail, checked);
                } catch (ParseException e) {
                    //noinspection HardCodedStringLocalization
                    Log.e(TAG, "readSettings, ParseException" + e);
                }
                data.add(rd);
            }
            // The old adapter is invalidated before it is replaced by the new one.
            if (this.adapter != null) {
                this.adapter.notifyDataSetInvalidated();
            }
            this.adapter = new CustomAdapter(this.faActivity, R.id.title, data);
            this.setListAdapter(this.adapter);
            // Stays null until onPause or a click has saved a state, so the first build starts at
            // the top.
            if (this.mListState != null) {
                this.getListView().onRestoreInstanceState(this.mListState);
            }
        }

        @Override
        public void onPause() {
            // Saved here so that the rebuild in the next onResume returns to the same scroll
            // position.
            this.mListState = this.getListView().onSaveInstanceState();
            super.onPause();
        }

        @Override
        public void onDestroy() {
            // Closes a notice that is still showing so the dialog does not outlive the fragment.
            if (this.ad != null && this.ad.isShowing()) {
                this.ad.dismiss();
            }
            super.onDestroy();
        }

        @Override
        public void onResume() {
            this.readSettings();
            super.onResume();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Without the license, row clicks are ignored entirely.
            if (Settings.LicenseHasFeature(Settings.LicenseFeatures.ADVANCED_SETTINGS)) {
                // Saved before leaving so the list is back at the same place when onResume
                // rebuilds it.
                this.mListState = this.getListView().onSaveInstanceState();
                // Only the Bluetooth row reacts to a row click; the two checkbox rows change
                // through their own checkbox listener.
                switch (position) {
                    case 2:
                        // devices
                        ActivityCompat.startActivity(this.faActivity, new Intent(this.faActivity,BluetoothConnect.class),
                                                     ActivityOptionsCompat.makeCustomAnimation(this.faActivity, R.anim.slide_in_right,
                                                                                               R.anim.slide_out_left)
                                                             .toBundle());
                        break;
                    default:
                        break;
                }
            }
        }

        /** RowData */
        private static class RowData {
            /**
             * Null for a navigation row; otherwise the current on/off value shown by the checkbox.
             */
            final Boolean mChecked;
            int mId;
            String mTitle;
            String mDetail;

            RowData(int id, String title, String detail, Boolean checked) {
                this.mId = id;
                this.mTitle = title;
                this.mDetail = detail;
                this.mChecked = checked;
            }
        }

        /** Custom Adapter for the list of settings */
        private final class CustomAdapter extends ArrayAdapter<RowData> {

            private CustomAdapter(Context context, int textViewResourceId, List<RowData> objects) {
                // Rows use the settings_view_detail layout, with R.id.title as the text view the
                // base adapter would fill; getView overrides that binding.
                super(context, R.layout.settings_view_detail, textViewResourceId, objects);
            }

            @SuppressWarnings({"StatementWithEmptyBody", "TooBroadScope"})
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                RowData rowData = this.getItem(position);
                // A new row view is inflated only when there is no recycled one; a recycled view
                // already carries its holder in its tag.
                if (convertView == null) {
                    convertView = SettingsAdvancedFragment.this.mInflater.inflate(R.layout.settings_view_detail, parent, false);
                    // Create holder to avoid repeatedly finding views
                    ViewHolder holder = this.new ViewHolder(convertView);
                    convertView.setTag(holder); // Store holder with view
                }

                ViewHolder holder = (ViewHolder) convertView.getTag(); // Reuse holder
                TextView title = holder.gettitle();
                title.setText(rowData.mTitle);
                TextView detail = holder.getdetail();
                detail.setText(rowData.mDetail);
                ImageView arrow = holder.getArrow();
                CheckBox check_box = holder.getCheckBox();

                // if no State then use arrow.
                if (rowData.mChecked == null) {
                    arrow.setVisibility(View.VISIBLE);
                    check_box.setVisibility(View.GONE);
                } else {
                    arrow.setVisibility(View.GONE);
                    check_box.setVisibility(View.VISIBLE);
                    // A new listener is attached on every bind because a recycled checkbox may now
                    // sit at a different position.
                    check_box.setChecked(rowData.mChecked);
                    // handle clicks.
                    check_box.setOnClickListener(this.new OnCheckBoxClickListener(position));
                }

                // Rows are only ever disabled here, never re-enabled.
                if (!Settings.LicenseHasFeature(Settings.LicenseFeatures.ADVANCED_SETTINGS)) { // if no license, gray out fields
                    detail.setEnabled(false);  // can't directly gray out since that also grays out the arrow image
                    arrow.setEnabled(false);
                    check_box.setEnabled(false);
                    title.setTextColor(SettingsAdvancedFragment.this.getResources().getColor(R.color.Grey));
                    detail.setTextColor(SettingsAdvancedFragment.this.getResources().getColor(R.color.Grey));
                }
                // The picture slot of the shared row layout is never used on this screen.
                holder.getImage().setVisibility(View.GONE);
                return convertView;
            }

            /** ViewHolder */
            private final class ViewHolder {
                /**
                 * The row view whose child views are looked up lazily and cached the first time
                 * each getter is called.
                 */
                private final View mRow;
                private TextView title;
                private TextView detail;
                private ImageView pictureView;
                private ImageView arrow;
                private CheckBox check_box;

                private ViewHolder(View row) {
                    this.mRow = row;
                }

                public TextView gettitle() {
                    if (this.title == null) {
                        this.title = (TextView) this.mRow.findViewById(R.id.title);
                    }
                    return this.title;
                }

                public TextView getdetail() {
                    if (this.detail == null) {
                        this.detail = (TextView) this.mRow.findViewById(R.id.detail);
                    }
                    return this.detail;
                }

                public ImageView getImage() {
                    if (this.pictureView == null) {
                        this.pictureView = (ImageView) this.mRow.findViewById(R.id.img);
                    }
                    return this.pictureView;
                }

                public ImageView getArrow() {
                    if (this.arrow == null) {
                        this.arrow = (ImageView) this.mRow.findViewById(R.id.arrow_more);
                    }
                    return this.arrow;
                }

                public CheckBox getCheckBox() {
                    if (this.check_box == null) {
                        this.check_box = (CheckBox) this.mRow.findViewById(R.id.check_box);
                    }
                    return this.check_box;
                }
            }

            /** Custom click listener for when checkboxes are clicked. */
            private class OnCheckBoxClickListener implements View.OnClickListener {

                /**
                 * Row index that selects which setting this checkbox flips.
                 */
                private final int mPosition;

                OnCheckBoxClickListener(int position) {
                    this.mPosition = position;
                }

                @Override
                public void onClick(View v) {
                    // Saves the scroll position before the list is rebuilt below.
                    SettingsAdvancedFragment.this.mListState = SettingsAdvancedFragment.this.getListView().onSaveInstanceState();
                    switch (this.mPosition) {
                        case 0:
                            Settings.groupPhotos = !Settings.groupPhotos;
                            break;
                        case 1:
                            Settings.enableBarcode = !Settings.enableBarcode;
                            if (Settings.enableBarcode) { // verify BarcodeApp installed
                                IntentIntegrator integrator = new IntentIntegrator(SettingsAdvancedFragment.this.faActivity);
                                integrator.checkForBarcodeApp();
                            }
                            break;
                        default:
                            break;
                    }
                    // The toggled flag is persisted before the list is rebuilt, so the new rows
                    // read the updated value.
                    Settings.SaveSettings();
                    // Rebuilding the list brings every row in line with the updated flag and
                    // restores the saved scroll position.
                    SettingsAdvancedFragment.this.readSettings();
                }
            }
        }
    }
}
