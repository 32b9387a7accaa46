/*
 * Drives a TV guide on a low-level canvas. A bit-valued screenState picks what paint draws,
 * handleKey turns keys into state changes, and the main menu and channel popups are drawn over the
 * screen below them. Longer work runs on a DataLoaderThread chosen by loadMode: the selected
 * channel's days, what is on now on every channel, or a text search. That thread fills channelData
 * and programData, sets screenState and calls refreshScreen, so a list appears while loading goes
 * on. Each draw method builds its ScrollList only when currentMenu is null, so dropping
 * currentMenu is how a screen gets rebuilt.
 */
package com.melterix;

import com.alvotec.gzip.GzipInflater;
import com.melterix.ui.CheckBox;
import com.melterix.ui.IconItem;
import com.melterix.ui.ImageItem;
import com.melterix.ui.ScrollList;
import com.melterix.ui.TextInputField;
import com.melterix.ui.Theme;
import com.melterix.ui.ToggleSwitch;
import com.melterix.ui.ToggleWidget;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public class TvMenuCanvas extends MenuCanvas implements PublicKeys {
    /**
     * True until the first refreshScreen call, which hands the display to the MIDlet's showMenu
     * instead of repainting and then clears it.
     */
    static boolean firstRun;
    /**
     * Read only in paint, where together with versionNoticeDue it allows the one-time new-version
     * dialog.
     */
    static boolean versionWarning;
    /**
     * Built into the first about line when the constructor runs, so it must already be set by
     * then.
     */
    public static String version;
    /**
     * Paired by position with upperCaseTable: toUpperCase replaces a character found at index p
     * here with the character at index p there, so both strings must keep the same length and
     * order.
     */
    private String lowerCaseTable = "abwgdevzijklmnoprstufhcqyx\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
    /**
     * Index into channelData of the day shown on the programme list; '4' and '6' move it within
     * 0..lastDayIndex.
     */
    public int dayIndex = 0;
    /**
     * Set by the loader to channelData.size() - 1 as day blocks are collected, and reset to 0 for
     * the now-showing and search views.
     */
    public int lastDayIndex = 0;
    private String upperCaseTable = "ABWGDEVZIJKLMNOPRSTUFHCQYX\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f";
    /**
     * One clock shared by all time code. dayKey moves it back in time, so currentMinutes and
     * currentTimeText reset it with setNowPlus(0) before reading, and parseTimeSetting does the
     * same after changing the offset.
     */
    private DateHelper clock;
    /**
     * Held in settingValues[1] as 1 or another integer; edited through the settings checkbox.
     */
    public static boolean soundOnLoad;
    /**
     * Offset text as stored in settingValues[2]; parseTimeSetting turns it into clock seconds.
     */
    public static String timeCorrection;
    /**
     * Chooses the wording of the main screen: set when the loader finds no block from today
     * onward, cleared when a programme list is shown.
     */
    private boolean listOutdated = false;
    /**
     * Scroll offset kept by saveScroll before keys and loader refreshes; list builders reuse it
     * when pageScroll (or, for the programme list, fullList) is on. Zeroed when a new view or a
     * download starts.
     */
    private int savedScroll = 0;
    /**
     * Rows of the list on show: the '|' fields of one day block, the name and record pairs of the
     * now-showing view, or search matches gathered block by block.
     */
    private Vector programData = new Vector();
    /**
     * Day blocks of one channel in loader mode 0, indexed by dayIndex; during a search it holds
     * the '|' fields of the block being filtered.
     */
    private Vector channelData = new Vector();
    /**
     * Record store names parallel to itemTitles, set by loadChannelLists. loadMenuTitles changes
     * only itemTitles and itemCount, so itemIds keeps the channel names' order.
     */
    private String[] itemIds;
    private String[] itemTitles;
    /**
     * Search parameters, copied from the search form when it is submitted. searchMode 0 searches
     * only channelSelection; 1 searches every channel from index 1.
     */
    private String searchText;
    private int searchMode;
    private boolean todayOnly;
    /**
     * Toggled by '3'. When set, the loader keeps dayIndex and shows the list once, after all days
     * are read, instead of at the first day.
     */
    public static boolean fullList;
    /**
     * Channel index saved as settingValues[0]. The value 100 marks a start with no usable channel
     * list, which makes init open settings directly.
     */
    static int channelSelection;
    /**
     * Toggled by '1' and passed to ScrollList; while on, rebuilt lists keep savedScroll.
     */
    public static boolean pageScroll;
    /**
     * List of the screen on show, or of the open popup.
     */
    private ScrollList currentMenu = null;
    /**
     * menuIndex is the channel or menu entry acted on, and savedMenuIndex is the entry a popup
     * preselects. The previous* fields are recorded by handleKey on list screens and are where
     * goBack returns.
     */
    protected int menuIndex;
    protected int savedMenuIndex;
    protected int previousMenuIndex;
    protected int previousScreen;
    protected int previousScroll;
    /**
     * One-shot flags that the list builders read and clear: restoreSelection applies
     * previousScroll, resetSelection skips savedScroll, and restoreRequested applies endScroll.
     */
    private boolean restoreSelection = false;
    private boolean resetSelection = false;
    private boolean restoreRequested = false;
    /**
     * Maximum scroll of the list, taken by '9' just before the rebuild that jumps to the end.
     */
    private int endScroll;
    /**
     * Checkboxes of the channel selection screen, one per TextResources.channelNames entry;
     * saveChannelSelection reads them back by index.
     */
    private Vector channelItems;
    /**
     * Form widgets are shared by the search, settings and channel screens and reassigned by each
     * form builder; handleKey reads the set built by the form that screenState names.
     */
    private ToggleSwitch okButton;
    private ToggleSwitch loadButton;
    private ToggleSwitch cancelButton;
    /**
     * Holds the sound option on the settings screen; on the search screen the same field holds the
     * current-channel option.
     */
    private CheckBox soundToggle;
    private CheckBox todayToggle;
    private TextInputField textField;
    private ImageItem labelItem;
    /**
     * Two space bytes, added as a spacer row before each block's search matches.
     */
    public final byte[] spaceBytes;
    /**
     * Compressed and inflated bytes of one channel record. In the inflated data, blocks are
     * separated by '^' and the fields inside a block by '|'.
     */
    private byte[] rawData;
    private byte[] unpackedData;
    /**
     * Set when init starts with channelSelection 100. The settings and channel-select screens then
     * return to the main screen, '5' is ignored, and the channel and search menu entries only
     * repaint.
     */
    private boolean directMode;
    /**
     * Text of the about screen. Entry 15 is fixed in the constructor; the empty entries 11, 13,
     * 17, 19 and 21 are filled by updateMemoryInfo each time the screen is opened.
     */
    private String[] aboutLines;
    /**
     * Time of the last handled key, used by __keyRepeated to pace repeats.
     */
    private long lastKeyTime;
    /**
     * underScreen is the screen a popup was opened over; underPopup asks the next paint to draw
     * that screen beneath the popup.
     */
    private boolean underPopup;
    private int underScreen;

    /**
     * Positions 0 to 6 are the menuIndex values that handleMenuAction tests while the main menu
     * popup (8) is open.
     */
    private final String[] menuTitles = new String[]{"Каналы", "Поиск", "Загрузить", "Выбор каналов", "Настройки", "О программе", "Выход"};

    /**
     * True while '0' is held on a list-type screen; paint then overlays the current time.
     */
    private boolean showTime;
    /**
     * Run flag of the loader. startLoaderThread sets it; switchScreen and the building of a popup
     * list clear it. The loader loops test it between steps and stop once it is false.
     */
    private boolean loading;
    private boolean keyLocked;
    /**
     * One bit value per screen, as paint dispatches them: 0 main, 1 processing, 2 programme list,
     * 4 search form, 8 main menu popup, 16 channel popup, 32 search results, 64 now showing, 128
     * about, 256 channel select, 512 settings, 1024 start-up progress. Masks combine them: 24 for
     * the popups, 772 for the forms, 773 adds processing, and 797 adds the popups as well.
     */
    protected int screenState;
    /**
     * Selects the job for DataLoaderThread.run: 0 the selected channel's days, 1 what is on now
     * across channels, 2 a search.
     */
    protected int loadMode;
    /**
     * Current time and date as shown in the settings label at item 2.
     */
    public String dateText;

    static {
        CalraRel.classLoaded("com.melterix.b");
        firstRun = true;
        versionWarning = false;
        version = "0.4";
    }

    /**
     * Repeats the static initializer's steps, returning these statics to their starting values.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.melterix.b");
        firstRun = true;
        versionWarning = false;
        version = "0.4";
    }

    /**
     * Sets each static field declared in this class back to false, 0 or null.
     */
    public static void staticSuperCleaningRoutine() {
        firstRun = false;
        versionWarning = false;
        fullList = false;
        channelSelection = 0;
        pageScroll = false;
        version = null;
        timeCorrection = null;
        soundOnLoad = false;
    }

    /**
     * Only defaults are set here; the stored settings are applied later by init.
     */
    public TvMenuCanvas() {
        this.listOutdated = false;
        this.previousMenuIndex = 0;
        this.previousScroll = 0;
        this.spaceBytes = new byte[]{32, 32};
        this.directMode = false;
        // Entry 15 is computed once, here, from initialMemory in whole Kbytes.
        this.aboutLines = new String[]{"Версия: " + version, "Авторы:", "(C) Author One", "author-one.example", "(C) Author Two", "author-two.example", "Инструкция:", "tv.author-two.example", "E-Mail:", "tv@author-two.example", "Занято в хранилище", "", "Всего в хранилище", "", "Всего памяти:", String.valueOf(this.initialMemory / 1024L) + "Kbyte", "Свободно:", "", "Скачано за сессию:", "", "Скачано всего:", "", " "};
        this.showTime = false;
        this.loading = true;
        this.clock = new DateHelper();
    }

    /**
     * Applies the stored settings and picks the first screen. With channelSelection 100 it opens
     * the settings screen; otherwise it shows the start-up bar and loads the saved channel on a
     * loader thread.
     */
    public void init() {
        // Entries 0 and 1 of settingValues must parse as integers, or parseInt throws here.
        channelSelection = Integer.parseInt(settingValues[0]);
        this.menuIndex = channelSelection;
        this.savedMenuIndex = channelSelection;
        soundOnLoad = Integer.parseInt(settingValues[1]) == 1;
        timeCorrection = settingValues[2];
        // This runs while screenState is still 0, so the offset is read from timeCorrection. Once
        // screenState is 512 the method reads textField instead, and textField only exists after
        // the settings screen has been drawn.
        this.parseTimeSetting();
        // 100 is written when fewer than two channel entries remain, so there is no channel to
        // open.
        if (this.savedMenuIndex == 100) {
            this.loadMenuTitles();
            this.savedMenuIndex = 0;
            this.screenState = 512;
            this.workerThread = null;
            // dateText must be set before drawSettings uses it to build the label at item 2.
            this.dateText = this.clock.formatTime() + " " + this.clock.formatDate(2, 1, 0, '.');
            this.directMode = true;
            this.releaseMenu();
            this.refreshScreen();
        } else {
            this.directMode = false;
            // The start-up state 1024 stays on screen until the loader switches to the programme
            // list (2) or to the main screen (0).
            this.loadChannelLists();
            this.screenState = 1024;
            this.refreshScreen();
            this.loadSelectedChannel();
        }
    }

    /**
     * Disposes the current list and drops it, then requests garbage collection; the next paint
     * builds a fresh list.
     */
    private void releaseMenu() {
        if (this.currentMenu != null) {
            this.currentMenu.dispose();
            this.currentMenu = null;
        }
        System.gc();
    }

    /**
     * Fills the popup data from channelFlags: itemCount, titles and store names of the enabled
     * entries, in matching order.
     */
    private void loadChannelLists() {
        itemCount = this.countEnabledItems(channelFlags);
        this.itemTitles = this.buildEnabledLabels(channelFlags);
        this.itemIds = this.buildEnabledCodes(channelFlags);
    }

    /**
     * The titles array itself is shared, not copied.
     */
    private void loadMenuTitles() {
        itemCount = this.menuTitles.length;
        this.itemTitles = this.menuTitles;
    }

    /**
     * Shows the processing dialog at once, stops any loader and waits for it, then sets the new
     * state. loading is cleared before join so the loader's loops end early; without that, join
     * would wait for the whole load. The caller still has to draw or load the new screen.
     */
    private void switchScreen(int screen) {
        // Full canvas size, undoing a popup's smaller frame.
        screenHeight = canvasHeight;
        screenWidth = canvasWidth;
        this.screenState = 1;
        this.repaint();
        // serviceRepaints pushes the processing dialog out before the join, which may take a
        // while.
        this.serviceRepaints();
        this.releaseMenu();
        this.currentMenu = null;
        this.loading = false;
        if (this.workerThread != null) {
            try {
                this.workerThread.join();
            } catch (InterruptedException e) {
            }
        }

        this.screenState = screen;
    }

    /**
     * Sizes above 1024 are shown in whole Kbytes, others in bytes: 1500 gives "1Kbyte", while 1024
     * gives "1024byte". The total download sums downloadedBefore and downloadedInSession.
     */
    private void updateMemoryInfo() {
        int totalSize = this.totalRecordSize();
        int freeSpace = this.getSettingsFreeSpace();
        this.aboutLines[11] = totalSize > 1024 ? String.valueOf(totalSize / 1024) + "Kbyte" : String.valueOf(totalSize) + "byte";
        this.aboutLines[13] = freeSpace > 1024 ? String.valueOf(freeSpace / 1024) + "Kbyte" : String.valueOf(freeSpace) + "byte";
        this.aboutLines[17] = String.valueOf(this.runtime.freeMemory() / 1024L) + "Kbyte";
        this.aboutLines[19] = downloadedInSession > 1024 ? String.valueOf(downloadedInSession / 1024) + "Kbyte" : String.valueOf(downloadedInSession) + "byte";
        this.aboutLines[21] = downloadedBefore + downloadedInSession > 1024 ? String.valueOf((downloadedBefore + downloadedInSession) / 1024) + "Kbyte" : String.valueOf(downloadedBefore + downloadedInSession) + "byte";
    }

    /**
     * The record is read and inflated on the calling thread; only the split into days runs on the
     * loader.
     */
    private void loadSelectedChannel() {
        this.loadPackedData(this.itemIds[this.menuIndex]);
        this.loadMode = 0;
        this.startLoaderThread();
    }

    /**
     * Mode 1 reads every channel inside the loader thread.
     */
    private void loadNowShowing() {
        this.loadMode = 1;
        this.startLoaderThread();
    }

    private void loadRecords() {
        // The results screen (32) is set before the search starts, so matches appear as they are
        // found.
        this.screenState = 32;
        this.loadMode = 2;
        this.startLoaderThread();
    }

    /**
     * Each caller here runs switchScreen first, except init, so any earlier loader has ended
     * before a new one starts.
     */
    private void startLoaderThread() {
        this.loading = true;
        this.workerThread = new DataLoaderThread(this);
        this.workerThread.start();
    }

    /**
     * Splits day block index into its '|' fields as the rows of programData and drops the list so
     * that it is rebuilt. An index past the end of channelData makes elementAt throw.
     */
    private void selectDay(int index) {
        this.programData = this.splitBytes((byte[]) this.channelData.elementAt(index), '|');
        this.currentMenu = null;
    }

    /**
     * Resets the shared clock to now first, because dayKey may have moved it.
     */
    private int currentMinutes() {
        this.clock.setNowPlus(0L);
        return this.clock.minutesOfDay();
    }

    private String currentTimeText() {
        this.clock.setNowPlus(0L);
        return this.clock.formatTime();
    }

    /**
     * Date key, in the form matched against the first 10 bytes of a block, for the moment the
     * given number of seconds before now. Callers pass 21600 before 06:00, so at 02:00 the key is
     * the previous day's.
     */
    private String dayKey(int seconds) {
        this.clock.setNowPlus(0 - seconds);
        return this.clock.formatDate(0, 1, 2, '-');
    }

    // Accepts a time zone offset written as "+HHMM" or "-HHMM".
    private void parseTimeSetting() {
        String correction = timeCorrection;
        if (this.screenState == 512) {
            correction = this.textField.getText();
        }

        // Worked example: "+0300" gives (3*60 + 0)*60 = 10800 seconds and "-0530" gives -19800.
        // The check wants '+' or '-', an hour whose first digit is 0 to 2, and minutes whose first
        // digit is 0 to 5.
        if (correction.length() == 5) {
            byte[] bytes = correction.getBytes();
            if ((bytes[0] == 43 | bytes[0] == 45) & bytes[1] > 47 & bytes[1] < 51 & bytes[2] > 47 & bytes[2] < 58 & bytes[3] > 47 & bytes[3] < 54 & bytes[4] > 47 & bytes[4] < 58) {
                long seconds = (((bytes[1] - 48) * 10 + bytes[2] - 48) * 60 + ((bytes[3] - 48) * 10 + bytes[4] - 48)) * 60;
                if (bytes[0] == 45) {
                    seconds *= -1L;
                }

                this.clock.setTimeOffset(seconds);
                // Reset to now so the label shows the time with the new offset.
                this.clock.setNowPlus(0L);
                if (this.screenState == 512) {
                    // Item 2 of the settings list is the date label; it is removed and inserted
                    // again with new text on each handled key.
                    this.currentMenu.removeItem(2);
                    this.dateText = this.clock.formatTime() + " " + this.clock.formatDate(2, 1, 0, '.');
                    this.labelItem = new ImageItem(this.codec.encode(this.dateText), 1);
                    this.currentMenu.insertItem(this.labelItem, 2);
                }

                return;
            }
        }

        // Text that fails the check leaves the clock offset unchanged; only the settings screen
        // shows the rejection, in place of the date label.
        if (this.screenState == 512) {
            this.currentMenu.removeItem(2);
            this.labelItem = new ImageItem(this.codec.encode("Не GMT"), 1);
            this.currentMenu.insertItem(this.labelItem, 2);
        }

    }

    /**
     * Restores the full canvas size and clears the frame that a popup list sets on currentMenu.
     */
    private void resetDisplay() {
        if (this.currentMenu != null) {
            screenHeight = canvasHeight;
            screenWidth = canvasWidth;
            this.currentMenu.framed = false;
        }

        screenHeight = canvasHeight;
        screenWidth = canvasWidth;
    }

    // The popups draw only themselves, over what the display holds. Shown again with one open,
    // after another screen was in front, the next paint draws the screen under it first.
    protected void showNotify() {
        this.underPopup = (this.screenState & 24) > 0;
    }

    /**
     * Draws the screen named by screenState; any other value draws nothing. Popup states draw only
     * the popup list, over what the display already shows.
     */
    public void paint(Graphics g) {
        try {
            // The screen the popup was opened on is drawn as goBack rebuilds the screens; the popup
            // is kept as it was.
            if (this.underPopup) {
                ScrollList popup = this.currentMenu;
                int state = this.screenState;
                int height = screenHeight;
                int width = screenWidth;
                this.underPopup = false;
                // goBack drops currentMenu and sets previousScreen, but underScreen overrides it.
                // The nested paint builds and draws that screen, and since underPopup is already
                // false it does not nest further.
                this.goBack();
                this.screenState = this.underScreen;
                this.paint(g);
                // The screen's list was needed only for this one drawing; the popup list is put
                // back below.
                this.releaseMenu();
                this.restoreSelection = false;
                // goBack loaded channel titles into itemTitles, so the main menu popup needs its
                // own titles again.
                if (state == 8) {
                    this.loadMenuTitles();
                }

                this.currentMenu = popup;
                this.screenState = state;
                screenHeight = height;
                screenWidth = width;
            }

            switch (this.screenState) {
            case 0:
                this.drawMainMenu(g);
                break;
            case 1:
                this.drawDialog(g, "TV Control", "Обработка...");
                break;
            case 2:
                this.drawProgramList(g);
                break;
            case 4:
                this.drawSearch(g);
                break;
            case 8:
                this.drawMessage(g, "главное меню");
                break;
            case 16:
                this.drawMessage(g, "каналы");
                break;
            case 32:
                this.drawPrograms(g, true);
                break;
            case 64:
                this.drawPrograms(g, false);
                break;
            case 128:
                this.drawAbout(g);
                break;
            case 256:
                this.drawChannelSelect(g);
                break;
            case 512:
                this.drawSettings(g);
                break;
            case 1024:
                // Start-up bar along the bottom 13 pixels of the screen.
                this.drawProgressBar(g, 0, screenHeight - 13, screenWidth - 1, screenHeight - 1, 1, 1, "запуск...");
            }

            // The new-version dialog is drawn once. Clearing versionNoticeDue keeps it from
            // reappearing on later paints.
            if (versionWarning && versionNoticeDue) {
                this.drawDialog(g, "Внимание", "Вышла новая версия");
                versionNoticeDue = false;
            }

            if (this.showTime) {
                // The time overlay is drawn last, over any screen.
                this.drawDialog(g, "Время", this.currentTimeText());
            }
        } catch (NullPointerException e) {
        }

    }

    /**
     * Draws eight vertical colour bars and a centred message. On a 176-pixel-wide canvas each bar
     * is 22 wide: drawGradientBar covers x from 0 to 11 between the pair's two colours, then
     * fillRect starts at x 11 with the pair's first colour.
     */
    public void drawMainMenu(Graphics g) {
        this.resetDisplay();
        this.fillBackground(g);
        int[][] colors = new int[][]{{11842740, 14540253}, {16776960, 16777113}, {65535, 10092543}, {65280, 7864183}, {16711935, 16751103}, {16711680, 16742263}, {255, 7829503}, {0, 4473924}};
        int len = colors.length;
        int barWidth = canvasWidth / len;

        int idx;
        for (idx = 0; idx < len; ++idx) {
            this.drawGradientBar(g, idx * barWidth, 0, idx * barWidth + barWidth / 2, canvasHeight, colors[idx][1], colors[idx][0]);
            g.setColor(colors[idx][0]);
            g.fillRect(idx * barWidth + barWidth / 2, 0, (idx + 1) * barWidth, canvasHeight);
        }

        // The second line changes with listOutdated.
        String[] lines = new String[]{"Телепрограмма", this.listOutdated ? "устарела" : "не загружена", "выберите Загрузить", "в меню"};
        len = lines.length;

        for (idx = 0; idx < len; ++idx) {
            // Lines are charWidth + 2 apart and the block is centred vertically; measureText
            // centres each line across the width.
            int y = canvasHeight / 2 - len * (charWidth + 2) / 2;
            byte[] text = this.codec.encode(lines[idx]);
            drawText(g, text, canvasWidth / 2 - measureText(text) / 2, y + idx * (charWidth + 2), 0);
        }

    }

    /**
     * Item order matters: 0 heading, 1 time field, 2 date label, 3 heading, 4 sound checkbox, then
     * OK and cancel. parseTimeSetting replaces item 2, and handleKey treats index 1 as the text
     * field for Back.
     */
    public void drawSettings(Graphics g) {
        if (this.currentMenu == null) {
            this.currentMenu = new ScrollList(this.codec.encode("Настройки"));
            this.resetDisplay();
            this.currentMenu.addItem(new ImageItem(this.codec.encode("Коррекция времени"), 1));
            this.textField = new TextInputField(5, 1);
            this.textField.canvas = this;
            this.textField.setText(timeCorrection);
            this.currentMenu.addItem(this.textField);
            this.labelItem = new ImageItem(this.codec.encode(this.dateText), 1);
            this.currentMenu.insertItem(this.labelItem, 2);
            this.currentMenu.addItem(new ImageItem(this.codec.encode("Загрузка"), 1));
            this.soundToggle = new CheckBox(this.codec.encode("Звук в конце загрузки"), false);
            this.soundToggle.checked = soundOnLoad;
            this.soundToggle.style = 0;
            this.currentMenu.addItem(this.soundToggle);
            this.okButton = new ToggleSwitch(this.codec.encode("Готово"));
            this.currentMenu.addItem(this.okButton);
            this.cancelButton = new ToggleSwitch(this.codec.encode("Отмена"));
            this.currentMenu.addItem(this.cancelButton);
        }

        this.currentMenu.paint(g);
    }

    /**
     * Builds checkboxes from the stored flags, followed by the OK, download and cancel buttons.
     */
    public void drawChannelSelect(Graphics g) {
        if (this.currentMenu == null) {
            this.currentMenu = new ScrollList(this.codec.encode("Выбор каналов"));
            this.resetDisplay();
            int count = TextResources.channelNames.length;
            this.channelItems = new Vector();

            int idx;
            for (idx = 0; idx < count; ++idx) {
                // There is one checkbox per entry of TextResources.channelNames, in the same order
                // as channelFlags, and saveChannelSelection relies on that order. Each channelFlags
                // entry must parse as an integer, where 1 means enabled.
                this.channelItems.addElement(new CheckBox(this.codec.encode(TextResources.channelNames[idx]), Integer.parseInt(channelFlags[idx]) == 1));
            }

            for (idx = 0; idx < count; ++idx) {
                this.currentMenu.addItem((CheckBox) this.channelItems.elementAt(idx));
            }

            this.okButton = new ToggleSwitch(this.codec.encode("Готово"));
            this.currentMenu.addItem(this.okButton);
            this.loadButton = new ToggleSwitch(this.codec.encode("Загрузить"));
            this.currentMenu.addItem(this.loadButton);
            this.cancelButton = new ToggleSwitch(this.codec.encode("Отмена"));
            this.currentMenu.addItem(this.cancelButton);
        }

        this.currentMenu.paint(g);
    }

    /**
     * Builds one row per aboutLines entry, so updateMemoryInfo has to run before this list is
     * made.
     */
    public void drawAbout(Graphics g) {
        if (this.currentMenu == null) {
            this.currentMenu = new ScrollList(this.codec.encode("О программе"));
            this.resetDisplay();
            int count = this.aboutLines.length;

            for (int idx = 0; idx < count; ++idx) {
                this.currentMenu.addItem(new IconItem(this.codec.encode(this.aboutLines[idx]), false));
            }
        }

        this.currentMenu.paint(g);
    }

    /**
     * Item 0 is the query field, which is why Back on index 0 does not leave this screen.
     */
    public void drawSearch(Graphics g) {
        if (this.currentMenu == null) {
            this.currentMenu = new ScrollList(this.codec.encode("Поиск"));
            this.resetDisplay();
            this.textField = new TextInputField(20, 133);
            this.textField.canvas = this;
            this.currentMenu.addItem(this.textField);
            // Checked means search only the current channel: handleKey then sets searchMode to 0.
            this.soundToggle = new CheckBox(this.codec.encode("В текущем канале"), false);
            this.soundToggle.style = 0;
            this.currentMenu.addItem(this.soundToggle);
            this.todayToggle = new CheckBox(this.codec.encode("Только сегодня"), false);
            this.todayToggle.style = 0;
            this.currentMenu.addItem(this.todayToggle);
            this.okButton = new ToggleSwitch(this.codec.encode("Искать"));
            this.currentMenu.addItem(this.okButton);
            this.cancelButton = new ToggleSwitch(this.codec.encode("Отмена"));
            this.currentMenu.addItem(this.cancelButton);
        }

        this.currentMenu.paint(g);
    }

    /**
     * Builds a framed popup over part of the canvas from itemTitles, with savedMenuIndex
     * preselected. Building it clears loading, so opening a popup also stops a running loader.
     */
    public void drawMessage(Graphics g, String title) {
        if (this.currentMenu == null) {
            this.loading = false;
            this.currentMenu = new ScrollList(this.codec.encode(title));
            // Worked example: 7 menu titles with lineHeight 12 give 7*14 + 12 + 4 = 114. On a
            // 208-pixel canvas that is above 104, so screenHeight becomes 106; a height at or
            // under half the canvas gives height + 1.
            int height = itemCount * (lineHeight + 2) + lineHeight + 3 + 1;
            int width = charWidth * 12;
            this.currentMenu.framed = true;
            screenHeight = height > canvasHeight / 2 ? canvasHeight / 2 + 1 + 1 : height + 1;
            // Width is the larger of twelve characters and half the canvas.
            screenWidth = canvasWidth / 2 < width ? width : canvasWidth / 2;

            for (int idx = 0; idx < itemCount; ++idx) {
                this.currentMenu.addItem(new IconItem(this.codec.encode(this.itemTitles[idx]), true));
            }

            // savedMenuIndex may come from the other, longer list, so an index out of range falls
            // back to 0.
            this.currentMenu.selectItem(this.savedMenuIndex < itemCount ? this.savedMenuIndex : 0);
        }

        this.currentMenu.paint(g);
    }

    /**
     * Field 0 of the day block becomes the first title and the channel name the second; rows start
     * at field 2, so field 1 is not listed.
     */
    public void drawProgramList(Graphics g) {
        if (this.currentMenu == null) {
            byte[] channelName = (byte[]) this.programData.elementAt(0);
            byte[] channelTitle = this.codec.encode(this.itemTitles[this.menuIndex]);
            this.currentMenu = new ScrollList(channelName, channelTitle, this.dayIndex, this.lastDayIndex, pageScroll, fullList);
            this.resetDisplay();
            // Offsets are applied in rising priority: the saved scroll, then the selection
            // restored by goBack, then the end position requested by '9'.
            if ((fullList || pageScroll) && !this.resetSelection) {
                this.currentMenu.scrollOffset = this.savedScroll;
            }

            if (this.restoreSelection) {
                this.currentMenu.scrollOffset = this.previousScroll;
            }

            this.restoreSelection = false;
            this.resetSelection = false;
            if (this.restoreRequested) {
                this.restoreRequested = false;
                this.currentMenu.scrollOffset = this.endScroll;
            }

            this.currentMenu.framed = false;
            // A block with fewer than two fields gives a count of 0 or less, so no rows are added.
            int count = this.programData.size() - 2;

            for (int idx = 0; idx < count; ++idx) {
                // Rows alternate between Theme.evenRowColor and Theme.oddRowColor by index.
                this.currentMenu.addItem(new ToggleWidget((byte[]) this.programData.elementAt(idx + 2), idx % 2 == 0 ? Theme.evenRowColor : Theme.oddRowColor, this.keyLocked));
            }
        }

        this.currentMenu.paint(g);
    }

    /**
     * With true it builds the search results (32), titled with the search time and query; with
     * false, the now-showing list (64), titled with the current time. Every programData entry
     * becomes a row, and savedScroll is kept only with pageScroll.
     */
    public void drawPrograms(Graphics g, boolean searchMode) {
        if (this.currentMenu == null) {
            byte[] title1 = this.codec.encode(searchMode ? "Поиск " + this.currentTimeText() : "Сейчас на ТВ");
            byte[] title2 = this.codec.encode(searchMode ? this.searchText : this.currentTimeText());
            this.currentMenu = new ScrollList(title1, title2, this.dayIndex, this.lastDayIndex, pageScroll, false);
            this.resetDisplay();
            if (pageScroll && !this.resetSelection) {
                this.currentMenu.scrollOffset = this.savedScroll;
            }

            if (this.restoreSelection) {
                this.currentMenu.scrollOffset = this.previousScroll;
            }

            this.restoreSelection = false;
            this.resetSelection = false;
            if (this.restoreRequested) {
                this.restoreRequested = false;
                this.currentMenu.scrollOffset = this.endScroll;
            }

            int count = this.programData.size();

            for (int idx = 0; idx < count; ++idx) {
                // In the now-showing view, channel names sit at even indexes and their records at
                // odd ones, so each pair takes the two row colours.
                this.currentMenu.addItem(new ToggleWidget((byte[]) this.programData.elementAt(idx), idx % 2 == 0 ? Theme.evenRowColor : Theme.oddRowColor, this.keyLocked));
            }
        }

        this.currentMenu.paint(g);
    }

    /**
     * Key events are handed to CalraRel with this canvas.
     */
    public void keyPressed(int code) {
        CalraRel.globalKeyPressed(this, code);
    }

    /**
     * Handles a key after mapKeyCode. The open list gets the key first; then the branches below
     * choose an action from the key and screenState.
     */
    void handleKey(int mappedKey) {
        if (this.screenState != 0) {
            // Scroll is saved before the key moves it, so a rebuild started by this key keeps the
            // position.
            this.saveScroll();
        }

        this.lastKeyTime = System.currentTimeMillis();
        if (this.screenState != 0 && this.currentMenu != null && this.currentMenu.handleKey(mappedKey)) {
            // Each key the settings list handles re-reads the time field, so the date label
            // follows the typed offset.
            if (this.screenState == 512) {
                this.parseTimeSetting();
            }

            this.repaint();
        }

        // The return point is recorded only on list-type screens (0, 2, 32, 64, 128, 1024).
        // Popups, forms and the processing dialog leave it alone, so goBack returns to the list
        // beneath them.
        if ((this.screenState & 797) == 0 && this.currentMenu != null) {
            this.previousScreen = this.screenState;
            this.previousMenuIndex = this.menuIndex;
            this.previousScroll = this.currentMenu.scrollOffset;
        }

        // Key codes 52 and 54 are the '4' and '6' digit keys. On the programme list (2) they step
        // dayIndex within 0..lastDayIndex and rebuild the list.
        if ((mappedKey == Canvas.KEY_NUM4 || mappedKey == Canvas.LEFT) && this.dayIndex != 0 && this.screenState == 2) {
            --this.dayIndex;
            this.selectDay(this.dayIndex);
            this.currentMenu = null;
            this.repaint();
            return;
        } else if (mappedKey != Canvas.KEY_NUM6 && mappedKey != Canvas.RIGHT || this.dayIndex >= this.lastDayIndex || this.screenState != 2) {
            // '5' opens the channel popup over the current screen and remembers that screen for
            // paint; inside a popup it acts on the selection. It is ignored on forms, on the
            // processing dialog, in direct mode and while keys are locked.
            if (mappedKey == Canvas.KEY_NUM5 && !this.directMode && !this.keyLocked && (this.screenState & 773) == 0) {
                if ((this.screenState & 24) == 0) {
                    this.loadChannelLists();
                    this.underScreen = this.screenState;
                    this.screenState = 16;
                    this.releaseMenu();
                    this.repaint();
                } else {
                    this.handleMenuAction();
                }

                return;
            }

            // FIRE does the same with the main menu popup (8). Unlike '5' it is not blocked by
            // directMode, so the menu stays reachable there.
            if (mappedKey == Canvas.FIRE && !this.keyLocked && (this.screenState & 773) == 0) {
                if ((this.screenState & 24) == 0) {
                    this.loadMenuTitles();
                    this.underScreen = this.screenState;
                    this.releaseMenu();
                    this.screenState = 8;
                    this.repaint();
                } else {
                    this.handleMenuAction();
                }

                return;
            }

            // -12 is treated the same as backKeyCode.
            if (mappedKey == backKeyCode || mappedKey == -12) {
                if ((this.screenState & 24) > 0 || this.screenState == 256) {
                    this.goBack();
                    return;
                }

                // Back does nothing while the text field is selected: index 1 in settings and
                // index 0 in search.
                if (this.screenState == 512 && this.currentMenu.selectedIndex != 1) {
                    this.goBack();
                } else if (this.screenState == 4 && this.currentMenu.selectedIndex != 0) {
                    this.goBack();
                }

                return;
            }

            // On a form, the action belongs to whichever button the list has switched on; that
            // button is switched off before acting.
            if ((mappedKey == Canvas.KEY_NUM5 || mappedKey == Canvas.FIRE) && (this.screenState & 772) > 0) {
                switch (this.screenState) {
                case 4:
                    if (this.okButton.isOn()) {
                        this.okButton.setOn(false);
                        String text = this.textField.getText();
                        if (text.length() > 0) {
                            // The form widgets are still held in their fields after switchScreen
                            // releases the list, so they can be read afterwards.
                            this.switchScreen(32);
                            this.searchText = text;
                            this.searchMode = this.soundToggle.checked ? 0 : 1;
                            this.todayOnly = this.todayToggle.checked;
                            this.currentMenu = null;
                            this.loadRecords();
                        }

                        return;
                    } else if (this.cancelButton.isOn()) {
                        this.cancelButton.setOn(false);
                        this.goBack();
                        return;
                    }
                    break;
                case 256:
                    if (this.okButton.isOn()) {
                        this.okButton.setOn(false);
                        this.saveChannelSelection();
                        if (this.directMode) {
                            this.screenState = 0;
                            this.repaint();
                            return;
                        }

                        // An unticked channel leaves the lists: the guide goes on with the channel
                        // now at its place, or the last one, and starts with it next time; with
                        // none left the next start is a first run (100).
                        this.loadChannelLists();
                        channelSelection = itemCount < 2 ? 100 : Math.min(channelSelection, itemCount - 1);
                        this.saveAll();
                        if (itemCount < 2) {
                            this.listOutdated = false;
                            this.previousScreen = 0;
                            this.switchScreen(0);
                            this.repaint();
                        } else if (this.previousScreen == 2) {
                            this.menuIndex = this.savedMenuIndex = channelSelection;
                            this.switchScreen(2);
                            this.loadSelectedChannel();
                        } else {
                            this.goBack();
                        }
                        return;
                    } else if (this.loadButton.isOn()) {
                        this.loadButton.setOn(false);
                        this.saveChannelSelection();
                        screenHeight = canvasHeight;
                        screenWidth = canvasWidth;
                        this.currentMenu.framed = false;
                        // A download needs at least one ticked channel; otherwise only the flags
                        // are saved.
                        if (this.anyChannelSelected()) {
                            this.collectSettings();
                            this.releaseMenu();
                            this.savedScroll = 0;
                            this.screenState = 1024;
                            ((TVControl) midlet).showDownload();
                        }

                        return;
                    } else if (this.cancelButton.isOn()) {
                        this.cancelButton.setOn(false);
                        this.goBack();
                        return;
                    }
                    break;
                case 512:
                    if (this.okButton.isOn()) {
                        this.okButton.setOn(false);
                        soundOnLoad = this.soundToggle.checked;
                        // The text is stored as typed; the clock offset was already changed by
                        // parseTimeSetting while typing, when the text passed its check.
                        timeCorrection = this.textField.getText();
                        this.saveAll();
                        if (this.directMode) {
                            this.screenState = 0;
                            this.repaint();
                            return;
                        }

                        this.goBack();
                        return;
                    }

                    if (this.cancelButton.isOn()) {
                        this.cancelButton.setOn(false);
                        this.goBack();
                        return;
                    }
                }
            } else {
                // '3' toggles fullList on list-type screens and rebuilds the list; the loader
                // reads the flag on its next run.
                if (mappedKey == Canvas.KEY_NUM3 && (this.screenState & 797) == 0) {
                    if (fullList) {
                        fullList = false;
                    } else {
                        fullList = true;
                    }

                    this.currentMenu = null;
                    this.repaint();
                    return;
                }

                if (mappedKey == Canvas.KEY_NUM7 && (this.screenState & 772) == 0) {
                    // '7' (55) rebuilds the list without the saved scroll.
                    this.currentMenu = null;
                    this.resetSelection = true;
                    this.repaint();
                    return;
                }

                if (mappedKey == Canvas.KEY_NUM9 && (this.screenState & 772) == 0 && this.currentMenu != null) {
                    // '9' takes the list's maximum scroll, and the rebuild applies it, moving to
                    // the end.
                    this.endScroll = this.currentMenu.getMaxScroll();
                    this.currentMenu = null;
                    this.restoreRequested = true;
                    this.repaint();
                    return;
                }

                // '#' saves everything and exits, from list-type screens only.
                if (mappedKey == Canvas.KEY_POUND && (this.screenState & 797) == 0) {
                    this.saveAll();
                    ((TVControl) midlet).exitApp();
                    return;
                }

                // '1' (49) toggles pageScroll, and the list is rebuilt.
                if (mappedKey == Canvas.KEY_NUM1 && (this.screenState & 797) == 0) {
                    if (pageScroll) {
                        pageScroll = false;
                    } else {
                        pageScroll = true;
                    }

                    this.currentMenu = null;
                    this.repaint();
                }
            }
        } else {
            // '6' or RIGHT on the programme list with a later day steps one day forward.
            ++this.dayIndex;
            this.selectDay(this.dayIndex);
            this.currentMenu = null;
            this.repaint();
        }

    }

    public void keyRepeated(int code) {
        CalraRel.globalKeyRepeated(this, code);
    }

    public void keyReleased(int code) {
        CalraRel.globalKeyReleased(this, code);
    }

    /**
     * '0' on list-type screens shows the time while held; the key is still passed to handleKey as
     * well.
     */
    public void __keyPressed(int keyCode) {
        if (keyCode == Canvas.KEY_NUM0 && (this.screenState & 797) == 0) {
            this.showTime = true;
            this.repaint();
        }

        this.handleKey(this.mapKeyCode(keyCode));
    }

    /**
     * Repeats count only when over 100 ms have passed since the last handled key. handleKey resets
     * lastKeyTime, so repeats every 60 ms are taken at 120, 240 and so on, about every second one.
     */
    public void __keyRepeated(int keyCode) {
        if (System.currentTimeMillis() - this.lastKeyTime > 100L) {
            this.handleKey(this.mapKeyCode(keyCode));
        }

    }

    public void __keyReleased(int keyCode) {
        if (keyCode == Canvas.KEY_NUM0 && (this.screenState & 797) == 0) {
            this.showTime = false;
            this.repaint();
        }

    }

    /**
     * Returns to the last recorded list screen. The channel titles are reloaded, menuIndex is
     * restored, and restoreSelection makes the rebuilt list use previousScroll.
     */
    public void goBack() {
        this.menuIndex = this.previousMenuIndex;
        this.loadChannelLists();
        this.restoreSelection = true;
        this.screenState = this.previousScreen;
        this.currentMenu = null;
        this.repaint();
    }

    /**
     * Needs channelItems built by drawChannelSelect; each flag becomes "1" or "0" by checkbox
     * index, then everything is saved.
     */
    public void saveChannelSelection() {
        int count = TextResources.channelNames.length;

        for (int idx = 0; idx < count; ++idx) {
            channelFlags[idx] = ((CheckBox) this.channelItems.elementAt(idx)).checked ? "1" : "0";
        }

        this.saveAll();
    }

    /**
     * Acts on the selected popup entry. Channel popup (16): entry 0 opens the now-showing view,
     * any other entry opens that channel. Main menu (8): entries 0 to 6 follow menuTitles.
     */
    public void handleMenuAction() {
        this.menuIndex = this.savedMenuIndex = this.currentMenu.selectedIndex;
        // Entry 0 of the channel list is not a channel to store; the loader loops over channels
        // likewise start at 1.
        if (this.menuIndex > 0 && this.screenState == 16) {
            channelSelection = this.menuIndex;
        }

        if (this.menuIndex == 0 && this.screenState == 16) {
            this.switchScreen(64);
            this.savedScroll = 0;
            this.loadNowShowing();
        } else if (this.menuIndex == 0 && this.screenState == 8) {
            // In direct mode there is no channel list, so the channel and search entries leave the
            // menu open.
            if (!this.directMode) {
                this.switchScreen(16);
                this.loadChannelLists();
            }

            this.repaint();
        } else if (this.menuIndex == 1 && this.screenState == 8) {
            if (!this.directMode) {
                this.switchScreen(4);
                this.loadChannelLists();
                this.savedScroll = 0;
            }

            this.repaint();
        } else if (this.menuIndex == 2 && this.screenState == 8) {
            // Download needs a ticked channel; otherwise the menu popup is rebuilt in place.
            if (this.anyChannelSelected()) {
                screenHeight = canvasHeight;
                screenWidth = canvasWidth;
                this.currentMenu.framed = false;
                this.collectSettings();
                this.releaseMenu();
                this.savedScroll = 0;
                this.screenState = 1024;
                ((TVControl) midlet).showDownload();
            } else {
                this.loadMenuTitles();
                this.screenState = 8;
                this.repaint();
            }
        } else if (this.menuIndex == 3 && this.screenState == 8) {
            this.switchScreen(256);
            this.releaseMenu();
            this.repaint();
        } else if (this.menuIndex == 4 && this.screenState == 8) {
            this.switchScreen(512);
            this.dateText = this.clock.formatTime() + " " + this.clock.formatDate(2, 1, 0, '.');
            this.releaseMenu();
            this.repaint();
        } else if (this.menuIndex == 5 && this.screenState == 8) {
            this.switchScreen(128);
            this.updateMemoryInfo();
            this.releaseMenu();
            this.repaint();
        } else if (this.menuIndex == 6 && this.screenState == 8) {
            this.saveAll();
            ((TVControl) midlet).exitApp();
        } else if (this.previousMenuIndex == this.menuIndex && this.previousScreen == 2) {
            this.goBack();
        } else {
            // Any other channel is loaded afresh, and restoreSelection is cleared so the old
            // scroll is not applied.
            this.restoreSelection = false;
            this.switchScreen(2);
            this.loadSelectedChannel();
        }

    }

    /**
     * Each channelFlags entry up to the number of channel names must parse as an integer; the
     * result is true when at least one equals 1.
     */
    public boolean anyChannelSelected() {
        int count = 0;
        int channels = TextResources.channelNames.length;

        for (int idx = 0; idx < channels; ++idx) {
            if (Integer.parseInt(channelFlags[idx]) == 1) {
                ++count;
            }
        }

        return count > 0;
    }

    public void saveScroll() {
        if (this.currentMenu != null) {
            this.savedScroll = this.currentMenu.scrollOffset;
        }

    }

    /**
     * The first call shows the menu through the MIDlet's showMenu; every later call only repaints.
     */
    public void refreshScreen() {
        if (firstRun) {
            ((TVControl) midlet).showMenu();
        } else {
            this.repaint();
        }

        firstRun = false;
    }

    /**
     * Replaces unpackedData with the inflated record of storeName, on the calling thread.
     */
    public void loadPackedData(String storeName) {
        this.rawData = this.readRecord(storeName);
        this.unpackedData = new byte[0];

        try {
            // The compressed copy is dropped as soon as it is inflated, so only one large array
            // stays alive. A channel without a record has no blocks. An inflate failure leaves
            // unpackedData null.
            if (this.rawData != null) {
                this.unpackedData = GzipInflater.inflate(this.rawData);
                this.rawData = null;
            }
        } catch (IOException e) {
            this.unpackedData = null;
        }

        System.gc();
    }

    /**
     * Returns the first '^' block whose first 10 bytes equal targetTitle, or null when none does.
     */
    public byte[] findDayBlock(byte[] blockData, String targetTitle, int currentMinutes) {
        byte[] result = null;
        int count = this.countChar(blockData, '^');

        for (int idx = 0; idx < count; ++idx) {
            String title = new String(this.sliceFixed10(blockData, idx, '^'));
            if (title.equals(targetTitle)) {
                result = this.sliceField(blockData, idx, '^');
                break;
            }
        }

        return result;
    }

    // Returns the entry preceding the first one that starts after the given minute of the day,
    // or the last entry when none does.
    public byte[] findNearestTime(byte[] timeData, int targetTime) {
        // time holds the previous entry's minute of the day, so a drop in time marks the wrap past
        // midnight.
        int time = 0;
        byte[] previous = new byte[1];
        // A channel without a block for today gives this text.
        byte[] result = this.codec.encode("     не найдено");
        int[] fields = new int[5];
        int count = timeData == null ? 0 : this.countChar(timeData, '|');

        // Fields 0 to 2 of the block are skipped. Every later entry begins with five bytes
        // "HH?MM", with byte 2 ignored, up to the field after the block's closing '|'.
        for (int idx = 3; idx < count; ++idx) {
            byte[] entry = this.sliceField(timeData, idx, '|');
            // The day's list has ended, so its last entry is still on air.
            if (entry.length < 5) {
                result = previous;
                break;
            }

            for (int b = 0; b < 5; ++b) {
                fields[b] = entry[b] - 48;
            }

            int currentTime = (fields[0] * 10 + fields[1]) * 60 + fields[3] * 10 + fields[4];
            // Worked examples. At 14:30 (870) with entries 13:00, 14:00, 15:00, the 900 at 15:00
            // is later, so 14:00 is returned. At 01:00 (60), 23:00 is skipped, 00:30 (30) is not
            // later, and 01:30 (90) returns the 00:30 entry.
            if (targetTime < 360) {
                if (currentTime < 360 && currentTime > targetTime) {
                    result = previous;
                    break;
                }
            } else if (currentTime > targetTime || time > currentTime) {
                result = previous;
                break;
            }

            previous = entry;
            time = currentTime;
        }

        return result;
    }

    /**
     * Searches every block of one channel, or only today's when todayOnly is set, then drops the
     * inflated data.
     */
    public void searchChannel(int channel) {
        this.loadPackedData(this.itemIds[channel]);
        // A record that failed to inflate leaves unpackedData null here.
        int count = this.countChar(this.unpackedData, '^');
        if (this.todayOnly) {
            this.searchToday(count);
        } else {
            for (int idx = 0; idx < count; ++idx) {
                this.parseChannelBlock(idx);
            }
        }

        this.unpackedData = null;
    }

    /**
     * Splits one block into channelData, appends its matches to programData and shows them.
     */
    public void parseChannelBlock(int blockIndex) {
        this.channelData.removeAllElements();
        byte[] block = this.sliceField(this.unpackedData, blockIndex, '^');
        int count = this.countChar(block, '|');

        for (int idx = 0; idx < count; ++idx) {
            byte[] entry = this.sliceField(block, idx, '|');
            this.channelData.addElement(entry);
        }

        block = null;
        this.filterProgramsBy(this.channelData, this.searchText);
        // The list is dropped and refreshed after each block, so results grow on screen during the
        // search.
        this.saveScroll();
        this.releaseMenu();
        this.refreshScreen();
    }

    /**
     * Filters only the block whose 10-byte key equals today's key, with the same 06:00 rule as the
     * loader, and stops at the first match or when loading is cleared.
     */
    public void searchToday(int blockCount) {
        this.channelData.removeAllElements();
        int currentMinutes = this.currentMinutes();
        int offset = currentMinutes < 360 ? 21600 : 0;
        String timeText = this.dayKey(offset);

        for (int idx = 0; idx < blockCount && this.loading; ++idx) {
            String recordTime = new String(this.sliceFixed10(this.unpackedData, idx, '^'));
            if (recordTime.equals(timeText)) {
                this.parseChannelBlock(idx);
                break;
            }
        }

    }

    /**
     * Appends to programData every field of source whose case-folded, trimmed text contains the
     * folded query; programData is not cleared here. Field 1 can match itself, since the scan
     * starts at index 0.
     */
    public void filterProgramsBy(Vector source, String keyword) {
        boolean first = true;
        // The query and every entry are case-folded through toUpperCase. A query of only spaces
        // trims to empty and then matches every entry.
        String query = this.toUpperCase(keyword.trim());
        int total = source.size();
        int lastPercent = 0;

        for (int idx = 0; idx < total; ++idx) {
            String entry = this.codec.decode((byte[]) source.elementAt(idx));
            String normalized = this.toUpperCase(entry.trim());
            if (normalized.indexOf(query) > -1) {
                if (first) {
                    first = false;
                    // The spacer row and field 1 of the block are added once, before that block's
                    // first match.
                    this.programData.addElement(this.spaceBytes);
                    this.programData.addElement(source.elementAt(1));
                }

                this.programData.addElement(source.elementAt(idx));
            }

            if (idx % 10 == 0) {
                int percent = idx * 100 / total;
                if (percent > lastPercent) {
                    lastPercent = percent;
                }
            }
        }

    }

    // Maps lower-case letters to upper case so that searching ignores case.
    public String toUpperCase(String text) {
        String result = "";
        int length = text.length();

        for (int idx = 0; idx < length; ++idx) {
            char c = text.charAt(idx);
            int pos = this.lowerCaseTable.indexOf(c);
            if (pos > -1) {
                result = result + this.upperCaseTable.charAt(pos);
            } else {
                result = result + c;
            }
        }

        return result;
    }

    /**
     * Runs the single job that loadMode selects, writing straight into the canvas's fields and
     * screen state. switchScreen ends it by clearing loading and joining it.
     */
    private static class DataLoaderThread extends Thread {
        private final TvMenuCanvas outer;

        static {
            CalraRel.classLoaded("com.melterix.b$a");
        }

        public DataLoaderThread(TvMenuCanvas canvas) {
            this.outer = canvas;
        }

        public void run() {
            switch (this.outer.loadMode) {
            case 0: {
                // firstBlocks limits early refreshes, and selectFirst makes day 0 the shown day
                // once.
                boolean firstBlocks = true;
                boolean selectFirst = true;
                boolean found = false;
                if (!TvMenuCanvas.fullList) {
                    this.outer.dayIndex = 0;
                }

                int currentTime = this.outer.currentMinutes();
                // 21600 seconds is six hours; before 06:00 the day key is yesterday's.
                int offset = currentTime < 360 ? 21600 : 0;
                String timeText = this.outer.dayKey(offset);
                this.outer.channelData.removeAllElements();
                int count = this.outer.countChar(this.outer.unpackedData, '^');

                for (int idx = 0; idx < count && this.outer.loading; ++idx) {
                    String title = new String(this.outer.sliceFixed10(this.outer.unpackedData, idx, '^'));
                    // Blocks before today's key are skipped. From the first match on, every later
                    // block is kept as a following day.
                    if (this.outer.loading && (title.equals(timeText) | found)) {
                        found = true;
                        this.outer.channelData.addElement(this.outer.sliceField(this.outer.unpackedData, idx, '^'));
                        this.outer.lastDayIndex = this.outer.channelData.size() - 1;
                        // Trace: with the first match at index 0, the list refreshes at 0, 1 and
                        // 2, then stops refreshing; a first match at index 3 refreshes only there.
                        if (firstBlocks && !TvMenuCanvas.fullList) {
                            firstBlocks = idx <= 1;
                            if (selectFirst) {
                                this.outer.selectDay(0);
                                selectFirst = false;
                            }

                            this.outer.listOutdated = false;
                            this.outer.screenState = 2;
                            this.outer.refreshScreen();
                        }
                    }
                }

                // No block from today onward: the main screen then says the guide is outdated.
                if (this.outer.channelData.size() < 1) {
                    this.outer.listOutdated = true;
                    this.outer.screenState = 0;
                    this.outer.refreshScreen();
                } else if (TvMenuCanvas.fullList) {
                    this.outer.selectDay(this.outer.dayIndex);
                    this.outer.listOutdated = false;
                    this.outer.screenState = 2;
                    this.outer.refreshScreen();
                }
                break;
            }
            case 1: {
                this.outer.dayIndex = 0;
                this.outer.lastDayIndex = 0;
                int minutes = this.outer.currentMinutes();
                // Same six-hour rule as mode 0.
                int offset = this.outer.currentMinutes() < 360 ? 21600 : 0;
                String timeText = this.outer.dayKey(offset);
                this.outer.programData.removeAllElements();
                int channel = 1;

                while (channel < MenuCanvas.itemCount && this.outer.loading) {
                    this.outer.loadPackedData(this.outer.itemIds[channel]);
                    // loading is checked between each slow step, so switchScreen's join does not
                    // wait for every channel.
                    if (!this.outer.loading) {
                        break;
                    }

                    byte[] blockData = this.outer.findDayBlock(this.outer.unpackedData, timeText, minutes);
                    if (!this.outer.loading) {
                        break;
                    }

                    this.outer.unpackedData = null;
                    // A channel without today's block passes null and gets the not-found text.
                    byte[] record = this.outer.findNearestTime(blockData, minutes);
                    if (!this.outer.loading) {
                        break;
                    }

                    this.outer.programData.addElement(this.outer.codec.encode(this.outer.itemTitles[channel]));
                    this.outer.programData.addElement(record);
                    this.outer.saveScroll();
                    // The first pass disposes the old list; later passes only drop it, forcing a
                    // rebuild that takes in the new pair.
                    if (channel == 1) {
                        this.outer.releaseMenu();
                    } else {
                        this.outer.currentMenu = null;
                    }

                    this.outer.screenState = 64;
                    this.outer.refreshScreen();
                    ++channel;
                }
                break;
            }
            case 2:
                this.outer.dayIndex = 0;
                this.outer.lastDayIndex = 0;
                this.outer.programData.removeAllElements();
                // Mode 0 searches channelSelection only; mode 1 walks channels 1 to itemCount - 1
                // until loading is cleared.
                switch (this.outer.searchMode) {
                case 0:
                    this.outer.searchChannel(TvMenuCanvas.channelSelection);
                    break;
                case 1:
                    for (int channel = 1; channel < MenuCanvas.itemCount && this.outer.loading; ++channel) {
                        this.outer.searchChannel(channel);
                    }
                }
            }

        }

        /**
         * Repeats the nested class's static initializer call.
         */
        public static void staticClinitSuperClone() {
            CalraRel.classLoaded("com.melterix.b$a");
        }

        public static void staticSuperCleaningRoutine() {
        }
    }
}
