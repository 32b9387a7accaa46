/*
 * Runs the mail MIDlet's send and receive jobs against GreenMail SMTP and POP3 servers bound to
 * free loopback ports. Helpers build an account for the one GreenMail user, resave it after a
 * field changes, deliver raw messages, read a stored message file back as bytes and start the
 * MIDlet on an empty record store. A job is started by pressing the folder's command; the test
 * joins the sync form's worker thread and reads its status text as the report. Tests then check
 * what GreenMail received or kept, the flags and files of stored messages, and what the viewer
 * shows.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MailTest.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Emulator;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/** Sending and receiving against GreenMail's SMTP and POP3 servers on 127.0.0.1. */
public class MailSyncTest {
    static GreenMail greenMail;
    static GreenMailUser user;

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is closed again before GreenMail
        // binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void servers() throws Exception {
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(freePort(), "127.0.0.1", "smtp"),
                new ServerSetup(freePort(), "127.0.0.1", "pop3")});
        greenMail.start();
        // One mailbox with its own login and password; tests pass either the right password or a
        // wrong one to account.
        user = greenMail.setUser("ivan@example.com", "ivan", "secret");
    }

    @AfterClass
    public static void stop() {
        greenMail.stop();
    }

    /** An account of the GreenMail user, default and checked on receiving, whole messages deleted. */
    static AccountSettings account(MailMan m, String password, long order) {
        // wholeIfUnder is 0, and uid and createdTime both take order, so each account gets its own
        // id. Only order 1 gets flags 0x110; the others get 0x100.
        AccountSettings a = new AccountSettings();
        a.senderName = "Иван";
        a.email = "ivan@example.com";
        a.popLogin = "ivan";
        a.popPassword = password;
        a.popHost = a.smtpHost = "127.0.0.1";
        a.popPort = greenMail.getPop3().getPort();
        a.smtpPort = greenMail.getSmtp().getPort();
        a.wholeIfUnder = 0;
        a.uid = a.createdTime = order;
        a.flags = order == 1 ? 0x110 : 0x100;
        // Folder 4 holds the accounts. Saving here gives the account the recordId that save below
        // requires.
        assertTrue(m.folder(4).saveItem(a));
        return a;
    }

    static void save(AccountSettings a) {
        // Rewrites an account already stored, for example after a test changes keepOnServer or
        // fetchWhole; a negative recordId fails the assert.
        assertTrue(a.recordId >= 0 && new RecordManager(7).save(a));
    }

    /** Presses the folder's send/receive command and waits for the job; returns its report. */
    static String run(ItemListScreen folder) throws Exception {
        // The folder must be on screen for press(4) to reach its command, and the 30 s join bounds
        // a job that hangs.
        assertSame(folder, Emulator.shown());
        press(4);
        folder.syncForm.worker.join(30000);
        assertFalse(folder.syncForm.worker.isAlive());
        return folder.syncForm.statusItem.getText();
    }

    static String file(MailMessage msg) throws Exception {
        FileSystem f = FileSystem.open("frms:\\" + msg.fileId + ".eml", 2);
        byte[] b = new byte[f.getLength()];
        f.read(b, 0, b.length);
        f.close();
        // ISO-8859-1 maps each byte to the char of the same value, so the string keeps the file's
        // bytes exactly, CRs included.
        return new String(b, "ISO-8859-1");
    }

    static void deliver(String subject, String body) throws Exception {
        // Headers end in CRLF, and a blank line separates them from the body.
        user.deliver(GreenMailUtil.newMimeMessage("From: anna@example.com\r\nTo: ivan@example.com\r\nSubject: " + subject + "\r\n\r\n" + body));
    }

    /** Mail started on an empty record store and empty mailboxes. */
    static MailMan fresh() throws Exception {
        ((MailMan) Emulator.choose("Mail")).destroyApp(true);
        // Deleting the record store drops whatever an earlier test saved, and purging empties the
        // GreenMail mailboxes.
        CalraRel.deleteRecordStore("mail", "MailMan");
        greenMail.purgeEmailFromAllMailboxes();
        return start();
    }

    @Test
    public void queuedMessageSentWithContactsAttachmentAndAuth() throws Exception {
        MailMan m = fresh();
        account(m, "secret", 1);
        MailContact petr = new MailContact();
        petr.name = "Пётр";
        petr.email = "petr@example.com";
        assertTrue(m.folder(3).saveItem(petr));
        byte[] photo = new byte[100];
        new java.util.Random(2).nextBytes(photo);
        writeFile("frms:\\photo.jpg", photo);
        OutgoingMail mail = new OutgoingMail(true);
        mail.toAddress = "anna@example.com";
        mail.subject = "Привет, мир";
        mail.body = "Hello\r\n.hidden\nline";
        mail.attachment = "frms:\\photo.jpg";
        // The contact is referred to by its timestamp, so the mail goes to both the typed address
        // and the contact's.
        mail.addressIds = new long[] {petr.timestamp};
        mail.flags = 0x100;
        ItemListScreen outbox = m.folder(1);
        assertTrue(outbox.saveItem(mail));
        select(1);
        String report = run(outbox);
        // The two recipients give two received messages.
        assertTrue(report, greenMail.waitForIncomingEmail(5000, 2));
        MimeMessage got = greenMail.getReceivedMessages()[0];
        assertEquals("Привет, мир", got.getSubject());
        assertEquals("ivan@example.com", ((InternetAddress) got.getFrom()[0]).getAddress());
        assertEquals("anna@example.com petr@example.com", java.util.Arrays.stream(got.getRecipients(MimeMessage.RecipientType.TO))
                .map(a -> ((InternetAddress) a).getAddress()).collect(java.util.stream.Collectors.joining(" ")));
        Multipart parts = (Multipart) got.getContent();
        // The bare LF arrives as CRLF, and the line starting with a dot arrives with one dot,
        // neither doubled nor dropped.
        assertEquals("Hello\r\n.hidden\r\nline", ((String) parts.getBodyPart(0).getContent()).trim());
        Part attached = parts.getBodyPart(1);
        assertEquals("photo.jpg", attached.getFileName());
        assertTrue(attached.isMimeType("image/jpeg"));
        assertArrayEquals(photo, attached.getInputStream().readAllBytes());
        // Within bits 0x300, sending moves the mail from 0x100 to 0x200, and after the restart the
        // stored head shows the change was saved.
        assertEquals(0x200, mail.flags & 0x300);
        m = restart(m);
        assertEquals(0x200, m.folder(1).store.head.flags & 0x300);
        m.destroyApp(true);
    }

    @Test
    public void wrongPasswordShowsServerErrorAndNextAccountIsTried() throws Exception {
        MailMan m = fresh();
        account(m, "wrong", 1);
        account(m, "secret", 2);
        deliver("One", "1");
        ItemListScreen inbox = m.folder(0);
        select(0);
        String report = run(inbox);
        // The POP3 error from the first account's wrong password shows in the report, yet the
        // second account still fetches the message.
        assertTrue(report, report.contains("-ERR"));
        assertEquals(report, 1, inbox.size());
        // Sending with the default account: the server refuses its AUTH LOGIN.
        OutgoingMail mail = new OutgoingMail(true);
        mail.toAddress = "anna@example.com";
        mail.flags = 0x100;
        ItemListScreen outbox = m.folder(1);
        assertTrue(outbox.saveItem(mail));
        press(1);
        press(50);
        select(1);
        report = run(outbox);
        // The default account is the one with the wrong password, so SMTP refuses its AUTH with
        // 535 and the mail keeps 0x100.
        assertTrue(report, report.contains("535"));
        assertEquals(0x100, mail.flags & 0x300);
        m.destroyApp(true);
    }

    @Test
    public void receivedAsHeadersLinesOrWholeKeptOrDeletedAsTheAccountSays() throws Exception {
        MailMan m = fresh();
        AccountSettings a = account(m, "secret", 1);
        a.fetchWhole = false;
        save(a);
        String body = "one\r\n.dot\r\nthree\r\nfour\r\nfive\r\n";
        deliver("A", body);
        ItemListScreen inbox = m.folder(0);
        select(0);
        run(inbox);
        MailMessage msg = (MailMessage) inbox.store.last();
        assertTrue(file(msg).endsWith("Subject: A\r\n\r\n"));
        // Headers only: the file ends at the blank line after the headers, and the bits 0x2810 are
        // all set.
        assertEquals(0x2810, msg.flags & 0x2810);
        // A stored UID that only starts with the server's is another message.
        String uid = msg.field(0);
        // The stored UID gets an extra 9 after it, so it merely starts with the server's UID. The
        // next receive must treat A as not yet fetched, which gives three messages.
        msg.header = uid + "9" + msg.header.substring(uid.length());
        assertTrue(inbox.store.save(msg));
        a.fetchTopLines = true;
        a.topLines = 2;
        save(a);
        deliver("B", body);
        press(1);
        run(inbox);
        assertEquals(3, inbox.size());
        msg = (MailMessage) inbox.store.last();
        // With two top lines, the body stops after .dot, whose line arrives with its single dot.
        assertTrue(file(msg), file(msg).endsWith("Subject: B\r\n\r\none\r\n.dot\r\n"));
        a.fetchWhole = true;
        a.keepOnServer = true;
        save(a);
        deliver("C", body);
        press(1);
        run(inbox);
        msg = (MailMessage) inbox.store.last();
        assertTrue(file(msg).endsWith("Subject: C\r\n\r\n" + body));
        // Kept on the server, the message has 0x800 set and 0x2000 clear; D, received without
        // keep, has both clear.
        assertEquals(0x800, msg.flags & 0x2800);
        a.keepOnServer = false;
        save(a);
        deliver("D", body);
        press(1);
        run(inbox);
        msg = (MailMessage) inbox.store.last();
        assertTrue(file(msg).endsWith("Subject: D\r\n\r\n" + body));
        assertEquals(0, msg.flags & 0x2800);
        // A, B and C stay on the server, D is deleted there.
        assertTrue(Emulator.waitFor(() -> greenMail.getReceivedMessages().length == 3, 5000));
        press(1);
        // The viewer shows the subject in item 1 and the body in item 3, with its CRs removed.
        inbox.setSelectedIndex(msg.position, true);
        Form viewer = (Form) select(msg.position);
        assertEquals("D", ((StringItem) viewer.get(1)).getText());
        assertEquals(body.replace("\r", ""), ((StringItem) viewer.get(3)).getText());
        m.destroyApp(true);
    }

    @Test
    public void autoReceiveRunsOnceAfterStart() throws Exception {
        MailMan m = fresh();
        account(m, "secret", 1);
        SettingEntry.storeEntry(false, "autoSync", 1, null);
        deliver("A", "a");
        // autoSync is stored before the restart, and the restart is what starts the one automatic
        // receive.
        m = restart(m);
        ItemListScreen inbox = m.folder(0);
        // Selecting the inbox right after start already returns its running sync form.
        MailSyncForm form = (MailSyncForm) select(0);
        assertSame(form, inbox.syncForm);
        form.worker.join(10000);
        assertEquals(1, inbox.size());
        assertSame(inbox, press(1));
        assertSame(form, inbox.syncForm);
        // Back returns to the inbox with the same form, and autoSyncCount has reached 0 after the
        // one run.
        assertEquals(0, MailMan.autoSyncCount);
        m.destroyApp(true);
    }

    /** The viewer's From, Subject and body of each message of the folder, one line each. */
    static java.util.Set<String> viewed(ItemListScreen inbox) throws Exception {
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < inbox.size(); i++) {
            Form viewer = (Form) select(i);
            // Items 0, 1 and 3 are From, Subject and body; a set makes the check independent of
            // the folder's order.
            seen.add(((StringItem) viewer.get(0)).getText() + "|" + ((StringItem) viewer.get(1)).getText() + "|" + ((StringItem) viewer.get(3)).getText().trim());
            assertSame(inbox, press(100));
        }
        return seen;
    }

    @Test
    public void viewerDecodesEncodedWordsTransferEncodingsAndCharsets() throws Exception {
        MailMan m = fresh();
        account(m, "secret", 1);
        MimeMessage utf8 = new MimeMessage(GreenMailUtil.getSession(greenMail.getSmtp().getServerSetup()));
        utf8.setFrom("anna@example.com");
        utf8.setSubject("Привет, Ольга", "UTF-8");
        utf8.setText("Здравствуй, Ольга!", "UTF-8");
        user.deliver(utf8);
        // This message carries windows-1251 encoded words, Q in From and B in Subject, plus a
        // quoted-printable body whose soft break =CRLF joins its two lines. The expected strings
        // below are their decoded text.
        user.deliver(GreenMailUtil.newMimeMessage("From: =?windows-1251?Q?=C0=ED=ED=E0?= <anna@example.com>\r\nSubject: =?windows-1251?B?z/Do4uXy?=\r\n"
                + "Content-Type: text/plain; charset=\"windows-1251\"\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n=CF=F0=E8=E2=E5=F2, =\r\n=CE=EB=FC=E3=E0!\r\n"));
        OutgoingMail mail = new OutgoingMail(true);
        mail.toAddress = "ivan@example.com";
        mail.subject = "Ответ";
        mail.body = "Привет, Ольга!";
        mail.flags = 0x100;
        ItemListScreen outbox = m.folder(1);
        assertTrue(outbox.saveItem(mail));
        // The third message is sent to the account's own address and received back, so its From
        // shows the sender name in quotes.
        select(1);
        run(outbox);
        press(1);
        press(50);
        ItemListScreen inbox = m.folder(0);
        select(0);
        run(inbox);
        press(1);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("anna@example.com|Привет, Ольга|Здравствуй, Ольга!",
                "Анна <anna@example.com>|Привет|Привет, Ольга!", "\"Иван\" <ivan@example.com>|Ответ|Привет, Ольга!")), viewed(inbox));
        m.destroyApp(true);
    }

    @Test
    public void deletedMessageGoesFromServerInboxAndFilesAtNextReceive() throws Exception {
        MailMan m = fresh();
        AccountSettings a = account(m, "secret", 1);
        a.keepOnServer = true;
        save(a);
        deliver("A", "a");
        ItemListScreen inbox = m.folder(0);
        select(0);
        run(inbox);
        press(1);
        MailMessage msg = (MailMessage) inbox.store.head;
        // press(10) and then press(91) set bit 0x400 and return to the inbox; the server keeps the
        // message until the next receive.
        press(10);
        assertSame(inbox, press(91));
        assertEquals(0x400, msg.flags & 0x400);
        assertEquals(1, greenMail.getReceivedMessages().length);
        run(inbox);
        assertEquals(0, inbox.size());
        // That receive deletes the message on the server, drops it from the inbox and removes its
        // .eml file.
        assertEquals(0, greenMail.getReceivedMessages().length);
        assertFalse(FileSystem.fileExists("frms:\\" + msg.fileId + ".eml"));
        m.destroyApp(true);
    }

    @Test
    public void partMessageOpenedIsFetchedWholeAtNextReceive() throws Exception {
        MailMan m = fresh();
        AccountSettings a = account(m, "secret", 1);
        a.fetchWhole = false;
        save(a);
        deliver("A", "whole");
        ItemListScreen inbox = m.folder(0);
        select(0);
        run(inbox);
        press(1);
        select(0);
        // Opening the header-only message and going back is enough for the next receive to fetch
        // it whole, which clears bits 0x2200.
        press(100);
        run(inbox);
        MailMessage msg = (MailMessage) inbox.store.head;
        assertEquals(1, inbox.size());
        assertEquals(0, msg.flags & 0x2200);
        assertTrue(file(msg).endsWith("\r\n\r\nwhole\r\n"));
        m.destroyApp(true);
    }

    @Test
    public void dotAfterTheBreakOfALongLineIsSentWhole() throws Exception {
        MailMan m = fresh();
        account(m, "secret", 1);
        OutgoingMail mail = new OutgoingMail(true);
        mail.toAddress = "anna@example.com";
        mail.body = "x".repeat(512) + ".\nend";
        mail.flags = 0x100;
        ItemListScreen outbox = m.folder(1);
        assertTrue(outbox.saveItem(mail));
        select(1);
        run(outbox);
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        // The expected body has a break after the 512 x's, which puts the dot at the start of its
        // own line. It still arrives as a lone dot and does not end the SMTP data.
        assertEquals("x".repeat(512) + "\r\n.\r\nend", GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).trim());
        m.destroyApp(true);
    }

    @Test
    public void lineLongerThanTheBufferIsFetchedWhole() throws Exception {
        MailMan m = fresh();
        account(m, "secret", 1);
        // A 5000-character line followed by a short one; the stored file must hold the body
        // unchanged.
        String body = "y".repeat(5000) + "\r\nend\r\n";
        deliver("Long", body);
        ItemListScreen inbox = m.folder(0);
        select(0);
        String report = run(inbox);
        MailMessage msg = (MailMessage) inbox.store.head;
        assertTrue(report, file(msg).endsWith("Subject: Long\r\n\r\n" + body));
        m.destroyApp(true);
    }

    @Test
    public void closedConnectionEndsTheJobAndBackEndsAWait() throws Exception {
        MailMan m = fresh();
        AccountSettings a = account(m, "secret", 1);
        // A local ServerSocket takes the POP3 port, so the test decides how the server behaves.
        try (ServerSocket server = new ServerSocket(0)) {
            a.popPort = server.getLocalPort();
            save(a);
            ItemListScreen inbox = m.folder(0);
            select(0);
            // The server closes the connection at once.
            new Thread(() -> {
                try {
                    server.accept().close();
                } catch (Exception e) {
                }
            }).start();
            String report = run(inbox);
            assertTrue(report, report.contains("Error!"));
            // The server says nothing: Back ends the wait.
            press(1);
            press(4);
            // This accepted connection is held open and never answered, so the receive waits until
            // Back.
            java.net.Socket held = server.accept();
            press(1);
            // press(1) must end the worker within 5 s even though the server never replied.
            inbox.syncForm.worker.join(5000);
            assertFalse(inbox.syncForm.worker.isAlive());
            held.close();
        }
        m.destroyApp(true);
    }
}
