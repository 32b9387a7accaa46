/*
 * JUnit tests that drive the launcher through Emulator on one emulated phone shared by every test.
 * The Futbol tests start it by its list label and end it with destroyApp(true). They check that
 * screens set while a MIDlet is in the background are held and then shown when it is picked again,
 * that the minimize key returns to the list, that record stores are kept apart by owner and count
 * their opens, and that ending a MIDlet resets its statics for a clean restart.
 */
package calrarel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Futbol;
import unnamed.FootballFont;

public class LauncherTest {

    @Test
    public void launchShowsMidletAndSwitchReplaysQueuedScreen() throws Exception {
        final CalraRel launcher = Emulator.boot();
        assertSame(launcher.list, Emulator.shown());
        Futbol f = (Futbol) Emulator.choose("Futbol");
        // currentMIDlet() gives the class in front, and null once the list is back.
        assertEquals(Futbol.class, launcher.currentMIDlet());
        assertTrue(Emulator.shown() instanceof unnamed.FootballCanvas);
        launcher.showList();
        assertNull(launcher.currentMIDlet());
        Form queued = new Form("queued");
        // The phone keeps showing the list, yet the MIDlet's own display reports the form as
        // current, and picking the MIDlet again shows it.
        FakeDisplay.getDisplay(f).setCurrent(queued);
        assertSame(launcher.list, Emulator.shown());
        assertSame(queued, FakeDisplay.getDisplay(f).getCurrent());
        Emulator.choose("Futbol");
        assertSame(queued, Emulator.shown());
        f.destroyApp(true);
    }

    @Test
    public void alertQueuedInBackgroundIsReplayedOverItsScreen() throws Exception {
        final CalraRel launcher = Emulator.boot();
        Futbol f = (Futbol) Emulator.choose("Futbol");
        final javax.microedition.lcdui.Displayable canvas = Emulator.shown();
        launcher.showList();
        assertSame(launcher.list, Emulator.shown());
        // An alert raised in the background is held, and after the MIDlet is picked it shows
        // first.
        f.showAlert("boom");
        assertTrue(FakeDisplay.getDisplay(f).getCurrent() instanceof Alert);
        Emulator.choose("Futbol");
        Alert alert = (Alert) Emulator.shown();
        // Dismissing the alert goes to the screen queued with it.
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((javax.microedition.lcdui.CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
        assertSame(canvas, Emulator.shown());
        f.destroyApp(true);
    }

    @Test
    public void clearKeyMinimizesACanvasAndPickingBringsItBack() throws Exception {
        CalraRel launcher = Emulator.boot();
        Futbol f = (Futbol) Emulator.choose("Futbol");
        unnamed.FootballCanvas canvas = (unnamed.FootballCanvas) Emulator.shown();
        // The minimize key brings back the list without ending the MIDlet, and picking it returns
        // the same instance and canvas.
        canvas.keyPressed(CalraRel.KEY_MINIMIZE);
        assertSame(launcher.list, Emulator.shown());
        assertNull(launcher.currentMIDlet());
        assertSame(f, Emulator.choose("Futbol"));
        assertSame(canvas, Emulator.shown());
        f.destroyApp(true);
    }

    @Test
    public void recordStoresAreKeptApartPerMidlet() throws Exception {
        Emulator.boot();
        Futbol f = (Futbol) Emulator.choose("Futbol");
        // Same store name under two owners: a record added for one owner is not seen by the other,
        // and listing or deleting affects only one owner.
        RecordStore mine = CalraRel.openRecordStore("data", true, "hj");
        mine.addRecord(new byte[] {1}, 0, 1);
        RecordStore other = CalraRel.openRecordStore("data", true, "no such owner");
        assertEquals(0, other.getNumRecords());
        assertEquals(1, mine.getNumRecords());
        mine.closeRecordStore();
        other.closeRecordStore();
        assertArrayEquals(new String[] {"data"}, CalraRel.listRecordStores("hj"));
        CalraRel.deleteRecordStore("data", "hj");
        assertEquals(0, CalraRel.listRecordStores("hj").length);
        assertEquals(1, CalraRel.listRecordStores("no such owner").length);
        f.destroyApp(true);
    }

    @Test
    public void recordStoreStaysOpenUntilClosedAsOftenAsOpened() throws Exception {
        Emulator.boot();
        RecordStore first = CalraRel.openRecordStore("shared", true, "hj");
        // Opening an open store returns the same object, which stays open until it has been closed
        // once per open; records persist for the next open.
        RecordStore second = CalraRel.openRecordStore("shared", false, "hj");
        assertSame(first, second);
        second.addRecord(new byte[] {7}, 0, 1);
        second.closeRecordStore();
        assertEquals(7, first.getRecord(1)[0]);
        first.closeRecordStore();
        try {
            first.getNumRecords();
            fail("closed as often as opened");
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
        }
        RecordStore again = CalraRel.openRecordStore("shared", false, "hj");
        assertEquals(1, again.getNumRecords());
        again.closeRecordStore();
        CalraRel.deleteRecordStore("shared", "hj");
    }

    @Test
    public void endingRunsCleaningAndRestartStartsClean() throws Exception {
        CalraRel launcher = Emulator.boot();
        Futbol f = (Futbol) Emulator.choose("Futbol");
        // 1040 after a start, 0 after destroyApp shows that the cleaning routine ran, and 1040
        // again after the restart shows that static setup ran again.
        assertEquals(1040, FootballFont.cyrillicStart);
        f.destroyApp(true);
        assertSame(launcher.list, Emulator.shown());
        assertNull(launcher.currentMIDlet());
        assertEquals(0, FootballFont.cyrillicStart);
        Futbol again = (Futbol) Emulator.choose("Futbol");
        // A restart builds a new MIDlet instance.
        assertNotSame(f, again);
        assertEquals(1040, FootballFont.cyrillicStart);
        assertTrue(Emulator.shown() instanceof unnamed.FootballCanvas);
        again.destroyApp(true);
    }
}
