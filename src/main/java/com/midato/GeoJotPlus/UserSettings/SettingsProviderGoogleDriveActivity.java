/*
 * Lets the user link a Google Drive account for cloud sync, or unlink it, through a list fragment
 * with two rows: "Choose An Account" and "Disconnect". Choosing opens the credential's account
 * picker. Its result comes back to this activity's onActivityResult, which stores the name in the
 * static Settings, saves it, sets it on the shared credential and runs MakeRequestTask to call the
 * Drive API. When that call fails for a recoverable reason, the task starts a Play Services or
 * authorization prompt, whose result re-enters onActivityResult under its own request code.
 * Disconnecting revokes the token over HTTP in a background task and clears the stored account.
 * The list, its clicks and the row colours all depend on the license having the CLOUD_SYNC
 * feature.
 */
package com.midato.GeoJotPlus.UserSettings;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.Toast;

import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingsProviderGoogleDriveActivity extends ActionBarActivity {
    private static final String TAG = "SettingsProviderGoogle";
    /**
     * Request codes for startActivityForResult; onActivityResult tells the account picker,
     * authorization and Play Services results apart by these values.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    /**
     * Item id for the Help entry added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int HELP_ID = Menu.FIRST;

    /**
     * Progress dialog shared with MakeRequestTask, which shows it in onPreExecute and dismisses it
     * in onPostExecute or onCancelled.
     */
    ProgressDialog mProgress;

    /**
     * Marks that one resume has already found Play Services missing; the next resume in that state
     * finishes the activity.
     */
    private boolean exitNext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mProgress = new ProgressDialog(this);
        mProgress.setMessage("Connecting to Google Drive");

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding it again would stack a second list on top.
        if (savedInstanceState == null) {
            SettingsProviderGoogleDriveFragment fragment = new SettingsProviderGoogleDriveFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    public void onPause() {
        // Sets the slide animation used as this activity leaves the screen.
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: on the first resume without Play Services, exitNext is false, so only the toast
        // shows and the flag is set; when the user comes back from the error dialog still without
        // the service, the flag is true and finish() runs.
        if(!isGooglePlayServicesAvailable()) {
            if(exitNext)
                finish();

            exitNext = true;

            Toast toast = Toast.makeText(getApplicationContext(),
                    "Google Play Services required: after installing, close and relaunch this app.",
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     * @param connectionStatusCode code describing the presence (or lack of)
     *     Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        Dialog dialog =
                GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode, SettingsProviderGoogleDriveActivity.this,
                        REQUEST_GOOGLE_PLAY_SERVICES);

        dialog.show();
    }

    /**
     * Returns true when Google Play Services is available, false otherwise
     */
    private boolean isGooglePlayServicesAvailable() {
        int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A recoverable status, such as an out-of-date install, also shows the fix-it dialog;
        // other non-success statuses return false silently.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS ) {
            return false;
        }
        return true;
    }



    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // Only an OK result that carries extras stores the picked name; result codes other
                // than OK and CANCELED leave the settings as they were.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    Settings.GoogleDriveAccount =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    Settings.SaveSettings();
                    Settings.googleDriveProvider.getCredential().setSelectedAccountName(Settings.GoogleDriveAccount);

                        // The credential now holds the picked account, so the Drive call in the
                        // task runs as that account.
                        new MakeRequestTask(Settings.googleDriveProvider.getCredential()).execute();
                } else if (resultCode == RESULT_CANCELED) {
                    // Cancelling the picker clears any earlier selection from both the saved
                    // settings and the credential.
                    Settings.GoogleDriveAccount = null;
                    Settings.SaveSettings();
                    Settings.googleDriveProvider.getCredential().setSelectedAccountName(null);

                    Toast toast = Toast.makeText(getApplicationContext(), "Account not selected", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            case REQUEST_AUTHORIZATION:
                // OK means the user granted access, so the Drive call is retried; anything else
                // sends the user back to the account picker.
                if (resultCode == RESULT_OK) {
                    new MakeRequestTask(Settings.googleDriveProvider.getCredential()).execute();
                }
                else {
                    startActivityForResult(
                            Settings.googleDriveProvider.getCredential().newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                }
                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // A failed or cancelled Play Services fix is checked again, which shows the dialog
                // once more if the problem is still recoverable.
                if (resultCode != RESULT_OK) {
                    isGooglePlayServicesAvailable();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hosts the settings list; each row's id is its index, and onListItemClick uses that id to
     * choose the action.
     */
    public static class SettingsProviderGoogleDriveFragment extends ListFragment {
        /**
         * Number of rows readSettings builds; ids 0 and 1 match the cases in readSettings and
         * onListItemClick.
         */
        private static final int settingsItems = 2;
        private List<RowData> data;
        private AlertDialog ad;
        private LayoutInflater mInflater;
        private CustomAdapter adapter;
        /**
         * Hosting activity, cast in onCreateView; the fragment must run inside
         * SettingsProviderGoogleDriveActivity or the cast throws.
         */
        private SettingsProviderGoogleDriveActivity faActivity;

        public SettingsProviderGoogleDriveFragment() {
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {

            super.onCreateView(inflater, container, savedInstanceState);
            faActivity = (SettingsProviderGoogleDriveActivity) getActivity();
            final View layout = inflater.inflate(R.layout.settings_view_container, container, false);
            setHasOptionsMenu(true);
            // The adapter inflates rows with this inflater, so onCreateView must run before the
            // list is first drawn.
            mInflater = (LayoutInflater) faActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return layout;
        }

        @SuppressWarnings("ConstantConditions")
        private void readSettings() {

            data = new ArrayList<RowData>(settingsItems);

            RowData rd = null;

            for (int i = 0; i < settingsItems; i++) {
                try {
                    final String detail;
                    final String title;
                    switch (i) {
                        case 0:
                            title = "Choose An Account";
                            // A null or empty account name shows the log-in-required string in
                            // place of a name.
                            if(Settings.GoogleDriveAccount != null && !Settings.GoogleDriveAccount.isEmpty() )
                                detail = Settings.GoogleDriveAccount;
                            else {
                                detail = getString(R.string.log_in_required);
                            }
                            break;
                        case 1:
                            title = "Disconnect";
                            detail = "";
                            break;

                        default:
                            title = "";
                            detail = "";
                            break;
                    }

                    rd = new RowData(i, title, detail, false);
                } catch (ParseException e) {
                    // no prob
                }
                data.add(rd);
            }
            if (adapter != null)
                adapter.notifyDataSetInvalidated();

            // A fresh adapter over the new list replaces the old one rather than updating it in
            // place.
            adapter = new CustomAdapter(faActivity, R.layout.settings_view_detail, data);
            setListAdapter(adapter);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs on every start, so the license warning appears each time the screen becomes
            // visible.
            warnIfNotLicensed();
        }

        private void warnIfNotLicensed() {
            // The OK button's listener is empty; pressing a dialog button still closes the dialog.
            if (!Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC)) {
                ad = new AlertDialog.Builder(faActivity).create();
                ad.setMessage(getString(R.string.license_feature_not_available));
                //noinspection ConstantConditions
                ad.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
                ad.show();
            }
        }

        @Override
        public void onDestroy() {
            // The dialog is kept in a field so it can be dismissed here; if it is still showing
            // when the fragment is destroyed, its window would leak.
            if (ad != null && ad.isShowing())
                ad.dismiss();

            super.onDestroy();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onResume() {
            // Rows are rebuilt before super.onResume(), and the activity result is delivered
            // before the resume, so the account row shows a name the picker has just stored.
            readSettings();

            super.onResume();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Without the CLOUD_SYNC feature, clicks do nothing; the rows are also greyed in
            // getView.
            if (!Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC))
                return;

            // Starting the picker through the activity keeps the request code as it is, so the
            // result reaches the activity's onActivityResult under REQUEST_ACCOUNT_PICKER.
            switch (data.get(position).mId) {
                case 0:
                    readSettings();
                    faActivity.startActivityForResult(Settings.googleDriveProvider.getCredential().newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                    break;
		    		case 1:
                        readSettings();
                        new DisconnectGoogleDrive().execute();
                        break;
                default:
                    break;
            }
            readSettings();
        }


        /**
         * The TextView id passed to the super constructor is not used for display, because getView
         * binds every view itself through a ViewHolder.
         */
        private final class CustomAdapter extends ArrayAdapter<RowData>  {
            private CustomAdapter(@NonNull Context context, int resource, @NonNull List<RowData> data) {
                super(context, resource, R.id.title /* dummy */, data);
            }

            @Override @NonNull
            public View getView(int position, View convertView, @NonNull final ViewGroup parent) {
                // A recycled row already carries its ViewHolder in its tag; a new row is inflated
                // and given one.
                View row = convertView;
                RowData rowData = getItem(position);

                if (row == null) {
                    row = mInflater.inflate(R.layout.settings_view_detail, parent, false);
                    ViewHolder holder = new ViewHolder(row);
                    row.setTag(holder);
                }

                ViewHolder holder = (ViewHolder) row.getTag();

                final TextView title = holder.gettitle();
                title.setText(rowData.mTitle);
                final TextView detail = holder.getdetail();
                detail.setText(rowData.mDetail);
                final CheckBox check_box = holder.getCheckBox();
                check_box.setChecked(rowData.mChecked);
                check_box.setOnClickListener(new OnCheckBoxClickListener(position));
                ImageView arrow = holder.getArrow();
                // Every row shows the chevron arrow and hides the checkbox and image, whatever its
                // RowData holds.
                arrow.setVisibility(View.VISIBLE);
                check_box.setVisibility(View.GONE);
                holder.getImage().setVisibility(View.GONE);

                // Unlicensed rows are disabled and greyed so they look inactive, matching the
                // early return in onListItemClick.
                if (!Settings.LicenseHasFeature(Settings.LicenseFeatures.CLOUD_SYNC)) {
                    detail.setEnabled(false);
                    arrow.setEnabled(false);
                    check_box.setEnabled(false);
                    title.setTextColor(getResources().getColor(R.color.Grey));
                    detail.setTextColor(getResources().getColor(R.color.Grey));
                }

                return row;
            }

            /**
             * Caches each child view on the first call to its getter, so findViewById runs at most
             * once per view for each row.
             */
            private final class ViewHolder {
                private CheckBox check_box;
                private ImageView arrow;
                private TextView title, detail;
                private ImageView pictureView;
                private final View mRow;

                private ViewHolder(View row) {
                    mRow = row;
                }

                public TextView gettitle() {
                    if (title == null) {
                        title = (TextView) mRow.findViewById(R.id.title);
                    }
                    return title;
                }

                public TextView getdetail() {
                    if (detail == null) {
                        detail = (TextView) mRow.findViewById(R.id.detail);
                    }
                    return detail;
                }

                public ImageView getImage() {
                    if (pictureView == null) {
                        pictureView = (ImageView) mRow.findViewById(R.id.img);
                    }
                    return pictureView;
                }

                public ImageView getArrow() {
                    if (arrow == null) {
                        arrow = (ImageView) mRow.findViewById(R.id.arrow_more);
                    }
                    return arrow;
                }

                public CheckBox getCheckBox() {
                    if (check_box == null) {
                        check_box = (CheckBox) mRow.findViewById(R.id.check_box);
                    }
                    return check_box;
                }

            }
            private class OnCheckBoxClickListener implements View.OnClickListener {
                private final int mPosition;

                OnCheckBoxClickListener(int position) {
                    mPosition = position;
                }

                @Override
                public void onClick(View v) {
                }
            }
        }

        /**
         * One list row: mId picks the action in onListItemClick, and mChecked is unboxed by
         * setChecked, so it must not be null; readSettings always passes false.
         */
        private static class RowData {
            int mId;
            String mTitle;
            String mDetail;
            Boolean mChecked;
            RowData(int id, String title, String detail, Boolean checked){
                mId = id;
                mTitle = title;
                mDetail = detail;
                mChecked = checked;
            }
        }

		/**
		 * Revokes the credential's token off the main thread, then clears the stored account on
		 * the main thread.
		 */
		private class DisconnectGoogleDrive extends AsyncTask<Void, Void, Void> {
            /**
             * Text for the result toast: the HTTP status message, "Error" on any exception, or
             * "Not logged in".
             */
            private String responseStr;

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The account is cleared whatever the outcome of the revoke, including "Error" and
                // "Not logged in".
                Settings.GoogleDriveAccount = null;
                Settings.googleDriveProvider.getCredential().setSelectedAccountName(Settings.GoogleDriveAccount);
                Settings.SaveSettings();
                Toast t = Toast.makeText(getContext().getApplicationContext(),
                        "Disconnected from Google Drive - " + responseStr, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                // Refreshes the rows so the account row falls back to the log-in-required text.
                readSettings();
            }

            @Override
            @Nullable
            protected Void doInBackground(Void... params) {
                // Names the worker thread so it can be told apart in logs and thread dumps.
                Thread.currentThread().setName(TAG);

                if(Settings.googleDriveProvider.getCredential() != null && Settings.googleDriveProvider.getLoggedIn()) {
                    try {
                        // GoogleAccountCredential.getToken blocks while fetching a token, which is
                        // why this runs in doInBackground.
                        String token = Settings.googleDriveProvider.getCredential().getToken();
                        HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
                        HttpRequestFactory requestFactory = httpTransport.createRequestFactory();
                        // The token goes to the OAuth revoke endpoint as a query parameter of a
                        // plain GET request.
                        GenericUrl url = new GenericUrl("https://accounts.google.com/o/oauth2/revoke?token=" + token);
                        HttpRequest request = requestFactory.buildGetRequest(url);
                        HttpResponse response = request.execute();
                        responseStr = response.getStatusMessage();
                        response.disconnect();
                    } catch (Exception e) {
                        responseStr = "Error";
                    }

                } else {
                    responseStr = "Not logged in";
                }
                return null;
            }
        }



    }

    /**
     * Checks the Drive connection by fetching the account's About data with the selected
     * credential, showing the progress dialog while it runs.
     */
    private final class MakeRequestTask extends AsyncTask<Void, Void, String> {
        private final Drive mService;
        private Exception mLastError;
        private String accountInfo;

        private MakeRequestTask(GoogleAccountCredential credential) {
            Log.d(TAG, "MakeRequestTast start");
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // Builds a Drive client on the Android HTTP transport and Jackson JSON; each request
            // is authorized with the given credential.
            mService = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("GeoJot+")
                    .build();
        }

        /**
         * Background task to call Drive API.
         * @param params no parameters needed for this task.
         */
        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "MakeRequestTast doInBackground");
            Thread.currentThread().setName(TAG + " MakeRequestTask");
            try {
                return getDataFromApi();
            } catch (Exception e) {
                // Any failure is kept and the task is cancelled, so onCancelled runs in place of
                // onPostExecute and decides whether to prompt the user.
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Fetch the account name and storage quota of the signed-in Drive account.
         * @return account description, or null if not logged in.
         * @throws java.io.IOException
         */
        private String getDataFromApi() throws IOException {
            // When the provider reports no login, no request is made and null is returned.
            if(Settings.googleDriveProvider.getLoggedIn() && mService != null) {

                About about = mService.about().get().execute();

                if (about != null) {
                    Long t = about.getQuotaBytesTotal();
                    Long u = about.getQuotaBytesUsed();


                    // Example: with both quota values present the text reads as the user's name,
                    // then used over total in short sizes for the current locale, with a trailing
                    // space; a missing quota value leaves only the name.
                    if (t != null && u != null) {
                        String total = Formatter.formatShortFileSize(getApplicationContext(), t);
                        String used = Formatter.formatShortFileSize(getApplicationContext(), u);

                        accountInfo = about.getName() + " " + used + " / " + total + " ";
                    } else {
                        accountInfo = about.getName();
                    }

                } else {
                    accountInfo = "Error - About is null";
                }

                return accountInfo;
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is showing during the
            // network call.
            mProgress.show();
        }

        @Override
        protected void onPostExecute(String output) {
            // Called only when doInBackground was not cancelled, that is when no exception was
            // caught.
            mProgress.dismiss();
            Toast t = Toast.makeText(getApplicationContext(),
                    "Connected to Google Drive", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }

        @Override
        protected void onCancelled() {
            mProgress.dismiss();
            // Only Play Services and user-recoverable auth errors prompt the user. Any other error
            // just closes the progress dialog.
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    // The Play Services dialog returns its result as REQUEST_GOOGLE_PLAY_SERVICES.
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // The consent screen from the auth exception returns as REQUEST_AUTHORIZATION,
                    // where an OK result runs a new MakeRequestTask.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            REQUEST_AUTHORIZATION);
                }
            }
        }
    }



    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the Help item in group 0 with order 1.
        menu.add(0, HELP_ID, 1, R.string.help);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case HELP_ID:
                // Opens the help viewer on the cloud help page, named by the helpPage extra.
                Intent i = new Intent(this, HelpActivity.class);
                i.putExtra("helpPage","Android-HelpCloud.html");
                startActivity(i);
                break;
            case android.R.id.home:
                // The Up arrow enabled in onCreate simply closes this screen.
                finish();
                break;
        }
        // Returns true for every item, including ids that match neither case.
        return true;
    }

}
