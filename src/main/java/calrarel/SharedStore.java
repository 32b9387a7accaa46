/*
 * Counts opens per store name, so every open of one name returns the same wrapper and the wrapped
 * store closes only at the last close. open and closeRecordStore share the static table under the
 * class lock. forget drops a name without closing it, as CalraRel.deleteRecordStore does before
 * deleting. All record calls pass straight to the wrapped store.
 */
package calrarel;

import java.util.Hashtable;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A record store as MIDP hands it out: one object per name while it is open, closed when
 * closeRecordStore has been called as often as openRecordStore (MicroEmulator keeps no count,
 * and its file store hands each open its own copy).
 */
class SharedStore extends RecordStore {
    private static Hashtable open = new Hashtable();
    private RecordStore real;
    private String name;
    private int count;

    /**
     * The real store is opened before the entry is added, so a failing open leaves no entry and no
     * count. Two opens give count 2, and the first close leaves the real store open.
     */
    static synchronized RecordStore open(String name, boolean create) throws RecordStoreException {
        SharedStore s = (SharedStore) open.get(name);
        if (s == null) {
            s = new SharedStore();
            s.real = RecordStore.openRecordStore(name, create);
            s.name = name;
            open.put(name, s);
        }
        s.count++;
        return s;
    }

    static synchronized void forget(String name) {
        open.remove(name);
    }

    public void closeRecordStore() throws RecordStoreException {
        // This is the same lock as the static synchronized open and forget, so a close cannot
        // interleave with an open of the same name.
        synchronized (SharedStore.class) {
            // Closing more often than opening throws, as for any store that is not open.
            if (count == 0) {
                throw new RecordStoreNotOpenException();
            }
            // At zero the entry leaves the table, so the next open of this name opens a fresh real
            // store.
            if (--count == 0) {
                open.remove(name);
                real.closeRecordStore();
            }
        }
    }

    public int getNumRecords() throws RecordStoreNotOpenException {
        return real.getNumRecords();
    }

    public int getSize() throws RecordStoreNotOpenException {
        return real.getSize();
    }

    public int getSizeAvailable() throws RecordStoreNotOpenException {
        return real.getSizeAvailable();
    }

    public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
        return real.addRecord(data, offset, numBytes);
    }

    public void deleteRecord(int id) throws RecordStoreException {
        real.deleteRecord(id);
    }

    public int getRecordSize(int id) throws RecordStoreException {
        return real.getRecordSize(id);
    }

    public int getRecord(int id, byte[] buffer, int offset) throws RecordStoreException {
        return real.getRecord(id, buffer, offset);
    }

    public byte[] getRecord(int id) throws RecordStoreException {
        return real.getRecord(id);
    }

    public void setRecord(int id, byte[] newData, int offset, int numBytes) throws RecordStoreException {
        real.setRecord(id, newData, offset, numBytes);
    }

    public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) throws RecordStoreNotOpenException {
        return real.enumerateRecords(filter, comparator, keepUpdated);
    }
}
