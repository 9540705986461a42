/*
 * Holds two UUID strings in the Bluetooth base form 0000xxxx-0000-1000-8000-00805f9b34fb, which
 * differ only in their 16-bit parts ffe1 and 2902.
 */
package com.torratix.pronavbetaloader.communicaton;

/**
 * UUIDs of the hub's BLE serial characteristic and of the standard client characteristic
 * configuration descriptor (0x2902) that switches its notifications on.
 */
public class GattAttributes {

    public static final String HM_RX_TX = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
