/*
 * Shows one LCDUI form at a time for text entry and sends the result on according to the mode byte
 * stored when the form was opened. openInputForm records the mode, sets Viewer.state to 21, builds
 * the form and fills the static fields. It also registers MIDlet1.canvas as the form's command
 * listener. onInputDone reads those fields, returns the display to the canvas, clears the fields
 * and then switches on the mode: page jump, open path, URL entry, download target, search, online
 * search, reset settings or confirmation. Mode 2 opens a mode 3 form, whose OK starts the
 * download. Because all state is static, only one dialog can be active.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

public class InputDialog {
    /**
     * Created only in modes other than 6 and 7; onInputDone sets it to null.
     */
    public static TextField inputField;
    /**
     * Created only in mode 2, and read again by mode 2 in onInputDone.
     */
    public static TextField valueField;
    /**
     * Non-null only in mode 3.
     */
    public static ChoiceGroup choiceField;
    public static byte mode = 0;

    static {
        CalraRel.classLoaded("ia");
    }

    /**
     * Splits "address!number" at the last '!'. For example, "h/b.txt!200" sets the input to
     * "h/b.txt" and the value to "200". "abc" has no '!' (index -1) and a leading '!' gives 0;
     * both set the whole text and "0".
     */
    public static void setFieldsFromUrl(String str) {
        try {
            int j = 0;
            j = str.lastIndexOf('!');
            if (j < 1 || j > str.length() - 1) {
                inputField.setString(str);
                valueField.setString("0");
                return;
            }

            inputField.setString(str.substring(0, j));
            valueField.setString(str.substring(j + 1, str.length()));
        } catch (Exception z) {
            inputField.setString("[invalid URL]");
            valueField.setString("0");
        }
    }

    public static void openInputForm(String title, int constraints, String s, byte newMode) {
        mode = newMode;
        Viewer.state = 21;

        GameUtil.collectGarbage();

        // The title and all other labels are passed through MIDlet1.codec.decode over their bytes
        // before display.
        Form f = new Form(MIDlet1.codec.decode(0, false, (byte) 0, GameUtil.toBytes(title), 0, title.length(), false));
        f.addCommand(new Command(FileBrowser.strings[65], Command.BACK, 2));
        f.addCommand(new Command(FileBrowser.strings[64], Command.OK, 1));

        // Modes 6 and 7 are message-only, so no inputField is created and onInputDone receives s
        // as null.
        if (mode == 6 || mode == 7)
            f.append(new StringItem("", MIDlet1.codec.decode(0, false, (byte) 0, GameUtil.toBytes(s), 0, s.length(), false)));
        else {
            // Limits the input to 160 characters.
            inputField = new TextField("", "", 160, constraints);
            f.append(inputField);
        }

        if (mode == 2) {
            valueField = new TextField(MIDlet1.codec.decode(0, false, (byte) 0, GameUtil.toBytes(FileBrowser.strings[101]), 0, FileBrowser.strings[101].length(), false), "0", 100, TextField.NUMERIC);
            f.append(valueField);

            String[] u = new String[10];
            // Fills at most the 10 slots of u and returns how many it used. Each URL becomes a
            // SCREEN command, and the first one prefills both fields.
            int i = FileBrowser.findUrls(u);

            for (int j = 0; j < i; j ++)
                try {
                    f.addCommand(new Command(u[j], Command.SCREEN, 3));
                } catch (Exception z) {
                    f.addCommand(new Command("[invalid URL]", Command.SCREEN, 3));
                }

            if (i > 0)
                setFieldsFromUrl(u[0]);
        } else if (mode != 6 && mode != 7)
            try {
                // setString throws if s breaks the constraints or the 160-character limit; the
                // field is then left empty.
                inputField.setString(s);
            } catch (Exception z) {
                inputField.setString("");
            }

        choiceField = null;

        if (mode == 3) {
            choiceField = new ChoiceGroup("", Choice.MULTIPLE);
            choiceField.append(MIDlet1.codec.decode(0, false, (byte) 0, GameUtil.toBytes(FileBrowser.strings[117]), 0, FileBrowser.strings[117].length(), false), null);
            // The single checkbox is preselected when the name counts as non-text; onInputDone
            // reads it as isBinaryFile.
            if (FileBrowser.isNonTextFile(s))
                choiceField.setSelectedIndex(0, true);

            f.append(choiceField);
        }

        f.setCommandListener(MIDlet1.canvas);
        FakeDisplay.getDisplay(MIDlet1.instance).setCurrent(f);
    }

    // Methods

    public static void onInputDone(boolean isOk) {
        int i;
        String s = null;
        boolean isBinaryFile = false, isSilentMode = false;

        if (inputField != null) {
            s = inputField.getString();
            s = s.trim();
        }

        // The display is switched back and the fields are cleared before the switch, so a branch
        // that opens a new form (mode 2) starts with fresh fields.
        FakeDisplay.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.canvas);
        inputField = null;
        // Choices are read only on OK. This form adds only one choice, so isSilentMode stays false
        // here.
        if (isOk && choiceField != null) {
            isBinaryFile = choiceField.isSelected(0);
            if (choiceField.size() > 1)
                isSilentMode = choiceField.isSelected(1);
        }

        choiceField = null;
        Viewer.lastInputTime = System.currentTimeMillis();

        // find which subroutine to call
        switch (mode) {
            case 0:
                // number input: jump to the given page

                if (isOk) {
                    try {
                        // Page numbers start at 1 and each step is 128. For example, "3" gives
                        // 256, and "0" or a negative value is clamped to 0. Text that is not a
                        // number throws and falls through to showPrevious.
                        AppState.position = (Integer.valueOf(s).intValue() - 1) * 128;
                        if (AppState.position < 0)
                            AppState.position = 0;

                        Viewer.state = 16;
                        Viewer.worker.signal();
                        // Leaving inside the try skips showPrevious on success.
                        break;
                    } catch (Exception z) {
                        // invalid number: handled below
                    }
                }

                Navigation.showPrevious();
                break;
            case 1:
                // path input: open the given file or directory

                if (!isOk || s.equals("")) {
                    Viewer.state = 3;
                    MIDlet1.canvas.repaint();
                } else {
                    Viewer.closeDocument();

                    i = s.indexOf('.');
                    // A name with no dot that does not exist is tried with each known extension in
                    // order. The first that exists replaces s; if none exists, s is unchanged.
                    if (i < 0 && !FileAccess.exists("JSR75:" + s)) {
                        for (i = 0; i < FileBrowser.fileExtensions.length; i ++) {
                            String s2 = s + FileBrowser.fileExtensions[i];
                            if (FileAccess.exists("JSR75:" + s2)) {
                                s = s2;
                                break;
                            }
                        }
                    }

                    if (FileSystemUtil.isDirectory(s)) {
                        Navigation.selectedName = "";
                        FileBrowser.currentPath = s;
                        Navigation.showBrowser();
                    } else {
                        FileBrowser.initialized = true;

                        Navigation.prepareOpen();
                        Viewer.openDocument("JSR75:" + s);
                    }
                }

                break;
            case 2:
                // URL input: store the address and ask for the target file name

                if (!isOk || s.equals("")) {
                    Viewer.state = 3;
                    MIDlet1.canvas.repaint();
                } else {
                    Viewer.closeDocument();
                    // Joins the address and the numeric field with '!', the same form that
                    // setFieldsFromUrl splits.
                    Viewer.url = s + '!' + valueField.getString();

                    i = s.lastIndexOf('/');
                    if (i < 0)
                        i = -1;

                    // Keeps the text after the last '/', so "h/dir/book.html" gives "book.html",
                    // which becomes "book.txt" unless it counts as non-text.
                    s = s.substring(i + 1, s.length());
                    if (!FileBrowser.isNonTextFile(s)) {
                        i = s.indexOf('.');
                        // Only an extension after a non-leading dot is replaced; a name that
                        // starts with '.' is kept as it is.
                        if (i > 0)
                            s = s.substring(0, i) + ".txt";
                    }

                    // Chains to mode 3 so the user can confirm or edit the target file name.
                    InputDialog.openInputForm(FileBrowser.strings[61], TextField.URL, s, (byte) 3);
                }

                break;
            case 3:
                // target file name input: start the download

                if (!isOk || s.equals("")) {
                    Viewer.state = 3;
                    MIDlet1.canvas.repaint();
                } else {
                    Viewer.binaryFile = isBinaryFile;
                    Viewer.silentMode = isSilentMode;

                    // ".txt" is added only when exists returns false and the name has no dot.
                    if (!RecordStoreFile.exists(s) && s.indexOf('.') < 0)
                        s += ".txt";

                    Viewer.targetFile = s;

                    FileBrowser.initialized = true;

                    // Modes 3 and 5 set the state and reset progress under the same
                    // FileBrowser.lock before signalling the worker.
                    synchronized (FileBrowser.lock) {
                        Viewer.state = 7;
                        DownloadStatus.progress = 0;
                        Viewer.worker.signal();
                    }
                }

                break;
            case 4:
                // search text input

                s = s.trim();

                if (!isOk || s.equals("")) {
                    Navigation.showPrevious();
                } else {
                    // New search text restarts the count at 0. Repeating the same text increments
                    // it only if it is already above 0.
                    if (!Viewer.searchText.equals(s))
                        Viewer.searchCount = 0;
                    else if (Viewer.searchCount > 0)
                        Viewer.searchCount ++;

                    Viewer.searchText = s;
                    Navigation.prepareSearch();
                    Viewer.state = 17;
                    Viewer.worker.signal();
                }

                break;
            case 5:
                // online search

                if (!isOk || s.equals("")) {
                    Viewer.state = 3;
                    Viewer.worker.signal();
                } else {
                    Viewer.closeDocument();

                    // Builds a fixed search address with the charset from strings[107] and the
                    // URL-encoded text, ending in "!0" to match the address!number form.
                    Viewer.url = "http://www.search.example/cgi-bin/hax/search.cgi/rawsearch?charset=" + FileBrowser.strings[107] + "&string=" + TextCodec.urlEncode(s) + "!0";

                    Viewer.targetFile = "search.txt";

                    Viewer.binaryFile = false;

                    FileBrowser.initialized = true;

                    synchronized (FileBrowser.lock) {
                        Viewer.state = 7;
                        DownloadStatus.progress = 0;
                        Viewer.worker.signal();
                    }

                    FileBrowser.repaintScreen();
                }

                break;

            case 6:
                // dialog asking whether to delete all of the user settings

                if (isOk) {
                    // The open document and its index are closed before all storage is deleted.
                    // The document name then points to the help file, options are saved again and
                    // the browser list is reloaded.
                    Viewer.positions.clear();

                    if (AppState.document != null) {
                        AppState.document.close();
                        Viewer.index.close();
                    }

                    AppState.document = null;
                    Viewer.index = null;

                    RecordStoreFile.deleteAllStorage();
                    AppState.documentName = FileBrowser.helpFilePath();

                    FileBrowser.saveOptions(false);

                    FileBrowser.loadEntries();
                    Navigation.showBrowser();
                } else {
                    Viewer.state = 3;
                    MIDlet1.canvas.repaint();
                }

                break;

            case 7:
                // confirmation dialog

                if (isOk) {
                    // OK moves to state 15 and repaints; cancel moves to state 16. Both signal the
                    // worker.
                    Viewer.state = 15;
                    Viewer.worker.signal();
                    FileBrowser.repaintScreen();
                } else {
                    Viewer.state = 16;
                    Viewer.worker.signal();
                }

                break;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ia");
    }

    public static void staticSuperCleaningRoutine() {
        // Clears all dialog state and sets the mode back to 0.
        inputField = null;
        valueField = null;
        choiceField = null;
        mode = 0;
    }
}
