/*
 * Base class for menu items drawn on a canvas: it keeps size, color, font and active state, and
 * leaves painting and key handling to subclasses. Colors are picked by the active flag. The value
 * 0xf3f7fd marks a background or text color that is not drawn, and it is also the default idle
 * background. Text is placed through the static alignX, which setAlignment writes and getAlignX
 * reads, so it is shared by all widgets and must be read right after it is set, as drawAlignedText
 * does. Heights come from the font or from MenuCanvas.lineHeight, depending on which helper a
 * subclass calls.
 */
package com.melterix.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.melterix.MenuCanvas;
import com.melterix.TvMenuCanvas;

import calrarel.CalraRel;

public abstract class Widget
{
	// -------------------------
	// Ограничения
	// -------------------------
	public final int lineHeight = MenuCanvas.lineHeight;
	/**
	 * lineHeight and charWidth copy the MenuCanvas values when the widget is constructed, so later
	 * changes there are not seen by this widget.
	 */
	public final int charWidth = MenuCanvas.charWidth;
	public static final int KEY_FIRE = 8;

	// -------------------------
	// Размеры
	// -------------------------
	public int margin = 0;
	protected int alignment = 0;
	protected int xOffset = 0;
	protected int lineCount = 0;
	protected int itemHeight = 0; //высота элемента
	/**
	 * Starts at the screen width read at construction.
	 */
	public int itemWidth = MenuCanvas.screenWidth; 	//ширина элемента

	// -------------------------
	// Цвета
	// -------------------------
	public int idleTextColor = 0x000000;
	/**
	 * The default idle background equals the no-draw marker, so an inactive widget draws no
	 * background or frame unless a subclass changes this color.
	 */
	public int idleBackground = 0xf3f7fd;
	public int activeTextColor = 0x000000;
	public int activeBackground = 0x9f9bfd;

	// -------------------------
	// Шрифты
	// -------------------------
	protected Font font = Theme.fontDefault;

	// -------------------------
	// Состояние
	// -------------------------
	public boolean selectable = false;
	protected int yOffset = 0;
	protected boolean visible = false;
	protected boolean fullyVisible = false;
	protected boolean dirty = false;
	protected boolean active = false;

	// -------------------------
	// Канвас
	// -------------------------
	public TvMenuCanvas canvas = null;

	//Get методы
	public int getItemHeight()
	{
		return itemHeight;
	}

	public int getItemWidth()
	{
		return itemWidth;
	}

	public boolean isActive()
	{
		return active;
	}

	
	/**
	 * Активация элемента
	 */
	public void activate()
	{
		// Non-selectable widgets never become active, so they keep their idle colors.
		if(selectable)
			active = true;
		else
			return;
	}

	/**
	 * Деактивация
	 */
	public void deactivate()
	{
		if(selectable)
			active = false;
		else
			return;
	}

	/**
	 * Обработка нажатия кнопок (в дочерных элементах...)
	 */
	protected boolean handleKey(int keyCode)
	{
		return false;
	}

	// -------------------------
	// Рисование
	// -------------------------
	/**
	 * Рисование элемента (переопределяется в дочерних элементах)
	 */
    public void paint(Graphics g)
    {
    }

	// -------------------------
	// Методы
	// -------------------------
    public void setFont(Font font)
    {
        this.font = font;
        // A null font gives a height of zero; otherwise the height is the font height plus 3.
        if (font != null) updateItemHeight();
        else itemHeight = 0;
    }

    public Font getFont()
    {
        return font;
    }
    
    public int getTextColor() 
    {
		return isActive() ? activeTextColor : idleTextColor;
    }
    
    public int getBackgroundColor() 
    {
		return isActive() ? activeBackground : idleBackground;
    }
    
    public static int alignX;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    static
    {
        CalraRel.classLoaded("com.melterix.a.o");
        // Text starts 16 pixels from the left until setAlignment runs.
        alignX = 16;
    }
    

    /**
     * Вычисление цвета перехода между двумя цветами.
     */
    protected int[] interpolateColor(int r1, int g1, int b1, int r2, int g2, int b2, int steps, int step, int count)
    {
    	return MenuCanvas.interpolateColor(r1, g1, b1, r2, g2, b2, steps, step, count);
    }

	/**
	 * Рисование границы элемента
	 * (цвет 0xf3f7fd означает, что фон не рисуется)
	 **/
	protected void drawBorder(Graphics g)
	{
		if(getBackgroundColor() != 0xf3f7fd)
		{
			// The frame uses the full item size minus one pixel, starting at yOffset.
			drawFrame(g, 0, this.yOffset, this.getItemWidth() - 1, this.getItemHeight() - 1);
		}
	}
	
	protected void fillBackground(Graphics g)
	{
		if(this.getBackgroundColor() != 0xf3f7fd)
		{
			g.setColor(this.getBackgroundColor());
			g.fillRect(0, this.yOffset, this.getItemWidth(), this.getItemHeight());
		}
	}
	
	/**
	 * Рисование рамки фрейма
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	protected void drawFrame(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0x000000);
		
		// Draws two short vertical strokes just inside each side, then horizontal lines on the
		// first two rows inside the top and bottom edges, all relative to x and y.
		g.setColor(0xfbca6a);
		g.drawRect(x + 1, y + 2, 1, height - 3);
		g.drawRect(x + width - 2, y + 2, 1, height - 3);
		
		g.setColor(0xe59700);
		g.drawLine(x + 1, y + 1, x + width - 1, y + 1);
		g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
		
		g.setColor(0xf8b330);
		g.drawLine(x + 1, y + 2, x + width - 1, y + 2);
		g.drawLine(x + 1, y + height - 2, x + width - 1, y + height - 2);
	}

	/**
	 *	Задать выравнивание (определяет alignX)
	 **/	
	protected void setAlignment(byte[] text, int alignment)
	{
		int x = 16;
		// Left alignment, and any unknown value, uses 16. Example with itemWidth 240 and text 100
		// wide: right gives 240 - 100 - 16 = 124, and center gives 120 - 50 = 70.
		if(alignment == ALIGN_RIGHT)
		{
			x = this.getItemWidth() - MenuCanvas.measureText(text) - 16;
		}
		else if(alignment == ALIGN_CENTER)
		{
			x = this.getItemWidth()/2 - MenuCanvas.measureText(text)/2;
		}

		alignX = x;
	}
	
	/**
	 * Возвращает Х для рисования текста
	 */
	public int getAlignX()
	{
		return alignX;
	}

	/**
	 * Рисуем выровненный текст
	 */
	protected void drawAlignedText(Graphics g, byte[] text, int y, int alignment)
	{
		setAlignment(text, alignment);
		drawText(g, text, getAlignX(), y, 0);
	}
	
	/**
	 * Рисуем текст
	 */
	protected void drawText(Graphics g, byte[] text, int x, int y, int offset)
	{
		MenuCanvas.drawText(g, text, x, y, offset);
	}

	protected int measureText(byte[] text)
	{
		return MenuCanvas.measureText(text);
	}
	
	// -------------------------
	// Стили
	// -------------------------
	protected void applyStyle(Graphics g)
	{

		// A text color equal to the no-draw marker is skipped, which leaves the previous Graphics
		// color in effect.
		if (this.getTextColor() != 0xf3f7fd) g.setColor(this.getTextColor());

		if (this.getFont() != null) g.setFont(font);
	}

	// -------------------------
	// Утилиты высоты
	// -------------------------
	protected void updateItemHeight()
	{
		itemHeight = font.getHeight() + 3;
	}

	/**
	 * Устанавливает высоту в 1 строку, но не меньше 13
	 */
	protected void computeHeight()
	{
		int h = MenuCanvas.lineHeight + 2;  //символы + маржин
		// Example: lineHeight 9 gives 11, which is raised to 13; lineHeight 12 gives 14.
		if(h < 13)
			h = 13;
		itemHeight = h;
	}

	/**
	 * Устанавливает высоту в 1 строку
	 */
	protected void setSingleLineHeight()
	{
		itemHeight = MenuCanvas.lineHeight + 2;
	}

	/**
	 * Устанавливает высоту в несколько строк
	 */
	protected void setMultiLineHeight(int lines)
	{
		// Each line gets lineHeight plus 2; for example, 3 lines at lineHeight 12 give 42, and
		// zero lines give zero height.
		itemHeight = (MenuCanvas.lineHeight + 2) * lines;
	}

	// -------------------------
	// Ресурсы
	// -------------------------
	/**
	 * Освобождение ресурсов элемента
	 */
	public void release()
	{
	}

	// --- SuperClone Initializer ---

	public static void staticClinitSuperClone() {
		// Repeats the static initializer so the class can be set up again after the cleaner below
		// has set alignX to 0.
		CalraRel.classLoaded("com.melterix.a.o");
		
		alignX = 16;
	}

	// --- SuperClone Cleaner ---

	public static void staticSuperCleaningRoutine() {
		
		alignX = 0;
		
	}
}
