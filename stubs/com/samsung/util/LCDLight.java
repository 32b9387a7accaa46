/*
 * STAND-IN for the Samsung phone API of the same name, which this machine can't have. Only the
 * members the reader calls; it keeps the state of the (absent) backlight.
 */
package com.samsung.util;

public class LCDLight {
    public static int onFor;

    public static boolean isSupported() {
        return true;
    }

    public static void on(int time) {
        onFor = time;
    }

    public static void off() {
        onFor = 0;
    }
}
