/*
 * Base for items kept as binary records and linked through next. Each carries flags, a uid, and a
 * record id and position that start at -1. Subclasses pair readFrom with serialize and supply a
 * title, icon and editor. By default any item may be removed and no copy is made for a move.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

abstract class MailItem
{
    int  flags = 0;
    long uid = 0L;
    int recordId = -1;
    int position = -1;
    MailItem next = null;
    static final int TYPE_ROOT = 16; // 0x10
    static final int TYPE_CHAR = 128; // 0x80
    static final int TYPE_VOID = 1;
    static final int TYPE_CASE = 2;
    static final int TYPE_INT = 3;
    static final int TYPE_LONG = 4;
    static final int TYPE_DOUBLE = 6;
    static final int TYPE_NULL = 7;
    static final int TYPE_BYTES = 8;
    static final int TYPE_LIST = 10;
    static final int TYPE_MAP = 11;

    static
    {
        CalraRel.classLoaded("dy");
    }

    MailItem copyForMove() throws Throwable
    {
        return null;
    }

    // reads a big-endian int at the given offset
    static int readIntAt(byte[] buffer, int offset)
    {
        // For example, bytes 0x00 0x00 0x01 0x02 give 258. offset + 3 must lie within buffer, and
        // the increments change only the local copy of offset.
        return ((buffer[offset++] & 0xFF) << 24)
               + ((buffer[offset++] & 0xFF) << 16)
               + ((buffer[offset++] & 0xFF) << 8)
               + (buffer[offset++] & 0xFF);
    }

    abstract boolean readFrom(byte[] buffer, int length) throws Throwable;

    boolean allowRemove(int mode)
    {
        return true;
    }

    abstract String getTitle();

    abstract ActionHandler createEditor(int index);

    abstract Image getIcon();

    abstract RecordBuffer serialize() throws Throwable;

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dy");
    }

    public static void staticSuperCleaningRoutine() {}
}
