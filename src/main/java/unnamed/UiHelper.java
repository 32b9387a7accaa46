/*
 * Static drawing and data helpers: a progress bar, a title bar with arrow slices, an info panel, a
 * dialog box and text drawn glyph by glyph from a bitmap sheet, plus conversion between
 * pipe-separated strings, arrays and Hashtables. Drawing reads static state (screen size, images,
 * charWidth, lineHeight, colorCount) that must be set first. measureText, centerX and drawText
 * share the narrow-glyph widths, so centred text lines up. staticSuperCleaningRoutine also clears
 * gradientColors and font, which only class loading or staticClinitSuperClone set again, so
 * drawProgressBar needs one of these first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class UiHelper {
	static {
		CalraRel.classLoaded("hk");
	}

	static int screenWidth;
	static int screenHeight;
	/**
	 * Becomes 1 once a bar is drawn on a screen taller than 100 px and is never set back by
	 * drawProgressBar; it lifts the bar label one more pixel.
	 */
	static short labelOffset = 0;
	static Image arrowImage;
	static Image titleBarImage;
	static Image overlayImage;
	static Image glyphSheet;
	static Image backgroundImage;
	static int charWidth;
	static int lineHeight;
	static int colorCount;
	/**
	 * Colours of the three one-pixel columns drawn just right of the filled part of the progress
	 * bar.
	 */
	static int[] gradientColors = new int[] {2105376, 6316128, 10790052};

	/**
	 * Set by LoadingCanvas.paint when a finished download is handed over.
	 */
	static boolean loadingDone = false;
	static int framesPerScreen;
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	static String lookupString(final String key) {
		return (String) ResourceCache.cache.get(key);
	}

	static void drawProgressBar(final Graphics g,
			final int left, final int top,
			final int right, final int bottom,
			final int max, final int value,
			final boolean showMessages, final String statusText) {
		g.setColor(255);
		// The whole screen is cleared, not only the bar area; anchor 3 is HCENTER | VCENTER, so
		// the background image is centred.
		g.fillRect(0, 0, UiHelper.screenWidth, UiHelper.screenHeight);
		if (UiHelper.backgroundImage != null) {
			g.drawImage((UiHelper.backgroundImage), UiHelper.screenWidth / 2, UiHelper.screenHeight / 2, 3);
		}
		if (UiHelper.screenHeight > 100) {
			labelOffset = 1;
		}
		// max must be non-zero, as both the bar width and the percentage divide by it; value equal
		// to max fills up to right.
		final int totalWidth = right - left;
		// Example: left 0, right 99, max 10, value 5 gives totalWidth 99 and progressWidth 49. The
		// result, left plus the filled width, is used below as the x coordinate of the filled
		// part's right edge.
		final int progressWidth = left + totalWidth * value / max;
		g.setColor(11141120);
		g.fillRect(left + 2, top + 2, progressWidth - left - 3, bottom - top - 3);
		g.setColor(16711680);
		g.drawLine(left, top, progressWidth, top);
		g.drawLine(left, top, left, bottom);
		g.setColor(13107200);
		g.drawLine(left + 1, top + 1, progressWidth - 1, top + 1);
		g.drawLine(left + 1, top + 1, left + 1, bottom - 1);
		g.setColor(9175040);
		g.drawLine(left + 2, bottom - 1, progressWidth - 1, bottom - 1);
		g.drawLine(progressWidth - 1, top + 2, progressWidth - 1, bottom - 1);
		g.setColor(5898240);
		g.drawLine(left + 1, bottom, progressWidth, bottom);
		g.drawLine(progressWidth, top + 1, progressWidth, bottom);
		// The gradient columns sit at progressWidth + 1 to + 3, and the fill that follows starts
		// at progressWidth + 4 with width right - progressWidth - 3, ending exactly at right.
		if (progressWidth < right) {
			for (int i = 0; i < 3; i++) {
				g.setColor(gradientColors[i]);
				g.drawLine(progressWidth + i + 1, top, progressWidth + i + 1, bottom);
			}
			g.setColor(12895428);
			g.fillRect(progressWidth + 3 + 1, top, right - progressWidth - 3, bottom - top + 1);
		}
		g.setColor(12500480);
		g.setFont(font);
		// Without messages the label is a percentage, value 5 of max 10 giving "50%"; it is
		// centred across the bar and raised 4 + labelOffset px above its middle.
		g.drawString((showMessages ? statusText : 
				Integer.toString(value * 100 / max).concat("%")), 
				left + (right - left) / 2,
				top + (bottom - top) / 2 - (4 + labelOffset),
				Graphics.HCENTER | Graphics.TOP);
	}

	static void drawTitleBar(
			final Graphics g,
			final int currentIndex,
			final int visibleItems,
			final int totalItems,
			final String title) {
		// All drawing is clipped to the 14 px top strip, and the method ends with the clip on the
		// right arrow window.
		g.setClip(0, 0, screenWidth, 14);
		g.drawImage(titleBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Centres by title length times charWidth rather than measureText, so narrow glyphs are
		// counted at full width.
		drawText(g, title, screenWidth / 2 - title.length() * charWidth / 2, 4);
		g.setClip(3, 3, 5, 8);
		// Each arrow is a 5 by 8 clip window onto arrowImage, and drawing the image 10 px further
		// left shows another slice. The left slice changes once currentIndex leaves 0, the right
		// one while totalItems - 1 exceeds visibleItems; anchor 0 counts as TOP | LEFT.
		g.drawImage(arrowImage, currentIndex == 0 ? 3 : -7, 3, 0);
		g.setClip(screenWidth - 8, 3, 5, 8);
		g.drawImage(arrowImage, totalItems - 1 <= visibleItems ? screenWidth - 13 : screenWidth - 23, 3,
				0);
	}

	static void drawSideImage(
			final Graphics g,
			final Image image,
			final int clipTop,
			final int clipHeight,
			final int imageBottom,
			final int yOffset) {
		g.setClip(screenWidth - 35, clipTop + yOffset, screenWidth - 3, clipHeight);
		g.drawImage(image, screenWidth - 35, imageBottom + yOffset, Graphics.BOTTOM | Graphics.LEFT);
	}

	static void drawInfoPanel(
			final Graphics g,
			final String title,
			final String segmentText,
			final String part1,
			final String part2,
			final String part3,
			final String part4,
			final int yOffset) {
		g.setClip(0, 0 + yOffset, screenWidth, 58);
		g.setColor(14802090);
		g.fillRect(0, 14 + yOffset, screenWidth, 12);
		if (colorCount > 65535) {
			g.drawImage(overlayImage, 0, 14 + yOffset, Graphics.TOP | Graphics.LEFT);
		}
		drawText(g, title, centerX(title), 16 + yOffset);
		// & binds tighter than |, so the unit is dropped when the screen is at most 101 px wide
		// and part2 is longer than 5 characters, or whenever part2 equals the WIND_0 text; both
		// sides are always evaluated.
		String unitText = UiHelper.screenWidth <= 101 & part2.length() > 5 | part2.equals(lookupString("WIND_0")) ? "" : lookupString("M_S_MSG");
		drawText(g, segmentText, 0, 30 + yOffset);
		// Rows start at y 30 plus yOffset and are lineHeight + 3 apart.
		drawText(g, part1, 0, 30 + lineHeight + 3 + yOffset);
		drawText(g, part2 + part3 + unitText, 0, 30 + (lineHeight + 3) * 2 + yOffset);
		drawText(g, part4, 0, 30 + (lineHeight + 3) * 3 + yOffset);
	}

	static void drawNoWeatherScreen(final Graphics g, final String serverName) {
		g.setColor(16777215);
		int w = UiHelper.screenWidth;
		int h = UiHelper.screenHeight;
		g.fillRect(0, 0, w, h);
		int headerY = 0;
		int contentY = 0;
		int footerY = 0;
		String message = serverName;
		// With all three numbers 0, currentIndex is 0 and totalItems - 1 is -1, so both arrows
		// show their first-branch slices.
		UiHelper.drawTitleBar(g, headerY, contentY, footerY, message);
		String title = UiHelper.lookupString("ATTENTION");
		int blockWidth = 92;
		int blockHeight = 32;
		String line2 = UiHelper.lookupString("NOWEAT_MSG");
		String line3 = UiHelper.lookupString("NOWEAT1_MSG");
		String line4 = UiHelper.lookupString("NOWEAT2_MSG");
		UiHelper.drawDialog(g, title, blockWidth, blockHeight, line2, line3, line4);
	}

	static void drawDialog(
			final Graphics g,
			final String title,
			final int blockWidth,
			final int blockHeight,
			final String line2,
			final String line3,
			final String line4) {
		// Each shape is drawn first 1 px down and right as a shadow, then in place. The header's
		// rounded rectangle has its lower half overdrawn by a plain one, leaving only the top
		// corners round, and topY is moved 10 px down so header and body sit near the screen
		// centre together.
		int offset = 1;
		int leftX = screenWidth / 2 - blockWidth / 2;
		int topY = screenHeight / 2 - blockHeight / 2 + 10;
		g.setColor(60);
		g.setClip(leftX + offset, topY - 10 + offset, blockWidth + offset, 10 + offset);
		g.fillRoundRect(leftX + offset, topY - 10 + offset, blockWidth + offset, 10 + offset, 4, 4);
		g.fillRect(leftX + offset, topY - 5 + offset, blockWidth + offset, 5 + offset);
		g.setColor(1607167);
		g.setClip(leftX, topY - 10, blockWidth, 10);
		g.fillRoundRect(leftX, topY - 10, blockWidth, 10, 4, 4);
		g.fillRect(leftX, topY - 5, blockWidth, 5);
		g.setColor(60);
		g.setClip(leftX + offset, topY + offset, blockWidth + offset, blockHeight + offset);
		g.fillRect(leftX + offset, topY + offset, blockWidth + offset, blockHeight + offset);
		g.setColor(11916287);
		g.setClip(leftX, topY, blockWidth, blockHeight);
		g.fillRect(leftX, topY, blockWidth, blockHeight);
		if (title != null) {
			drawText(g, title, centerX(title), topY + 2 - 10);
		}
		if (line2 != null) {
			// Body lines are spaced by charWidth rather than lineHeight, while the title sits 8 px
			// above topY inside the header.
			drawText(g, line2, centerX(line2), topY + charWidth);
		}
		if (line3 != null) {
			drawText(g, line3, centerX(line3), topY + 1 + charWidth * 2);
		}
		if (line4 != null) {
			drawText(g, line4, centerX(line4), topY + 2 + charWidth * 3);
		}
	}

	// Parses "key|value|key|value..." into a table.
	static Hashtable parseKeyValues(final String input) {
		Hashtable resultMap = new Hashtable();
		// Input shorter than 3 characters gives an empty table, so "0" from joinKeyValues parses
		// back to empty. Example: "a|1|b|2" stores a=1 at the second bar and b=2 after the loop; a
		// repeated key keeps its last value.
		if (input.length() < 3) {
			return resultMap;
		}
		int length = input.length();
		int mode = 0;
		String currentKey = "";
		String currentValue = "";
		for (int i = 0; i < length; i++) {
			String ch = String.valueOf(input.charAt(i));
			if (ch.equals("|")) {
				if (mode == 0) {
					mode = 1;
				} else {
					resultMap.put(currentKey, currentValue);
					currentKey = "";
					currentValue = "";
					mode = 0;
				}
			} else if (mode == 0) {
				currentKey = currentKey + ch;
			} else {
				currentValue = currentValue + ch;
			}
		}
		resultMap.put(currentKey, currentValue);
		return resultMap;
	}

	static String joinKeyValues(final Hashtable data) {
		String result = "";
		// Pairs follow Hashtable enumeration order, not insertion order; a result shorter than 2
		// characters, as from an empty table, becomes "0".
		Enumeration keys = data.keys();
		while (keys.hasMoreElements()) {
			String key = String.valueOf(keys.nextElement());
			if (result.length() != 0) {
				result = result + "|";
			}
			result = result + key + "|" + data.get(key);
		}
		if (result.length() < 2) {
			result = "0";
		}
		return result;
	}

	// Takes key/value pairs only while enough record store space remains for them.
	static Hashtable buildLimitedTable(final String[] tokens) {
		Hashtable resultMap = new Hashtable();
		if (tokens.length == 0) {
			return resultMap;
		}
		// remaining is never reduced; instead the pair at i needs more than 150 * (i + 2).
		// Example: remaining 700 admits i=0 (300) and i=2 (600) but not i=4 (900), so two pairs;
		// an unpaired last token is never taken.
		int remaining = freeStoreSpace() - sumRecordStoreSizes();
		int i = 0;
		while (((i < tokens.length - 1 ? 1 : 0) & (remaining > 150 * (i + 2) ? 1 : 0)) != 0) {
			resultMap.put(tokens[i], tokens[i + 1]);
			i += 2;
		}
		return resultMap;
	}

	static int freeStoreSpace() {
		int result = 0;
		RecordStorage store = new RecordStorage("climate");
		result = store.getSize(true);
		store.close();
		return result;
	}

	static int sumRecordStoreSizes() {
		int total = 0;
		String[] storeNames = calrarel.CalraRel.listRecordStores("hk");
		// Any exception ends the loop and the total gathered so far is returned.
		try {
			for (int i = 0; i < storeNames.length; i++) {
				String storeName = storeNames[i];
				RecordStorage store = new RecordStorage(storeName);
				total += store.getSize(false);
				store.close();
			}
		} catch (Exception ex) {
		}
		return total;
	}

	static String[] splitPipes(final String input) {
		if (input.length() == 0) {
			return new String[0];
		}
		// Delimiters are counted first to size the array, and each part starts as "", so "a||b"
		// gives "a", "", "b".
		int partIndex = 0;
		int delimiterCount = 0;
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (String.valueOf(chars[i]).equals("|")) {
				delimiterCount++;
			}
		}
		String[] parts = new String[delimiterCount + 1];
		for (int i = 0; i < chars.length; i++) {
			if (parts[partIndex] == null) {
				parts[partIndex] = "";
			}
			if (String.valueOf(chars[i]).equals("|")) {
				partIndex++;
			} else {
				parts[partIndex] = parts[partIndex] + chars[i];
			}
		}
		return parts;
	}

	static String joinPipes(final String[] parts) {
		String result = "";
		for (int i = 0; parts.length != i; i++) {
			if (i != 0) {
				result = result + "|";
			}
			result = result + parts[i];
		}
		return result;
	}

	// Narrow glyphs (' ', 'l', 'i', 't') take two thirds of a character cell.
	static int measureText(final String text) {
		char[] chars = text.toCharArray();
		int width = 0;
		for (int i = 0; i < chars.length; i++) {
			// Example: with charWidth 6 a narrow glyph takes 6 / 3 * 2 = 4 px, so "lit" measures
			// 12, the same as "ab".
			width += chars[i] != 32 && chars[i] != 108 && chars[i] != 105 && chars[i] != 116 ? charWidth : charWidth / 3 * 2;
		}
		return width;
	}

	static int centerX(final String text) {
		return (screenWidth - measureText(text)) / 2;
	}

	// The glyph sheet holds 16 characters per row, starting at code 32.
	static void drawGlyph(
			final Graphics g,
			int codepoint,
			final int offset,
			final int baseX,
			final int baseY) {
		// Example: 'A' (65) becomes 33, column 1, row 2; the sheet is drawn charWidth left and 2 *
		// lineHeight up so that cell falls into the clip. Anchor 20 is TOP | LEFT.
		codepoint -= 32;
		int column = codepoint % 16;
		int row = codepoint / 16;
		g.setClip(offset + baseX, baseY, charWidth, lineHeight);
		g.drawImage(glyphSheet, offset - column * charWidth + baseX, 0 - row * lineHeight + baseY, 20);
	}

	static void drawText(final Graphics g, final String text, final int baseX, final int baseY) {
		int offset = 0;
		byte[] bytes = Cp1251Codec.encode(text);
		for (byte value : bytes) {
			// Bytes are mapped to 0..255 so codes above 127 index the sheet instead of going
			// negative. Codes up to 32 are not drawn but still advance the pen by the measureText
			// widths, and the clip is left on the last glyph cell drawn.
			int codepoint = value >= 0 ? (int)value : value + 256;
			if (codepoint > 32) {
				drawGlyph(g, codepoint, offset, baseX, baseY);
			}
			switch (codepoint) {
				case 105:
				case 108:
				case 116:
					offset += charWidth / 3 * 2;
					break;
				case 32:
					offset += charWidth / 3 * 2;
					break;
				default:
					offset += charWidth;
					break;
			}
		}
	}

	public static void staticSuperCleaningRoutine() {
		UiHelper.screenWidth = 0;
		UiHelper.screenHeight = 0;
		UiHelper.labelOffset = 0;
		UiHelper.arrowImage = null;
		UiHelper.titleBarImage = null;
		UiHelper.overlayImage = null;
		UiHelper.glyphSheet = null;
		UiHelper.backgroundImage = null;
		UiHelper.charWidth = 0;
		UiHelper.lineHeight = 0;
		UiHelper.colorCount = 0;
		UiHelper.gradientColors = null;
		UiHelper.loadingDone = false;
		UiHelper.framesPerScreen = 0;
		UiHelper.font = null;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("hk");
		UiHelper.labelOffset = 0;
		UiHelper.gradientColors = new int[] { 2105376, 6316128, 10790052 };
		UiHelper.loadingDone = false;
		UiHelper.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
}
