/*
 * Computes SHA-1 over input fed as big-endian 32-bit words: loadWord fills a 16-word block and
 * runs processBlock when it is full, setLength places the 64-bit message length in the last two
 * words, and digestInto completes through HashBase's finish, writes the 20-byte result and resets.
 * The chaining values H1 to H5 and the word buffer are the state shared between these calls.
 */
package unnamed;

import calrarel.CalraRel;

public final class Sha1Digest extends HashBase {

    /**
     * Holds the 16 input words and, during processBlock, the 64 expanded ones; it is zeroed after
     * each block so unfilled words act as zero padding.
     */
    private int words[] = new int[80];
    private int buf_off;
    private int H1;
    private int H2;
    private int H3;
    private int H4;
    private int H5;

    static {
      CalraRel.classLoaded("ek");
    }

    public Sha1Digest() {
      reset();
    }

    public final String getAlgorithmName() {
      return "SHA-1";
    }

    public final int getDigestLength() {
      return 20;
    }

    public final void loadWord(byte val[], int valOff) {
      // Bytes 01 02 03 04 become the word 0x01020304.
      words[buf_off++] = ((val[valOff] & 255) << 24)
        | ((val[valOff + 1] & 255) << 16)
          | ((val[valOff + 2] & 255) << 8)
            | (val[valOff + 3] & 255);
      if (buf_off == 16) {
        processBlock();
      }
    }
    
    private void writeInt(int val, byte dest[], int index) {
      dest[index] = (byte)(val >>> 24);
      dest[index + 1] = (byte)(val >>> 16);
      dest[index + 2] = (byte)(val >>> 8);
      dest[index + 3] = (byte)val;
    }

    public final void setLength(long val) {
      // The length needs words 14 and 15; with more than 14 words already loaded, the block is
      // processed first and the length goes into a fresh zeroed block.
      if (buf_off > 14) {
        processBlock();
      }
      words[14] = (int)(val >>> 32);
      words[15] = (int)(val & -1L);
    }

    public final int digestInto(byte dest[], int off) {
      finish();
      writeInt(H1, dest, off);
      writeInt(H2, dest, off + 4);
      writeInt(H3, dest, off + 8);
      writeInt(H4, dest, off + 12);
      writeInt(H5, dest, off + 16);
      // Resetting after output lets the same instance hash another message.
      reset();
      return 20;
    }

    public final void reset() {
      super.reset();
      H1 = 1732584193;
      H2 = -271733879;
      H3 = -1732584194;
      H4 = 271733878;
      H5 = -1009589776;
      buf_off = 0;
      for (int i = 0; i != words.length; i++) {
        words[i] = 0;
      }
    }
    
    private int choose(int a0, int b, int c) {
      return (a0 & b) | (~a0 & c);
    }

    private int parity(int a0, int b, int c) {
      return a0 ^ b ^ c;
    }

    private int majority(int a0, int b, int c) {
      return (a0 & b) | (a0 & c) | (b & c);
    }
    
    private int rotateLeft(int val, int s) {
      return (val << s) | (val >>> (32 - s));
    }

    public final void processBlock() {
      // Expands the schedule: each word is the XOR of the words 3, 8, 14 and 16 places back,
      // rotated left by one bit.
      for (int i = 16; i <= 79; i++) {
        words[i] = rotateLeft((words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16]), 1);
      }
      int a0 = H1;
      int b = H2;
      int c = H3;
      int d = H4;
      int e = H5;
      // Four stages of 20 rounds use choose, parity, majority and parity, each with its own added
      // constant; every round shifts the five working values down one place.
      for (int i = 0; i <= 19; i++) {
        int temp = rotateLeft(a0, 5) + choose(b, c, d) + e + words[i] + 1518500249;
        e = d;
        d = c;
        c = rotateLeft(b, 30);
        b = a0;
        a0 = temp;
      }
      for (int i = 20; i <= 39; i++) {
        int temp = rotateLeft(a0, 5) + parity(b, c, d) + e + words[i] + 1859775393;
        e = d;
        d = c;
        c = rotateLeft(b, 30);
        b = a0;
        a0 = temp;
      }
      for (int i = 40; i <= 59; i++) {
        int temp = rotateLeft(a0, 5) + majority(b, c, d) + e + words[i] - 1894007588;
        e = d;
        d = c;
        c = rotateLeft(b, 30);
        b = a0;
        a0 = temp;
      }
      for (int i = 60; i <= 79; i++) {
        int temp = rotateLeft(a0, 5) + parity(b, c, d) + e + words[i] - 899497514;
        e = d;
        d = c;
        c = rotateLeft(b, 30);
        b = a0;
        a0 = temp;
      }
      // Adding into the chaining values carries this block's result into the next one.
      H1 += a0;
      H2 += b;
      H3 += c;
      H4 += d;
      H5 += e;
      buf_off = 0;
      for (int i = 0; i != words.length; i++) {
        words[i] = 0;
      }
    }
    
    public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ek");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
}
