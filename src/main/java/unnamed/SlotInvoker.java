/*
 * Job that passes its stored request to the owner's handler at a fixed index, and skips the call
 * when that slot is null. Read and transfer failures are caught and their messages shown on the
 * owner's screen instead of being thrown. A garbage collection is then requested.
 */
package unnamed;

import calrarel.CalraRel;

public final class SlotInvoker implements Job {

    static {
        CalraRel.classLoaded("en");
    }

    private final AppController owner;
    private final int index;
    private final Request argument;

    public SlotInvoker(final AppController owner, final int index,
            final Request argument) {
        this.owner = owner;
        this.index = index;
        this.argument = argument;
    }

    public final void run(final TaskLock lock) {
        try {
            // The array is fetched twice, once for the null check and again for the call.
            if (AppController.jobs(this.owner)[this.index] != null) {
                AppController.jobs(this.owner)[this.index]
                        .handle(this.argument);
            }
        } catch (final ReadFailure streamEx) {
            AppController.screen(this.owner).showError(
                    streamEx.getMessage()
            );
        } catch (final TransferException e) {
            AppController.screen(this.owner).showError(e.getMessage());
        }
        // Reached after a successful handle and after either caught failure.
        System.gc();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("en");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
