package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.Test;

import calrarel.Emulator;

public class MailTest {

    static Object call(Displayable d, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** Presses the command of the given priority on the screen shown; returns the next screen. */
    static Displayable press(int priority) throws Exception {
        Displayable d = Emulator.shown();
        for (Object o : (Vector) call(d, "getCommands")) {
            Command c = (Command) o;
            if (c.getPriority() == priority) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                return Emulator.shown();
            }
        }
        throw new AssertionError("no command " + priority + " on " + d.getTitle());
    }

    /** Chooses entry i of the list shown; returns the next screen. */
    static Displayable select(int i) throws Exception {
        List l = (List) Emulator.shown();
        l.setSelectedIndex(i, true);
        ((CommandListener) call(l, "getCommandListener")).commandAction(List.SELECT_COMMAND, l);
        return Emulator.shown();
    }

    static MailMan start() throws Exception {
        MailMan m = (MailMan) Emulator.choose("Mail");
        assertEquals("Почта", Emulator.shown().getTitle());
        return m;
    }

    static void restart(MailMan m) throws Exception {
        m.destroyApp(true);
        start();
    }

    @Test
    public void launcherOpensFolderList() throws Exception {
        MailMan m = start();
        List menu = (List) Emulator.shown();
        assertEquals(6, menu.size());
        for (int i : new int[] {0, 1, 3, 4, 5}) {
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

    static void type(int item, String text) throws Exception {
        ((TextField) ((Form) Emulator.shown()).get(item)).setString(text);
    }

    static ItemListScreen folder(MailMan m, int i) {
        return m.folder(i);
    }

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
        assertTrue(press(10) instanceof Alert);
        dismiss();
        type(1, "ivan@mail.example");
        press(10);
        assertSame(accounts, press(1));
        assertEquals("ivan@mail.example", accounts.getString(0));
        restart(m);
        AccountSettings a = (AccountSettings) folder(m = (MailMan) Emulator.choose("Mail"), 4).store.head;
        assertEquals("Ivan", a.accountName);
        assertEquals("-- Ivan", a.bccAddress);
        assertEquals("ivan", a.emailAddress);
        assertEquals("secret", a.loginName);
        assertEquals("127.0.0.1", a.popHost);
        assertEquals(3110, a.popPort);
        assertEquals(3025, a.smtpPort);
        assertTrue(a.sslEnabled);
        assertEquals(5, a.timeoutSeconds);
        assertEquals(20, a.fetchCount);
        assertEquals(0x10, a.flags & 0x10);
        select(4);
        press(10);
        assertEquals(0, ((ItemListScreen) press(91)).size());
        restart(m);
        assertNull(folder(m, 4).store.head);
        m.destroyApp(true);
    }
}
