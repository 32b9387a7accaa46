/*
 * Downloads through the reader MIDlet's menu from a feed stub started once for the class, then
 * checks the open document and record storage. start, answer, key, pick, settle and TEXT come from
 * ReaderTest. Each test waits up to 20 seconds on Viewer.state and AppState.documentName. After
 * each test the MIDlet is destroyed and all storage is deleted, so no test sees another's files.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ReaderTest.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

public class ReaderDownloadTest {

    @BeforeClass
    public static void feed() throws Exception {
        Emulator.startFeed();
    }

    @After
    public void end() throws Exception {
        Emulator.shown(); // a test's own destroyApp is cleaned up on the event queue
        if (MIDlet1.instance != null)
            MIDlet1.instance.destroyApp(true);
        // Removes every stored record so the next test starts empty.
        RecordStoreFile.deleteAllStorage();
    }

    static byte[] served(String name) throws Exception {
        // The bytes the stub serves, read from a path relative to the working directory.
        return Files.readAllBytes(Paths.get("stubs/feed/data/files", name));
    }

    /** The whole open document. */
    static byte[] document() {
        synchronized (FileBrowser.lock) { // the engine may be drawing from it
            // Reads the whole capacity from offset 0. The seek moves the shared stream's position,
            // which is why the read stays inside the lock.
            byte[] b = new byte[AppState.document.capacity];
            AppState.document.seek(0);
            AppState.document.read(b, 0, b.length);
            return b;
        }
    }

    static void opened(String name) throws Exception {
        // Fails the test if the document is not open with that name, in state 3, within 20000 ms.
        assertTrue(Emulator.waitFor(() -> Viewer.state == 3 && name.equals(AppState.documentName), 20000));
    }

    /** Menu "Download": the address (with its start byte after '!'), then the suggested file name. */
    static void download(String url) throws Exception {
        MIDlet1.canvas.menu(4);
        Form f = (Form) Emulator.shown();
        // choosing an address found in the text fills both fields
        MIDlet1.canvas.commandAction(new Command(url, Command.SCREEN, 3), f);
        // The first answer accepts the address and the second accepts the suggested file name.
        answer(null, true);
        answer(null, true);
    }

    @Test
    public void textPageDownloadsWithoutTagsAndOpens() throws Exception {
        start();
        download("files.example/page.html");
        opened("page.txt");
        String text = new String(document());
        assertTrue(text, text.contains("This page comes from files.example."));
        // The saved text starts with a line naming its source address with start byte 0.
        assertTrue(text.contains("Address: http://files.example/page.html!0"));
        assertFalse(text.contains("<"));
        assertFalse(text.contains("&nbsp;"));
    }

    @Test
    public void binaryFileDownloadsByteForByteThroughARedirect() throws Exception {
        start();
        download("files.example/moved/book.pdb");
        opened("book.pdb");
        assertTrue(new String(document()).startsWith("A Palm DOC book from files.example.\nIts second line."));
        // The document shows the book's text, while the raw stored file must equal the served
        // bytes exactly.
        DataStream raw = DirectoryReader.open("book.pdb", true);
        byte[] b = new byte[raw.capacity];
        raw.read(b, 0, b.length);
        raw.close();
        assertArrayEquals(served("book.pdb"), b);
    }

    @Test
    public void cancelledDownloadResumesFromItsLine() throws Exception {
        start();
        String all = new String(served("long.txt"));
        download("files.example/slow/long.txt");
        // Cancels with '5' once at least 2 KB have arrived, so the cut falls inside the file.
        assertTrue(Emulator.waitFor(() -> DownloadStatus.downloadedKb >= 2, 20000));
        MIDlet1.canvas.keyPressed('5');
        opened("long.txt");
        String cut = new String(document());
        Matcher m = Pattern.compile("http://files.example/slow/long.txt!(\\d+)").matcher(cut);
        int pos = -1;
        while (m.find())
            pos = Integer.parseInt(m.group(1)); // the last one: the header line names the start

        // The cut offset must lie strictly inside the file, and everything before it must already
        // be in the saved text.
        assertTrue(pos > 0 && pos < all.length());
        assertTrue(cut, cut.contains(all.substring(0, pos)));
        key('1');
        answer("3", true);
        settle();
        // The resume address is built from the last "!N" found in the cut file.
        download("files.example/slow/long.txt!" + pos);
        opened("long.txt");
        String rest = new String(document());
        assertTrue(rest.contains("Resumed at byte " + pos));
        assertEquals(0, AppState.position); // a new file opens at its start
        assertTrue(rest.endsWith(all.substring(pos)));
        assertFalse(rest.contains(all.substring(0, pos)));
    }

    @Test
    public void onlineSearchSavesMatchesAndOpensThem() throws Exception {
        start();
        MIDlet1.canvas.menu(5);
        answer("100%", true);
        opened("search.txt");
        assertTrue(new String(document()).contains("sea.txt: Sea water is salt water: about 3.5% of it is salt, not 100%."));
        MIDlet1.canvas.menu(5);
        answer("\u0437\u0432\u0435\u0437\u0434\u0430", true);
        // Waits a second first, as search.txt is already open from the first search and would
        // satisfy opened at once.
        Thread.sleep(1000);
        opened("search.txt");
        // The second search's results are decoded as windows-1251.
        assertTrue(new String(document(), "windows-1251").contains("stars.txt: \u0417\u0432\u0435\u0437\u0434\u0430 \u0441\u0432\u0435\u0442\u0438\u0442"));
    }

    @Test
    public void fifthRedirectEndsTheChainWithItsAnswer() throws Exception {
        start();
        download("files.example/loop/0");
        opened("0.txt");
        String text = new String(document());
        // The chain starting at loop/0 ends on loop/5, whose answer is kept as text and not
        // reported as a failure.
        assertTrue(text, text.contains("moved to http://files.example/loop/5"));
        assertFalse(text.contains("Download failed"));
    }

    @Test
    public void failedBinaryDownloadIsReportedAndRemovedAndTheBookComesBack() throws Exception {
        start();
        DataStream rms = RecordStoreFile.open("notes.txt");
        rms.writeBytes(TEXT.getBytes(), 0, TEXT.length());
        rms.close();
        // Opens a stored book first, so the failed download can be shown to return to it.
        key('0');
        pick("NOTES.TXT");
        settle();
        download("files.example/missing.pdb");
        assertTrue(Emulator.waitFor(() -> Viewer.state == 4, 20000));
        assertEquals(2, HttpFetcher.resultCode);
        // A binary download that fails (state 4, result code 2) leaves no file behind.
        assertFalse(RecordStoreFile.exists("missing.pdb"));
        MIDlet1.canvas.keyPressed('5');
        opened("NOTES.TXT");
    }

    @Test
    public void connectionClosedBeforeItsLengthIsAFailedDownload() throws Exception {
        // answers 3000 bytes long and closes after 1000; 127.0.0.1 is reached without the proxy
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        // Accepts two connections, one for each download. Each reads the request once and answers
        // with a body of 11 × 91 = 1001 bytes under a Content-Length of 3000.
        new Thread(() -> {
            for (int i = 0; i < 2; i++)
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: 3000\r\n\r\n" + "Cut short. ".repeat(91)).getBytes());
                } catch (Exception e) {
                }
        }).start();
        start();
        String at = "127.0.0.1:" + server.getLocalPort();
        download(at + "/cut.txt");
        opened("cut.txt");
        // A text download cut short is still opened, with a failure notice inside it.
        assertTrue(new String(document()).contains("Download failed"));
        download(at + "/cut.pdb");
        assertTrue(Emulator.waitFor(() -> Viewer.state == 4, 20000));
        assertEquals(2, HttpFetcher.resultCode);
        assertFalse(RecordStoreFile.exists("cut.pdb"));
        server.close();
    }
}
