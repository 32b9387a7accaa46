package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Drawable item base. Subclasses draw and measure text, draw images from a byte range, and load
 * from a byte buffer at an offset.
 */
public abstract class RenderableItem {

    public int index, marginX, marginY;
    public byte kind;
    public byte alignment, style, direction;
    public boolean selected, focusable, visible;

    static {
        CalraRel.classLoaded("ie");
    }

    public RenderableItem() throws Exception {}

    // Methods

    abstract public void drawText(Graphics g, int x, int y, String s);
    abstract public void drawImage(Graphics g, int x, int y, byte[] data, int ofs, int len, boolean transparent, boolean progressive);
    abstract public int loadFrom(byte[] data, int ofs);
    abstract public int measureText(String s);
    abstract public int lookup(byte chr);

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ie");
    }

    public static void staticSuperCleaningRoutine() {}
}
