/*
 * Drives the football MIDlet through its key handlers and checks the lines each download leaves in
 * the canvas's private vect field, which it reads by reflection along with other private state.
 * Each test starts the feed and the MIDlet and waits until the league list is painted and offers
 * Ok. A download is the league key, some '8' presses and '5', then a poll of the thread field
 * until it is null. The last test sends the HTTP proxy to a closed port to check the failure alert
 * and the commands left afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.Emulator;

/** Futbol's downloads from the football feed stand-in. */
public class FutbolFeedTest {
    private Futbol futbol;
    private FootballCanvas canvas;

    @Before
    public void startFutbol() throws Exception {
        Emulator.startFeed();
        futbol = (Futbol) Emulator.choose("Futbol");
        canvas = (FootballCanvas) Emulator.shown();
        // Waits until pixel (1,1) reads 0xeeeeee. pixel gives -1 while painting still throws, so
        // this also waits out the loading.
        assertTrue(Emulator.waitFor(() -> FutbolTest.pixel(canvas, 1, 1) == 0xeeeeee, 15000));
        assertTrue(Emulator.waitFor(() -> Emulator.commands(canvas).contains("Ok"), 5000));
    }

    @After
    public void endFutbol() {
        futbol.destroyApp(true);
    }

    /**
     * Reads a private FootballCanvas field of the canvas under test by reflection, so the tests
     * can check state the MIDlet keeps to itself.
     */
    private Object field(String name) throws Exception {
        java.lang.reflect.Field f = FootballCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /** The text as the MIDlet shows it: the feed writes these letters with their Latin look-alikes. */
    private static String seen(String cyrillic) {
        // Each character of from maps to the one at the same index of to. For example, Команда
        // keeps м, н and д, but its К, о and а become Latin letters; letters not in from stay
        // Cyrillic.
        String from = "аеоАЕКМОТ", to = "aeoAEKMOT";
        for (int i = 0; i < from.length(); i++) {
            cyrillic = cyrillic.replace(from.charAt(i), to.charAt(i));
        }
        return cyrillic;
    }

    /** Chooses league key, then menu entry, and waits for the download to end. */
    private Vector download(char league, int entry) throws Exception {
        canvas.keyPressed(league);
        for (int i = 0; i < entry; i++) {
            canvas.keyPressed('8');
        }
        canvas.keyPressed('5');
        // The download is over once the private thread field is back to null, so the lines are
        // read only after that.
        assertTrue(Emulator.waitFor(() -> field("thread") == null, 10000));
        return (Vector) field("vect");
    }

    @Test
    public void tableIsComputedFromResults() throws Exception {
        Vector lines = download('1', 0);
        assertEquals(seen("Команда И В-Н-П М О#"), lines.elementAt(0));
        assertEquals(seen("1.Зенит 5 4-0-1 10:3 12"), lines.elementAt(1));
        assertEquals(7, lines.size());
        assertEquals(Arrays.asList("Меню", "Назад"), Emulator.commands(canvas));
    }

    @Test
    public void resultsComeByRoundAndScroll() throws Exception {
        Vector lines = download('1', 1);
        assertEquals(seen("1 тур"), lines.elementAt(0));
        assertEquals(seen("Зенит - Ростов 2:1"), lines.elementAt(1));
        assertEquals(seen("ЦСКА - Локомотив 1:3#"), lines.elementAt(3));
        assertEquals(20, lines.size());
        // A page holds one row per 13 pixels of height. For example, a 130-pixel canvas shows 10
        // rows, so '6' below would put firstLine at 20 - 10 = 10.
        int page = canvas.getHeight() / 13;
        // The page size is set when the result lines are painted.
        assertTrue(Emulator.waitFor(() -> field("visibleRows").equals(page), 5000));
        // '8' moves down one line and '6' jumps to the last full page; only the combined effect of
        // '4' and '2' is checked, which brings firstLine back to 0.
        canvas.keyPressed('8');
        assertEquals(1, field("firstLine"));
        canvas.keyPressed('6');
        assertEquals(lines.size() - page, field("firstLine"));
        canvas.keyPressed('4');
        canvas.keyPressed('2');
        assertEquals(0, field("firstLine"));
    }

    @Test
    public void scorersAreCounted() throws Exception {
        Vector lines = download('1', 2);
        assertEquals(seen("Игрок Голы#"), lines.elementAt(0));
        assertTrue(lines.contains(seen("Дзюба (Зенит) 5")));
        assertTrue(lines.contains(seen("Комличенко (Ростов) 1")));
        assertEquals(seen("Комличенко (Ростов) 1"), lines.lastElement());
    }

    @Test
    public void failedDownloadAlertsAndLeavesOnlyResultCommandsAfterNextSuccess() throws Exception {
        // One good download comes first, then the cmRun command is fired directly, so the next '5'
        // starts another download.
        download('4', 0);
        canvas.commandAction((javax.microedition.lcdui.Command) field("cmRun"), canvas);
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the next download's proxy connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            canvas.keyPressed('5');
            assertTrue(Emulator.waitFor(() -> field("thread") == null, 10000));
        } finally {
            // The proxy port is put back even if the wait fails, since later downloads go through
            // it.
            System.setProperty("http.proxyPort", port);
        }
        assertTrue(Emulator.shown() instanceof Alert);
        assertEquals("Сервер не отвечает", ((Alert) Emulator.shown()).getString());
        // After the failure the canvas is on screen 0 with only Ok, and the next good download
        // brings back Меню and Назад.
        assertEquals(0, field("screenNo"));
        assertEquals(Arrays.asList("Ok"), Emulator.commands(canvas));
        download('4', 1);
        assertEquals(Arrays.asList("Меню", "Назад"), Emulator.commands(canvas));
    }
}
