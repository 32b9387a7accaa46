/*
 * STAND-IN for the Motorola phone API of the same name, which this machine can't have. Only the
 * members the reader calls; it keeps the state of the (absent) backlight.
 */
package com.motorola.multimedia;

public class Lighting {
    public static boolean on = true;

    public static void backlightOn() {
        on = true;
    }

    public static void backlightOff() {
        on = false;
    }
}
