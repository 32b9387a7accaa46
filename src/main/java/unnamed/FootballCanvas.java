/*
 * Shows an animated splash, then a list of nine football leagues; choosing one opens a small menu,
 * and each entry except the last downloads a text page over HTTP and shows it as a scrollable,
 * banded list. The current view is screenNo (0 league list, 3 menu, 1 loading bar, 2 results), and
 * paint, __keyPressed and commandAction all switch on it. The thread started in the constructor
 * plays the splash and then repaints every 100 ms. Each download runs run() again on a second
 * thread from startLoading, which takes the screenNo == 1 branch. The response is split on '/',
 * transliterated and word wrapped into vect; lineCount and firstLine bound the scrolling.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class FootballCanvas extends Canvas implements Runnable, CommandListener, PublicKeys {

    static {
        // Reports the class to CalraRel under the same "hj" tag that is passed to every
        // createImage call here; staticClinitSuperClone repeats this call.
        CalraRel.classLoaded("hj");
    }
    /**
     * selector and firstLeague place the highlight in the league window, and firstLine is the top
     * result line. loaded counts progress steps and bytes is the response length. slash counts the
     * '/' records. subCom and subItem both hold the menu entry: subCom picks the page and subItem
     * places the highlight.
     */
    private int width,  height,  frame,  selector,  row,  firstLeague,  firstLine,  visibleRows,  screenNo,  currentLeague,  loaded,  lineCount,  subCom,  subItem,  bytes,  slash;
    private boolean splashDone;
    private boolean hasResults = false;
    /**
     * t plays the splash and then runs the repaint loop; thread runs a single download and is set
     * back to null when that download ends.
     */
    private Thread t,  thread;
    /**
     * triangle is one strip image, drawn through an 11 px clip so that only one slice of it shows
     * per row.
     */
    private Image images[],  triangle;

    private final String leagueNames[] = {"Россия",
        "Лига Чемп.",
        "Кубок UEFA",
        "Англия",
        "Италия",
        "Испания",
        "Германия",
        "Франция",
        "Украина"
    };
    /**
     * Parallel to leagueNames: the same index gives the param1 value of the request URL.
     */
    private final String[] countries = {"russia",
        "chl",
        "uefa",
        "england",
        "italy",
        "spain",
        "germany",
        "france",
        "pfl_ua"
    };
    /**
     * Indexed by subCom, so menu entries 0 to 2 pick the page. The cancel entry (2 for leagues 1
     * and 2, otherwise 3) returns before startLoading, so it never indexes this array.
     */
    private final String[] PAGES = {"futbol3",
        "futbol32",
        "futbol33"
    };
    private FakeMIDlet m = null;
    /**
     * Holds the whole body of the last successful download.
     */
    private String response = null;
    private FootballFont font;
    /**
     * The wrapped display lines of the last download; wordWrap empties and refills this Vector.
     */
    private Vector vect = null;
    private Command cmOk;
    private Command cmRun;
    private Command cmBack;
    /**
     * Kept in fields so that the IOException path in run can close whatever was already opened.
     */
    private HttpConnection ht;
    private InputStream in;

    /**
     * Resets the navigation state, loads the splash frames "/11.png" to "/17.png" and the strip
     * image, then starts thread t, which runs the splash.
     */
    public FootballCanvas(FakeMIDlet m) {
        resetState();
        width = getWidth();
        height = getHeight();
        this.m = m;
        loaded = 0;
        splashDone = false;
        // Nine slots: the splash uses 0 to 6, then reloadImages overwrites all nine with one icon
        // per league, in the order of leagueNames.
        images = new Image[9];
        // One try covers the whole loop, so the first failing image ends the loading and leaves
        // its own slot and every later slot unset.
        try {
            for (int i = 0; i < 7; i++)
                images[i] = CalraRel.createImage("/1" + String.valueOf(i + 1) + ".png", "hj");
            triangle = CalraRel.createImage("/1.png", "hj");
        } catch (IOException e) {
        }
        frame = 0;
        t = new Thread(this);
        t.start();
        font = new FootballFont(0, 0, width, height);
        vect = new Vector();
        // cmOk belongs to the league list and to the state after a failed load; cmRun and cmBack
        // are shown only on the result screen.
        cmOk = new Command("Ok", Command.OK, 1);
        cmRun = new Command("Меню", Command.OK, 1);
        cmBack = new Command("Назад", Command.BACK, 1);

    }

    /**
     * Returns to the league list at its top. It leaves hasResults, loaded and firstLine alone, so
     * each caller sets hasResults itself.
     */
    private void resetState() {
        selector = 0;
        subItem = 0;
        screenNo = 0;
        firstLeague = 0;
        currentLeague = 0;
        subCom = 0;
        thread = null;
    }

    public final void paint(Graphics g) {
        if (!splashDone) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, width, height);
            g.drawImage(images[frame], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            // Once frame 6 has been drawn, the splash loop in run stops.
            if (frame == 6) {
                splashDone = true;
                return;
            }
        } else {
            if (screenNo == 0) {
                // Rows are 18 px high and one row goes to the header. For example, height 208
                // gives 11 - 1 = 10, capped to 9, and height 160 gives 8 - 1 = 7.
                visibleRows = height / 18 - 1;
                if (visibleRows > 9) {
                    visibleRows = 9;
                }
                g.setColor(238, 238, 238);
                g.fillRect(0, 0, width, height);
                g.setColor(255, 193, 132);
                // The highlight band starts at x 33, so the icon column to its left stays
                // unshaded.
                g.fillRect(33, 15 + 18 * selector + 3, width - 33, 15);
                font.drawString(g, "Выберите чемпионат", 5, 3);
                g.setColor(177, 177, 177);
                g.drawLine(0, 14, width, 14);
                // firstLeague is the first visible league and selector the highlighted row in the
                // window; the key handlers move them with currentLeague so their sum names the
                // highlighted league.
                for (row = firstLeague; row < visibleRows + firstLeague; row++) {
                    // The + 1 skips the header row. The icon is anchored at its bottom, so it sits
                    // inside the 18 px band of its row.
                    g.drawImage(images[row], 5, 15 + 18 * (row + 1 - firstLeague), Graphics.BOTTOM | Graphics.LEFT);
                    font.drawString(g, leagueNames[row], 38, 3 + 18 * (row + 1 - firstLeague));
                    // the strip image holds one 11px icon per league
                    g.setClip(width - 15, 2 + 18 * (row + 1 - firstLeague), 11, 11);
                    // The strip is shifted left by row * 11, so the clip shows its row-th slice.
                    // For example, at row 3 the strip starts at width - 48, and the clip at width
                    // - 15 shows strip pixels 33 to 43.
                    g.drawImage(triangle, width - 15 - row * 11, 2 + 18 * (row + 1 - firstLeague), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, width, height);
                }
                return;
            } else if (screenNo == 1) {
                int k;
                g.setColor(238, 238, 238);
                g.fillRect(0, height - 20, width, 20);
                g.setColor(0, 0, 0);
                g.drawRect(0, height - 16, width - 1, 15);
                g.setColor(130, 192, 255);
                // first three steps fill 30% of the bar, the rest is split between the parsed lines
                k = (width - 2) / 10 * loaded;
                if (slash != 0) {
                    int step = (width - 2 - (width - 2) / 10 * 3) / slash;
                    k = (width - 2) / 10 * 3 + step * (loaded - 3);
                    if (slash <= loaded - 3) {
                        k = width - 2;
                    }
                }
                g.fillRect(1, height - 15, k, 14);
                g.setColor(70, 70, 70);
                // loaded passes 3 only inside wordWrap, and bytes is set by then, so the byte
                // count never shows 0 from an earlier step.
                if (loaded > 3) {
                    int x = (width - font.stringWidth("Загружено " + bytes + " байт")) / 2;
                    font.drawString(g, "Загружено " + bytes + " байт", x, height - 13);
                } else {
                    int x = (width - font.stringWidth("Загрузка")) / 2;
                    font.drawString(g, "Загрузка", x, height - 13);
                }
                return;
            } else if (screenNo == 2) {
                // from is the y of the last separator; starting at -1 makes the first band begin
                // at y -2.
                int from = -1;
                visibleRows = height / 13;
                boolean color = true;
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, width, height);
                for (int i = 0; i < visibleRows && i + firstLine < lineCount - 1; i++) {
                    // A line holding '#' closes a band. The band is filled from the previous
                    // separator down to this line, a black rule is drawn 2 px above the next line,
                    // and the next band takes the other grey.
                    if (((String) vect.elementAt(i + firstLine)).indexOf("#") != -1) {
                        if (color) {
                            g.setColor(238, 238, 238);
                            color = false;
                        } else {
                            g.setColor(210, 210, 210);
                            color = true;
                        }
                        g.fillRect(0, from + 1 - 2, width - 4, 13 * (i + 1) - from - 1);
                        g.setColor(0, 0, 0);
                        g.drawLine(0, 13 * (i + 1) - 2, width - 4, 13 * (i + 1) - 2);
                        from = 13 * (i + 1);
                    }
                }
                // The last band runs from the final separator to the bottom of the screen, in the
                // grey that comes next.
                if (color) {
                    g.setColor(238, 238, 238);
                } else {
                    g.setColor(210, 210, 210);
                }
                g.fillRect(0, from + 1 - 2, width - 4, height - (from + 1 - 2));

                // Scrolling keeps firstLine at most lineCount - visibleRows when there are more
                // lines than fit, and at 0 otherwise, so i + firstLine stays inside vect.
                for (int i = 0; i < visibleRows && i < lineCount; i++) {
                    // The '#' markers are drawn as spaces. The 13 px line pitch matches
                    // visibleRows = height / 13.
                    font.drawString(g, ((String) vect.elementAt(i + firstLine)).replace('#', ' '), 2, 13 * i);
                }
                g.setColor(177, 177, 177);
                g.drawLine(width - 4, 0, width - 4, height);
                g.setColor(134, 134, 134);
                // When all lines fit, the thumb fills the whole scroll bar.
                if (lineCount <= visibleRows) {
                    g.fillRect(width - 3, 0, 3, height);
                } else {
                    // Thumb height is the visible share of the lines and its top scales
                    // firstLine over the scroll range. Example: height 208, 16 of 40 lines
                    // visible: thumb 83 px; at firstLine 24, the largest, its top is (208 - 83)
                    // * 24 / 24 = 125, touching the bottom. Here lineCount > visibleRows, so the
                    // divisor is positive.
                    int barHeight = (height * visibleRows / lineCount);
                    if (barHeight == height)
                        barHeight = -10;
                    g.fillRect(width - 3, (height - barHeight) * firstLine / (lineCount - visibleRows), 3, barHeight);
                }
                return;
            } else if (screenNo == 3) {
                drawMenu(g);
            }
        }
    }

    /**
     * Draws the menu as a centred box. Leagues 1 and 2 have no scorers entry, so their box is 13
     * px shorter and the cancel entry moves up one row. The highlight sits at 13 * subItem.
     */
    private void drawMenu(Graphics g) {
        g.setColor(255, 255, 255);
        int boxHeight, frameHeight, cancelY;
        if (currentLeague != 1 && currentLeague != 2) {
            boxHeight = 58;
            frameHeight = 54;
            cancelY = 39;
        } else {
            boxHeight = 45;
            frameHeight = 41;
            cancelY = 26;
        }

        g.fillRect(width / 2 - 42, height / 2 - boxHeight / 2, 83, boxHeight - 1);
        g.setColor(128, 0, 64);
        g.drawRect(width / 2 - 40, height / 2 - frameHeight / 2, 79, frameHeight - 1);
        g.setColor(176, 176, 255);
        g.fillRect(width / 2 - 38, height / 2 - frameHeight / 2 + 2 + 13 * subItem, 76, 11);
        font.drawString(g, "Таблица", width / 2 - 34, height / 2 - frameHeight / 2 + 3);
        font.drawString(g, "Результаты", width / 2 - 34, height / 2 - frameHeight / 2 + 3 + 13);

        if (currentLeague != 1 && currentLeague != 2)
            font.drawString(g, "Бомбардиры", width / 2 - 34, height / 2 - frameHeight / 2 + 3 + 26);

        font.drawString(g, "Отмена", width / 2 - 34, height / 2 - frameHeight / 2 + 3 + cancelY);

    }


    /**
     * run does one of two jobs, chosen by screenNo when the thread starts. The value 1, set by
     * startLoading, runs a download. Otherwise run plays the splash and then the repaint loop; the
     * constructor's thread sees 0 there, because resetState has just run.
     */
    public final void run() {
        if (screenNo == 1) {
            loaded = 0;
            bytes = 0;
            firstLine = 0;
            // subCom is read here before being zeroed below, so this order matters. For example,
            // subCom 1 with league 3 requests futbol32.php?param1=england.
            String str = "http://football-feed.example/bol/futbol/" + PAGES[subCom] + ".php?param1=" + countries[currentLeague];
            subCom = 0;
            subItem = 0;
            try {
                ht = (HttpConnection) Connector.open(str);
                // Each connection step bumps loaded and repaints, so the bar moves 10% per step.
                loaded++;
                this.repaint();
                ht.setRequestMethod("GET");
                loaded++;
                this.repaint();
                if (ht.getResponseCode() == HttpConnection.HTTP_OK) {
                    loaded++;
                    this.repaint();
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                    in = ht.openInputStream();

                    StringBuffer buf = new StringBuffer();
                    int ch;
                    // Each byte is cast straight to a char with no charset decoding. Bytes above
                    // 127 therefore become Latin-1 characters, and Cyrillic only appears through
                    // transliterate.
                    while ((ch = in.read()) != -1) {
                        buf.append((char) ch);
                    }
                    in.close();
                    response = buf.toString();
                    ht.close();
                    // There is one char per byte read, so the string length equals the byte count.
                    bytes = response.length();
                    char[] com = response.toCharArray();
                    // wordWrap ends a record at each '/' and adds one progress step per record, so
                    // this count sets the scale of the bar.
                    for (int i = 0; i < com.length; i++) {
                        if (com[i] == '/')
                            slash++;
                    }
                    wordWrap(response);
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                    // lineCount is the number of wrapped display lines; scrolling
                    // and the scroll bar are bounded by it.
                    lineCount = vect.size();
                    screenNo = 2;
                    // hasResults records that a result screen exists: cancelling the menu then returns to
                    // screen 2, and startLoading removes cmRun and cmBack instead of cmOk.
                    hasResults = true;
                    addCommand(cmRun);
                    addCommand(cmBack);
                    // Clearing slash means the next download starts on the 10%-per-step formula
                    // again.
                    slash = 0;

                } else {
                    // On a non-200 response the connection is closed, an alert is shown, and the
                    // view returns to the league list with cmOk.
                    ht.close();
                    ht = null;
                    ((Futbol) m).showAlert("Сервер не отвечает");
                    resetState();
                    hasResults = false;
                    addCommand(cmOk);
                }
            } catch (IOException e) {
                // The close calls are guarded because the failure may come before in or ht was
                // assigned.
                try {
                    if (in != null)
                        in.close();
                    if (ht != null)
                        ht.close();
                } catch (IOException e2) {
                }
                ht = null;
                ((Futbol) m).showAlert("Сервер не отвечает");
                resetState();
                hasResults = false;
                addCommand(cmOk);
            }
            thread = null;
            return;
        }
        // The loop ends only after paint has drawn frame 6 and set splashDone, so frame stops at 6
        // and is repainted until a repaint is actually serviced.
        while (!splashDone) {
            if (frame < 6)
                frame++;
            repaint();
            try {
                // Frames 0 to 4 show for 150 ms each; frames 5 and 6 are held for a second.
                if (frame < 5)
                    Thread.sleep(150L);
                else
                    Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }
        // Replaces the splash frames with the nine league icons "/i0.png" to "/i8.png", in the
        // same order as leagueNames.
        reloadImages();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        // Commands and the listener are attached only after the splash, so no command can act
        // while it plays.
        addCommand(cmOk);
        setCommandListener(this);
        // Nothing in this class clears splashDone, so this loop runs for as long as the thread
        // lives. Screen 1 is skipped because the download thread repaints it at each step.
        while (splashDone) {
            if (screenNo != 1) {
                repaint();
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Repeats the down-key window step lines times, as the -2 case does, but leaves currentLeague
     * alone. For example, with visibleRows 7, moveCursor(8) leaves selector at 6 and firstLeague
     * at 2, so the highlight lands on league 8.
     */
    private void moveCursor(int lines) {
        for (int i = 0; i < lines; i++) {
            if (selector == visibleRows - 1) {
                if (firstLeague == 9 - visibleRows) {
                    firstLeague = 0;
                    selector = 0;
                } else {
                    firstLeague++;
                }
            } else {
                selector++;
            }

        }
    }

    /**
     * Hands the key to CalraRel.globalKeyPressed; the screen logic itself is in __keyPressed.
     */
    public void keyPressed(int k) {
        CalraRel.globalKeyPressed(this, k);
    }

    private void startLoading() {
        // The current screen's commands are removed before a download; hasResults tells whether those are
        // the result commands or cmOk.
        if (!hasResults)
            removeCommand(cmOk);
        else {
            removeCommand(cmBack);
            removeCommand(cmRun);
        }
        // screenNo must be 1 before the thread starts, because run picks the download branch from
        // it.
        screenNo = 1;
        repaint();
        thread = new Thread(this);
        thread.start();
    }

    private void reloadImages() {
        try {
            for (int i = 0; i < 9; i++)
                images[i] = CalraRel.createImage("/i" + String.valueOf(i) + ".png", "hj");
        } catch (IOException e) {
        }
    }

    /**
     * Splits the text on '/'. A record narrower than width - 5 becomes one line. Otherwise it is
     * cut char by char: each time the growing line exceeds width - 13, the line is stored with the
     * char that crossed the limit, and u moves past it.
     */
    private void wordWrap(String initString) {
        repaint();
        if (!vect.isEmpty()) {
            vect.removeAllElements();
        }
        String str = transliterate(initString);
        StringBuffer value = new StringBuffer("");
        StringBuffer longString = new StringBuffer("");
        int u = 0;
        int len;
        // Text after the last '/' has no terminator and is dropped.
        while ((len = str.indexOf("/")) != -1) {
            longString.append(str.substring(0, len));
            if (font.stringWidth(longString.toString()) < width - 5) {
                vect.addElement(longString.toString());
            } else {
                int k = 0;
                int j = 0;
                do {
                    // u + k always equals j, the count of chars already taken from the record, so
                    // the loop stops after the last char.
                    value.append(longString.toString().substring(u + k, u + k + 1));
                    if (font.stringWidth(value.toString()) > width - 13) {
                        vect.addElement(value.toString());
                        value.delete(0, value.length());
                        u = u + k + 1;
                        k = -1;
                    }
                    k++;
                    j++;
                } while (j != longString.length());
                // Stores what is left of a long record after the last cut.
                if (value.length() > 0) {
                    vect.addElement(value.toString());
                    value.delete(0, value.length());
                }
                u = 0;
            }
            longString.delete(0, longString.length());
            str = str.substring(len + 1, str.length());
            // Adds one progress step per record, matching the slash count taken in run.
            loaded++;
            repaint();
        }
    }

    // the server sends Cyrillic text encoded as Latin letters and symbols
    private static String transliterate(String message) {
        final char[] lc_latin = {
                'b',
                'v',
                'g',
                'd',
                'z',
                'i',
                'j',
                'k',
                'l',
                'n',
                'm',
                'p',
                'r',
                's',
                't',
                'u',
                'f',
                'h',
                '"',
                'y'
        };
        final char[] uc_latin = {
                'B',
                'V',
                'G',
                'D',
                'Z',
                'I',
                'J',
                'L',
                'N',
                'P',
                'R',
                'S',
                'U',
                'F',
                'H',
                '@', '$', '%', '^', '&', 'Y', '*', '~', '=', '\\', '!', '?', '<', '>', '{', '}', '[', ']'
        };

        final char[] lc_cyril = {
                'б',
                'в',
                'г',
                'д',
                'з',
                'и',
                'й',
                'к',
                'л',
                'н',
                'м',
                'п',
                'р',
                'с',
                'т',
                'у',
                'ф',
                'х',
                'ъ',
                'ы'
        };
        final char[] uc_cyril = {
                'Б',
                'В',
                'Г',
                'Д',
                'З',
                'И',
                'Й',
                'Л',
                'Н',
                'П',
                'Р',
                'С',
                'У',
                'Ф',
                'Х',
                'Ж', 'Ц', 'Ч', 'Ш', 'Щ', 'Ы', 'Э', 'Ю', 'Я', 'ж', 'ц', 'ч', 'ш', 'щ', 'ь', 'Ь', 'ю', 'я'
        };

        final StringBuffer buffer = new StringBuffer("");

        final int n = message.length();
        // found is cleared after each char so that the next char is looked up again from the
        // start.
        boolean found = false;

        int k = 0;
        while (k < n) {
            for (int i = 0; i < lc_latin.length; i++) {
                if (message.charAt(k) == lc_latin[i]) {
                    buffer.append(lc_cyril[i]);
                    found = true;
                    break;
                }
            }

            if (found == false) {
                for (int i = 0; i < uc_latin.length; i++) {
                    if (message.charAt(k) == uc_latin[i]) {
                        buffer.append(uc_cyril[i]);
                        found = true;
                        break;
                    }
                }
            }

            if (found == false) {
                buffer.append(message.charAt(k));
            }

            found = false;
            k++;
        }

        return buffer.toString();
    }

    /**
     * Runs only when CalraRel.previewCommandAction returns false. OK and Menu open the menu, or
     * act on the highlighted entry when the menu is already showing; Back returns to the league
     * list and brings back cmOk.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (CalraRel.previewCommandAction(this, command, displayable)) return;
        if (command == cmOk || command == cmRun) {
            if (screenNo == 3) {
                // the last menu entry is "cancel"
                if (subCom == ((currentLeague == 1 || currentLeague == 2) ? 2 : 3)) {
                    subCom = 0;
                    subItem = 0;
                    screenNo = 0;
                    return;
                }
                startLoading();
            } else if (screenNo == 0) {
                screenNo = 3;
                repaint();
            } else if (screenNo == 2) {
                // The menu opened from the result screen has no commands, so it is driven by keys
                // until a load starts or a cancel restores them.
                removeCommand(cmRun);
                removeCommand(cmBack);
                screenNo = 3;
                repaint();
            }
        } else if (command == cmBack) {
            removeCommand(cmBack);
            removeCommand(cmRun);
            addCommand(cmOk);
            screenNo = 0;
            hasResults = false;
            repaint();
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("hj");
    }

    /**
     * On the league list, the digits '1' to '9' jump to league n - 1 and open the menu, -1 and -2
     * move the highlight, and -5 opens the menu. The result screen scrolls. In the menu, -5 or '5'
     * acts on the entry, and -1/'2' and -2/'8' move through the entries.
     */
    public void __keyPressed(int k) {
        if (screenNo == 0) {
            switch (k) {
                case '1':
                    currentLeague = 0;
                    selector = 0;
                    firstLeague = 0;
                    // Repainting and servicing before screenNo becomes 3 draws the list once with
                    // the new highlight, before the menu takes over.
                    repaint();
                    serviceRepaints();
                    screenNo = 3;
                    break;
                case '2':
                    currentLeague = 1;
                    selector = 1;
                    firstLeague = 0;
                    repaint();
                    serviceRepaints();
                    screenNo = 3;
                    break;
                case '3':
                    currentLeague = 2;
                    selector = 2;
                    firstLeague = 0;
                    repaint();
                    serviceRepaints();
                    screenNo = 3;
                    break;
                case '4':
                    currentLeague = 3;
                    selector = 0;
                    firstLeague = 0;
                    // Digits 4 to 9 place the highlight with moveCursor(n - 1), so the window
                    // scrolls when the league lies below the visible rows.
                    moveCursor(3);
                    repaint();
                    serviceRepaints();
                    screenNo = 3;
                    break;
                case '5':
                    currentLeague = 4;
                    selector = 0;
                    firstLeague = 0;
                    moveCursor(4);
                    repaint();
                    serviceRepaints();
                    screenNo = 3;
                    break;
                case '6':
                    currentLeague = 5;
                    selector = 0;
                    firstLeague = 0;
                    moveCursor(5);
                    repaint();
                    serviceRepaints();
                    screenNo = 3;
                    break;
                case '7':
                    currentLeague = 6;
                    selector = 0;
                    firstLeague = 0;
                    moveCursor(6);
                    repaint();
                    serviceRepaints();
                    screenNo = 3;
                    break;
                case '8':
                    currentLeague = 7;
                    selector = 0;
                    firstLeague = 0;
                    moveCursor(7);
                    repaint();
                    serviceRepaints();
                    screenNo = 3;
                    break;
                case '9':
                    currentLeague = 8;
                    selector = 0;
                    firstLeague = 0;
                    moveCursor(8);
                    repaint();
                    serviceRepaints();
                    screenNo = 3;
                    break;
                // Moves down one league, wrapping 8 to 0. At the last visible row the window
                // scrolls; once the window already ends at the last league (firstLeague == 9 -
                // visibleRows) both wrap to the top.
                case -2:
                    currentLeague++;
                    if (currentLeague > 8)
                        currentLeague = 0;
                    if (selector == visibleRows - 1) {
                        if (firstLeague == 9 - visibleRows) {
                            firstLeague = 0;
                            selector = 0;
                        } else {
                            firstLeague++;
                        }
                    } else {
                        selector++;
                    }
                    break;

                // Moves up one league, wrapping 0 to 8. At the top row the window scrolls up; when
                // it is already at the first league, it jumps to the last window with the
                // highlight on its bottom row.
                case -1:
                    currentLeague--;
                    if (currentLeague < 0)
                        currentLeague = 8;
                    if (selector == 0) {
                        if (firstLeague == 0) {
                            firstLeague = 9 - visibleRows;
                            selector = visibleRows - 1;
                        } else {
                            firstLeague--;
                        }
                    } else {
                        selector--;
                    }
                    break;
                case -5:
                    screenNo = 3;
                    break;
            }
        } else if (screenNo == 2) {
            switch (k) {
                case -5:
                case '5':
                    removeCommand(cmRun);
                    removeCommand(cmBack);
                    screenNo = 3;
                    repaint();
                    break;
                // Scrolling changes only firstLine; the 100 ms loop in run repaints the screen.
                case -1:
                case '2':
                    firstLine--;
                    if (firstLine < 0)
                        firstLine = 0;
                    break;
                case -2:
                case '8':
                    firstLine++;
                    if (firstLine > lineCount - visibleRows)
                        firstLine = lineCount - visibleRows;
                    if (firstLine < 0)
                        firstLine = 0;
                    break;
                case -3:
                case '4':
                    firstLine -= visibleRows;
                    if (firstLine < 0)
                        firstLine = 0;
                    break;
                case -4:
                case '6':
                    firstLine += visibleRows;
                    if (firstLine > lineCount - visibleRows)
                        firstLine = lineCount - visibleRows;
                    if (firstLine < 0)
                        firstLine = 0;
                    break;
            }
        } else if (screenNo == 3) {
            switch (k) {
                case -5:
                case '5':
                    // The cancel entry returns to the result screen and its commands when results
                    // exist, and to the league list otherwise; any other entry starts a download.
                    if (currentLeague == 1 || currentLeague == 2) {
                        if (subCom == 2) {
                            subCom = 0;
                            subItem = 0;
                            if (!hasResults)
                                screenNo = 0;
                            else {
                                screenNo = 2;
                                addCommand(cmRun);
                                addCommand(cmBack);
                            }
                        } else {
                            startLoading();
                        }
                    } else {
                        if (subCom == 3) {
                            subCom = 0;
                            subItem = 0;
                            if (!hasResults)
                                screenNo = 0;
                            else {
                                screenNo = 2;
                                addCommand(cmRun);
                                addCommand(cmBack);
                            }
                        } else {
                            startLoading();
                        }

                    }
                    break;

                // Moving up from the first entry wraps to the cancel entry (index 2 or 3). subCom
                // and subItem always move together.
                case -1:
                case '2':
                    subCom--;
                    if (subCom < 0) {
                        if (currentLeague == 1 || currentLeague == 2)

                            subCom = 2;
                        else
                            subCom = 3;
                    }
                    subItem--;
                    if (subItem < 0) {
                        if (currentLeague == 1 || currentLeague == 2)
                            subItem = 2;
                        else
                            subItem = 3;
                    }

                    break;
                case -2:
                case '8':
                    subCom++;
                    if (currentLeague == 1 || currentLeague == 2) {
                        if (subCom > 2) {
                            subCom = 0;
                        }
                    } else if (subCom > 3) {
                        subCom = 0;
                    }
                    subItem++;
                    if (currentLeague == 1 || currentLeague == 2) {
                        if (subItem > 2) {
                            subItem = 0;
                        }
                    } else if (subItem > 3) {
                        subItem = 0;
                    }
                    break;
            }
        }
    }


    public void keyRepeated(int k) {
        CalraRel.globalKeyRepeated(this, k);
    }

    /**
     * The canvas itself does nothing with repeated keys.
     */
    public void __keyRepeated(int k) {
    }


    public void keyReleased(int k) {
        CalraRel.globalKeyReleased(this, k);
    }

    /**
     * The canvas itself does nothing with released keys.
     */
    public void __keyReleased(int k) {
    }

    public static void staticSuperCleaningRoutine() {
    }
}
