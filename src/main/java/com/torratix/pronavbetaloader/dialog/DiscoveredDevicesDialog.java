/*
 * Shows a pick-list dialog of discovered Bluetooth devices, and when one is tapped it passes that
 * device to the application's btLE connectToBleDevice. setDiscoveredDevices must run before the
 * dialog is created, because onCreateDialog reads the labels it builds. The tapped index selects
 * from the filtered device list.
 */
package com.torratix.pronavbetaloader.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torratix.pronavbetaloader.application.ProNavBetaLoader;

import java.util.ArrayList;

public class DiscoveredDevicesDialog extends DialogFragment {

    private ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();
    private CharSequence[] devices;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The index which matches a position in discoveredDevices because both lists are filled in
        // step. For example, devices [unnamed, A] give one item, and index 0 selects A.
        builder.setTitle("Connect to a Device").setItems(devices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A failed connect is only printed, and the dialog still closes.
                try {
                    ((ProNavBetaLoader) getActivity().getApplication()).btLE.connectToBleDevice(discoveredDevices.get(which));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    public void setDiscoveredDevices(ArrayList<BluetoothDevice> devices) {
        // Only named devices are listed, so keep the device list aligned with the shown items
        discoveredDevices = new ArrayList<>();
        names.clear();
        for (BluetoothDevice device : devices) {
            if (device.getName() != null) {
                discoveredDevices.add(device);
                names.add(device.getName() + " " + device.getAddress());
            }
        }
        // If no device has a name, the array is empty and the list shows no items.
        this.devices = names.toArray(new CharSequence[names.size()]);
    }
}
