/*
 * Lets the user walk from the file-system roots into folders and pick a file, always reusing one
 * shared list. list refills the entries for a folder, or shows the roots for null, and records the
 * folder in dir. commandAction either descends into a folder, returns to the roots, or reports to
 * the listener with a new Command whose priority and type tell the caller what happened.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import calrarel.CalraRel;
import calrarel.FakeDisplay;

/**
 * Chooses a file: the roots first, then the files of the chosen root. The choice is handed back
 * as a Command of priority okPriority with selectedPath set; leaving the roots as one of
 * backPriority.
 */
class Picker extends List implements CommandListener {

    static Picker instance;
    String selectedPath;
    String dir;
    CommandListener listener;
    int backPriority;
    int okPriority;

    static {
        CalraRel.classLoaded("Picker");
    }

    static Picker getInstance() {
        if (instance == null) {
            instance = new Picker();
        }
        return instance;
    }

    Picker() {
        super("", List.IMPLICIT);
        addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 1));
    }

    void show(CommandListener listener, int backPriority, int okPriority, boolean folders, FakeDisplay display, Object start) {
        this.listener = listener;
        this.backPriority = backPriority;
        this.okPriority = okPriority;
        // Cleared so the listener never sees a path left over from an earlier pick.
        selectedPath = null;
        list(null);
        display.setCurrent(this);
        setCommandListener(this);
    }

    /** Lists the entries of path, or the roots for null. */
    void list(String path) {
        dir = path;
        deleteAll();
        setTitle(path == null ? MailMan.getText("ot12") : path);
        String[] names = path == null ? FileSystem.listRoots() : FileSystem.listDirectory(path);
        for (int i = 0; names != null && i < names.length; i++) {
            append(names[i], null);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (CalraRel.previewCommandAction(this, c, d)) {
            return;
        }
        if (c == List.SELECT_COMMAND) {
            int i = getSelectedIndex();
            if (i < 0) {
                return;
            }
            String name = getString(i);
            // At the roots every entry is treated as a folder, so selecting one always lists it.
            if (dir == null || name.endsWith("/") || name.endsWith("\\")) {
                list(dir == null ? name : dir + name);
            } else {
                // The path is built by plain appending, so dir is expected to end with a
                // separator.
                selectedPath = dir + name;
                // The listener tells this choice apart from Back by the Command's type and
                // priority, then reads selectedPath from the picker.
                listener.commandAction(new Command("", Command.SCREEN, okPriority), this);
            }
        } else if (dir != null) {
            // Back from any folder goes straight to the roots, not to the parent folder.
            list(null);
        } else {
            listener.commandAction(new Command("", Command.BACK, backPriority), this);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Picker");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
