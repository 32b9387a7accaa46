package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/** Stand-in (see PIM): a contact list read from its file. */
public class PIMList {
    String name;
    Vector items;

    PIMList(String name, Vector items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public Enumeration items() throws PIMException {
        return items.elements();
    }

    public void close() throws PIMException {
    }
}
