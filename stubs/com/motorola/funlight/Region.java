/*
 * STAND-IN for the Motorola phone API of the same name (see FunLight): one light region.
 */
package com.motorola.funlight;

public class Region {
    public int color;

    public int setColor(int color) {
        this.color = color;
        return 0;
    }
}
