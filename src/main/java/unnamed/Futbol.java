/*
 * Starts the game by showing a FootballCanvas on the display, and ends it by dropping the canvas
 * and reporting that the app is destroyed.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class Futbol extends FakeMIDlet {
	
	private FakeDisplay display; 
	private FootballCanvas mainCanvas;

	static {
		CalraRel.classLoaded("Futbol");
	}

	public void startApp() {
		display = FakeDisplay.getDisplay(this);
		mainCanvas = new FootballCanvas(this);
		display.setCurrent(mainCanvas);
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
		mainCanvas = null;
		notifyDestroyed();
	}
	
	/**
	 * The error alert stays until the user dismisses it, and then the display goes back to the
	 * main canvas.
	 */
	public void showAlert(String msg) {
		Alert alert = new Alert("Error", msg, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, mainCanvas);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("Futbol");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
