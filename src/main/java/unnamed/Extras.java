/*
 * Registers with CalraRel at class load and in staticClinitSuperClone; init and cleanup have empty
 * bodies.
 */
package unnamed;

import calrarel.CalraRel;

public class Extras {

    static {
        CalraRel.classLoaded("Extras");
    }

    public static void init() {
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Extras");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
