/*
 * Guides the user through a four-screen upgrade wizard held in steps and indexed by stepNumber: a
 * first screen, a Bluetooth connection screen, a Wi-Fi hotspot screen and a finish screen. The
 * Next button's text decides what a click does, and lockNext gates it; the connection poll, the
 * Wi-Fi receiver and the step methods change these. Once the user picks a firmware file,
 * onActivityResult reads it and starts HexFileTransfer, which calls onUpgradeFinished when done.
 * When Mode.values reports an integrated hub, the Wi-Fi screen is skipped and the file picker
 * opens straight from the connection screen.
 */
package com.torratix.pronavbetaloader.bootload;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torratix.pronavbetaloader.R;
import com.torratix.pronavbetaloader.application.ProNavBetaLoader;
import com.torratix.pronavbetaloader.communicaton.BluetoothLowEnergy;
import com.torratix.pronavbetaloader.mode.Mode;
import com.torratix.pronavbetaloader.mode.Values;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.apache.commons.io.IOUtils;

public class Bootload extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that ties the document picker's result back to onActivityResult.
     */
    private static final int READ_REQUEST_CODE = 42;
    private BluetoothLowEnergy btLE;


    /**
     * Index into steps of the visible screen, from 0 to 3; it only ever increases.
     */
    private int stepNumber = 0;
    /**
     * Screens in display order; the order of the add calls in onCreate fixes which index means
     * which screen.
     */
    private ArrayList<View> steps = new ArrayList<View>();
    private Button btnNext;
    private TextView connectionStatus;
    private TextView wifiDetails;
    private TextView finishedMessage;
    private ImageView diamondTut;
    private ImageView powerOffImg;
    /**
     * When true, Next is drawn gray and onClick ignores it.
     */
    private boolean lockNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.btLE = ((ProNavBetaLoader) getApplication()).btLE;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bootload);


        // goToNextStep only toggles the current and next views, so which screen shows first comes
        // from the layout's initial visibilities.
        steps.add(findViewById(R.id.step2));
        steps.add(findViewById(R.id.step3));
        steps.add(findViewById(R.id.step4));
        steps.add(findViewById(R.id.step6));

        btnNext = findViewById(R.id.next);
        btnNext.setOnClickListener(this);
        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.connectWifi).setOnClickListener(this);
        connectionStatus = findViewById(R.id.connection_status);
        wifiDetails = findViewById(R.id.wifiDetails);
        finishedMessage = findViewById(R.id.finishedMessage);
        TextView poweroff = findViewById(R.id.poweroffon);

        poweroff.setText(fromHtml("Please <b>completely power off and power back on</b> the ProNav Angler by <b>disconnecting and then reconnecting</b> the power cable to the upper unit, once finished you have <b><i>45 seconds</i></b> to complete the next step"));

        diamondTut = findViewById(R.id.diamond);
        powerOffImg = findViewById(R.id.poweroffonimg);

        // Next starts unlocked so the first screen can be left at once.
        lockNext = false;
        renderButtonStates();


        RuntimePermissions.requestActivityRuntimePermission(this, RuntimePermissions.GROUP_BOOTLOAD, RuntimePermissions.BOOTLOAD);

    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }


    @Override
    public void onResume() {
        super.onResume();
        renderButtonStates();
        // The receiver is unregistered in onDestroy, where an exception is only printed.
        registerWifiReceivers();
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            unregisterReceiver(mReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Moves forward one screen only when Next is unlocked and a later screen exists, then locks
     * Next until something clears it. The label and the integrated-hub skip are applied afterwards
     * even when no move happened. Example: onUpgradeFinished at step 1 with an integrated hub
     * clears the lock, moves to 2, and the skip branch then moves to 3, the finish screen.
     */
    public void goToNextStep() {
        if (canGotoNext() && stepNumber < steps.size() - 1) {
            steps.get(stepNumber).setVisibility(View.GONE);
            steps.get(stepNumber + 1).setVisibility(View.VISIBLE);
            stepNumber++;
            this.lockNext = true;
        }

        // onClick compares against this exact label to choose between advancing and opening the
        // picker.
        if (this.stepNumber == 1) {
            btnNext.setText("If diamond is red, click to continue");
        } else if(this.stepNumber == 2 && Mode.values.connectedToIntegratedHub()){
            //Skip wifi step

            steps.get(stepNumber).setVisibility(View.GONE);
            // The skip does not touch lockNext, so the lock set by the move above stays.
            steps.get(stepNumber + 1).setVisibility(View.VISIBLE);
            stepNumber++;
        }else {
            btnNext.setText("Next Step");
        }

        // Redraws the button so its color follows any lock change above.
        renderButtonStates();
    }

    /**
     * The handlers do nothing; the listener is attached in onResume and detached in onPause.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {}

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {}

        @Override
        public void onDfuCompleted(String deviceAddress) {}
    };

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }


    /**
     * Opens the system document picker over any openable file type; the choice comes back to
     * onActivityResult under READ_REQUEST_CODE.
     */
    public void performFileSearch() {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("*/*");

        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The whole file is read into memory. The host string is used only by the Wi-Fi path, as
        // strings[0]; the system property pronav.wifi.host can point it elsewhere.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The URI of the document selected by the user is contained in the returned intent.
            Uri uri = data.getData();
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(uri);
                new HexFileTransfer(this, IOUtils.toByteArray(is), this.btLE).execute(System.getProperty("pronav.wifi.host", "192.168.4.1"));

            } catch (IOException e) {
                Toast.makeText(this, "Error Loading Firmware", Toast.LENGTH_LONG).show();
                e.printStackTrace();


            } finally {
                // closeQuietly ignores null and swallows close errors, so the stream is released
                // whether reading succeeded or not.
                IOUtils.closeQuietly(is);
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.next:
                // A locked Next does nothing, even when its label is "Done".
                if(!canGotoNext()){ return ; }
                if(btnNext.getText().toString().equals("Next Step") || btnNext.getText().toString().equals("If diamond is red, click to continue")) {
                    // With an integrated hub these labels fall through to the check below instead
                    // of advancing, so the diamond label opens the picker from the connection
                    // screen.
                    if(!Mode.values.connectedToIntegratedHub()) {
                        goToNextStep();
                        break;
                    }
                }

                // && binds tighter than ||. The diamond text alone opens the picker, while "Start
                // Upgrade" also needs canGotoNext and a connection.
                if (canGotoNext() && Mode.values.getCurrentMode() == Values.MODE_CONNECTED && btnNext.getText().toString().equals("Start Upgrade") ||
                        btnNext.getText().toString().equals("If diamond is red, click to continue")) {
                    performFileSearch();
                }else if (btnNext.getText().toString().equals("Done")) {
                    // The shared BLE link is closed before the screen finishes.
                    btLE.close();
                    finish();
                }
            break;
            case R.id.connectWifi:
                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Request code 11 is not handled in onActivityResult; the resulting Wi-Fi
                // connection is noticed by mReceiver instead.
                startActivityForResult(i, 11);

            break;
            case R.id.connect:
                // Starts a fresh scan, then a poll that tracks the connection while the connection
                // screen shows.
                this.btLE.disconnectAndScanBluetoothDevices(this);
                startConnectionCheckThread();

            break;
        }

    }


    private boolean canGotoNext() {
        // With stepNumber kept between 0 and 3 by goToNextStep, this is false only while lockNext
        // is set.
        return (!this.lockNext && stepNumber < steps.size());
    }

    private void renderButtonStates() {
        // Only the look changes; a gray button still reaches onClick, which checks canGotoNext
        // itself.
        btnNext.setAlpha(canGotoNext() ? 1 : 0.9f);
        btnNext.setBackgroundColor(canGotoNext() ? Color.parseColor("#f36523") : Color.GRAY);
    }


    private void startConnectionCheckThread() {
        new Thread(new Runnable() {
            // The poll repeats every 2 s until the connection step (index 1) is left or the screen
            // is destroyed.
            volatile boolean continueThread = true;
            @Override
            public void run() {
                while (continueThread) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Evaluated on the UI thread, where stepNumber and lockNext are
                            // changed, and read by the loop after its next sleep.
                            continueThread = stepNumber == 1 && !isDestroyed();
                            if (!continueThread) return;
                            // While connected, a locked Next is unlocked by a separate thread after a
                            // 5 s delay. Any other mode locks Next at once.
                            if (Mode.values.getCurrentMode() == Values.MODE_CONNECTED) {
                                connectionStatus.setText("Connected.");
                                // A new delayed unlock starts on every poll that finds the link up
                                // with Next still locked, so several can be pending at once.
                                if (lockNext) new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showBluetoothConnected();
                                            }
                                        });
                                    }
                                }).start();

                            } else {
                                connectionStatus.setText("Not connected.");
                                // While disconnected the diamond guide shows in place of the power
                                // image.
                                diamondTut.setVisibility(View.VISIBLE);
                                powerOffImg.setVisibility(View.GONE);
                                lockNext = true;
                                renderButtonStates();
                            }

                        }
                    });

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();


    }


    private void showBluetoothConnected() {
        // A delayed unlock that arrives after the connection step was left does nothing.
        if (stepNumber != 1) return;
        lockNext = false;
        renderButtonStates();

    }





    /**
     * Both actions go to the same mReceiver, which acts only on network state changes.
     */
    protected void registerWifiReceivers() {

        IntentFilter wifiStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        IntentFilter networkStateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        registerReceiver(mReceiver, wifiStateFilter);
        registerReceiver(mReceiver, networkStateFilter);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent when this activity is reused.
        setIntent(intent);
    }

    final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Wi-Fi on/off broadcasts are received but ignored here.
            if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                handleWifiStateChange(intent);
            }

        }
    };

    protected void handleWifiStateChange(Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        // Only the connected state is handled; connecting or disconnected updates leave the text
        // unchanged.
        if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            String ssid = wifiInfo.getSSID();

            // Updates apply only on the Wi-Fi screen; events on other screens are dropped.
            if (stepNumber == 2) {
                wifiDetails.setText("Currently connected to network: " + ssid);
                // contains instead of equals, so the quotes getSSID may put around the name do not
                // matter.
                if (ssid.contains("PronavWifi")) {
                    wifiDetails.setText("Currently connected to network: " + ssid + ", press start to upgrade your firmware. Once started, keep app active and do not walk away");
                    // With Next unlocked and labelled "Start Upgrade", the next click opens the
                    // file picker, provided Mode.values reports a connection.
                    lockNext = false;
                    btnNext.setText("Start Upgrade");
                    renderButtonStates();
                } else {
                    wifiDetails.setText("Currently connected to network: " + ssid + " please connect to the PronavWifi hotspot");
                }
            }
        }
    }

    public void onUpgradeFinished(boolean failed){
        // Clears any lock the connection check set during the transfer, advances to the final step,
        // then clears the lock that goToNextStep set, so "Done" can be pressed.
        lockNext = false;
        goToNextStep();
        lockNext = false;
        btnNext.setText("Done");
        renderButtonStates();
        // failed comes from HexFileTransfer and only picks the message; the screen moves on either
        // way.
        if(!failed) {
            finishedMessage.setText(fromHtml("Firmware Upgrade Was Successful. <b>Power off and power back</b> on your ProNav Device at this time and you can begin using it"));
        }else{
            finishedMessage.setText("Failed To Upgrade Firmware, Please Try Again");
        }

    }

}
