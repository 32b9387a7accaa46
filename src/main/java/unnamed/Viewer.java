/*
 * Runs the reader on one long-lived engine thread that the UI side drives through shared statics:
 * keyPressed and openDocument set state and signal worker, and run() dispatches on state each
 * round. Download and index building start a short-lived second Viewer and keep the engine polling
 * it to draw progress, so keys meanwhile only request cancellation. Page layout and the settings
 * work under FileBrowser.lock on the AppState back buffer. Reading positions pass between
 * AppState.position, the positions table and the index file as documents open and close.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;

/**
 * The reader's engine: a worker thread that waits on a Signal and runs the job that state names.
 * 3 shows the page and keeps the timers, 4 holds a message until a key, 7 downloads, 15 builds
 * the page index of a compressed file, 16 draws the page at the reading position, 17 searches,
 * 18 redraws the info screen until a key, 21 waits while a form or the file list is up.
 */
public class Viewer implements Runnable {
    /**
     * Written by both the UI side and the engine thread; keyPressed reads it to decide what a key
     * does.
     */
    public static int state;
    /**
     * start() replaces it, which also makes an older engine loop end at its next round.
     */
    public static Signal worker;
    public static long lastInputTime;
    public static String url;
    public static String targetFile;
    public static boolean binaryFile;
    public static boolean silentMode;
    public static String searchText;
    public static int searchCount;
    // reading positions of the documents opened since the start (name -> Integer)
    public static Hashtable positions;
    // the open document's index file: its reading position
    public static DataStream index;
    /**
     * Cleared by stop() and by the cleaning routine so that the engine loop returns.
     */
    private static boolean running;
    // starts of the pages turned past, for turning back
    private static Vector pages;

    // 0 the engine loop, 1 a download, 2 an index build
    private int job;

    static {
        CalraRel.classLoaded("Viewer");
        searchText = "";
        positions = new Hashtable();
    }

    /**
     * Private, so the only Viewer threads are the engine from start() and the helpers made by
     * download() and buildIndex().
     */
    private Viewer(int job) {
        this.job = job;
    }

    public static void start() {
        worker = new Signal();
        // Set before the thread starts so that its first check does not see false and end at once.
        running = true;
        new Thread(new Viewer(0)).start();
    }

    public static void stop() {
        running = false;
        // Wakes the engine so that it sees running false without waiting further.
        worker.signal();
    }

    /** Sets the screen, font and colours from the options. */
    public static void applySettings() {
        synchronized (FileBrowser.lock) {
            // Maps the orientation option to a quarter-turn count in 0..3: 0 gives 3, 1 gives 0, 2
            // gives 1 and 3 gives 2.
            AppState.rotation = (AppState.orientation + 3) & 3;
            int w = MIDlet1.canvas.getWidth();
            int h = MIDlet1.canvas.getHeight();
            // Odd rotations swap the axes, so a 240x320 canvas at rotation 3 gives a 320x240 page.
            AppState.screenWidth = AppState.rotation % 2 == 0 ? w : h;
            AppState.screenHeight = AppState.rotation % 2 == 0 ? h : w;
            AppState.backBuffer = Image.createImage(AppState.screenWidth, AppState.screenHeight);
            AppState.graphics = AppState.backBuffer.getGraphics();
            // The flag is switched between the two createFont calls, so the standard and reading
            // fonts are built under different values of it.
            AppState.fontInverted = false;
            AppState.standardFont = FontTable.createFont(FontTable.indexOf(AppState.fontId), (byte) 0, (byte) 0);
            AppState.fontInverted = AppState.inverted;
            AppState.font = FontTable.createFont(FontTable.indexOf(AppState.fontId), (byte) 0, (byte) 0);
            AppState.largeFont = AppState.font.lineHeight > 14;
            AppState.statusBarMode = AppState.showClock ? 2 : 0;
            StatusBar.barHeight = AppState.font.lineHeight + 2;
            // For example, a 240-pixel page gives dialogs 210 pixels.
            FileBrowser.dialogWidth = AppState.screenWidth * 7 / 8;
            FileBrowser.dialogHeight = AppState.font.lineHeight + 6;
        }
    }

    public static void openDocument(String name) {
        try {
            // If the document fails to open, the help file is tried and its path becomes the
            // document name; if both fail, nothing changes and no page is drawn.
            AppState.document = DataStream.open(name);
        } catch (Exception e) {
            name = FileBrowser.helpFilePath();
            try {
                AppState.document = DataStream.open(name);
            } catch (Exception e2) {
                return;
            }
        }
        AppState.documentName = name;
        pages = new Vector();
        // A position kept in this session wins, and the index file's stored int is read only when
        // there is none; any failure leaves position 0.
        Integer pos = (Integer) positions.get(name);
        try {
            index = RecordStoreFile.open(DataStream.indexFileName(name));
            if (pos == null)
                pos = new Integer(index.readInt());
        } catch (Exception e) {
        }
        AppState.position = pos == null ? 0 : pos.intValue();
        // A compressed file that still needs a page index opens an input form with id 7 instead of
        // being drawn.
        if (AppState.document instanceof CompressedFile && ((CompressedFile) AppState.document).needsIndex()) {
            InputDialog.openInputForm(FileBrowser.strings[33], TextField.ANY, FileBrowser.strings[34], (byte) 7);
            return;
        }
        // The page is laid out on the engine thread in its next round, not here.
        state = 16;
        worker.signal();
    }

    /** Keeps the reading position and closes the document. */
    public static void closeDocument() {
        if (AppState.document == null)
            return;
        // Kept under the document name, so reopening it in this session returns here.
        positions.put(AppState.documentName, new Integer(AppState.position));
        if (index != null) {
            index.close();
            try {
                // The index is reopened before the position is written, and failures are ignored
                // so that the document still closes.
                index = RecordStoreFile.open(DataStream.indexFileName(AppState.documentName));
                index.writeInt(AppState.position);
                index.close();
            } catch (Exception e) {
            }
        }
        AppState.document.close();
        // With no document, state 3 in run() reopens AppState.documentName.
        AppState.document = null;
        index = null;
    }

    public void run() {
        // Helper threads run a single job and end, while download() and buildIndex() poll them
        // with isAlive().
        if (job == 1) {
            HttpFetcher.download(url, outFile, binaryFile);
            return;
        }
        if (job == 2) {
            ((CompressedFile) AppState.document).buildIndex();
            return;
        }
        // the engine ends when stopped, and a restart's engine is not joined by this one
        Signal signal = worker;
        while (true) {
            // While state stays 3, the timers and the status bar are serviced every time this wait
            // returns.
            signal.waitFor(500);
            if (!running || worker != signal)
                return;
            try {
                switch (state) {
                    case 3:
                        // a form that closed the document was cancelled
                        if (AppState.document == null) {
                            openDocument(AppState.documentName);
                            break;
                        }
                        FileBrowser.checkTimers();
                        MIDlet1.instance.userActive = false;
                        // If checkTimers has moved the state away from 3, the status bar is left
                        // alone.
                        if (state == 3)
                            StatusBar.refresh();
                        break;
                    case 7:
                        download();
                        break;
                    case 15:
                        buildIndex();
                        break;
                    case 16:
                        // The state returns to 3 before the work is done, so if the work throws,
                        // later rounds do not redraw or search again.
                        state = 3;
                        drawPage();
                        break;
                    case 17:
                        state = 3;
                        search();
                        break;
                    case 18:
                        // Sampled every round, so the info screen keeps showing current free
                        // memory until a key leaves state 18.
                        FileBrowser.freeMemory = Runtime.getRuntime().freeMemory();
                        FileBrowser.drawInfoScreen();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Lays out and draws the page that starts at the reading position, with the status bar. */
    static void drawPage() {
        DataStream d = AppState.document;
        if (d == null)
            return;
        synchronized (FileBrowser.lock) {
            // Clamps the position into the document: capacity 1000 with position 1200 gives 999,
            // and an empty document gives 0.
            if (AppState.position >= d.capacity)
                AppState.position = d.capacity > 0 ? d.capacity - 1 : 0;
            if (AppState.position < 0)
                AppState.position = 0;
            Graphics g = AppState.graphics;
            RenderableItem f = AppState.font;
            int w = AppState.screenWidth;
            // Mode 0 has no bar, mode 1 puts it on top by starting the text below it, and other
            // modes take it from the bottom.
            int bottom = AppState.screenHeight - (AppState.statusBarMode == 0 ? 0 : StatusBar.barHeight);
            int y = AppState.statusBarMode == 1 ? StatusBar.barHeight : 0;
            g.setClip(0, 0, w, AppState.screenHeight);
            g.setGrayScale(FileBrowser.getPaperColor());
            g.fillRect(0, 0, w, AppState.screenHeight);
            // Only the first 4096 bytes after the position are laid out.
            byte[] buf = new byte[4096];
            d.seek(AppState.position);
            int n = d.read(buf, 0, buf.length);
            int i = 0;
            while (i < n && y + f.lineHeight <= bottom) {
                int start = i;
                int width = 0;
                int space = -1;
                int end = -1;
                while (i < n) {
                    byte b = buf[i];
                    // A newline ends the line without being drawn, and CR LF is consumed as one
                    // break.
                    if (b == 10 || b == 13) {
                        end = i++;
                        if (b == 13 && i < n && buf[i] == 10)
                            i++;
                        break;
                    }
                    int cw = f.charWidth(b);
                    // The line width is w - 4, which allows for the 2-pixel left margin. With w
                    // 100 and 8-pixel characters, 12 fit into 96 and the 13th breaks. The i >
                    // start test always takes at least one character, so a glyph that is too wide
                    // cannot stall the loop.
                    if (width + cw > w - 4 && i > start) {
                        // After a space, the line ends just past it and the partial word moves to
                        // the next line.
                        if (space > start)
                            i = space + 1;
                        break;
                    }
                    if (b == ' ')
                        space = i;
                    width += cw;
                    i++;
                }
                if (end < 0)
                    end = i;
                // The clip is reset before each line so that every drawBytes call starts from the
                // full screen.
                g.setClip(0, 0, w, AppState.screenHeight);
                f.drawBytes(g, 2, y, buf, start, end - start, false, false);
                y += f.lineHeight;
            }
            // The first byte not laid out; a forward key makes it the next page's start.
            AppState.displayEnd = AppState.position + i;
            // Mode 1 draws the bar at the top, and other modes draw it at screenHeight -
            // barHeight.
            if (AppState.statusBarMode != 0)
                StatusBar.drawBar(AppState.backBuffer, g, AppState.statusBarMode == 1 ? 0 : AppState.screenHeight - StatusBar.barHeight);
        }
        FileBrowser.repaintScreen();
    }

    /** Finds occurrence number searchCount (at least 1) of searchText, ignoring case. */
    static void search() {
        DataStream d = AppState.document;
        String key = MIDlet1.codec.normalize(searchText);
        // A count below 1 asks for the first occurrence.
        int want = searchCount < 1 ? 1 : searchCount;
        int found = 0;
        int hit = -1;
        // Blocks start 4096 bytes apart but are read key.length() bytes longer, so a match that
        // begins near a block's end is still seen whole.
        byte[] buf = new byte[4096 + key.length()];
        for (int start = 0; start < d.capacity && hit < 0; start += 4096) {
            d.seek(start);
            int n = d.read(buf, 0, buf.length);
            String text = MIDlet1.codec.decode(1, false, (byte) 0, buf, 0, n, false);
            // Only matches that start before index 4096 count, since later ones belong to the next
            // block; searching from i + 1 also counts overlaps, so "aa" is found twice in "aaa".
            // With want 2 and matches at 100 and 3000 in the first block, hit is 3000.
            for (int i = text.indexOf(key); i >= 0 && i < 4096; i = text.indexOf(key, i + 1))
                if (++found == want) {
                    hit = start + i;
                    break;
                }
        }
        if (hit >= 0) {
            searchCount = want;
            AppState.position = hit;
            drawPage();
        } else {
            searchCount = 0;
            drawPage();
            FileBrowser.showMessage(FileBrowser.strings[31]);
        }
    }

    /**
     * Hands the target file to the download thread and is set only while that thread runs.
     */
    private static DataStream outFile;

    /** Downloads url into targetFile in RMS, showing the progress; a key cancels. */
    static void download() throws Exception {
        DownloadStatus.totalKb = DownloadStatus.downloadedKb = 0;
        // The old file and its session position are dropped before the file is written again.
        RecordStoreFile.deleteFile(targetFile, true);
        positions.remove(targetFile);
        outFile = RecordStoreFile.open(targetFile);
        Thread t = new Thread(new Viewer(1));
        t.start();
        // The engine stays in this loop until the download ends and redraws progress every 300 ms.
        while (t.isAlive()) {
            Thread.sleep(300);
            FileBrowser.drawProgress(DownloadStatus.progress, DownloadStatus.downloadedKb, DownloadStatus.totalKb);
        }
        outFile = null;
        // Result 0 opens the file; any other result selects one of two strings and sets state 4,
        // which holds the message until a key.
        if (HttpFetcher.resultCode == 0) {
            openDocument(targetFile);
            return;
        }
        state = 4;
        FileBrowser.showMessage(FileBrowser.strings[HttpFetcher.resultCode == 1 ? 74 : 76]);
    }

    /** Builds the page index of the open compressed file, showing the progress; a key cancels. */
    static void buildIndex() throws Exception {
        CompressedFile cf = (CompressedFile) AppState.document;
        Thread t = new Thread(new Viewer(2));
        t.start();
        while (t.isAlive()) {
            Thread.sleep(300);
            FileBrowser.drawProgress(cf.getProgress(), 0, 0);
        }
        // Set whether the build finished or was cancelled, so the next round draws the page.
        state = 16;
    }

    /** A key on the reading screen. */
    public static void keyPressed(int key, int action) {
        // During a download or index build, a key only requests cancellation and the polling loop
        // ends with the helper thread.
        if (state == 7) {
            HttpFetcher.cancelled = true;
        } else if (state == 15) {
            AppState.document.cancel();
        } else if (state == 4 || state == 18) {
            Navigation.showPrevious();
        } else if (state == 3 && AppState.document != null) {
            if (action == Canvas.DOWN || action == Canvas.RIGHT || action == Canvas.FIRE) {
                // Turns forward only while text remains past the page, recording the current start
                // for the back key.
                if (AppState.displayEnd < AppState.document.capacity) {
                    pages.addElement(new Integer(AppState.position));
                    AppState.position = AppState.displayEnd;
                }
            } else if (action == Canvas.UP || action == Canvas.LEFT) {
                // Back uses the recorded previous start when it lies behind the position;
                // otherwise it steps back one page length, so 5000 with displayEnd 5600 gives
                // 4400, and drawPage clamps negatives to 0.
                int back = pages.isEmpty() ? -1 : ((Integer) pages.lastElement()).intValue();
                if (back >= 0 && back < AppState.position) {
                    pages.removeElementAt(pages.size() - 1);
                    AppState.position = back;
                } else
                    AppState.position -= AppState.displayEnd - AppState.position;
            } else {
                // Other keys neither move nor redraw.
                return;
            }
            state = 16;
            worker.signal();
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Viewer");
        searchText = "";
        positions = new Hashtable();
    }

    /**
     * A running engine ends at its next round because running is false and worker no longer
     * matches the signal it captured.
     */
    public static void staticSuperCleaningRoutine() {
        state = 0;
        worker = null;
        lastInputTime = 0L;
        url = targetFile = searchText = null;
        binaryFile = silentMode = running = false;
        searchCount = 0;
        positions = null;
        index = null;
        outFile = null;
        pages = null;
    }
}
