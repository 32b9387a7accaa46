package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import calrarel.CalraRel;
import calrarel.FakeDisplay;

/**
 * A received message (record types 1 and 4) and the screen that shows it. header holds the UID,
 * From, Subject and Date lines; the message itself is the file <fileId>.eml, timestamp names the
 * account it came from. Flag 0x10 marks it new, 0x2000 not received whole, 0x200 to be fetched whole
 * and 0x400 to be deleted on the server at the next receive. Type 4 is the folder that the inbox
 * moves messages to.
 */
class MailMessage extends MailItem implements ActionHandler, CommandListener {

    String header = "";
    long fileId = -1L;
    long timestamp;
    int size;
    int headerEnd;
    FakeDisplay display;
    ActionHandler listener;
    Form form;

    static {
        CalraRel.classLoaded("MailMessage");
    }

    public MailMessage() {
    }

    /**
     * Takes the message received from the server: its size there, UID, file, the bytes saved and
     * where its header ends, and the header's first headLen bytes.
     */
    boolean initFrom(int msgSize, String sUid, long fileId, int totalBytes, int headerEnd, boolean full, boolean partial, byte[] headBuf, int headLen) {
        int end = headLen < headerEnd ? headLen : headerEnd;
        String from = decodeWords(headerValue(headBuf, end, "from:"));
        String subject = decodeWords(headerValue(headBuf, end, "subject:"));
        String date = headerValue(headBuf, end, "date:");
        header = sUid + '\n' + from + '\n' + subject + '\n' + date;
        this.fileId = fileId;
        this.size = msgSize;
        this.headerEnd = headerEnd;
        if (!full) {
            flags |= 0x2000;
        } else {
            flags &= ~0x200;
        }
        return true;
    }

    /** Line n of header: 0 UID, 1 From, 2 Subject, 3 Date. */
    String field(int n) {
        int start = 0;
        for (int i = 0; i < n && start >= 0; i++) {
            start = header.indexOf('\n', start);
            start = start < 0 ? -1 : start + 1;
        }
        if (start < 0) {
            return "";
        }
        int end = header.indexOf('\n', start);
        return end < 0 ? header.substring(start) : header.substring(start, end);
    }

    /** A message to be deleted at the next receive shows a cross. */
    String getTitle() {
        return ((flags & 0x400) != 0 ? "\u00d7 " : "") + field(1) + ": " + field(2);
    }

    Image getIcon() {
        return null;
    }

    /** Opening the message clears its new mark; one not received whole is fetched whole at the next receive. */
    ActionHandler createEditor(int index) {
        flags &= ~0x10;
        if ((flags & 0x2000) != 0) {
            flags |= 0x200;
        }
        form = new Form(field(2));
        form.append(new StringItem(MailMan.getText("mv00"), field(1)));
        form.append(new StringItem(MailMan.getText("ot04"), field(2)));
        form.append(new StringItem(MailMan.getText("mv01"), field(3)));
        StringBuffer text = new StringBuffer();
        try {
            FileSystem f = FileSystem.open(FileSystem.getDirectoryPath() + fileId + ".eml", 2);
            if (f != null) {
                int n = f.getLength();
                if (n > headerEnd + 4096) {
                    n = headerEnd + 4096;
                }
                byte[] b = new byte[n];
                n = f.read(b, 0, n);
                f.close();
                int start = headerEnd < n ? headerEnd : n;
                String type = headerValue(b, start, "content-type:").toLowerCase();
                String encoding = headerValue(b, start, "content-transfer-encoding:").toLowerCase();
                int cs = type.indexOf("charset=");
                String charset = cs < 0 ? "" : type.substring(cs + 8);
                if (charset.indexOf(';') >= 0) {
                    charset = charset.substring(0, charset.indexOf(';'));
                }
                if (encoding.startsWith("base64")) {
                    n = decodeTransfer(b, start, n, 0);
                } else if (encoding.startsWith("quoted-printable")) {
                    n = decodeTransfer(b, start, n, 1);
                }
                String s = decodeText(b, start, n, charset.replace('"', ' ').trim());
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) != '\r') {
                        text.append(s.charAt(i));
                    }
                }
            }
        } catch (Throwable e) {
        }
        form.append(new StringItem(MailMan.getText("ot07"), text.toString()));
        form.addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 100));
        return this;
    }

    /** The value of the header name ("subject:") in b[0..end), its folded lines joined; a byte is a char. */
    static String headerValue(byte[] b, int end, String name) {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < end; i++) {
            if (b[i] != '\n') {
                if (b[i] != '\r') {
                    line.append((char) (b[i] & 0xff));
                }
            } else if (i + 1 >= end || b[i + 1] != ' ' && b[i + 1] != '\t') {
                String s = line.toString();
                if (s.toLowerCase().startsWith(name)) {
                    return s.substring(name.length()).trim();
                }
                line.setLength(0);
            }
        }
        return "";
    }

    /** Header text with its encoded words (=?charset?B|Q?text?=) decoded; blanks between two words go. */
    static String decodeWords(String s) {
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        boolean word = false;
        for (int start; (start = s.indexOf("=?", pos)) >= 0; ) {
            int q = s.indexOf('?', start + 2);
            int end = q < 0 ? -1 : s.indexOf("?=", q + 3);
            if (end < 0 || s.charAt(q + 2) != '?') {
                break;
            }
            if (!word || s.substring(pos, start).trim().length() > 0) {
                sb.append(s.substring(pos, start));
            }
            byte[] b = s.substring(q + 3, end).getBytes();
            int n = decodeTransfer(b, 0, b.length, Character.toUpperCase(s.charAt(q + 1)) == 'B' ? 0 : 2);
            sb.append(decodeText(b, 0, n, s.substring(start + 2, q)));
            pos = end + 2;
            word = true;
        }
        return sb.append(s.substring(pos)).toString();
    }

    /**
     * Decodes b[off..end) in place: mode 0 base64, 1 quoted-printable, 2 the Q form of headers (_ is
     * a blank). Returns where the bytes end.
     */
    static int decodeTransfer(byte[] b, int off, int end, int mode) {
        int out = off, bits = 0, count = 0;
        for (int i = off; i < end; i++) {
            int c = b[i] & 0xff;
            if (mode == 0) {
                int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(c);
                if (v >= 0) {
                    bits = bits << 6 | v;
                    count += 6;
                    if (count >= 8) {
                        count -= 8;
                        b[out++] = (byte) (bits >> count);
                    }
                }
            } else if (c == '=' && i + 1 < end && (b[i + 1] == '\r' || b[i + 1] == '\n')) {
                // a soft line break
                i += b[i + 1] == '\r' && i + 2 < end ? 2 : 1;
            } else if (c == '=' && i + 2 < end && Character.digit((char) b[i + 1], 16) >= 0 && Character.digit((char) b[i + 2], 16) >= 0) {
                b[out++] = (byte) (Character.digit((char) b[i + 1], 16) * 16 + Character.digit((char) b[i + 2], 16));
                i += 2;
            } else {
                b[out++] = (byte) (c == '_' && mode == 2 ? ' ' : c);
            }
        }
        return out;
    }

    /** b[off..end) as text of the charset: UTF-8, a one-byte charset through MailMan.charsetTable, else a byte is a char. */
    static String decodeText(byte[] b, int off, int end, String charset) {
        int n = MailMan.charsetNumber(charset);
        if (n >= 100) {
            try {
                return new String(b, off, end - off, "UTF-8");
            } catch (Exception e) {
            }
        }
        String table = MailMan.charsetTable(n);
        StringBuffer sb = new StringBuffer();
        for (int i = off; i < end; i++) {
            int c = b[i] & 0xff;
            sb.append(c >= 0x80 && table != null ? table.charAt(c - 0x80) : (char) c);
        }
        return sb.toString();
    }

    /**
     * The inbox's delete (mode 0) marks the message to be deleted on the server and here at the
     * next receive; other deletes remove it, with its file unless it moves (mode 50).
     */
    boolean allowRemove(int mode) {
        if (mode == 0 && (flags & 15) == 1) {
            flags |= 0x400;
            return false;
        }
        if (mode != 50) {
            try {
                FileSystem.deleteFile(FileSystem.getDirectoryPath() + fileId + ".eml");
            } catch (Throwable e) {
            }
        }
        return true;
    }

    /** The copy that the inbox's move saves to its folder, without the inbox's marks 0x400 and 0x200. */
    MailItem copyForMove() throws Throwable {
        RecordBuffer rb = serialize();
        MailMessage copy = new MailMessage();
        copy.readFrom(rb.getBuffer(), rb.size());
        copy.flags &= ~0x600;
        return copy;
    }

    public void open(FakeDisplay display, ActionHandler listener) {
        this.display = display;
        this.listener = listener;
        show();
    }

    public void show() {
        display.setCurrent(form);
        form.setCommandListener(this);
    }

    public boolean accept(int index, MailItem item) {
        return false;
    }

    public void commandAction(Command c, Displayable d) {
        if (CalraRel.previewCommandAction(this, c, d)) {
            return;
        }
        if (c != null && c.getPriority() == 100) {
            form = null;
            listener.show();
        }
    }

    boolean readFrom(byte[] buffer, int length) throws Throwable {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, length));
        flags = dis.readInt();
        uid = dis.readLong();
        dis.readByte();
        header = dis.readUTF();
        fileId = dis.readLong();
        timestamp = dis.readLong();
        size = dis.readInt();
        headerEnd = dis.readInt();
        return true;
    }

    RecordBuffer serialize() throws Throwable {
        RecordBuffer rb = new RecordBuffer(64 + header.length());
        DataOutputStream dos = new DataOutputStream(rb);
        dos.writeInt(flags);
        dos.writeLong(uid);
        dos.writeByte(1);
        dos.writeUTF(header);
        dos.writeLong(fileId);
        dos.writeLong(timestamp);
        dos.writeInt(size);
        dos.writeInt(headerEnd);
        dos.flush();
        return rb;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("MailMessage");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
