package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class ImageFont
        extends RenderableItem {

    //Bitmap font image
    private Image image;
    //Bitmap letter coordinates. Bitmaps on image.
    private short[] xOffsets;
    private short[] yOffsets;
    //Letter widths
    private byte[] widths;
    //Image format marker read from the file
    public byte marker;

    static {
        CalraRel.classLoaded("im");
    }

    //Tells whether the format marker is zero
    private static final boolean isZero(byte v) {
        return v == 0;
    }

    //Open image file and turn it into a font
    public ImageFont(String fileName, byte direction, boolean selected,
            byte style, boolean inverted)
            throws Exception {
        try {
            this.alignment = 1;
            this.style = style;
            this.direction = direction;
            this.inverted = inverted;
            this.selected = selected;
            // Index comes from the file name checksum, so fonts with the same name share it.
            index = checksum(fileName);
            //This will be a large operation
            GameUtil.collectGarbage();
            //Create bitmap locations
            this.xOffsets = new short[256];
            this.yOffsets = new short[256];
            this.widths = new byte[256];
            DataStream file = DataStream.open(fileName);
            // The file must begin with this short value; otherwise it is closed and the open
            // fails.
            if (file.readShort() != 0x3401) {
                //Not real image!
                file.close();
                throw new Exception();
            }//if
            // Offset of the second image in the file, used when inverted with a non-zero marker.
            int partDest = file.readInt();
            // The line height is the letter height: the row step of the sheet and the clip height
            // when drawing.
            this.lineHeight = file.readByte();
            this.marker = file.readByte();
            this.inkColor = file.readInt();
            this.paperColor = file.readInt();
            //Swap colours when inverted
            if (inverted) {
                int s = paperColor;
                paperColor = inkColor;
                inkColor = s;
            }
            //Zero letters for missing values
            for (int c = 0; c < 32; c++) {
                // Codes 0..31 have zero width, so they are skipped when drawing and add nothing to
                // measurements.
                this.xOffsets[c] = 0;
                this.yOffsets[c] = 0;
                this.widths[c] = 0;
            }//for
            //Bitmap locations
            short x = 0,
                    y = 0;
            //Define character coordinates for new image
            for (int c = 32; c < 256; c++) {
                //Number of pixels as width
                byte w = file.readByte();
                //Move to new line on right edge
                if (x + w > 200) {
                    // Letters are packed in rows at most 200 pixels wide. Example: line height 12, x 195,
                    // w 8 starts the letter at x 0, y 12.
                    x = 0;
                    y += lineHeight;
                }//if
                //Set bitmap location
                this.xOffsets[c] = x;
                this.yOffsets[c] = y;
                this.widths[c] = w;
                //Advance to next location
                x += w;
            }//for
            boolean noSecondImage = isZero(this.marker);
            // Same acceptance rule as isFontFile.
            this.visible = noSecondImage || partDest < file.capacity;
            //Inverted fonts with a non-zero marker use the second image
            if (inverted && !noSecondImage) {
                // Without this seek the next int is the length of the first image, which follows
                // the width table.
                file.seek(partDest);
            }//if
            // partDest now holds the image data length.
            partDest = file.readInt();
            GameUtil.collectGarbage();
            //New byte buffer
            byte[] data = new byte[partDest];
            file.read(data, 0, partDest);
            //Close file
            file.close();
            //Prepare for image creation
            file = null;
            GameUtil.collectGarbage();
            //Create image
            this.image = Image.createImage(data, 0, data.length);
            //Inverted fonts with a zero marker get a colour reversed copy
            if (inverted && noSecondImage) {
                // Replaces image with a mutable, colour reversed copy.
                duplicateImage();
            }//if
            //Create byte tables
            byte[] codingTable = null;
            if (style > 0) {
                // Style 1..3 picks byteTables 0..2. Table 3 is the reverse table.
                codingTable = TextCodec.translationTables[style - 1];
            }//if
            byte[] reverseTable = null;
            //Reverse coding
            if (direction > 0) {
                reverseTable = TextCodec.translationTables[3];
            }//if
            //Nothing to do?
            if (codingTable == null && reverseTable == null && !selected) {
                //Finish here after loading image
                return;
            }//if
            //Temporary table for new font configuration
            short[] sx = new short[128];
            short[] sy = new short[128];
            byte[] swidth = new byte[128];
            //Remap the upper 128 characters through the tables
            for (int c = 0; c < 128; c++) {
                // Only codes 128..255 are remapped; codes below 128 keep their letters.
                int code = c;
                if (codingTable != null) {
                    //Find actual source character code
                    code = (codingTable[c] & 0xFF) - 128;
                }//if
                //Reverse detection
                int dest;
                if (reverseTable != null && code >= 0) {
                    //Find destination code for destination letter
                    dest = reverseTable[code] & 0xFF;
                } else {
                    // A negative code gives a destination below 128.
                    dest = code + 128;
                }//else
                //Selection filter
                if (selected && dest >= 128) {
                    dest = TextCodec.extraTable[dest - 128] & 0xFF;
                }//if
                //Locate related position on source character
                sx[c] = xOffsets[dest];
                sy[c] = yOffsets[dest];
                swidth[c] = widths[dest];
            }//for
            // Temporary arrays are needed because the loop reads entries 128..255 while replacing
            // them; writing in place would read letters already remapped.
            System.arraycopy(sx, 0, xOffsets, 128, 128);
            System.arraycopy(sy, 0, yOffsets, 128, 128);
            System.arraycopy(swidth, 0, widths, 128, 128);
            //Small letters use the capital letters
            if (direction > 0) {
                // Copies the 26 entries of 'A'..'Z' over 'a'..'z'.
                System.arraycopy(xOffsets, 'A', xOffsets, 'a', 26);
                System.arraycopy(yOffsets, 'A', yOffsets, 'a', 26);
                System.arraycopy(widths, 'A', widths, 'a', 26);
            }//if
            return;
        } catch (Exception e) {
            throw new Exception();
        } catch (OutOfMemoryError e) {
            throw new Exception();
        }
    }//Constructor

    //Duplicate main bitmap font image and reverse pixel colours on it
    private void duplicateImage() {
        int w = image.getWidth();
        int h = image.getHeight();
        //Create new image and render an upright image on it
        Image dup = Image.createImage(w, h);
        Graphics g = dup.getGraphics();
        g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
        image = dup;
        //Do colour reversing
        GameUtil.copyInvertedRegion(0, 0, w, h, image, g);
    }//duplicateImage()

    //ASCII letters only!
    public void drawText(Graphics g, int dx, int dy, String s) {
        for (int c = 0; c < s.length(); c++) {
            char chr = s.charAt(c);
            //Characters above 0xFF are drawn as code 0
            if (chr > 0xFF) {
                // Code 0 always has zero width, so these characters are skipped and don't advance
                // dx.
                chr = 0;
            }//if
            //Skip zero-width letters
            if (this.widths[chr] != 0) {
                //Draw only if not completely left of the visible area
                if (dx + this.widths[chr] >= 0) {
                    //Set image clip to protect page below
                    g.setClip(dx, dy, this.widths[chr], this.lineHeight);
                    //Draw bitmap on canvas according to bitmap font
                    g.drawImage(this.image, dx - this.xOffsets[chr],
                            dy - this.yOffsets[chr],
                            Graphics.LEFT | Graphics.TOP);
                }//if
                //Move according to font width even if letter
                //is outside form boundaries
                dx += this.widths[chr];
            }//if
        }//for
    }//drawText()

    //Can draw part of the byte array.
    //Draws in reverse order when xs is set; encode applies TextCodec.reverseWords first
    public void drawBytes(Graphics g, int dx, int dy,
            byte[] piece, int start, int len,
            boolean xs, boolean encode) {
        if (encode) {
            // reverseWords returns its own array that starts at 0.
            piece = TextCodec.reverseWords(piece, start, len);
            start = 0;
        }//if
        //Loop beginning, end and increment
        int from,
                to,
                inc;
        // xs walks the bytes from the last one backwards.
        if (xs) {
            from = start + len - 1;
            to = start - 1;
            inc = -1;
        } else {
            from = start;
            to = start + len;
            inc = 1;
        }//else
        for (int c = from; c != to; c += inc) {
            //Value can be negative due to highest bit
            int bit = piece[c];
            if (bit < 0) {
                // Turns the signed byte into 0..255, e.g. -1 becomes 255.
                bit += 256;
            }//if
            //Skip zero-width letters
            if (this.widths[bit] != 0) {
                //Draw only if not completely left of the visible area
                if (dx + this.widths[bit] >= 0) {
                    //Set image clip to protect page below
                    g.setClip(dx, dy, this.widths[bit], this.lineHeight);
                    //Draw bitmap on canvas according to bitmap font
                    g.drawImage(this.image, dx - this.xOffsets[bit],
                            dy - this.yOffsets[bit],
                            Graphics.LEFT | Graphics.TOP);
                }//if
                //Move according to font width even if letter
                //is outside form boundaries
                dx += this.widths[bit];
            }//if
        }//for
    }//drawBytes()

    //Calculates byte array printing length when font is active
    public int measureBytes(byte[] data, int end) {
        // Sum of the widths of the first end bytes.
        int len = 0;
        for (int c = 0; c < end; c++) {
            int bit = data[c];
            if (bit < 0) {
                bit += 256;
            }//if
            len += this.widths[bit];
        }//for
        return len;
    }//measureBytes()

    //ASCII only
    public int measureText(String s) {
        int len = 0;
        for (int c = 0; c < s.length(); c++) {
            char chr = s.charAt(c);
            //Characters above 255 are measured as code 0
            if (chr > 255) {
                chr = 0;
            }//if
            len += this.widths[chr];
        }//for
        return len;
    }//measureText

    //Returns the width of the letter with the given byte code
    public int charWidth(byte chr) {
        int bit = chr;
        if (bit < 0) {
            bit += 256;
        }//if
        return this.widths[bit];
    }//charWidth()

    //Calculates index value of data file name
    static int checksum(String s) {
        // Upper case makes the result case-insensitive. Example: "AB" gives 65, then 66 ^ 66 = 0,
        // raised to 1000, result 1010.
        s = s.toUpperCase();
        int val = 0;
        //Add character index to value and scramble with the character
        for (int c = 0; c < s.length(); c++) {
            val += c;
            val ^= s.charAt(c);
        }//for
        //Raise values below 1000
        while (val < 1000) {
            val += 1000;
        }//while
        // The result is always at least 1010.
        return val + 10;
    }//checksum()

    //Determines if given file name is a bitmap font file
    public static final boolean isFontFile(String name) {
        //Return failure if file cannot be opened
        DataStream file = null;
        try {
            file = DataStream.open(name);
        } catch (Exception e) {
            return false;
        }//catch
        boolean accepted = false;
        try {
            //Do basic and quick checking
            file.readShort();
            int partDest = file.readInt();
            //Skip image height
            file.readByte();
            byte marker = file.readByte();
            // Accepted when the second image offset lies inside the file or the marker is zero.
            accepted = partDest < file.capacity || isZero(marker);
        } catch (Exception e) {
        }//catch
        //Close file
        file.close();
        return accepted;
    }//isFontFile()

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("im");
    }

    public static void staticSuperCleaningRoutine() {}
}//class ImageFont
