/*
 * Reports the name "KeyMap" to CalraRel.classLoaded at class initialization and from
 * staticClinitSuperClone.
 */
package unnamed;

import calrarel.CalraRel;

public class KeyMap {

    static {
        CalraRel.classLoaded("KeyMap");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("KeyMap");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
