/*
 * A selectable switch whose state flips on FIRE. paint draws a track centered across half the item
 * width, with a two-tone border, a vertical gradient and a focus frame while active. Other keys
 * fall through to ImageItem.
 */
package com.melterix.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class ToggleSwitch extends ImageItem {
	public boolean on;
	
	public byte[] data;
	
	static {
		CalraRel.classLoaded("com.melterix.a.i");
	}
	
	public ToggleSwitch(byte[] data) {
		super(data, 1);
		selectable = true;
		this.data = data;
	}
	
	public void setOn(boolean on) {
		this.on = on;
	}

	public boolean isOn() {
		return on;
	}
	
	public void paint(Graphics g) {
		super.paint(g);
		
		int y = yOffset;
		// Two pixels shorter than the item.
		int height = getItemHeight() - 2;
		int width = itemWidth / 2;
		
		// Starting at a quarter of the width with half the width leaves equal margins: itemWidth
		// 120 gives a track from 30 to 90.
		drawTrack(g, itemWidth / 4, y, height, width,  isActive());
		super.paint(g);
	}
	
	private  void drawTrack(Graphics g, int x, int y, int height, int width, boolean active) {
		int right = x + width;
		int bottom = y + height;
		
		// Light top and left edges with dark right and bottom edges. Each edge stops one pixel
		// short, leaving the corners open.
		g.setColor(148, 149, 162);
		g.drawLine(x, bottom - 1, x, y + 1);
		g.drawLine(x + 1, y, right - 1, y);
		
		g.setColor(90, 91, 100);
		g.drawLine(right, y + 1, right, bottom - 1);
		g.drawLine(right - 1, bottom, x + 1, bottom);
		
		int[] c;
		// One line per interior row, colored by interpolateColor from the row's position between y
		// + 1 and bottom - 1, between white and the light blue.
		for (int i = y + 1; i <= bottom - 1; i++) {
			c = interpolateColor(0xFF, 0xFF, 0xFF, 0xbc, 0xd4, 0xf6, i, y + 1, bottom - 1);
    		g.setColor(c[0], c[1], c[2]);
    		
    		g.drawLine(x + 1, i, right - 1, i);
    	}
		
    	if (active) {
    		drawFrame(g, x, y, width, height);
    	}
	}
	
	public boolean handleKey(int keyCode) {
		// FIRE is consumed so the list does not also act on it.
		if (keyCode == Canvas.FIRE) {
			setOn(!on);
			return true;
		}
		
		return super.handleKey(keyCode);
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("com.melterix.a.i");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
}
