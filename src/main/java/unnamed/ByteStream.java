/*
 * Named byte source and sink with a length, offset-based transfers and close.
 */
package unnamed;

public interface ByteStream {

    String getName();

    int getLength();

    void write(byte[] data, int offset, int length);

    int read(byte[] data, int offset);

    void close();

}
