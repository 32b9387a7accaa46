package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class StatusBar {

	public static int barHeight;
	public static long lastUpdate;

	static {
		CalraRel.classLoaded("DI");
		lastUpdate = System.currentTimeMillis();
	}

	/**
	 * Paints the bar white and draws the timer, page counter and clock in black, then inverts the
	 * region into g unless skipInvert is set, giving a dark bar with light text.
	 */
	public static final void drawBar(Image st, Graphics g, int y) {
		g.setClip(0, 0, GameScreen.width, GameScreen.height);
		g.setGrayScale(0xFF);
		g.fillRect(0, y, GameScreen.width, barHeight);
		g.setGrayScale(0x0);
		int oX = 0;
		int oT = 0;
		if (GameScreen.largeFont) {
			oX = 5;
			oT = 4;
		} else {
			oX = 4;
			oT = 3;
		}
		if (GameScreen.timerLevel > 0) {
			int sX = 10 * oX + 2;
			// remaining time drawn as a line of at most 29 pixels
			int eX = (int) (sX + 29L * (GameScreen.timerEnd - System.currentTimeMillis())
					/ (GameScreen.timerDurations[GameScreen.timerLevel - 1] * Settings.timeUnit));
			// Clamps the line to 29 pixels when more than one full timer duration remains.
			if (eX > sX + 29) {
				eX = sX + 29;
			}
			if (GameScreen.timerBarMode == 0)
			{
				g.drawLine(eX, y + oT, sX, y + oT);
			}
			String sC = Integer.toString(GameScreen.timerLevel);
			BitmapFont.standard.drawString(g, oX * 9 + 2, y + 1, sC);
		}
		// Page counter is position/128+1 of size/128+1; for example position 300 and size 1000
		// show "3/8".
		BitmapFont.standard.drawString(g, 1, y + 1, "" + (GameScreen.position / 128 + 1) + "/" + (GameScreen.content.size / 128 + 1));
		String dT = Engine.currentTimeString();
		BitmapFont.standard.drawString(g, GameScreen.width - 6 * oX - 4, y + 1, dT);
		// Holds off refresh() for the next 950 ms, so the bar redraws about once a second.
		lastUpdate = System.currentTimeMillis() + 950;
		if (!GameScreen.skipInvert) {
			GameUtil.copyInvertedRegion(0, y, GameScreen.width, barHeight, st, g);
		}
	}

	public static final void refresh() {
		// Mode 0 hides the bar, mode 1 puts it at the top and any other mode at the bottom; the
		// shared buffer is drawn only while holding Engine.lock.
		if (lastUpdate < System.currentTimeMillis() && GameScreen.statusBarMode != 0) {
			if (GameScreen.statusBarMode == 1) {
				synchronized (Engine.lock) {
					drawBar(GameScreen.buffer, GameScreen.bufferGraphics, 0);
				}
			} else {
				synchronized (Engine.lock) {
					drawBar(GameScreen.buffer, GameScreen.bufferGraphics, GameScreen.height - barHeight);
				}
			}
			Engine.repaintScreen();
		}
	}

	public static final  void drawOverlay(Graphics g, Image img) {
		if (GameScreen.statusBarMode == 0) return;
		g.setClip(0, 0, GameScreen.width, GameScreen.height);
		if (GameScreen.statusBarMode == 1) {
			drawBar(img, g, 0);
		} else {
			drawBar(img, g, GameScreen.height - barHeight);
		}
	}

	public static final String getStatusText() {
		String st = null;
		if (GameScreen.statusBarMode == 1) {
			st = Engine.strings[45] + Engine.strings[92];
		} else if (GameScreen.statusBarMode == 2) {
			st = Engine.strings[45] + Engine.strings[93];
		} else {
			st = Engine.strings[45] + Engine.strings[10];
		}
		return st;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("DI");
		lastUpdate = java.lang.System.currentTimeMillis();
	}

	public static void staticSuperCleaningRoutine() {
		barHeight = 0;
		lastUpdate = 0L;
	}
}
