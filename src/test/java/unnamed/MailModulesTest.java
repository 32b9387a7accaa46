/*
 * Tests the phone-side modules of the mail MIDlet against a temporary home directory laid out as
 * the emulator's file system and address book. The GreenMail servers of MailSyncTest are started
 * once for the class and stopped after it. Each test starts mail fresh, adds the account and works
 * the screens through MailTest's select, type and press helpers. It then checks what GreenMail
 * receives or what the sync form reports.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MailSyncTest.*;
import static unnamed.MailTest.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/** The modules MailMan.loadModule gives: the phone's files, the new-mail notice, the phone's address book. */
public class MailModulesTest {
    static File home;

    @BeforeClass
    public static void phone() throws Exception {
        // The tests rely on the emulator finding the phone's files and contacts under user.home,
        // so it is pointed at a new temporary directory before anything starts.
        home = Files.createTempDirectory("mail").toFile();
        System.setProperty("user.home", home.getPath());
        new File(home, ".microemulator/filesystem/c").mkdirs();
        new File(home, ".microemulator/pim").mkdirs();
        // A comment line and two name;address entries. The second has a space after the semicolon,
        // and the picker shows it without that space.
        Files.writeString(new File(home, ".microemulator/pim/contacts.txt").toPath(),
                "# the phone's address book\nАнна Петрова;anna@example.com\nBoris; boris@example.com\n");
        servers();
    }

    @AfterClass
    public static void end() {
        stop();
    }

    static void send() throws Exception {
        ((MailSyncForm) press(9)).worker.join(30000);
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
    }

    @Test
    public void phoneFileWrittenThenPickedAndSentByteForByte() throws Exception {
        MailMan m = fresh();
        account(m, "secret", 1);
        byte[] data = new byte[1000];
        new java.util.Random(3).nextBytes(data);
        // Writing 2000 bytes and then 1000 to the same path must leave exactly the 1000, so the
        // second write replaces the file rather than overwriting its start.
        writeFile("/c/pic.jpg", new byte[2000]);
        writeFile("/c/pic.jpg", data);
        assertArrayEquals(data, Files.readAllBytes(new File(home, ".microemulator/filesystem/c/pic.jpg").toPath()));
        ComposeForm form = (ComposeForm) select(2);
        type(2, "anna@example.com");
        press(12);
        // Enters the /c/ folder in the picker opened by press(12) and picks the file, which
        // returns to the same compose form.
        selectNamed("/c/");
        assertSame(form, selectNamed("pic.jpg"));
        send();
        Part attached = ((Multipart) greenMail.getReceivedMessages()[0].getContent()).getBodyPart(1);
        assertEquals("pic.jpg", attached.getFileName());
        assertArrayEquals(data, attached.getInputStream().readAllBytes());
        m.destroyApp(true);
    }

    @Test
    public void phoneContactPickedIsARecipient() throws Exception {
        MailMan m = fresh();
        account(m, "secret", 1);
        ComposeForm form = (ComposeForm) select(2);
        ChoiceGroup book = (ChoiceGroup) form.get(1);
        assertEquals("Телефонная книга", book.getLabel());
        book.setSelectedIndex(book.size() - 1, true);
        // itemStateChanged is called by hand after selecting the last entry. The form then shows a
        // List of the contacts as name and address, in file order, with the comment line skipped.
        form.itemStateChanged(book);
        List pick = (List) Emulator.shown();
        assertEquals("Анна Петрова anna@example.com", pick.getString(0));
        assertEquals("Boris boris@example.com", pick.getString(1));
        pick.setSelectedIndex(1, true);
        assertSame(form, press(13));
        send();
        assertEquals("boris@example.com", ((InternetAddress) greenMail.getReceivedMessages()[0].getRecipients(MimeMessage.RecipientType.TO)[0]).getAddress());
        m.destroyApp(true);
    }

    @Test
    public void newMailNoticeStaysUntilStoppedAndTriesTheMelody() throws Exception {
        MailMan m = fresh();
        account(m, "secret", 1);
        // emailWaiting is stored as 0 and the melody path uses backslashes; the final report shows
        // that path as a file URL.
        SettingEntry.storeEntry(false, "emailWaiting", 0, null);
        SettingEntry.storeEntry(false, "melodyPathOK", 0, "\\c\\ring.mid");
        Files.write(new File(home, ".microemulator/filesystem/c/ring.mid").toPath(), new byte[] {1, 2, 3});
        deliver("A", "a");
        ItemListScreen inbox = m.folder(0);
        select(0);
        run(inbox);
        MailSyncForm form = inbox.syncForm;
        press(5);
        Thread.sleep(1500);
        deliver("B", "b");
        // B's arrival only changes the status. The worker keeps waiting and the inbox keeps its
        // one message until press(1) stops it.
        assertTrue(Emulator.waitFor(() -> "Новая почта!".equals(form.statusItem.getText()), 10000));
        Thread.sleep(2000);
        assertTrue(form.worker.isAlive());
        assertEquals("Новая почта!", form.statusItem.getText());
        assertEquals(1, inbox.size());
        press(1);
        form.worker.join(10000);
        assertTrue(form.statusItem.getText(), form.statusItem.getText().contains("Melody: file:///c/ring.mid"));
        m.destroyApp(true);
    }
}
