/*
 * A list widget that shows a byte-encoded string, with its height set in lines from the text's
 * measured width.
 */
package com.melterix.ui;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class TextItem extends Widget {
	protected byte[] data;
	
	static {
		CalraRel.classLoaded("com.melterix.a.f");
	}
	
	public TextItem(byte[] str) {
		setData(str);
		
    	int width = measureText(str);
    	int height = 1;
		
    	// Each line holds itemWidth - 5 pixels. Text 250 pixels wide with itemWidth 105 gives 3
    	// lines.
    	while (width > (itemWidth - 5)) {
    		height++;
    		width -= itemWidth - 5;
    	}
    	setMultiLineHeight(height);
	}
	
	
	public void paint(Graphics g) {
		fillBackground(g);
		
		int y = yOffset + 1;
		// Unsigned value of the second byte of the text
		int code = data[1] >= 0 ? (int)data[1] : data[1] + 256;
		int align = code <= 57 && code != 32 ? 5 : 0;
		drawText(g, data, 1, y, align);
		
		// The widget's own painting runs after the text, on top of it.
		super.paint(g);
	}
	
	
	public void setData(byte[] str) {
		this.data = str;
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("com.melterix.a.f");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
}
