package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Stand-in for the phone's JSR-75 PIM API (no served package has it), with only the members the
 * Mail's address book module calls. The phone's one contact list is the text file
 * ~/.microemulator/pim/contacts.txt: lines starting with '#' are comments, each other line is a
 * contact, its formatted name and then its e-mail addresses, separated by ';'. Without the file
 * the phone has no contact list.
 */
public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    protected PIM() {
    }

    public static PIM getInstance() {
        return new PIM();
    }

    public PIMList openPIMList(int type, int mode) throws PIMException {
        Path file = Paths.get(System.getProperty("user.home"), ".microemulator", "pim", "contacts.txt");
        if (type != CONTACT_LIST || !Files.isRegularFile(file)) {
            throw new PIMException("no such list");
        }
        Vector items = new Vector();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    items.addElement(new Contact(line.split(";")));
                }
            }
        } catch (IOException e) {
            throw new PIMException(e.getMessage());
        }
        return new PIMList("Телефонная книга", items);
    }
}
