/*
 * Keeps at most one connection to the messaging server in a static field. open closes any earlier
 * connection first, then opens the property's address, or a built-in default when the property is
 * unset.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;

/**
 * The connection to the messaging server. Its address is the system property "jimm.server"
 * (socket://host:port).
 */
public class Connection {
    private static StreamConnection conn;

    static {
        CalraRel.classLoaded("Connection");
    }

    static void open() throws IOException {
        close();
        String url = System.getProperty("jimm.server");
        conn = (StreamConnection) Connector.open(url == null ? "socket://messenger.example:5190" : url);
    }

    public static void close() throws IOException {
        if (conn != null) {
            // The field is cleared before closing, so even a close that throws leaves no
            // connection recorded.
            StreamConnection c = conn;
            conn = null;
            c.close();
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Connection");
    }

    public static void staticSuperCleaningRoutine() {
        conn = null;
    }
}
