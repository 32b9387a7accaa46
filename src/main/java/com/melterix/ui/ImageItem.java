package com.melterix.ui;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class ImageItem extends Widget {

   protected byte[] image;

   static {
      CalraRel.classLoaded("com.melterix.a.l");
   }

   public ImageItem(byte[] image) {
      this(image, 0);
   }

   /**
    * Alignment defaults to 0 in the one-argument constructor and is passed to drawAlignedText when
    * painting.
    */
   public ImageItem(byte[] image, int align) {
      setImage(image);
      computeHeight();
      alignment = align;
   }


   public void paint(Graphics g) {
      // Vertical centring uses integer division. Example: item height 30 and lineHeight 12 give
      // yOffset + 9.
      int ys = yOffset + (getItemHeight() / 2) - (lineHeight / 2);
      drawAlignedText(g, image, ys, alignment);
      super.paint(g);
   }

   public byte[] getImage() { return this.image; }

   public void setImage(byte[] image) {
      this.image = image;
   }

   public static void staticClinitSuperClone( ) {
      CalraRel.classLoaded("com.melterix.a.l");
   }

   public static void staticSuperCleaningRoutine( ) {
   }
}
