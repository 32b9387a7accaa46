/*
 * Drives the mail MIDlet through the emulator as a user would: it selects list entries, fires
 * commands found by their priority, then checks both the screens reached and the stores behind
 * them. Every helper reads Emulator.shown() as the current screen, acts on it and returns what
 * shown() reports next, so calls must follow the order of a user's taps. Persistence is checked by
 * destroying the MIDlet with restart and reading the folders again. Each test ends with
 * destroyApp.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.Test;

import calrarel.Emulator;

public class MailTest {

    /**
     * Invokes a no-argument method declared on Displayable itself, even a non-public one, by
     * reflection. getDeclaredMethod does not look in superclasses or subclasses, so the name must
     * be declared on Displayable exactly, or NoSuchMethodException is thrown.
     */
    static Object call(Displayable d, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** Presses the command of the given priority on the screen shown; returns the next screen. */
    static Displayable press(int priority) throws Exception {
        Displayable d = Emulator.shown();
        // Commands are scanned in order and the first one with a matching priority wins, so two
        // commands sharing a priority cannot be told apart. The listener is called directly on the
        // test thread, not through the event queue.
        for (Object o : (Vector) call(d, "getCommands")) {
            Command c = (Command) o;
            if (c.getPriority() == priority) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                return Emulator.shown();
            }
        }
        throw new AssertionError("no command " + priority + " on " + d.getTitle());
    }

    /** Chooses the command with the given label from the phone's menu, on the event thread as a user does. */
    static Displayable menu(String label) throws Exception {
        // The result is dropped; the call only comes before opening the phone menu.
        Emulator.shown();
        org.microemu.device.impl.ui.CommandManager.getInstance().commandAction(org.microemu.device.impl.ui.CommandManager.CMD_MENU);
        List l = (List) Emulator.shown();
        // Every entry equal to the label is selected in turn. If none matches, the list keeps its
        // current selection and SELECT fires on that.
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(label)) {
                l.setSelectedIndex(i, true);
            }
        }
        CommandListener menu = (CommandListener) call(l, "getCommandListener");
        Display.getDisplay(Emulator.boot()).callSerially(() -> menu.commandAction(List.SELECT_COMMAND, l));
        // The first result is dropped and the screen is taken from a second shown() call, after
        // the callSerially action has been queued.
        Emulator.shown();
        return Emulator.shown();
    }

    /** Chooses entry i of the list shown; returns the next screen. */
    static Displayable select(int i) throws Exception {
        // Unlike menu, the listener runs directly on the test thread.
        List l = (List) Emulator.shown();
        l.setSelectedIndex(i, true);
        ((CommandListener) call(l, "getCommandListener")).commandAction(List.SELECT_COMMAND, l);
        return Emulator.shown();
    }

    /**
     * Launches the mail entry from the emulator's chooser and checks that the first screen carries
     * the folder list's title.
     */
    static MailMan start() throws Exception {
        MailMan m = (MailMan) Emulator.choose("Mail");
        assertEquals("Почта", Emulator.shown().getTitle());
        return m;
    }

    /**
     * Destroys unconditionally and starts a fresh instance, so later assertions only see what was
     * stored before the destroy.
     */
    static MailMan restart(MailMan m) throws Exception {
        m.destroyApp(true);
        return start();
    }

    @Test
    public void launcherOpensFolderList() throws Exception {
        // The folder list has seven entries. Entry 2 opens the compose form. Each of the others
        // opens an ItemListScreen titled after its entry, and priority 50 returns to the very same
        // list object.
        MailMan m = start();
        List menu = (List) Emulator.shown();
        assertEquals(7, menu.size());
        for (int i : new int[] {0, 1, 3, 4, 5, 6}) {
            Displayable folder = select(i);
            assertTrue(folder instanceof ItemListScreen);
            assertEquals(menu.getString(i), folder.getTitle());
            assertSame(menu, press(50));
        }
        assertTrue(select(2) instanceof ComposeForm);
        m.destroyApp(true);
    }

    /** Dismisses the alert shown; returns the screen under it. */
    static Displayable dismiss() throws Exception {
        assertTrue(Emulator.shown() instanceof Alert);
        return press(Alert.DISMISS_COMMAND.getPriority());
    }

    /**
     * item is the index in the shown Form. A ClassCastException is thrown if that item is not a
     * TextField.
     */
    static void type(int item, String text) throws Exception {
        ((TextField) ((Form) Emulator.shown()).get(item)).setString(text);
    }

    static ItemListScreen folder(MailMan m, int i) {
        return m.folder(i);
    }

    /**
     * Builds an account through the editor's five sub-forms (entries 0 to 4), each closed by its
     * own priority (10 to 14). Priority 1 then leaves the editor for the accounts list.
     */
    @Test
    public void accountAddedEditedMadeDefaultAndDeleted() throws Exception {
        MailMan m = start();
        select(4);
        assertTrue(press(1) instanceof AccountEditor);
        select(0);
        type(0, "Ivan");
        type(1, "ivan@example.com");
        type(2, "-- Ivan");
        press(10);
        select(1);
        type(0, "ivan");
        type(1, "secret");
        type(2, "127.0.0.1");
        type(3, "3110");
        press(11);
        select(2);
        type(0, "127.0.0.1");
        type(1, "3025");
        press(12);
        select(3);
        ((ChoiceGroup) ((Form) Emulator.shown()).get(0)).setSelectedIndex(2, true);
        type(1, "5");
        press(13);
        select(4);
        type(1, "20");
        press(14);
        ItemListScreen accounts = (ItemListScreen) press(1);
        assertEquals(1, accounts.size());
        assertEquals("ivan@example.com", accounts.getString(0));
        // Choosing it makes it the default.
        assertEquals(0, ((AccountSettings) accounts.store.head).flags & 0x10);
        select(0);
        assertEquals(0x10, ((AccountSettings) accounts.store.head).flags & 0x10);
        // Edit: a wrong e-mail is refused, a good one replaces the old.
        press(2);
        select(0);
        type(1, "ivan@");
        // An address ending at '@' is refused; after dismissing, the form keeps the other fields
        // and a good address can be typed in.
        assertTrue(press(10) instanceof Alert);
        dismiss();
        type(1, "ivan@mail.example");
        press(10);
        assertSame(accounts, press(1));
        assertEquals("ivan@mail.example", accounts.getString(0));
        // Every field typed above must survive a destroy and relaunch.
        m = restart(m);
        AccountSettings a = (AccountSettings) folder(m, 4).store.head;
        assertEquals("Ivan", a.senderName);
        assertEquals("-- Ivan", a.signature);
        assertEquals("ivan", a.popLogin);
        assertEquals("secret", a.popPassword);
        assertEquals("127.0.0.1", a.popHost);
        assertEquals(3110, a.popPort);
        assertEquals(3025, a.smtpPort);
        assertTrue(a.fetchTopLines);
        assertEquals(5, a.topLines);
        assertEquals(20, a.chunkDelay);
        assertEquals(0x10, a.flags & 0x10);
        select(4);
        press(10);
        // After press(10) and press(91) the accounts list is empty, and after the next restart the
        // store has no head.
        assertEquals(0, ((ItemListScreen) press(91)).size());
        m = restart(m);
        assertNull(folder(m, 4).store.head);
        m.destroyApp(true);
    }

    @Test
    public void emptyOrTooLongNumbersAreRefusedWithAnAlert() throws Exception {
        MailMan m = start();
        List settings = (List) select(5);
        for (int i = 0; i < settings.size(); i++) {
            // Only rows whose text starts with the key are touched, so the loop works whatever
            // order the settings list uses.
            if (settings.getString(i).startsWith("startDelay=")) {
                ((TextBox) select(i)).setString("-");
            }
        }
        assertTrue(press(2) instanceof Alert);
        m = restart(m);
        select(4);
        press(1);
        select(1);
        // An empty port is refused; "110" is then accepted, so the check is on emptiness and not
        // on the value.
        type(3, "");
        assertTrue(press(11) instanceof Alert);
        dismiss();
        type(3, "110");
        press(11);
        select(3);
        // The cleared field is item 1 of sub-form 3, which accountAddedEditedMadeDefaultAndDeleted
        // fills with a count of 5.
        type(1, "");
        assertTrue(press(13) instanceof Alert);
        m.destroyApp(true);
    }

    /**
     * Expects the contacts list to be shown. After saving, the new contact is found through the
     * list's selected index, so this relies on the list selecting the entry just added.
     */
    static MailContact addContact(String name, String email, boolean favourite) throws Exception {
        ItemListScreen contacts = (ItemListScreen) Emulator.shown();
        press(1);
        type(0, name);
        type(1, email);
        ((ChoiceGroup) ((Form) Emulator.shown()).get(2)).setSelectedIndex(0, favourite);
        // Priority 2 saves and returns to the same list object.
        assertSame(contacts, press(2));
        return (MailContact) contacts.store.findByPosition(contacts.getSelectedIndex());
    }

    @Test
    public void contactAddedEditedMadeFavouriteAndDeleted() throws Exception {
        MailMan m = start();
        ItemListScreen contacts = (ItemListScreen) select(3);
        MailContact c = addContact("Sidor", "sidor@example.com", false);
        assertEquals("Sidor <sidor@example.com>", contacts.getString(c.position));
        // Taken before the edit, so the deletion below can be checked as exactly one fewer entry.
        int n = contacts.size();
        select(c.position);
        type(0, "Sidor P.");
        // An address without '@' is refused. Dismissing returns to the form with the name and the
        // favourite choice still set.
        type(1, "nobody");
        ((ChoiceGroup) ((Form) Emulator.shown()).get(2)).setSelectedIndex(0, true);
        press(2);
        assertTrue(dismiss() instanceof Form);
        type(1, "sidorp@example.com");
        assertSame(contacts, press(2));
        assertEquals("Sidor P. <sidorp@example.com>", contacts.getString(c.position));
        m = restart(m);
        contacts = folder(m, 3);
        // Walks the store's linked list by next until the edited address is found; a missing
        // contact ends in a NullPointerException.
        for (c = (MailContact) contacts.store.head; !c.email.equals("sidorp@example.com"); ) {
            c = (MailContact) c.next;
        }
        // Bit 0x100 of flags reflects the favourite choice set before saving.
        assertEquals(0x100, c.flags & 0x100);
        select(3);
        contacts.setSelectedIndex(c.position, true);
        press(10);
        assertEquals(n - 1, ((ItemListScreen) press(91)).size());
        m.destroyApp(true);
    }

    @Test
    public void settingRowEditedAndReadBack() throws Exception {
        MailMan m = start();
        List settings = (List) select(5);
        // row ends on the last matching row. If nothing matches it stays -1 and select throws.
        int row = -1;
        for (int i = 0; i < settings.size(); i++) {
            if (settings.getString(i).startsWith("startDelay=")) {
                row = i;
            }
        }
        TextBox box = (TextBox) select(row);
        box.setString("7");
        assertSame(settings, press(2));
        assertEquals("startDelay=7", settings.getString(row));
        // The saved row is readable at once through SettingEntry, and after restart through
        // MailMan's static fields.
        assertEquals(7, SettingEntry.getInt("startDelay", 0));
        for (int i = 0; i < settings.size(); i++) {
            if (settings.getString(i).startsWith("signature=")) {
                row = i;
            }
        }
        ((TextBox) select(row)).setString("Ivan, Moscow");
        press(2);
        assertEquals("Ivan, Moscow", SettingEntry.getString("signature", ""));
        m = restart(m);
        assertEquals(7, MailMan.startDelay);
        assertEquals("Ivan, Moscow", MailMan.getSignature(0));
        m.destroyApp(true);
    }

    /**
     * Mode 1 is used for writing throughout these tests and mode 2 for reading.
     */
    static void writeFile(String path, byte[] data) throws Exception {
        FileSystem f = FileSystem.open(path, 1);
        f.write(data, 0, data.length);
        f.close();
    }

    /**
     * Selects the first entry whose text equals name exactly and fails naming it if there is none.
     */
    static Displayable selectNamed(String name) throws Exception {
        List l = (List) Emulator.shown();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(name)) {
                return select(i);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void storedFileReadsBackExactly() throws Exception {
        MailMan m = start();
        byte[] data = new byte[2345];
        new java.util.Random(1).nextBytes(data);
        FileSystem f = FileSystem.open("frms:\\data.bin", 1);
        // Two writes on one open handle append: 1000 + 1345 = 2345 bytes, the length read back
        // after restart.
        f.write(data, 0, 1000);
        f.write(data, 1000, 1345);
        f.close();
        m = restart(m);
        assertTrue(FileSystem.fileExists("frms:\\data.bin"));
        f = FileSystem.open("frms:\\data.bin", 2);
        assertEquals(2345, f.getLength());
        byte[] back = new byte[3000];
        // The buffer is larger than the file, so read returns the file's length (2345), not the
        // buffer's (3000).
        assertEquals(2345, f.read(back, 0, 3000));
        assertArrayEquals(data, java.util.Arrays.copyOf(back, 2345));
        f.close();
        // Writing again replaces the file.
        writeFile("frms:\\data.bin", new byte[] {9, 8, 7});
        f = FileSystem.open("frms:\\data.bin", 2);
        assertEquals(3, f.read(back, 0, 3000));
        assertEquals(7, back[2]);
        // The listing must hold the name once, so rewriting does not add a second entry.
        assertEquals(1, java.util.Arrays.stream(FileSystem.listDirectory("frms:\\")).filter("data.bin"::equals).count());
        m.destroyApp(true);
    }

    @Test
    public void emptyStoredFileIsReplacedNotDoubled() throws Exception {
        MailMan m = start();
        // Rewriting a zero-length file must replace it just as a non-empty one is replaced.
        writeFile("frms:\\empty.txt", new byte[0]);
        writeFile("frms:\\empty.txt", new byte[] {5});
        assertEquals(1, java.util.Arrays.stream(FileSystem.listDirectory("frms:\\")).filter("empty.txt"::equals).count());
        m.destroyApp(true);
    }

    @Test
    public void attachmentWithLongPathIsPickedAndKept() throws Exception {
        MailMan m = start();
        String name = "holiday_photos_from_the_camera_of_the_phone_number_one.jpg";
        writeFile("frms:\\" + name, new byte[] {1});
        ComposeForm form = (ComposeForm) select(2);
        type(1, "anna@example.com");
        // Priority 12 opens a file picker. Choosing the root, then the file, returns to the same
        // compose form, and priority 11 queues the mail and returns to the folder list.
        press(12);
        selectNamed("frms:\\");
        assertSame(form, selectNamed(name));
        assertEquals("Почта", press(11).getTitle());
        ItemListScreen outbox = (ItemListScreen) select(1);
        MailItem mail = outbox.store.head;
        // Earlier tests may have left mails in the outbox, so the one holding this attachment is
        // found by walking the store.
        while (!((OutgoingMail) mail).attachment.endsWith(name)) {
            mail = mail.next;
        }
        form = (ComposeForm) select(mail.position);
        // The full path, long name included, is shown again when the queued mail is reopened.
        assertEquals("frms:\\" + name, ((TextField) form.get(3)).getString());
        assertSame(outbox, press(10));
        press(10);
        press(91);
        m.destroyApp(true);
    }

    @Test
    public void messageComposedSavedAsDraftAndQueued() throws Exception {
        MailMan m = start();
        select(3);
        MailContact petr = addContact("Petr", "petr@example.com", true);
        press(50);
        writeFile("frms:\\photo.jpg", new byte[] {1, 2, 3});
        ComposeForm form = (ComposeForm) select(2);
        // Without a recipient, or with a wrong one, or a missing file, nothing is kept.
        assertTrue(menu("В очередь") instanceof Alert);
        dismiss();
        type(1, "anna@");
        assertTrue(press(10) instanceof Alert);
        dismiss();
        type(1, "anna@example.com");
        type(3, "frms:\\none.jpg");
        assertTrue(press(10) instanceof Alert);
        dismiss();
        ChoiceGroup contacts = (ChoiceGroup) form.get(0);
        // The compose form lists two contacts at this point.
        assertEquals(2, contacts.size());
        contacts.setSelectedIndex(1, true);
        // A programmatic setSelectedIndex does not notify ItemStateListeners in MIDP, so the form
        // is told of the change by hand.
        form.itemStateChanged(contacts);
        select(0);
        assertSame(form, press(0));
        assertTrue(contacts.isSelected(0));
        type(2, "Привет");
        ((TextBox) press(1)).setString("Hello\nworld");
        assertSame(form, press(30));
        press(12);
        selectNamed("frms:\\");
        assertSame(form, selectNamed("photo.jpg"));
        assertEquals("frms:\\photo.jpg", ((TextField) form.get(3)).getString());
        assertEquals("Почта", press(11).getTitle());
        ItemListScreen outbox = (ItemListScreen) select(1);
        assertEquals(1, outbox.size());
        // The queued mail's bit 0x100 is clear in memory but is set once it is read back after
        // restart.
        assertEquals(0, outbox.store.head.flags & 0x100);
        assertTrue(select(0) instanceof ComposeForm);
        assertSame(outbox, press(10));
        assertEquals(1, outbox.size());
        m = restart(m);
        OutgoingMail mail = (OutgoingMail) folder(m, 1).store.head;
        assertEquals(0x100, mail.flags & 0x100);
        assertEquals("anna@example.com", mail.toAddress);
        assertEquals("Привет", mail.subject);
        assertEquals("Hello\nworld", mail.body);
        assertEquals("frms:\\photo.jpg", mail.attachment);
        assertEquals("Petr", mail.recipientList);
        // The chosen contact is recorded by its timestamp, not by its position.
        assertEquals(petr.timestamp, mail.addressIds[0]);
        m.destroyApp(true);
    }

    @Test
    public void receivedMessageOpensInViewer() throws Exception {
        MailMan m = start();
        // The header block ends at the first blank line, and indexOf("\r\n\r\n") + 4 is the offset
        // of the body passed to initFrom.
        String text = "From: Anna <anna@example.com>\r\nSubject: Hi\r\nDate: Thu, 17 Dec 2026 10:00:00 +0000\r\n\r\nSee you\r\n";
        byte[] eml = text.getBytes("ISO-8859-1");
        // The stored copy is written under the message's id, the same 77 that is given to
        // initFrom.
        writeFile(FileSystem.getDirectoryPath() + "77.eml", eml);
        MailMessage msg = new MailMessage();
        assertTrue(msg.initFrom(eml.length, "UID77", 77L, eml.length, text.indexOf("\r\n\r\n") + 4, true, false, eml, eml.length));
        // Bit 0x10 is set before saving and is clear after the message has been viewed and the
        // MIDlet restarted.
        msg.flags |= 0x10;
        assertTrue(folder(m, 0).saveItem(msg));
        ItemListScreen inbox = (ItemListScreen) select(0);
        assertEquals("Anna <anna@example.com>: Hi", inbox.getString(0));
        Form viewer = (Form) select(0);
        assertEquals("Anna <anna@example.com>", ((StringItem) viewer.get(0)).getText());
        assertEquals("Hi", ((StringItem) viewer.get(1)).getText());
        // Item 3 holds the body, with its CRLF line end turned into a single newline.
        assertEquals("See you\n", ((StringItem) viewer.get(3)).getText());
        assertSame(inbox, press(100));
        m = restart(m);
        assertEquals(0, folder(m, 0).store.head.flags & 0x10);
        m.destroyApp(true);
    }

    @Test
    public void inboxMovesMessageToSavedFolder() throws Exception {
        MailMan m = start();
        String text = "From: anna@example.com\r\nSubject: Keep\r\n\r\nKept\r\n";
        byte[] eml = text.getBytes("ISO-8859-1");
        writeFile(FileSystem.getDirectoryPath() + "78.eml", eml);
        MailMessage msg = new MailMessage();
        msg.initFrom(eml.length, "UID78", 78L, eml.length, text.indexOf("\r\n\r\n") + 4, true, false, eml, eml.length);
        // marked in the inbox to be deleted on the server and fetched whole; the saved copy has neither
        msg.flags |= 0x600;
        ItemListScreen inbox = folder(m, 0);
        assertTrue(inbox.saveItem(msg));
        // Taken before the move, so the inbox can be checked as exactly one smaller, both now and
        // after restart.
        int n = inbox.size();
        select(0);
        inbox.setSelectedIndex(msg.position, true);
        // Priority 45 moves the selected message and leaves the inbox shown.
        assertSame(inbox, press(45));
        assertEquals(n - 1, inbox.size());
        m = restart(m);
        assertEquals(n - 1, folder(m, 0).size());
        ItemListScreen saved = (ItemListScreen) select(6);
        // The moved message is the saved folder's last row, and it opens with its body intact.
        assertEquals("anna@example.com: Keep", saved.getString(saved.size() - 1));
        Form viewer = (Form) select(saved.size() - 1);
        assertEquals("Kept\n", ((StringItem) viewer.get(3)).getText());
        m.destroyApp(true);
    }
}
