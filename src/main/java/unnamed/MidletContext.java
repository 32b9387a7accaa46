/*
 * Holds the running Jimm MIDlet in one static field, which MainMenu reads to exit. setMidlet must
 * run first, and the cleaning routine sets the field back to null.
 */
package unnamed;

import calrarel.CalraRel;

import jimm.Jimm;

/**
 * Keeps the running messenger MIDlet.
 */
public class MidletContext {
    public static Jimm midlet;

    static {
        CalraRel.classLoaded("MidletContext");
    }

    public static void setMidlet(Jimm m) {
        midlet = m;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("MidletContext");
    }

    public static void staticSuperCleaningRoutine() {
        midlet = null;
    }
}
