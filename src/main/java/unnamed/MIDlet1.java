package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;

import calrarel.CalraRel;
import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;

/** The reader. */
public class MIDlet1 extends FakeMIDlet {
    public static MIDlet1 instance;
    public static ReaderCanvas canvas;
    public static TextCodec codec;
    // a key or command came since the engine last looked
    public boolean userActive;

    static {
        CalraRel.classLoaded("MIDlet1");
    }

    public void startApp() {
        instance = this;
        try {
            codec = new TextCodec();
            new FileBrowser();
            // After a crash the last document is not opened again.
            boolean crashed = RecordStoreFile.checkCrashMarker();
            FontTable.initialize(new SystemFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, (byte) 0, false, (byte) 0, false, 0, 1));
            FileBrowser.loadOptions();
            if (crashed)
                AppState.documentName = FileBrowser.helpFilePath();
            canvas = new ReaderCanvas();
            Viewer.applySettings();
            FakeDisplay.getDisplay(this).setCurrent(canvas);
            Viewer.start();
            Viewer.openDocument(AppState.documentName);
        } catch (Exception e) {
            e.printStackTrace();
            FakeDisplay.getDisplay(this).setCurrent(new Alert("", e.getMessage(), null, AlertType.ERROR));
        }
    }

    public void pauseApp() {
    }

    /** Keeps the reading position and the options, and ends without the crash marker. */
    public void destroyApp(boolean unconditional) {
        if (Viewer.worker != null)
            Viewer.stop();
        Viewer.closeDocument();
        FileBrowser.saveOptions(false);
        RecordStoreFile.deleteCrashMarker();
        notifyDestroyed();
    }

    /** No key for the hint's time and ten seconds: the options are kept in case the phone is left. */
    public static void onInactivityTimeout() {
        if (AppState.autoSave)
            FileBrowser.saveOptions(false);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("MIDlet1");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
        canvas = null;
        codec = null;
    }
}
