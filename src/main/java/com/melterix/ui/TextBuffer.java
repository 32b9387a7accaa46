/*
 * A fixed-capacity text editor over a char array. Text fills buffer[0, length), the cursor
 * normally sits between 0 and length, and unused slots are zeroed by deleteChar and setText.
 * Editing calls move the cursor and shift characters in place, and they return false when the
 * buffer limits refuse an edit.
 */
package com.melterix.ui;

import javax.microedition.lcdui.Font;

import calrarel.CalraRel;

/**
 * Implements a base text buffer editor.
 */
public class TextBuffer implements TextEditor {
	protected int cursor = 0;
	protected char[] buffer;
	protected int length = 0;
	
	static {
		CalraRel.classLoaded("com.melterix.a.h");
	}
	
	/**
	 * The buffer is allocated only for capacity 0 or more; otherwise it stays null.
	 */
	public TextBuffer(int capacity) {
		if (capacity >= 0) {
			buffer = new char[capacity];
		}
	}
	
	public int capacity() {
		return buffer.length;
	}
	
	public boolean moveLeft() {
    	if (cursor > 0) {
    		--cursor;
    		return true;
    	}
    	return false;
    }
    
    public boolean moveRight() {
    	// The cursor may stop at length, just after the last character, but not beyond.
    	if (cursor < length && cursor < buffer.length) {
    		++cursor;
    		return true;
    	}
    	return false;
	}
    
    public boolean backspace() {
    	if (moveLeft()) {
    		// Steps left, then deletes the character now under the cursor.
    		return deleteChar();
		}
    	return false;
	}
    
    public boolean deleteChar() {
    	if (cursor < 0 || cursor >= length) {
    		return false;
    	}
    	// For "abcd" with the cursor at 1, length becomes 3, two characters shift left to give
    	// "acd", and slot 3 is zeroed.
    	--length;
    	// Delete from the middle of the array
    	if (cursor != length) {
    		System.arraycopy(buffer, cursor + 1, buffer, cursor, length - cursor);
    	}
    	buffer[length] = 0;
    	return true;
	}
    
    public boolean insertChar(char ch, boolean insert) {
    	// A full buffer refuses inserts but still allows overwrites.
    	if (length >= buffer.length && insert) {
    		return false;
    	}
    	// Keep the cursor within the text
    	if (cursor >= length) {
    		cursor = length;
    	}
    	// Keep the cursor within the buffer
    	while (cursor >= buffer.length) {
    		moveLeft();
    	}
    	while(cursor < 0) {
    		moveRight();
    	}
    	
    	// Insert mode shifts the tail right: "abd" with the cursor at 2 and 'c' gives "abcd". The
    	// cursor itself does not advance.
    	if (insert && cursor != length) {
    		if (cursor != length) {
        		System.arraycopy(buffer, cursor, buffer, cursor + 1, length - cursor);
        	}
    		buffer[cursor] = ch;
    		++length;
    	} else {
    		// Overwrites in place and appends at the end. In a full buffer, the cursor is first
    		// pulled back to the last slot, so the last character is replaced.
    		buffer[cursor] = ch;
    		// Add length if the cursor is at the end
    		if (cursor == length) {
    			++length;
    		}
    	}
    	return true;
    }
    
    public int length() {
    	return length;
    }
    
    public String getText() {
    	return new String(buffer, 0, length);
    }
    
	public char[] getBuffer() {
		return buffer;
	}
    
    public int measureWidth(Font font, char hiddenChar) {
    	int width = 0;
    	if (hiddenChar == 0) {
    		// Pixel width of the text before the cursor. Masked text uses the hidden character's
    		// width times the cursor, so width 6 and cursor 4 give 24.
    		width = font.charsWidth(buffer, 0, cursor);
    	} else {
    		width = font.charWidth(hiddenChar) * cursor;
    	}
    	
    	return width < 0 ? 0 : width; 
	} 
    
    public void setText(String txt) {
    	int newLength = 0;
    	if (txt != null) {
    		newLength = txt.length();
    	}
    	for (int i = 0; i < buffer.length; i++) {
    		// Copies at most capacity characters and zero-fills the rest. A null string clears the
    		// text, and longer text is cut.
    		buffer[i] = i < newLength ? txt.charAt(i) : 0;
    	}
    	length = newLength > buffer.length ? buffer.length : newLength; 
    	cursor = length;
    }
    
    public int getCursor() {
    	return cursor;
    }
    
    public boolean setCursor(int position) {
    	// Accepts positions up to the capacity, even past length; insertChar clamps the cursor
    	// back later.
    	if (position < 0 || position > buffer.length) {
    		return false;
    	}
    	
    	cursor = position;
    	return true;
    }
    
	public void release() {
		// Drops the array; the buffer cannot be used afterwards.
		buffer = null;
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("com.melterix.a.h");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
	
}
