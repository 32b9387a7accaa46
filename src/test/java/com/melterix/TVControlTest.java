package com.melterix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.melterix.ui.ScrollList;
import com.melterix.ui.TextInputField;
import com.melterix.ui.Widget;

import calrarel.CalraRel;
import calrarel.Emulator;
import unnamed.Cp1251Codec;

/** The guide as the launcher starts it; the tests run in name order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TVControlTest {
    static final int FIRE = -5, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -7, STAR = '*';
    // Main menu entries
    static final int CHANNELS = 0, SEARCH = 1, SETTINGS = 4, ABOUT = 5, EXIT = 6;

    /** Presses the keys one by one on the event thread, each followed by its repaint. */
    static void press(final MenuCanvas c, int... keys) throws Exception {
        for (final int k : keys) {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(CalraRel.calraRel).callSerially(() -> {
                try {
                    c.keyPressed(k);
                    c.keyReleased(k);
                } finally {
                    done.countDown();
                }
            });
            done.await(20, TimeUnit.SECONDS);
            Emulator.shown();
        }
    }

    static Object get(Object o, String name) throws Exception {
        Class<?> k = o.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                k = k.getSuperclass();
            }
        }
    }

    static List<String> programme(TvMenuCanvas c) throws Exception {
        List<String> l = new ArrayList<>();
        for (Object o : (Vector) get(c, "programData")) {
            l.add(Cp1251Codec.decode((byte[]) o));
        }
        return l;
    }

    static ScrollList menu(TvMenuCanvas c) throws Exception {
        return (ScrollList) get(c, "currentMenu");
    }

    /** The day the guide shows first: before 06:00 it is still the day before. */
    static String day(int plus) {
        LocalDateTime now = LocalDateTime.now();
        return now.minusHours(now.getHour() < 6 ? 6 : 0).toLocalDate().plusDays(plus).toString();
    }

    static TvMenuCanvas start() throws Exception {
        Emulator.startFeed();
        Emulator.choose("TV Control");
        return (TvMenuCanvas) Emulator.shown();
    }

    /** The loader thread has ended and its last screen is drawn. */
    static boolean idle(TvMenuCanvas c) throws Exception {
        return (c.workerThread == null || !c.workerThread.isAlive()) && Emulator.shown() != null;
    }

    static TvMenuCanvas guide() throws Exception {
        assertTrue(Emulator.waitFor(() -> Emulator.shown() instanceof TvMenuCanvas && idle((TvMenuCanvas) Emulator.shown())
                && ((TvMenuCanvas) Emulator.shown()).screenState == 2 && menu((TvMenuCanvas) Emulator.shown()) != null, 20000));
        return (TvMenuCanvas) Emulator.shown();
    }

    /** Moves the popup's highlight to entry i and chooses it. */
    static void pick(TvMenuCanvas c, int i) throws Exception {
        for (int n = 0; menu(c).selectedIndex != i && n < 10; n++) {
            press(c, DOWN);
        }
        assertEquals(i, menu(c).selectedIndex);
        press(c, FIRE);
    }

    /** Chooses entry i of the main menu popup. */
    static void menuEntry(TvMenuCanvas c, int i) throws Exception {
        press(c, FIRE);
        assertEquals(8, c.screenState);
        pick(c, i);
    }

    /** Chooses entry i of the channel popup: 0 is Сейчас на ТВ, then the chosen channels. */
    static void channel(TvMenuCanvas c, int i) throws Exception {
        press(c, '5');
        assertEquals(16, c.screenState);
        pick(c, i);
    }

    static Vector items(TvMenuCanvas c) throws Exception {
        return (Vector) get(menu(c), "items");
    }

    @Test
    public void a_firstRunLeadsThroughChannelChoiceAndDownloadToTheGuide() throws Exception {
        TvMenuCanvas c = start();
        // Settings first, in the mode where '5' opens no channel popup
        assertEquals(512, c.screenState);
        press(c, DOWN, DOWN, FIRE);
        assertEquals(0, c.screenState);
        press(c, '5');
        assertEquals(0, c.screenState);
        // Channel choice: the first and the third, then Загрузить
        menuEntry(c, 3);
        assertEquals(256, c.screenState);
        press(c, FIRE, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
        assertTrue(Emulator.shown() instanceof ChannelDownloader);
        c = guide();
        List<String> p = programme(c);
        assertEquals(day(0), p.get(0));
        assertEquals("news", p.get(1));
        assertEquals("Новости 24", p.get(3));
        assertEquals("06:00 Утро", p.get(4));
        assertTrue(RmsStore.exists("news") && RmsStore.exists("sport") && !RmsStore.exists("kino"));
        assertEquals("1", MenuCanvas.settingValues[0]);
        // Row colours from options.ini
        assertEquals(0xffffff, ((Widget) items(c).elementAt(0)).getBackgroundColor());
        assertEquals(0xe8f0ff, ((Widget) items(c).elementAt(1)).getBackgroundColor());
    }

    @Test
    public void b_programmeListByDayWithPageScrollAndFullList() throws Exception {
        TvMenuCanvas c = guide();
        press(c, RIGHT);
        assertEquals(day(1), programme(c).get(0));
        press(c, '6', '6');
        assertEquals(day(3), programme(c).get(0));
        press(c, LEFT, '4', '4', LEFT);
        assertEquals(day(0), programme(c).get(0));
        // '1': the list pages instead of moving by lines
        assertFalse((Boolean) get(menu(c), "locked"));
        press(c, '1');
        assertTrue(TvMenuCanvas.pageScroll);
        assertTrue((Boolean) get(menu(c), "locked"));
        press(c, '1');
        // '3': the full list keeps the day when another channel is loaded
        press(c, '3', RIGHT);
        assertTrue(TvMenuCanvas.fullList);
        channel(c, 2);
        final TvMenuCanvas g = guide();
        assertTrue(Emulator.waitFor(() -> "sport".equals(programme(g).get(1)) && day(1).equals(programme(g).get(0)), 10000));
        press(c, '3');
        assertFalse(TvMenuCanvas.fullList);
        channel(c, 1);
        assertTrue(Emulator.waitFor(() -> "news".equals(programme(g).get(1)) && day(0).equals(programme(g).get(0)), 10000));
        // The back key of options.ini closes the popup
        press(c, '5');
        assertEquals(16, c.screenState);
        press(c, BACK);
        assertEquals(2, c.screenState);
    }

    /** The phone's screen as the display holds it. */
    static int[] screen() throws Exception {
        java.awt.image.BufferedImage img = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    @Test
    public void ba_aPopupComesBackAfterTheClearKeyWithTheGuideUnderIt() throws Exception {
        TvMenuCanvas c = guide();
        // The channel popup, then the main menu popup: the screen is the same after the
        // launcher's list was in front
        for (int key : new int[] {'5', FIRE}) {
            press(c, key);
            int[] before = screen();
            c.keyPressed(-8);
            assertNull(CalraRel.calraRel.currentMIDlet());
            Emulator.shown();
            start();
            assertArrayEquals(before, screen());
            press(c, BACK);
        }
    }

    /** The programme on at the minute of the day, from the rows of a day block. */
    static String onAir(List<String> rows, int minutes) {
        String found = null;
        for (String r : rows) {
            int m = Integer.parseInt(r.substring(0, 2)) * 60 + Integer.parseInt(r.substring(3, 5));
            if (m >= 360 && m <= minutes) {
                found = r;
            }
        }
        return found;
    }

    @Test
    public void c_nowOnTvListsTheCurrentProgrammeOfEveryChosenChannel() throws Exception {
        final TvMenuCanvas c = guide();
        List<String> news = programme(c).subList(4, programme(c).size());
        channel(c, 0);
        assertTrue(Emulator.waitFor(() -> idle(c) && c.screenState == 64 && programme(c).size() == 4, 10000));
        List<String> p = programme(c);
        assertEquals("Новости 24", p.get(0));
        assertEquals("Спорт", p.get(2));
        LocalDateTime now = LocalDateTime.now();
        if (now.getHour() >= 6) {
            assertEquals(onAir(news, now.getHour() * 60 + now.getMinute()), p.get(1));
        }
        assertTrue(p.get(3).matches("\\d\\d:\\d\\d .*"));
        // The guide's clock fixed at 04:01 by its time correction: the night's last rows are on air
        DateHelper clock = (DateHelper) get(c, "clock");
        clock.setTimeOffset(Duration.between(LocalDateTime.now(), LocalDate.now().atTime(4, 1)).getSeconds());
        channel(c, 0);
        boolean shown = Emulator.waitFor(() -> idle(c) && c.screenState == 64 && programme(c).size() == 4, 10000);
        clock.setTimeOffset(0);
        assertTrue(shown);
        assertEquals(List.of("Новости 24", "03:00 Новости", "Спорт", "01:30 Повтор"), programme(c));
    }

    static void type(TvMenuCanvas c, String keys) throws Exception {
        for (char k : keys.toCharArray()) {
            press(c, k);
        }
    }

    @Test
    public void d_searchFindsATitleInTheCurrentChannelTodayOrEverywhere() throws Exception {
        TvMenuCanvas c = (TvMenuCanvas) Emulator.shown();
        // Спорт becomes the current channel
        channel(c, 2);
        final TvMenuCanvas s = guide();
        assertTrue(Emulator.waitFor(() -> "sport".equals(programme(s).get(1)), 10000));
        menuEntry(c, SEARCH);
        assertEquals(4, c.screenState);
        // и т ооо гггг и: "итоги" by multi-tap
        type(c, "4755522224");
        assertEquals("итоги", ((TextInputField) get(c, "textField")).getText());
        press(c, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
        assertTrue(Emulator.waitFor(() -> s.screenState == 32 && !s.workerThread.isAlive(), 10000));
        assertEquals(List.of("  ", programme(c).get(1), "23:00 Итоги"), programme(c));
        assertTrue(programme(c).get(1).contains(", " + Integer.parseInt(day(0).substring(8)) + " "));
        // Every channel, every day: sport each day, news on Wednesdays and Sundays
        menuEntry(c, SEARCH);
        type(c, "4755522224");
        press(c, DOWN, DOWN, DOWN, FIRE);
        assertTrue(Emulator.waitFor(() -> s.screenState == 32 && !s.workerThread.isAlive(), 10000));
        List<String> p = programme(c);
        assertEquals(8, p.stream().filter("23:00 Итоги"::equals).count());
        assertTrue(p.contains("18:00 Выборы: итоги дня"));
        assertTrue(p.contains("12:00 Итоги недели"));
        // '9': the last row, which ends at the bottom edge, is drawn
        press(c, '9');
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        c.paint(img.getGraphics());
        int[] row = new int[100 * MenuCanvas.lineHeight];
        img.getRGB(row, 0, 100, 0, c.getHeight() - MenuCanvas.lineHeight - 1, 100, MenuCanvas.lineHeight);
        assertTrue(Arrays.stream(row).anyMatch(px -> (px & 0xffffff) == 0));
        // the walk covers the chosen channels only, not the main menu's entries
        assertFalse(RmsStore.exists("null"));
    }

    @Test
    public void e_settingsChangeTheTimeCorrectionWithItsPreview() throws Exception {
        TvMenuCanvas c = (TvMenuCanvas) Emulator.shown();
        menuEntry(c, SETTINGS);
        assertEquals(512, c.screenState);
        press(c, STAR, STAR, STAR, STAR, STAR, '0', '0', RIGHT, '0', '3', '0', RIGHT, '0');
        assertEquals("+0300", ((TextInputField) get(c, "textField")).getText());
        // The preview: the time three hours on (either side of a minute's turn)
        DateHelper d = new DateHelper();
        d.setNowPlus(3 * 3600 - 60);
        String before = d.formatTime() + " " + d.formatDate(2, 1, 0, '.');
        d.setNowPlus(3 * 3600);
        assertTrue(c.dateText.equals(before) || c.dateText.equals(d.formatTime() + " " + d.formatDate(2, 1, 0, '.')));
        press(c, STAR);
        assertEquals("Не GMT", Cp1251Codec.decode(((com.melterix.ui.ImageItem) items(c).elementAt(2)).getText()));
        press(c, '0', DOWN, DOWN, FIRE);
        assertEquals("+0300", MenuCanvas.settingValues[2]);
        assertEquals(32, c.screenState);
    }

    @Test
    public void f_aboutShowsTheCounts() throws Exception {
        TvMenuCanvas c = (TvMenuCanvas) Emulator.shown();
        menuEntry(c, ABOUT);
        assertEquals(128, c.screenState);
        String[] lines = (String[]) get(c, "aboutLines");
        assertTrue(lines[11].matches("\\d+K?byte"));
        assertEquals(MenuCanvas.downloadedInSession > 1024 ? MenuCanvas.downloadedInSession / 1024 + "Kbyte" : MenuCanvas.downloadedInSession + "byte", lines[19]);
        assertTrue(MenuCanvas.downloadedInSession > 100);
        assertEquals(23, items(c).size());
    }

    @Test
    public void fb_downloadWithNothingNewerKeepsTheData() throws Exception {
        TvMenuCanvas c = (TvMenuCanvas) Emulator.shown();
        String last = java.time.LocalDate.now().plusDays(6).toString();
        assertEquals(last, MenuCanvas.lastDates[0]);
        menuEntry(c, 2);
        c = guide();
        assertEquals("sport", programme(c).get(1));
        assertEquals(last, MenuCanvas.lastDates[0]);
        assertEquals(last, MenuCanvas.lastDates[2]);
        assertEquals("0000-00-00", MenuCanvas.lastDates[1]);
    }

    @Test
    public void fc_failedDownloadShowsItsErrorUntilAKey() throws Exception {
        TvMenuCanvas c = (TvMenuCanvas) Emulator.shown();
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        menuEntry(c, 2);
        boolean shown = Emulator.waitFor(() -> Emulator.shown() instanceof ChannelDownloader && (Boolean) get(Emulator.shown(), "showError"), 10000);
        System.setProperty("http.proxyPort", port);
        assertTrue(shown);
        press((MenuCanvas) Emulator.shown(), '1');
        assertEquals("sport", programme(guide()).get(1));
    }

    @Test
    public void g_exitSavesAndANewStartKeepsChoicesAndData() throws Exception {
        TvMenuCanvas c = (TvMenuCanvas) Emulator.shown();
        menuEntry(c, EXIT);
        assertNull(CalraRel.calraRel.currentMIDlet());
        start();
        c = guide();
        assertEquals("sport", programme(c).get(1));
        assertTrue(MenuCanvas.downloadedBefore > 100);
        assertEquals("+0300", TvMenuCanvas.timeCorrection);
        press(c, '#');
        assertNull(CalraRel.calraRel.currentMIDlet());
    }

    @Test
    public void h_olderSettingsRecordIsPaddedOnStart() throws Exception {
        // Six fields, from before the sorting flag
        RmsStore s = new RmsStore("setings");
        s.writeRecordData(1, "1|0|+0000|1|5000|0".getBytes());
        s.closeStore();
        start();
        guide();
        assertEquals(5000, MenuCanvas.downloadedBefore);
    }

    @Test
    public void i_searchFoldsTheHardSignAndYeryLikeTheOtherLetters() throws Exception {
        TvMenuCanvas c = guide();
        assertEquals(c.toUpperCase("ВЫБОРЫ СЪЁМКИ"), c.toUpperCase("выборы съёмки"));
    }

    @Test
    public void ia_uncheckingTheViewedChannelShowsAChosenOne() throws Exception {
        TvMenuCanvas c = guide();
        channel(c, 2);
        assertTrue(Emulator.waitFor(() -> "sport".equals(programme(guide()).get(1)), 10000));
        // Спорт unticked, Готово: Новости 24 under its own name, and keys work
        menuEntry(c, 3);
        press(c, DOWN, DOWN, FIRE, DOWN, FIRE);
        assertTrue(Emulator.waitFor(() -> "news".equals(programme(guide()).get(1)), 10000));
        assertEquals("Новости 24", Cp1251Codec.decode((byte[]) get(menu(c), "footerData")));
        press(c, RIGHT);
        assertEquals(day(1), programme(c).get(0));
        // A new start opens on it, not out of date
        press(c, '#');
        start();
        c = guide();
        assertEquals("news", programme(c).get(1));
        // Новости 24 unticked too: Back on either popup stays on the main screen
        menuEntry(c, 3);
        press(c, FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(0, c.screenState);
        press(c, FIRE, BACK, '5', BACK);
        assertEquals(0, c.screenState);
        // Both chosen again and loaded for the next test
        menuEntry(c, 3);
        press(c, FIRE, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
    }

    static byte[] gzip(String s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(Cp1251Codec.encode(s));
        }
        return out.toByteArray();
    }

    @Test
    public void j_channelWithoutDataOrWithoutTodaysBlock() throws Exception {
        TvMenuCanvas c = guide();
        // Новости 24 holds only an old day
        RmsStore s = new RmsStore("news");
        s.writeRecordData(1, gzip("^\n2001-01-01|news|Old|Новости 24|06:00 Утро|"));
        s.closeStore();
        channel(c, 0);
        final TvMenuCanvas n = c;
        assertTrue(Emulator.waitFor(() -> idle(n) && n.screenState == 64 && programme(n).size() == 4, 10000));
        assertEquals("     не найдено", programme(c).get(1));
        // Спорт has a store but no record: no programme of another channel under its name
        RmsStore.deleteStore("sport");
        new RmsStore("sport").closeStore();
        channel(c, 2);
        assertTrue(Emulator.waitFor(() -> idle(n) && n.screenState == 0, 10000));
        assertTrue((Boolean) get(c, "listOutdated"));
    }

    @Test
    public void k_keysWhileNoListIsDrawnDoNothing() throws Exception {
        TvMenuCanvas c = (TvMenuCanvas) Emulator.shown();
        // The main screen has no list for '9' to scroll
        assertEquals(0, c.screenState);
        c.keyPressed('9');
        // A key after the one that opens the menu popup, before the popup is drawn
        CountDownLatch held = new CountDownLatch(1), hold = new CountDownLatch(1);
        Display.getDisplay(CalraRel.calraRel).callSerially(() -> {
            held.countDown();
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        held.await();
        try {
            c.keyPressed(FIRE);
            c.keyPressed(DOWN);
        } finally {
            hold.countDown();
        }
        assertEquals(8, c.screenState);
    }
}
