/*
 * Draws a loading screen that other code updates through static setters, each storing its value
 * and asking the current instance to repaint. Constructing a canvas makes it the instance those
 * setters reach, so one must exist before they are called and none is reached after finish() drops
 * it. paint() reads the shared message and progress and draws both onto a white background.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * The loading screen: a message over a progress bar (0..100).
 */
public class SplashCanvas extends Canvas {
    private static SplashCanvas instance;
    private static String message;
    private static int progress;

    static {
        CalraRel.classLoaded("SplashCanvas");
    }

    public SplashCanvas() {
        instance = this;
        progress = 0;
    }

    public static void setMessage(String s) {
        message = s;
        instance.repaint();
    }

    public static void setProgress(int p) {
        progress = p;
        instance.repaint();
    }

    /** Fills the bar; the next screen replaces the splash. */
    public static void finish() {
        setProgress(100);
        instance = null;
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.setColor(0x000000);
        if (message != null) {
            g.drawString(message, w / 2, h / 2 - 4, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // The outline spans w - 20 pixels, the same as a full fill; multiplying before dividing
        // keeps small values, e.g. w 120 at progress 50 fills 50 pixels.
        g.drawRect(10, h / 2 + 4, w - 21, 8);
        g.fillRect(10, h / 2 + 4, (w - 20) * progress / 100, 9);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("SplashCanvas");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
        message = null;
        progress = 0;
    }
}
