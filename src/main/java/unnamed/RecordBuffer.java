/*
 * Collects serialized record bytes and lets callers reach the backing array directly.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import calrarel.CalraRel;

class RecordBuffer extends ByteArrayOutputStream
{
    static
    {
        CalraRel.classLoaded("dz");
    }

    public RecordBuffer(int size)
    {
        super(size);
    }

    // returns the internal buffer without copying
    byte[] getBuffer()
    {
        // The array may be longer than size(); only its first size() bytes hold written data.
        return buf;
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dz");
    }

    public static void staticSuperCleaningRoutine() {}
}
