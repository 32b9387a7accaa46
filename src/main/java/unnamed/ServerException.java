/*
 * Checked exception that carries only a message; staticClinitSuperClone repeats the static block's
 * call and staticSuperCleaningRoutine does nothing.
 */
package unnamed;

import calrarel.CalraRel;

public class ServerException extends Exception {

    static {
        CalraRel.classLoaded("ServerException");
    }

    public ServerException(String message) {
        super(message);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ServerException");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
