/*
 * Holds one outgoing message and converts it to and from a record's bytes. serialize writes the
 * flags, the uid, a version byte, six UTF strings and the sent time, then two counted arrays in
 * which a count of -1 stands for null; readFrom reads the same fields back in that order.
 * formatBody rewraps text, getTitle builds the label, and createEditor opens a ComposeForm on this
 * message.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * A message of the outbox (record type 2). Flag 0x100 queues it for sending, 0x200 marks it sent,
 * 0x1000 wraps its lines.
 */
class OutgoingMail extends MailItem {

    /**
     * Each string starts out empty rather than null because serialize passes each one to writeUTF.
     */
    String toAddress = "";
    String subject = "";
    String body = "";
    String signature = "";
    String attachment = "";
    String recipientList = "";
    long sentTime;
    /**
     * Null and empty are kept apart on disk: a null array is stored with count -1, an empty one
     * with count 0.
     */
    long[] addressIds;
    Vector recipientNames;
    /**
     * Element i pairs with element i of recipientNames, and serialize reads both at the same
     * index, so the two must stay the same length.
     */
    Vector recipientAddresses;
    byte[] sendData;

    static {
        CalraRel.classLoaded("OutgoingMail");
    }

    public OutgoingMail(boolean isNew) {
    }

    String getCharset() {
        return SettingEntry.getString("charset", "windows-1251");
    }

    String defaultSignature() {
        return MailMan.signatures.size() > 0 ? MailMan.getSignature(0) : "";
    }

    /** Wraps lines longer than 72 characters at their last space. */
    String formatBody(String text) {
        StringBuffer sb = new StringBuffer();
        int lineStart = 0;
        // The offset in sb of the current line's last space, or -1 if the line has had none yet. A
        // line without any space is never broken.
        int lastSpace = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(c);
            if (c == '\n') {
                lineStart = sb.length();
                lastSpace = -1;
            } else if (c == ' ') {
                lastSpace = sb.length() - 1;
            } else if (sb.length() - lineStart > 72 && lastSpace >= 0) {
                sb.setCharAt(lastSpace, '\n');
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
        }
        return sb.toString();
    }

    String getTitle() {
        // A recipient list, when present, replaces the single address in the title.
        String to = recipientList.length() > 0 ? recipientList : toAddress;
        return to + ": " + subject;
    }

    ActionHandler createEditor(int index) {
        return new ComposeForm(this, MailMan.getText("mm02"), index);
    }

    Image getIcon() {
        return null;
    }

    boolean readFrom(byte[] buffer, int length) throws Throwable {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, 0, length));
        flags = dis.readInt();
        uid = dis.readLong();
        // The version byte written by serialize is read past and not checked.
        dis.readByte();
        toAddress = dis.readUTF();
        subject = dis.readUTF();
        body = dis.readUTF();
        signature = dis.readUTF();
        attachment = dis.readUTF();
        recipientList = dis.readUTF();
        sentTime = dis.readLong();
        int n = dis.readInt();
        // A stored count of -1 restores null, and the loop below then runs zero times.
        addressIds = n < 0 ? null : new long[n];
        for (int i = 0; i < n; i++) {
            addressIds[i] = dis.readLong();
        }
        n = dis.readInt();
        recipientNames = n < 0 ? null : new Vector(n);
        recipientAddresses = n < 0 ? null : new Vector(n);
        for (int i = 0; i < n; i++) {
            recipientNames.addElement(dis.readUTF());
            recipientAddresses.addElement(dis.readUTF());
        }
        return true;
    }

    RecordBuffer serialize() throws Throwable {
        RecordBuffer rb = new RecordBuffer(64 + body.length());
        DataOutputStream dos = new DataOutputStream(rb);
        dos.writeInt(flags);
        dos.writeLong(uid);
        dos.writeByte(1);
        dos.writeUTF(toAddress);
        dos.writeUTF(subject);
        dos.writeUTF(body);
        dos.writeUTF(signature);
        dos.writeUTF(attachment);
        dos.writeUTF(recipientList);
        dos.writeLong(sentTime);
        dos.writeInt(addressIds == null ? -1 : addressIds.length);
        for (int i = 0; addressIds != null && i < addressIds.length; i++) {
            dos.writeLong(addressIds[i]);
        }
        dos.writeInt(recipientNames == null ? -1 : recipientNames.size());
        for (int i = 0; recipientNames != null && i < recipientNames.size(); i++) {
            dos.writeUTF((String) recipientNames.elementAt(i));
            dos.writeUTF((String) recipientAddresses.elementAt(i));
        }
        dos.flush();
        return rb;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("OutgoingMail");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
