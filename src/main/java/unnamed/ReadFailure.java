/*
 * A checked exception that carries only a message. RequestHandler.handle declares it, and like the
 * other classes it reports its loading.
 */
package unnamed;

import calrarel.CalraRel;

public class ReadFailure extends Exception {

    static {
        CalraRel.classLoaded("ReadFailure");
    }

    public ReadFailure(String message) {
        super(message);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ReadFailure");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
