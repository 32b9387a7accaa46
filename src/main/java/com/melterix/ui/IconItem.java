package com.melterix.ui;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class IconItem extends Widget {

  protected byte[] text;

  static {
    CalraRel.classLoaded("com.melterix.a.k");
  }

  /**
   * The size is computed only after the text and the selectable flag are set.
   */
  public IconItem(byte[] text, boolean selectable) {
    setText(text);
    this.selectable = selectable;
    setSingleLineHeight();
  }

  public void setText(byte [ ] text) {
     this.text = text;
  }
  
  public void paint(Graphics g) {
    fillBackground(g);
    // Centres the text vertically. Example: item height 20 and lineHeight 10 draw it at yOffset +
    // 5.
    int yd = yOffset + (getItemHeight() / 2) - (lineHeight / 2);
    drawAlignedText(g, text, yd, 1);
    super.paint(g);
  }

  public static void staticClinitSuperClone( ) {
    CalraRel.classLoaded("com.melterix.a.k");
  }

  public static void staticSuperCleaningRoutine( ) {
  }
}
