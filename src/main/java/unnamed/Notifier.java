/*
 * Only reports its loading to CalraRel, at class initialization and again through
 * staticClinitSuperClone.
 */
package unnamed;

import calrarel.CalraRel;

public class Notifier {

    static {
        CalraRel.classLoaded("Notifier");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Notifier");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
