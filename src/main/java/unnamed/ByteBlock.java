package unnamed;

import calrarel.CalraRel;

public abstract class ByteBlock {

    static {
        CalraRel.classLoaded("es");
    }

    public byte[] data;

    public byte[] key;

    public int length;

    public final void assign(final byte[] data, final byte[] key,
            final int length) {
        this.data = data;
        this.key = key;
        this.length = length;
    }

    /**
     * Output length equals input length; an empty array gives an empty array.
     */
    public static final byte[] toBytes(final char[] chars) {
        final byte[] buffer = new byte[chars.length];
        for (int index = 0; index != buffer.length; ++index) {
            buffer[index] = (byte) chars[index];
        }
        return buffer;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("es");
    }

    /**
     * Has no static fields to reset, so this does nothing.
     */
    public static void staticSuperCleaningRoutine() {
    }

}
