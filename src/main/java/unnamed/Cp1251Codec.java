/*
 * Converts between Java strings and single-byte Windows-1251 data, one char per byte. ASCII maps
 * directly, the 0x410..0x44F block maps by arithmetic, and the rest goes through the upper table.
 * encode(s, charset) percent-encodes the output of the byte encoder.
 */
package unnamed;

import calrarel.CalraRel;

/**
 * The Windows-1251 codec: text to bytes and back, and the URL-encoded form of a text.
 */
public class Cp1251Codec {
    // Windows-1251 bytes 0x80..0xFF; 0xC0..0xFF are U+0410..U+044F
    private static final String upper = "\u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f"
            + "\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f"
            + "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407"
            + "\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";

    static {
        CalraRel.classLoaded("TextCodec2");
    }

    public static String decode(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            // & 0xFF turns the signed byte into 0..255. For example, -59 becomes 0xC5, which the
            // last branch decodes to 0x410 + 5 = U+0415.
            int b = data[i] & 0xFF;
            if (b < 0x80) {
                sb.append((char) b);
            } else if (b < 0xC0) {
                // Bytes 0x80..0xBF index upper by b - 0x80.
                sb.append(upper.charAt(b - 0x80));
            } else {
                sb.append((char) (0x410 + b - 0xC0));
            }
        }
        return sb.toString();
    }

    public static byte[] encode(String s) {
        // The result has one byte per char, so it is as long as s.
        byte[] out = new byte[s.length()];
        for (int i = 0; i < out.length; i++) {
            char c = s.charAt(i);
            int k;
            if (c < 0x80) {
                out[i] = (byte) c;
            } else if (c >= 0x410 && c <= 0x44F) {
                out[i] = (byte) (c - 0x410 + 0xC0);
            } else if ((k = upper.indexOf(c)) >= 0) {
                out[i] = (byte) (k + 0x80);
            } else {
                // A char with no Windows-1251 byte becomes '?', so decoding the result does not
                // give back s.
                out[i] = (byte) '?';
            }
        }
        return out;
    }

    /**
     * The URL-encoded form of s in the given charset; Windows-1251 is the one this codec knows.
     */
    public static String encode(String s, String charset) {
        byte[] b = encode(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            // Letters, digits, '-', '_' and '.' pass through. Every other byte becomes %XX in
            // upper-case hex, so a space gives %20 and byte 0xC5 gives %C5.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    public static void staticClinitSuperClone() {
        // Repeats the registration from the static block.
        CalraRel.classLoaded("TextCodec2");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
