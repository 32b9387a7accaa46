/*
 * Starts the messenger application inside the CalraRel host. On first start it shows a splash
 * screen and builds the session, menus, connection, contact list and helpers in a fixed order
 * while advancing the splash progress. It then either connects at once or opens the main menu,
 * depending on an option. Statics hold the running instance and its FakeDisplay, which setBusy and
 * destroyApp use; a later startApp only clears the busy state and shows the main list. The cleaner
 * resets every static so the class can start afresh.
 */
package jimm;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.midlet.MIDletStateChangeException;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

import unnamed.Texts;
import unnamed.Connection;
import unnamed.Extras;
import unnamed.MainMenu;
import unnamed.Options;
import unnamed.Resources;
import unnamed.Emoticons;
import unnamed.SplashCanvas;
import unnamed.KeyMap;
import unnamed.Notifier;
import unnamed.MidletContext;
import unnamed.MainList;
import unnamed.ImageStore;
import unnamed.Session;

public class Jimm extends FakeMIDlet {
    public static String version;
    public static Jimm instance;
    public static FakeDisplay display;
    public Session session;
    public Options config;
    public Timer timer;
    public SplashCanvas loadingCanvas;
    private static boolean busy;
    private static boolean ericsson;

    public final void startApp() throws MIDletStateChangeException {
        String pf;
        MidletContext.setMidlet(this);
        // A later start reuses the objects built on the first start.
        if (instance != null) {
            Jimm.setBusy(false);
            MainList.show();
            return;
        }
        instance = this;
        if ((pf = System.getProperty("microedition.platform")) != null) {
            // The flag is set only when the platform property exists, and it is matched without
            // regard to case.
            ericsson = pf.toLowerCase().indexOf("ericsson") != -1;
        }
        if ((version = this.getAppProperty("Jimm-Version")) == null) {
            version = "0.5.1cl";
        }
        this.config = new Options();
        this.loadingCanvas = new SplashCanvas();
        SplashCanvas.setMessage(Resources.getString("21"));
        // Below 256000 bytes of total memory, a warning alert with no timeout is shown in front of
        // the splash, and startup pauses for 3 seconds.
        if (Runtime.getRuntime().totalMemory() < 256000) {
            Alert alert = new Alert(Resources.getString("S2"), Texts.get(170, 0), null, AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);
            FakeDisplay.getDisplay(this).setCurrent(alert, this.loadingCanvas);
            try {
                Thread.sleep(3000);
            }
            catch (InterruptedException e) {}
        } else {
            FakeDisplay.getDisplay(this).setCurrent(this.loadingCanvas);
        }
        // busy is still false here, so this call neither uses display, which is not yet assigned
        // on first start, nor shows the main list.
        Jimm.setBusy(false);
        Jimm.display = FakeDisplay.getDisplay(this);
        SplashCanvas.setProgress(10);
        this.session = new Session();
        SplashCanvas.setProgress(20);
        new ImageStore();
        SplashCanvas.setProgress(30);
        new MainMenu();
        SplashCanvas.setProgress(45);
        new Connection();
        SplashCanvas.setProgress(60);
        new MainList();
        MainList.update();
        SplashCanvas.setProgress(70);
        new Notifier();
        SplashCanvas.setProgress(80);
        this.timer = new Timer();
        SplashCanvas.setProgress(90);
        new KeyMap();
        new Emoticons();
        new Extras();
        Extras.init();
        // When option 138 is set, the splash closes and the session connects without showing the
        // main menu.
        if (Options.getBoolean(138)) {
            SplashCanvas.finish();
            MainList.update();
            Session.connect();
            return;
        }
        SplashCanvas.finish();
        MainMenu.show();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Session.shutdown();
        // A failure while closing the connection is ignored, so the display reset and
        // notifyDestroyed still run.
        try {
            Connection.close();
        }
        catch (Exception e) {
        }
        display.setCurrent(null);
        this.notifyDestroyed();
    }

    public final void restartTimer() {
        // A cancelled Timer cannot schedule tasks again, so a fresh one replaces it, and tasks on
        // the old one are dropped.
        this.timer.cancel();
        this.timer = new Timer();
    }

    public static final void setBusy(boolean b) {
        // Entering busy calls setCurrent(null), which FakeDisplay turns into the CalraRel list, or
        // ignores when the MIDlet cannot be made current.
        if (b && !busy) {
            display.setCurrent(null);
        }
        if (!b && busy) {
            long n;
            // Leaving busy shows the main list only when option 192 is 0 or 32.
            if ((n = Options.getLong(192)) == 0L || n == 32L) {
                MainList.show();
            }
        }
        busy = b;
    }

    public static final boolean isEricsson() {
        return ericsson;
    }

    // --- SuperClone Initializer ---

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("jimm.Jimm");
        
    }

    // --- SuperClone Cleaner ---

    public static void staticSuperCleaningRoutine() {
        
        version = null;
        instance = null;
        display = null;
        busy = false;
        ericsson = false;
        
    }

    static {
        Jimm.staticClinitSuperClone();
    }
}
