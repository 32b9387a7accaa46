/*
 * Shows a one-entry list holding Session.status and opens the main menu from its single command.
 * The constructor stores itself in a static field that update and show then use, so a MainList
 * must be built before either is called.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import calrarel.CalraRel;

import jimm.Jimm;

/**
 * The main list: its entry is the connection state; "Меню" opens the main menu.
 */
public class MainList extends List implements CommandListener {
    private static MainList instance;
    private Command cmMenu = new Command("Меню", Command.SCREEN, 1);

    static {
        CalraRel.classLoaded("MainList");
    }

    public MainList() {
        super("Контакты", List.IMPLICIT);
        append(Session.status, null);
        addCommand(cmMenu);
        setCommandListener(this);
        instance = this;
    }

    public static void update() {
        // Entry 0 was appended by the constructor and is replaced in place, so the list never
        // grows past one entry.
        instance.set(0, Session.status, null);
    }

    public static void show() {
        Jimm.display.setCurrent(instance);
    }

    public void commandAction(Command c, Displayable d) {
        if (CalraRel.previewCommandAction(this, c, d)) {
            return;
        }
        if (c == cmMenu) {
            MainMenu.show();
        }
    }

    public static void staticClinitSuperClone() {
        // Repeats the static initializer's class-loaded call.
        CalraRel.classLoaded("MainList");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
