package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Font base. Subclasses draw and measure text and byte ranges, and give the width of one byte
 * code.
 */
public abstract class RenderableItem {

    public int index, inkColor, paperColor;
    public byte lineHeight;
    public byte alignment, style, direction;
    public boolean selected, inverted, visible;

    static {
        CalraRel.classLoaded("ie");
    }

    public RenderableItem() throws Exception {}

    // Methods

    abstract public void drawText(Graphics g, int x, int y, String s);
    abstract public void drawBytes(Graphics g, int x, int y, byte[] data, int ofs, int len, boolean reverse, boolean reverseWords);
    abstract public int measureBytes(byte[] data, int len);
    abstract public int measureText(String s);
    abstract public int charWidth(byte chr);

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ie");
    }

    public static void staticSuperCleaningRoutine() {}
}
