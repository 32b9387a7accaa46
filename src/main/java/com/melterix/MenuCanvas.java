/*
 * Supplies the shared drawing and storage layer that menu screens extend. The static initialiser
 * measures the display through MeasureCanvas; the bar and dialog painters centre byte-encoded text
 * with measureText and render it glyph by glyph through drawText and drawGlyph. Saving runs
 * collectSettings, which copies TvMenuCanvas fields into settingValues, then saveSettings, which
 * joins each of the three arrays with '|' and writes them as records 1 to 3 of the "setings" store
 * through RmsStore. The images, charWidth, lineHeight, bodyTop and footerHeight are static and
 * this class only reads or clears them, so they must be set before anything is drawn.
 */
package com.melterix;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;
import unnamed.Cp1251Codec;

/**
 * Base canvas for the menus: screen metrics, bitmap-font text, bars, dialogs, settings storage and
 * pipe-separated parsing. Most state is static, so every screen shares one set of metrics and
 * images; the two CalraRel routines at the end set it up and clear it.
 */
public abstract class MenuCanvas extends Canvas implements PublicKeys {
   static {
      CalraRel.classLoaded("com.melterix.g");
   }

   public static final int ANCHOR_NONE = 0;
   public static final int ANCHOR_LEFT = 1;
   public static final int ANCHOR_RIGHT = 2;
   public static final int ANCHOR_TOP = 4;
   public static final int ANCHOR_BOTTOM = 8;
   public static final int ANCHOR_BASELINE = 16;
   public static final int ANCHOR_VCENTER = 32;
   public static final int ANCHOR_HCENTER = 64;
   public static final int ANCHOR_LAST = 128;
   public static final int ANCHOR_FIRST = 256;
   public static final int ANCHOR_SPAN = 512;
   public static final int ANCHOR_EXTRA = 1024;
   /**
    * Composite masks are sums of the single-bit flags above: 24 is BOTTOM plus BASELINE, 772 is
    * SPAN, FIRST and TOP, 796 adds BOTTOM and BASELINE to 772, and 773 and 797 each add LEFT.
    */
   public static final int ANCHOR_TOP_LEFT = 24;
   public static final int ANCHOR_MIDDLE_COMBO = 772;
   public static final int ANCHOR_MASK = 796;
   public static final int ANCHOR_MIDDLE_MASK = 773;
   public static final int ANCHOR_ALL_MASK = 797;
   public static final byte FORMAT_PLAIN = 0;
   public static final byte FORMAT_BOLD = 1;
   public static final byte FORMAT_ITALIC = 2;
   public final short stateOne = 1;
   public final short stateTwo = 2;
   public final short stateThree = 3;
   public Thread workerThread;
   /**
    * Seven slots filled by collectSettings in this order: channel selection, sound-on-load flag,
    * time correction, version notice flag, download total, full-list flag, page-scroll flag;
    * saveSettings stores them joined with '|' as record 1.
    */
   public static String[] settingValues = new String[7];
   /**
    * Per-channel flags indexed like TextResources.channelIds; isEnabledItem treats "1" as on, and
    * saveSettings stores the array as record 2. The single initial slot is null.
    */
   public static String[] channelFlags = new String[1];
   /**
    * Saved as record 3 of the settings store, joined with '|'.
    */
   public static String[] lastDates = new String[1];

   public static int backKeyCode;
   public static int downloadedBefore;
   public static int downloadedInSession = 0;
   public static boolean versionNoticeDue;
   /**
    * Reassigned by every save and read method, each of which opens a new RmsStore and closes it
    * before returning; writeRecord uses it and so only works while saveSettings holds it open.
    */
   public RmsStore store;

   /**
    * screenWidth and screenHeight bound text wrapping, clipping and fills, while canvasWidth and
    * canvasHeight centre dialogs; both pairs start from the same measurement.
    */
   public static int screenWidth;
   public static int screenHeight;
   public static int canvasHeight;
   public static int canvasWidth;
   /**
    * Three shades drawn as one-pixel columns just right of a progress bar's fill edge while the
    * bar is not full.
    */
   public final int barColors[] = new int[]{2105376, 6316128, 10790052};
   /**
    * Becomes 1 on screens taller than 100 pixels and lifts the progress label by 2 more pixels,
    * from 4 to 6 above the bar's middle.
    */
   private static int fontPadding = 0;

   /**
    * System face, plain style, small size; used for the progress bar label.
    */
   public Font menuFont = Font.getFont(0, 0, 8);
   public static FakeMIDlet midlet;
   public Runtime runtime = Runtime.getRuntime();
   public long initialMemory = this.runtime.totalMemory();
   public static Image splashImage;
   public static Image backgroundImage;
   public static Image footerImage;
   public static Image arrowImage;
   /**
    * Width of one glyph cell in the font images; getCharWidth derives each character's advance by
    * subtracting 0 to 3 from it.
    */
   public static int charWidth;
   /**
    * Height of one glyph cell and of one row in the font images; drawText spaces wrapped lines
    * lineHeight + 1 apart.
    */
   public static int lineHeight;
   /**
    * drawNavBar clips its header to the strip from 0 to bodyTop, and drawBottomBar starts its
    * footer at bodyTop.
    */
   public static int bodyTop;
   public static int footerHeight;
   /**
    * Sheet used for characters at or after drawText's highlightFrom index; glyphImageAlt is used
    * for those before it.
    */
   public static Image glyphImage;
   public static Image glyphImageAlt;
   public static int colorCount;
   /**
    * Sizes the arrays built by buildEnabledCodes and buildEnabledLabels; countEnabledItems returns
    * the matching value plus one.
    */
   public static int itemCount = 0;
   public Cp1251Codec codec = new Cp1251Codec();

   // Screen size is read once from a throwaway canvas.
   static {
      Canvas measure = new MeasureCanvas();
      canvasWidth = measure.getWidth();
      canvasHeight = measure.getHeight();
      screenWidth = canvasWidth;
      screenHeight = canvasHeight;
      measure = null;
      // For example a 208-pixel-high screen gets fontPadding 1, while an 80-pixel one keeps 0.
      if (screenHeight > 100) {
         fontPadding = 1;
      }
   }

   public MenuCanvas() {
   }

   protected void fillBackground(Graphics graphics) {
      // The clip is reset to the full screen first, so a clip left by an earlier glyph or bar
      // cannot hide part of the fill.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(15988733);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   // Negative (device-specific) key codes that map to a direction or fire are turned into game actions, except -12.
   protected int mapKeyCode(int keyCode) {
      int action = this.getGameAction(keyCode);
      if (keyCode < 0) {
         boolean isNavigation = action == UP;
         boolean isLeft = action == LEFT;
         boolean isRight = action == RIGHT;
         boolean isDown = action == DOWN;
         boolean isFire = action == FIRE;
         // Taken together the ORs test whether the action is any of UP, LEFT, RIGHT, DOWN or FIRE.
         isNavigation |= isLeft;
         isRight |= isDown;
         isNavigation |= isRight;
         isNavigation |= isFire;
         if (isNavigation && keyCode != -12) {
            return action;
         }
      }

      // Positive codes, negative codes with no direction or fire action, and -12 all come back
      // unchanged.
      return keyCode;
   }

   protected void drawProgressBar(Graphics graphics, int left, int top, int right, int bottom, int total, int value, String label) {
      // Each call repaints the whole screen and the splash image, centred (anchor 3) 5 pixels
      // above the middle, before the bar itself.
      graphics.setColor(14720770);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if (splashImage != null) {
         graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2 - 5, 3);
      }

      // Filled width is (right - left) * value / total, so total must be non-zero; for example
      // left 10, right 110, value 30 and total 60 give 100 * 30 / 60 = 50.
      int fillEnd = (right - left) * value / total;
      graphics.setColor(11141120);
      graphics.fillRect(left + 2, top + 2, fillEnd - left - 3, bottom - top - 3);
      // Four progressively darker shades outline the fill, lightest on the top and left edges and
      // darkest on the bottom and right, giving a bevelled look.
      graphics.setColor(16384000);
      graphics.drawLine(left, top, fillEnd, top);
      graphics.drawLine(left, top, left, bottom);
      graphics.setColor(13107200);
      graphics.drawLine(left + 1, top + 1, fillEnd - 1, top + 1);
      graphics.drawLine(left + 1, top + 1, left + 1, bottom - 1);
      graphics.setColor(9175040);
      graphics.drawLine(left + 2, bottom - 1, fillEnd - 1, bottom - 1);
      graphics.drawLine(fillEnd - 1, top + 2, fillEnd - 1, bottom - 1);
      graphics.setColor(5898240);
      graphics.drawLine(left + 1, bottom, fillEnd, bottom);
      graphics.drawLine(fillEnd, top + 1, fillEnd, bottom);
      // While the bar is not full, the three barColors columns form a shadow after the fill edge
      // and the remaining track is filled from fillEnd + 4.
      if (fillEnd < right) {
         for(int shade = 0; shade < 3; ++shade) {
            graphics.setColor(this.barColors[shade]);
            graphics.drawLine(fillEnd + shade + 1, top, fillEnd + shade + 1, bottom);
         }

         graphics.setColor(12895428);
         graphics.fillRect(fillEnd + 4, top, right - left - fillEnd - 3, bottom - top + 1);
      }

      graphics.setColor(12500480);
      graphics.setFont(this.menuFont);
      // Without a label the percentage is drawn, such as "50%" for value 30 of total 60; anchor 17
      // centres it horizontally on its top edge.
      graphics.drawString(label != null ? label : Integer.toString(value * 100 / total).concat("%"), left + (right - left) / 2, top + (bottom - top) / 2 - (4 + fontPadding * 2), 17);
   }

   protected int totalRecordSize() {
      // Sums the used size of every store CalraRel lists for this class, opening and closing each
      // in turn; an exception ends the loop and the partial sum is returned.
      String[] storeNames = CalraRel.listRecordStores("com.melterix.g");
      int length = storeNames.length;
      int total = 0;

      try {
         for(int index = 0; index < length; ++index) {
            RmsStore current = new RmsStore(storeNames[index]);
            total += current.getStoreSize(false);
            current.closeStore();
         }
      } catch (Exception e) {
      }

      return total;
   }

   protected int getSettingsFreeSpace() {
      int freeSpace = 0;
      // Opening creates the store if it is missing; getStoreSize returns 0 when it cannot be
      // opened, so 0 also covers that failure.
      RmsStore settings = new RmsStore("setings");
      freeSpace = settings.getStoreSize(true);
      settings.closeStore();
      return freeSpace;
   }

   public void drawGradientBar(Graphics graphics, int left, int top, int right, int bottom, int startColor, int endColor) {
      // Splits each 0xRRGGBB colour into its three 8-bit channels.
      int fromRed = startColor >> 16 & 255;
      int fromGreen = startColor >> 8 & 255;
      int fromBlue = startColor & 255;
      int toRed = endColor >> 16 & 255;
      int toGreen = endColor >> 8 & 255;
      int toBlue = endColor & 255;
      int lastX = right - 1;

      // Draws one vertical line per column from left to right - 1; with left 0 and right 11,
      // column 0 takes startColor and column 10 takes endColor, and right - left must be at least
      // 2 or the span is zero.
      for(int x = left; x <= lastX; ++x) {
         int[] rgb = interpolateColor(fromRed, fromGreen, fromBlue, toRed, toGreen, toBlue, x, left, right - 1);
         graphics.setColor(rgb[0], rgb[1], rgb[2]);
         graphics.drawLine(x, top, x, bottom);
      }

   }

   public static int[] interpolateColor(int fromRed, int fromGreen, int fromBlue, int toRed, int toGreen, int toBlue, int position, int start, int end) {
      int span = end - start;
      // Each channel is a weighted mean of the two end colours by distance to each end, truncated
      // by integer division; red from 0 to 200 over 0..10 gives (200 * 5 + 0 * 5) / 10 = 100 at
      // position 5.
      int[] rgb = new int[]{(toRed * (position - start) + fromRed * (end - position)) / span, (toGreen * (position - start) + fromGreen * (end - position)) / span, (toBlue * (position - start) + fromBlue * (end - position)) / span};
      return rgb;
   }

   public void drawTopBar(Graphics graphics, byte[] title) {
      // Clips to a header strip lineHeight + 3 high and draws the background image shifted a
      // quarter screen left; with highlightFrom 0 every title glyph comes from glyphImage.
      graphics.setClip(0, 0, screenWidth, lineHeight + 3);
      graphics.drawImage(backgroundImage, 0 - screenWidth / 4, -1, 20);
      graphics.setColor(3355392);
      graphics.drawRect(0, 0, screenWidth - 1, lineHeight + 2);
      int width = measureText(title);
      drawText(graphics, title, screenWidth / 2 - width / 2, 1, 0);
   }

   public void drawNavBar(Graphics graphics, int firstVisible, int lastVisible, int count, byte[] title) {
      graphics.setClip(0, 0, screenWidth, bodyTop);
      graphics.drawImage(backgroundImage, 0, 0, 20);
      int width = measureText(title);
      drawText(graphics, title, screenWidth / 2 - width / 2, bodyTop / 2 - lineHeight / 2, 0);
      int arrowY = bodyTop / 2 - 4;

      // Each arrow shows through a 5 by 8 clip window, and the image is drawn at a different
      // offset depending on whether the list is at its start, so a different part of arrowImage
      // appears.
      graphics.setClip(3, arrowY, 5, 8);
      byte leftOffset;
      if (firstVisible == 0) {
         leftOffset = 3;
      } else {
         leftOffset = -7;
      }

      graphics.drawImage(arrowImage, leftOffset, arrowY, 0);
      graphics.setClip(screenWidth - 8, arrowY, 5, 8);
      int rightOffset = count - 1;
      // The right arrow's offset switches once lastVisible reaches count - 1, the last item.
      if (rightOffset <= lastVisible) {
         rightOffset = screenWidth - 13;
      } else {
         rightOffset = screenWidth - 23;
      }

      graphics.drawImage(arrowImage, rightOffset, arrowY, 0);
   }

   public void drawBottomBar(Graphics graphics, byte[] label, boolean showRight, boolean showLeft) {
      graphics.setClip(0, bodyTop, screenWidth, footerHeight);
      graphics.drawImage(footerImage, 0, bodyTop, 20);
      graphics.setColor(8939008);
      graphics.drawLine(0, bodyTop + footerHeight - 1, screenWidth, bodyTop + footerHeight - 1);
      // Centres an 8-pixel arrow in the footer: footerHeight 21 and bodyTop 100 give 20 / 2 - 4 +
      // 100 = 106.
      int arrowY = (footerHeight - 1) / 2 - 4 + bodyTop;
      if (showRight) {
         graphics.setClip(screenWidth - 10, arrowY, 8, 8);
         // The image is drawn 8 pixels above the window, so its rows 8 to 15 show; the left arrow
         // is also drawn at x -6 so a different column shows through its window at x 2.
         graphics.drawImage(arrowImage, screenWidth - 10, arrowY - 8, 20);
      }

      if (showLeft) {
         graphics.setClip(2, arrowY, 8, 8);
         graphics.drawImage(arrowImage, -6, arrowY - 8, 20);
      }

      int width = measureText(label);
      drawText(graphics, label, screenWidth / 2 - width / 2, bodyTop + (footerHeight - 1) / 2 - lineHeight / 2, 0);
   }

   // Glyph advance for a Cp1251 character code: punctuation and narrow letters are narrower, some Cyrillic capitals wider.
   public static int getCharWidth(int ch) {
      int width;
      // With charWidth 8, code 105 advances 5, code 210 advances 6, code 214 advances 8 and code
      // 65 advances 7.
      if (ch != 96 && ch != 33 && ch != 40 && ch != 41 && ch != 58 && ch != 59 && ch != 39 && ch != 46 && ch != 44 && ch != 105 && ch != 108 && ch != 32 && ch != 91 && ch != 93 && ch != 124) {
         if (ch != 210 && ch != 242 && ch != 227) {
            if (ch != 214 && ch != 216 && ch != 217 && ch != 212 && ch != 219 && ch != 196 && ch != 198 && ch != 204 && ch != 222 && ch != 246 && ch != 248 && ch != 249 && ch != 244 && ch != 251 && ch != 228 && ch != 230 && ch != 236 && ch != 254) {
               width = charWidth - 1;
            } else {
               width = charWidth;
            }
         } else {
            width = charWidth - 2;
         }
      } else {
         width = charWidth - 3;
      }

      return width;
   }

   public static void drawText(Graphics graphics, byte[] text, int x, int y, int highlightFrom) {
      int style = 0;
      int index = 0;
      int cursorX = 0;
      int length = text.length;

      while(true) {
         while(index < length) {
            // The wrap test uses cursorX alone, which is an offset from x, against screenWidth -
            // 5; a wrapped row restarts at x, one line lower.
            if (cursorX + charWidth > screenWidth - 5) {
               cursorX = 0;
               y += lineHeight + 1;
            }

            // Bytes are signed, so adding 256 maps negative values to the 128..255 character codes
            // that getCharWidth and drawGlyph expect.
            int ch = text[index];
            if (ch < 0) {
               ch += 256;
            }

            // When text starts at x 1 and a wrapped row begins with a space, cursorX is pulled
            // back by exactly the space's advance (charWidth - 3), so the next glyph lands at the
            // row start.
            if (index > 0 && x == 1 && ch == 32 && cursorX == 0) {
               cursorX -= charWidth - 3;
            }

            if (index < highlightFrom) {
               style = 0;
            } else {
               style = 1;
            }

            // Spaces and control codes draw nothing but still advance. Glyphs of a row that would
            // pass the bottom edge are not drawn; a row that ends exactly at it is.
            if (ch > 32 && y + lineHeight + 1 <= screenHeight) {
               drawGlyph(graphics, ch, cursorX, x, y, style);
            }

            // Once a row passes the bottom edge, the rest of the text is dropped.
            if (y + lineHeight + 1 > screenHeight) {
               break;
            }

            cursorX += getCharWidth(ch);
            ++index;
         }

         // drawGlyph leaves the clip on the last glyph cell, so the full-screen clip is restored
         // before returning.
         graphics.setClip(0, 0, screenWidth, screenHeight);
         return;
      }
   }

   // Glyphs are laid out 16 per row in the font image, starting at code 32.
   public static void drawGlyph(Graphics graphics, int ch, int cursorX, int x, int y, int style) {
      // Codes below 33 never reach this point from drawText, so the row is never negative.
      ch -= 32;
      // For code 65, 65 - 32 = 33 gives column 1 and row 2; the sheet is shifted left by one cell
      // width and up by two line heights, so that cell sits under the clip at cursorX + x, y.
      int column = ch % 16;
      int row = ch / 16;
      graphics.setClip(cursorX + x, y, charWidth, lineHeight);
      Image font;
      if (style == 1) {
         font = glyphImage;
      } else {
         font = glyphImageAlt;
      }

      graphics.drawImage(font, cursorX - column * charWidth + x - 1, 0 - row * lineHeight + y, 20);
   }

   public static int measureText(byte[] text) {
      int total = 0;
      int length = text.length;

      for(int index = 0; index < length; ++index) {
         byte ch = text[index];
         // Masking with 255 gives the same unsigned code that drawText derives; the result is the
         // total advance on one line, ignoring wrapping.
         total += getCharWidth(ch & 255);
      }

      return total;
   }

   public boolean drawDialog(Graphics graphics, String title, String message) {
      int pad = 1;
      int headerHeight = lineHeight + 3;
      // Width allows the message plus two characters: 10 characters at charWidth 6 give 72; when
      // that does not fit the canvas width, the box takes canvasWidth - 4.
      int wantedWidth = (message.length() + 2) * charWidth;
      int boxWidth = wantedWidth < canvasWidth ? wantedWidth : canvasWidth - 4;
      int boxX = canvasWidth / 2 - boxWidth / 2;
      int boxHeight = headerHeight + lineHeight * 3;
      int boxY = canvasHeight / 2 - boxHeight / 2;
      // A shadow offset one pixel down and right is filled first, then the box over it.
      graphics.setColor(6579300);
      graphics.setClip(boxX + pad, boxY + pad, boxWidth + pad, boxHeight + pad);
      graphics.fillRect(boxX + pad, boxY + pad, boxWidth + pad, boxHeight + pad);
      graphics.setColor(14937854);
      graphics.setClip(boxX, boxY, boxWidth + pad, boxHeight + pad);
      graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
      graphics.setColor(3355392);
      // The separator spans the whole screen, but the clip set just before limits it to the box.
      graphics.drawLine(0, boxY + headerHeight, screenWidth, boxY + headerHeight);
      graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
      // The background image is clipped to the header strip inside the border.
      graphics.setClip(boxX + pad, boxY + pad, boxWidth - pad, headerHeight - pad);
      graphics.drawImage(backgroundImage, boxX - pad, boxY - pad, 20);
      byte[] encoded = this.codec.encode(title);
      int textWidth = measureText(encoded);
      drawText(graphics, encoded, canvasWidth / 2 - textWidth / 2, boxY + 2, 0);
      encoded = this.codec.encode(message);
      textWidth = measureText(encoded);
      // A message wider than the box starts at its left edge and wraps onto the lines below.
      drawText(graphics, encoded, Math.max(boxX + pad, canvasWidth / 2 - textWidth / 2), boxY + (boxHeight + headerHeight) / 2 - lineHeight / 2, 0);
      return true;
   }

   /**
    * Each index test opens and closes a record store through RmsStore.exists.
    */
   public int countEnabledItems(String[] flags) {
      int length = flags.length;
      int index = 0;

      int count;
      for(count = 0; index < length; ++index) {
         if (this.isEnabledItem(flags, index)) {
            ++count;
         }
      }

      // The extra one counts the fixed first entry that buildEnabledCodes and buildEnabledLabels
      // put at index 0.
      return count + 1;
   }

   public String[] buildEnabledCodes(String[] flags) {
      // itemCount must equal the number of enabled items: fewer overflows enabled, and more
      // copies trailing nulls.
      String[] enabled = new String[itemCount];
      int length = flags.length;
      int index = 0;

      int count;
      for(count = 0; index < length; ++index) {
         if (this.isEnabledItem(flags, index)) {
            enabled[count] = TextResources.channelIds[index];
            ++count;
         }
      }

      String[] result = new String[itemCount + 1];
      // Slot 0 holds a fixed "0" code ahead of the enabled channel ids, matching the fixed first
      // label in buildEnabledLabels.
      result[0] = "0";
      System.arraycopy(enabled, 0, result, 1, itemCount);
      return result;
   }

   public String[] buildEnabledLabels(String[] flags) {
      String[] enabled = new String[itemCount];
      int length = flags.length;
      int index = 0;

      int count;
      for(count = 0; index < length; ++index) {
         if (this.isEnabledItem(flags, index)) {
            enabled[count] = TextResources.channelNames[index];
            ++count;
         }
      }

      String[] result = new String[itemCount + 1];
      result[0] = "Сейчас на ТВ";
      System.arraycopy(enabled, 0, result, 1, itemCount);
      return result;
   }

   private boolean isEnabledItem(String[] flags, int index) {
      // An item needs the flag "1" and an existing store named by channelIds at the same index.
      if (flags[index].equals("1") && RmsStore.exists(TextResources.channelIds[index])) {
         return true;
      }

      return false;
   }

   public void saveAll() {
      // Collecting runs first, so record 1 reflects the current TvMenuCanvas fields.
      this.collectSettings();
      this.saveSettings();
   }

   public void collectSettings() {
      settingValues[0] = String.valueOf(TvMenuCanvas.channelSelection);
      settingValues[1] = TvMenuCanvas.soundOnLoad ? "1" : "0";
      settingValues[2] = TvMenuCanvas.timeCorrection;
      settingValues[3] = versionNoticeDue ? "1" : "0";
      // The stored value is the sum, not downloadedBefore alone.
      settingValues[4] = String.valueOf(downloadedBefore + downloadedInSession);
      settingValues[5] = TvMenuCanvas.fullList ? "1" : "0";
      settingValues[6] = TvMenuCanvas.pageScroll ? "1" : "0";
   }

   public void saveSettings() {
      this.store = new RmsStore("setings");
      // Records are written in the order 1, 2, 3; in an empty store each write falls back to
      // addRecord, which hands out ids in that same order.
      this.writeRecord(this.codec.encode(joinWithSeparator(settingValues, '|')), 1);
      this.writeRecord(this.codec.encode(joinWithSeparator(channelFlags, '|')), 2);
      this.writeRecord(this.codec.encode(joinWithSeparator(lastDates, '|')), 3);
      this.store.closeStore();
   }

   public void writeRecord(byte[] data, int recordId) {
      // A failed write is only printed; the caller is not told.
      if (!this.store.writeRecordData(recordId, data)) {
         CalraRel.out.println("Косяк");
      }

   }

   public String readStringRecord(String storeName, int recordId) {
      // The store is created if it is missing; the result is null when it cannot be opened or the
      // record cannot be read, otherwise the bytes decoded by the codec.
      this.store = new RmsStore(storeName);
      byte[] data = this.store.getRecordData(recordId);
      this.store.closeStore();
      return data == null ? null : this.codec.decode(data);
   }

   public byte[] readRecord(String storeName) {
      this.store = new RmsStore(storeName);
      // Always reads record 1 and returns the raw bytes, or null on failure.
      byte[] data = this.store.getRecordData(1);
      this.store.closeStore();
      return data;
   }

   /**
    * Returns the bytes between the (index + 1)-th separator and the next one: for "a|bc|d", index
    * 0 gives "bc" and index 1 gives "d". An index past the last separator leaves start at 0, so
    * the whole array comes back.
    */
   public byte[] sliceField(byte[] data, int index, char separator) {
      int length = data.length;
      int start = 0;
      int position = 0;
      int fieldIndex = 0;

      for(; position < length; ++position) {
         if (data[position] == separator) {
            if (fieldIndex == index) {
               start = position + 1;
            } else if (fieldIndex == index + 1) {
               break;
            }

            ++fieldIndex;
         }
      }

      byte[] field = new byte[position - start];
      System.arraycopy(data, start, field, 0, position - start);
      return field;
   }

   public byte[] sliceFixed10(byte[] data, int index, char separator) {
      int length = data.length;
      int fieldIndex = 0;
      int start = 0;

      for(int position = 0; position < length; ++position) {
         if (data[position] == separator) {
            if (fieldIndex == index) {
               // Takes 10 bytes starting two after the matching separator; with no match they are
               // the first 10 bytes, and fewer than 10 bytes left makes arraycopy throw.
               start = position + 2;
               break;
            }

            ++fieldIndex;
         }
      }

      byte[] field = new byte[10];
      System.arraycopy(data, start, field, 0, 10);
      return field;
   }

   // Splits from the second byte on; only parts followed by a separator are returned.
   public Vector splitBytes(byte[] data, char separator) {
      int length = data.length;
      Vector parts = new Vector();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      buffer.reset();

      // For "#a|b|c" with '|' the parts are "a" and "b": the first byte is skipped and the
      // trailing "c" is dropped.
      for(int index = 1; index < length; ++index) {
         if (data[index] == separator) {
            parts.addElement(buffer.toByteArray());
            buffer.reset();
         }

         if (data[index] != separator) {
            buffer.write(data[index]);
         }
      }

      try {
         buffer.close();
      } catch (Exception e) {
      }

      return parts;
   }

   public int countChar(byte[] data, char ch) {
      int count = 0;

      for(int index = 0; index < data.length; ++index) {
         byte current = data[index];
         // The byte is sign-extended before comparison, so only characters below 128 can ever
         // match.
         if (current == ch) {
            ++count;
         }
      }

      return count;
   }

   public int countPipes(String text) {
      char[] chars = text.toCharArray();
      int count = 0;

      int index = 0;

      for(int length = chars.length; index < length; ++index) {
         char ch = chars[index];
         if (ch == '|') {
            ++count;
         }
      }

      return count;
   }

   public String[] splitPipes(String text) {
      char[] chars = text.toCharArray();
      int part = 0;
      int pipes = 0;
      int length = chars.length;

      for(int index = 0; index < length; ++index) {
         if (chars[index] == '|') {
            ++pipes;
         }
      }

      // One slot per pipe plus one: "a||b" gives "a", "" and "b", a trailing pipe leaves the last
      // slot null, and an empty string yields a single null slot.
      String[] parts = new String[pipes + 1];

      char ch;
      for(int index = 0; index < length; ++index) {
         if (parts[part] == null) {
            parts[part] = "";
         }

         ch = chars[index];
         if (ch == '|') {
            ++part;
         } else {
            parts[part] = new StringBuffer().append(parts[part]).append(ch).toString();
         }
      }

      return parts;
   }

   private String joinWithSeparator(String[] values, char separator) {
      String result = "";
      int length = values.length;

      // An empty array gives ""; null entries are appended as the text "null", so the initial null
      // channelFlags slot is saved that way.
      for(int index = 0; length != index; ++index) {
         if (index != 0) {
            result = (new StringBuffer()).append(result).append(separator).toString();
         }

         result = (new StringBuffer()).append(result).append(values[index]).toString();
      }

      return result;
   }

   // Re-runs the static initialisation for the CalraRel wrapper.
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("com.melterix.g");
      settingValues = new String[7];
      channelFlags = new String[1];
      lastDates = new String[1];
      downloadedInSession = 0;
      fontPadding = 0;
      itemCount = 0;
      // Repeats the static block's display measurement and fontPadding rule after the fields above
      // have been reset.
      Canvas measure = new MeasureCanvas();
      canvasWidth = measure.getWidth();
      canvasHeight = measure.getHeight();
      screenWidth = canvasWidth;
      screenHeight = canvasHeight;
      measure = null;
      if (screenHeight > 100) {
         fontPadding = 1;
      }
   }

   public void keyPressed(int keyCode) {
      CalraRel.globalKeyPressed(this, keyCode);
   }

   public void __keyPressed(int k) {
   }

   public void keyRepeated(int keyCode) {
      CalraRel.globalKeyRepeated(this, keyCode);
   }

   public void __keyRepeated(int k) {
   }

   public void keyReleased(int keyCode) {
      CalraRel.globalKeyReleased(this, keyCode);
   }

   public void __keyReleased(int k) {
   }

   // Resets the static state when the CalraRel wrapper unloads the application.
   public static void staticSuperCleaningRoutine() {
      // canvasWidth and canvasHeight are left unchanged, and the arrays become null, so
      // collectSettings and saveSettings throw until staticClinitSuperClone recreates them.
      screenWidth = 0;
      screenHeight = 0;
      settingValues = null;
      channelFlags = null;
      lastDates = null;
      backKeyCode = 0;
      downloadedBefore = 0;
      downloadedInSession = 0;
      versionNoticeDue = false;
      fontPadding = 0;
      midlet = null;
      splashImage = null;
      backgroundImage = null;
      footerImage = null;
      arrowImage = null;
      charWidth = 0;
      lineHeight = 0;
      bodyTop = 0;
      footerHeight = 0;
      glyphImage = null;
      glyphImageAlt = null;
      colorCount = 0;
      itemCount = 0;
   }
}
