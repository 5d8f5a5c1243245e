/*
 * Lets the user pick a Bluetooth printer. Paired devices are listed at once, and a scan fills a
 * second list with unpaired devices found by discovery. Tapping an entry in either list returns
 * that device's address. Both lists hold "name\naddress" strings, which is why the click handler
 * cuts the address off the end. The receiver is registered in onCreate and unregistered in
 * onDestroy, and discovery is cancelled both when a device is chosen and when the screen is
 * destroyed.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Bluetooth printer picker (started for result by BtPrint4): lists the paired devices and, after
 * "Tara", the devices found nearby. A tap answers RESULT_OK with extra "device_address".
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    public BluetoothAdapter bluetoothAdapter;
    public ArrayAdapter<String> pairedDevices;
    public ArrayAdapter<String> newDevices;
    public TextView statusView;

    /**
     * Runs while discovery is going on. Each found device that is not bonded is added, since
     * bonded ones already appear in the paired list. The finished event then sets the status text
     * from how many were found.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    newDevices.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                statusView.setText(newDevices.getCount() == 0 ? "Cihaz bulunamadı" : "Yazıcı seçiniz");
            }
        }
    };

    public final AdapterView.OnItemClickListener deviceClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            bluetoothAdapter.cancelDiscovery();
            String info = (String) parent.getItemAtPosition(position);
            Intent intent = new Intent();
            // A Bluetooth address written as text is 17 characters (six hex pairs and five
            // colons), so the last 17 characters of the "name\naddress" entry are the address.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Set first so that leaving with Back, without tapping a device, reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        statusView = (TextView) findViewById(R.id.device_status);

        pairedDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        newDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView pairedList = (ListView) findViewById(R.id.paired_devices);
        pairedList.setAdapter(pairedDevices);
        pairedList.setOnItemClickListener(deviceClick);
        ListView newList = (ListView) findViewById(R.id.new_devices);
        newList.setAdapter(newDevices);
        newList.setOnItemClickListener(deviceClick);

        ((Button) findViewById(R.id.button_scan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusView.setText("Aranıyor...");
                newDevices.clear();
                // A discovery that is already running is cancelled and restarted, so pressing the
                // button again starts a fresh scan over the cleared list.
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.startDiscovery();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);

        // Each device already paired with this phone is shown in the same name-newline-address
        // form that the click handler parses.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            pairedDevices.add(device.getName() + "\n" + device.getAddress());
        }
        statusView.setText(pairedDevices.getCount() == 0 ? "Eşleşmiş cihaz yok" : "Yazıcı seçiniz");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(receiver);
    }
}
