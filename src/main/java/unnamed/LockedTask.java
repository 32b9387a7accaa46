/*
 * Runs one AppController job, chosen by jobId, while holding the TaskLock passed to run; the
 * release sits in a finally block so a job that throws still frees the lock. An
 * InterruptedException ends run without rethrowing.
 */
package unnamed;

import calrarel.CalraRel;

public final class LockedTask implements Job {

    private final int jobId;
    private final AppController owner;

    static {
      CalraRel.classLoaded("el");
    }

    public LockedTask(AppController owner, int jobId) {
      this.owner = owner;
      this.jobId = jobId;
    }

    public final void run(TaskLock taskLock) {
      try {
        taskLock.acquire();
        try {
          AppController.runJob(owner, jobId);
        } finally {
          taskLock.release();
        }
      } catch (InterruptedException e) {
      }
    }
    
    public static void staticClinitSuperClone() {
		CalraRel.classLoaded("el");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
}
