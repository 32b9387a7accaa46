/*
 * A Canvas that paints nothing and exists only to be constructed so that its getWidth and
 * getHeight can be read. Key presses, repeats and releases are handed to CalraRel's global
 * handlers, and staticClinitSuperClone repeats the static block's registration call.
 */
package com.melterix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

// Throwaway canvas used only to read the screen size.
class MeasureCanvas extends Canvas implements PublicKeys {
   static {
      CalraRel.classLoaded("com.melterix.g$1");
   }

   public void paint(Graphics graphics) {
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("com.melterix.g$1");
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

   public static void staticSuperCleaningRoutine() {
   }
}
