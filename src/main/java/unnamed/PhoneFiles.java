/*
 * Implements FileSystem on the phone's files through JSR-75 FileConnection. roots, listEntries,
 * exists and delete each open and close their own connection. openPath instead returns a new
 * PhoneFiles that holds one connection with an input or output stream open. read, write, getLength
 * and getFreeSpace use those until close releases them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import calrarel.CalraRel;

/**
 * The advfs module: the phone's own files through JSR-75. A path is the file URL without "file://",
 * such as "/c/photo.jpg" (backslashes stand for slashes); folders end with '/'.
 */
class PhoneFiles extends FileSystem {

    FileConnection file;
    InputStream in;
    OutputStream out;

    static {
        CalraRel.classLoaded("PhoneFiles");
    }

    static FileConnection connect(String path, int mode) throws IOException {
        return (FileConnection) Connector.open("file://" + path.replace('\\', '/'), mode);
    }

    static String[] toArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    public String[] roots() {
        String[] roots = toArray(FileSystemRegistry.listRoots());
        for (int i = 0; i < roots.length; i++) {
            // Each registry root gets a leading slash so that it matches the path form connect
            // expects.
            roots[i] = "/" + roots[i];
        }
        return roots;
    }

    public String[] listEntries(String path) {
        try {
            FileConnection c = connect(path, Connector.READ);
            String[] names = toArray(c.list());
            c.close();
            return names;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean exists(String path) {
        try {
            FileConnection c = connect(path, Connector.READ);
            boolean found = c.exists();
            c.close();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /** Deletes the file, as FileInStore does. */
    public void delete(String path) {
        try {
            FileConnection c = connect(path, Connector.READ_WRITE);
            // Deleting a missing file does nothing. Errors are swallowed, so the caller cannot
            // tell whether the delete happened.
            if (c.exists()) {
                c.delete();
            }
            c.close();
        } catch (Exception e) {
        }
    }

    /** Mode bits 3 give 2 to read, 1 to write a new file in the path's place; null when it fails. */
    public FileSystem openPath(String path, int mode) {
        PhoneFiles f = new PhoneFiles();
        try {
            // Only the low two bits count. 2 opens the file for reading. 1 opens it for writing,
            // emptying an existing file or creating a new one. 0 or 3 returns null.
            if ((mode & 3) == 2) {
                f.file = connect(path, Connector.READ);
                f.in = f.file.openInputStream();
            } else if ((mode & 3) == 1) {
                f.file = connect(path, Connector.READ_WRITE);
                if (f.file.exists()) {
                    f.file.truncate(0);
                } else {
                    f.file.create();
                }
                f.out = f.file.openOutputStream();
            } else {
                return null;
            }
            return f;
        } catch (Exception e) {
            // Releases whatever was opened before the failure, so a half-opened file does not keep
            // its connection.
            f.close();
            return null;
        }
    }

    public void close() {
        // Streams close before their connection. The fields are set to null afterward even if one
        // of the closes threw.
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (file != null) {
                file.close();
            }
        } catch (Exception e) {
        }
        in = null;
        out = null;
        file = null;
    }

    /** The file's size in bytes. */
    public int getLength() {
        try {
            // The long size is narrowed to int. Any failure returns 0, including a PhoneFiles with
            // no open file.
            return (int) file.fileSize();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getSize() {
        return 3;
    }

    public String getCurrentDirectory() {
        return "/";
    }

    /** Reads len bytes, fewer only at the end of the file. */
    public int read(byte[] dst, int offset, int len) throws IOException {
        int count = 0;
        // InputStream.read may return fewer bytes than asked, so the loop runs until len bytes
        // arrive or -1 marks the end. For example, asking for 100 bytes with 60 left returns 60.
        while (count < len) {
            int got = in.read(dst, offset + count, len - count);
            if (got < 0) {
                break;
            }
            count += got;
        }
        return count;
    }

    public void write(byte[] src, int offset, int len) throws IOException {
        out.write(src, offset, len);
    }

    public int getFreeSpace() {
        try {
            // Capped at Integer.MAX_VALUE so a larger free space does not wrap to a negative int.
            return (int) Math.min(file.availableSize(), Integer.MAX_VALUE);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("PhoneFiles");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
