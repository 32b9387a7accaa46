package unnamed;

import calrarel.CalraRel;

/**
 * Owns the work that the jobs (LockedTask, SlotInvoker, StepTask) run: numbered jobs, the
 * handlers in its slots, the screen for errors, and the loading of a slot.
 */
public abstract class AppController {
    protected RequestHandler[] handlers;
    protected ErrorScreen screen;

    static {
        CalraRel.classLoaded("AppController");
    }

    protected abstract void runJob(int jobId);

    protected abstract void prepare();

    public abstract void loadSlot(Options state, int slot);

    public static void runJob(AppController owner, int jobId) {
        owner.runJob(jobId);
    }

    public static RequestHandler[] jobs(AppController owner) {
        return owner.handlers;
    }

    public static ErrorScreen screen(AppController owner) {
        return owner.screen;
    }

    public static void prepare(AppController owner) {
        owner.prepare();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("AppController");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
