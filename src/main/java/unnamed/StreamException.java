/*
 * Checked exception that carries only a message; staticClinitSuperClone repeats the static block's
 * call and staticSuperCleaningRoutine does nothing.
 */
package unnamed;

import calrarel.CalraRel;

public class StreamException extends Exception {

    static {
        CalraRel.classLoaded("StreamException");
    }

    public StreamException(String message) {
        super(message);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("StreamException");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
