/*
 * Named 24-bit colors in 0xRRGGBB form, with NONE set to -1, which lies outside the 0x000000 to
 * 0xFFFFFF range every other constant uses.
 */
package com.melterix.ui;

import calrarel.CalraRel;

public class Colors{
	public static final int NONE = -1;

	public static final int OFF_WHITE = 0xFEFEFE;
	public static final int GRAY = 0xAAAAAA;
	public static final int DARK_GRAY = 0x555555;
	public static final int BLACK = 0x000000;

	public static final int LIGHT_RED = 0xFFAAAA;

	public static final int DARK_RED = 0x550000;
	public static final int RED = 0xFF0000;

	public static final int LIGHT_GREEN = 0xAAFFAA;
	public static final int DARK_GREEN = 0x005500;
	public static final int GREEN = 0x00FF00;

	public static final int LIGHT_BLUE = 0xAAAAFF;
	public static final int DARK_BLUE = 0x000055;
	public static final int BLUE = 0x0000FF;

	public static final int LIGHT_YELLOW = 0xFFFFAA;
	public static final int YELLOW = 0xFFFF00;

	public static final int LIGHT_CYAN = 0xAAFFFF;
	public static final int CYAN = 0x00FFFF;

	public static final int LIGHT_MAGENTA = 0xFFAAFF;
	public static final int MAGENTA = 0xFF00FF;
	
	static {
		// Reports this class to CalraRel as soon as it is initialized.
		CalraRel.classLoaded("com.melterix.a.c");
	}
	
	public Colors() { 
	}
	
	/**
	 * Repeats the static initializer's CalraRel report, so it can be issued again while the class
	 * stays loaded.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("com.melterix.a.c");
	}
	
	/**
	 * Empty because every static field here is a final constant, so there is nothing to reset.
	 */
	public static void staticSuperCleaningRoutine() {
	}
}
