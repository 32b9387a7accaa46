package com.melterix.ui;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class IconItem extends Widget {

  protected byte[] icon;

  static {
    CalraRel.classLoaded("com.melterix.a.k");
  }

  /**
   * The size is computed only after the icon and the selectable flag are set.
   */
  public IconItem(byte[] icon, boolean selectable) {
    setIcon(icon);
    this.selectable = selectable;
    setSingleLineHeight();
  }

  public void setIcon(byte [ ] icon) {
     this.icon = icon;
  }
  
  public void paint(Graphics g) {
    fillBackground(g);
    // Centres the icon vertically. Example: item height 20 and lineHeight 10 draw it at yOffset +
    // 5.
    int yd = yOffset + (getItemHeight() / 2) - (lineHeight / 2);
    drawAlignedText(g, icon, yd, 1);
    super.paint(g);
  }

  public static void staticClinitSuperClone( ) {
    CalraRel.classLoaded("com.melterix.a.k");
  }

  public static void staticSuperCleaningRoutine( ) {
  }
}
