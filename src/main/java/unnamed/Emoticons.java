/*
 * Only registers itself with CalraRel, at class load and in staticClinitSuperClone; it holds no
 * state.
 */
package unnamed;

import calrarel.CalraRel;

public class Emoticons {

    static {
        CalraRel.classLoaded("Emoticons");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Emoticons");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
