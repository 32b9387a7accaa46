/*
 * Loads startup resources on a worker thread while showing a seven-step progress bar. run loads
 * images, derives font metrics from the glyph sheet and paints the header and footer background
 * images. It then reads the channel name, id and option files from /res and three records from the
 * "setings" store, and turns them into shared settings fields. Each refreshScreen call advances
 * progressStep by one, and run makes seven of them, matching totalSteps. The constructor creates
 * the worker thread but does not start it, so a caller must start workerThread.
 */
package com.melterix;

import com.melterix.ui.Theme;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public class MainLoader extends MenuCanvas implements Runnable, PublicKeys {
    private int progressStep = 0;
    /**
     * totalSteps is both the bar's maximum and, in the constructor, the thread priority.
     */
    private final int totalSteps = 7;
    private String settingsRecord;
    private String pagesRecord;
    private String datesRecord;

    private int channelCount;

    static {
        CalraRel.classLoaded("com.melterix.e");
    }

    public MainLoader(int numColors) {
        colorCount = numColors;
        workerThread = new Thread(this);
        // Priority 7 is above Thread.NORM_PRIORITY, which is 5.
        workerThread.setPriority(this.totalSteps);
    }

    /**
     * serviceRepaints paints before this returns, so each stage appears on screen while run
     * continues.
     */
    public synchronized void refreshScreen() {
        this.progressStep += 1;
        repaint();
        serviceRepaints();
        System.gc();
    }

    protected void paint(Graphics graphics) {
        drawProgressBar(graphics, 0, screenHeight - 13, screenWidth - 1, screenHeight - 1,
                        this.totalSteps, this.progressStep, null);
    }

    public void run() {
        try {
            // the splash screen is only loaded when enough memory is available
            if (initialMemory > 262143L) {
                splashImage = CalraRel.createImage("/res/splash.png", "com.melterix.e");
            }

            refreshScreen();

            arrowImage = CalraRel.createImage("/res/res.png", "com.melterix.e");

            refreshScreen();

            glyphImage = CalraRel.createImage("/res/font0.png", "com.melterix.e");

            glyphImageAlt = CalraRel.createImage("/res/font1.png", "com.melterix.e");

            // The glyph sheet is treated as 16 columns by 14 rows. A 128 by 168 image gives
            // charWidth 8 and lineHeight 12, so bodyTop is 18 and footerHeight 14.
            charWidth = glyphImage.getWidth() / 16;
            lineHeight = glyphImage.getHeight() / 14;

            bodyTop = lineHeight + 6;

            // A lineHeight of 8 gives 11 rather than 10, because the footer is never shorter than
            // 11.
            footerHeight = lineHeight + 2 < 11 ? 11 : lineHeight + 2;

            refreshScreen();

            backgroundImage = Image.createImage(screenWidth, bodyTop);

            // Draws a one-pixel frame, with the top and left edges in one color and the bottom and
            // right in another, then fills the inside with drawGradientBar.
            Graphics g = backgroundImage.getGraphics();
            g.setColor(16773053);
            g.drawLine(0, 0, screenWidth, 0);
            g.drawLine(0, 0, 0, bodyTop - 1);
            g.setColor(8678144);
            g.drawLine(1, bodyTop - 1, screenWidth, bodyTop - 1);
            g.drawLine(screenWidth - 1, 1, screenWidth - 1, bodyTop - 1);

            drawGradientBar(g, 1, 1, screenWidth - 1, bodyTop - 2,
                            16763904, 11767555);
            footerImage = Image.createImage(screenWidth, footerHeight);

            g = footerImage.getGraphics();

            // The footer gradient covers the whole footer image, with no frame.
            drawGradientBar(g, 0, 0, screenWidth, footerHeight,
                            14937854, 10460157);

            refreshScreen();

            // Channel files must load before applySettings, which sizes channelFlags and
            // lastDates from channelCount.
            loadChannelFiles();

            refreshScreen();

            loadSettings();

            refreshScreen();

            applySettings();

            refreshScreen();
        } catch (Exception e) {
            // Any exception skips the remaining stages; the bar stays at its last step, and only a
            // console line is printed.
            calrarel.CalraRel.out.println("ебом!");
        }
    }

    public void loadSettings() {
        // applySettings treats a null from any of these reads as a missing record and uses its
        // defaults.
        this.settingsRecord = readStringRecord("setings", 1);
        this.pagesRecord = readStringRecord("setings", 2);
        this.datesRecord = readStringRecord("setings", 3);
    }

    public void applySettings() {
        if (this.settingsRecord == null) {
            settingValues[0] = "100";
            settingValues[1] = "0";
            settingValues[2] = "+0000";
            settingValues[3] = "1";
            settingValues[4] = "0";
            settingValues[5] = "0";
            settingValues[6] = "0";
        } else {
            // older records lack the last value
            if (countPipes(this.settingsRecord) < 6) {
                // "100|0|+0000|1|0|0" has five pipes, so "|0" is appended to give seven fields;
                // only one field is ever added.
                this.settingsRecord = (this.settingsRecord + "|" + "0");
            }
            settingValues = splitPipes(this.settingsRecord);
        }
        int i = 0;

        // When a record exists the array is replaced by the split result, so its length follows
        // the record rather than channelCount.
        channelFlags = new String[this.channelCount];
        if(this.pagesRecord != null) channelFlags = splitPipes(this.pagesRecord);
        else for (int j = i; j < channelFlags.length; j++) channelFlags[j] = "0";

        lastDates = new String[this.channelCount];
        if(this.datesRecord != null) lastDates = splitPipes(this.datesRecord);
        else for (int j = i; j < lastDates.length; j++) lastDates[j] = "0000-00-00";
                
        // Indexes 3, 5 and 6 are flags compared with "1". Index 4 is parsed as a number, so a
        // non-numeric value there throws NumberFormatException.
        if (settingValues[3].equals("1")) versionNoticeDue = true;
        else versionNoticeDue = false;
        
        if (settingValues[5].equals("1")) TvMenuCanvas.fullList = true;
        else TvMenuCanvas.fullList = false;
        
        if (settingValues[6].equals("1")) TvMenuCanvas.pageScroll = true;
        else TvMenuCanvas.pageScroll = false;

        downloadedBefore = Integer.parseInt(settingValues[4]);
    }

    public void loadChannelFiles() {
        String channelNamesText = readResource("ch_n.ini");

        // "A|B|C" gives channelCount 3. ch_id.ini is split the same way, so names and ids pair up
        // by position.
        this.channelCount = (countPipes(channelNamesText) + 1);

        TextResources.channelNames = new String[this.channelCount];
        TextResources.channelNames = splitPipes(channelNamesText);
        channelNamesText = null;
        String channelIdsText = readResource("ch_id.ini");
        TextResources.channelIds = new String[this.channelCount];
        TextResources.channelIds = splitPipes(channelIdsText);
        channelIdsText = null;
        String optionsText = readResource("options.ini");
        String[] options = splitPipes(optionsText);

        // Fields 0 and 1 of options.ini hold colors and field 2 holds backKeyCode.
        backKeyCode = Integer.parseInt(options[2]);

        // colors are written as nine digits, three per channel
        Theme.evenRowColor = ((Integer.parseInt(options[0]
                                   .substring(0, 3)) << 16) | (Integer.parseInt(options[0]
                                       .substring(3, 6))             << 8) | Integer.parseInt(options[0]
                                               .substring(6)));

        // "255128000" gives 255 << 16 | 128 << 8 | 0, which is 16744448.
        Theme.oddRowColor = ((Integer.parseInt(options[1]
                                         .substring(0, 3)) << 16) | (Integer.parseInt(options[1]
                                             .substring(3, 6))            << 8) | Integer.parseInt(options[1]
                                                     .substring(6)));
    }

    /**
     * Reads the /res file in 512-byte chunks and returns codec.decode applied to all bytes read.
     * The loop stops when read returns 0 or -1.
     */
    private String readResource(String fileName) {
        ByteArrayOutputStream baos;
        byte[] tempBuffer;
        int i = 0;
        baos = new ByteArrayOutputStream();
        tempBuffer = new byte[512];

        try {
            InputStream is = CalraRel.getResourceAsStream(getClass(), "/res/" + fileName, "com.melterix.e");

            while ((i = is.read(tempBuffer)) > 0) {
                baos.write(tempBuffer, 0, i);
            }
            baos.close();
            is.close();
            is = null;
        } catch (Exception e) {
            // handleError is empty, so on failure codec.decode still receives whatever bytes were
            // collected, possibly none.
            handleError(e);
        }

        byte[] data = baos.toByteArray();

        return codec.decode(data);
    }

    public void handleError(Throwable error) {
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.melterix.e");
    }

    /**
     * Key events go to the CalraRel global handlers. The __ variants call the MenuCanvas handlers
     * directly.
     */
    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int k) {
        super.__keyPressed(k);
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int k) {
        super.__keyRepeated(k);
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {
        super.__keyReleased(k);
    }

    public static void staticSuperCleaningRoutine() {
    }
}
