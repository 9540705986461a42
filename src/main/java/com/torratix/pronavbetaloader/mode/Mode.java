/*
 * Gives static shared access to a single Values instance.
 */
package com.torratix.pronavbetaloader.mode;

public class Mode {

    public static Values values = new Values();
}
