/*
 * STAND-IN for the Motorola phone API of the same name, which this machine can't have. Only the
 * members the reader calls; it keeps the colour of each (absent) light region.
 */
package com.motorola.funlight;

public class FunLight {
    private static final Region[] regions = {new Region(), new Region(), new Region(), new Region(), new Region()};

    public static int getControl() {
        return 0;
    }

    public static Region getRegion(int id) {
        return regions[id];
    }
}
