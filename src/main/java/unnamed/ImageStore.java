/*
 * Reports the name "ImageStore" to CalraRel.classLoaded at class initialization and from
 * staticClinitSuperClone.
 */
package unnamed;

import calrarel.CalraRel;

public class ImageStore {

    static {
        CalraRel.classLoaded("ImageStore");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ImageStore");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
