/*
 * Implements a non-reentrant lock on the object's monitor: acquire() waits while held is set and
 * then sets it, and release() clears it and wakes every waiter, each of which rechecks the flag. A
 * holder that calls acquire() again blocks.
 */
package unnamed;

import calrarel.CalraRel;

/**
 * A lock that one thread holds at a time.
 */
public class TaskLock {
    private boolean held;

    static {
        CalraRel.classLoaded("TaskLock");
    }

    public synchronized void acquire() throws InterruptedException {
        while (held) {
            wait();
        }
        held = true;
    }

    public synchronized void release() {
        held = false;
        notifyAll();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("TaskLock");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
