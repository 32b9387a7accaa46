package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.SocketConnection;

import calrarel.CalraRel;

public final class LineReader {

    static {
        CalraRel.classLoaded("ep");
        bufferSize = 4096;
        lineCapacity = 80;
    }

    private InputStream input;

    private byte[] buffer;

    private String bufferedText;

    public int position;

    private boolean lastWasCr;

    private static int bufferSize;

    private static int lineCapacity;

    public LineReader(final InputStream in) {
        this.bufferedText = null;

        this.position = 0;

        this.lastWasCr = false;

        this.input = in;
        this.buffer = new byte[bufferSize];
    }

    public LineReader(final InputStream in, final boolean persistent,
            final SocketConnection resource) {
        this.bufferedText = null;

        this.position = 0;

        this.lastWasCr = false;

        this.input = in;
        this.buffer = new byte[bufferSize];
    }

    private void ensureOpen() throws IOException {
        if (this.input == null) {
            throw new IOException("Stream closed");
        }
    }

    private void fillBuffer() throws IOException {
        int nread = 0;
        // a read of zero bytes is retried until data or end of stream
        while (true) {
            nread =
                    StreamUtils.read(this.input, this.buffer);
            if (0 != nread) {
                break;
            }
        }
        if (nread > 0) {
            this.bufferedText = new String(this.buffer, 0, nread);
            this.position = 0;
        } else {
            this.bufferedText = null;
        }
    }

    public final String readLine(final boolean ignoreLF) throws IOException {
        StringBuffer buf = null;
        boolean done = false;
        boolean endline = false;
        char c = '\u0000';
        int offset = 0;
        boolean omitLF = (ignoreLF || this.lastWasCr);
        this.ensureOpen();
        while (!done) {
            if (this.bufferedText == null) {
                this.fillBuffer();
            }
            if (this.bufferedText != null &&
                    this.position >= this.bufferedText.length()) {
                this.fillBuffer();
            }
            if (this.bufferedText == null) {
                break;
            }
            c = '\u0000';
            if (omitLF && this.bufferedText.charAt(this.position) == '\n') {
                this.position++;
            }
            endline = false;
            this.lastWasCr = false;
            omitLF = false;
            for (offset = this.position; offset < this.bufferedText.length();
                    ++offset) {
                c = this.bufferedText.charAt(offset);
                if (c == '\n' || c == '\r') {
                    endline = true;
                    break;
                }
            }
            if (endline) {
                String line = null;
                if (buf == null) {
                    line = this.bufferedText.substring(this.position, offset);
                } else {
                    buf.append(this.bufferedText.substring(this.position, offset));
                    line = buf.toString();
                }
                if (c == '\r') {
                    this.lastWasCr = true;
                }
                this.position = offset + 1;
                return line;
            } else {
                try {
                    if (buf == null) {
                        buf = new StringBuffer(lineCapacity);
                    }
                    buf.append(this.bufferedText.substring(this.position, offset));
                    this.position = offset;
                } catch (final StringIndexOutOfBoundsException e) {
                    return null;
                }
                continue;
            }
        }
        if (buf != null && buf.length() > 0) {
            return buf.toString();
        }
        return null;
    }

    public final String readLine() throws IOException {
        return this.readLine(false);
    }

    public final void close() throws IOException {
        if (this.input == null) {
            return;
        }
        this.input.close();
        this.input = null;
        this.bufferedText = null;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ep");
        bufferSize = 4096;
        lineCapacity = 80;
    }

    public static void staticSuperCleaningRoutine() {
        bufferSize = 0;
        lineCapacity = 0;
    }

}
