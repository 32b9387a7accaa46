package unnamed;

/**
 * The work in one of an AppController's job slots.
 */
public interface RequestHandler {

    void handle(Request request) throws ReadFailure, TransferException;

}
