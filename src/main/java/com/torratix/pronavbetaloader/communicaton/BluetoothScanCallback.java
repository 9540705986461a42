package com.torratix.pronavbetaloader.communicaton;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.torratix.pronavbetaloader.dialog.DiscoveredDevicesDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan callback for API 21 and above. It keeps a growing list of matching devices and re-shows the
 * picker for each new one.
 */
public class BluetoothScanCallback extends ScanCallback {

    private Activity callbackActivity;
    private ArrayList<BluetoothDevice> devicesFound;
    private DiscoveredDevicesDialog devicesDialog;

    public BluetoothScanCallback(Activity callbackActivity) {
        super();
        this.callbackActivity = callbackActivity;
        devicesFound = new ArrayList<>();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        final BluetoothDevice btDevice = result.getDevice();

        // Skips devices already listed, so repeated advertisements do not reopen the dialog.
        if (!devicesFound.contains(btDevice)) {
             // "prona" is matched case-insensitively, but "MSB" only in upper case. Devices
             // without a name are ignored.
             if( btDevice != null && btDevice.getName() != null && ( btDevice.getName().toLowerCase().contains("prona") || btDevice.getName().contains("MSB"))){
                 if (devicesDialog != null) devicesDialog.dismiss();
                 devicesDialog = new DiscoveredDevicesDialog();

                 devicesFound.add(btDevice);

                 devicesDialog.setDiscoveredDevices(devicesFound);

                 devicesDialog.show(callbackActivity.getFragmentManager(), "Devices");
             }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batch results are only logged and never added to the picker.
        for (ScanResult sr : results) {
            Log.i("ScanResult - Results", sr.toString());
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.e("Scan Failed", "Error Code: " + errorCode);
    }
}
