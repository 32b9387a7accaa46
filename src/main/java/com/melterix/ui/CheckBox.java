package com.melterix.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class CheckBox extends ImageItem {
	public RadioGroup group;
	public boolean checked;
	public int style;
	
	static {
		CalraRel.classLoaded("com.melterix.a.e");
	}
	
	public CheckBox(byte[] text, boolean checked) {
		super(text, 0);
		
		this.checked = checked;
		selectable = true;
	}
	
	public CheckBox(byte[] text, boolean checked, RadioGroup group) {
		this(text, checked);
		
		this.group = group;
		if (checked && group != null) {
			group.setSelected(this);
		}
	}

	/**
	 * Inside a group, checking makes this box the group's selection and unchecks the previous one.
	 * Unchecking the group's selected box is refused, so once chosen a group keeps one box
	 * checked.
	 */
	public void setCheckedState(boolean state) {
		if (group != null) {
			if (state) {
				group.setSelected(this);
			} else {
				// If it's the selected item in the group, it cannot be unchecked 
				if (group.selected == this) {
					state = true;
				}
			}
		}
		
		checked = state;
	}
	
	public void setGroup(RadioGroup group) {
		// Trivial case, no changes.
		if (this.group == group) {
			return;
		}
		// Keep the old values to release the previous group afterwards
		RadioGroup oldGroup = this.group;
		boolean oldChecked = checked;
		
		// Add to group and enforce consistency
		this.group = group;
		
		// Joining a group that already has a selection unchecks this box. Joining an empty group
		// makes it the selection.
		if (this.group != null && checked) {
			if (this.group.selected != null) {
				setCheckedState(false);
			} else {
				this.group.setSelected(this);
			}
		}
		
		// Clear the previous group's selection if this item was checked
		if (oldGroup != null && oldChecked) {
			oldGroup.setSelected(null);
		}
	}
	
	public void paint(Graphics g) {
		super.paint(g);
		
		int x = 1;
		int y = yOffset;
		
		// drawRect with size 11 covers 12 pixels, so the clip is 12 by 12.
		g.setClip(x, y, 12, 12);
		
		// Draw the check box
		drawBox(g, x, y);
		
		// Draw the focus rectangle
		if (isActive()) {
			drawFrame(g, x, y, 11, 11);
		}
		
		// Draw the checkmark
		if (checked) {
			drawCheckMark(g, x, y);
		}
	}
	
	public void drawBox(Graphics g, int x, int y) {
		g.setColor(60, 60, 60);
		g.drawRect(x, y, 11, 11);

		g.setColor(255, 255, 255);
		g.fillRect(x + 1, y + 1, 10, 10);		
	}
	
	public void drawCheckMark(Graphics g, int x, int y) {
		g.setColor(33, 161, 33);

		g.drawLine(2+x, 5+y, 4+x, 7+y);
		g.drawLine(2+x, 6+y, 4+x, 8+y);
		g.drawLine(2+x, 7+y, 4+x, 9+y);
		
    	g.drawLine(5+x, 6+y, 9+x, 2+y);
    	g.drawLine(5+x, 7+y, 9+x, 3+y);
    	g.drawLine(5+x, 8+y, 9+x, 4+y);
	}
	
	public boolean handleKey(int keyCode) {
		// FIRE toggles the box. In a group, toggling the selected box leaves it checked.
		if (keyCode == Canvas.FIRE) {
			setCheckedState(!checked);			
			return true;
		}
		return super.handleKey(keyCode);
	}
	
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("com.melterix.a.e");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
}
