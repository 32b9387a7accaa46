/*
 * A scrollable vertical list of Widgets on a MenuCanvas, with an optional header bar, footer bar
 * and framed mode. Each paint recomputes the view height, applies any pending scroll-into-view in
 * updateScroll, lays out and paints the visible items, then draws the bars and, when the content
 * is taller than the view, a ScrollBar. Keys go first to the selected item. Up and down then move
 * the selection or scroll, wrapping to the first or last selectable item once no further scroll is
 * possible. selectedIndex, scrollOffset and scrollPending are shared by painting and key handling,
 * and insert and remove keep selectedIndex aligned with items.
 */
package com.melterix.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.melterix.MenuCanvas;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public class ScrollList extends MenuCanvas implements PublicKeys {
	public static final int ALIGN_TOP = 1;
	public static final int ALIGN_BOTTOM = 2;
	
	protected Vector items = null; 
	/**
	 * -1 means no item is selected.
	 */
	public int selectedIndex = -1;
	/**
	 * Pixels of content scrolled above viewTop; 0 shows the first item at the top.
	 */
	public int scrollOffset = 0;
	/**
	 * Static, so it is shared by all lists, and each constructor overwrites it.
	 */
	protected static int scrollStep; 
	/**
	 * Set by scheduleUpdate and cleared by updateScroll during the next paint.
	 */
	protected boolean scrollPending = false;
	protected int viewTop;
	protected int viewHeight;
	
	protected byte[] headerData;
	protected byte[] footerData;
	protected int pageIndex;
	protected int lastPageIndex;
	protected boolean locked = false;
	protected boolean fullList = false;	
	
	public boolean framed = false;
	private int scrollRange = 0;
	private ScrollBar scrollBar = null;
	
	static {
		CalraRel.classLoaded("com.melterix.a.b");
		scrollStep = 10;
	}
	
	public ScrollList() {
		this(null, null, 0, 0, false, false);
	}
	
	public ScrollList(byte[] header) {
		this(header, null, 0, 0, false, false);
	}
	
	public ScrollList(byte[] header, byte[] footer, int pageIndex, int lastPageIndex, boolean locked, boolean fullList) {
		this.headerData = header;
		this.footerData = footer;
		this.pageIndex = pageIndex;
		this.lastPageIndex = lastPageIndex;
		this.locked = locked;
		this.fullList = fullList;
	
    	// No header gives 0, a header alone gives bodyTop, and a header plus footer gives bodyTop
    	// + footerHeight.
    	viewTop = headerData == null ? 0 : footerData == null ? bodyTop : bodyTop + footerHeight;
    	// Locked lists scroll by almost a whole screen, 10 pixels less. Other lists scroll by one
    	// line plus 2 pixels.
    	scrollStep = locked ? screenHeight - viewTop - 10 : lineHeight + 2;
		items = new Vector();
	}
	
	public void paint(Graphics g) {
		if (framed) {
			// Centers a screen-sized area on the canvas, and viewTop is reset to one line plus 4
			// on each framed paint.
			g.translate((canvasWidth / 2) - (screenWidth / 2),
						(canvasHeight / 2) - (screenHeight / 2));
			
			viewTop = lineHeight + 3 + 1;
		}
		
		// Computed only here, so getMaxScroll and the scroll methods use the value from the last
		// paint.
		viewHeight = screenHeight - viewTop;
		
		fillBackground(g);
		
		if (framed) {
			g.setColor(0xe3eefe);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		
		// Items are painted before the bars, so the bars cover items that scroll under them.
		paintItems(g);
		
		if (headerData != null) {
			if (framed) {
				drawTopBar(g, headerData);
				
			}
			else {
				drawNavBar(g, pageIndex, pageIndex - 1, lastPageIndex, headerData);
			}
		}
		
		if (footerData != null) {
			drawBottomBar(g, footerData, fullList, locked);			
		}
		
		// Non-framed lists subtract 6 pixels, and the scroll bar object is created on first need.
		scrollRange = getContentHeight() - (framed ? 0 : 6);
		
		if (scrollRange > viewHeight) {
			if (scrollBar == null) {
				scrollBar = new ScrollBar();
			}
			
			drawScrollBar(g);			
		}
			
		if (framed) {
			g.setColor(0x333300);
			g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		}
	}
	
	protected void drawScrollBar(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// Both values are percentages of the content height: viewHeight 200, scrollRange 400 and
		// scrollOffset 100 give a 50% thumb at 25%.
		int barLength = (viewHeight * 100) / scrollRange;
		int offsetPos = (scrollOffset * 100) / scrollRange;
		
		scrollBar.draw(g, screenWidth - (framed ? 5 : 4), viewTop - (framed ? 1 : 0), viewHeight, offsetPos, barLength);
	}
	
	public boolean handleKey(int keyCode) {
		// Offer the key first to the active item
		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			// An item that consumes the key, such as a checkbox taking FIRE, ends handling here.
			if (((Widget)items.elementAt(selectedIndex)).handleKey(keyCode)) {
				return true;
			}
		}

		boolean handled = false;	
		int nextSelection = -1;
		
		if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
			nextSelection = findNextSelectable();
	    	// Locked lists never move the selection by key; they only scroll. Past the last
	    	// selectable item, the list scrolls, and when it cannot scroll further it wraps to the
	    	// first selectable item.
	    	if (nextSelection != -1 && !locked) {
	    		selectItem(nextSelection);
    		} else {
    			// Request a scroll down. If no scroll can be performed wrap around
    			if (!scrollDown()) {
	    			selectItem(findFirstSelectable());
    			}
    		}
	    	handled = true;
		} else if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
			nextSelection = findPrevSelectable();
	    	if (nextSelection != -1 && !locked) {
	    		selectItem(nextSelection);
    		} else {
    			// Mirrors the down case, wrapping to the last selectable item once the top is
    			// reached.
    			if (!scrollUp()) { 
	    			selectItem(findLastSelectable());
    			}
    		}
	    	handled = true;
		}

		return handled;
	}

	
	public int getMaxScroll() {
		// Negative when all content fits in the view.
		return getContentHeight() - viewHeight; 
	}
	
	protected int getScrollDirections() {
		// Bit 1 means content lies above the view and bit 2 means content lies below it.
		int vScroll =
			(scrollOffset > 0 ? 1 : 0) |
			(scrollOffset + viewHeight < getContentHeight() ? 2 : 0);
		
		return vScroll;
	}
	
	
	public void addItem(Widget item) {
		items.addElement(item);
		
		// If the new item is selectable and it's the first one, 
		// select it by default
		if (item.selectable && selectedIndex == -1)	{
			item.activate();
			selectedIndex = items.size() - 1;
		}
	}
	
	public void insertItem(Widget item, int index) {
		if (index == -1) {
			addItem(item);
		}
		else {
			items.insertElementAt(item, index);

			// An insert at or before the selection shifts it: selection 3 becomes 4 after an
			// insert at index 2.
			if (selectedIndex == -1) {
				if (item.selectable) {
					item.activate();
					selectedIndex = index;
				}
			} else {
				if (selectedIndex >= index) {
					selectedIndex++;
				}
			}
		}
	}
	
	/**
	 * Indexes above the removed one shift down, so selection 5 becomes 4 when index 2 is removed.
	 */
	public void removeItem(int index) {
		// Removing the selected item leaves none selected.
		if (selectedIndex == index)
			selectedIndex = -1;
		else if (selectedIndex > index)
			selectedIndex--;
		items.removeElementAt(index);
	}

	
	public void paintItems(Graphics g) {
		Widget item;
		int itemHeight = 0;
		int offset = 0;
		int itemTop = 0;
		int itemBottom = 0;
		// Runs before layout so the yOffsets below use the adjusted scrollOffset.
		updateScroll();
		
		int count = items.size();
		int canvasBottom = screenHeight;
		
		for (int i = 0; i < count; ++i) {
			item = (Widget)items.elementAt(i);
			itemHeight = item.getItemHeight();
			// The running content offset minus the scroll, placed below viewTop. The widget's own
			// paint reads yOffset.
			item.yOffset = itemTop = offset - scrollOffset + viewTop - (framed ? 1 : 0);
			itemBottom = itemTop + itemHeight;
			
			// See if the item is at least partially on-screen
			item.visible = (itemBottom > viewTop && itemTop < canvasBottom);
			// See if it's fully visible or just partially (for optimizing paints)
			item.fullyVisible = item.visible && itemBottom <= canvasBottom && itemTop >= viewTop; 
			if (item.visible) {
				item.paint(g);
			}
			
			offset += itemHeight;
		}
	}

	protected void updateScroll() {
		if (scrollPending) { 
			Widget focusItem = null;
			int canvasBottom = screenHeight;
			
			if (selectedIndex >= 0 && selectedIndex < items.size()) {
				// Sums the heights of the items above to find the selected item's screen top.
				int top = -scrollOffset + viewTop;				
				// Find out the top edge of the focused item
				for (int i = 0; i < selectedIndex; ++i) {
					top += ((Widget)items.elementAt(i)).getItemHeight();
				}
				// Find out the bottom edge of the focused item
				int bottom = top + ((Widget)items.elementAt(selectedIndex)).getItemHeight();
				
				// If the item is not fully visible adjust the scroll
				if (!(bottom > viewTop && top < canvasBottom
						&& bottom <= canvasBottom && top >= viewTop)) {
					// Scrolls by the minimum gap: an item starting 15 pixels above viewTop lowers
					// scrollOffset by 15, and one ending below the screen is brought up to the
					// bottom edge.
					if (top < viewTop) {
						scrollOffset -= viewTop - top;
					} else {
						scrollOffset += bottom - canvasBottom;
					}
				}
			}
			
			// Cleared even when nothing is selected, so a stale request never carries over.
			scrollPending = false;
		}
	}
	
	protected int getContentHeight() {
		int h = 0;
		Widget item;
		int count = items.size();
		
		for (int i = 0; i < count; ++i) {
			item = (Widget)items.elementAt(i);
			h += item.getItemHeight();
		}
		
		return h;
	}	
	
	protected boolean scrollUp() {
		if ((getScrollDirections() & 1) > 0) {
			// Never scrolls past 0: offset 7 with step 10 becomes 0.
			scrollOffset -= scrollOffset > scrollStep ? scrollStep : scrollOffset;
			repaint();	
			return true;
		}
		return false;
	}
	
	protected boolean scrollDown() {
		if ((getScrollDirections() & 2) > 0) {
			// The step is clipped to the remaining distance: content 500, view 200 and offset 295
			// leave a delta of 5, so the offset ends at 300.
			int delta = getContentHeight() - viewHeight - scrollOffset;
			scrollOffset += scrollStep - (delta >= scrollStep ? 0 : scrollStep - delta); 		
			repaint();
			return true;
		}
		return false;
	}

	protected int findPrevSelectable() {
		int itemIndex = -1;
		
		// With no selection, the loop starts at -2 and returns -1.
		if (selectedIndex == 0)	{
			return itemIndex;
		}
		
		Widget item = null;
		for (int i = selectedIndex - 1; i >= 0; --i) {
			item = (Widget)items.elementAt(i);
			if (item.selectable) {				
				itemIndex = i;
				break;				
			}
		}
			
		item = null;
		return itemIndex;
	}
	
	public int findNextSelectable() {
		int itemIndex = -1;
		
		Widget item = null;
		
		// With no selection, the search starts at index 0 and finds the first selectable item.
		if (selectedIndex == items.size())	{
			return itemIndex;
		}
				
		for (int i = selectedIndex + 1; i < items.size(); ++i) {
			item = (Widget)items.elementAt(i);
			if (item.selectable) {				
				itemIndex = i;
				break;				
			}
		}
		
		item = null;
		return itemIndex;
	}
	
	protected int findFirstSelectable() {
		int itemIndex = -1;
		Widget item = null;
		int count = items.size();
		
		for (int i = 0; i < count; ++i) {
			item = (Widget)items.elementAt(i);
			if (item.selectable) {
				itemIndex = i;
				break;				
			}
		}
		item = null;
		return itemIndex;
	}
	
	protected int findLastSelectable() {
		int itemIndex = -1;
		Widget item = null;
		
		for (int i = items.size() - 1; i >= 0; --i) {
			item = (Widget)items.elementAt(i);
			if (item.selectable) {
				itemIndex = i;
				break;				
			}
		}

		item = null;
		return itemIndex;
	}
	
	/**
	 * The index must be a valid position in items. The old item is deactivated, the new one
	 * activated, and a scroll-into-view is queued for the next paint.
	 */
	public void selectItem(int index) {
		if (index != selectedIndex) {
			if (selectedIndex >= 0 && selectedIndex < items.size())
				((Widget)items.elementAt(selectedIndex)).deactivate();
			
			selectedIndex = index;
			((Widget)items.elementAt(selectedIndex)).activate();
			
			scheduleUpdate();
		}
	}
	
	public void scheduleUpdate() {
		// Paint does the actual scroll, because updateScroll needs viewTop and viewHeight from
		// paint.
		scrollPending = true;
		repaint();
	}
	
	public void dispose() {
		// After dispose, items is null, so the list must not be painted or given keys again.
		if (items != null) {
			items.removeAllElements();
			items = null;
		}
		
		System.gc();
	}
	
	// Static state hooks used by CalraRel
	public static void staticClinitSuperClone() {
		// Repeats the static initializer, restoring scrollStep to 10.
		CalraRel.classLoaded("com.melterix.a.b");
		scrollStep = 10;
	}
	
	/**
	 * Key events are routed through CalraRel; the double-underscore variants pass straight to
	 * MenuCanvas.
	 */
	public void keyPressed(int keyCode) {
		CalraRel.globalKeyPressed(this, keyCode);
	}
	
	public void __keyPressed(int k) {
		super.__keyPressed(k);
	}
	
	public void keyRepeated(int keyCode) {
		CalraRel.globalKeyRepeated(this, keyCode);
	}
	
	public void __keyRepeated(int k) {
		super.__keyRepeated(k);
	}
	
	public void keyReleased(int keyCode) {
		CalraRel.globalKeyReleased(this, keyCode);
	}
	
	public void __keyReleased(int k) {
		super.__keyReleased(k);
	}
	
	public static void staticSuperCleaningRoutine() {
		// Zeroes the shared step until a constructor or staticClinitSuperClone sets it again.
		scrollStep = 0;
	}
}
