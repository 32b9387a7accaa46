package unnamed;

import calrarel.FakeDisplay;

/**
 * A mail screen that is opened by another one and hands its result back to it.
 */
interface ActionHandler {

    void open(FakeDisplay display, ActionHandler listener);

    void show();

    boolean accept(int index, MailItem item);
}
