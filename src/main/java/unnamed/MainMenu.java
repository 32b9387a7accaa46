/*
 * Offers connect and exit in an implicit list whose choices arrive as List.SELECT_COMMAND. The
 * constructor publishes itself through a static field that show reads, so a MainMenu must exist
 * before show is called.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDletStateChangeException;

import calrarel.CalraRel;

import jimm.Jimm;

/**
 * The main menu: connect and exit.
 */
public class MainMenu extends List implements CommandListener {
    private static MainMenu instance;

    static {
        CalraRel.classLoaded("MainMenu");
    }

    public MainMenu() {
        super("Меню", List.IMPLICIT, new String[] {"Подключиться", "Выход"}, null);
        setCommandListener(this);
        instance = this;
    }

    public static void show() {
        Jimm.display.setCurrent(instance);
    }

    public void commandAction(Command c, Displayable d) {
        if (CalraRel.previewCommandAction(this, c, d)) {
            return;
        }
        // The order of the array passed to the constructor fixes the indexes: 0 connects and 1
        // exits. Any other command, or no selection, does nothing.
        if (c == List.SELECT_COMMAND && getSelectedIndex() == 0) {
            Session.connect();
        } else if (c == List.SELECT_COMMAND && getSelectedIndex() == 1) {
            // If destroyApp refuses the state change, the exception is swallowed and the
            // application keeps running.
            try {
                MidletContext.midlet.destroyApp(true);
            } catch (MIDletStateChangeException e) {
            }
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("MainMenu");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
