/*
 * Abstract byte stream whose concrete source is chosen by open, which tests the name against each
 * kind in a fixed order and falls back to a record store. Subclasses supply positioning, raw
 * reads, readByte and writeBytes. The base class builds little-endian int and short reads, boolean
 * and CR-LF line writes on top of those, all through one 4-byte scratch buffer per stream.
 * indexFileName derives a flat ".idx" name from a document name.
 */
package unnamed;

import calrarel.CalraRel;

public abstract class DataStream {
    /**
     * Compared with getPosition in isFull.
     */
    public int capacity;
    public String fileName;

    /**
     * Shared by readInt, readShort and the write helpers, so two of these calls running at once on
     * one stream would overwrite each other's bytes.
     */
    protected byte scratch[] = new byte[4];

    static {
        CalraRel.classLoaded("id");
    }

    protected DataStream(String name) throws Exception {
        fileName = name;
    }

    // Methods

    public static DataStream open(String name) throws Exception {
        // The first test that accepts the name wins, so a name matching several kinds goes to the
        // earliest one. Any name that no test accepts is treated as a record store name.
        if (ResourceLocator.isResource(name))
            return ResourceLocator.open(name);
        else if (PalmDocReader.isPalmFileName(name))
            return PalmDocReader.openPalmFile(name);
        else if (CompressedFile.isTcrFile(name))
            return CompressedFile.openTcrFile(name);
        else if (FileSystemUtil.isZipEntry(name))
            return FileSystemUtil.open(name);
        else if (FileAccess.isSupported(name))
            return FileAccess.open(name, true);
        else
            return RecordStoreFile.open(name);
    }

    public boolean isEof() {
        return false;
    }

    public void flush() { // default: doesn't do anything
    }

    /**
     * Sums each character times its index and keeps the low 12 bits, so the result is 0 to 4095.
     * For example, "ab" gives 0*97 + 1*98 = 98; the first character always has weight 0.
     */
    private static final int hashName(String s) {
        int len = s.length();
        int ret = 0;
        for (int i = 0; i < len; i ++) ret += i * s.charAt(i);
        return ret & 0x0fff;
    }

    public static final String indexFileName(String name) {
        int len;

        if (FileSystemUtil.isZipEntry(name)) {
            // Drops 8 leading chars from a zip entry name and 13 from a resource name before flattening.
            name = name.substring(8);
        }

        if (ResourceLocator.isResource(name)) {
            name = name.substring(13);
        } else {
            name = FileAccess.getFileName(name);
        }
        
        // Turns every separator into '_' so the whole path becomes one flat name.
        name = name.replace(',', '_').replace('.', '_').replace('/', '_').replace(':', '_');

        len = name.length();
        // A name longer than 24 characters keeps its first 20 and adds the hash of characters 20
        // up to len-2; the last character is excluded. The hash has at most 4 digits, so the stem
        // stays at 24 characters or fewer before ".idx".
        if (len > 24) name = name.substring(0, 20) + hashName(name.substring(20, len - 1));

        return name + ".idx";
    }

    public abstract void close();

    public abstract int getPosition();
    public abstract void seek(int pos);
    /**
     * -1 means the subclass reports no progress.
     */
    public int getProgress() {
        return -1;
    }
    public void cancel() { // default: doesn't do anything
    }

    public abstract int read(byte data[], int ofs, int len);
    public abstract boolean tryRead(byte data[], int len);
    public abstract boolean readBack(byte data[], int len);

    public int readInt() throws Exception {
        // Cleared first so that a short read leaves the missing high bytes at zero instead of
        // stale values.
        scratch[0] = scratch[1] = scratch[2] = scratch[3] = 0;
        read(scratch, 0, 4);
        // Little-endian: the bytes 01 02 00 00 give 1 + (2 << 8) = 513.
        return (scratch[0] & 0xff) + ((scratch[1] & 0xff) << 8) + ((scratch[2] & 0xff) << 16) + ((scratch[3] & 0xff) << 24);
    }

    public int readShort() throws Exception {
        scratch[0] = scratch[1] = 0;
        read(scratch, 0, 2);
        // The result is unsigned, 0 to 65535.
        return (scratch[0] & 0xff) + ((scratch[1] & 0xff) << 8);
    }

    public boolean readBoolean() throws Exception {
        return readByte() != 0;
    }

    public abstract byte readByte() throws Exception;

    public int readValue() throws Exception {
        // readByte is signed, so values are -128 to 127.
        return readByte();
    }

    public void writeValue(int a) throws Exception {
        writeByte((byte) a);
    }

    public int writeBytes(byte[] b, int pos, int s) throws Exception {
        // The default always throws, so writeInt, writeBoolean, writeByte and writeLine all fail
        // unless a subclass overrides writeBytes.
        throw new Exception();
    }

    public void writeInt(int a) throws Exception {
        scratch[0] = (byte) (a & 255);
        scratch[1] = (byte) (a >> 8 & 255);
        scratch[2] = (byte) (a >> 16 & 255);
        scratch[3] = (byte) (a >> 24 & 255);
        writeBytes(scratch, 0, 4);
    }

    public void writeBoolean(boolean a) throws Exception {
        if (a) {
            scratch[0] = 1;
        } else {
            scratch[0] = 0;
        }
        writeBytes(scratch, 0, 1);
    }

    public void writeByte(byte a) throws Exception {
        scratch[0] = a;
        writeBytes(scratch, 0, 1);
    }

    public void writeLine(String line) throws Exception {
        // Encodes with the platform default charset, then appends CR (13) and LF (10) in a single
        // writeBytes call.
        byte lb[] = line.getBytes();
        int pos = lb.length;
        byte b[] = new byte[pos + 2];
        System.arraycopy(lb, 0, b, 0, pos);
        b[pos++] = 13;
        b[pos++] = 10;
        writeBytes(b, 0, pos);
    }

    public boolean isFull() {
        // True once the position reaches capacity; for example, with capacity 100, position 100 is
        // full and position 99 is not.
        return getPosition() > capacity - 1;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("id");
    }

    public static void staticSuperCleaningRoutine() {}
}
