package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Stored mail account record. serialize always writes record version 8. readFrom also accepts
 * older versions, and fields absent from an older record keep the defaults set above.
 */
class AccountSettings extends MailItem
{
    static final int BUFFER_SIZE = 256;

    int    status;
    String accountName    = "";
    String displayName    = "";
    String emailAddress   = "";
    String loginName      = "";
    String popHost        = "pop..ru";
    int    popPort        = 110;
    String smtpHost       = "smtp..ru";
    int    smtpPort       = 25;
    int    encryptionMode = 2;
    boolean useStartTls   = true;
    boolean smtpAuth      = false;
    int    bufferSize     = 512;
    int    maxMessageSize = 15872;
    String replyAddress   = "";
    String signature      = "";
    String bccAddress     = "";
    long   lastSyncTime   = 0L;
    int    maxMessages    = 0;
    boolean deleteAfterFetch = false;
    int    fetchCount     = 0;
    boolean keepCopy      = false;
    boolean checkEnabled  = false;
    int    popSslPort     = 995;
    int    smtpSslPort    = 465;
    int    timeoutSeconds = 10;
    boolean sslEnabled    = false;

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
     * Always returns true. A record shorter than its version implies throws EOFException from the
     * stream, and fields already read stay assigned.
     */
    boolean readFrom(byte[] data, int length) throws Throwable
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, length);
        DataInputStream dis = new DataInputStream(bais);

        flags = dis.readInt();
        uid = dis.readLong();

        // The version byte decides how many trailing groups follow. A version-5 record reads
        // exactly like version 4, because no field is gated on 5.
        byte version = dis.readByte();

        accountName    = dis.readUTF();
        displayName    = dis.readUTF();
        emailAddress   = dis.readUTF();
        loginName      = dis.readUTF();
        popHost        = dis.readUTF();
        smtpHost       = dis.readUTF();
        popPort        = dis.readInt();
        smtpPort       = dis.readInt();
        encryptionMode = dis.readByte();
        useStartTls    = dis.readBoolean();
        smtpAuth       = dis.readBoolean();
        bufferSize     = dis.readInt();
        maxMessageSize = dis.readInt();

        // later record versions append further fields
        if(version >= 2)
        {
            replyAddress = dis.readUTF();
            signature    = dis.readUTF();

            if(version >= 3)
            {
                bccAddress = dis.readUTF();

                if(version >= 4)
                {
                    lastSyncTime = dis.readLong();

                    if(version >= 6)
                    {
                        fetchCount       = dis.readInt();
                        maxMessages      = dis.readInt();
                        deleteAfterFetch = dis.readBoolean();

                        if(version >= 7)
                        {
                            keepCopy      = dis.readBoolean();
                            checkEnabled  = dis.readBoolean();
                            popSslPort    = dis.readInt();
                            smtpSslPort   = dis.readInt();

                            if(version >= 8)
                            {
                                timeoutSeconds = dis.readInt();
                                sslEnabled     = dis.readBoolean();
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    static void loadIcons()
    {
        if(imagesLoaded)
            return;

        // The flag is set before loading, so a failing load is not retried until
        // staticSuperCleaningRoutine clears it.
        imagesLoaded = true;
        selectedIcon = MailMan.loadImage("accsel.png");
        normalIcon = MailMan.loadImage("acc.png");
    }

    String getTitle()
    {
        return displayName;
    }

    Image getIcon()
    {
        loadIcons();

        // Flag bit 0x10 selects the highlighted icon.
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
        // This is only the initial capacity. The buffer grows as needed, so a low estimate costs a
        // reallocation, not data. writeUTF adds a 2-byte length and may use up to 3 bytes per
        // char.
        int estimatedSize = 13 + accountName.length() + displayName.length() + emailAddress.length()
                + loginName.length() + popHost.length() + smtpHost.length() + 12 + 4 + 4 + 1 + 1 + 1 + 4 + 4
                + replyAddress.length() + signature.length() + 4 + 8 + 4 + 4 + 1 + 1 + 1 + 4 + 4 + 1 + 4 + 32;

        RecordBuffer rb = new RecordBuffer(estimatedSize);
        DataOutputStream dos = new DataOutputStream(rb);

        dos.writeInt(flags);
        dos.writeLong(uid);
        // Field order below must match readFrom exactly. A new field goes at the end, behind a
        // bumped version and a matching readFrom branch.
        dos.writeByte(8); // record version

        dos.writeUTF(accountName);
        dos.writeUTF(displayName);
        dos.writeUTF(emailAddress);
        dos.writeUTF(loginName);
        dos.writeUTF(popHost);
        dos.writeUTF(smtpHost);
        dos.writeInt(popPort);
        dos.writeInt(smtpPort);
        dos.writeByte(encryptionMode);
        dos.writeBoolean(useStartTls);
        dos.writeBoolean(smtpAuth);
        dos.writeInt(bufferSize);
        dos.writeInt(maxMessageSize);
        dos.writeUTF(replyAddress);
        dos.writeUTF(signature);
        dos.writeUTF(bccAddress);
        dos.writeLong(lastSyncTime);
        dos.writeInt(fetchCount);
        dos.writeInt(maxMessages);
        dos.writeBoolean(deleteAfterFetch);
        dos.writeBoolean(keepCopy);
        dos.writeBoolean(checkEnabled);
        dos.writeInt(popSslPort);
        dos.writeInt(smtpSslPort);
        dos.writeInt(timeoutSeconds);
        dos.writeBoolean(sslEnabled);

        dos.flush();

        return rb;
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dx");
        imagesLoaded = false;
        normalIcon = null;
        selectedIcon = null;
    }

    /**
     * Dropping the cached icons and the flag makes the next loadIcons load them again.
     */
    public static void staticSuperCleaningRoutine()
    {
        imagesLoaded = false;
        normalIcon = null;
        selectedIcon = null;
    }
}
