/*
 * Draws text from a bitmap font made of one image with five glyph rows and a table of per-glyph
 * widths. The constructor loads both resources and turns the widths into cumulative x offsets.
 * drawString and stringWidth map each character to a glyph index. drawString clips to one glyph at
 * a time, then restores the clip rectangle given to the constructor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class FootballFont {

    /**
     * Cumulative x positions: glyph i spans glyphOffsets[i] up to glyphOffsets[i+1] across all
     * rows taken as one strip.
     */
    private short[] glyphOffsets = null;
    private Image fontImage = null;
    
    private byte rowHeight = 0;
	
	private final int clipX;
	private final int clipY;
	private final int clipHeight;
	private final int clipWidth;

	public static short cyrillicStart;
	public static short cyrillicEnd;

	static {
		CalraRel.classLoaded("hi");
		cyrillicStart = 1040;
		cyrillicEnd = 1103;
	}

    public FootballFont(int clipX, int clipY, int clipWidth, int clipHeight) {
		glyphOffsets = null;
		fontImage = null;
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipHeight = clipHeight;
		this.clipWidth = clipWidth;
        loadFont((byte) 1);
    }

	/**
	 * Printable ASCII maps to 0..94, the extra-symbol string to 95 onward, and the
	 * cyrillicStart..cyrillicEnd range to 127 onward; other characters fall back to length-2.
	 * Example: 'A' (65) gives 33.
	 */
	private int glyphIndex(char ch) {
		if ((ch >= 32) && (ch <= 126)) {
			return ch - 32;
		} else
		if ((ch >= cyrillicStart) && (ch <= cyrillicEnd)) {
			return (ch - cyrillicStart) + 32 + 95;
		} else
		if (ch < 32) {
			return glyphOffsets.length - 2;
		}

		// Extra symbols are stored right after the printable ASCII range
		int index;
		if ((index = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457"
				.indexOf(ch)) >= 0) {
			return index + 95;
		}

		return glyphOffsets.length - 2;
	}

    private void loadFont(byte encoding) {
        glyphOffsets = new short[226];
        glyphOffsets[0] = 0;
        glyphOffsets[224] = 0;
        glyphOffsets[225] = 0;
        
        try {
			fontImage = CalraRel.createImage("/Font.png", "hi");
            InputStream is = CalraRel.getResourceAsStream(getClass(), "/Font.width", "hi");
			byte[] glyphWidths = new byte[194];
            new DataInputStream(is).readFully(glyphWidths);
            is.close();
			for (int i = 0; i < 194; ++i) {
				// Prefix sum, so widths 3 and 4 give offsets 0, 3 and 7.
				glyphOffsets[i + 1] = (short) (glyphOffsets[i] + glyphWidths[i]);
            }
            // The image holds five glyph rows of equal height.
            rowHeight = (byte) (fontImage.getHeight() / 5);
        } catch (Exception ex) {}
    }

    public static void staticClinitSuperClone() {
		CalraRel.classLoaded("hi");
		cyrillicStart = 1040;
		cyrillicEnd = 1103;
	}

	public static void staticSuperCleaningRoutine() {
		cyrillicStart = 0;
		cyrillicEnd = 0;
	}

	public final void drawString(Graphics g, String str, int x, int y) {
		int xOffset;

		for (int counter = 0; counter < str.length(); ++counter) {
			int glyphIndex = glyphIndex(str.charAt(counter));
			xOffset = this.glyphOffsets[glyphIndex];
			int width = this.glyphOffsets[glyphIndex + 1] - xOffset;

			// First glyph index of each row in the font image
			int row = 4;
			// Subtracting the offset of the row's first glyph turns the strip position into an x
			// within that row, so glyph 50 in row 1 starts at glyphOffsets[50]-glyphOffsets[44].
			int[] rowFirstGlyph = new int[]{0, 44, 84, 127, 155};

			while (row > 0) {
				if (glyphIndex >= rowFirstGlyph[row]) {
					xOffset -= this.glyphOffsets[rowFirstGlyph[row]];

					break;
				}

				--row;
			}

			// The clip hides the rest of the image, which is drawn at a shifted origin; a
			// one-pixel gap follows each glyph.
			g.setClip(x, y, width, this.rowHeight);
			g.drawImage(this.fontImage, x - xOffset, y - row * this.rowHeight, Graphics.TOP | Graphics.LEFT);
			x += width + 1;
		}
		
		// This sets the constructor's clip, not whatever clip the caller had before.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private int charWidth(char c) {
        int index = glyphIndex(c);
        // The +1 matches the one-pixel gap drawString leaves after each glyph.
        return glyphOffsets[index + 1] - glyphOffsets[index] + 1;
	}

	public final int stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += charWidth(s.charAt(i));
		return w;
    }
}
