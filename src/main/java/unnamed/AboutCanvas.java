/*
 * Draws a full-screen panel in one of two modes chosen by setMessage: a centred, scrollable
 * twelve-line list under the application's title bar, or a word-wrapped message under a pink
 * header. The list holds either fixed about text or live storage, memory and download figures. A
 * null message selects the list mode, and paint and handleKey both branch on that same flag. Field
 * initializers already read ResourceCache.cache, so the cache must be filled before construction.
 * Keys reach handleKey through the __key methods, and leaving either mode calls openReading on the
 * owning MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public class AboutCanvas extends Canvas implements PublicKeys {

    private FakeMIDlet midlet;
    /**
     * Screen size is read once at construction, and drawing and scroll limits use these cached
     * values.
     */
    private int width = getWidth();
    private int height = getHeight();
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int fontHeight = font.getHeight();
    private Image icon;
    private boolean noMessage;
    private boolean isError = false;
    private boolean showDetails = false;
    Runtime runtime = Runtime.getRuntime();
    /**
     * Time of the last scroll step; __keyRepeated ignores repeats within 100 ms of it.
     */
    private long lastKeyTime;
    static final String VERSION = "0.6.3";
    private String message = "";
    private short scrollOffset = 0;
    private int textTop;
    private String title;
    private final String appName = "Climate     Control";
    private String[] lines = new String[12];
    private final String[] aboutLines = new String[]{
        new StringBuffer().append(getText("VER_MSG")).append(VERSION).toString(), getText("VEND_MSG"), "(C) DevOne", "devone.example", "(C) DevTwo", "devtwo.example", getText("INSTR_MSG"), "climate.devtwo.example", "E-Mail:", "climate@devtwo.example", "", ""};
    /**
     * Labels sit at even slots and their values at odd slots; slot 5 (total memory) is fixed at
     * construction, while updateMemoryInfo refreshes the other odd slots.
     */
    private final String[] infoLines = new String[]{
        getText("OCCUP_VAULT"), "", getText("WHOLE_VAULT"), "", getText("TOTAL_MEM"), new StringBuffer().append(String.valueOf(runtime.totalMemory() / 1024L)).append("Kbyte").toString(), getText("FREE_MEM"), "", getText("DOWNL_SES"), "", getText("DOWNL_ALL"), ""};

    private String getText(String s) {
        return (String) ResourceCache.cache.get(s);
    }

    public AboutCanvas(FakeMIDlet fakemidlet) {
        midlet = fakemidlet;
        try {
            icon = CalraRel.createImage("/res/icon.png","hn");
        } catch (Exception e) {
        }
    }

    /**
     * Resets scrolling and picks the content: a null s selects list mode, and flag1 picks the info
     * lines over the about lines, refreshing their figures first. The header is the ERROR_HDR text
     * only when a message is given and flag is false; otherwise it is ATTENTION.
     */
    public void setMessage(String s, boolean flag, boolean flag1) {
        scrollOffset = 0;
        message = s;
        noMessage = s == null;
        lines = flag1 ? infoLines : aboutLines;
        if (flag1) {
            updateMemoryInfo();
        }
        isError = flag;
        showDetails = flag1;
        title = !noMessage && !flag ? (String) ResourceCache.cache.get("ERROR_HDR") : (String) ResourceCache.cache.get("ATTENTION");
    }

    private void drawInfo(Graphics graphics) {
        graphics.setClip(0, 14, width, height);
        graphics.setColor(255);
        // Centres the 12-line block when it fits with 16 pixels to spare, else starts at 24;
        // height 208 and fontHeight 14 leave 24 spare pixels, giving textTop 36.
        textTop = height - fontHeight * 12 - 16 >= 0 ? 24 + (height - fontHeight * 12 - 16) / 2 : 24;
        for (int i = 0; i < 12; i++) {
            // Anchor 65 is HCENTER|BASELINE, so each line is centred and the block shifts by whole
            // line heights as scrollOffset changes.
            graphics.drawString(lines[i], width / 2, textTop + fontHeight * (i - scrollOffset), 65);
        }

        // The list was clipped to start at row 14, and the 14-pixel title strip is drawn
        // afterwards under its own clip.
        graphics.setClip(0, 0, width, 14);
        graphics.drawImage(UiHelper.titleBarImage, 0, 0, 20);
        UiHelper.drawText(graphics, appName, UiHelper.centerX(appName), 3);
        // The icon is clipped to a 16x12 box in the middle of the strip and drawn one pixel above
        // it.
        graphics.setClip(width / 2 - 8, 1, 16, 12);
        graphics.drawImage(icon, width / 2 - 8, -1, 20);
    }

    private void drawMessage(Graphics graphics) {
        graphics.setClip(0, 0, width, 14);
        graphics.setColor(0xffc8c8);
        graphics.fillRect(0, 0, width, 14);
        UiHelper.drawText(graphics, title, UiHelper.centerX(title), 3);
        graphics.setClip(0, 14, width, height);
        // Characters per line, leaving room for two characters; width 176 and charWidth 6 give 27,
        // so a 60-character message draws as pieces of 27, 27 and 6.
        int j = width / UiHelper.charWidth - 2;
        int k = message.length();
        int l = 0;
        // wrap the message into lines of j characters
        for (int i1 = 0; i1 < k; i1 += j) {
            UiHelper.drawText(graphics, message.substring(i1, i1 + j < k ? i1 + j : k), UiHelper.charWidth, 17 + (UiHelper.lineHeight + 2) * l++);
        }

    }

    /**
     * Values over 1024 are shown in whole Kbyte by integer division and others in byte, so 1500
     * becomes 1Kbyte while 1024 stays 1024byte. Slot 9 is the session's bytes, and slot 11 adds
     * the earlier total.
     */
    private void updateMemoryInfo() {
        int i = UiHelper.sumRecordStoreSizes();
        int j = UiHelper.freeStoreSpace();
        infoLines[1] = i > 1024 ? new StringBuffer().append(String.valueOf(i / 1024)).append("Kbyte").toString() : new StringBuffer().append(String.valueOf(i)).append("byte").toString();
        infoLines[3] = j > 1024 ? new StringBuffer().append(String.valueOf(j / 1024)).append("Kbyte").toString() : new StringBuffer().append(String.valueOf(j)).append("byte").toString();
        infoLines[7] = new StringBuffer().append(String.valueOf(runtime.freeMemory() / 1024L)).append("Kbyte").toString();
        infoLines[9] = LoadingCanvas.bytesRead > 1024 ? new StringBuffer().append(String.valueOf(LoadingCanvas.bytesRead / 1024)).append("Kbyte").toString() : new StringBuffer().append(String.valueOf(LoadingCanvas.bytesRead)).append("byte").toString();
        infoLines[11] = LoadingCanvas.earlierBytes + LoadingCanvas.bytesRead > 1024 ? new StringBuffer().append(String.valueOf((LoadingCanvas.earlierBytes + LoadingCanvas.bytesRead) / 1024)).append("Kbyte").toString() : new StringBuffer().append(String.valueOf(LoadingCanvas.earlierBytes + LoadingCanvas.bytesRead)).append("byte").toString();
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        graphics.setFont(font);
        if (noMessage) {
            drawInfo(graphics);
        } else {
            drawMessage(graphics);
        }
    }

    public void keyRepeated(int i) {
        CalraRel.globalKeyRepeated(this, i);
    }

    public void keyPressed(int i) {
        CalraRel.globalKeyPressed(this, i);
    }

    /**
     * In list mode UP and DOWN move one line and repaint only below the title strip; DOWN is
     * allowed while the lines from scrollOffset on are taller than height minus 16, so height 160
     * and fontHeight 14 allow offsets up to 2. In message mode any non-zero key leaves.
     */
    private void handleKey(int i) {
        if (noMessage) {
            if (i == getKeyCode(UP) && scrollOffset != 0) {
                lastKeyTime = System.currentTimeMillis();
                scrollOffset--;
                repaint(0, 14, width, height);
            }
            if (i == getKeyCode(DOWN) && height - 16 < (12 - scrollOffset) * fontHeight) {
                lastKeyTime = System.currentTimeMillis();
                scrollOffset++;
                repaint(0, 14, width, height);
            }
            if (i == -12 || i == ForecastCanvas.keyCodeOf("exit")) {
                ((ClimateControl) midlet).openReading();
            }
        } else if (i != 0) {
            ((ClimateControl) midlet).openReading();
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("hn");
    }

    public void __keyPressed(int i) {
        handleKey(i);
    }

    public void __keyRepeated(int i) {
        // Repeats act only when more than 100 ms have passed since the last scroll step.
        if (System.currentTimeMillis() - lastKeyTime > 100L) {
            handleKey(i);
        }
    }

    public void keyReleased(int i) {
        CalraRel.globalKeyReleased(this, i);
    }

    public void __keyReleased(int i) {
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        CalraRel.classLoaded("hn");
    }
}
