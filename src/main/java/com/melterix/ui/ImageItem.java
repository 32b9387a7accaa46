package com.melterix.ui;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class ImageItem extends Widget {

   protected byte[] text;

   static {
      CalraRel.classLoaded("com.melterix.a.l");
   }

   public ImageItem(byte[] text) {
      this(text, 0);
   }

   /**
    * Alignment defaults to 0 in the one-argument constructor and is passed to drawAlignedText when
    * painting.
    */
   public ImageItem(byte[] text, int align) {
      setText(text);
      computeHeight();
      alignment = align;
   }


   public void paint(Graphics g) {
      // Vertical centring uses integer division. Example: item height 30 and lineHeight 12 give
      // yOffset + 9.
      int ys = yOffset + (getItemHeight() / 2) - (lineHeight / 2);
      drawAlignedText(g, text, ys, alignment);
      super.paint(g);
   }

   public byte[] getText() { return this.text; }

   public void setText(byte[] text) {
      this.text = text;
   }

   public static void staticClinitSuperClone( ) {
      CalraRel.classLoaded("com.melterix.a.l");
   }

   public static void staticSuperCleaningRoutine( ) {
   }
}
