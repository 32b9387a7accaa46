/*
 * STAND-IN for the Siemens phone API of the same name, which this machine can't have. Only the
 * members the reader calls; it keeps the state of the (absent) backlight.
 */
package com.siemens.mp.game;

public class Light {
    public static boolean on = true;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
