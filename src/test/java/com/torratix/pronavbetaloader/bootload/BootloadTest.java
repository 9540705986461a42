/*
 * Drives the Bootload activity's upgrade steps under Robolectric, opening it from the intent
 * MainActivity starts. The tests check which step is visible, the Next button's text and colour,
 * and what the unit received. BleBootloader answers the app's GATT writes through shadowed
 * callbacks, and WifiBootloader is a TCP server on loopback port 8000 run on its own thread.
 * Transfers finish after the clicks that start them, so waitFor polls a condition while draining
 * the main looper.
 */
package com.torratix.pronavbetaloader.bootload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torratix.pronavbetaloader.MainActivity;
import com.torratix.pronavbetaloader.R;
import com.torratix.pronavbetaloader.application.ProNavBetaLoader;
import com.torratix.pronavbetaloader.communicaton.BluetoothLowEnergy;
import com.torratix.pronavbetaloader.mode.Mode;
import com.torratix.pronavbetaloader.mode.Values;
import com.torratix.pronavbetaloader.stubs.BleBootloader;
import com.torratix.pronavbetaloader.stubs.WifiBootloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BootloadTest {

    /**
     * Next carries this text on step 3 while it is still locked.
     */
    private static final String DIAMOND = "If diamond is red, click to continue";
    /**
     * The finished view is expected to show this message after any Wi-Fi transfer that fails.
     */
    private static final String FAILED = "Failed To Upgrade Firmware, Please Try Again";

    ProNavBetaLoader app;
    BluetoothAdapter adapter;
    Bootload bootload;
    Button next;

    @Before
    public void openFromMainActivity() {
        // Mode.values is static, so without this each test would start from the values the
        // previous test left.
        Mode.values = new Values();
        app = (ProNavBetaLoader) RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls upgradeProNav directly and builds Bootload from the intent it started, so the
        // activity gets whatever extras MainActivity put there.
        main.upgradeProNav(null);
        bootload = Robolectric.buildActivity(Bootload.class, shadowOf(main).getNextStartedActivity()).setup().get();
        next = bootload.findViewById(R.id.next);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(20, done);
    }

    /**
     * Fails with "timed out" once the deadline passes; otherwise each round sleeps 50 ms and
     * drains the main looper, so UI updates posted from transfer threads get to run. The 20 s
     * default allows about 400 rounds (20000 / 50).
     */
    static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    String text(int id) {
        return ((TextView) bootload.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return bootload.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Next counts as unlocked when its background colour is anything but gray; the cast assumes a
     * ColorDrawable and throws on any other background.
     */
    boolean unlocked() {
        return ((ColorDrawable) next.getBackground()).getColor() != Color.GRAY;
    }

    /** Leaves the opening step, then connects to the unit through the connect button and the picker. */
    BleBootloader connectThroughPicker(String name) throws InterruptedException {
        // Version 151 makes the unit answer "startbt151"; the version test below shows that such a
        // unit gets unpadded 44-byte packets.
        BleBootloader unit = new BleBootloader(adapter, name, 151);
        next.performClick();
        bootload.findViewById(R.id.connect).performClick();
        // The connect click has started a scan, so advertise reaches it, and idling lets the
        // picker list the unit before its first row is chosen.
        unit.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // Choosing the row made the app call connectGatt, which the unit intercepted, and connect
        // now reports the link as up.
        unit.connect();
        waitFor(() -> text(R.id.connection_status).equals("Connected."));
        return unit;
    }

    static byte[] firmware(int length) {
        byte[] data = new byte[length];
        // Fills the array with repeating ASCII digits, so length 12 gives "012345678901" and every
        // slice compared below is known in advance.
        for (int i = 0; i < length; i++) data[i] = (byte) ('0' + i % 10);
        return data;
    }

    void pick(Uri file) {
        // Answers the document picker as if the user chose file, and fails if the last activity
        // started for a result was anything else.
        Intent picker = shadowOf(bootload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(bootload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    }

    static Uri file(byte[] data) throws IOException {
        File file = File.createTempFile("firmware", ".hex");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return Uri.fromFile(file);
    }

    @Test
    public void stepsShowOneAtATimeAndLockedNextIsRefused() {
        assertTrue(shown(R.id.step2));
        assertFalse(shown(R.id.step3));
        // The first click needs no connection: it swaps step 2 for step 3 and relabels Next.
        next.performClick();
        assertFalse(shown(R.id.step2));
        assertTrue(shown(R.id.step3));
        assertEquals(DIAMOND, next.getText().toString());

        // Next is still gray, so this click must neither leave step 3 nor open the document
        // picker.
        assertFalse(unlocked());
        next.performClick();
        assertTrue(shown(R.id.step3));
        assertNotEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(bootload).getNextStartedActivity().getAction());
    }

    @Test
    public void connectingUnlocksNextAfterADelay() throws InterruptedException {
        connectThroughPicker("ProNav Unit");
        // Right after the status reads Connected, Next is still gray; it turns later, within
        // waitFor's 20 s.
        assertFalse(unlocked());
        waitFor(this::unlocked);
    }

    @Test
    public void withoutAConnectionTheDiamondShowsAndNextStaysLocked() throws InterruptedException {
        next.performClick();
        bootload.findViewById(R.id.connect).performClick();
        bootload.findViewById(R.id.connect).performClick();
        waitFor(() -> text(R.id.connection_status).equals("Not connected."));
        assertTrue(shown(R.id.diamond));
        assertFalse(unlocked());

        // Each search stops its own scan after 5 s, also when a second search began meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void integratedHubTakesTheFirmwareOverBle() throws Exception {
        BleBootloader hub = connectThroughPicker("ProNav Central");
        waitFor(this::unlocked);
        next.performClick();
        byte[] firmware = firmware(100);
        pick(file(firmware));
        waitFor(() -> next.getText().toString().equals("Done"));

        // BleBootloader records only packets it answered with "pn": 100 bytes arrive as two
        // 44-byte packets, bytes 0–43 and 44–87, with no packet for the last 12.
        assertEquals(2, hub.packets.size());
        assertArrayEquals(Arrays.copyOfRange(firmware, 0, 44), hub.packets.get(0));
        assertArrayEquals(Arrays.copyOfRange(firmware, 44, 88), hub.packets.get(1));
        // An integrated hub skips the Wi-Fi step 4 and lands on step 6.
        assertFalse(shown(R.id.step4));
        assertTrue(shown(R.id.step6));
        assertTrue(text(R.id.finishedMessage).startsWith("Firmware Upgrade Was Successful."));
    }

    @Test
    public void doneClosesTheLinkAndAnUnreadableFileIsReported() throws Exception {
        BleBootloader unit = new BleBootloader(adapter, "ProNav Unit", 151);
        // Uses the app's shared link directly and skips the picker; unit.connect is never called,
        // so the GATT is opened but never reported connected.
        app.btLE.enableBluetooth(bootload);
        app.btLE.connectToBleDevice(unit.getDevice());

        // The picked file does not exist, and Bootload is expected to report that with a toast.
        bootload.performFileSearch();
        pick(Uri.fromFile(new File("no-such-firmware.hex")));
        assertEquals("Error Loading Firmware", ShadowToast.getTextOfLatestToast());

        // After a finished upgrade, even a failed one, a Next click is expected to close the
        // unit's GATT and finish the activity.
        bootload.onUpgradeFinished(false);
        next.performClick();
        assertTrue(shadowOf(unit.getGatt()).isClosed());
        assertTrue(bootload.isFinishing());
    }

    @Test
    public void asksForTheBootloadGroupOnOpening() {
        PermissionsRequest request = shadowOf(bootload).getLastRequestedPermission();
        // Opening Bootload asks at once for the BOOTLOAD group, using that group's code as the
        // request code.
        assertEquals(RuntimePermissions.BOOTLOAD, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.WRITE_SETTINGS},
                request.requestedPermissions);
    }

    @Test
    public void permissionGroupsSayWhetherTheyAsked() {
        // The second argument names the group and the third becomes the request code; 99 is no
        // group and null is no activity, and both give false.
        assertFalse(RuntimePermissions.requestActivityRuntimePermission(bootload, 99, RuntimePermissions.BLUETOOTH));
        assertFalse(RuntimePermissions.requestActivityRuntimePermission(null, RuntimePermissions.GROUP_LOCATION, RuntimePermissions.GPS_LOCATION));
        assertTrue(RuntimePermissions.requestActivityRuntimePermission(bootload, RuntimePermissions.GROUP_LOCATION, RuntimePermissions.GPS_LOCATION));
        assertEquals(RuntimePermissions.GPS_LOCATION, shadowOf(bootload).getLastRequestedPermission().requestCode);
        assertTrue(RuntimePermissions.requestActivityRuntimePermission(bootload, RuntimePermissions.GROUP_STORAGE, RuntimePermissions.CACHE_MAP));
        assertEquals(RuntimePermissions.CACHE_MAP, shadowOf(bootload).getLastRequestedPermission().requestCode);

        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so its request is recorded on bootload, its
        // host.
        bootload.getSupportFragmentManager().beginTransaction().add(fragment, "import").commitNow();
        // Through a fragment the location group gives false, while the storage group asks for read
        // and write storage.
        assertFalse(RuntimePermissions.requestFragmentRuntimePermission(fragment, RuntimePermissions.GROUP_LOCATION, RuntimePermissions.IMPORT_DATA));
        assertTrue(RuntimePermissions.requestFragmentRuntimePermission(fragment, RuntimePermissions.GROUP_STORAGE, RuntimePermissions.IMPORT_DATA));
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(bootload).getLastRequestedPermission().requestedPermissions);
    }

    /** Runs HexFileTransfer over a new BLE link to an integrated hub with the given bootloader. */
    BleBootloader transferOverBle(int bootloaderVersion, int refuse, byte[] firmware) throws InterruptedException {
        BleBootloader hub = new BleBootloader(adapter, "ProNav Central", bootloaderVersion);
        // The hub answers the first refuse data packets with "perr" and does not record them.
        hub.refuse = refuse;
        BluetoothLowEnergy link = new BluetoothLowEnergy(app);
        link.enableBluetooth(bootload);
        link.connectToBleDevice(hub.getDevice());
        hub.connect();
        new HexFileTransfer(bootload, firmware, link).execute("unused");
        // The run counts as over once the link's bootloadState is STATE_NONE again and the static
        // bootloaderVersion is back to 0.
        waitFor(() -> link.bootloadState == BluetoothLowEnergy.STATE_NONE && BluetoothLowEnergy.bootloaderVersion == 0);
        return hub;
    }

    @Test
    public void versionFromStartbtPadsOldBootloadersAndUnacknowledgedPacketsAreResent() throws InterruptedException {
        byte[] firmware = firmware(100);

        // Bootloader 150 answers "startbt150", and its first recorded packet is the 44 firmware
        // bytes followed by 4 zero bytes, 48 in all.
        BleBootloader old = transferOverBle(150, 0, firmware);
        assertEquals(2, old.packets.size());
        assertArrayEquals(Arrays.copyOf(Arrays.copyOfRange(firmware, 0, 44), 48), old.packets.get(0));

        // With one refusal the first packet gets "perr" and is dropped, yet the record still
        // starts with bytes 0–43, so the refused packet was sent again.
        BleBootloader current = transferOverBle(151, 1, firmware);
        assertEquals(2, current.packets.size());
        assertArrayEquals(Arrays.copyOfRange(firmware, 0, 44), current.packets.get(0));
        assertArrayEquals(Arrays.copyOfRange(firmware, 44, 88), current.packets.get(1));
    }

    /** Connects to a unit that is no integrated hub and moves on to the Wi-Fi step. */
    void reachWifiStep() throws InterruptedException {
        connectThroughPicker("ProNav Unit");
        waitFor(this::unlocked);
        next.performClick();
        assertTrue(shown(R.id.step4));
    }

    void joinWifi(String ssid) {
        // Callers pass the SSID in double quotes, the form that Android's WifiInfo.getSSID
        // reports.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // A connected Wi-Fi NETWORK_STATE_CHANGED broadcast is expected to make Bootload re-read
        // the SSID, and idling delivers the broadcast.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system: the Wi-Fi network that HexFileTransfer requested becomes available. */
    void offerWifiNetwork() throws InterruptedException {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Waits for the transfer to register a network callback, then reports network 1 as
        // available to the first callback.
        waitFor(() -> !connectivity.getNetworkCallbacks().isEmpty());
        connectivity.getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
    }

    /**
     * serve blocks in accept until the app connects, so it runs on its own thread; an IOException
     * there is only printed, so a failing unit shows up as a failed transfer or a timeout.
     */
    static void serveInBackground(WifiBootloader unit) {
        new Thread(() -> {
            try {
                unit.serve();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Test
    public void wifiStepWaitsForThePronavWifiHotspot() throws InterruptedException {
        reachWifiStep();
        bootload.findViewById(R.id.connectWifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(bootload).getNextStartedActivity().getAction());

        // On any other network the details name that network and ask for the PronavWifi hotspot,
        // and Next reads Next Step.
        joinWifi("\"HomeNet\"");
        assertTrue(text(R.id.wifiDetails).contains("HomeNet"));
        assertTrue(text(R.id.wifiDetails).endsWith("please connect to the PronavWifi hotspot"));
        assertEquals("Next Step", next.getText().toString());
        // The BLE connection check does not unlock Next once its step is left.
        Thread.sleep(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(unlocked());

        // Joining PronavWifi relabels Next to Start Upgrade and unlocks it.
        joinWifi("\"PronavWifi\"");
        assertEquals("Start Upgrade", next.getText().toString());
        assertTrue(unlocked());
    }

    @Test
    public void startUpgradeSendsTheFileToTheUnitOverWifi() throws Exception {
        File received = File.createTempFile("received", ".bin");
        received.deleteOnExit();
        try (WifiBootloader unit = new WifiBootloader(received)) {
            serveInBackground(unit);
            System.setProperty("pronav.wifi.host", "127.0.0.1");
            reachWifiStep();
            joinWifi("\"PronavWifi\"");
            next.performClick();
            byte[] firmware = firmware(100);
            pick(file(firmware));
            // The transfer waits for the Wi-Fi network it requested before sending, so the test
            // has to offer that network.
            offerWifiNetwork();
            waitFor(() -> next.getText().toString().equals("Done"));

            // The unit writes only packets it answered "n". The 132 bytes are three 44-byte
            // packets, the third being bytes 88–99 and 32 zero bytes, while the progress message
            // counts 88 of 88.
            assertArrayEquals(Arrays.copyOf(firmware, 132), Files.readAllBytes(received.toPath()));
            assertEquals("Bytes Sent 88/88", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            assertTrue(text(R.id.finishedMessage).startsWith("Firmware Upgrade Was Successful."));
        }
        // A second completion on the last step stays there.
        bootload.onUpgradeFinished(true);
        assertTrue(shown(R.id.step6));
    }

    /** Runs HexFileTransfer over Wi-Fi to this machine and returns the message it ends with. */
    String transferOverWifi(byte[] firmware, boolean offerNetwork) throws InterruptedException {
        TextView message = bootload.findViewById(R.id.finishedMessage);
        // The message is cleared first so that waitFor can spot the new ending message by its
        // length.
        message.setText("");
        new HexFileTransfer(bootload, firmware, app.btLE).execute("127.0.0.1");
        if (offerNetwork) offerWifiNetwork();
        // Allows 45 s, more than waitFor's default 20, for every case below, failing ones
        // included.
        waitFor(45, () -> message.length() > 0);
        return message.getText().toString();
    }

    @Test
    public void wifiTransferResendsRefusedPacketsAndFailsWhenTheUnitDoesNotTakeTheFile() throws Exception {
        byte[] firmware = firmware(100);
        File received = File.createTempFile("received", ".bin");
        received.deleteOnExit();
        try (WifiBootloader unit = new WifiBootloader(received)) {
            // One packet refused with "r" still ends in success, and the file holds the same 132
            // bytes, so the refused packet was sent again.
            unit.refuse = 1;
            serveInBackground(unit);
            assertTrue(transferOverWifi(firmware, true).startsWith("Firmware Upgrade Was Successful."));
        }
        assertArrayEquals(Arrays.copyOf(firmware, 132), Files.readAllBytes(received.toPath()));

        // Each unit is closed by its try block before the next one binds port 8000 again.
        try (WifiBootloader unit = new WifiBootloader(received)) {
            // Six refusals in a row end the transfer with FAILED.
            unit.refuse = 6;
            serveInBackground(unit);
            assertEquals(FAILED, transferOverWifi(firmware, true));
        }
        // A bare server on the unit's port accepts and closes at once, so the app connects but
        // gets no answers.
        try (ServerSocket unit = new ServerSocket(WifiBootloader.PORT, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    unit.accept().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            assertEquals(FAILED, transferOverWifi(firmware, true));
        }
        // Nothing listens on the port now, and the transfer fails.
        assertEquals(FAILED, transferOverWifi(firmware, true));
        // With no network offered, the transfer still ends in FAILED within the 45 s.
        assertEquals(FAILED, transferOverWifi(firmware, false));
    }
}
