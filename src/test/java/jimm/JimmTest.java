/*
 * Drives the Messenger MIDlet end to end inside the emulator against a local MessengerServer
 * started once for the whole class. Each test launches the MIDlet from the launcher and reaches
 * the main menu. It then fires list selections and commands straight into the shown Displayable's
 * CommandListener and checks screen texts and the server's log lines. The server and its log are
 * shared by all tests, so log checks compare a count taken before with one taken after. Every test
 * ends with exit, so the next one starts a fresh Jimm instance.
 */
package jimm;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Emulator;
import messenger.MessengerServer;
import unnamed.MainList;
import unnamed.MainMenu;

public class JimmTest {
    static MessengerServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Emulator.boot();
        // Port 0 is passed and the port is read back through port(), so the jimm.server address
        // points at whatever port this server reports.
        server = new MessengerServer(0);
        System.setProperty("jimm.server", "socket://127.0.0.1:" + server.port());
    }

    static MainMenu startToMenu() throws Exception {
        Jimm j = (Jimm) Emulator.choose("Messenger");
        assertSame(j, Jimm.instance);
        Displayable d = Emulator.shown();
        assertTrue(String.valueOf(d), d instanceof MainMenu);
        return (MainMenu) d;
    }

    /**
     * Calls the listener on the calling thread, not the event thread; d must be its own
     * CommandListener or the cast throws ClassCastException.
     */
    static void command(Displayable d, Command c) {
        ((CommandListener) d).commandAction(c, d);
    }

    static void select(List l, int i) {
        // Setting the selection notifies nobody by itself, so SELECT_COMMAND is sent right after
        // it.
        l.setSelectedIndex(i, true);
        command(l, List.SELECT_COMMAND);
    }

    /** The command of d labelled label (MicroEmulator keeps them in Displayable.getCommands). */
    static Command labelled(Displayable d, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        // If no command has that exact label, the test fails with the label as the message.
        throw new AssertionError(label);
    }

    static long logged(String prefix) {
        // Counts matching log lines over the whole class run, so tests use it only as a difference
        // from a count taken earlier.
        return server.log.stream().filter(s -> s.startsWith(prefix)).count();
    }

    /** Chooses exit in the main menu and waits for the launcher list. */
    static void exit(MainMenu menu) throws Exception {
        // Index 1 is the exit entry, as the first test checks.
        select(menu, 1);
        assertTrue(Emulator.shown() instanceof List && !(Emulator.shown() instanceof MainMenu));
        assertNull(Jimm.instance);
        assertNull(CalraRel.calraRel.currentMIDlet());
    }

    @Test
    public void startShowsSplashFilledThenMenu() throws Exception {
        MainMenu menu = startToMenu();
        assertEquals("Подключиться", menu.getString(0));
        assertEquals("Выход", menu.getString(1));
        unnamed.SplashCanvas splash = Jimm.instance.loadingCanvas;
        Image img = Image.createImage(splash.getWidth(), splash.getHeight());
        splash.paint(img.getGraphics());
        int[] rgb = new int[1];
        // The bar is filled to its right end when loading is over.
        img.getRGB(rgb, 0, 1, splash.getWidth() - 12, splash.getHeight() / 2 + 8, 1, 1);
        // The mask drops the alpha byte, so only an RGB of zero, black, passes.
        assertEquals(0, rgb[0] & 0xffffff);
        exit(menu);
    }

    @Test
    public void connectReachesServerAndListShowsIt() throws Exception {
        long before = logged("connected");
        MainMenu menu = startToMenu();
        select(menu, 0);
        MainList list = (MainList) Emulator.shown();
        assertEquals("Подключено", list.getString(0));
        // Polled for up to 5000 ms; the count must grow by exactly one for this connect.
        assertTrue(Emulator.waitFor(() -> logged("connected") == before + 1, 5000));
        command(list, labelled(list, "Меню"));
        assertSame(menu, Emulator.shown());
        exit(menu);
    }

    @Test
    public void connectFailureIsShownInList() throws Exception {
        // A server that is started and at once stopped gives a port on which the connect fails;
        // the finally block restores the shared server's address for later tests.
        MessengerServer stopped = new MessengerServer(0);
        stopped.stop();
        System.setProperty("jimm.server", "socket://127.0.0.1:" + stopped.port());
        try {
            MainMenu menu = startToMenu();
            select(menu, 0);
            MainList list = (MainList) Emulator.shown();
            assertTrue(list.getString(0), list.getString(0).startsWith("Ошибка соединения"));
            command(list, labelled(list, "Меню"));
            exit((MainMenu) Emulator.shown());
        } finally {
            System.setProperty("jimm.server", "socket://127.0.0.1:" + server.port());
        }
    }

    @Test
    public void storedOption138ConnectsAtStart() throws Exception {
        exit(startToMenu());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record is 16 bytes: int 1, int 138 and long 1, big-endian as DataOutputStream writes
        // them.
        out.writeInt(1);
        out.writeInt(138);
        out.writeLong(1);
        // Created if absent, and deleted in the finally block below so that later starts do not
        // connect at once.
        RecordStore rs = CalraRel.openRecordStore("options", true, "Options");
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        long before = logged("connected");
        try {
            // With the stored option, the launch goes straight to the list and no menu is shown
            // first.
            Emulator.choose("Messenger");
            MainList list = (MainList) Emulator.shown();
            assertEquals("Подключено", list.getString(0));
            assertTrue(Emulator.waitFor(() -> logged("connected") == before + 1, 5000));
            command(list, labelled(list, "Меню"));
            exit((MainMenu) Emulator.shown());
        } finally {
            CalraRel.deleteRecordStore("options", "Options");
        }
    }

    @Test
    public void exitClosesConnectionAndRestartLoadsAgain() throws Exception {
        MainMenu menu = startToMenu();
        Jimm first = Jimm.instance;
        long connected = logged("connected");
        select(menu, 0);
        assertTrue(Emulator.waitFor(() -> logged("connected") == connected + 1, 5000));
        exit(menu);
        // the close of an earlier test's connection may be logged late: all are closed now
        assertTrue(Emulator.waitFor(() -> logged("closed") == connected + 1, 5000));
        assertNull(Jimm.instance);
        MainMenu again = startToMenu();
        // The restart builds a new Jimm and a new main menu rather than reusing the exited ones.
        assertNotSame(first, Jimm.instance);
        assertNotSame(menu, again);
        // Shown without a connect in the new instance, the list reads not connected, so connection
        // state did not outlive the exit.
        MainList.show();
        assertEquals("Не подключено", ((MainList) Emulator.shown()).getString(0));
        exit(again);
    }
}
