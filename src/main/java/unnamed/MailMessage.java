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
 * account it came from. Flag 0x10 marks it new, 0x2000 not received whole.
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
        String from = "", subject = "", date = "";
        int end = headLen < headerEnd ? headLen : headerEnd;
        int start = 0;
        for (int i = 0; i < end; i++) {
            if (headBuf[i] == '\n') {
                StringBuffer sb = new StringBuffer();
                for (int k = start; k < i && headBuf[k] != '\r'; k++) {
                    sb.append((char) (headBuf[k] & 0xff));
                }
                String line = sb.toString();
                String lower = line.toLowerCase();
                if (lower.startsWith("from:")) {
                    from = line.substring(5).trim();
                } else if (lower.startsWith("subject:")) {
                    subject = line.substring(8).trim();
                } else if (lower.startsWith("date:")) {
                    date = line.substring(5).trim();
                }
                start = i + 1;
            }
        }
        header = sUid + '\n' + from + '\n' + subject + '\n' + date;
        this.fileId = fileId;
        this.size = msgSize;
        this.headerEnd = headerEnd;
        if (!full) {
            flags |= 0x2000;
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

    String getTitle() {
        return field(1) + ": " + field(2);
    }

    Image getIcon() {
        return null;
    }

    /** Opening the message clears its new mark. */
    ActionHandler createEditor(int index) {
        flags &= ~0x10;
        form = new Form(field(2));
        form.append(new StringItem(MailMan.getText("mv00"), field(1)));
        form.append(new StringItem(MailMan.getText("ot04"), field(2)));
        form.append(new StringItem(MailMan.getText("mv01"), field(3)));
        StringBuffer text = new StringBuffer();
        try {
            FileSystem f = FileSystem.open(FileSystem.getDirectoryPath() + fileId + ".eml", 2);
            if (f != null) {
                int n = f.getAttributes();
                if (n > headerEnd + 4096) {
                    n = headerEnd + 4096;
                }
                byte[] b = new byte[n];
                n = f.read(b, 0, n);
                f.close();
                for (int i = headerEnd; i < n; i++) {
                    if (b[i] != '\r') {
                        text.append((char) (b[i] & 0xff));
                    }
                }
            }
        } catch (Throwable e) {
        }
        form.append(new StringItem(MailMan.getText("ot07"), text.toString()));
        form.addCommand(new Command(MailMan.getText("mi00"), Command.BACK, 100));
        return this;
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
