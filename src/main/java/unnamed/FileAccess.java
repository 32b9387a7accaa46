/*
 * Reads phone files over JSR-75. Static helpers strip the "JSR75:" prefix and connect to, test or
 * open a file by name. open wraps a new instance in a ProviderStream as its stream provider, and
 * the instance keeps one read connection from openStream until cleanup.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import calrarel.CalraRel;

/** The phone's files through JSR-75: names "JSR75:root1/dir/name" stand for file:///root1/dir/name. */
public class FileAccess implements ProviderStream.TStreamProvider {
    private String url;
    private FileConnection fc;

    static {
        CalraRel.classLoaded("FileAccess");
    }

    private FileAccess(String name) {
        url = "file:///" + getFileName(name);
    }

    public static boolean isSupported(String name) {
        return name.startsWith("JSR75:");
    }

    /** The name without its "JSR75:" prefix. */
    public static String getFileName(String name) {
        // substring(6) drops the six characters of "JSR75:", so "JSR75:root1/a.txt" gives
        // "root1/a.txt". Other names come back unchanged.
        return isSupported(name) ? name.substring(6) : name;
    }

    static FileConnection connect(String name) throws Exception {
        return (FileConnection) Connector.open("file:///" + getFileName(name));
    }

    public static boolean exists(String name) {
        try {
            // Any failure to connect or query counts as the file not existing.
            FileConnection c = connect(name);
            boolean e = c.exists();
            c.close();
            return e;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the file for reading. */
    public static DataStream open(String name, boolean buffered) throws Exception {
        return new ProviderStream(name, new FileAccess(name), false);
    }

    public InputStream openStream() throws Exception {
        // The read-only connection is opened once and reused, so each later call returns a fresh
        // input stream on it.
        if (fc == null)
            fc = (FileConnection) Connector.open(url, Connector.READ);
        return fc.openInputStream();
    }

    public void closeStream(InputStream read) {
        try {
            read.close();
        } catch (Exception e) {
        }
    }

    public void cleanup() {
        try {
            if (fc != null)
                fc.close();
        } catch (Exception e) {
        }
        // fc is cleared even when close fails, so the next openStream reconnects.
        fc = null;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("FileAccess");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
