/*
 * Job that prepares the owner outside the lock, then loads the given slot into the options while
 * holding the supplied lock. Release happens in finally, so a failing loadSlot still frees the
 * lock. An InterruptedException ends the task quietly, and no load takes place.
 */
package unnamed;

import calrarel.CalraRel;

public final class StepTask implements Job {

    static {
        CalraRel.classLoaded("ev");
    }

    private final AppController owner;
    private final Options state;
    private final int slot;

    public StepTask(final AppController owner, final Options state,
            final int slot) {
        this.owner = owner;
        this.state = state;
        this.slot = slot;
    }

    public final void run(final TaskLock lock) {
        try {
            AppController.prepare(this.owner);
            lock.acquire();
            try {
                this.owner.loadSlot(this.state, this.slot);
            } finally {
                lock.release();
            }
        } catch (final InterruptedException e) {}
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ev");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
