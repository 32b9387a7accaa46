/*
 * Gives one view over two stores chosen by name. Names with the "JSR75:" prefix go to FileAccess
 * on the phone's file system, and other names go to RecordStoreFile in RMS. list merges the names
 * recorded in the "FileList" record store with the file-system roots.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

/** Files kept in RMS (RecordStoreFile) and raw opens of files of either kind. */
public class DirectoryReader {
    static {
        CalraRel.classLoaded("DirectoryReader");
    }

    /** The files in RMS, then the roots of the phone's files as folders. */
    public static Vector list(String path) {
        Vector v = new Vector();
        try {
            RecordStore store = CalraRel.openRecordStore("FileList", false, "ij");
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] rec = re.nextRecord();
                // Only 43-byte records whose first byte is a name length of at most 32 are listed,
                // with the name read from offset 1. Records of any other shape are skipped.
                if (rec != null && rec.length == 43 && rec[0] <= 32)
                    v.addElement(GameUtil.fromBytes(rec, 1, rec[0]));
            }
            re.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Runs even if reading the store failed. Throwable is caught so that a phone without the
        // file API still returns the RMS names.
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements())
                v.addElement(roots.nextElement());
        } catch (Throwable e) {
        }
        return v;
    }

    /** Bytes left for downloads, which go to RMS. */
    public static long getFreeSpace() {
        return RecordStoreFile.availableSpace();
    }

    /**
     * An existing JSR-75 file is deleted from the phone, and with includeIndex its name also goes
     * to RecordStoreFile.deleteFile. Any other name, including a JSR-75 name that doesn't exist,
     * is deleted from RMS with its prefix removed.
     */
    public static void deleteFile(String name, boolean includeIndex) {
        if (FileAccess.isSupported(name) && FileAccess.exists(name)) {
            try {
                FileConnection c = FileAccess.connect(name);
                c.delete();
                c.close();
            } catch (Exception e) {
            }
            if (includeIndex)
                RecordStoreFile.deleteFile(name, true);
        } else
            RecordStoreFile.deleteFile(FileAccess.getFileName(name), includeIndex);
    }

    /** Opens the file's bytes as they are stored. */
    public static DataStream open(String name, boolean buffered) throws Exception {
        // The prefix alone picks the backend; existence is not checked here.
        if (FileAccess.isSupported(name))
            return FileAccess.open(name, buffered);
        return RecordStoreFile.open(name);
    }

    public static DataStream openDirectory(String name, boolean buffered) throws Exception {
        return open(name, buffered);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("DirectoryReader");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
