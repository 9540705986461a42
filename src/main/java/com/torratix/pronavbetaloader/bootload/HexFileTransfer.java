/*
 * Sends a firmware file to the device in 44-byte packets as a background task, with a progress
 * dialog shown on the UI thread. doInBackground picks the path from
 * Mode.values.connectedToIntegratedHub: over BLE it steps through a handshake driven by
 * btLE.bootloadState and reads replies that a callback stores in inputCommand; otherwise it talks
 * over a TCP socket on a Wi-Fi network. Both paths report trouble by setting failed instead of
 * throwing, and onPostExecute resets the shared Bluetooth state and hands failed to
 * Bootload.onUpgradeFinished.
 */
package com.torratix.pronavbetaloader.bootload;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;

import com.torratix.pronavbetaloader.communicaton.BluetoothLowEnergy;
import com.torratix.pronavbetaloader.mode.Mode;
import com.torratix.pronavbetaloader.mode.Values;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class HexFileTransfer extends AsyncTask<String, Integer, String> {
    /**
     * Pause in milliseconds after each write, before the reply is read.
     */
    private static int WRITE_SLEEP           = 50;
    private Bootload activity;
    private byte[] hexfile;

    private ProgressDialog progressDialog;
    private int hexfileLength;
    private BluetoothLowEnergy btLE;
    /**
     * Set before the Wi-Fi network request and cleared by its callback; doWifiInBackground spins
     * while it is true.
     */
    private volatile boolean isTransferring = false;
    /**
     * Written by the BLE callback thread and read by the background thread, hence volatile;
     * resetCommand sets it back to empty before each send.
     */
    private volatile String inputCommand = null;
    /**
     * Claimed once with compareAndSet by whichever comes first, the network callback or the 30 s
     * timeout, so only one of them acts.
     */
    private final AtomicBoolean waitingForNetwork = new AtomicBoolean(true);

    /**
     * Set by either path and read in onPostExecute; it only ever goes from false to true.
     */
    private boolean failed;


    HexFileTransfer(Bootload activity, byte[] hexfile, BluetoothLowEnergy btLE) {
        super();
        this.failed = false;
        this.activity = activity;
        this.hexfile = hexfile;
        // The last 12 bytes are left out of the count used for the progress maximum and the loop
        // bounds. Example: a 100-byte file gives 88, so the Bluetooth loop sends packets at
        // offsets 0 and 44; a file of 12 bytes or fewer gives 0 or less and no packets over
        // Bluetooth.
        this.hexfileLength = hexfile.length - 12;
        this.btLE = btLE;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(this.activity);//Show Progress Dialog
        progressDialog.setTitle("Downloading Program"); //Set Progress Dialog Text
        progressDialog.setMessage("Setting up connection");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        // Progress is counted in bytes, so the bar runs from 0 to hexfileLength.
        progressDialog.setMax(this.hexfileLength);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {

        if(Mode.values.connectedToIntegratedHub()){

            // Installed before anything is sent, so replies during the handshake and packet loop
            // land in inputCommand.
            this.btLE.setBootloadCommandCallback(new BluetoothLowEnergy.BootloadCommandCallback() {
                @Override
                public void bootloadCommandReceivedCallback(String command) {
                    inputCommand = command;
                }
            });

            doBluetoothInBackground();

        }else{
            return doWifiInBackground(strings);
        }
        // Both paths return null and onPostExecute does not read the result; the outcome travels
        // in failed.
        return null;
    }

    private String doWifiInBackground(final String... strings){
        if (this.hexfile == null) {
            return null;
        }
        // From Lollipop on, a Wi-Fi network is requested and the process bound to it, so the
        // socket opened in startWifiTransfer goes over Wi-Fi even when another network is the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isTransferring = true;
            final ConnectivityManager manager =  (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkRequest.Builder request = new NetworkRequest.Builder();
            request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // A network that comes after the wait below gave up is not used.
                    if (!waitingForNetwork.compareAndSet(true, false)) return;
                    // Marshmallow added bindProcessToNetwork; older versions use the static
                    // setProcessDefaultNetwork.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        manager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }

                    try {
                        // The whole socket transfer runs on the callback's thread, not on
                        // doInBackground's.
                        startWifiTransfer(strings);
                    }catch(Exception e){
                        e.printStackTrace();
                        failed = true;
                    }
                    isTransferring = false;

                    manager.unregisterNetworkCallback(this);
                }
            };
            manager.requestNetwork(request.build(), callback);
            // onAvailable runs on another thread. This loop holds doInBackground until that
            // callback clears isTransferring, or fails the transfer when no Wi-Fi network has come
            // within 30 s.
            long waitStart = System.currentTimeMillis();
            while(isTransferring){
                // Once the callback has claimed the flag this check can no longer succeed, so the
                // wait lasts as long as the transfer itself.
                if (System.currentTimeMillis() - waitStart > 30000 && waitingForNetwork.compareAndSet(true, false)) {
                    manager.unregisterNetworkCallback(callback);
                    failed = true;
                    break;
                }
            }




        }else {

            // Below Lollipop the socket uses the system's default routing.
            startWifiTransfer(strings);
        }

        return null;
    }

    /**
     * Posted to the UI thread because the dialog may only be changed there.
     */
    private final Runnable showConnectionFailed = new Runnable() {
        @Override
        public void run() {
            progressDialog.setMessage("Connection failed to initialize.");
        }
    };

    /**
     * Polls every 5 ms for up to 5 s while inputCommand still holds the empty value set by
     * resetCommand, then returns whatever is there; after a timeout that is still empty, which the
     * caller counts as a miss.
     */
    private String waitForCommand(){
        long startTime = System.currentTimeMillis();
        while(inputCommand == ""){
            try {
                Thread.sleep(5);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            if((System.currentTimeMillis() - startTime) > 5000){
                break;
            }
        }

        return inputCommand;
    }

    private void resetCommand(){
        inputCommand = "";
    }

    private void doBluetoothInBackground(){

        try {
            // One start time covers all three handshake loops below, so together they get 30 s.
            long connectionStart = System.currentTimeMillis();

            //Wait for client to connect
            while (this.btLE.bootloadState == BluetoothLowEnergy.STATE_UNINITIALIZED) {
                Thread.sleep(1000);
                long now = System.currentTimeMillis();
                if (now - connectionStart > 30000) {
                    // The failure message stays up for 5 s before returning, after which
                    // onPostExecute dismisses the dialog.
                    activity.runOnUiThread(showConnectionFailed);
                    failed = true;
                    Thread.sleep(5000);
                    return;
                }

            }

            //If connected
            while (this.btLE.bootloadState == BluetoothLowEnergy.STATE_SENT_BOOT) {

                long now = System.currentTimeMillis();
                if (now - connectionStart > 30000) {
                    activity.runOnUiThread(showConnectionFailed);
                    failed = true;
                    Thread.sleep(5000);
                    return;
                }

                //Send a connected command
                resetCommand();
                // Waits without a time limit while the link is down, then sends Connected and
                // FileStart a second apart.
                while(Mode.values.getCurrentMode() == Values.MODE_DISCONNECTED){ Thread.sleep(1000); }
                btLE.sendStringToDevice("Connected\0");
                Thread.sleep(1000);

                //Send a file start command
                btLE.sendStringToDevice("FileStart\0");
                Thread.sleep(1000);

            }

            //Resend the file start command while in the file start state
            while (this.btLE.bootloadState == BluetoothLowEnergy.STATE_SENT_CONNECTED) {

                long now = System.currentTimeMillis();
                if (now - connectionStart > 30000) {
                    activity.runOnUiThread(showConnectionFailed);
                    Thread.sleep(5000);
                    failed = true;
                    return;
                }


                while(Mode.values.getCurrentMode() == Values.MODE_DISCONNECTED){ Thread.sleep(1000); }
                btLE.sendStringToDevice("FileStart\0");
                Thread.sleep(1000);




            }

            int failTimes = 0;
            int bytesSent = 0;
            byte[] onePacket;

            /* Loop every 44 bytes */
            while (bytesSent < this.hexfileLength) {

                // Each packet is the 44 bytes starting at bytesSent; copyOfRange fills with zeros
                // any part past the end of the file.
                onePacket = Arrays.copyOfRange(this.hexfile, bytesSent, bytesSent + 44);
                // For bootloader version 150 or lower the packet is lengthened to 48 bytes, the
                // last four zero.
                if(BluetoothLowEnergy.bootloaderVersion <= 150){
                    onePacket = Arrays.copyOf(onePacket, 48);
                    onePacket[44] = 0x0;
                    onePacket[45] = 0x0;
                    onePacket[46] = 0x0;
                    onePacket[47] = 0x0;
                }


                // The 30 s limit restarts for each packet, and a timeout returns without sending
                // FileEnd.
                long disconnectStartTime = System.currentTimeMillis();
                while(Mode.values.getCurrentMode() == Values.MODE_DISCONNECTED){
                    long now = System.currentTimeMillis();
                    if (now - disconnectStartTime > 30000) {
                        failed = true;
                        return;
                    }

                    Thread.sleep(100);
                }

                resetCommand();
                btLE.sendByteArrayToDevice(onePacket);
                Thread.sleep(WRITE_SLEEP);
                // The offset is published before the reply, so the dialog shows the start of the
                // packet in flight.
                publishProgress(bytesSent);

                String answer = waitForCommand();

                // Any reply containing "pn" acknowledges the packet; otherwise the same packet is
                // sent again. 51 misses in a row fail the transfer, and each miss can take up to 5
                // s in waitForCommand.
                if(answer.contains("pn")) {
                    bytesSent += 44;
                    failTimes = 0;
                }else{
                    failTimes++;
                    if (failTimes > 50) {
                        failed = true;
                        return;
                    }

                }


                resetCommand();
            }

            Thread.sleep(WRITE_SLEEP);


            // FileEnd is resent every second, with no overall limit, until bootloadState becomes
            // STATE_SENT_FILEEND.
            while (this.btLE.bootloadState != BluetoothLowEnergy.STATE_SENT_FILEEND) {

                long disconnectStartTime = System.currentTimeMillis();
                while(Mode.values.getCurrentMode() == Values.MODE_DISCONNECTED){
                    long now = System.currentTimeMillis();
                    if (now - disconnectStartTime > 30000) {
                        failed = true;
                        return;
                    }

                    Thread.sleep(100);
                }



                //Send a file end command
                btLE.sendStringToDevice("FileEnd\0");
                Thread.sleep(1000);












            }
            // onPostExecute resets the same two values, so they are cleared on failure paths as
            // well.
            this.btLE.bootloadState = BluetoothLowEnergy.STATE_NONE;
            BluetoothLowEnergy.bootloaderVersion = 0;

        }catch(InterruptedException e){
            e.printStackTrace();
            // An interrupt anywhere in the exchange marks the transfer failed.
            failed = true;
        }
    }


    public void startWifiTransfer(String... strings) {
        Socket socket = null;
        try {
            // Connects to port 8000 on the host passed as the first argument; from Lollipop on
            // this runs on the network bound above.
            socket = new Socket(strings[0], 8000);
            String connectString = "Connected" + "\0";
            String fileStartString = "FileStart" + "\0";

            //Create output stream
            DataOutputStream dataOut = new DataOutputStream(socket.getOutputStream());
            BufferedReader dataIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            //Write connected to it
            dataOut.write(connectString.getBytes(), 0, connectString.length());

            // readLine blocks until the device sends a line end or closes the socket.
            String returnString = dataIn.readLine();
            // The device must reply with a line containing "bootstart". Otherwise nothing is sent,
            // the socket is closed and the transfer fails.
            if (returnString != null && returnString.contains("bootstart")) {

                Thread.sleep(WRITE_SLEEP);

                //Start run through of file contents.
                dataOut.write(fileStartString.getBytes(), 0, fileStartString.length());

                int failTimes = 0;
                // The reply to FileStart is read and not checked.
                returnString = dataIn.readLine();
                int i = 0;
                // The bound includes hexfileLength itself, so one more packet goes out than over
                // Bluetooth when it is a multiple of 44. Example: a 100-byte file gives 88, so
                // packets start at 0, 44 and 88; the last holds bytes 88 to 99 plus 32 zero bytes
                // from copyOfRange.
                while (i <= this.hexfileLength) {
                    byte[] onePacket = Arrays.copyOfRange(this.hexfile, i, i + 44);

                    Thread.sleep(WRITE_SLEEP);
                    dataOut.write(onePacket, 0, onePacket.length);
                    //Update the progress
                    publishProgress(i);

                    returnString = dataIn.readLine();
                    // Only an exact "n" reply advances. More than 5 misses in a row fail the
                    // transfer and end the loop, and "FileEnd" is still sent.
                    if ("n".equals(returnString)) {
                        i += 44;
                        failTimes = 0;
                    } else {
                        failTimes++;
                    }

                    if (failTimes > 5) {
                        failed = true;
                        break;
                    }
                }

                Thread.sleep(WRITE_SLEEP);
                String fileEndString = "FileEnd" + "\0";
                dataOut.write(fileEndString.getBytes(), 0, fileEndString.length());
                // Flushes so FileEnd is written out before the socket is closed in finally.
                dataOut.flush();
            } else {
                failed = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            failed = true;
        } finally {
            // Closing the socket also closes the streams made from it; closeQuietly ignores null,
            // as when the connect itself failed.
            IOUtils.closeQuietly(socket);
        }

    }

    @Override
    protected void onProgressUpdate(Integer...progress){
        // Runs on the UI thread with the offset passed to publishProgress.
        progressDialog.setProgress(progress[0]);
        progressDialog.setMessage("Bytes Sent " + progress[0] + "/" + this.hexfileLength);

    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on every outcome, so the Bluetooth state and bootloader version start clean for the
        // next transfer.
        this.btLE.bootloadState = BluetoothLowEnergy.STATE_NONE;
        BluetoothLowEnergy.bootloaderVersion = 0;

        progressDialog.dismiss();
        // Bootload moves to its finish screen and picks its message from failed.
        activity.onUpgradeFinished(failed);
    }
}
