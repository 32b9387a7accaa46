package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

//Font that draws with a system font
public class SystemFont
        extends RenderableItem {

    //System font
    private Font font;

    static {
        CalraRel.classLoaded("iq");
    }

    //Create font according to configuration values
    public SystemFont(int fontStyle, int size, int id,
            byte direction, boolean selected,
            byte style, boolean inverted,
            int front, int back)
            throws Exception {
        // Alignment 0 marks a system font; bitmap fonts use 1.
        this.alignment = 0;
        this.style = style;
        this.direction = direction;
        this.inverted = inverted;
        this.selected = selected;
        this.index = id;
        this.visible = true;
        this.font = Font.getFont(Font.FACE_SYSTEM, fontStyle, size);
        //Set font height as visual height
        this.lineHeight = (byte) font.getHeight();
        //Reversed colours when inverted
        if (inverted) {
            // inkColor is the foreground colour and paperColor the background; inverted swaps them.
            this.inkColor = GameUtil.palette[back];
            this.paperColor = GameUtil.palette[front];
        } else {
            this.inkColor = GameUtil.palette[front];
            this.paperColor = GameUtil.palette[back];
        }//else
    }//SystemFont(int,int,int,byte,boolean,byte,boolean,int,int)

    public void drawText(Graphics g, int dx, int dy, String s) {
        drawBytes(g, dx, dy, GameUtil.toBytes(s),
                0, s.length(), false, false);
    }//drawText(Graphics,int,int,String)

    public void drawBytes(Graphics g, int dx, int dy,
            byte[] piece, int start, int len,
            boolean xs, boolean encode) {
        // Empty text leaves the Graphics settings untouched.
        if (len == 0) {
            return;
        }//if
        //Set font
        g.setFont(this.font);
        //Grey level depends on focus
        if (inverted) {
            g.setGrayScale(0xFF);
        } else {
            g.setGrayScale(0);
        }//else
        //Draw in the foreground colour
        g.setColor(this.inkColor);
        // Direction, selection and style are applied by decoding, so width is measured on the
        // decoded text too.
        String txt = MIDlet1.codec.decode(this.direction, this.selected, this.style,
                piece, start, len, xs);
        g.drawString(txt, dx, dy, Graphics.LEFT | Graphics.TOP);
    }//drawBytes()

    public int measureBytes(byte[] data, int end) {
        if (end == 0) {
            return 0;
        }//if
        //Get string from byte data
        String txt = MIDlet1.codec.decode(this.direction, this.selected, this.style,
                data, 0, end, false);
        //Find width
        return this.font.stringWidth(txt);
    }//measureBytes(byte[],int)

    public int measureText(String s) {
        if (s.length() == 0) {
            return 0;
        }//if
        //Find font width of the decoded text
        String txt = MIDlet1.codec.decode(this.direction, this.selected, this.style,
                GameUtil.toBytes(s), 0, s.length(), false);
        return this.font.stringWidth(txt);
    }//measureText()

    public int charWidth(byte chr) {
        byte[] word = new byte[1];
        word[0] = chr;
        //Find font width of the decoded character
        String txt = MIDlet1.codec.decode(this.direction, this.selected, this.style,
                word, 0, 1, false);
        //Find width
        return this.font.stringWidth(txt);
    }//charWidth()

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("iq");
    }

    public static void staticSuperCleaningRoutine() {}
}//class SystemFont
