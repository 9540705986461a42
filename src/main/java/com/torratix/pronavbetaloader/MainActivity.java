/*
 * Home screen with two firmware upgrade routes. The hub route scans over BLE through the shared
 * BluetoothLowEnergy helper, then hands the chosen device to the DFU library's service with a
 * firmware zip picked from the device's name. The other route only opens the Bootload activity,
 * which runs its own step-by-step flow. A DFU progress listener is attached only between onResume
 * and onPause.
 */
package com.torratix.pronavbetaloader;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.torratix.pronavbetaloader.application.ProNavBetaLoader;
import com.torratix.pronavbetaloader.bootload.Bootload;
import com.torratix.pronavbetaloader.communicaton.BluetoothLowEnergy;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class MainActivity extends AppCompatActivity {

    private BluetoothLowEnergy btLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
   	    // Shared helper created once in ProNavBetaLoader.onCreate, so this screen and Bootload act
   	    // on the same Bluetooth state.
   	    this.btLE = ((ProNavBetaLoader)getApplication()).btLE;


    }


    public void upgradeHub(View v){

        this.btLE.scanBluetoothDevicesForCallback(this, new BluetoothLowEnergy.DeviceChosenCallback() {
            @Override
            public void onDeviceChosen(BluetoothDevice device) {
                onDeviceSelected(device, true);
            }
        });
    }


    public void upgradeProNav(View v){
        Intent intent = new Intent(this, Bootload.class);
        startActivity(intent);
    }

    public void onDeviceSelected(BluetoothDevice device, boolean isHub) {

        // The shared BLE link is closed before the DFU service gets the device address, even when
        // the name check below then refuses the device.
        this.btLE.close();
        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                .setDeviceName(device.getName())
                .setKeepBond(false);

        // On Android 8.0 and later the DFU service's notification needs a channel, which the
        // library creates here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }

        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);


        // Matching ignores case and the first branch wins, so a name containing both phrases gets
        // the first zip.
        if(device.getName().toLowerCase().contains("pronav central")){
            // ProNav Central hub, load its firmware
            starter.setZip(R.raw.pronav_conn_hub_firmware_v0_0_6);
        }else if(device.getName().toLowerCase().contains("pronav_hub")){
            // ProNav hub, load its firmware
            starter.setZip(R.raw.pronav_conn_hub_firmware_v0_0_1);
        }else{
            // An unrecognised name shows a toast and returns without starting the service.
            Toast.makeText(this, "Unable to Bootload this device", Toast.LENGTH_LONG).show();
            return ;
        }

        starter.start(this, RemoteUpgradeService.class);
    }

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) { }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) { }

    };


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so progress events reach this listener only while
        // the screen is in front.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

}
