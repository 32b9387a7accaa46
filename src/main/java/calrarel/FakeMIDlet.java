package calrarel;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A MIDlet hosted by CalraRel. Not a javax.microedition.midlet.MIDlet: the host would take each
 * one for a MIDlet of its own.
 */
public abstract class FakeMIDlet {

    public abstract void startApp() throws MIDletStateChangeException;

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    /**
     * Ends this MIDlet: its classes are cleaned, its screens dropped, and the list comes back,
     * once the call has returned.
     */
    public final void notifyDestroyed() {
        CalraRel.ended(this);
    }

    /**
     * The launcher's application property; null when absent.
     */
    public String getAppProperty(String key) {
        return CalraRel.calraRel == null ? null : CalraRel.calraRel.getAppProperty(key);
    }
}
