/*
 * Looks up texts by key from /strings.txt. getString reparses the whole file on every call through
 * load, which reads UTF-8 key=text lines into a fresh table. A missing resource gives an empty
 * table, so a missing file or key returns null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import calrarel.CalraRel;

/**
 * Texts by key from /strings.txt, one "key=text" a line (UTF-8).
 */
public class Resources {

    static {
        CalraRel.classLoaded("Resources");
    }

    public static String getString(String key) {
        return (String) load("/strings.txt", "Resources").get(key);
    }

    static Hashtable load(String path, String owner) {
        Hashtable t = new Hashtable();
        InputStream is = CalraRel.getResourceAsStream(Resources.class, path, owner);
        if (is == null) {
            return t;
        }
        try {
            Reader r = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = r.read(); ; c = r.read()) {
                // End of input is handled like a newline, so a last line without a trailing
                // newline is still stored.
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    // Lines without '=', or starting with it, are skipped. Only the first '='
                    // splits, so "a=b=c" maps a to "b=c", and a later duplicate key replaces an
                    // earlier one.
                    if (eq > 0) {
                        t.put(s.substring(0, eq), s.substring(eq + 1));
                    }
                    line.setLength(0);
                    if (c == -1) {
                        break;
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            is.close();
        } catch (IOException e) {
        }
        return t;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Resources");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
