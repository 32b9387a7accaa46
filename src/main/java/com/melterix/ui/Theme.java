/*
 * Static holder for the fonts and 0xRRGGBB colour constants that widgets use for drawing. The
 * class initializer creates six proportional fonts, plain and bold in three sizes, and makes the
 * small plain font both the default and the active font. staticClinitSuperClone repeats that
 * setup, while staticSuperCleaningRoutine resets only the two mutable row colours. TextInputField
 * reads activeFont when it creates its editor.
 */
package com.melterix.ui;

import javax.microedition.lcdui.Font;

import calrarel.CalraRel;

public class Theme {

	public static Font fontSmall, fontMedium, fontLarge;
        public static Font fontSmallBold, fontMediumBold, fontLargeBold;
        public static Font fontDefault;

	/**
	 * Each constant's name spells its own RGB value; suffixed copies hold the same value as the
	 * unsuffixed name.
	 */
	public static final int COLOR_E3EEFE_1 = 0xE3EEFE;
	public static final int COLOR_E3EEFE_2 = 0xE3EEFE;
	public static final int COLOR_E3EEFE_3 = 0xE3EEFE;
	public static final int COLOR_000000 = 0x000000;
	public static final int COLOR_000000_2 = 0x000000;
	public static final int COLOR_000000_3 = 0x000000;
	public static final int COLOR_FFFFFF = 0xffffff;
        public static final int COLOR_000055 = 0x000055;
        public static final int COLOR_00FF00 = 0x00FF00;
        
        public static final boolean ENABLED = true;

	/**
	 * Mutable; a widget picks up the value current when it reads it, so changing it affects only
	 * later reads.
	 */
	public static Font activeFont;

        public static final int COLOR_F3F7FD = 0xf3f7fd;
        public static final int COLOR_E7F7FF = 0xe7f7ff;
        public static final int COLOR_C4DBF2 = 0xc4dbf2;
        public static final int COLOR_B38F03 = 0xb38f03;
        public static final int COLOR_84A4C4 = 0x84a4c4;
        public static final int COLOR_333300 = 0x333300;
        public static final int COLOR_9F9BFD = 0x9f9bfd;
        public static final int COLOR_9F9BFD_2 = 0x9f9bfd;
        public static final int COLOR_FFCC00 = 0xffcc00;
        public static final int COLOR_9FBCD8 = 0x9fbcd8;
        public static final int COLOR_886600 = 0x886600;
        public static final int COLOR_333300_2 = 0x333300;
        public static final int COLOR_7072FF = 0x7072ff;
        public static final int COLOR_C4C4FF  =0xc4c4ff;
        public static final int COLOR_3E3EF6 =0x3e3ef6;
        public static final int COLOR_1111D9 = 0x1111d9;
        public static final int COLOR_646464 = 0x646464;


	static {
            // Font.getFont may return the device's nearest match, so sizes and widths depend on
            // the platform.
            CalraRel.classLoaded("com.melterix.a.n");
            fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            fontSmallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            fontMediumBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            fontLargeBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

            // The default is the small plain font, and activeFont starts as that same object.
            fontDefault = fontSmall;
            activeFont = fontDefault;
	}


        /**
         * Mutable row colours that start at 0 (black) and are put back to 0 by
         * staticSuperCleaningRoutine.
         */
        public static int evenRowColor = 0;
        public static int oddRowColor = 0;


        /**
         * Same steps as the static initializer, so calling it restores the fonts and the
         * activeFont choice but leaves the row colours alone.
         */
        public static void staticClinitSuperClone( ) {
                CalraRel.classLoaded("com.melterix.a.n");
                fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                fontSmallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                fontMediumBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                fontLargeBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                fontDefault = fontSmall;
                activeFont = fontDefault;
        }

        /**
         * Resets only the row colours; fonts stay as they are.
         */
        public static void staticSuperCleaningRoutine( ) {
                evenRowColor = 0;
                oddRowColor = 0;
        }
}
