/*
 * Holds shared connection state: the current mode (starting disconnected), a firmware version and
 * the device name.
 */
package com.torratix.pronavbetaloader.mode;

public class Values {

    public static final int MODE_CONNECTED = 1;
    public static final int MODE_DISCONNECTED = -1;
    public static final int MODE_TIMED_OUT = 2;
    public double firmwareVersion = 1.0;
    private int currentMode = Values.MODE_DISCONNECTED;
    public String deviceName = null;

    public boolean connectedToIntegratedHub(){
        // False while no name is set, otherwise true for an exact match or any name containing
        // MSB.
        return deviceName!=null && (deviceName.equals("ProNav Central")||deviceName.contains("MSB"));
    }
    public void setCurrentMode(int mode){
        currentMode=mode;
    }
    public int getCurrentMode(){
        return currentMode;
    }
}
