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
    * Alignment defaults to 0 in the one-argument constructor and is passed to drawBytes when
    * painting.
    */
   public ImageItem(byte[] image, int align) {
      setImage(image);
      computeHeight();
      alignment = align;
   }


   public void paint(Graphics g) {
      // Vertical centring uses integer division. Example: item height 30 and imageHeight 12 give
      // yOffset + 9.
      int ys = yOffset + (getItemHeight() / 2) - (imageHeight / 2);
      drawBytes(g, image, ys, alignment);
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
