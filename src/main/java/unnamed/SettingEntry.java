/*
 * Stores named integer or string settings as records in a type-8 RecordManager that is loaded once
 * and kept in a static cache. Lookups walk the cached items by key, and getString or getInt write
 * the default back as a new record on a miss. Each entry is also its own editor: createEditor
 * builds a TextBox, and commandAction checks the text and hands the entry to the list's accept.
 * readFrom and serialize must keep the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

public class SettingEntry extends MailItem implements ActionHandler, CommandListener {
    
    // 1 = integer value, 2 = string value
    int valueType = 1;
    String key = "";
    int intValue = 0;
    String stringValue = "";
    
    
    /**
     * Null until the first getCache call and again after staticSuperCleaningRoutine; every static
     * helper goes through getCache.
     */
    static RecordManager cache;
    
    TextBox textBox;
    FakeDisplay display;
    ActionHandler listener;
    int index;
    
    static {
        CalraRel.classLoaded("eg");
        cache = null;
    }
    
    static RecordManager getCache() {
        if (cache == null) {
            cache = new RecordManager(8);
            cache.sortMode = 256;
            cache.loadAll(0);
        }
        return cache;
    }
    
    static SettingEntry findEntry(String key) {
        if (getCache() != null) {
            // Rows are chained from head through next. The first row whose key matches wins.
            for (SettingEntry entry = (SettingEntry)cache.head; entry != null; entry = (SettingEntry)entry.next) {
                if (entry.key.equals(key)) {
                    return entry;  
                }
            }
        }
        return null;
    }
    
    /**
     * With create true no lookup is done, so an existing key gets a second record and findEntry
     * keeps returning the first. A null strVal makes an integer entry with an empty string;
     * otherwise it is a string entry, and intVal is stored either way.
     */
    static void storeEntry(boolean create, String key, int intVal, String strVal) {
        if (getCache() != null) {
            boolean isNew = false;
            SettingEntry row = null;
            if (!create) {
                row = findEntry(key);
            }
            if (row == null) {
                row = new SettingEntry();
                row.key = key;
                isNew = true;
            }
            row.valueType = strVal == null ? 1 : 2;
            row.intValue = intVal;
            row.stringValue = strVal == null ? "" : strVal;
            if (isNew) {
                cache.add(row, false);
            } else {
                cache.save(row);
            }
        }
    }
    
    /**
     * Returns the stored string even for an integer entry, where it is empty. On a miss the
     * default is saved; a null default becomes an integer entry with value 0 and null is returned.
     */
    static String getString(String key, String def) {
        SettingEntry entry = findEntry(key);
        if (entry != null) {
        return entry.stringValue;
        }
        storeEntry(true, key, 0, def);
        return def;
    }

    /**
     * On a miss def is saved as an integer entry, so getInt("k", 5) stores k=5 the first time and
     * returns the stored value afterwards.
     */
    static int getInt(String key, int def) {
        SettingEntry entry = findEntry(key);
        if (entry != null) {
        return entry.intValue;
        }
        storeEntry(true, key, def, null);
        return def;
    }
    
    public void put(boolean create, String key, int intVal, String strVal) {
        storeEntry(create, key, intVal, strVal);
    }
    
    int getIntValue() {
        return intValue;
    }
    
    String getStringValue() {
        return stringValue;
    }
    
    public void show() {
        display.setCurrent(textBox);
        textBox.setCommandListener(this);
    }
    
    public void open(FakeDisplay fakeDisplay, ActionHandler actionHandler) {
        display = fakeDisplay;
        listener = actionHandler;
        show();
    }
    
    /**
     * For example key port with integer 110 gives port=110; string entries show their text after
     * the equals sign.
     */
    String getTitle() {
        StringBuffer buf = new StringBuffer();
        buf.append(key);
        buf.append('=');
        if (valueType == 1) {
            buf.append(intValue);
        } else {
            buf.append(stringValue);
        }
        return buf.toString();
    }
    
    public void commandAction(Command command, Displayable displayable) {
        if (CalraRel.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (command == null) {
            return;
        }
        // Priorities 2 and 100 come from createEditor's commands; the confirmation answers with
        // 101, which returns to the list, or 20, which shows the editor again.
        switch (command.getPriority()) {
        case 100:
            // ask before discarding an edited value
            if (!textBox.getString().equals(valueType == 1 ? (""+intValue) : stringValue)) {
                MailMan.showConfirm(this, null, 101, 20);
                break;
            }
        case 101:
            listener.show();
            textBox = null;
            break;
        case 20:
            show();
            break;
        case 2: {
            String val = textBox.getString().trim();
            // Integer entries need non-empty text, string entries accept empty text. The value is
            // set on the entry before accept is asked, so a refused save leaves it changed in
            // memory while the editor stays open.
            if (val.length() > 0 && valueType == 1 || valueType == 2) {
                if (valueType == 1) {
                    try {
                        intValue = Integer.parseInt(val);
                    } catch (NumberFormatException e) {
                        // a lone minus sign or a number past the int range is refused, the editor kept
                        MailMan.showMessage(null);
                        break;
                    }
                } else {
                    stringValue = val;
                }
                if (listener.accept(index, this)) {
                    listener.show();
                    textBox = null;
                }
            } else {
                MailMan.showMessage(null);
            }
        }
        }
    }
    
    ActionHandler createEditor(int selIndex) {
        textBox = null;
        try {
            // Text is capped at 4096 characters and integer entries use NUMERIC input; if the
            // TextBox rejects the initial text, null is returned and no editor opens.
            textBox = new TextBox((valueType == 1 ? "int:" : "str:") + key, 
                    valueType == 1 ? ("" + intValue) : stringValue, 4096, valueType == 1 ? TextField.NUMERIC : TextField.ANY);
            textBox.addCommand(new Command(MailMan.getText("mi04"), Command.OK, 2));
            textBox.addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 100));
            this.index = selIndex;
            return this;
        } catch (Throwable e) {
            textBox = null;
        }
        return null;
    }
    Image getIcon() {
        return null;
    }

    /**
     * Record layout: int flags, long uid, one byte skipped here and written as 1, int valueType,
     * UTF key, int intValue, UTF stringValue.
     */
    boolean readFrom(byte rec[], int len) throws Throwable {
        ByteArrayInputStream is = new ByteArrayInputStream(rec, 0, len);
        DataInputStream dis = new DataInputStream(is);
        flags = dis.readInt();
        uid = dis.readLong();
        dis.readByte();
        valueType = dis.readInt();
        key = dis.readUTF();
        intValue = dis.readInt();
        stringValue = dis.readUTF();
        return true;
    }
    
    RecordBuffer serialize() throws Throwable {
        // Initial size from character counts: key a with an empty string gives 16+1+2+0+2+4+4+32 =
        // 61 bytes.
        int bufSize = 16 + key.length() + 2 + stringValue.length() + 2 + 4 + 4 + 32; 
        RecordBuffer buf = new RecordBuffer(bufSize);
        DataOutputStream dos = new DataOutputStream(buf);
        dos.writeInt(flags);
        dos.writeLong(uid);
        dos.writeByte(1);
        dos.writeInt(valueType);
        dos.writeUTF(key);
        dos.writeInt(intValue);
        dos.writeUTF(stringValue);
        dos.flush();
        return buf;
    }
    
    public boolean accept(int part, MailItem data) {
        return false;
    }
    
    public static void staticClinitSuperClone(){
		CalraRel.classLoaded("eg");
		cache = null;
    }
    
    /**
     * Dropping the cache makes the next lookup reload every setting from the store.
     */
    public static void staticSuperCleaningRoutine(){
		cache = null;
    }
}
