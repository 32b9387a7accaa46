/*
 * Gathers static helpers for the game: loading images and a config file from resources, filling
 * and inverting screen areas, splitting pipe-separated fields, and converting between strings and
 * bytes. The static initializer builds the single instance, whose constructor sets lowMemory and
 * picks the encoding that toBytes and fromBytes follow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class GameUtil {

	private static boolean lowMemory;

	private static GameUtil instance;

	public static int[] palette = { 0x0, 0xFFFFFF, 0x800000, 0x8000, 0x808000,
			0x80, 0x800080, 0x008080, 0x808080, 0xC0C0C0, 0xFF0000, 0xFF00,
			0xFFFF00, 0xFF, 0xFF00FF, 0xFFFF };

	static {
		CalraRel.classLoaded("FI");
		instance = new GameUtil();
	}

	/**
	 * Decodes byte 0xB2, which is U+00B2 in ISO-8859-1. Encoding 1 means that charset decodes it
	 * correctly. Encoding 0 means only the platform default does. Encoding 2 means each byte is
	 * mapped by hand to the char with the same value.
	 */
	private static final void detectEncoding() {
		byte b = -78;
		try {
			byte[] s = new byte[] { b };
			String str = new String(s, 0, 1, "ISO-8859-1");
			if (str == null) {
				throw new Exception();
			}
			if (str.charAt(0) != '\u00b2') {
				encoding = 2;
			} else {
				encoding = 1;
			}
		} catch (Exception e) {
			byte[] s = new byte[] { b };
			String str = new String(s, 0, 1);
			if (str != null && str.length() == 1 && str.charAt(0) == '\u00b2') {
				encoding = 0;
			} else {
				encoding = 2;
			}
		}
	}

	GameUtil() {
		Runtime r = Runtime.getRuntime();
		long memory = r.totalMemory();
		// Below 300000 bytes of heap, collectGarbage runs the collector; otherwise it does
		// nothing.
		lowMemory = memory < 300000;
		detectEncoding();
	}

	public static Image loadImage(String fileName) throws Exception {
		DataStream in = ResourceLocator.open(fileName);
		int size = in.capacity;
		byte[] data = new byte[size];
		in.read(data, 0, size);
		in.close();
		in = null;
		return Image.createImage(data, 0, size);
	}

	public static final void fillBackground(Image bg, Graphics g, int color) {
		final int w = bg.getWidth();
		final int h = bg.getHeight();
		g.setColor(((color) >> (16)) & ((0xFF)), ((color) >> (8))
				& ((0xFF)), (color) & ((0xFF)));
		g.setClip(0, 0, w, h);
		g.fillRect(0, 0, w, h);
	}

	public static final void collectGarbage() {
		if (lowMemory) {
			java.lang.System.gc();
		}
	}

	public static final void sleep(int ms) {
		try {
			Thread.currentThread().sleep(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * Reverses the byte order: 0x11223344 becomes 0x44332211.
	 */
	public static final int swapBytes(int data) {
		return (((data) & 0xFF) << 24) | (((data) & 0xFF00) << 8)
				| (((data) & 0xFF0000) >> 8) | ((((data) >> 24) & 0xFF));
	}

	/**
	 * Counts the separators and adds one, so an empty string gives 1 and a|b| gives 3.
	 */
	public static final int countFields(String input) {
		int count = 1;
		int index = 0;
		while ((index = input.indexOf("|", index)) >= 0) {
			count++;
			index++;
		}
		return count;
	}

	/**
	 * Returns field number counted from 0, or null past the last field. For a|b, 1 gives b, with
	 * the last field running to the end. For 5, index wraps to 0 and the loop stops.
	 */
	public static final String getField(String input, int number) {
		int index = 0;
		int field = 0;
		int start = 0;
		while (true) {
			index = input.indexOf("|", index);
			if (field == number) {
				if (index == -1) {
					index = input.length();
				}
				return input.substring(start, index);
			}
			field++;
			start = ++index;
			if (index > 0) {
				continue;
			}
			break;
		}
		return null;
	}

	private static byte encoding;

	public static final byte[] toBytes(String s) {
		switch (encoding) {
		case 0:
			return s.getBytes();
		case 1:
			try {
				return s.getBytes("ISO-8859-1");
			} catch (Exception ex) {
				return null;
			}

		default:
			int len = s.length();
			final byte[] dst = new byte[len];
			// Keeps only the low 8 bits of each char.
			for (int z = 0; z < len; ++z) {
				dst[z] = (byte) (s.charAt(z));
			}
			return dst;
		}
	}

	public static final String fromBytes(byte[] src, int offset, int count) {
		switch (encoding) {
		case 0:
			return new String(src, offset, count);
		case 1:
			try {
				return new String(src, offset, count, "ISO-8859-1");
			} catch (Exception ex) {
				return null;
			}

		default:
			StringBuffer sb = new StringBuffer(count);
			for (int i = 0; i < count; ++i) {
				sb.append((char) (src[offset + i] & 0xFF));
			}
			return sb.toString();
		}
	}

	/**
	 * Rounds up to a multiple of 8: 13 gives 16, and 16 stays 16.
	 */
	public static int alignTo8(int v) {
		return (v + 7) / 8 * 8;
	}

	public static void copyInvertedRegion(int x, int y, int w, int h, Image src,
			Graphics g) {
		int scnLength = w * h;
		int pixels[] = new int[scnLength];
		src.getRGB(pixels, 0, w, x, y, w, h);
		for (int z = 0; z < pixels.length; ++z) {
			// XOR with 0x00FFFFFF inverts red, green and blue but keeps alpha.
			pixels[z] = (pixels[z] ^ (0xFFFFFFFF >>> 8));
		}
		g.setClip(0, 0, src.getWidth(), src.getHeight());
		g.drawRGB(pixels, 0, w, x, y, w, h, false);
	}
	private static String configText = null;

	public static final String getConfigValue(String key) {
		// A failed load returns null and leaves configText null, so the next call tries again.
		if (configText == null) {
			DataStream in;
			try {
				in = DataStream.open("resource:res/config.txt");
				int size = in.capacity;
				byte[] data = new byte[size];
				in.read(data, 0, size);
				configText = new String(data, 0, size);
				in.close();
			} catch (Exception ex) {
				return null;
			}
		}
		// The key is matched anywhere in the text, and its value runs to the first CR or LF or to
		// the end. For example, KEY_FIRE: 5,53;8 gives 5,53;8.
		String searchKey = key + ": ";
		int index = configText.indexOf(searchKey);
		if (index == -1) {
			return null;
		}
		int start = index + (searchKey.length());
		int cr = configText.indexOf('\r', start);
		int lf = configText.indexOf('\n', start);
		if (lf != -1 && (cr == -1 || lf < cr)) {
			cr = lf;
		}
		if (cr == -1) {
			cr = configText.length();
		}
		return configText.substring(start, cr);
	}

	/**
	 * Reads the value of KEY_ plus item, with MENU put before item for menus, as primary;secondary
	 * comma lists. triggered is checked against the primary list and equivalent against the
	 * secondary. Only whole elements match: with 5,53;8, triggered 53 and equivalent 8 match, but
	 * triggered 3 does not.
	 */
	public static boolean isKeyBound(String item, int triggered, int equivalent, boolean isMenu) {
		if (isMenu) {
			item = "MENU" + item;
		}
		String key = GameUtil.getConfigValue("KEY_" + item);
		if (key == null) {
			return false;
		}
		key = key.trim();
		String primary = key;
		String secondary = "";
		int sepIndex = key.indexOf(";");
		if (sepIndex >= 0) {
			primary = key.substring(0, sepIndex);
			secondary = key.substring(sepIndex + 1);
		}
		String strTriggered = String.valueOf(triggered);
		if ((primary.equals(strTriggered))
				|| (primary.startsWith(strTriggered + ","))
				|| (primary.indexOf("," + strTriggered + ",") >= 0)
				|| (primary.endsWith("," + strTriggered))) {
			return true;
		}
		String strEquivalent = String.valueOf(equivalent);
		if ((secondary.equals(strEquivalent))
				|| (secondary.startsWith(strEquivalent + ","))
				|| (secondary.indexOf("," + strEquivalent + ",") >= 0)
				|| (secondary.endsWith("," + strEquivalent))) {
			return true;
		}
		return false;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("FI");
		palette = new int[] {
				0x0, 0xFFFFFF, 0x800000, 0x8000, 0x808000, 0x80, 0x800080, 0x008080,
				0x808080, 0xC0C0C0, 0xFF0000, 0xFF00, 0xFFFF00, 0xFF, 0xFF00FF, 0xFFFF };
		instance = new GameUtil();
		configText = null;
	}

	public static void staticSuperCleaningRoutine() {
		lowMemory = false;
		encoding = 0;
		configText = null;
	}
}
