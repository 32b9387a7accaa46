package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import calrarel.CalraRel;

public class StreamUtils {

    static {
        CalraRel.classLoaded("StreamUtils");
    }

    /**
     * Reads into buf: the count read, 0 when the read timed out (try again), negative at the end
     * of the stream.
     */
    public static int read(InputStream in, byte[] buf) throws IOException {
        try {
            return in.read(buf, 0, buf.length);
        } catch (InterruptedIOException e) {
            return 0;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("StreamUtils");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
