package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens, writes and closes the output streams of connections.
 */
public interface ConnectionFactory {

    OutputStream openStream(String url, boolean flag) throws IOException, StreamException;

    void closeStream(OutputStream out) throws IOException, StreamException;

    void writeTo(byte[] data, int offset, int len, OutputStream out) throws IOException;

}
