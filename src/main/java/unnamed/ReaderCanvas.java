/*
 * Draws the document image and routes input for the reader. paint draws the engine's back buffer
 * after rotating it. Key presses go through CalraRel to __keyPressed, which tries the menu's key
 * bindings in engine state 3 and otherwise hands the key to Viewer. The canvas also listens to the
 * file list and the input forms, telling them apart by which Displayable sent the command.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * The reading screen: shows the engine's back buffer turned by the rotation, hands keys to the
 * engine, and listens to its own menu, the file list and InputDialog's forms.
 */
public class ReaderCanvas extends Canvas implements CommandListener, PublicKeys {
    // menu: files, open path, go to page, search, download, online search, info, font, colours,
    // rotation, delete all data, exit (labels strings[12..23]; keys KEY_MENU<i> in res/config.txt)
    private Command[] menu = new Command[12];

    static {
        CalraRel.classLoaded("ReaderCanvas");
    }

    ReaderCanvas() {
        for (int i = 0; i < menu.length; i++) {
            // Entry i gets label strings[12 + i] and priority i + 1. Only the last entry, index
            // 11, is an Exit command.
            menu[i] = new Command(FileBrowser.strings[12 + i], i == 11 ? Command.EXIT : Command.SCREEN, i + 1);
            addCommand(menu[i]);
        }
        setCommandListener(this);
    }

    protected void paint(Graphics g) {
        // Drawing happens under FileBrowser.lock and is skipped while no back buffer exists yet.
        synchronized (FileBrowser.lock) {
            if (AppState.backBuffer != null)
                g.drawImage(FileBrowser.rotateImage(AppState.rotation, AppState.backBuffer, null), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int key) {
        CalraRel.globalKeyPressed(this, key);
    }

    public void __keyPressed(int key) {
        MIDlet1.instance.userActive = true;
        FileBrowser.setBacklight(true);
        // Menu key bindings are checked only in engine state 3. In any other state, or when no
        // binding matches, the key goes to the engine.
        if (Viewer.state == 3)
            for (int i = 0; i < menu.length; i++)
                if (GameUtil.isKeyBound("" + i, key, getGameAction(key), true)) {
                    menu(i);
                    return;
                }
        Viewer.keyPressed(key, getGameAction(key));
    }

    public void __keyRepeated(int key) {
    }

    public void __keyReleased(int key) {
    }

    public void commandAction(Command c, Displayable d) {
        if (CalraRel.previewCommandAction(this, c, d))
            return;
        MIDlet1.instance.userActive = true;
        // The sender decides the meaning: this canvas means a menu command, a List means the file
        // list, and anything else is an InputDialog form.
        if (d == this) {
            for (int i = 0; i < menu.length; i++)
                if (c == menu[i])
                    menu(i);
        } else if (d instanceof List) {
            if (c == List.SELECT_COMMAND)
                Navigation.select(((List) d).getSelectedIndex());
            else
                Navigation.showPrevious();
        } else if (c.getCommandType() == Command.OK) {
            // On a form, OK and Back finish the dialog. The label of any other command is passed
            // to InputDialog.setFieldsFromUrl.
            InputDialog.onInputDone(true);
        } else if (c.getCommandType() == Command.BACK) {
            InputDialog.onInputDone(false);
        } else {
            InputDialog.setFieldsFromUrl(c.getLabel());
        }
    }

    /** Runs menu entry i. */
    void menu(int i) {
        String[] s = FileBrowser.strings;
        switch (i) {
            case 0:
                Navigation.showBrowser();
                break;
            case 1:
                InputDialog.openInputForm(s[25], TextField.ANY, FileBrowser.currentPath, (byte) 1);
                break;
            case 2:
                // The page shown is position / 128 + 1. For example, position 300 gives 2 + 1 =
                // page 3.
                InputDialog.openInputForm(s[24], TextField.NUMERIC, "" + (AppState.position / 128 + 1), (byte) 0);
                break;
            case 3:
                InputDialog.openInputForm(s[27], TextField.ANY, Viewer.searchText, (byte) 4);
                break;
            case 4:
                InputDialog.openInputForm(s[26], TextField.URL, "", (byte) 2);
                break;
            case 5:
                InputDialog.openInputForm(s[28], TextField.ANY, "", (byte) 5);
                break;
            case 6:
                Viewer.state = 18;
                Viewer.worker.signal();
                break;
            case 7:
            case 8:
            case 9:
                // The font steps to the next one in FontTable and wraps to the first after the
                // last. The orientation cycles 0 to 3, and the & 3 mask keeps it in that range.
                if (i == 7)
                    AppState.fontId = FontTable.fontIds[(FontTable.indexOf(AppState.fontId) + 1) % FontTable.fontCount];
                else if (i == 8)
                    AppState.inverted = !AppState.inverted;
                else
                    AppState.orientation = (AppState.orientation + 1) & 3;
                // After any of the three changes, the settings are applied and the engine is set
                // to state 16 and signalled.
                Viewer.applySettings();
                Viewer.state = 16;
                Viewer.worker.signal();
                break;
            case 10:
                InputDialog.openInputForm(s[22], TextField.ANY, s[29], (byte) 6);
                break;
            case 11:
                MIDlet1.instance.destroyApp(true);
                break;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ReaderCanvas");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
