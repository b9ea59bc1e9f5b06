/*
 * Shows live distance, angle and height readings that arrive over Bluetooth, and lets the user
 * connect, disconnect and toggle auto-connect. The connection itself is the shared static
 * Settings.mBluetoothConnectService, which this screen creates, restarts or stops. Readings arrive
 * as broadcasts whose action is the package name plus ".BT.MSG_RCVD"; a receiver registered in
 * onResume and removed in onPause turns them into formatted text. Order matters: onCreate builds
 * Settings.mHandler, onStart enables Bluetooth or calls setupBluetoothConnect with that handler,
 * and onResume starts an idle service and may connect to the address passed in the
 * "device_address" extra. After every broadcast and every resume, refreshDisplay matches the
 * button and status text to the service state.
 */
package com.midato.GeoJotPlus.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.midato.GeoJotPlus.Home.HelpActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.Tools.Settings;

/**
 * Fields hold views looked up once in onCreate, while the connection, handler and saved options
 * live in static Settings fields, so they outlive any one instance of this activity.
 */
public class BluetoothConnect extends ActionBarActivity {

    // Debugging
    private static final String TAG = "BluetoothConnect";
    /**
     * Menu.FIRST is the item id of the only menu entry added, so onOptionsItemSelected can tell it
     * apart from the Up button's android.R.id.home.
     */
    private static final int HELP_ID = Menu.FIRST;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * The two request codes tell onActivityResult whether a result came from the device picker or
     * from the system prompt that enables Bluetooth.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    // Name of the connected device
    private static String mConnectedDeviceName = null;

    // Array adapter for the conversation thread
    private ArrayAdapter<String> mConversationArrayAdapter;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Text views for each reading; clearValues fills them with placeholders, and the broadcast
     * receiver overwrites only those whose extra is present.
     */
    private TextView distanceView;
    private TextView slopeDistanceView;
    private TextView verticalDistanceView;
    private TextView azimuthView;
    private TextView inclineView;
    private TextView heightView;

    private TextView mStatus;

    private Button mConnectButton;
    private CheckBox cbAutoConnect;

    /**
     * Address from the launching intent's "device_address" extra; when non-empty, onResume
     * connects to it right after starting an idle service.
     */
    private String auto_device;

    /**
     * Created only when a Bluetooth adapter exists, so onPause has to null-check it before
     * unregistering.
     */
    private BroadcastReceiver messageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar can return null, hence the guard before enabling Up navigation.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Device to connect to automatically, if any
        auto_device = getIntent().getStringExtra("device_address");

        // Set up the window layout
        setContentView(R.layout.bt_settings);

        mStatus = (TextView) findViewById(R.id.statusTextView);

        distanceView = (TextView) findViewById(R.id.hdTextView);
        slopeDistanceView = (TextView) findViewById(R.id.sdTextView);
        verticalDistanceView = (TextView) findViewById(R.id.vdTextView);
        azimuthView = (TextView) findViewById(R.id.azTextView);
        inclineView = (TextView) findViewById(R.id.inTextView);
        heightView = (TextView) findViewById(R.id.htTextView);

        cbAutoConnect = (CheckBox) findViewById(R.id.cbAutoConnect);
        cbAutoConnect
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Stores and persists the new choice; readSettings then sets the box to
                        // the saved value, which equals isChecked, and setting an unchanged
                        // checked state does not call this listener again, so there is no loop.
                        Settings.BluetoothAutoConnect = isChecked;
                        Settings.SaveSettings();
                        readSettings();

                    }
                });

        mConnectButton = (Button) findViewById(R.id.connectButton);

        mConnectButton.setOnClickListener(new View.OnClickListener() {

            // Works as a toggle: any state other than STATE_NONE (connecting or connected) is
            // stopped; otherwise the service is created or restarted and the device picker opens,
            // and its choice returns through onActivityResult with REQUEST_CONNECT_DEVICE.
            @Override
            public void onClick(View v) {
                // Launch the DeviceListActivity to see devices and do scan
                // stop an actual connection if trying to connect or connected
                if (Settings.mBluetoothConnectService != null && Settings.mBluetoothConnectService.getState() != BluetoothConnectService.STATE_NONE) {
                    // we are either trying to connect or already connected
                    Settings.mBluetoothConnectService.stop();
                } else {
                    // we need to connect
                    if (Settings.mBluetoothConnectService == null) {
                        //service not created yet
                        setupBluetoothConnect();
                    } else {
                        //service was stopped;
                        Settings.mBluetoothConnectService.start();
                    }
                    // The picker opens whether the service was just created or restarted; the
                    // chosen address is used only if the service exists when the result arrives.
                    Intent serverIntent = new Intent(BluetoothConnect.this,
                            BluetoothDeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                }

            }
        });

        // Placeholders are shown before any reading arrives; clearValues calls contains on
        // Settings.BluetoothDeviceName, so that name must be non-null here.
        clearValues();

        readSettings();

        // If the adapter is null, then Bluetooth is not supported
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a default adapter the device has no Bluetooth, so the activity shows a message
        // and closes; no receiver or handler is set up in that case.
        if (mBluetoothAdapter == null) {

            Toast.makeText(this, R.string.bluetooth_not_available,
                    Toast.LENGTH_LONG).show();
            finish();

        } else {

            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Compared with the same package-based string that onResume passes to its
                    // IntentFilter; both must change together.
                    if (action.equals(Settings.context.getPackageName() + ".BT.MSG_RCVD")) {

                        // Every field is reset first, so a reading missing from this broadcast
                        // shows its placeholder rather than a stale value.
                        clearValues();

                        // Precision is 2 decimals when the device name contains "TP200X",
                        // otherwise 1; it is worked out again on each broadcast, so it follows the
                        // current Settings.BluetoothDeviceName.
                        int decimals;
                        if (Settings.BluetoothDeviceName.contains("TP200X"))
                            decimals = 2;
                        else
                            decimals = 1;


                        // Each reading is read only if its extra is present; the extra keys are
                        // string resources, so the sender must use the same resource text.
                        if (intent.hasExtra(getString(R.string.Distance))) {
                            Float laser_dist = intent.getExtras().getFloat(
                                    getString(R.string.Distance));

                            distanceView.setText(Settings.formatDistance(
                                    (double) laser_dist, decimals));
                        }

                        if (intent.hasExtra(getString(R.string.Slope))) {
                            Float laser_slope_dist = intent.getExtras()
                                    .getFloat(getString(R.string.Slope));
                            slopeDistanceView.setText(Settings.formatDistance(
                                    (double) laser_slope_dist, decimals));
                        }

                        if (intent.hasExtra(getString(R.string.Vertical))) {
                            Float laser_vertical_dist = intent.getExtras()
                                    .getFloat(getString(R.string.Vertical));
                            verticalDistanceView
                                    .setText(Settings.formatDistance(
                                            (double) laser_vertical_dist,
                                            decimals));
                        }

                        if (intent.hasExtra(getString(R.string.Incline))) {
                            Float laser_incline = intent.getExtras()
                                    .getFloat(getString(R.string.Incline));

                            // Incline is formatted here rather than through Settings: with
                            // decimals 1 a value of 12.34 becomes "12.3°", with 2 it becomes
                            // "12.34°"; String.format uses the default locale, so the separator
                            // may be a comma.
                            inclineView
                                    .setText(String
                                            .format(decimals == 1 ? "%1.1f°"
                                                            : "%1.2f°",
                                                    laser_incline));
                        }

                        if (intent.hasExtra(getString(R.string.Azimuth))) {
                            Float laser_azi = intent.getExtras().getFloat(
                                    getString(R.string.Azimuth));

                            // formatDirection gets the azimuth, three null arguments and the
                            // precision; clearValues uses the no-argument overload for the
                            // placeholder.
                            azimuthView.setText(Settings.formatDirection(
                                    laser_azi, null, null, null, decimals));
                        }

                        if (intent.hasExtra(getString(R.string.Height))) {
                            Float laser_height = intent.getExtras().getFloat(
                                    getString(R.string.Height));

                            heightView.setText(Settings.formatDistance(
                                    (double) laser_height, decimals));
                        }

                        if (intent.hasExtra(getString(R.string.LaserModel))) {
                            // Kept in a static field, so the model name outlives this instance and
                            // refreshDisplay shows it whenever the state is STATE_CONNECTED.
                            mConnectedDeviceName = intent.getExtras().getString(getString(R.string.LaserModel));

                            mStatus.setText(mConnectedDeviceName);
                        }

                        if (intent.hasExtra(getString(R.string.LaserNMEA))) {
                            String laser_nmea = intent.getExtras().getString(getString(R.string.LaserNMEA));
                            // Raw sentence lines are appended to the log list that
                            // setupBluetoothConnect binds.
                            mConversationArrayAdapter.add(laser_nmea);
                        }

                        // refreshDisplay calls clearValues when the service is connecting or idle,
                        // so the readings set above stay visible only while the state is
                        // STATE_CONNECTED.
                        refreshDisplay();
                    }
                }
            };

            // A fresh handler is made on each creation and handed at once to an existing service;
            // setupBluetoothConnect, run later from onStart or onActivityResult, passes this same
            // handler to a new service.
            Settings.mHandler = new Settings.BluetoothMessageHandler();
            if (Settings.mBluetoothConnectService != null)
                Settings.mBluetoothConnectService.setHandler(Settings.mHandler);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Syncs the checkbox with the stored auto-connect flag; called on create, after each toggle
     * and from refreshDisplay.
     */
    private void readSettings() {
        cbAutoConnect.setChecked(Settings.BluetoothAutoConnect);
    }

    /**
     * Writes placeholder text to every reading; the incline placeholder has as many dashes after
     * the point as the precision, e.g. "--.--°" when the device name contains "TP200X".
     */
    private void clearValues() {
        int decimals;
        if (Settings.BluetoothDeviceName.contains("TP200X"))
            decimals = 2;
        else
            decimals = 1;

        distanceView.setText(Settings.formatDistance(null, decimals));
        slopeDistanceView.setText(Settings.formatDistance(null, decimals));
        verticalDistanceView.setText(Settings.formatDistance(null, decimals));
        azimuthView.setText(Settings.formatDirection());
        inclineView.setText(decimals == 1 ? "--.-°" : "--.--°");
        heightView.setText(Settings.formatDistance(null, decimals));
    }

    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        // setupBluetoothConnect() will then be called during onActivityResult
        if (mBluetoothAdapter != null) {
            // If Bluetooth is off, the system prompt is shown and setup waits for its result;
            // otherwise setup runs on every start, which binds a new, empty adapter to the log
            // list.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                // Otherwise, set up the connection
            } else {

                setupBluetoothConnect();

            }
        }
    }

    /**
     * No service or STATE_NONE gives a green Connect button and the not-connected title,
     * STATE_CONNECTING a red stop button, and STATE_CONNECTED a red Disconnect button with the
     * model name. Any other state leaves the views as they were.
     */
    private void refreshDisplay() {
        readSettings();

        if (Settings.mBluetoothConnectService == null) {
            mConnectButton.setText(R.string.Connect);
            mConnectButton.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.button_green_selector));
            mStatus.setText(R.string.title_not_connected);
        } else {

            // 3 = connected, 2 = connecting, 0 = not connected
            switch (Settings.mBluetoothConnectService.getState()) {
                case BluetoothConnectService.STATE_CONNECTED:
                    mStatus.setText(mConnectedDeviceName);
                    mConnectButton.setText(R.string.Disconnect);
                    mConnectButton.setBackgroundDrawable(
                            getResources().getDrawable(R.drawable.button_red_selector));
                    break;

                case BluetoothConnectService.STATE_CONNECTING:
                    mStatus.setText(R.string.title_connecting);
                    mConnectButton.setText(R.string.stop);
                    mConnectButton
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.button_red_selector));

                    clearValues();
                    break;
                case BluetoothConnectService.STATE_NONE:
                    mConnectButton.setText(R.string.Connect);
                    mConnectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green_selector));
                    mStatus.setText(R.string.title_not_connected);

                    clearValues();
                    break;
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the single help entry in group 0 with order 1, using HELP_ID as its id.
        menu.add(0, HELP_ID, 1, R.string.help);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case HELP_ID:
                Intent i = new Intent(this, HelpActivity.class);
                // The help page name is passed as an extra for HelpActivity to load.
                i.putExtra("helpPage", "Android-HelpSettingsLaser.html");
                startActivity(i);
                break;

            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, including ones not handled above.
        return (true);
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, so broadcasts sent while paused are not
        // shown; the refreshDisplay call at the end of this method brings the button and status up
        // to date.
        registerReceiver(messageReceiver, new IntentFilter(
                Settings.context.getPackageName() + ".BT.MSG_RCVD"));

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity
        // returns.
        if (Settings.mBluetoothConnectService != null) {
            // Only if the state is 0 (none), do we know that we haven't
            // started already
            if (Settings.mBluetoothConnectService.getState() == BluetoothConnectService.STATE_NONE) {

                // start the service
                Settings.mBluetoothConnectService.start();

                // Auto-connect runs only when the service was idle, so resuming while connecting
                // or connected does not start a second attempt.
                if (auto_device != null && !auto_device.isEmpty()) {

                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(auto_device);
                    // attempt to connect to the device
                    Settings.mBluetoothConnectService.connect(device);
                }
            }
        }

        refreshDisplay();

    }

    /**
     * Makes a fresh log adapter and binds it to the list, then either creates the shared service
     * with Settings.mHandler or points the existing one at it, so service messages reach the
     * handler built in onCreate.
     */
    private void setupBluetoothConnect() {

        // Initialize the array adapter for the conversation thread
        mConversationArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.bt_message);

        ListView mConversationView = (ListView) findViewById(R.id.dataLog);
        mConversationView.setAdapter(mConversationArrayAdapter);

        // Initialize the BluetoothConnectService only if connection is not
        // established otherwise  set the handler so the app gets information
        if (Settings.mBluetoothConnectService == null)
            Settings.mBluetoothConnectService = new BluetoothConnectService(Settings.mHandler);
        else
            Settings.mBluetoothConnectService.setHandler(Settings.mHandler);

    }

    @Override
    public synchronized void onPause() {
        // Sets the slide transition used when leaving this screen.
        overridePendingTransition(
                R.anim.slide_in_left, android.R.anim.slide_out_right);

        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_CONNECT_DEVICE:

                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(
                            "device_address");
                    // The picked address is saved as the last device before connecting, so it is
                    // stored even when no service exists and no connection is tried.
                    Settings.BluetoothLastDevice = address;
                    Settings.SaveSettings();
                    // Get the BLuetoothDevice object
                    BluetoothDevice device = mBluetoothAdapter
                            .getRemoteDevice(address);
                    // Attempt to connect to the device
                    if (Settings.mBluetoothConnectService != null)
                        Settings.mBluetoothConnectService.connect(device);
                }
                break;
            // Bluetooth is required: a refusal shows a message and closes the screen, while
            // acceptance runs the setup that onStart skipped.
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up the connection
                    setupBluetoothConnect();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_enabled_leaving,
                            Toast.LENGTH_LONG).show();
                    finish();
                }
        }
    }

}
