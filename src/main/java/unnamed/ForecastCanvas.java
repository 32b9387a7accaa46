/*
 * Shows a multi-day weather forecast as pages of side-by-side entries, each page rendered
 * off-screen once and then redrawn with an animated icon strip. setData parses the forecast
 * string's header and picks the entries to show so that the list starts at the current six-hour
 * period. It then starts a RenderThread that fills one image per page and records each entry's
 * icon key. When the first page is ready, the render thread starts run, which repaints while
 * redraw is set and advances scrollY. Keys page through the rendered pages, switch city, refetch
 * or exit; before leaving, the render thread is flagged and joined.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public class ForecastCanvas extends Canvas implements Runnable, PublicKeys {

    private FakeMIDlet midlet;
    private Thread animThread;
    private Thread renderThread;
    /**
     * The page shown is kept between 0 and maxIndex, the last page the render thread finished.
     */
    private int pageIndex = 0;
    private int firstIndex = 0;
    private int renderedCount = 0;
    private int scratchCount;
    private int width = getWidth();
    private int height = getHeight();
    /**
     * Period, 0 to 3, of the first entry within its day, taken from header character 10.
     */
    private int periodOffset;
    private int pageCount;
    private int totalFrames;
    private int maxIndex;
    private int mode;
    private int baseDay;
    private int framesPerPage;
    private long lastKeyTime;
    /**
     * False when setData got no forecast; paint then shows the no-weather screen.
     */
    private boolean isLoaded = true;
    /**
     * Guards the animation thread's start, since a Java thread can be started only once.
     */
    private boolean firstPage = true;
    /**
     * Set by a key before joining the render thread; the render thread clears it at the start of
     * each page and stops after a page drawn while it was set.
     */
    private boolean cancelled = false;
    /**
     * When set, paint shows the GROWN_MSG dialog; setData sets it when the forecast's start date
     * is before today, and any key press clears it.
     */
    private boolean isGrown = true;
    private String dateText;
    private String windText;
    private String tempText;
    private String pressureText;
    private String windCode;
    private String precipText;
    private String humidityText;
    private String iconKey;
    private String data;
    private String footer = "";
    private String versionFlag;
    private String[] keys;
    private Image pageImage;
    private Image[] pages;
    /**
     * While true, the animation thread repaints each frame; dialogs clear it so that they stay on
     * screen, and a key press sets it again.
     */
    public boolean redraw = false;
    private final int RECORD_LEN = 26;
    private final int cellHeight = 32;
    private final int FRAME_DELAY = 150;
    private int scrollY = 0x3a;
    private DateCalc dateCalc = new DateCalc();
    private ClockFormatter clock = new ClockFormatter();
    /**
     * Index of the first forecast entry shown; frame n draws entry n + dayShift.
     */
    private int dayShift = 0;
    /**
     * Maps an entry's icon key to its image for the animated strip.
     */
    static Hashtable imageCache;
    /**
     * Maps action names such as exit or left to key codes stored as decimal strings.
     */
    static Hashtable keyCodes;
    static boolean running;
    static boolean busy;
    static Image bannerImage;
    private String dayNames[] = {
        (String) ResourceCache.cache.get("DAY_0"), (String) ResourceCache.cache.get("DAY_1"), (String) ResourceCache.cache.get("DAY_2"), (String) ResourceCache.cache.get("DAY_3"), (String) ResourceCache.cache.get("DAY_4"), (String) ResourceCache.cache.get("DAY_5")
    };
    private String windNames[] = {
        (String) ResourceCache.cache.get("WIND_0"), (String) ResourceCache.cache.get("WIND_1"), (String) ResourceCache.cache.get("WIND_2"), (String) ResourceCache.cache.get("WIND_3"), (String) ResourceCache.cache.get("WIND_4"), (String) ResourceCache.cache.get("WIND_5"), (String) ResourceCache.cache.get("WIND_6"), (String) ResourceCache.cache.get("WIND_7"), (String) ResourceCache.cache.get("WIND_8")
    };
    private String periodNames[] = {
        (String) ResourceCache.cache.get("PERIOD_0"), (String) ResourceCache.cache.get("PERIOD_1"), (String) ResourceCache.cache.get("PERIOD_2"), (String) ResourceCache.cache.get("PERIOD_3")
    };

    private String getText(String s) {
        return (String) ResourceCache.cache.get(s);
    }

    /**
     * The animation thread is created here but is started by the render thread once the first page
     * is drawn.
     */
    public ForecastCanvas(FakeMIDlet fakemidlet) {
        animThread = new Thread(this);
        animThread.setPriority(Thread.MIN_PRIORITY);
        midlet = fakemidlet;
    }

    /**
     * s holds an 11-character header (a dd.mm.yyyy start date and a period digit), then
     * 26-character entries and one final version flag character. Integer division drops that flag,
     * so 11 + 26*8 + 1 characters give pageCount 8. busy stays true until the first page is ready,
     * and paint shows the background meanwhile.
     */
    public void setData(String s, boolean flag, int i, String s1, int j) {
        data = s;
        footer = s1;
        isLoaded = flag;
        mode = i;
        busy = true;
        if (flag) {
            // A frames-per-page value of 0 falls back to UiHelper.framesPerScreen.
            framesPerPage = j == 0 ? UiHelper.framesPerScreen : j;
            pageCount = (s.length() - 11) / RECORD_LEN;
            versionFlag = s.substring(s.length() - 1, s.length());
            baseDay = dateCalc.dateDifference(s.substring(0, 10));
            periodOffset = Integer.parseInt(s.substring(10, 11));
            clock.setOffsetSeconds(0L);
            int k = findTodayIndex();
            // Today's entries begin at index k; on the first day (k 0) entries start at
            // periodOffset, so current period p is at p - periodOffset. With offset 2 on the first
            // day at 14:00 (period 2), dayShift is 0.
            dayShift = (k + getDayPeriod()) - (k >= 1 ? 0 : periodOffset);
            // The shifted start is kept when it does not pass the last entry and isGrown is clear;
            // otherwise all entries are shown from the first, and isGrown is set when the forecast
            // starts before today.
            if (dayShift <= pageCount && !isGrown) {
                totalFrames = pageCount - dayShift;
            } else {
                isGrown = baseDay < 0;
                totalFrames = pageCount;
                dayShift = 0;
            }
            // At least two frames are kept, by showing as many earlier entries as are missing.
            if (totalFrames < 2) {
                // With pageCount 12 and dayShift 11 there is 1 frame, which becomes dayShift 10
                // with 2 frames.
                dayShift -= 2 - totalFrames;
                totalFrames = 2;
            }
            // If there are too few entries to step back, the shift is dropped and every entry is
            // shown.
            if (dayShift < 0) {
                isGrown = false;
                totalFrames = pageCount;
                dayShift = 0;
            }
            pages = new Image[totalFrames];
            keys = new String[totalFrames];
            pageIndex = 0;
            renderThread = new RenderThread(this);
            renderThread.setPriority(3);
            renderThread.start();
        } else {
            busy = false;
            repaint();
        }
    }

    /**
     * Builds today's date in the dd.mm.yy form of formatDayInfo mode 4 by keeping characters 0 to
     * 5 and 8 to 9 of the clock's date text. It returns the first entry with that date; if none
     * matches, it returns pageCount and leaves isGrown unchanged.
     */
    private int findTodayIndex() {
        String s = clock.formatDate(ClockFormatter.DAY_INDEX, ClockFormatter.MONTH_INDEX, ClockFormatter.YEAR_INDEX, '.');
        String s1 = new StringBuffer().append(s.substring(0, 6)).append(s.substring(8, 10)).toString();
        int i;
        for (i = 0; i < pageCount; i++) {
            if (s1.equals(formatDayInfo(4, i))) {
                isGrown = false;
                break;
            }
        }

        return i;
    }

    /**
     * Splits the day into four 360-minute periods numbered 0 to 3.
     */
    private int getDayPeriod() {
        return clock.getMinuteOfDay() / 360;
    }

    /**
     * Field offsets within an entry: icon key 0, temperature 1-8, pressure 9-16, wind code 17,
     * precipitation 18-19, humidity 20-25. The wind code must be a digit 0 to 8 because it indexes
     * windNames, and period names cycle every four entries.
     */
    private void parseEntry(int i) {
        // entries are 26 characters each, following an 11-character header
        int j = i * RECORD_LEN;
        iconKey = data.substring(11 + j, 12 + j);
        tempText = data.substring(12 + j, 20 + j).trim().concat("\260C");
        pressureText = data.substring(20 + j, 28 + j).trim().concat((String) ResourceCache.cache.get("MMRT_ST"));
        windCode = data.substring(28 + j, 29 + j);
        precipText = data.substring(29 + j, 31 + j);
        humidityText = data.substring(31 + j, 37 + j).trim().concat(" %");
        windText = windNames[Integer.parseInt(windCode)];
        dateText = new StringBuffer().append(formatDayInfo(mode, i)).append(" ").append(periodNames[(periodOffset + i) % 4]).toString();
    }

    /**
     * Until the current page is rendered, or while busy, the background is drawn centred (anchor
     * 3). Otherwise the page image is drawn, and each of its frames gets its icon from imageCache,
     * offset by scrollY and spaced 58 pixels apart like the panels.
     */
    protected void paint(Graphics graphics) {
        int i = 0;
        if (isLoaded) {
            pageImage = pages[pageIndex];
            if (pageImage == null || busy) {
                graphics.setColor(255);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(UiHelper.backgroundImage, width / 2, height / 2, 3);
            } else {
                graphics.drawImage(pageImage, width / 2, height / 2, 3);
                while (i < framesPerPage && pageIndex * framesPerPage + i < totalFrames) {
                    UiHelper.drawSideImage(graphics, (Image) imageCache.get(keys[pageIndex * framesPerPage + i]), 26, cellHeight, scrollY, i * 58);
                    i++;
                }
            }
        } else {
            UiHelper.drawNoWeatherScreen(graphics, footer);
        }
        // Both dialogs clear redraw so the animation thread stops repainting over them;
        // versionFlag is read only when isLoaded, since setData sets it only then.
        if (isGrown && isLoaded) {
            redraw = false;
            UiHelper.drawDialog(graphics, getText("ATTENTION"), 92, 22, getText("GROWN_MSG"), null, null);
        }
        if (isLoaded && UiHelper.loadingDone && versionFlag.equals("X")) {
            redraw = false;
            UiHelper.drawDialog(graphics, getText("ATTENTION"), 92, 24, getText("NEW_VER_MSG"), getText("NEW_VER_MSG1"), null);
        }
    }

    public void keyRepeated(int i) {
        CalraRel.globalKeyRepeated(this, i);
    }

    public void keyPressed(int i) {
        CalraRel.globalKeyPressed(this, i);
    }

    /**
     * Actions are tested one after another, so a code matching several of them triggers each.
     * Refetching cancels and joins the render thread so that its current page is finished before
     * fetchForecast runs.
     */
    private void handleKey(int i) {
        if (i == keyCodeOf("exit")) {
            ((ClimateControl) midlet).exitApp();
        }
        if (i == keyCodeOf("hotsit")) {
            switchCity(4);
        }
        if (i == KEY_NUM1) {
            switchCity(0);
        }
        if (i == KEY_NUM2) {
            switchCity(1);
        }
        if (i == KEY_NUM3) {
            switchCity(2);
        }
        if (i == keyCodeOf("request")) {
            cancelled = true;
            if (renderThread != null) {
                try {
                    renderThread.join();
                } catch (InterruptedException interruptedexception) {
                }
            }
            redraw = false;
            ((ClimateControl) midlet).fetchForecast();
        }
        // Pages move only within the rendered range, 0 to maxIndex.
        if (i == getKeyCode(LEFT) | i == keyCodeOf("left")) {
            if (pageIndex != 0) {
                lastKeyTime = System.currentTimeMillis();
                pageIndex--;
                repaint();
            }
        }
        if (i == getKeyCode(RIGHT) | i == keyCodeOf("right")) {
            if (pageIndex < maxIndex) {
                lastKeyTime = System.currentTimeMillis();
                pageIndex++;
                repaint();
            }
        }
    }

    /**
     * The name must be present in keyCodes with a numeric value.
     */
    static int keyCodeOf(String s) {
        return Integer.parseInt((String) keyCodes.get(s));
    }

    /**
     * Switches only when the target differs from options[4]: slot 4 compares siteA[0], while slots
     * 0 to 2 also need a set slot that is not "0". Otherwise it only runs the garbage collector
     * and stays.
     */
    private void switchCity(int i) {
        boolean flag = true;
        if (i == 4) {
            if (!ClimateControl.options[4].equals(ClimateControl.siteA[0])) {
                flag = false;
            } else {
                System.gc();
            }
        } else if (ClimateControl.slot[i] == null || ClimateControl.slot[i].equals("0") || ClimateControl.slot[i].equals(ClimateControl.options[4])) {
            System.gc();
        } else {
            flag = false;
        }
        if (!flag) {
            cancelled = true;
            if (renderThread != null) {
                try {
                    renderThread.join();
                } catch (InterruptedException interruptedexception) {
                }
            }
            redraw = false;
            ((ClimateControl) midlet).selectCity(i);
        }
    }

    /**
     * Zero-pads the day and month and keeps the last two digits of a four-digit year, so (5, 3,
     * 2024) gives 05.03.24.
     */
    private String formatDate(int i, int j, int k) {
        String s = "";
        if (i < 10) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        String s1 = new StringBuffer().append(s).append(String.valueOf(i)).append(".").toString();
        if (j < 10) {
            s1 = new StringBuffer().append(s1).append("0").toString();
        }
        s1 = new StringBuffer().append(s1).append(String.valueOf(j)).append(".").toString();
        s1 = new StringBuffer().append(s1).append(String.valueOf(k).substring(2, 4)).toString();
        return s1;
    }

    /**
     * The day offset from today is baseDay plus the whole days covered by periods; with
     * periodOffset 2, entry 3 falls on baseDay + 1. Mode 0 names offsets above -3 from dayNames at
     * offset + 2, and modes 1 to 3 pass the offset in seconds to the clock. Any other case walks
     * from today one day at a time.
     */
    private String formatDayInfo(int i, int j) {
        int k = baseDay + (periodOffset + j) / 4;
        if (i == 0 && k > -3) {
            return dayNames[k + 2];
        }
        if (i == 1) {
            return clock.formatFullDate(k * 86400);
        }
        if (i == 2) {
            return clock.formatShortDate(k * 86400);
        }
        if (i == 3) {
            return clock.formatNumericDate(k * 86400);
        }
        int l = clock.getDayOfMonth();
        int i1 = clock.getMonth();
        int j1 = clock.getYear();
        dateCalc.isLeapYear(j1);
        // Steps forward over month and year ends, calling isLeapYear on each new year so that
        // February's length is right; 28.02.2023 plus 2 days gives 02.03.23.
        for (int k1 = 0; k1 < k; k1++) {
            l++;
            if (l > dateCalc.daysInMonth[i1]) {
                l = 1;
                i1++;
                if (i1 > 11) {
                    i1 = 0;
                    j1++;
                    dateCalc.isLeapYear(j1);
                }
            }
        }

        // Steps backward for negative offsets; February's length is updated for the new year
        // before it becomes the day.
        for (int l1 = k; l1 < 0; l1++) {
            l--;
            if (l < 1) {
                i1--;
                if (i1 < 0) {
                    i1 = 11;
                    j1--;
                    dateCalc.isLeapYear(j1);
                }
                l = dateCalc.daysInMonth[i1];
            }
        }

        return formatDate(l, i1 + 1, j1);
    }

    /**
     * Animation loop: while redraw is set, it repaints, waits up to FRAME_DELAY on this canvas's
     * monitor, and moves scrollY down one cell. scrollY wraps to 58 once it passes the banner
     * height plus 26, so a 200-pixel banner gives 58, 90, ..., 218, then 58 again.
     */
    public void run() {
        // Kept here: a MIDlet's end drops the static one while a frame may still be under way.
        Image banner = bannerImage;
        while (running) {
            if (redraw) {
                repaint();
                try {
                    long l = System.currentTimeMillis();
                    long l1 = System.currentTimeMillis() - l;
                    if (l1 < FRAME_DELAY) {
                        synchronized (this) {
                            wait(FRAME_DELAY - l1);
                        }
                    }
                } catch (InterruptedException interruptedexception) {
                }
                scrollY += cellHeight;
                if (scrollY > banner.getHeight() + 26) {
                    scrollY = 0x3a;
                }
            } else {
                try {
                    // sleep is static, so this pauses the animation thread itself.
                    renderThread.sleep(50L);
                } catch (InterruptedException interruptedexception1) {
                }
            }
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("hp");
        imageCache = new Hashtable();
        keyCodes = new Hashtable();
    }

    /**
     * Any key dismisses both dialogs and resumes the animation before the key is handled.
     */
    public void __keyPressed(int i) {
        isGrown = false;
        UiHelper.loadingDone = false;
        redraw = true;
        handleKey(i);
    }

    public void __keyRepeated(int i) {
        // Repeats act only more than one second after the last page change.
        if (System.currentTimeMillis() - lastKeyTime > 1000L) {
            handleKey(i);
        }
    }

    public void keyReleased(int i) {
        CalraRel.globalKeyReleased(this, i);
    }

    public void __keyReleased(int i) {
    }

    /**
     * Clears the static state; setting running false ends the animation loop.
     */
    public static void staticSuperCleaningRoutine() {
        imageCache = null;
        keyCodes = null;
        running = false;
        busy = false;
        bannerImage = null;
    }

    static {
        CalraRel.classLoaded("hp");
        imageCache = new Hashtable();
        keyCodes = new Hashtable();
    }

    private static class RenderThread extends Thread {

        private final ForecastCanvas owner;

        static {
            CalraRel.classLoaded("b$a");
        }

        public RenderThread(ForecastCanvas forecastcanvas) {
            owner = forecastcanvas;
        }

        /**
         * Renders page after page: each page is cleared, the frames from j*framesPerPage get their
         * entry parsed and a panel drawn 58 pixels apart, and the title bar shows the range. The
         * loop ends once the last frame index reached covers totalFrames - 1; for 7 frames at 3
         * per page it renders pages 0 to 2, leaving maxIndex 2.
         */
        public void run() {
            int j = 0;
            owner.maxIndex = j;
            owner.renderedCount = 0;
            while (owner.renderedCount + 1 < owner.totalFrames) {
                owner.cancelled = false;
                if (owner.pages[j] == null) {
                    owner.pages[j] = Image.createImage(owner.width, owner.height);
                }
                Graphics graphics = owner.pages[j].getGraphics();
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, owner.width, owner.height);
                owner.firstIndex = j * owner.framesPerPage;
                for (int k = 0; k < owner.framesPerPage; k++) {
                    owner.renderedCount = owner.firstIndex + k;
                    if (owner.renderedCount < owner.totalFrames) {
                        owner.parseEntry(owner.renderedCount + owner.dayShift);
                        // paint reads this key to find the frame's icon.
                        owner.keys[owner.renderedCount] = owner.iconKey;
                        UiHelper.drawInfoPanel(graphics, owner.dateText, owner.tempText, owner.humidityText, owner.windText, owner.precipText, owner.pressureText, k * 58);
                    }
                }

                UiHelper.drawTitleBar(graphics, owner.firstIndex, owner.renderedCount, owner.totalFrames, owner.footer);
                // A page finished while cancelled is not published in maxIndex.
                if (owner.cancelled) {
                    break;
                }
                // After the first page, the animation starts (once only), and the reading screen
                // is shown if this data set was still marked busy.
                if (owner.pages[0] != null && j == 0) {
                    owner.redraw = true;
                    if (owner.firstPage) {
                        owner.animThread.start();
                    }
                    owner.firstPage = false;
                    owner.animThread.yield();
                    if (ForecastCanvas.busy) {
                        ((ClimateControl) owner.midlet).showReadingScreen();
                    }
                    ForecastCanvas.busy = false;
                }
                owner.maxIndex = j;
                j++;
            }
            System.gc();
        }

        public static void staticClinitSuperClone() {
            CalraRel.classLoaded("b$a");
        }

        public static void staticSuperCleaningRoutine() {
        }

    }

}
