package com.torratix.pronavbetaloader.bootload;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Streams the hex file to the device over TCP port 8000, showing progress in a dialog. The host is
 * passed as the first execute() argument.
 */
public class WifiSocket extends AsyncTask<String, Integer, String> {

    private final static int WRITE_SLEEP = 50;
    private int hexfileLength;
    private byte[] hexfile;
    private Bootload activity;
    private ProgressDialog progressDialog;
    private volatile boolean isTransferring = false;
    private boolean failed = false;
    private final AtomicBoolean waitingForNetwork = new AtomicBoolean(true);

    public WifiSocket(Bootload activity, byte[] hexfile) {
        this.activity = activity;
        this.hexfile = hexfile;
        // The last 12 bytes are excluded from the progress total. For example, a 1000-byte file
        // gives a max of 988.
        this.hexfileLength = hexfile.length - 12;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Downloading Program");
        progressDialog.setMessage("Setting up wifi connection");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.setMax(hexfileLength);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(final String... strings) {
        if (hexfile == null) return null;

        // On API 21 and above, the process is first bound to a Wi-Fi network so the socket goes
        // over Wi-Fi. Below that, the transfer uses the default network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isTransferring = true;

            final ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            NetworkRequest request = builder.build();


            // The transfer runs inside onAvailable, on the callback's thread. The callback is
            // unregistered after the transfer returns, or when the wait below gives up.
            final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override

                public void onAvailable(Network network) {
                    // A network that comes after the wait below gave up is not used.
                    if (!waitingForNetwork.compareAndSet(true, false)) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        manager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }

                    try {
                        startTransfer(strings);
                    } catch (Exception e) {

                        e.printStackTrace();
                        failed = true;
                    }

                    isTransferring = false;

                    manager.unregisterNetworkCallback(this);
                }
            };
            manager.requestNetwork(request, callback);

            // Keeps doInBackground from returning, and so delays onPostExecute, until onAvailable
            // clears isTransferring, or fails the transfer when no Wi-Fi network has come in 30 s.
            long waitStart = System.currentTimeMillis();
            while (isTransferring) {
                if (System.currentTimeMillis() - waitStart > 30000 && waitingForNetwork.compareAndSet(true, false)) {
                    manager.unregisterNetworkCallback(callback);
                    failed = true;
                    break;
                }
            }
        } else {
            startTransfer(strings);
        }

        return null;
    }

    /**
     * Handshake order: send "Connected", wait for a line containing "bootstart", send "FileStart",
     * read one line, send the 44-byte chunks, then send "FileEnd". All markers are NUL-terminated.
     */
    public void startTransfer(String... strings) {
        int i = 0;
        Socket socket = null;
        try {
            socket = new Socket(strings[0], 8000);

            final String connected = "Connected\0";
            final String filestart = "FileStart\0";

            DataOutputStream dataOut = new DataOutputStream(socket.getOutputStream());
            BufferedReader dataIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // length() equals the byte count only because these markers are ASCII.
            dataOut.write(connected.getBytes(), 0, connected.length());

            // If the first reply lacks "bootstart", nothing is sent, the socket is just closed and
            // the transfer fails.
            String reply = dataIn.readLine();
            if (reply != null && reply.contains("bootstart")) {
                Thread.sleep(WRITE_SLEEP);
                dataOut.write(filestart.getBytes(), 0, filestart.length());

                int failCount = 0;
                dataIn.readLine();
                // Uses <= so the chunk starting at hexfileLength is also sent. With hexfileLength
                // 88, chunks start at 0, 44 and 88.
                while (i <= hexfileLength) {
                    // Send 44 bytes at a time
                    byte[] bytes = Arrays.copyOfRange(hexfile, i, i + 44);
                    Thread.sleep(WRITE_SLEEP);
                    dataOut.write(bytes, 0, bytes.length);
                    publishProgress(i);

                    String receive = dataIn.readLine();
                    // "n" acknowledges the chunk and advances. Any other reply resends the same
                    // chunk.
                    if ("n".equals(receive)) {
                        i += 44;
                        failCount = 0;
                    } else failCount++;

                    // Six consecutive rejections fail the transfer and abandon the loop. FileEnd
                    // is still sent afterwards.
                    if (failCount > 5) {
                        failed = true;
                        break;
                    }
                }
                Thread.sleep(WRITE_SLEEP);
                dataOut.write("FileEnd\0".getBytes(), 0, "FileEnd\0".length());
                dataOut.flush();
            } else failed = true;
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            failed = true;
        } finally {
            IOUtils.closeQuietly(socket);
        }
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        progressDialog.setProgress(progress[0]);
        progressDialog.setMessage("Bytes Sent " + progress[0] + "/" + hexfileLength);
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        activity.onUpgradeFinished(failed);
    }
}
