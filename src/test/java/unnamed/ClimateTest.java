/*
 * Exercises the Climate MIDlet as the launcher starts it, with the emulator's feed server
 * answering for the weather host. All tests share one ClimateControl and run in name order, so
 * each relies on what earlier ones left: stored cities, hot-key slots, options, the time offset
 * and the byte counters. Helpers read private fields by reflection and fire the commands kept in
 * ClimateControl's fields, with the shown screen as the source. Key presses go through the
 * display's event thread. Tests that need control over replies swap the weather.example entry in
 * FeedServer's SERVICES map and put the real service back afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import calrarel.CalraRel;
import calrarel.Emulator;
import calrarel.FakeDisplay;

/** Climate as the launcher starts it; the tests run in name order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClimateTest {
    static ClimateControl cc;

    static Object get(Object o, String name) throws Exception {
        // A Class argument means a static field, read with a null receiver; otherwise the field
        // must be declared on the object's own runtime class, since getDeclaredField does not
        // search superclasses.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static Displayable command(Command c) throws Exception {
        // The shown screen is passed as the source, and the screen shown afterwards is returned so
        // calls can be chained.
        cc.commandAction(c, Emulator.shown());
        return Emulator.shown();
    }

    static Displayable command(String name) throws Exception {
        // The name is that of ClimateControl's private field holding the command, such as c_do.
        return command((Command) get(cc, name));
    }

    /** Presses the key on the event thread, as the phone does; throws what the handler threw. */
    static void key(int code) throws Exception {
        Displayable d = Emulator.shown();
        Exception[] thrown = {null};
        javax.microedition.lcdui.Display.getDisplay(CalraRel.calraRel).callSerially(() -> {
            try {
                // Reflection wraps anything keyPressed throws in an InvocationTargetException, and
                // that wrapper is what gets rethrown.
                d.getClass().getMethod("keyPressed", int.class).invoke(d, code);
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        // thrown[0] is read only after this call, so a handler exception is seen only if the
        // queued task has run by then.
        Emulator.shown();
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    static String text(String key) {
        return (String) ResourceCache.cache.get(key);
    }

    /** Waits for the forecast view with its pages drawn. */
    static ForecastCanvas forecast() throws Exception {
        assertTrue(Emulator.waitFor(() -> {
            Displayable d = Emulator.shown();
            if (!(d instanceof ForecastCanvas)) {
                return false;
            }
            Thread r = (Thread) get(d, "renderThread");
            // Ready means a forecast screen, the static busy flag clear and no live render thread;
            // this is polled for up to 15000 ms.
            return !ForecastCanvas.busy && (r == null || !r.isAlive());
        }, 15000));
        return (ForecastCanvas) Emulator.shown();
    }

    static List cityList() throws Exception {
        // Options are opened first, since the city list is reached from there.
        command("c_opts");
        return (List) command("c_sity");
    }

    static int indexOf(List l, String s) {
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(s)) {
                return i;
            }
        }
        // Only exact matches count; -1 means absent, which later asserts use to check a deletion.
        return -1;
    }

    @BeforeClass
    public static void start() throws Exception {
        // The feed must be up before launch, because the first run fetches right after the options
        // form.
        Emulator.startFeed();
        cc = (ClimateControl) Emulator.choose("Climate");
    }

    @Test
    public void a_firstStartOffersOptionsThenFetchesDefaultCity() throws Exception {
        Form opt = (Form) Emulator.shown();
        assertEquals(text("OPT_CMD"), opt.getTitle());
        command("c_do");
        ForecastCanvas fc = forecast();
        String data = (String) get(fc, "data");
        // three days by default: ten entries after the date and period, then the flag
        assertTrue(data.startsWith(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "0"));
        // 11 + 260 + 1 = 272: ten date chars plus one period char, ten entries of 26 chars, and
        // one trailing flag char.
        assertEquals(11 + 10 * 26 + 1, data.length());
        assertEquals("Москва", get(fc, "footer"));
        assertTrue((Boolean) get(fc, "isLoaded"));
        // Only one fetch has happened so far, so every char of it and nothing else was counted.
        assertEquals(data.length(), LoadingCanvas.bytesRead);
    }

    @Test
    public void b_leftAndRightPageTheForecast() throws Exception {
        ForecastCanvas fc = forecast();
        int last = (Integer) get(fc, "maxIndex");
        assertTrue(last >= 1);
        // '4' on the first page keeps it at 0; '6' then moves one page on.
        key('4');
        assertEquals(0, get(fc, "pageIndex"));
        key('6');
        assertEquals(1, get(fc, "pageIndex"));
        // The right key is pressed two more times than needed to reach the end; with maxIndex 3,
        // the five presses stop at 3, which shows the upper clamp.
        for (int i = 0; i < last + 2; i++) {
            key(fc.getKeyCode(Canvas.RIGHT));
        }
        assertEquals(last, get(fc, "pageIndex"));
        key('4');
        assertEquals(last - 1, get(fc, "pageIndex"));
    }

    @Test
    public void c_cityListAddsDeletesAssignsAndSelects() throws Exception {
        List l = cityList();
        assertTrue(indexOf(l, "Новосибирск") >= 0);
        command("c_add");
        ((TextField) get(cc, "sName")).setString("Киев");
        command("c_savesity");
        // The list with the new city is awaited for up to 10000 ms, and the city must then be
        // stored with the code 33345.
        assertTrue(Emulator.waitFor(() -> Emulator.shown() instanceof List && indexOf((List) Emulator.shown(), "Киев") >= 0, 10000));
        assertEquals("33345", ((java.util.Hashtable) get(cc, "cityStore")).get("Киев"));
        // an unknown town has no code
        command("c_add");
        ((TextField) get(cc, "sName")).setString("Атлантида");
        command("c_savesity");
        // A name with no code ends on the about screen with the NOCODE_MSG text, and nothing is
        // stored.
        assertTrue(Emulator.waitFor(() -> Emulator.shown() instanceof AboutCanvas, 10000));
        assertEquals(text("NOCODE_MSG"), get(Emulator.shown(), "message"));
        assertFalse(((java.util.Hashtable) get(cc, "cityStore")).containsKey("Атлантида"));
        l = cityList();
        l.setSelectedIndex(indexOf(l, "Киев"), true);
        // c_key2 puts the selected city into hot-key slot index 1, and c_del then removes the same
        // city.
        l = (List) command("c_key2");
        l.setSelectedIndex(indexOf(l, "Киев"), true);
        l = (List) command("c_del");
        assertEquals(-1, indexOf(l, "Киев"));
        // a deleted city leaves its hot key too
        assertEquals("0", ClimateControl.slot[1]);
        l.setSelectedIndex(indexOf(l, "Новосибирск"), true);
        l = (List) command("c_key1");
        assertEquals("Новосибирск", ClimateControl.slot[0]);
        // The list marks the slot-0 city with the very image held in slot_i[0].
        assertSame(ClimateControl.slot_i[0], l.getImage(indexOf(l, "Новосибирск")));
        l.setSelectedIndex(indexOf(l, "Санкт-Петербург"), true);
        // Selecting a city sets options[4] and shows the options form with that city chosen in
        // opts2.
        cc.commandAction(List.SELECT_COMMAND, l);
        assertEquals("Санкт-Петербург", ClimateControl.options[4]);
        ChoiceGroup cities = (ChoiceGroup) get(cc, "opts2");
        assertSame(get(cc, "opForm"), Emulator.shown());
        assertEquals("Санкт-Петербург", cities.getString(cities.getSelectedIndex()));
        // back to the default city, saved
        cities.setSelectedIndex(0, true);
        command("c_save");
        assertEquals("Москва", ClimateControl.options[4]);
    }

    @Test
    public void d_hotKeysSwitchCity() throws Exception {
        command("c_weather");
        ForecastCanvas fc = forecast();
        // '1' switches to the city in slot 0 at once, before any forecast of it is loaded.
        key('1');
        // no forecast of Новосибирск is stored yet
        assertEquals("Новосибирск", ClimateControl.options[4]);
        assertFalse((Boolean) get(fc, "isLoaded"));
        // '0' goes back to Москва, whose earlier forecast is shown loaded again.
        key('0');
        fc = forecast();
        assertEquals("Москва", ClimateControl.options[4]);
        assertTrue((Boolean) get(fc, "isLoaded"));
        // Slot 1 was set to "0" when its city was deleted, so '2' leaves options[4] alone.
        key('2');
        // an empty slot changes nothing
        assertEquals("Москва", ClimateControl.options[4]);
    }

    @Test
    public void e_timeZoneFormPreviewsTheOffset() throws Exception {
        Form t = (Form) command("c_tim");
        TextField gmt = (TextField) get(cc, "tField");
        DateTimeFormatter f = DateTimeFormatter.ofPattern("HH:mm dd.MM.yyyy");
        // Times are taken before and after the change because the minute may roll over in between;
        // -0330 is 210 minutes behind.
        String before = LocalDateTime.now().plusMinutes(-210).format(f);
        gmt.setString("-0330");
        cc.itemStateChanged(gmt);
        String after = LocalDateTime.now().plusMinutes(-210).format(f);
        String shown = ((StringItem) t.get(1)).getText();
        assertTrue(shown, shown.equals(before) || shown.equals(after));
        // +3000 is rejected, and the preview shows NO_GMT instead of a time.
        gmt.setString("+3000");
        cc.itemStateChanged(gmt);
        assertEquals(text("NO_GMT"), ((StringItem) t.get(1)).getText());
        // Setting +0000 leaves timeOffset at 0 for the tests that follow.
        gmt.setString("+0000");
        cc.itemStateChanged(gmt);
        assertEquals(0, ClockFormatter.timeOffset);
        assertSame(get(cc, "optForm"), command("c_back"));
    }

    @Test
    public void f_minimizeReturnsToLauncherAndBack() throws Exception {
        Form opt = (Form) get(cc, "optForm");
        assertSame(opt, Emulator.shown());
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // The emulator's minimize command must be among the form's commands, read through the
        // private getCommands list.
        assertTrue(((Vector<?>) commands.invoke(opt)).contains(FakeDisplay.cmdMINIMIZE));
        command(FakeDisplay.cmdMINIMIZE);
        assertEquals("CalraRel", Emulator.shown().getTitle());
        assertNull(CalraRel.calraRel.currentMIDlet());
        // Choosing Climate again resumes the same MIDlet object and the same form; it is not a new
        // start.
        assertSame(cc, Emulator.choose("Climate"));
        assertSame(opt, Emulator.shown());
    }

    @Test
    public void g_exitKeyStopsADownload() throws Exception {
        // The weather host holds its reply until the stop key was pressed, and its reply to the
        // next request until the stopped download has ended.
        Map<String, Object> services = (Map<String, Object>) get(feed.FeedServer.class, "SERVICES");
        final feed.FeedServer.Service real = (feed.FeedServer.Service) services.get("weather.example");
        final CountDownLatch stopped = new CountDownLatch(1);
        // The worker is filled in only after the download starts; later requests join it, so they
        // wait until the stopped download's thread has ended.
        final Thread[] worker = {null};
        final int[] asked = {0};
        services.put("weather.example", (feed.FeedServer.Service) (ex, data) -> {
            try {
                if (asked[0]++ == 0) {
                    stopped.await();
                } else {
                    worker[0].join();
                    Emulator.shown();
                }
            } catch (InterruptedException e) {
            }
            real.serve(ex, data);
        });
        int read = LoadingCanvas.bytesRead;
        // with the beep option the next forecast is announced by the phone's sound
        ((ChoiceGroup) get(cc, "opts3")).setSelectedIndex(1, true);
        // c_do shows a LoadingCanvas whose worker thread does the fetch.
        LoadingCanvas loading = (LoadingCanvas) command("c_do");
        worker[0] = loading.worker;
        // '#' on the loading screen stops the download and shows LOAD_STOP.
        key('#');
        assertEquals(text("LOAD_STOP"), get(Emulator.shown(), "message"));
        // the next download, started before the stopped one has ended, goes through
        key('5');
        forecast();
        key('*');
        // Releases the first, stopped request only now, after the second download was started.
        stopped.countDown();
        assertTrue(Emulator.waitFor(() -> LoadingCanvas.bytesRead > read, 10000));
        ForecastCanvas fc = forecast();
        services.put("weather.example", real);
        // bytesRead rose by exactly the length of the shown forecast, so the stopped download's
        // reply added nothing.
        assertEquals(read + ((String) get(fc, "data")).length(), LoadingCanvas.bytesRead);
    }

    @Test
    public void h_exitSavesAndNextStartShowsSavedCityAndOptions() throws Exception {
        ((ChoiceGroup) get(cc, "opts1")).setSelectedIndex(4, true);
        // The total of earlier and current bytes is taken before exit; after the restart,
        // earlierBytes must equal it.
        int session = LoadingCanvas.earlierBytes + LoadingCanvas.bytesRead;
        forecast();
        // '#' on the forecast exits the MIDlet to the launcher.
        key('#');
        assertEquals("CalraRel", Emulator.shown().getTitle());
        cc = (ClimateControl) Emulator.choose("Climate");
        ForecastCanvas fc = forecast();
        assertEquals("Москва", ClimateControl.options[4]);
        // opts1 index 4, chosen before exit, was saved and read back.
        assertEquals(4, ((ChoiceGroup) get(cc, "opts1")).getSelectedIndex());
        assertEquals("Новосибирск", ClimateControl.slot[0]);
        assertEquals(session, LoadingCanvas.earlierBytes);
        // the hot key of the city shown (read back from the store) does not reload it
        key('6');
        key('0');
        assertEquals(1, get(fc, "pageIndex"));
    }

    @Test
    public void i_aboutAndStatisticsWithReset() throws Exception {
        AboutCanvas about = (AboutCanvas) command("c_help");
        String[] lines = (String[]) get(about, "lines");
        // The first about entry is VER_MSG followed by the version 0.6.3.
        assertEquals(text("VER_MSG") + "0.6.3", lines[0]);
        command("c_results");
        lines = (String[]) get(about, "lines");
        // Entries 10 and 11 of the statistics hold the label and the earlier byte count with a
        // byte suffix; c_reset turns the count into 0byte.
        assertEquals(text("DOWNL_ALL"), lines[10]);
        assertEquals(LoadingCanvas.earlierBytes + "byte", lines[11]);
        assertTrue(LoadingCanvas.earlierBytes > 0);
        command("c_reset");
        assertEquals("0byte", ((String[]) get(about, "lines"))[11]);
        // '#' leaves the about screen back to the forecast.
        key('#');
        forecast();
    }

    @Test
    public void j_loadAfterRestartRequestsTheStoredCity() throws Exception {
        Map<String, Object> services = (Map<String, Object>) get(feed.FeedServer.class, "SERVICES");
        final feed.FeedServer.Service real = (feed.FeedServer.Service) services.get("weather.example");
        final Vector<String> asked = new Vector<>();
        services.put("weather.example", (feed.FeedServer.Service) (ex, data) -> {
            // Each request path is recorded so the two fetches can be compared.
            asked.addElement(ex.getRequestURI().getPath());
            real.serve(ex, data);
        });
        try {
            // '1' picks the slot-0 city, which is then fetched, saved at exit and restored at the
            // next start.
            key('1');
            command("c_do");
            forecast();
            key('#');
            cc = (ClimateControl) Emulator.choose("Climate");
            forecast();
            command("c_do");
            ForecastCanvas fc = forecast();
            // Only the two c_do fetches made requests, and both asked for the same path, so the
            // restored city is what the second one requested.
            assertEquals(2, asked.size());
            assertEquals(asked.get(0), asked.get(1));
            assertEquals("Новосибирск", ClimateControl.options[4]);
            assertEquals("Новосибирск", get(fc, "footer"));
        } finally {
            services.put("weather.example", real);
        }
    }

    @Test
    public void k_forecastEndingWithTodaysFirstEntryShowsTwoEntries() throws Exception {
        // With the time zone set so that it is morning, a reply dated yesterday whose fifth and
        // last entry is today's night shows its last two entries.
        Map<String, Object> services = (Map<String, Object>) get(feed.FeedServer.class, "SERVICES");
        final feed.FeedServer.Service real = (feed.FeedServer.Service) services.get("weather.example");
        TextField gmt = (TextField) get(cc, "tField");
        // Minutes to add so that UTC time becomes 09:00: at 22:30 UTC, 540 - 1350 + 1440 = 630,
        // which gives +1030; the + 1440 keeps the value non-negative before the modulo.
        int offset = (int) ((9 * 60 - System.currentTimeMillis() / 60000 % 1440 + 1440) % 1440);
        gmt.setString(String.format("+%02d%02d", offset / 60, offset % 60));
        cc.itemStateChanged(gmt);
        // The date of the current instant moved by the offset, taken in the JVM's default zone.
        LocalDate today = Instant.ofEpochMilli(System.currentTimeMillis() + offset * 60000L).atZone(ZoneId.systemDefault()).toLocalDate();
        // The body is 142 chars: a 10-char date of the day before, a 0, five copies of a 26-char
        // entry and a closing 0.
        final byte[] body = (today.minusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "0"
                + "1      -5     7463 4    92".repeat(5) + "0").getBytes();
        services.put("weather.example", (feed.FeedServer.Service) (ex, data) -> feed.FeedServer.reply(ex, 200, body));
        try {
            command("c_do");
            ForecastCanvas fc = forecast();
            assertEquals(2, get(fc, "totalFrames"));
            assertEquals(3, get(fc, "dayShift"));
        } finally {
            services.put("weather.example", real);
            gmt.setString("+0000");
            cc.itemStateChanged(gmt);
        }
    }
}
