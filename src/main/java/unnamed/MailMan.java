/*
 * Runs the mail client's main list and holds the static state and helpers that the mail screens
 * call, such as texts, dialogs, images, email checks and charset mapping. startApp must run first:
 * it sets display, the MIDP version, the record store, the texts and the settings, and only then
 * builds the menu. Choosing an entry either opens a compose form or a cached folder screen, with
 * this object as the listener that is shown again. Before loadTexts, getText returns keys
 * unchanged.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;
import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;

/**
 * The mail client: one record store holds every mail record; the main list opens the folders and
 * a new message.
 */
public class MailMan extends FakeMIDlet implements CommandListener, ActionHandler {

    /**
     * Stays null when opening fails in startApp, so destroyApp checks for null before closing.
     */
    static RecordStore recordStore;
    /**
     * 2 when microedition.profiles contains "MIDP-2", such as "MIDP-2.0", otherwise 1, also when
     * the property is absent.
     */
    static int midpVersion;
    static int autoSyncCount;
    static int startDelay;
    /**
     * Holds at most the one signature from settings; an empty setting leaves it empty, and
     * getSignature indexes it.
     */
    static Vector signatures;
    static FakeDisplay display;
    /**
     * Key to text, filled by loadTexts; null until then.
     */
    static Hashtable texts;
    // Main list entries: title key and ItemListScreen mode; mode 0 is a new message
    static final String[] titles = {"mm00", "mm01", "mm02", "mm04", "mm06", "mm03", "mm09"};
    /**
     * Parallel to titles: menu index i uses titles[i], modes[i] and lists[i].
     */
    static final int[] modes = {1, 2, 0, 6, 7, 8, 4};
    List menu;
    /**
     * One screen per menu entry, created lazily by folder.
     */
    ItemListScreen[] lists = new ItemListScreen[modes.length];
    Command cmExit;

    static {
        CalraRel.classLoaded("MailMan");
    }

    public void startApp() {
        display = FakeDisplay.getDisplay(this);
        String profiles = System.getProperty("microedition.profiles");
        midpVersion = profiles != null && profiles.indexOf("MIDP-2") >= 0 ? 2 : 1;
        try {
            // A failure is only printed, so startup goes on with recordStore null.
            recordStore = CalraRel.openRecordStore("mail", true, "MailMan");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must come before the menu is built, or the entries show raw keys.
        loadTexts();
        FileSystem.init(new SettingEntry());
        autoSyncCount = SettingEntry.getInt("autoSync", 0);
        startDelay = SettingEntry.getInt("startDelay", 0);
        signatures = new Vector();
        String s = SettingEntry.getString("signature", "");
        if (s.length() > 0) {
            signatures.addElement(s);
        }
        menu = new List(getText("mm07"), List.IMPLICIT);
        // Appends in titles order, so the selected index matches modes and lists in commandAction.
        for (int i = 0; i < titles.length; i++) {
            menu.append(getText(titles[i]), null);
        }
        cmExit = new Command(getText("mm08"), Command.EXIT, 1);
        menu.addCommand(cmExit);
        menu.setCommandListener(this);
        show();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // Reached even when closing the store throws, since that exception is swallowed.
        notifyDestroyed();
    }

    /**
     * Both arguments are ignored; the static display is used.
     */
    public void open(FakeDisplay d, ActionHandler listener) {
        show();
    }

    public void show() {
        display.setCurrent(menu);
    }

    public boolean accept(int index, MailItem item) {
        return false;
    }

    public void commandAction(Command c, Displayable d) {
        if (CalraRel.previewCommandAction(this, c, d)) {
            return;
        }
        if (c == cmExit) {
            // Exit goes through destroyApp, which closes the store before notifyDestroyed.
            destroyApp(true);
        } else if (c == List.SELECT_COMMAND) {
            int i = menu.getSelectedIndex();
            // getSelectedIndex gives -1 when nothing is selected.
            if (i < 0) {
                return;
            }
            // For example index 2 has mode 0, so it opens a compose form instead of a folder.
            if (modes[i] == 0) {
                ComposeForm f = new ComposeForm(new OutgoingMail(true), getText(titles[i]), -1);
                // folder(1) is the mode 2 screen, loaded and reloaded before the form uses it.
                f.sender = folder(1);
                f.open(display, this);
            } else {
                folder(i).open(display, this);
            }
        }
    }

    /** The folder screen of main list entry i, its records loaded; the inbox moves to mode 4's store, read anew. */
    ItemListScreen folder(int i) {
        // Screens are reused, except mode 4 (index 6), which is rebuilt on every call; reloadItems
        // runs each time either way.
        if (lists[i] == null || modes[i] == 4) {
            // Only mode 8 (index 5) uses the constructor with SettingEntry.getCache() and false.
            lists[i] = modes[i] == 8 ? new ItemListScreen(titles[i], 8, SettingEntry.getCache(), false)
                    : new ItemListScreen(titles[i], modes[i]);
        }
        lists[i].reloadItems();
        return lists[i];
    }

    /**
     * Reads UTF-8 text char by char, dropping '\r' so CRLF files work, and splits each line at its
     * first '='. For example "ab=x=y" gives key "ab" and value "x=y". Lines without '=' or
     * starting with '=' are skipped. A final line without '\n' is still stored, because -1 ends it
     * too. An exception keeps the keys read so far.
     */
    static void loadTexts() {
        texts = new Hashtable();
        try {
            InputStream is = CalraRel.getResourceAsStream(MailMan.class, "/texts.txt", "MailMan");
            InputStreamReader r = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = r.read();
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    if (eq > 0) {
                        texts.put(s.substring(0, eq), s.substring(eq + 1));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            r.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key returns the key itself, so a caller always gets a non-null string.
     */
    static String getText(String key) {
        String s = texts == null ? null : (String) texts.get(key);
        return s == null ? key : s;
    }

    /**
     * Any failure gives null, which callers must allow for.
     */
    static Image loadImage(String name) {
        try {
            return CalraRel.createImage("/" + name, "MailMan");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A plug-in module, or its class when asClass; null when the phone has none (its API missing):
     * "fsmodule" the files kept in the record store, "advfsmodule" the phone's files, "mediactl"
     * the new-mail notice, "addrlistmodule" the phone's address book.
     */
    static Object loadModule(String name, boolean asClass) {
        // An unknown name leaves cls null and returns null.
        try {
            String cls = name.equals("fsmodule") ? "FileInStore" : name.equals("advfsmodule") ? "PhoneFiles"
                    : name.equals("mediactl") ? "MediaControl" : name.equals("addrlistmodule") ? "AddressBook" : null;
            if (cls != null) {
                // Catching Throwable also turns errors from a missing phone API into null.
                Class c = Class.forName("unnamed." + cls);
                return asClass ? c : c.newInstance();
            }
        } catch (Throwable e) {
        }
        return null;
    }

    static boolean isValidEmail(String s) {
        int at = s.indexOf('@');
        int dot = s.lastIndexOf('.');
        return at > 0 && at == s.lastIndexOf('@') && dot > at + 1 && dot < s.length() - 1 && s.indexOf(' ') < 0;
    }

    /** An empty address passes: the recipients may all be contacts. */
    static boolean isValidAddress(String s) {
        // "" returns true without calling isValidEmail.
        return s.length() == 0 || isValidEmail(s);
    }

    /** A yes/no screen calling listener back with Commands of priority yes or no. */
    static void showConfirm(CommandListener listener, String text, int yes, int no) {
        // The listener tells the answers apart by the priorities yes and no; null text uses the
        // text for "d03".
        Form f = new Form(getText("d00"));
        f.append(text != null ? text : getText("d03"));
        f.addCommand(new Command(getText("d01"), Command.SCREEN, yes));
        f.addCommand(new Command(getText("d02"), Command.BACK, no));
        f.setCommandListener(listener);
        display.setCurrent(f);
    }

    /**
     * An error alert over the current screen; null gives the text for wrong input. It waits for the
     * screen changes already queued, such as the phone menu going back to its screen.
     */
    static void showMessage(String text) {
        // Both are final so the Runnable can use them; d keeps the display as it is at this call.
        final Alert a = new Alert("Error!", text != null ? text : getText("e03"), null, AlertType.ERROR);
        final FakeDisplay d = display;
        d.callSerially(new Runnable() {
            public void run() {
                Displayable back = d.getCurrent();
                // Display.setCurrent(Alert, Displayable) rejects an Alert as the next screen, so
                // the alert is shown alone then.
                if (back == null || back instanceof Alert) {
                    d.setCurrent(a);
                } else {
                    d.setCurrent(a, back);
                }
            }
        });
    }

    /** The Date header form, in GMT: "Thu, 17 Dec 2026 13:28:41 +0000". */
    static String formatDate(long time) {
        // GMT makes the fixed "+0000" suffix correct.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(time));
        // DAY_OF_WEEK starts at 1 for Sunday, so subtracting 1 indexes three-letter slices; MONTH
        // already starts at 0.
        int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
        int month = c.get(Calendar.MONTH);
        StringBuffer sb = new StringBuffer();
        sb.append("SunMonTueWedThuFriSat".substring(dow * 3, dow * 3 + 3)).append(", ");
        // The day is not zero-padded, so 5 stays "5".
        sb.append(c.get(Calendar.DAY_OF_MONTH)).append(' ');
        sb.append("JanFebMarAprMayJunJulAugSepOctNovDec".substring(month * 3, month * 3 + 3)).append(' ');
        sb.append(c.get(Calendar.YEAR)).append(' ');
        int[] hms = {c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        for (int i = 0; i < 3; i++) {
            // Pads hour, minute and second to two digits, 7 becoming "07", followed by ':', ':'
            // and a space.
            if (hms[i] < 10) {
                sb.append('0');
            }
            sb.append(hms[i]).append(i < 2 ? ':' : ' ');
        }
        sb.append("+0000");
        return sb.toString();
    }

    /** 1 is windows-1251, 100 and up UTF-8, 0 ISO-8859-1. */
    static int charsetNumber(String name) {
        // Case is ignored: "UTF-8" gives 100; any name other than these two gives 0.
        name = name.toLowerCase();
        if (name.equals("utf-8")) {
            return 100;
        }
        return name.equals("windows-1251") ? 1 : 0;
    }

    static String charsetName(int n) {
        // Any n of 100 or more maps back to "utf-8".
        return n >= 100 ? "utf-8" : n == 1 ? "windows-1251" : "iso-8859-1";
    }

    /** The characters of bytes 0x80..0xFF of a one-byte charset; null when bytes are the chars. */
    static String charsetTable(int n) {
        // Only number 1 gets a table.
        if (n != 1) {
            return null;
        }
        // The 128 bytes run from 0x80 to 0xFF in order, and decodeText reads the result at c -
        // 0x80 for byte c.
        byte[] b = new byte[128];
        for (int i = 0; i < 128; i++) {
            b[i] = (byte) (128 + i);
        }
        return Cp1251Codec.decode(b);
    }

    static String getSignature(int i) {
        // Vector.elementAt throws for an index out of range, including any index when no signature
        // is set.
        return (String) signatures.elementAt(i);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("MailMan");
    }

    /**
     * Returns every static field to its default, so startApp must run again before the helpers are
     * used.
     */
    public static void staticSuperCleaningRoutine() {
        recordStore = null;
        midpVersion = 0;
        autoSyncCount = 0;
        startDelay = 0;
        signatures = null;
        display = null;
        texts = null;
    }
}
