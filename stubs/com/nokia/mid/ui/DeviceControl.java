/*
 * STAND-IN for the Nokia phone API of the same name, which this machine can't have. Only the
 * members the reader calls; it keeps the level of each (absent) light.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static int[] levels = new int[2];

    public static void setLights(int num, int level) {
        levels[num] = level;
    }
}
