/*
 * Holds the reader's whole state in static fields that its classes share. The static block sets
 * the starting values once per class load. staticClinitSuperClone sets them again when the reader
 * restarts after ending, because the class stays loaded. staticSuperCleaningRoutine resets every
 * field when the reader ends. A field with a starting value must be set in both the block and
 * staticClinitSuperClone, and every field must be reset in the cleaning routine.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * The reader's state: the open document and the reading position, the screen and its back
 * buffer, the chosen font and the stored options.
 */
public class AppState {
    public static DataStream document;
    public static int position;
    public static int displayEnd;
    public static int cursorLine;
    public static String documentName;

    public static int screenWidth;
    public static int screenHeight;
    public static int rotation;
    public static Image backBuffer;
    public static Graphics graphics;
    public static RenderableItem font;
    // the same font in plain colours, for the status bar and the panels drawn black on white
    public static RenderableItem standardFont;
    public static boolean largeFont;
    public static int statusBarMode;
    public static boolean skipInvert;
    public static int scrollOffset;
    public static long scrollTime;

    public static long lastActivity;
    public static long lastProgress;
    public static int idle;
    public static long timerEnd;
    public static int timerBarMode;

    public static int hintInterval;
    public static int progressInterval;
    public static int orientation;
    public static int colorScheme;
    public static int sortMode;
    public static int fontId;
    public static int scrollSpeed;
    public static int cursorStyle;
    public static int zoom;
    public static int language;
    public static int backlightTimeout;
    public static boolean showHelp;
    public static boolean showNotices;
    public static boolean autoSave;
    public static boolean keepScreenOn;
    public static boolean vibrate;
    public static int variant;
    public static boolean inverted;
    public static boolean wrapText;
    public static boolean showClock;
    public static boolean showMemory;
    public static boolean showProgress;
    public static boolean showUrls;
    /**
     * Three entries are allocated at start. After cleaning this is null until the reader is
     * started again.
     */
    public static int[] delays;
    public static int helpLanguage;
    public static boolean showStatus;
    public static int soundMode;

    // font flags and palette indices of ink and paper for FontTable.createFont
    public static boolean fontColor;
    public static boolean fontInverted;
    public static int inkIndex;
    public static int paperIndex;

    static {
        // This registers the class under the MIDlet being started, so CalraRel.callAll later finds
        // it for cleaning and restarting.
        CalraRel.classLoaded("AppState");
        delays = new int[3];
        lastActivity = lastProgress = System.currentTimeMillis();
        // The paper starts at palette index 1, while the ink stays at the default 0.
        paperIndex = 1;
    }

    /**
     * CalraRel.begin calls this by reflection before a restart. It restores delays, which cleaning
     * set to null, and the paperIndex of 1, which cleaning set to 0.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("AppState");
        delays = new int[3];
        lastActivity = lastProgress = System.currentTimeMillis();
        paperIndex = 1;
    }

    /**
     * Runs after the reader has ended and its list is in front. Every field goes back to the Java
     * default, including paperIndex, which becomes 0 rather than 1.
     */
    public static void staticSuperCleaningRoutine() {
        document = null;
        position = displayEnd = cursorLine = 0;
        documentName = null;
        screenWidth = screenHeight = rotation = 0;
        backBuffer = null;
        graphics = null;
        font = standardFont = null;
        largeFont = skipInvert = false;
        statusBarMode = scrollOffset = 0;
        scrollTime = lastActivity = lastProgress = timerEnd = 0L;
        idle = timerBarMode = 0;
        hintInterval = progressInterval = orientation = colorScheme = sortMode = fontId = 0;
        scrollSpeed = cursorStyle = zoom = language = backlightTimeout = variant = 0;
        showHelp = showNotices = autoSave = keepScreenOn = vibrate = false;
        inverted = wrapText = showClock = showMemory = showProgress = showUrls = showStatus = false;
        delays = null;
        helpLanguage = soundMode = 0;
        fontColor = fontInverted = false;
        inkIndex = paperIndex = 0;
    }
}
