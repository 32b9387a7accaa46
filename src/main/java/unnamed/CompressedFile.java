package unnamed;

import calrarel.CalraRel;

//Reads a dictionary-compressed file: each source byte stands for a word from the dictionary.
public class CompressedFile
        extends BufferedInput {

    //Block of source bytes being decoded
    private byte[] chunk = new byte[0x100];
    //Compressed source file
    private DataStream source;
    //Position of the compressed data after the dictionary
    private int dataOffset;
    //Tells that the page index could not be loaded
    private boolean indexMissing;

    //Progress of index building (0..70), or -1 when idle
    private int progress = -1;
    //Requests cancelling of index building
    private boolean cancelled;

    //To receive word codes from byte codes
    private byte[][] dictionary = new byte[0x100][];

    //Identification data
    private static final int MAGIC1 = 0x2D382121;
    private static final int MAGIC2 = 0x21746942;
    private static final byte FLAG_DICTIONARY = (byte) 0x21;

    //Block length
    private static final int BLOCK = 0x1000;

    //Decoded position of the start of each source block
    private int[] pageOffsets;

    static {
        CalraRel.classLoaded("it");
    }

    //Name of the index file: the index file name with a last letter 'y'
    public static final String indexName(String name) {
        name = DataStream.indexFileName(name);
        // Index file name with its last letter replaced by 'y'.
        return name.substring(0, name.length() - 1) + 'y';
    }//indexName

    private final boolean loadIndex() {
        boolean usable = true;
        DataStream find = null;
        try {
            find = RecordStoreFile.open(indexName(fileName));
            //Index must match the source file length
            if (find.readInt() != this.source.capacity) {
                throw new Exception();
            }//if
            this.capacity = find.readInt();
            //Number of source blocks
            int amt = (this.source.capacity - this.dataOffset + BLOCK - 1) / BLOCK;
            if (find.capacity != 12 + 4 * amt) {
                throw new Exception();
            }//if
            if (find.readInt() != amt) {
                throw new Exception();
            }//if
            this.pageOffsets = new int[amt];
            for (int c = 0; c < amt; c++) {
                this.pageOffsets[c] = find.readInt();
            }//for
        } catch (Exception e) {
            usable = false;
        }//catch
        if (find != null) {
            // Closed whether loading worked or not.
            find.close();
        }//if
        return usable;
    }//loadIndex()

    private final void saveIndex() {
        DataStream find = null;
        try {
            int amt = (this.source.capacity - this.dataOffset + BLOCK - 1) / BLOCK;
            //Don't save without enough space
            if (RecordStoreFile.availableSpace() < amt * 4 + 4 + 100) {
                throw new Exception();
            }//if
            find = RecordStoreFile.open(indexName(this.fileName));
            find.writeInt(this.source.capacity);
            find.writeInt(this.capacity);
            find.writeInt(amt);
            for (int c = 0; c < amt; c++) {
                find.writeInt(this.pageOffsets[c]);
            }//for
        } catch (Exception e) {
        }//catch
        if (find != null) {
            find.close();
        }//if
    }//saveIndex

    //Decodes the whole source to find the decoded length and block positions
    public void buildIndex() {
        // Decodes from dataOffset, wherever an earlier build or read left the source, through
        // the buffer, whose decoded text is then gone.
        GameUtil.collectGarbage();
        int pageLim = (this.source.capacity - this.dataOffset + BLOCK - 1) / BLOCK;
        pageOffsets = new int[pageLim];
        this.capacity = 0;
        this.cancelled = false;
        this.source.seek(this.dataOffset);
        resetBuffer();
        for (int pageNum = 0; pageNum < pageLim; pageNum++) {
            // Progress runs 0..69 while building.
            this.progress = pageNum * 70 / pageLim;
            // Decoded position where source block pageNum begins.
            this.pageOffsets[pageNum] = this.capacity;
            int need = BLOCK;
            extract:
            while (need > 0) {
                int len = need > this.buffer.length ? this.buffer.length : need;
                int got = this.source.read(this.buffer, 0, len);
                // Zero bytes read means the source has ended.
                if (got == 0) {
                    break extract;
                }//if
                need -= got;
                //Add the word lengths of the read codes
                for (int c = 0; c < got; c++) {
                    int rem = this.buffer[c] & 0xFF;
                    // A null word means the code decodes to nothing.
                    if (this.dictionary[rem] != null) {
                        this.capacity += this.dictionary[rem].length;
                    }//if
                }//for
                if (this.cancelled) {
                    // A cancelled build leaves capacity partial, saves no index and leaves
                    // indexMissing set.
                    this.progress = -1;
                    return;
                }//if
            }//while
        }//for
        saveIndex();
        this.progress = -1;
        this.indexMissing = false;
    }//buildIndex

    private CompressedFile(DataStream source)
            throws Exception {
        super(source.fileName, true);
        this.source = source;
        //Read identifier
        int check;
        check = source.readInt();
        if (check == MAGIC1) {
            check = source.readInt();
            if (check == MAGIC2) {
                byte flags = source.readByte();
                if (flags == FLAG_DICTIONARY) {
                    //Read the dictionary: a length byte and the word for each code
                    for (int c = 0; c < 0x100; c++) {
                        // Each dictionary entry is a length byte then that many bytes; length 0
                        // stores null.
                        int len = source.readByte() & 0xFF;
                        if (len > 0) {
                            this.dictionary[c] = new byte[len];
                            source.read(this.dictionary[c], 0, len);
                        } else {
                            this.dictionary[c] = null;
                        }//if
                    }//for
                    // Compressed data starts right after the dictionary.
                    this.dataOffset = source.getPosition();
                    GameUtil.collectGarbage();
                    // Length stays 0 until an index is loaded or built.
                    this.capacity = 0;
                    indexMissing = !loadIndex();
                } else {
                    throw new Exception();
                }//if
            } else {
                throw new Exception();
            }//if
        } else {
            throw new Exception();
        }//if
    }//Constructor

    public static final boolean isTcrFile(String fileName) {
        return fileName.toUpperCase().endsWith(".TCR");
    }//isTcrFile()

    //Opens a compressed file, or a notice file if the format is bad
    public static final DataStream openTcrFile(String fileName)
            throws Exception {
        DataStream source = DirectoryReader.open(fileName, true);
        try {
            return new CompressedFile(source);
        } catch (Exception e) {
            source.close();
            // A bad header closes the source and gives a notice file instead of an exception.
            return DataStream.open("resource:res/badformat.txt");
        }//catch
    }//openTcrFile(String)

    //Close
    public void close() {
        this.source.close();
    }//close()

    //Positions the source at the code that ends at or after the decoded
    //location and returns the decoded position reached
    private final int locate(int loc)
            throws Exception {
        //Binary search of the block containing the location
        int num = this.pageOffsets.length - 1;
        int num2 = 0;
        while (num != num2) {
            int mid = (num + num2) / 2;
            if (loc < this.pageOffsets[mid]) {
                num = mid;
            } else {
                if (num2 == mid) {
                    num = num2;
                } else {
                    num2 = mid;
                }//else
            }//else
        }//while
        //Go to the block start
        this.source.seek(BLOCK * num + dataOffset);
        int ptr = this.pageOffsets[num];
        //Decode lengths until the location is reached
        while (ptr != loc) {
            int pos = source.getPosition();
            this.source.read(chunk, 0, chunk.length);
            for (int c = 0; c < chunk.length; c++) {
                int rem = chunk[c] & 0xFF;
                if (dictionary[rem] != null) {
                    ptr += dictionary[rem].length;
                }//if
                // Stops at the first word that reaches loc. A word crossing loc returns its end,
                // so decoded positions always fall on word boundaries.
                if (ptr >= loc) {
                    //Continue after this code
                    this.source.seek(pos + c + 1);
                    return ptr;
                }//if
            }//for
        }//while
        return ptr;
    }//locate

    //Decodes data around the current position into the buffer
    protected final boolean fillBuffer() {
        // Centres the buffer on the position, moved to a word boundary by locate.
        bufStart = this.pos - this.buffer.length / 2;
        if (bufStart < 0) {
            bufStart = 0;
        }//if
        try {
            bufStart = locate(bufStart);
            bufLen = this.capacity - this.bufStart;
            if (this.bufLen > this.buffer.length) {
                this.bufLen = this.buffer.length;
            }//if
            //Decode until buffer full
            int copied = 0;
            loop:
            while (true) {
                this.source.read(chunk, 0, chunk.length);
                for (int c = 0; c < chunk.length; c++) {
                    int rem = chunk[c] & 0xFF;
                    if (dictionary[rem] != null) {
                        int len = dictionary[rem].length;
                        //Stop before a word that doesn't fit
                        if (copied + len > bufLen) {
                            this.bufLen = copied;
                            break loop;
                        }//if
                        System.arraycopy(dictionary[rem], 0,
                                this.buffer, copied, len);
                        copied += len;
                    }//if
                }//for
            }//while
        } catch (Exception e) {
            resetBuffer();
            return false;
        }//catch
        return true;
    }//fillBuffer()

    public int getProgress() {
        //Progress of index building
        return this.progress;
    }//getProgress()

    public void cancel() {
        //Request cancelling of index building
        this.cancelled = true;
    }//cancel()

    //Tells that the index is missing and must be built
    public boolean needsIndex() {
        // True means the index is missing and buildIndex must run.
        return this.indexMissing;
    }//needsIndex()

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("it");
    }

    public static void staticSuperCleaningRoutine() {}

}//class CompressedFile
