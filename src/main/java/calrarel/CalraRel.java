package calrarel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.misc.PublicKeys;

/**
 * The launcher: lists the hosted MIDlets, starts them, switches between them and keeps their
 * record stores and resources apart.
 */
public class CalraRel extends MIDlet implements CommandListener {
    // Hosted MIDlets: list label, class, resource folder
    static final String[] labels = {"Futbol", "Climate", "TV Control", "Messenger", "Mail", "Reader"};
    static final String[] classNames = {"unnamed.Futbol", "unnamed.ClimateControl", "com.melterix.TVControl", "jimm.Jimm", "unnamed.MailMan", "unnamed.MIDlet1"};
    static final String[] folders = {"futbol", "climate", "tv", "jimm", "mail", "reader"};

    public static CalraRel calraRel;
    public static PrintStream out = System.out;
    public static Options currOptions = new Options();

    // tag -> Integer index of its MIDlet; per MIDlet the names of its registered classes
    private static Hashtable tags = new Hashtable();
    private static Vector[] loadedClasses = new Vector[labels.length];
    private static boolean[] ended = new boolean[labels.length];
    // The MIDlet being started or last brought to front: classes loading now belong to it
    private static int active = -1;

    FakeMIDlet[] running = new FakeMIDlet[labels.length];
    private int front = -1;
    private Display display;
    List list;
    private Command cmExit = new Command("\u0412\u044b\u0445\u043e\u0434", Command.EXIT, 1);

    public static class Options {
        public boolean autoSwitch = false;
        public boolean[] minimizeFor = {true, true, true};
        public int minimizeMode = 2;
    }

    protected void startApp() {
        if (calraRel == null) {
            calraRel = this;
            display = Display.getDisplay(this);
            FakeDisplay.setRealDisplay(display);
            list = new List("CalraRel", List.IMPLICIT, labels, null);
            list.addCommand(cmExit);
            list.setCommandListener(this);
        }
        showList();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        for (int i = 0; i < running.length; i++) {
            if (running[i] != null) {
                try {
                    running[i].destroyApp(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmExit) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == List.SELECT_COMMAND) {
            launch(list.getSelectedIndex());
        }
    }

    /**
     * Brings MIDlet i to the front, starting it off the UI thread when it is not running.
     * Returns the starting thread, or null when it was already running.
     */
    Thread launch(final int i) {
        if (running[i] != null) {
            switchTo(running[i]);
            return null;
        }
        Thread t = new Thread() {
            public void run() {
                begin(i);
            }
        };
        t.start();
        return t;
    }

    private void begin(int i) {
        try {
            active = i;
            if (ended[i]) {
                callAll(i, "staticClinitSuperClone");
            }
            FakeMIDlet m = (FakeMIDlet) Class.forName(classNames[i]).newInstance();
            running[i] = m;
            front = i;
            m.startApp();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public Class currentMIDlet() {
        return front < 0 || running[front] == null ? null : running[front].getClass();
    }

    public void switchTo(FakeMIDlet m) {
        int i = indexOf(m.getClass());
        if (i < 0) {
            return;
        }
        front = i;
        active = i;
        FakeDisplay.getDisplay(m).flushPending();
    }

    public void showList() {
        front = -1;
        display.setCurrent(list);
    }

    /**
     * As in MIDP, code after notifyDestroyed still runs with the MIDlet's state: the list is shown
     * from the event queue once the ending call has returned, and the clean-up follows once the
     * list is in front (a screen of the MIDlet may still be painted until then).
     */
    static void ended(final FakeMIDlet m) {
        final int i = indexOf(m.getClass());
        if (i < 0) {
            return;
        }
        calraRel.display.callSerially(new Runnable() {
            public void run() {
                if (calraRel.front == i) {
                    calraRel.showList();
                }
                calraRel.display.callSerially(new Runnable() {
                    public void run() {
                        calraRel.running[i] = null;
                        callAll(i, "staticSuperCleaningRoutine");
                        ended[i] = true;
                        FakeDisplay.clear(m);
                    }
                });
            }
        });
    }

    private static int indexOf(Class c) {
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(c.getName())) {
                return i;
            }
        }
        return -1;
    }

    private static void callAll(int i, String method) {
        if (loadedClasses[i] == null) {
            return;
        }
        Object[] names = new Object[loadedClasses[i].size()];
        loadedClasses[i].copyInto(names);
        for (int k = 0; k < names.length; k++) {
            try {
                java.lang.reflect.Method m = Class.forName((String) names[k]).getMethod(method);
                // the MIDlets' classes need not be public
                m.setAccessible(true);
                m.invoke(null);
            } catch (NoSuchMethodException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the calling class for the MIDlet being run and maps tag to that MIDlet.
     */
    public static synchronized void classLoaded(String tag) {
        Integer known = (Integer) tags.get(tag);
        if (known == null || known.intValue() < 0) {
            tags.put(tag, new Integer(active));
        }
        if (active < 0) {
            return;
        }
        String caller = new Throwable().getStackTrace()[1].getClassName();
        if (loadedClasses[active] == null) {
            loadedClasses[active] = new Vector();
        }
        if (!loadedClasses[active].contains(caller)) {
            loadedClasses[active].addElement(caller);
        }
    }

    private static int ownerIndex(String owner) {
        Integer i = (Integer) tags.get(owner);
        return i == null ? -1 : i.intValue();
    }

    private static String storePrefix(String owner) {
        return ownerIndex(owner) + "|";
    }

    public static RecordStore openRecordStore(String name, boolean create, String owner) throws RecordStoreException {
        return SharedStore.open(storePrefix(owner) + name, create);
    }

    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        SharedStore.forget(storePrefix(owner) + name);
        RecordStore.deleteRecordStore(storePrefix(owner) + name);
    }

    public static String[] listRecordStores(String owner) {
        String prefix = storePrefix(owner);
        String[] all = RecordStore.listRecordStores();
        Vector mine = new Vector();
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].startsWith(prefix)) {
                mine.addElement(all[i].substring(prefix.length()));
            }
        }
        String[] result = new String[mine.size()];
        mine.copyInto(result);
        return result;
    }

    public static InputStream getResourceAsStream(Class c, String path, String owner) {
        int i = ownerIndex(owner);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return CalraRel.class.getResourceAsStream(i < 0 ? path : "/" + folders[i] + path);
    }

    public static Image createImage(String path, String owner) throws IOException {
        InputStream is = getResourceAsStream(CalraRel.class, path, owner);
        if (is == null) {
            throw new IOException(path);
        }
        try {
            return Image.createImage(is);
        } finally {
            is.close();
        }
    }

    // The clear key (Backspace in MicroEmulator's window), which no hosted canvas takes, minimizes
    static final int KEY_MINIMIZE = -8;

    public static void globalKeyPressed(PublicKeys canvas, int keyCode) {
        if (keyCode == KEY_MINIMIZE) {
            calraRel.showList();
        } else {
            canvas.__keyPressed(keyCode);
        }
    }

    public static void globalKeyRepeated(PublicKeys canvas, int keyCode) {
        if (keyCode != KEY_MINIMIZE) {
            canvas.__keyRepeated(keyCode);
        }
    }

    public static void globalKeyReleased(PublicKeys canvas, int keyCode) {
        if (keyCode != KEY_MINIMIZE) {
            canvas.__keyReleased(keyCode);
        }
    }

    /**
     * True when the launcher consumed the command: minimizing shows the list and leaves the
     * MIDlet running.
     */
    public static boolean previewCommandAction(CommandListener l, Command c, Displayable d) {
        if (c == FakeDisplay.cmdMINIMIZE) {
            calraRel.showList();
            return true;
        }
        return false;
    }
}
