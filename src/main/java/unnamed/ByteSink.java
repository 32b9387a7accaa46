package unnamed;

/**
 * Takes bytes in blocks of up to getBlockSize().
 */
public interface ByteSink {

    void write(byte[] data, int offset, int len) throws TransferException;

    void close() throws TransferException, ServerException;

    int getBlockSize();

}
