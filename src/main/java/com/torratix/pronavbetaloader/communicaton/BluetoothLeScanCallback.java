package com.torratix.pronavbetaloader.communicaton;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.torratix.pronavbetaloader.dialog.DiscoveredDevicesDialog;

import java.util.ArrayList;

/**
 * Scan callback used below API 21. It shows a device-picker dialog listing every matching device
 * found so far.
 */
public class BluetoothLeScanCallback implements BluetoothAdapter.LeScanCallback {

    private Activity callbackActivity;
    private ArrayList<BluetoothDevice> devicesFound;
    private DiscoveredDevicesDialog devicesDialog;

    public BluetoothLeScanCallback(Activity callbackActivity) {
        this.callbackActivity = callbackActivity;
        devicesFound = new ArrayList<>();
    }

    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // onLeScan may arrive off the main thread. The list and dialog are only touched on the UI
        // thread.
        callbackActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!devicesFound.contains(device)) {

                    // "prona" is matched case-insensitively, but "MSB" only in upper case. Unnamed
                    // devices are skipped.
                    if(device != null && device.getName()!= null && (device.getName().toLowerCase().contains("prona") || device.getName().contains("MSB"))) {
                        // Each new match replaces the dialog with one showing the full list, so
                        // only one picker is ever open.
                        if (devicesDialog != null) {
                            devicesDialog.dismiss();
                        }
                        devicesDialog = new DiscoveredDevicesDialog();

                        devicesFound.add(device);
                        devicesDialog.setDiscoveredDevices(devicesFound);
                        devicesDialog.show(callbackActivity.getFragmentManager(), "Devices");
                    }
                }
            }
        });
    }
}
