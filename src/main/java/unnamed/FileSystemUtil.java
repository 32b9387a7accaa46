package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import calrarel.CalraRel;

/** Folder listings of the phone's files, and "zipfile:<zip>,<entry>" names for entries of a zip file. */
public class FileSystemUtil {
    static {
        CalraRel.classLoaded("FileSystemUtil");
    }

    /** Names in the folder "JSR75:<path>"; folders end with '/'. Empty when it can't be read. */
    public static String[] list(String path) {
        Vector v = new Vector();
        try {
            FileConnection c = FileAccess.connect(path);
            Enumeration e = c.list();
            while (e.hasMoreElements())
                v.addElement(e.nextElement());
            c.close();
        } catch (Exception e) {
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    /** Whether path names a folder of the phone's files. */
    public static boolean isDirectory(String path) {
        if (path.length() == 0)
            return false;
        try {
            FileConnection c = FileAccess.connect("JSR75:" + path);
            boolean d = c.exists() && c.isDirectory();
            c.close();
            return d;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isZipEntry(String name) {
        return name.startsWith("zipfile:");
    }

    public static boolean isZipFile(String name) {
        return name.toUpperCase().endsWith(".ZIP");
    }

    /**
     * Walks the local headers of a zip file. Each entry's name goes into entries, or is compared
     * with want and the entry opened.
     */
    private static DataStream scan(String zip, Vector entries, String want) throws Exception {
        DataStream f = DirectoryReader.open(zip, true);
        int pos = 0;
        while (pos + 30 <= f.capacity) {
            f.seek(pos);
            if (f.readInt() != 0x04034b50)
                break;
            f.readInt();
            int method = f.readShort();
            f.readInt();
            f.readInt();
            int size = f.readInt();
            f.readInt();
            int nameLen = f.readShort();
            int extraLen = f.readShort();
            byte[] b = new byte[nameLen];
            f.read(b, 0, nameLen);
            String name = GameUtil.fromBytes(b, 0, nameLen);
            int data = pos + 30 + nameLen + extraLen;
            // only stored (uncompressed) entries can be read in place
            if (name.equals(want) && method == 0)
                return PartialFile.open(f, data, size);
            if (entries != null && !name.endsWith("/"))
                entries.addElement(name);
            pos = data + size;
        }
        f.close();
        return null;
    }

    public static String[] listZipEntries(String name) {
        Vector v = new Vector();
        try {
            scan(name, v, null);
        } catch (Exception e) {
            return null;
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    /** Opens "zipfile:<zip>,<entry>". */
    public static DataStream open(String name) throws Exception {
        int comma = name.lastIndexOf(',');
        DataStream d = scan(name.substring(8, comma), null, name.substring(comma + 1));
        if (d == null)
            return DataStream.open("resource:res/badformat.txt");
        return d;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("FileSystemUtil");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
