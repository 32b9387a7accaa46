package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import calrarel.Emulator;

public class ReaderTest {

    /** Dark pixels the reading screen shows. */
    static int ink(Canvas c) {
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        ((ReaderCanvas) c).paint(img.getGraphics());
        int[] rgb = new int[c.getWidth() * c.getHeight()];
        img.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        int n = 0;
        for (int p : rgb)
            if ((p & 0xff) < 0x80)
                n++;
        return n;
    }

    static MIDlet1 start() throws Exception {
        MIDlet1 m = (MIDlet1) Emulator.choose("Reader");
        assertTrue(Emulator.waitFor(() -> Viewer.state == 3 && AppState.displayEnd > 0, 15000));
        return m;
    }

    static void key(int code) throws Exception {
        Emulator.waitFor(() -> Viewer.state == 3, 5000);
        MIDlet1.canvas.keyPressed(code);
        assertTrue(Emulator.waitFor(() -> Viewer.state == 3, 15000));
    }

    @Test
    public void opensHelpTextAndTurnsPages() throws Exception {
        MIDlet1 m = start();
        assertSame(MIDlet1.canvas, Emulator.shown());
        assertEquals("resource:res/rmhelp.txt", AppState.helpFile);
        assertEquals(0, AppState.listOffset);
        int first = AppState.displayEnd;
        assertTrue(ink(MIDlet1.canvas) > 200);
        key(-2);
        assertEquals(first, AppState.listOffset);
        assertTrue(AppState.displayEnd > first);
        key(-1);
        assertEquals(0, AppState.listOffset);
        m.destroyApp(true);
    }
}
