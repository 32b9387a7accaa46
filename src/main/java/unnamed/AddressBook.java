package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

import calrarel.CalraRel;

/**
 * The addrlistmodule: the phone's address book through JSR-75 PIM. getItems gives a list with an
 * entry for each e-mail address of each contact, the contacts' names and the addresses.
 */
class AddressBook implements ListProvider {

    PIMList contacts;

    static {
        CalraRel.classLoaded("AddressBook");
    }

    /** Fails when the phone has no contact list. */
    public AddressBook() throws PIMException {
        contacts = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
    }

    public String getTitle() {
        return contacts.getName();
    }

    public Object[] getItems() {
        List list = new List(getTitle(), Choice.MULTIPLE);
        Vector names = new Vector();
        Vector addresses = new Vector();
        try {
            for (Enumeration e = contacts.items(); e.hasMoreElements();) {
                Contact c = (Contact) e.nextElement();
                String name = c.countValues(Contact.FORMATTED_NAME) > 0 ? c.getString(Contact.FORMATTED_NAME, 0) : "";
                for (int i = 0; i < c.countValues(Contact.EMAIL); i++) {
                    names.addElement(name);
                    addresses.addElement(c.getString(Contact.EMAIL, i));
                    list.append(name + ' ' + c.getString(Contact.EMAIL, i), null);
                }
            }
            contacts.close();
        } catch (PIMException e) {
        }
        return new Object[] {list, names, addresses};
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("AddressBook");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
