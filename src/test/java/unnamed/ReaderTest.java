/*
 * Runs the reader MIDlet inside an emulator through JUnit tests. Each test calls start(), which
 * waits until the viewer is in state 3 with a page laid out, then presses keys, fills forms and
 * picks list entries, and checks the static state kept in AppState, Viewer and FileBrowser. The
 * static block points user.home at a fresh temporary folder before any test runs, so files written
 * under PHONE reach the emulator's phone root "c/". Helpers build Palm DOC and TCR books in
 * memory, and count dark or light pixels to check what was drawn. Reads of the shared document and
 * back buffer are made while holding FileBrowser.lock.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import calrarel.Emulator;

public class ReaderTest {
    // the phone's files (JSR-75) live under user.home/.microemulator/filesystem, root "c/"
    static final File PHONE;

    static {
        try {
            File home = Files.createTempDirectory("reader").toFile();
            // This is set in the static initializer, so it is in place before any test starts the
            // emulator.
            System.setProperty("user.home", home.getPath());
            PHONE = new File(home, ".microemulator/filesystem/c");
            PHONE.mkdirs();
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception, so the failure is wrapped,
            // and loading the class fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * Two ASCII lines, each ending in a newline; its length is the capacity every book built from
     * it must report.
     */
    static final String TEXT = "The first line of the book.\nAnd its second line, with some more words.\n";

    /** Dark pixels the reading screen shows. */
    static int ink(Canvas c) {
        // The canvas paints into an off-screen image of its own size, so the count depends only on
        // paint() and not on what the emulator last put on screen.
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        ((ReaderCanvas) c).paint(img.getGraphics());
        int[] rgb = new int[c.getWidth() * c.getHeight()];
        img.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        int n = 0;
        // Only the low byte (blue) is tested: a pixel counts as dark when it is below 0x80, so
        // white 0xFFFFFF is never counted.
        for (int p : rgb)
            if ((p & 0xff) < 0x80)
                n++;
        return n;
    }

    static MIDlet1 start() throws Exception {
        MIDlet1 m = (MIDlet1) Emulator.choose("Reader");
        // A displayEnd above 0 shows that the first page has really been laid out, not just that
        // the state was reached; the wait gives up after 15 seconds.
        assertTrue(Emulator.waitFor(() -> Viewer.state == 3 && AppState.displayEnd > 0, 15000));
        return m;
    }

    static void key(int code) throws Exception {
        MIDlet1.canvas.keyPressed(code);
        Emulator.shown();
    }

    /** Waits until the engine has drawn the page. */
    static void settle() throws Exception {
        // The pause lets the engine leave state 3 after a key; without it, waitFor could return at
        // once on the state left over from the previous page.
        Thread.sleep(200);
        assertTrue(Emulator.waitFor(() -> Viewer.state == 3, 15000));
        // The empty block blocks until whoever holds FileBrowser.lock releases it, so the drawing
        // in progress has finished before the test reads any state.
        synchronized (FileBrowser.lock) {
        }
    }

    /** Fills the form's field and presses OK (or Cancel). */
    static void answer(String text, boolean ok) throws Exception {
        Form f = (Form) Emulator.shown();
        if (text != null)
            ((TextField) f.get(0)).setString(text);
        // A new Command whose label is empty is passed, typed OK or BACK, with the form as the
        // source of the action.
        MIDlet1.canvas.commandAction(new Command("", ok ? Command.OK : Command.BACK, 1), f);
        Emulator.shown();
    }

    /** Chooses the entry of the file list. */
    static void pick(String name) throws Exception {
        List l = (List) Emulator.shown();
        // The first entry whose text equals the name is selected; if no entry matches, the test
        // fails.
        for (int i = 0; i < l.size(); i++)
            if (l.getString(i).equals(name)) {
                l.setSelectedIndex(i, true);
                MIDlet1.canvas.commandAction(List.SELECT_COMMAND, l);
                Emulator.shown();
                return;
            }
        fail(name + " not in the list");
    }

    static String shownText() {
        // Holding the lock keeps the engine from moving the document between the seek and the
        // read.
        synchronized (FileBrowser.lock) {
            // The page is the byte range from position up to displayEnd; for example 0 to 80 gives
            // 80 bytes.
            byte[] b = new byte[AppState.displayEnd - AppState.position];
            AppState.document.seek(AppState.position);
            AppState.document.read(b, 0, b.length);
            return new String(b);
        }
    }

    /** A Palm DOC book with the text in compressed records (literals and space+letter codes). */
    static byte[] pdb(String text) throws Exception {
        // A space followed by a character from 0x40 to 0x7F becomes one byte, that character XOR
        // 0x80. For example " b" (0x62) is written as 0xE2. Every other character is written as
        // its low byte.
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' && i + 1 < text.length() && text.charAt(i + 1) >= 0x40 && text.charAt(i + 1) < 0x80)
                rec.write(text.charAt(++i) ^ 0x80);
            else
                rec.write(c);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // There are 60 zero bytes, then the type and creator at offset 60, then 8 more zero bytes,
        // and the 2-byte record count at offset 76.
        d.write(new byte[60]);
        d.writeBytes("TEXtREAd");
        d.write(new byte[8]);
        d.writeShort(2);
        // Each record entry is an offset followed by 4 more bytes. The list ends at 78 + 2*8 = 94,
        // and 2 filler bytes put record 0 at 96. Record 0 is 16 bytes long, so record 1 starts at
        // 112.
        d.writeInt(78 + 16 + 2);
        d.writeInt(0);
        d.writeInt(78 + 16 + 2 + 16);
        d.writeInt(1);
        // This writes the 2 filler bytes and then record 0: compression 2, an unused short, the
        // text length, the count of text records (1), the record size (4096) and 4 zero bytes.
        d.writeShort(0);
        d.writeShort(2);
        d.writeShort(0);
        d.writeInt(text.length());
        d.writeShort(1);
        d.writeShort(4096);
        d.writeInt(0);
        d.write(rec.toByteArray());
        return out.toByteArray();
    }

    /** A TCR book: a dictionary of the letters and two words, then one code per letter or word. */
    static byte[] tcr(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("!!8-Bit!!".getBytes());
        for (int c = 0; c < 256; c++) {
            // The dictionary has 256 entries, each a length byte followed by its bytes. Code 200
            // is "the ", code 201 is "book", codes 10 to 127 stand for themselves, and every other
            // code is empty.
            String w = c == 200 ? "the " : c == 201 ? "book" : c >= 10 && c < 128 ? String.valueOf((char) c) : "";
            out.write(w.length());
            out.write(w.getBytes());
        }
        String rest = text;
        // The matching is greedy: "the " is tried before "book", and otherwise one character is
        // written as its own code. In TEXT, "of the book." gives ..., 200, 201, '.'; "The" with a
        // capital letter stays as single letters.
        while (!rest.isEmpty()) {
            if (rest.startsWith("the ")) {
                out.write(200);
                rest = rest.substring(4);
            } else if (rest.startsWith("book")) {
                out.write(201);
                rest = rest.substring(4);
            } else {
                out.write(rest.charAt(0));
                rest = rest.substring(1);
            }
        }
        return out.toByteArray();
    }

    /** Ends the reader and drops what it kept, so each test starts afresh. */
    @After
    public void end() throws Exception {
        Emulator.shown(); // a test's own destroyApp is cleaned up on the event queue
        if (MIDlet1.instance != null)
            MIDlet1.instance.destroyApp(true);
        // Deleting record storage also removes the RMS books and anything the reader saved, so the
        // next test opens the help again.
        RecordStoreFile.deleteAllStorage();
    }

    @Test
    public void cutPalmDocBookGivesNoOldBytes() throws Exception {
        start();
        // two plain records of 4096 bytes, the file cut off where the second begins
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[60]);
        d.writeBytes("TEXtREAd");
        d.write(new byte[8]);
        // There are three records. The list ends at 78 + 3*8 = 102, and filler puts record 0 at
        // 104. Record 1 is at 120, and record 2 at 120 + 4096, which is exactly where the file
        // ends.
        d.writeShort(3);
        for (int i = 0; i < 3; i++) {
            d.writeInt(i == 0 ? 104 : 120 + (i - 1) * 4096);
            d.writeInt(i);
        }
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(0);
        // The header claims 8192 bytes in 2 records of 4096 bytes.
        d.writeInt(8192);
        d.writeShort(2);
        d.writeShort(4096);
        d.writeInt(0);
        for (int i = 0; i < 4096; i++)
            d.write(TEXT.charAt(i % TEXT.length()));
        Files.write(new File(PHONE, "cut.pdb").toPath(), out.toByteArray());
        DataStream book = DataStream.open("JSR75:c/cut.pdb");
        byte[] b = new byte[8192];
        // Only record 1's 4096 bytes may come back, although the header claims 8192.
        assertEquals(4096, book.read(b, 0, b.length));
        // At the cut, read must give 0 and not bytes left from an earlier buffer.
        assertEquals(0, book.read(b, 0, 10));
        try {
            book.readByte();
            fail("a byte of the missing record");
        } catch (java.io.IOException e) {
        }
        // The failed tryRead and readBack must leave the position where it was: 4096, and then
        // 4097 after the seek one past the data.
        assertFalse(book.tryRead(b, 0));
        assertEquals(4096, book.getPosition());
        book.seek(4097);
        assertFalse(book.readBack(b, 0));
        assertEquals(4097, book.getPosition());
        book.close();
    }

    @Test
    public void tcrIndexBuiltAgainIsTheSame() throws Exception {
        start();
        Files.write(new File(PHONE, "again.tcr").toPath(), tcr(TEXT));
        CompressedFile book = (CompressedFile) DataStream.open("JSR75:c/again.tcr");
        book.buildIndex();
        byte[] b = new byte[TEXT.length()];
        assertEquals(TEXT.length(), book.read(b, 0, b.length));
        // The index is built a second time after the stream has been read to its end; reading
        // again from 0 must still give the whole text.
        book.buildIndex();
        book.seek(0);
        assertEquals(TEXT, new String(b, 0, book.read(b, 0, b.length)));
        book.close();
    }

    @Test
    public void fileNamedInCyrillicIsFoundAgain() throws Exception {
        start();
        // The name is Cyrillic; reopening it must find the same stored file with the bytes
        // written.
        DataStream f = DataStream.open("\u043a\u043d\u0438\u0433\u0430.txt");
        f.writeBytes(TEXT.getBytes(), 0, TEXT.length());
        f.close();
        assertEquals(TEXT.length(), DataStream.open("\u043a\u043d\u0438\u0433\u0430.txt").capacity);
    }

    @Test
    public void opensHelpTextAndTurnsPages() throws Exception {
        MIDlet1 m = start();
        assertSame(MIDlet1.canvas, Emulator.shown());
        // With nothing stored, start opens the help text built into the resources.
        assertEquals("resource:res/rmhelp.txt", AppState.documentName);
        assertEquals(0, AppState.position);
        assertTrue(shownText().startsWith("READER HELP"));
        int first = AppState.displayEnd;
        assertTrue(ink(MIDlet1.canvas) > 200);
        key(-2);
        settle();
        // Key -2 must move to the next page, which starts where the first page ended; key -1 must
        // bring back exactly the first page.
        assertEquals(first, AppState.position);
        assertTrue(AppState.displayEnd > first);
        key(-1);
        settle();
        assertEquals(0, AppState.position);
        assertEquals(first, AppState.displayEnd);
        m.destroyApp(true);
    }

    @Test
    public void fileListOpensTextPalmDocAndTcrFromPhoneAndRms() throws Exception {
        Files.write(new File(PHONE, "book.txt").toPath(), TEXT.getBytes());
        Files.write(new File(PHONE, "book.pdb").toPath(), pdb(TEXT));
        Files.write(new File(PHONE, "book.tcr").toPath(), tcr(TEXT));
        MIDlet1 m = start();
        DataStream rms = RecordStoreFile.open("notes.pdb");
        byte[] b = pdb(TEXT);
        rms.writeBytes(b, 0, b.length);
        rms.close();
        // The first three books are phone files reached through "c/". The RMS book written as
        // notes.pdb is listed in capitals at the top of the list.
        for (String name : new String[] {"book.txt", "book.pdb", "book.tcr", "NOTES.PDB"}) {
            key('0');
            if (!name.startsWith("NOTES"))
                pick("c/");
            pick(name);
            if (name.endsWith(".tcr"))
                answer(null, true); // build the page index
            settle();
            assertEquals(name.startsWith("NOTES") ? name : "JSR75:c/" + name, AppState.documentName);
            assertEquals(TEXT.length(), AppState.document.capacity);
            assertEquals(TEXT, shownText());
            assertTrue(ink(MIDlet1.canvas) > 200);
            key('0');
            // This returns to the list, goes up or into the other storage, and leaves with Back,
            // so the next round starts again from a page.
            if (!name.startsWith("NOTES"))
                pick("\\..");
            pick(name.startsWith("NOTES") ? "c/" : "NOTES.PDB");
            MIDlet1.canvas.commandAction(new Command("", Command.BACK, 1), Emulator.shown());
            settle();
        }
        // a typed path is trimmed
        MIDlet1.canvas.menu(1);
        // Spaces around the typed path must be dropped, giving "JSR75:c/book.txt".
        answer(" c/book.txt ", true);
        settle();
        assertEquals("JSR75:c/book.txt", AppState.documentName);
        m.destroyApp(true);
    }

    @Test
    public void goesToPageSearchesAndShowsInfo() throws Exception {
        MIDlet1 m = start();
        key('1');
        answer("3", true);
        settle();
        // In this help text, page 3 lands on byte 256 and page 0 lands on the start.
        assertEquals(256, AppState.position);
        key('1');
        answer("0", true);
        settle();
        assertEquals(0, AppState.position);

        String help = new String(Files.readAllBytes(new File("src/main/resources/reader/res/rmhelp.txt").toPath()));
        key('2');
        answer("file", true);
        settle();
        assertEquals(help.indexOf("file"), AppState.position);
        key('2');
        // An empty answer repeats the last search from just after the current hit, so it finds the
        // second "file".
        answer(null, true);
        settle();
        assertEquals(help.indexOf("file", help.indexOf("file") + 1), AppState.position);
        key('2');
        answer("no such words", true);
        settle();
        assertEquals(0, Viewer.searchCount);

        // the info screen is redrawn while shown: a long name scrolls
        Files.write(new File(PHONE, "a-rather-long-name-of-a-book.txt").toPath(), TEXT.getBytes());
        MIDlet1.canvas.menu(1);
        answer("c/a-rather-long-name-of-a-book.txt", true);
        settle();
        key('4');
        // The scroll offset has to grow past 2 within 5 seconds, which only happens if the info
        // screen keeps being redrawn.
        assertTrue(Emulator.waitFor(() -> AppState.scrollOffset > 2, 5000));
        assertTrue(FileBrowser.freeMemory > 0);
        key('5');
        settle();
        m.destroyApp(true);
    }

    @Test
    public void cancelledTcrIndexShowsNoOldPage() throws Exception {
        Files.write(new File(PHONE, "other.tcr").toPath(), tcr(TEXT));
        MIDlet1 m = start();
        MIDlet1.canvas.menu(1);
        answer("c/other.tcr", true);
        // The first answer opens the TCR book; cancelling the index prompt must leave no page
        // (displayEnd 0).
        answer(null, false);
        assertTrue(Emulator.waitFor(() -> AppState.displayEnd == 0, 5000));
        synchronized (FileBrowser.lock) {
            // Every pixel above the status bar must be light, so none of the help page's text is
            // left in the back buffer.
            for (int p : pixels(Image.createImage(AppState.backBuffer, 0, 0, AppState.screenWidth, AppState.screenHeight - StatusBar.barHeight, 0)))
                assertTrue((p & 0xff) >= 0x80);
        }
        m.destroyApp(true);
    }

    @Test
    public void deleteAllDataEmptiesTheList() throws Exception {
        MIDlet1 m = start();
        DataStream rms = RecordStoreFile.open("notes.txt");
        rms.writeBytes(TEXT.getBytes(), 0, TEXT.length());
        rms.close();
        key('0');
        pick("NOTES.TXT");
        settle();
        MIDlet1.canvas.menu(10);
        // After "delete all data" the list may hold only folders, entries ending in "/".
        answer(null, true);
        List l = (List) Emulator.shown();
        for (int i = 0; i < l.size(); i++)
            assertTrue(l.getString(i), l.getString(i).endsWith("/"));
        assertFalse(RecordStoreFile.exists("notes.txt"));
        // ended from the list: the next start shows the help, and makes no file of the old name
        m.destroyApp(true);
        m = start();
        assertEquals("resource:res/rmhelp.txt", AppState.documentName);
        assertFalse(RecordStoreFile.exists("notes.txt"));
        m.destroyApp(true);
    }

    /** Light pixels of the status bar and dark pixels of the info screen's panel. */
    static int[] barAndInfo() throws Exception {
        settle();
        int[] r = new int[2];
        synchronized (FileBrowser.lock) {
            // The status bar is the bottom barHeight rows of the back buffer; its light pixels are
            // counted.
            int y = AppState.screenHeight - StatusBar.barHeight;
            for (int p : pixels(Image.createImage(AppState.backBuffer, 0, y, AppState.screenWidth, StatusBar.barHeight, 0)))
                if ((p & 0xff) >= 0x80)
                    r[0]++;
        }
        key('4');
        // Key '4' opens the info screen, which the engine reports as state 18.
        assertTrue(Emulator.waitFor(() -> Viewer.state == 18, 5000));
        Thread.sleep(300); // the engine draws the screen after it sets the state
        synchronized (FileBrowser.lock) {
            // The panel is measured inset 4 pixels at the sides, 30 from the top and 4 from the
            // bottom.
            for (int p : pixels(Image.createImage(AppState.backBuffer, 4, 30, AppState.screenWidth - 8, AppState.screenHeight - 34, 0)))
                if ((p & 0xff) < 0x80)
                    r[1]++;
        }
        key('5');
        settle();
        return r;
    }

    @Test
    public void invertedColoursKeepBarAndPanelsReadable() throws Exception {
        MIDlet1 m = start();
        // As fontColoursRotationAndPageSurviveRestart shows, key '8' switches inversion and key
        // '7' switches the font. This gives bitmap, bitmap inverted, system inverted and system.
        int[] bitmap = barAndInfo();
        key('8');
        int[] bitmapInverted = barAndInfo();
        key('7');
        int[] systemInverted = barAndInfo();
        key('8');
        int[] system = barAndInfo();
        assertTrue(bitmap[0] > 30 && bitmap[1] > 100 && system[0] > 30 && system[1] > 100);
        // the same text in the same plain colours: no boxes, nothing white on white
        for (int i = 0; i < 2; i++) {
            // The tolerance is a fifth of the plain count; for example 500 dark pixels allows 400
            // to 600 when inverted.
            assertEquals(bitmap[i], bitmapInverted[i], bitmap[i] / 5);
            assertEquals(system[i], systemInverted[i], system[i] / 5);
        }
        m.destroyApp(true);
    }

    @Test
    public void cancelledSaveAsReturnsToTheBook() throws Exception {
        MIDlet1 m = start();
        key('1');
        answer("3", true);
        settle();
        MIDlet1.canvas.menu(4);
        // A save-as to the feed server's files host is started and its second prompt cancelled;
        // the help book must come back at byte 256 and still turn pages.
        answer("files.example/page.html", true);
        answer(null, false);
        assertTrue(Emulator.waitFor(() -> Viewer.state == 3 && AppState.document != null, 5000));
        settle();
        assertEquals("resource:res/rmhelp.txt", AppState.documentName);
        assertEquals(256, AppState.position);
        key(-2);
        settle();
        assertTrue(AppState.position > 256);
        m.destroyApp(true);
    }

    @Test
    public void fontColoursRotationAndPageSurviveRestart() throws Exception {
        MIDlet1 m = start();
        int font = AppState.fontId;
        key('7');
        settle();
        key('8');
        settle();
        key('9');
        settle();
        key('1');
        answer("3", true);
        settle();
        assertNotEquals(font, AppState.fontId);
        assertTrue(AppState.inverted);
        assertEquals(1, AppState.rotation);
        m.destroyApp(true);
        m = start();
        assertNotEquals(font, AppState.fontId);
        assertTrue(AppState.inverted);
        assertEquals(1, AppState.rotation);
        // Rotation 1 swaps the axes, so the screen width equals the canvas height.
        assertEquals(MIDlet1.canvas.getHeight(), AppState.screenWidth);
        // The page, font, inversion and rotation come back from what the reader stored before
        // destroyApp, since end() only deletes storage after the test.
        assertEquals(256, AppState.position);
    }

    static int[] pixels(Image img) {
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    @Test(timeout = 60000)
    public void mendedSlips() throws Exception {
        start();
        // a stored name longer than 32 characters is found again
        String name = "a-rather-long-name-of-a-downloaded-book.txt";
        DataStream f = DataStream.open(name);
        f.writeBytes(TEXT.getBytes(), 0, TEXT.length());
        f.close();
        assertEquals(TEXT.length(), DataStream.open(name).capacity);
        // writeLine writes every byte of the line
        f = DataStream.open("line.txt");
        f.writeLine("Gr\u00fc\u00dfe");
        f.close();
        // The 2 extra bytes are a two-byte line end, on top of every byte of the encoded line.
        assertEquals("Gr\u00fc\u00dfe".getBytes().length + 2, DataStream.open("line.txt").capacity);
        // reverseWords stays inside its range and gets past a NUL byte
        byte[] b = {'x', 'y', 'a', 'b', 0, ' ', (byte) 0xc0};
        // The five bytes from index 2 are "ab", NUL, space and 0xC0. They come back with the two
        // words swapped around the space, and the NUL stays with "ab". The 'x' and 'y' before the
        // range are left out.
        assertArrayEquals(new byte[] {(byte) 0xc0, ' ', 'a', 'b', 0}, TextCodec.reverseWords(b, 2, 5));
        // a bitmap font drawn back to front draws only the given bytes
        ImageFont font = new ImageFont("resource:res/dejavu12.fnt", (byte) 0, false, (byte) 0, false);
        Image back = Image.createImage(60, 20);
        Image fore = Image.createImage(60, 20);
        font.drawBytes(back.getGraphics(), 0, 0, "abXY".getBytes(), 2, 2, true, false);
        font.drawBytes(fore.getGraphics(), 0, 0, "YX".getBytes(), 0, 2, false, false);
        // Drawing "XY" (offset 2, length 2) back to front must give exactly the pixels of "YX"
        // drawn forwards.
        assertArrayEquals(pixels(fore), pixels(back));
    }

    @Test
    public void messageFieldsCountALeadingSeparator() throws Exception {
        start();
        // The empty text before the leading '|' counts as a field, so "|second" has 2.
        assertEquals(2, GameUtil.countFields("|second"));
    }
}
