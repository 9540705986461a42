/*
 * Drives MainActivity under Robolectric with the Bluetooth adapter switched on, tapping layout
 * buttons by position and feeding BleBootloader scan results to the device picker. The tests check
 * which activity or DFU service intent follows. They also check that the device name picks the raw
 * firmware resource, and that an unmatched name starts nothing and shows a toast.
 */
package com.torratix.pronavbetaloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torratix.pronavbetaloader.application.ProNavBetaLoader;
import com.torratix.pronavbetaloader.bootload.Bootload;
import com.torratix.pronavbetaloader.stubs.BleBootloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ProNavBetaLoader app;
    private BluetoothAdapter adapter;
    private MainActivity main;

    @Before
    public void start() {
        app = (ProNavBetaLoader) RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is enabled before the activity is built, so its creation already finds
        // Bluetooth on.
        adapter.enable();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks the index-th child of the layout's top view, so indexes follow view order in that
     * layout; going by the tests below, 0 opens the device picker and 1 starts Bootload.
     */
    private void clickButton(int index) {
        ViewGroup root = main.findViewById(android.R.id.content);
        ((ViewGroup) root.getChildAt(0)).getChildAt(index).performClick();
    }

    @Test
    public void startsWithSharedLinkAndOpensBootload() {
        assertNotNull(app.btLE);
        clickButton(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Bootload.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void upgradesTheChosenCentralHubOverDfu() {
        clickButton(0);
        new BleBootloader(adapter, "ProNav Central", 0).advertise();
        // The advertisement reaches the scan that the click started, and idling lets the picker
        // list the unit as its name followed by its address.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("ProNav Central 00:11:22:33:44:55", list.getAdapter().getItem(0).toString());
        shadowOf(list).performItemClick(0);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RemoteUpgradeService.class.getName(), service.getComponent().getClassName());
        // With 0 as the default, a missing firmware extra fails this check instead of throwing.
        assertEquals(R.raw.pronav_conn_hub_firmware_v0_0_6, service.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
    }

    @Test
    public void firmwareIsPickedByHubName() {
        // Calls the selection handler directly with true as its second argument, skipping the scan
        // and the picker.
        main.onDeviceSelected(new BleBootloader(adapter, "ProNav_Hub", 0).getDevice(), true);
        assertEquals(R.raw.pronav_conn_hub_firmware_v0_0_1,
                shadowOf(app).getNextStartedService().getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        main.onDeviceSelected(new BleBootloader(adapter, "MSB Unit", 0).getDevice(), true);
        // getNextStartedService removes what it returns, so null means this second call started no
        // service.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Unable to Bootload this device", ShadowToast.getTextOfLatestToast());
    }
}
