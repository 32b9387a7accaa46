package unnamed;

import calrarel.CalraRel;

/**
 * The argument a job hands to the handler in its slot.
 */
public class Request {

    static {
        CalraRel.classLoaded("Request");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Request");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
