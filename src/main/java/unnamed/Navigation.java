package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import calrarel.CalraRel;
import calrarel.FakeDisplay;

/** The file list and the way back from it and from the forms to the reading screen. */
public class Navigation {
    // the entry to highlight when the list shows again
    public static String selectedName;

    static {
        CalraRel.classLoaded("Navigation");
        selectedName = "";
    }

    public static void showBrowser() {
        Viewer.state = 21;
        FileBrowser.loadEntries();
        List list = new List(FileBrowser.currentPath.length() == 0 ? FileBrowser.strings[12] : FileBrowser.currentPath, List.IMPLICIT);
        for (int i = 0; i < FileBrowser.entryCount; i++) {
            list.append(FileBrowser.fileNames[i], null);
            if (FileBrowser.fileNames[i].equals(selectedName))
                list.setSelectedIndex(i, true);
        }
        list.addCommand(new Command(FileBrowser.strings[65], Command.BACK, 1));
        list.setCommandListener(MIDlet1.canvas);
        FakeDisplay.getDisplay(MIDlet1.instance).setCurrent(list);
    }

    /** Entry i of the list: a folder opens in the list, a file in the reader. */
    public static void select(int i) {
        String name = FileBrowser.fileNames[i];
        String path = FileBrowser.currentPath;
        if (name.equals("\\..") || name.equals("../")) {
            int cut = path.lastIndexOf('/', path.length() - 2);
            selectedName = path.substring(cut + 1);
            FileBrowser.currentPath = path.substring(0, cut + 1);
            showBrowser();
        } else if (name.endsWith("/")) {
            selectedName = "";
            FileBrowser.currentPath = path + name;
            showBrowser();
        } else {
            selectedName = name;
            prepareOpen();
            Viewer.closeDocument();
            Viewer.openDocument(FileSystemUtil.isDirectory(path) ? "JSR75:" + path + name : name);
        }
    }

    /** Back to the reading screen as it was. */
    public static void showPrevious() {
        FakeDisplay.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.canvas);
        if (AppState.document == null) {
            Viewer.openDocument(AppState.documentName);
            return;
        }
        Viewer.state = 16;
        Viewer.worker.signal();
    }

    /** Shows the reading screen, the engine idle until the document is open. */
    public static void prepareOpen() {
        Viewer.state = 21;
        FakeDisplay.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.canvas);
    }

    /** Shows the reading screen, the engine idle until the search starts. */
    public static void prepareSearch() {
        Viewer.state = 21;
        FakeDisplay.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.canvas);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Navigation");
        selectedName = "";
    }

    public static void staticSuperCleaningRoutine() {
        selectedName = null;
    }
}
