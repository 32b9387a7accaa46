/*
 * Holds one mail account's POP and SMTP settings and converts them to and from a versioned binary
 * record. serialize always writes record version 8 with every field. readFrom reads a record in
 * that same field order, but only the field groups its stored version byte includes, so fields
 * absent from older records keep the values the object already holds. The account icons are static
 * state shared by all instances: loadIcons loads them once, and the two static routines reset
 * them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

class AccountSettings extends MailItem
{
    static final int BUFFER_SIZE = 256;

    int    status;
    String senderName     = "";
    String email          = "";
    String popLogin       = "";
    String popPassword    = "";
    String popHost        = "pop..ru";
    int    popPort        = 110;
    String smtpHost       = "smtp..ru";
    int    smtpPort       = 25;
    /**
     * Stored as a single byte, so only values from -128 to 127 survive a serialize and readFrom
     * round trip.
     */
    int    smtpAuthMode   = 2;
    boolean fetchWhole    = true;
    boolean keepOnServer  = false;
    int    wholeIfUnder   = 512;
    int    maxMessageSize = 15872;
    String smtpLogin      = "";
    String smtpPassword   = "";
    String signature      = "";
    long   createdTime    = 0L;
    int    maxMessages    = 0;
    boolean askBeforeFetch = false;
    int    chunkDelay     = 0;
    boolean popSsl        = false;
    boolean smtpSsl       = false;
    int    popSslPort     = 995;
    int    smtpSslPort    = 465;
    int    topLines       = 10;
    boolean fetchTopLines = false;

    static boolean imagesLoaded;
    static Image normalIcon;
    static Image selectedIcon;

    static
    {
        CalraRel.classLoaded("dx");
        imagesLoaded = false;
        normalIcon = null;
        selectedIcon = null;
    }

    /**
     * Fields must be read in exactly the order serialize writes them, or every later field is
     * misaligned. A record that ends early makes DataInputStream throw EOFException, which
     * propagates, so true comes back only after a complete read.
     */
    boolean readFrom(byte[] data, int length) throws Throwable
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, length);
        DataInputStream dis = new DataInputStream(bais);

        flags = dis.readInt();
        uid = dis.readLong();

        byte version = dis.readByte();

        senderName     = dis.readUTF();
        email          = dis.readUTF();
        popLogin       = dis.readUTF();
        popPassword    = dis.readUTF();
        popHost        = dis.readUTF();
        smtpHost       = dis.readUTF();
        popPort        = dis.readInt();
        smtpPort       = dis.readInt();
        smtpAuthMode   = dis.readByte();
        fetchWhole     = dis.readBoolean();
        keepOnServer   = dis.readBoolean();
        wholeIfUnder   = dis.readInt();
        maxMessageSize = dis.readInt();

        // later record versions append further fields
        if(version >= 2)
        {
            smtpLogin    = dis.readUTF();
            smtpPassword = dis.readUTF();

            if(version >= 3)
            {
                signature = dis.readUTF();

                if(version >= 4)
                {
                    createdTime = dis.readLong();

                    // No group is tied to version 5, so a version 5 record reads the same fields
                    // as version 4. For example, a version 4 record sets createdTime but leaves
                    // chunkDelay, maxMessages and askBeforeFetch at their current values.
                    if(version >= 6)
                    {
                        chunkDelay       = dis.readInt();
                        maxMessages      = dis.readInt();
                        askBeforeFetch   = dis.readBoolean();

                        if(version >= 7)
                        {
                            popSsl        = dis.readBoolean();
                            smtpSsl       = dis.readBoolean();
                            popSslPort    = dis.readInt();
                            smtpSslPort   = dis.readInt();

                            if(version >= 8)
                            {
                                topLines       = dis.readInt();
                                fetchTopLines  = dis.readBoolean();
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * imagesLoaded is set before loading, so later calls return at once without loading again.
     */
    static void loadIcons()
    {
        if(imagesLoaded)
            return;

        imagesLoaded = true;
        selectedIcon = MailMan.loadImage("accsel.png");
        normalIcon = MailMan.loadImage("acc.png");
    }

    String getTitle()
    {
        return email;
    }

    /**
     * Makes sure the shared icons are loaded, then picks the image by bit 0x10 of flags:
     * "accsel.png" when it is set, "acc.png" otherwise.
     */
    Image getIcon()
    {
        loadIcons();

        if((flags & 0x10) != 0)
            return MailMan.loadImage("accsel.png");
        else
            return MailMan.loadImage("acc.png");
    }

    ActionHandler createEditor(int index)
    {
        return new AccountEditor(this, index, 0);
    }

    RecordBuffer serialize() throws Throwable
    {
        // This is only the initial capacity, and the buffer grows if it is short. Strings are
        // counted in chars, though writeUTF adds a two-byte length and may need up to three bytes
        // per char. The leading 13 covers flags, uid and the version byte (4 + 8 + 1).
        int estimatedSize = 13 + senderName.length() + email.length() + popLogin.length()
                + popPassword.length() + popHost.length() + smtpHost.length() + 12 + 4 + 4 + 1 + 1 + 1 + 4 + 4
                + smtpLogin.length() + smtpPassword.length() + 4 + 8 + 4 + 4 + 1 + 1 + 1 + 4 + 4 + 1 + 4 + 32;

        RecordBuffer rb = new RecordBuffer(estimatedSize);
        DataOutputStream dos = new DataOutputStream(rb);

        dos.writeInt(flags);
        dos.writeLong(uid);
        // Must be the highest version readFrom handles, since every field up to fetchTopLines
        // follows.
        dos.writeByte(8); // record version

        dos.writeUTF(senderName);
        dos.writeUTF(email);
        dos.writeUTF(popLogin);
        dos.writeUTF(popPassword);
        dos.writeUTF(popHost);
        dos.writeUTF(smtpHost);
        dos.writeInt(popPort);
        dos.writeInt(smtpPort);
        dos.writeByte(smtpAuthMode);
        dos.writeBoolean(fetchWhole);
        dos.writeBoolean(keepOnServer);
        dos.writeInt(wholeIfUnder);
        dos.writeInt(maxMessageSize);
        dos.writeUTF(smtpLogin);
        dos.writeUTF(smtpPassword);
        dos.writeUTF(signature);
        dos.writeLong(createdTime);
        dos.writeInt(chunkDelay);
        dos.writeInt(maxMessages);
        dos.writeBoolean(askBeforeFetch);
        dos.writeBoolean(popSsl);
        dos.writeBoolean(smtpSsl);
        dos.writeInt(popSslPort);
        dos.writeInt(smtpSslPort);
        dos.writeInt(topLines);
        dos.writeBoolean(fetchTopLines);

        dos.flush();

        return rb;
    }

    /**
     * Runs the same steps as the static initializer, so the icon cache starts empty again.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dx");
        imagesLoaded = false;
        normalIcon = null;
        selectedIcon = null;
    }

    /**
     * Clears the shared icon state without the CalraRel call, so the next loadIcons loads both
     * images again.
     */
    public static void staticSuperCleaningRoutine()
    {
        imagesLoaded = false;
        normalIcon = null;
        selectedIcon = null;
    }
}
