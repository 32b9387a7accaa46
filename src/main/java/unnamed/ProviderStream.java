package unnamed;

import java.io.InputStream;

import calrarel.CalraRel;

//Since the data source can be a resource file or else,
//a TStreamProvider is needed to open and close the streams
public class ProviderStream
        extends BufferedInput {

    //The object that opens and closes the streams
    private TStreamProvider provider;
    //Number of bytes consumed from the current stream
    private int consumed;
    //Current input stream
    private InputStream stream;

    //Progress of a seek (0..70), or -1 when idle
    private int progress = -1;

    //Tells if seek function must quit now
    private boolean cancelled;

    //Tells if seeks report progress and can be cancelled
    private boolean reportProgress;

    static {
        CalraRel.classLoaded("is");
    }

    public ProviderStream(String fileName, TStreamProvider provider,
            boolean assessProgress) throws Exception {
        //Buffer enabled for super class
        super(fileName, true);
        this.provider = provider;
        this.reportProgress = assessProgress;
        GameUtil.collectGarbage();
        try {
            this.stream = provider.openStream();
        } catch (Exception e) {
            //Before throwing the exception, provider needs cleanup
            provider.cleanup();
            throw new Exception("");
        }//catch
        this.consumed = 0;
        //Read file length
        this.capacity = stream.available();
        //If file length isn't known, count data
        if (this.capacity < 2) {
            //Uses buffer as read target
            try {
                int count;
                // Counting consumes the whole stream. consumed is set to capacity, so the next
                // seek back reopens it.
                do {
                    count = stream.read(buffer, 0, buffer.length);
                    //Treat end of stream as zero bytes
                    if (count < 0) {
                        // End of stream (-1) ends the loop.
                        count = 0;
                    }//if
                    //Total length of blocks read so far
                    capacity += count;
                } while (count > 0);
                //The whole stream has been consumed
                this.consumed = this.capacity;
            } catch (Exception e) {
                //Close file and cleanup on failure
                provider.closeStream(stream);
                provider.cleanup();
                throw new Exception("");
            }//catch
        }//if
    }//Constructor

    public void close() {
        provider.closeStream(stream);
        provider.cleanup();
        buffer = null;
    }//close()

    /**
     * Returns seek progress, not the length.
     */
    public int getProgress() {
        //Progress of the current seek
        return progress;
    }//getProgress()

    public void cancel() {
        //Request cancelling of the current seek
        cancelled = true;
    }//cancel()

    //Skips stream data until the given number of bytes has been consumed.
    //Returns false if cancelled.
    private final boolean ensureAvailable(int target) throws Exception {
        cancelled = false;
        //Reopen stream if already past the target
        if (this.consumed > target) {
            provider.closeStream(stream);
            this.stream = provider.openStream();
            this.consumed = 0;
        }//if
        while (this.consumed < target) {
            if (reportProgress && cancelled) {
                cancelled = false;
                progress = -1;
                return false;
            }//if
            if (reportProgress) {
                // Example: 3000 of 6000 bytes gives 35.
                progress = this.consumed * 70 / target;
            }//if
            //Need to read only byte count required
            int need = target - this.consumed;
            // Reads no more than the bytes left to the target.
            this.consumed += this.stream.read(this.buffer,
                    0,
                    need < buffer.length ? need : buffer.length);
        }//while
        cancelled = false;
        progress = -1;
        return true;
    }//ensureAvailable(int)

    //Fills the buffer around the current position, keeping data already buffered
    protected final boolean fillBuffer() {
        //Centre buffer on the current position
        int len = this.buffer.length / 2;
        int start = this.pos - len;
        //Can't read at negative addresses
        if (start < 0) {
            start = 0;
        }//if
        len = this.capacity - start;
        //We only accept as many bytes as the array size
        if (len > this.buffer.length) {
            len = this.buffer.length;
        }//if
        //Check how much data can be retained
        int wasLen = 0;
        // When the new start lies inside the old range, its tail is kept. Example: old range
        // 0..4095, new start 2048 keeps 2048 bytes and reads 2048.
        int offset = start - this.bufStart;
        // A start before the old range keeps nothing.
        if (offset >= 0) {
            //Move retained data to the buffer start
            wasLen = this.bufLen - offset;
            if (wasLen > 0) {
                System.arraycopy(this.buffer, offset,
                        this.buffer, 0, wasLen);
            } else {
                wasLen = 0;
            }//else
        }//if
        int destLen = len - wasLen;
        //Set new ranges
        this.bufLen = len;
        this.bufStart = start;
        if (destLen > 0) {
            try {
                //Skip stream to the first byte to read
                if (!ensureAvailable(this.bufStart + wasLen)) {
                    resetBuffer();
                    return false;
                }//if
                while (destLen > 0) {
                    int bytesRead = this.stream.read(this.buffer, wasLen, destLen);
                    destLen -= bytesRead;
                    wasLen += bytesRead;
                    this.consumed += bytesRead;
                }//while
            } catch (Exception e) {
                resetBuffer();
                return false;
            }//catch
        }//if
        return true;
    }//fillBuffer()

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("is");
    }

    public static void staticSuperCleaningRoutine() {}

    //Opens and closes the streams of a data source
    public interface TStreamProvider {
        //Opens a new stream at the start of the data
        public abstract InputStream openStream() throws Exception;

        //Closes a stream
        public abstract void closeStream(InputStream read);

        //Releases the data source
        public abstract void cleanup();

    }//TStreamProvider

}//class ProviderStream
