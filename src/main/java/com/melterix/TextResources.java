package com.melterix;

import calrarel.CalraRel;

/**
 * The channel lists read from ch_n.ini and ch_id.ini: names and ids at the same index.
 */
public class TextResources {
    public static String[] channelNames;
    public static String[] channelIds;

    static {
        CalraRel.classLoaded("TextResources");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("TextResources");
    }

    public static void staticSuperCleaningRoutine() {
        channelNames = null;
        channelIds = null;
    }
}
