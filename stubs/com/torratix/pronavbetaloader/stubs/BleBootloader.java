package com.torratix.pronavbetaloader.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.torratix.pronavbetaloader.communicaton.GattAttributes;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the unit's Bluetooth bootloader or an integrated hub, which can't be had here. It
 * plays the remote side of the BLE link through Robolectric's BluetoothDevice and BluetoothGatt
 * shadows: a service with the serial characteristic followed by another service, answers to what
 * the app writes, and the data packets it received.
 */
public class BleBootloader extends BluetoothGattCallback {

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /** Every data packet answered with "pn", in the order received. */
    public final List<byte[]> packets = new CopyOnWriteArrayList<>();
    /** How many of the next data packets to answer without "pn". */
    public volatile int refuse;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final int bootloaderVersion;
    private final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(
            UUID.fromString(GattAttributes.HM_RX_TX),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public BleBootloader(BluetoothAdapter adapter, String name, int bootloaderVersion) {
        this.adapter = adapter;
        this.bootloaderVersion = bootloaderVersion;
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        serial.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(serial);
        // Steps in between the app's connectGatt and its GATT callback.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            app = shadowOf(newGatt).getGattCallback();
            shadowOf(newGatt).setGattCallback(this);
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).addDiscoverableService(new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(newGatt).allowCharacteristicNotification(serial);
        });
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** Shows up in every running scan. */
    public void advertise() {
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
    }

    /** Accepts the connection that the app opened. */
    public void connect() {
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] written = characteristic.getValue();
        app.onCharacteristicWrite(gatt, characteristic, status);
        String text = new String(written, StandardCharsets.US_ASCII);
        if (text.startsWith("BOOT")) {
            return;
        } else if (text.startsWith("Connected")) {
            reply("startbt" + bootloaderVersion);
        } else if (text.startsWith("FileStart")) {
            reply("pn1111");
        } else if (text.startsWith("FileEnd")) {
            reply("Successful");
        } else if (refuse > 0) {
            refuse--;
            reply("perr");
        } else {
            packets.add(written);
            reply("pn");
        }
    }

    private void reply(String text) {
        byte[] value = text.getBytes(StandardCharsets.US_ASCII);
        serial.setValue(value);
        app.onCharacteristicChanged(gatt, serial, value);
    }
}
