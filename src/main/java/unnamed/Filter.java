package unnamed;

import calrarel.CalraRel;

/**
 * Chooses records while RecordManager.load reads them: bit 1 of a result rejects the record, bit 2
 * stops after it.
 */
abstract class Filter {

    static {
        CalraRel.classLoaded("Filter");
    }

    abstract int checkFlags(int flags);

    abstract int checkItem(MailItem item);

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Filter");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
