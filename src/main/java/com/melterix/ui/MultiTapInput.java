/*
 * Turns numeric keypad presses into characters by multi-tap: each key cycles through its group in
 * keyGroups, skipping characters missing from allowedChars, which the constructor builds from flag
 * bits. Subclasses supply the TextEditor through getEditor and drive nextChar and keyChanged from
 * their key handling. newChar and cycleIndex are the shared cycle state: newChar false means a
 * character is still being cycled at the cursor. scheduleCommit then arms a one-second Timer whose
 * CommitTask resets the cycle and moves the editor cursor right, which fixes that character.
 * cancelCommit stops a pending timer and must run before a new one is scheduled.
 */
package com.melterix.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;

public abstract class MultiTapInput extends Widget {

    static {
        CalraRel.classLoaded("com.melterix.a.m");
    }

    /**
     * Raw flag bits as passed to the constructor; allowedChars is derived from them only once, at
     * construction.
     */
    protected int modes = 0;
    protected static final String DIGITS_AND_SIGNS = "0123456789+-";
    protected static final String UPPER_ALPHABET =   "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ"+"ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    protected static final String LOWER_ALPHABET =  "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"+"abcdefghijklmnopqrstuvwxyz";
    protected static final String SPECIAL_SHORT = "~_.@";
    protected static final String SPACE_CHAR = " ";
    /**
     * Used instead of SPECIAL_SHORT and SPACE_CHAR when FLAG_SYMBOLS is set; it already contains a
     * space and the characters of SPECIAL_SHORT.
     */
    protected static final String SYMBOLS = " ~`!@#$%^&*()_-+=\\|'\".,/?<>:;[]";

    public static final int FLAG_NONE = 0;
    public static final int FLAG_DIGITS = 1;
    public static final int FLAG_UPPER  = 2;
    public static final int FLAG_LOWER = 4;
    public static final int FLAG_SPECIAL = 8;
    public static final int FLAG_SPACE = 16;
    public static final int FLAG_SYMBOLS = 128;
    public static final int KEY_CODE_F = 22;
    public static final int KEY_CODE_B = 23;
    /**
     * ALL_FLAGS leaves out FLAG_SYMBOLS, so it uses the short special set; ALL_MODES sets every
     * bit up to 128, so it takes the SYMBOLS branch.
     */
    public static final int ALL_FLAGS = FLAG_DIGITS | FLAG_LOWER | FLAG_UPPER | FLAG_SPECIAL | FLAG_SPACE;
    public static final int ALL_MODES = 0x0ff;

    /** Allowed characters, computed from flags passed to constructor. */
    protected char [ ] allowedChars = null;

    /** Flag marking that next inserted character should be a new one. */
    protected volatile boolean newChar = true;

    /** Current cycle index. */
    protected volatile int cycleIndex = 0;

    /**
     * Row i holds the characters cycled by keyCodes[i], in cycling order; both arrays must keep
     * the same length and order.
     */
    protected static char[][] keyGroups = {
            { '0', '+', '-', },
            { '1', '.', '-', '\'', '+', '!', '"', '*', '#', '$', '%', '(', ')', '@', '&', '_', '~', '`', '^', '=', '\\', '|', ',', '/', '?', '<', '>', ':', ';', '[', ']' },
            { 'А', 'Б', 'В', 'Г', 'а', 'б', 'в', 'г', '2', 'A', 'B', 'C','a', 'b', 'c'},
            { 'Д', 'Е', 'Ё', 'Ж', 'З', 'д', 'е', 'ё', 'ж', 'з', '3', 'D', 'E', 'F','d', 'e', 'f' },
            { 'И', 'Й', 'К', 'Л', 'и', 'й', 'к', 'л', '4', 'G', 'H', 'I','g', 'h', 'i' },
            { 'М', 'Н', 'О', 'м', 'н', 'о', '5', 'J', 'K', 'L', 'j', 'k', 'l', },
            { 'П', 'Р', 'С', 'п', 'р', 'с', '6', 'M', 'N', 'O', 'm', 'n', 'o' },
            { 'Т', 'У', 'Ф', 'Х', 'т', 'у', 'ф', 'х', '7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's' },
            { 'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'ц', 'ч', 'ш', 'щ', 'ъ', '8', 'T', 'U', 'V', 't', 'u', 'v', },
            { 'Ы', 'Ь', 'Э', 'Ю', 'Я', 'ы', 'ь', 'э', 'ю', 'я', '9', 'W','X', 'Y', 'Z', 'w', 'x', 'y', 'z' },
            {' '}
    };

    /**
     * Ten digit keys followed by the pound key, so the pound key maps to the last row, which holds
     * only a space.
     */
    protected static int[] keyCodes = { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_POUND };

    /** Last detected key, used to detect when the key has chnaged. */
    protected int lastKey = 0;

    public static final int MODE_SINGLE = 1;
    public static final int MODE_ONCE = 1;

    /** Toggles multi-tap editing mode on/off. */
    public boolean multiTapEnabled = true;

    public static final byte CURSOR_NORMAL = 1;
    public static final byte CURSOR_LINE = 2;


    /**
     * Two passes over the same flag tests: the first sums lengths to size allowedChars exactly,
     * the second copies the characters at a running offset. Both passes must keep matching
     * branches, or the copy overruns or leaves trailing zero chars.
     */
    public MultiTapInput(int flags) {
        modes = flags;
        selectable = true;
        int len = 0;
        if((flags & FLAG_DIGITS) > 0) len += DIGITS_AND_SIGNS.length();
        if((flags & FLAG_UPPER) > 0) len += UPPER_ALPHABET.length();
        if((flags & FLAG_LOWER) > 0) len += LOWER_ALPHABET.length();
        if((flags & FLAG_SYMBOLS) > 0) len += SYMBOLS.length();
        else {
            if((flags & FLAG_SPECIAL) > 0) len += SPECIAL_SHORT.length();
            if((flags & FLAG_SPACE) > 0) len += SPACE_CHAR.length();
        }
        // Example: FLAG_DIGITS | FLAG_SPACE gives 12 + 1 = 13 slots, filled with the digits, '+',
        // '-' and then a space.
        allowedChars = new char[len];
        int off = 0;
        if((flags & FLAG_DIGITS) > 0) {
            int slen = DIGITS_AND_SIGNS.length();
            for(int i = 0; i < slen; ++i) {
                allowedChars[off++] = DIGITS_AND_SIGNS.charAt(i);
            }
        }
        if((flags & FLAG_UPPER) > 0) {

            int slen = UPPER_ALPHABET.length();
            for(int i = 0; i < slen; ++i) {
                allowedChars[off++] = UPPER_ALPHABET.charAt(i);
            }
        }
        if((flags & FLAG_LOWER) > 0) {
            int slen = LOWER_ALPHABET.length();
            for(int i = 0; i < slen; ++i) {
                allowedChars[off++] = LOWER_ALPHABET.charAt(i);
            }
        }
        if((flags & FLAG_SYMBOLS) > 0) {
            int slen = SYMBOLS.length();
            for(int i = 0; i < slen; ++i) {
                allowedChars[off++] = SYMBOLS.charAt(i);
            }
        } else {
            if((flags & FLAG_SPECIAL) > 0) {
                int slen = SPECIAL_SHORT.length();
                for(int i = 0; i < slen; ++i) {
                    allowedChars[off++] = SPECIAL_SHORT.charAt(i);
                }
            }
            if((flags & FLAG_SPACE) > 0) {
                int slen = SPACE_CHAR.length();
                for(int i = 0; i < slen; ++i) {
                    allowedChars[off++] = SPACE_CHAR.charAt(i);
                }
            }
        }
    }

    /**
     * Grows allowedChars by copying it into a new array and appending extraChars; duplicates are
     * kept, which only lengthens the search in isAllowed.
     */
    public void addAllowedChars(String extraChars) {
        int slen = extraChars.length();
        char[] nc = new char[allowedChars.length + slen];
        int i = 0;
        for(i = 0; i < allowedChars.length; ++i) {
            nc[i] = allowedChars[i];
        }
        for(int j = 0; j < slen; ++j, ++i) {
            nc[i] = extraChars.charAt(j);
        }
        allowedChars = nc;
    }

    /**
     * Resets the cycle when the key differs from lastKey but does not store the new key; the
     * caller updates lastKey after handling the press.
     */
    protected boolean keyChanged(int keyCode) {
        if (keyCode != lastKey) {
            newChar = true;
            cycleIndex = 0;
            return true;
        } else return false;
    }

    /**
     * Returns the first allowed character at or after cycleIndex, wrapping round the row, and sets
     * cycleIndex just past it. newChar stays false only if another allowed character exists in the
     * row; if it was the only one, the cycle resets so the character is final at once. A key
     * outside keyCodes is returned as a char cast of its code, and a row with no allowed character
     * returns 0.
     */
    protected char nextChar(int keyCode) {
        int idx = keyIndex(keyCode);
        if (idx == -1) {
            newChar = true;
            cycleIndex = 0;
            return (char) keyCode;
        }

        /*
         * If getting next char within the same key block, we roll back
         * to the first char in the block once we reach the end.
         */
        int roll = cycleIndex;
        // A cycleIndex one past the row end wraps to the start. Example: row {'0','+','-'} with
        // all three allowed; after '-' cycleIndex is 3, which becomes 0, so the next press gives
        // '0' again.
        if (roll >= keyGroups[idx].length) {
            roll = roll % keyGroups[idx].length;
        }
        char ch = 0;
        for (int i = 0; i < keyGroups[idx].length; ++i) {
            char ch2 = keyGroups[idx][roll];
            if (isAllowed(ch2)) {
                // A second allowed character in the row proves the cycle can continue, so the
                // first one found is returned with newChar false.
                if (ch != 0) {
                    newChar = false;
                    return ch;
                } else {
                    cycleIndex = roll + 1;
                    ch = ch2;
                    /*
                     * Stay within the block, but once we reach the end,
                     * roll to the beginning.
                     */
                }
            }
            roll = (roll + 1) % keyGroups[idx].length;
        }
        // Reached only when at most one allowed character is in the row, for example '2' on key 2
        // when only FLAG_DIGITS is set.
        newChar = true;
        cycleIndex = 0; // roll over
        return ch;
    }

    /**
     * Linear search; allowedChars is set to null by release, so this must not run afterwards.
     */
    protected boolean isAllowed(char ch) {
        int aclen = allowedChars.length;
        for(int i = 0; i < aclen; ++i) {
            if(allowedChars[i] == ch) return true;
        }
        return false;
    }

    protected int keyIndex(int keyCode) {
        int len = keyCodes.length;
        for (int i = 0; i < len; i++) {
            if (keyCodes[i] == keyCode) return i;
        }
        return -1;
    }

    public int getCursorPos() {
        return getEditor().getCursor();
    }

    public boolean setCursorPos(int position) {
        return getEditor().setCursor(position);
    }

    protected abstract TextEditor getEditor();

    /**
     * Resets flags to start input of a new character, and forgets any
     * previously selected key.
     */
    protected void resetCycle() {
        newChar = true;
        cycleIndex = 0;
    }

    /* using this timer for auto-commit */
    protected static final int COMMIT_DELAY_MS = 1000;
    /**
     * Created anew by each scheduleCommit and set back to null by cancelCommit; null means no
     * commit is pending.
     */
    protected Timer commitTimer = null;

    /**
     * The owner field is stored but run only uses outer.
     */
    static class CommitTask extends TimerTask {
        MultiTapInput owner;
        
        private final MultiTapInput outer;

        static {
            CalraRel.classLoaded("com.melterix.a.m$a");
        }

        public CommitTask( final MultiTapInput outer , MultiTapInput owner ) {
                super( );
                this.outer = outer;
                this.owner = owner;
        }

        /**
         * Ends the cycle, moves the cursor past the pending character and repaints; cancelCommit
         * then stops this timer's thread.
         */
        public void run() {
            outer.resetCycle();
            outer.getEditor().moveRight();
            outer.canvas.repaint();
            outer.cancelCommit();
        }

        public static void staticClinitSuperClone( ) {
            CalraRel.classLoaded("com.melterix.a.m$a");
        }

        public static void staticSuperCleaningRoutine( ) {
        }
    }

    /**
     * Synchronized on the widget, so it is serialized with any synchronized key handler of a
     * subclass.
     */
    protected synchronized void cancelCommit() {
        if (commitTimer == null) return;
        commitTimer.cancel();
        commitTimer = null;
    }

    /**
     * Arms the timer only while a character is being cycled; a finished character needs no commit.
     */
    protected void scheduleCommit() {
        if (newChar) return;
        commitTimer = new Timer();
        commitTimer.schedule(new CommitTask(this, this), COMMIT_DELAY_MS);
    }

    /**
     * Subclasses that override this should call it so that a pending timer is stopped.
     */
    public void release() {
        allowedChars = null;
        cancelCommit();
    }

    /**
     * Repeats the class initializer: reports the class load again and rebuilds keyGroups and
     * keyCodes with the same contents.
     */
    public static void staticClinitSuperClone( ) {
        CalraRel.classLoaded("com.melterix.a.m");
        keyGroups = new char[][]{
                {'0', '+', '-'},
                {'1', '.', '-', '\'', '+', '!', '"', '*', '#', '$', '%', '(', ')', '@', '&', '_', '~', '`', '^', '=', '\\', '|', ',', '/', '?', '<', '>', ':', ';', '[', ']'},
                {'А', 'Б', 'В', 'Г', 'а', 'б', 'в', 'г', '2', 'A', 'B', 'C', 'a', 'b', 'c'},
                {'Д', 'Е', 'Ё', 'Ж', 'З', 'д', 'е', 'ё', 'ж', 'з', '3', 'D', 'E', 'F', 'd', 'e', 'f'},
                {'И', 'Й', 'К', 'Л', 'и', 'й', 'к', 'л', '4', 'G', 'H', 'I', 'g', 'h', 'i'},
                {'М', 'Н', 'О', 'м', 'н', 'о', '5', 'J', 'K', 'L', 'j', 'k', 'l',},
                {'П', 'Р', 'С', 'п', 'р', 'с', '6', 'M', 'N', 'O', 'm', 'n', 'o'},
                {'Т', 'У', 'Ф', 'Х', 'т', 'у', 'ф', 'х', '7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's'},
                {'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'ц', 'ч', 'ш', 'щ', 'ъ', '8', 'T', 'U', 'V', 't', 'u', 'v',},
                {'Ы', 'Ь', 'Э', 'Ю', 'Я', 'ы', 'ь', 'э', 'ю', 'я', '9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z'},
                {' '}
        };

        keyCodes = new int[]{Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_POUND};

    }

    public static void staticSuperCleaningRoutine( ) {
    }
}
