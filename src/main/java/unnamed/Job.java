package unnamed;

/**
 * A job run with the lock that guards its owner's work.
 */
public interface Job {

    void run(TaskLock lock);

}
