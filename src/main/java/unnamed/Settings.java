/*
 * Holds one shared static, timeUnit, which the static block and staticClinitSuperClone set to 10
 * and staticSuperCleaningRoutine sets to 0.
 */
package unnamed;

import calrarel.CalraRel;

public class Settings {
    // milliseconds per unit of AppState.delays
    public static int timeUnit;

    static {
        CalraRel.classLoaded("Settings");
        timeUnit = 10;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Settings");
        timeUnit = 10;
    }

    public static void staticSuperCleaningRoutine() {
        timeUnit = 0;
    }
}
