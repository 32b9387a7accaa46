/*
 * Declares the editing, cursor and text-access operations that TextBuffer implements, with boolean
 * results reporting whether an edit or move took effect.
 */
package com.melterix.ui;

/**
 * Interface for the operations supported by a text editor.
 */
public interface TextEditor {
	
	public boolean moveLeft();
	public boolean moveRight();	
	public boolean backspace();	
	/**
	 * In TextBuffer, true inserts and false overwrites.
	 */
	public boolean insertChar(char ch, boolean shift);	 
	public boolean deleteChar(); 
	
	public char[] getBuffer();
	public String getText();	
	public int length();
	
	public void setText(String txt);	
	public int getCursor();
	public boolean setCursor(int position);	
	public void release();
}
