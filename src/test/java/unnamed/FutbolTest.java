/*
 * Checks the football MIDlet's splash and league list by painting the canvas into an offscreen
 * image and reading single pixels. pixel is shared with FutbolFeedTest, and highlighted turns a
 * list row into the pixel that shows its highlight.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import calrarel.Emulator;

public class FutbolTest {

    /**
     * Paints into a new image the size of the canvas and returns that pixel's RGB without its
     * alpha byte, or -1 while paint still throws.
     */
    static int pixel(Canvas c, int x, int y) {
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        try {
            ((FootballCanvas) c).paint(img.getGraphics());
        } catch (NullPointerException e) {
            return -1; // the league icons are still loading
        }
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The highlight of the league list lies on row `row`. */
    static boolean highlighted(Canvas c, int row) {
        // Rows are 18 pixels apart starting at y 18, sampled 20 pixels in from the right edge. For
        // example, row 2 is read at y 54.
        return pixel(c, c.getWidth() - 20, 18 + 18 * row) == 0xffc184;
    }

    @Test
    public void splashLeadsToLeagueListMovedByKeys() throws Exception {
        Futbol f = (Futbol) Emulator.choose("Futbol");
        final FootballCanvas c = (FootballCanvas) Emulator.shown();
        assertTrue(Emulator.waitFor(() -> pixel(c, 1, 1) == 0xeeeeee, 15000));
        assertTrue(highlighted(c, 0));
        // Two presses of key code -2 move the highlight from row 0 to row 2, and key code -1 moves
        // it back one row.
        c.keyPressed(-2);
        c.keyPressed(-2);
        assertTrue(highlighted(c, 2));
        assertFalse(highlighted(c, 0));
        c.keyPressed(-1);
        assertTrue(highlighted(c, 1));
        c.keyPressed('4');
        // League 4 opens its menu box with its first entry highlighted.
        assertEquals(0xb0b0ff, pixel(c, c.getWidth() / 2 - 36, c.getHeight() / 2 - 27 + 3));
        f.destroyApp(true);
    }

    @Test
    public void splashHiddenWhileItPlaysEndsWhenShownAgain() throws Exception {
        Futbol f = (Futbol) Emulator.choose("Futbol");
        final FootballCanvas c = (FootballCanvas) Emulator.shown();
        c.keyPressed(-8); // minimized: the splash frames are not painted
        // Sleeps 3.5 s while hidden; once the MIDlet is chosen again, the list must appear within
        // 5 s.
        Thread.sleep(3500);
        Emulator.choose("Futbol");
        assertTrue(Emulator.waitFor(() -> pixel(c, 1, 1) == 0xeeeeee, 5000));
        f.destroyApp(true);
    }
}
