package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

/**
 * The option values, by number. A new Options loads them from the "options" record store; an
 * option that is not stored reads as 0 (false). getLong and getBoolean read the stored ones;
 * writeTo and readFrom an instance's own.
 */
public class Options {
    private static Hashtable values;
    private Hashtable own = new Hashtable();

    static {
        CalraRel.classLoaded("Options");
        values = new Hashtable();
    }

    public Options() {
        try {
            RecordStore rs = CalraRel.openRecordStore("options", false, "Options");
            try {
                readFrom(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        values = own;
    }

    public static long getLong(int key) {
        Long v = (Long) values.get(new Integer(key));
        return v == null ? 0L : v.longValue();
    }

    public static boolean getBoolean(int key) {
        return getLong(key) != 0L;
    }

    /** The count, then each option's number and value. */
    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(own.size());
        for (Enumeration e = own.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            out.writeInt(key.intValue());
            out.writeLong(((Long) own.get(key)).longValue());
        }
    }

    public void readFrom(DataInput in) throws IOException {
        Hashtable read = new Hashtable();
        for (int n = in.readInt(); n > 0; n--) {
            int key = in.readInt();
            read.put(new Integer(key), new Long(in.readLong()));
        }
        own = read;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Options");
        values = new Hashtable();
    }

    public static void staticSuperCleaningRoutine() {
        values = null;
    }
}
