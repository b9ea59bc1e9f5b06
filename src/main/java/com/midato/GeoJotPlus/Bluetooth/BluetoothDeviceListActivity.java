/*
 * Shows the adapter's bonded devices as two-line rows of name and address. A parallel list holds
 * the addresses in the same order, so a tapped row's position picks its address. The activity
 * result stays RESULT_CANCELED until a row is tapped; the tap then sets RESULT_OK and finishes.
 */
package com.midato.GeoJotPlus.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices. A tap returns RESULT_OK with the device's MAC address in
 * the extra "device_address".
 */
public class BluetoothDeviceListActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Result is cancelled unless a device is picked
        setResult(Activity.RESULT_CANCELED);

        ArrayAdapter<String> devicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Filled in the same loop as the rows, so index n here always matches row n. It is final
        // so the click listener can read it.
        final ArrayList<String> addresses = new ArrayList<String>();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter is null on a device without Bluetooth; the list then stays empty and
        // the toast below is shown.
        Set<BluetoothDevice> pairedDevices = adapter == null ? null : adapter.getBondedDevices();
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                devicesAdapter.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        if (addresses.isEmpty())
            Toast.makeText(this, "No paired devices", Toast.LENGTH_LONG).show();

        ListView listView = new ListView(this);
        listView.setAdapter(devicesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The address is taken from the list rather than parsed out of the row text.
                intent.putExtra("device_address", addresses.get(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        setContentView(listView);
    }
}
