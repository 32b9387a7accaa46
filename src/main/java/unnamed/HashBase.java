package unnamed;

import calrarel.CalraRel;

/**
 * A digest over 32-bit words: update hands the bytes on to loadWord four at a time, finish pads
 * the message (0x80, zeros to a word, the bit length) and compresses the last block.
 */
public abstract class HashBase {
    private byte[] word;
    private int wordOff;
    private long byteCount;

    static {
        CalraRel.classLoaded("HashBase");
    }

    protected HashBase() {
        word = new byte[4];
    }

    public void update(byte in) {
        word[wordOff++] = in;
        if (wordOff == word.length) {
            loadWord(word, 0);
            wordOff = 0;
        }
        byteCount++;
    }

    public void finish() {
        long bitLength = byteCount << 3;
        update((byte) 128);
        while (wordOff != 0) {
            update((byte) 0);
        }
        setLength(bitLength);
        processBlock();
    }

    public void reset() {
        byteCount = 0;
        wordOff = 0;
    }

    public abstract void loadWord(byte[] in, int off);

    public abstract void setLength(long bitLength);

    public abstract void processBlock();

    public abstract int digestInto(byte[] out, int off);

    public abstract String getAlgorithmName();

    public abstract int getDigestLength();

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("HashBase");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
