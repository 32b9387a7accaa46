/*
 * Checked exception that carries only a message; staticClinitSuperClone repeats the static block's
 * call and staticSuperCleaningRoutine does nothing.
 */
package unnamed;

import calrarel.CalraRel;

public class TransferException extends Exception {

    static {
        CalraRel.classLoaded("TransferException");
    }

    public TransferException(String message) {
        super(message);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("TransferException");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
