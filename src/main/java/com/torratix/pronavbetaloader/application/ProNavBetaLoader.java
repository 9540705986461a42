/*
 * Creates the one BluetoothLowEnergy helper at process start; MainActivity and Bootload both read
 * this field, so they share it.
 */
package com.torratix.pronavbetaloader.application;

import android.app.Application;

import com.torratix.pronavbetaloader.communicaton.BluetoothLowEnergy;

public class ProNavBetaLoader extends Application {

    public BluetoothLowEnergy btLE;

    @Override
    public void onCreate() {
        super.onCreate();
        btLE = new BluetoothLowEnergy(getApplicationContext());
    }
}
