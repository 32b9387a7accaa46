/*
 * Single-line editable text field that draws a framed box, the editor's text (or mask characters)
 * and a cursor, and feeds keypad presses through the multi-tap logic of MultiTapInput into a
 * TextBuffer. handleKey cancels any pending commit, commits the pending character when a different
 * key arrives, inserts or cycles the character, then schedules an auto-commit. getDisplayChars
 * both returns the characters to draw and stores textLength, cursorPos and cursorX, which paint
 * then uses for the text and the cursor. The cursor is a block over the pending character while
 * cycling and a thin line otherwise.
 */
package com.melterix.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.melterix.MenuCanvas;

import calrarel.CalraRel;

public class TextInputField extends MultiTapInput {

   protected static final int PADDING_LEFT = 2;
   protected static final int PADDING_TOP = 2;

   protected TextEditor editor;

   public static final int DEFAULT_LENGTH = 10;

   public char maskChar = 0;

   public int scrollX = 0;

   protected static final boolean DEBUG = false;

   static {
      CalraRel.classLoaded("com.melterix.a.j");
   }

   public TextInputField(int bufLength) {
      this(bufLength, ALL_MODES);
   }

   /**
    * Flags go to MultiTapInput to build allowedChars; the one-argument constructor passes
    * ALL_MODES.
    */
   public TextInputField(int bufLength, int flags) {
      super(flags);
      xOffset = 0;
      lineCount = 0;
      createEditor(bufLength);
      setText(null);
   }
   
   /**
    * Reads Theme.activeFont at creation time; the editor is created only when bufLength is
    * positive.
    */
   protected void createEditor(int bufLength) {
      setFont(Theme.activeFont);
      if(bufLength > 0) editor = new TextBuffer(bufLength);
   }

   public String getText() {
      return editor.getText();
   }

   public void setText(String str) {
      editor.setText(str);
   }

   protected TextEditor getEditor() { return editor; }
   
   /**
    * Shifts scrollX by a third of the usable width when the cursor x-offset leaves the visible
    * area. Example: item width 62 gives width 58 and step 19; xOff -3 turns scrollX 19 into 0 and
    * never below it.
    */
   protected void adjustScroll(char [ ] line, int cursorPos, int xOff) {
      if(line == null) return;
      int width = getItemWidth() - PADDING_LEFT - 2;
      int step = width / 3;
      if(xOff < 0) {
         scrollX -= step;
         if(scrollX < 0) scrollX = 0;
      } else if(xOff > width - (cursorPos == line.length ? 0 : font.charWidth('W'))) {
         scrollX += step;
      }
   }

   /**
    * With masking on, a new array of maskChar repeated textLength times is returned; otherwise the
    * editor's buffer, which may be longer than textLength, so callers draw only textLength
    * characters.
    */
   protected char[] getDisplayChars(boolean cursor) {
      textLength = editor.length();
      char [ ] displayChars;
      if(maskChar != 0) {
          displayChars = new char[textLength];
          for(int i = 0; i < textLength; ++i) displayChars[i] = maskChar;
      } else displayChars = editor.getBuffer();
      
      if(cursor) {
         cursorPos = editor.getCursor();
         cursorX = measureWidth(displayChars, cursorPos);
      }
      
      return displayChars;
   }
   
   /**
    * Written by getDisplayChars and read by paint right after; cursorPos and cursorX are only
    * refreshed when the cursor is requested.
    */
   protected int textLength;
   protected int cursorPos;
   protected int cursorX;

   /**
    * Order matters: background and frame first, then text clipped to the inner box and shifted
    * left by scrollX, then the cursor under a tighter clip.
    */
   public void paint(Graphics g) {
      fillBackground(g);
      
      int itemHeight = getItemHeight();
      int itemWidth = getItemWidth();

      g.setColor(Theme.COLOR_000000); //frame
      
     
      g.drawRect(0,yOffset, itemWidth - 1, itemHeight - 1);

     
      applyStyle(g);
     
      char[] displayChars = getDisplayChars(isActive());
     
      int cursorX = this.cursorX;
      int cursorPos = this.cursorPos;
      int textLength = this.textLength;
     
      if (displayChars.length != 0) {
         int textXOff = PADDING_LEFT;
         int textYOff = yOffset + PADDING_TOP;
         g.setClip(PADDING_LEFT, yOffset, itemWidth - 2, itemHeight);
         textXOff -= scrollX;

         try {
            // While active the text is always left aligned so that cursorX, measured from the left
            // padding, matches the drawn characters.
            if(alignment == 0 || isActive()) {
               g.drawChars(displayChars, 0, textLength, textXOff,
                                 textYOff, Graphics.LEFT | Graphics.TOP);
            } else if(alignment == 2) {
               g.drawChars(displayChars, 0, textLength,
                                 itemWidth - textXOff, textYOff,
                                 Graphics.RIGHT | Graphics.TOP);
            } else if(alignment == Graphics.HCENTER) {
               g.drawChars(displayChars, 0, textLength,
                                 itemWidth / 2 - textXOff, textYOff,
                                 Graphics.HCENTER | Graphics.TOP);
            }
         } catch(NullPointerException e) { }
      }

      // Paint cursor
      g.setClip(1, 1 + yOffset, itemWidth - 1, itemHeight - 3);
      // CURSOR_LINE when no character is pending, otherwise the block cursor over the character
      // being cycled.
      if (isActive()) {
         paintCursor(g, displayChars, cursorPos, cursorX,
                     (newChar) ? CURSOR_LINE : CURSOR_NORMAL);
      }
   }

   /**
    * Example: a font 14 pixels high gives an item height of 14 + 2 * 2 = 18.
    */
   protected void computeHeight() {
      this.itemHeight = font.getHeight() + (2 * PADDING_TOP);
   }

   /**
    * Measure width of specific number of characters in given buffer.
    * Applies to internal editor buffer, takes into account whether masking is
    * enabled.
    */
   public int measureWidth(char[] chars, int utmost) {
      // Starts from the left padding minus the scroll. Example: mask '*' 5 pixels wide, utmost 3,
      // scrollX 0 gives 2 + 15 = 17.
      int width = PADDING_LEFT - scrollX;
     
      if(maskChar == 0) width += getFont().charsWidth(chars, 0, utmost);
      else width += (getFont().charWidth(maskChar) * utmost);
      return width;
   }

   /**
    * Paints cursor: either shaded column with character, or a thin vertical
    * line, depending on the style.
    * @param str string to paint (character under the cursor occupies entire cell)
    * @param cursorOff offset of character at cursor
    * @param cursorX x-pixel offset of character at cursor
    * @param style one of {@link #CURSOR_NORMAL} (1) or {@link #CURSOR_LINE} (2)
    */
   protected void paintCursor(Graphics g, char str[],
                              int cursorOff, int cursorX, byte style) {
      int yOff = yOffset + PADDING_TOP;
      int itemHeight = getItemHeight();
      g.setColor(Theme.COLOR_000055);
     
     
      // The block style reads str[cursorOff], so it needs a character at the cursor offset; it
      // fills the cell, redraws that character in white clipped to its width, then restores a
      // full-screen clip.
      if (style == 1) {
          char c = str[cursorOff];
            int w = font.charWidth(c);
            g.fillRect(cursorX, yOff, w + 1, itemHeight);
            g.setColor(Theme.COLOR_FFFFFF);
            g.setClip(cursorX + 0, yOff, w, itemHeight);
            g.drawChar(c, cursorX, yOff, Graphics.LEFT | Graphics.TOP);
          g.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      } else {
         g.fillRect(cursorX, yOff, 1, itemHeight);
      }
   }

   /**
    * Returns whether the press changed the editor and led to a repaint.
    */
   public synchronized boolean handleKey(int keyCode) {
      boolean repaint = false;
      cancelCommit();
      // A different key while a character is pending fixes that character by moving past it before
      // the new key is handled.
      if (!newChar && keyChanged(keyCode)) {
         editor.moveRight();
      }
      // Captured after the possible commit above, so insertChar learns whether this press starts a
      // new character or replaces the one being cycled.
      boolean lastNew = newChar;

      if(keyCode == Canvas.LEFT) {
         repaint = editor.moveLeft();
      }

      if(keyCode == Canvas.RIGHT) {
         repaint = editor.moveRight();
      }

      if (multiTapEnabled) {
      if(keyCode == Canvas.KEY_STAR) {
         repaint = editor.backspace();
      }

      if (keyCode == Canvas.KEY_POUND ||
          (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)) {
         char ch = nextChar(keyCode);
        // No allowed character on this key: returns without scheduling a commit or updating
        // lastKey.
        if (ch == 0) {
          return false;
        }
         repaint = editor.insertChar(ch, lastNew);
         // The inserted character was final (only one allowed in its row, or an unmapped key), so
         // the cursor moves past it at once.
         if (newChar) {
            editor.moveRight();
         }
      }

      }

      if(repaint) canvas.repaint();
      // Arms the auto-commit only if nextChar left a character pending; lastKey is stored last so
      // the next press compares against this one.
      scheduleCommit();
      lastKey = keyCode;
      return repaint ;
   }

   /**
    * super.release stops any pending commit timer and clears allowedChars.
    */
   public void release() {
      editor.release();
      editor = null;
      super.release(); // cancel a timer if any
   }

   public static void staticClinitSuperClone( ) {
      CalraRel.classLoaded("com.melterix.a.j");
   }

   public static void staticSuperCleaningRoutine( ) {
   }
}
