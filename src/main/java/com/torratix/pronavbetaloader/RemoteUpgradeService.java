/*
 * Runs firmware upgrades through the Nordic DFU library's service, and getNotificationTarget
 * points its notification at MainActivity.
 */
package com.torratix.pronavbetaloader;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that upgrades a hub; its notification opens MainActivity.
 */
public class RemoteUpgradeService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
