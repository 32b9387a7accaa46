package javax.microedition.pim;

/** Stand-in (see PIM): a failure of the contact list. */
public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
