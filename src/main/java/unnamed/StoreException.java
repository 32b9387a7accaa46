/*
 * Checked exception with no fields or constructors of its own; only its type carries meaning.
 */
package unnamed;

import calrarel.CalraRel;

public final class StoreException extends Exception {

    static {
        CalraRel.classLoaded("er");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("er");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
