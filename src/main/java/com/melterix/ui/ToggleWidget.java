package com.melterix.ui;

import calrarel.CalraRel;

/**
 * KEY_FIRE switches the idle background between the constructor color and green, and consumes the
 * key. Only the idle color changes, so the switch shows only while the widget is inactive.
 */
public class ToggleWidget extends TextItem 
{
	private int originalColor;

	static
	{
		CalraRel.classLoaded("com.melterix.a.p");
	}

	// =========================
	// Конструктор
	// =========================
	public ToggleWidget(byte[] text, int color, boolean selectable) 
	{
		super(text);
		this.idleBackground = color;
		this.originalColor = color;
		this.selectable = selectable;

	}

	// =========================
	// Обработка клавиш
	// =========================
	protected boolean handleKey(int keyCode) 
	{
		if (keyCode == KEY_FIRE) 
		{
			// Переключение фона
			if (this.idleBackground == this.originalColor) 
			{
				this.idleBackground = 0x00ff00;
			}
			else 
			{
				this.idleBackground = this.originalColor;
			}
			return true;
		}
		return false;
	}

	// -------------------------
	// --- SuperClone Initializer ---
	// -------------------------
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("com.melterix.a.p");

	}

	// -------------------------
	// --- SuperClone Cleaner ---
	// -------------------------
	public static void staticSuperCleaningRoutine() {

	}
}
