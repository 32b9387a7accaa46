/*
 * Draws a one-line status strip showing page position, an optional speed digit with a
 * remaining-time line, and the clock, then reads it back from the image and draws it inverted.
 * refresh redraws it into the shared back buffer no more often than about every 950 ms, and
 * drawOverlay draws it into any graphics when asked.
 */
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

	public static final void drawBar(Image st, Graphics g, int y) {
		g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
		g.setGrayScale(0xFF);
		g.fillRect(0, y, AppState.screenWidth, barHeight);
		g.setGrayScale(0x0);
		int oX = 0;
		int oT = 0;
		if (AppState.largeFont) {
			oX = 5;
			oT = 4;
		} else {
			oX = 4;
			oT = 3;
		}
		if (AppState.scrollSpeed > 0) {
			// Example with oX at 4: the line starts at 42. With half the delay left it ends 14
			// pixels further on, and it is never longer than 29.
			int sX = 10 * oX + 2;
			// remaining time drawn as a line of at most 29 pixels
			int eX = (int) (sX + 29L * (AppState.timerEnd - System.currentTimeMillis())
					/ (AppState.delays[AppState.scrollSpeed - 1] * Settings.timeUnit));
			if (eX > sX + 29) {
				eX = sX + 29;
			}
			if (AppState.timerBarMode == 0)
			{
				g.drawLine(eX, y + oT, sX, y + oT);
			}
			String sC = Integer.toString(AppState.scrollSpeed);
			AppState.standardFont.drawText(g, oX * 9 + 2, y + 1, sC);
		}
		// Pages are 128-byte units of the document, so position 300 in a 1000-byte document shows
		// 3/8.
		AppState.standardFont.drawText(g, 1, y + 1, "" + (AppState.position / 128 + 1) + "/" + (AppState.document.capacity / 128 + 1));
		String dT = FileBrowser.currentTimeString();
		AppState.standardFont.drawText(g, AppState.screenWidth - 6 * oX - 4, y + 1, dT);
		// Pushes the next refresh at least 950 ms away.
		lastUpdate = System.currentTimeMillis() + 950;
		// The bar is drawn black on white, and unless skipInvert is set it is then redrawn
		// inverted.
		if (!AppState.skipInvert) {
			GameUtil.copyInvertedRegion(0, y, AppState.screenWidth, barHeight, st, g);
		}
	}

	public static final void refresh() {
		// Mode 0 hides the bar, mode 1 puts it at the top and any other mode at the bottom; the
		// shared buffer is drawn only while holding FileBrowser.lock.
		if (lastUpdate < System.currentTimeMillis() && AppState.statusBarMode != 0) {
			if (AppState.statusBarMode == 1) {
				synchronized (FileBrowser.lock) {
					drawBar(AppState.backBuffer, AppState.graphics, 0);
				}
			} else {
				synchronized (FileBrowser.lock) {
					drawBar(AppState.backBuffer, AppState.graphics, AppState.screenHeight - barHeight);
				}
			}
			FileBrowser.repaintScreen();
		}
	}

	/**
	 * Uses the same placement as refresh, but takes no lock and does not repaint.
	 */
	public static final  void drawOverlay(Graphics g, Image img) {
		if (AppState.statusBarMode == 0) return;
		g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
		if (AppState.statusBarMode == 1) {
			drawBar(img, g, 0);
		} else {
			drawBar(img, g, AppState.screenHeight - barHeight);
		}
	}

	/**
	 * Chooses a suffix string by statusBarMode: 1, 2, or any other value.
	 */
	public static final String getStatusText() {
		String st = null;
		if (AppState.statusBarMode == 1) {
			st = FileBrowser.strings[45] + FileBrowser.strings[92];
		} else if (AppState.statusBarMode == 2) {
			st = FileBrowser.strings[45] + FileBrowser.strings[93];
		} else {
			st = FileBrowser.strings[45] + FileBrowser.strings[10];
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
