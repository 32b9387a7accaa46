/*
 * Opens a named record store in the constructor, creating it if absent, and keeps it for reads and
 * writes by record ID, size queries and closing. Each failure is absorbed: a store that is not
 * open makes every method return null, false or 0 instead of throwing.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import calrarel.CalraRel;

/**
 * Wraps one record store holding strings encoded with Cp1251Codec.
 */
class RecordStorage {

    private RecordStore store;

    static {
        CalraRel.classLoaded("hr");
    }

    public RecordStorage(String s) {
        try {
            store = null;
            // The subclass exceptions are caught before RecordStoreException, as Java requires,
            // and each one leaves store null.
            store = CalraRel.openRecordStore(s, true,"hr");
        } catch (RecordStoreFullException recordstorefullexception) {
            store = null;
        } catch (RecordStoreNotOpenException recordstorenotopenexception) {
            store = null;
        } catch (RecordStoreException recordstoreexception) {
            store = null;
        }
    }

    /**
     * Returns null when the store is not open, when the record has no data, or when reading fails,
     * such as on an unknown ID.
     */
    public String readRecord(int i) {
        byte abyte0[] = null;
        String s = null;
        if (store != null) {
            try {
                abyte0 = store.getRecord(i);
                if (abyte0 != null) {
                    s = Cp1251Codec.decode(abyte0);
                }
            } catch (RecordStoreException recordstoreexception) {
                abyte0 = null;
                s = null;
            }
        }
        return s;
    }

    /**
     * Overwrites record i. If i is not a valid ID, the bytes are appended instead and take the
     * next ID the store assigns, which need not be i. Returns true only after a write succeeds.
     */
    public boolean writeRecord(int i, String s) {
        boolean flag = false;
        if (store != null) {
            byte abyte0[] = Cp1251Codec.encode(s);
            try {
                store.setRecord(i, abyte0, 0, abyte0.length);
            } catch (InvalidRecordIDException invalidrecordidexception) {
                try {
                    store.addRecord(abyte0, 0, abyte0.length);
                } catch (RecordStoreException recordstoreexception) {
                    flag = false;
                    return flag;
                }
            } catch (RecordStoreException recordstoreexception1) {
                flag = false;
                return flag;
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Returns true only when an open store closed; after that, every method acts as if the store
     * had failed to open.
     */
    public boolean close() {
        boolean flag = false;
        if (store != null) {
            try {
                store.closeRecordStore();
                store = null;
                flag = true;
            } catch (RecordStoreException recordstoreexception) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * flag true gives the bytes still available and false the bytes in use; the result is 0 when
     * the store is not open.
     */
    public int getSize(boolean flag) {
        int i = 0;
        try {
            if (store != null) {
                i = flag ? store.getSizeAvailable() : store.getSize();
            }
        } catch (RecordStoreNotOpenException recordstorenotopenexception) {
            i = 0;
        }
        return i;
    }

    /**
     * Failures are ignored, including a store that does not exist or is still open.
     */
    static void deleteStore(String s) {
        try {
            CalraRel.deleteRecordStore(s,"hr");
        } catch (RecordStoreException recordstoreexception) {
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("hr");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
