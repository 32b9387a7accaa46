/*
 * Draws a 4-pixel-wide vertical scroll bar: draw paints a track of four shaded columns, then calls
 * drawFill to paint the thumb on top. Thumb position and size arrive as percentages of the track.
 * draw stores the track length in barLength, which drawFill reads, so drawFill relies on draw
 * having run first.
 */
package com.melterix.ui;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class ScrollBar {
	private static int barWidth;
	private static final int ORIGIN = 0;
	private int barLength;
	
	static {
		CalraRel.classLoaded("com.melterix.a.d");
		barWidth = 4;
	}
	
	public ScrollBar() {		
	}
	
	public  void draw(Graphics g, int x, int y, int viewLength, int offset, int barSize) {
		barLength = viewLength;
		// Draw track
		g.setColor(0x84A4C4);
		g.drawLine(x, y, x, y + viewLength);
		g.setColor(0x9FBCD8);
		g.drawLine(x + 1, y, x + 1, y + viewLength);
		g.setColor(0xC4DBF2);
		g.drawLine(x + 2, y, x + 2, y + viewLength);
		g.setColor(0xE7F7FF);
		g.drawLine(x + 3, y, x + 3, y + viewLength);
		
		// Draw bar
		drawFill(g, x, y, offset, barSize);		
	}
	
	protected void drawFill(Graphics g, int x, int y, int offset, int barSize) {
		// Position is a percentage of the track, kept at least 1 pixel down; offset 50 on a
		// 200-pixel track moves the thumb 100 pixels.
		int totalHeight = barLength - (ORIGIN*2);
		y += ORIGIN;
		y += Math.max( 1, (offset * totalHeight)/100 );
		
		int barHeight = (barSize * totalHeight)/100;		

		// A thumb that rounds down to 0 pixels is drawn 2 pixels tall so it stays visible, and one
		// larger than the track is clipped to the track.
		if (barHeight == 0) {
			barHeight = 2;
		} else if (barHeight > totalHeight) {
			barHeight = totalHeight;
		}
		
		// Equals y + barHeight, and the columns start at y - 1; barSize 30 on a 200-pixel track
		// gives a 60-pixel thumb.
		int endY = y - 1 + barHeight + 1;
		
		g.setColor(0xC4C4FF);
		g.drawLine(x, y - 1, x, endY);
		g.setColor(0x7072FF);
		g.drawLine(x + 1, y - 1, x + 1, endY);
		g.setColor(0x3E3EF6);
		g.drawLine(x + 2, y - 1, x + 2, endY);
		g.setColor(0x1111D9);
		g.drawLine(x + 3, y - 1, x + 3, endY);
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("com.melterix.a.d");
		barWidth = 4;
	}
	
	public static void staticSuperCleaningRoutine() {
		// Zeroes the width until staticClinitSuperClone sets it back to 4.
		barWidth = 0;
	}
}
