/*
 * Runs a weather forecast application: it loads saved settings and cities from record stores,
 * shows them in option forms and a city list, downloads forecast text or city codes through
 * LoadingCanvas, and shows forecasts on ForecastCanvas. Settings live in the static options array,
 * quick-key bindings in slot, and city names with their codes in cityStore. saveAll writes these
 * three as records 1 to 3 of the appName store, with record 4 holding a version text, while each
 * city's forecast goes into a separate store named after the city. commandAction dispatches every
 * command from the forms, list and canvases. handleResponse routes mode 0 text to city-code
 * handling and mode 1 text to forecast display, matching the modes that fetchTown and
 * fetchForecast pass to openPage.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

/**
 * Listens for commands from every form, list and canvas built here, and for item changes on tForm
 * so the time-zone preview follows the typed text.
 */
public class ClimateControl extends FakeMIDlet implements CommandListener, ItemStateListener {

    private Command c_exit;
    private Command c_save;
    private Command c_weather;
    private Command c_do;
    private Command c_opt;
    private Command c_opts;
    private Command c_help;
    private Command c_results;
    private Command c_sity;
    private Command c_tim;
    private Command c_del;
    private Command c_add;
    private Command c_savesity;
    private Command c_back;
    private Command c_back2;
    private Command c_weather2;
    private Command c_key1;
    private Command c_key2;
    private Command c_key3;
    private Command c_reset;
    /**
     * readResource decodes bundled files with this codec and fetchTown encodes city names with it,
     * so createComponents must create it before either runs.
     */
    private Cp1251Codec codec;
    private ClockFormatter clock;
    private LoadingCanvas loader;
    private ForecastCanvas showTemp;
    private AboutCanvas msgScreen;
    private FakeDisplay display;
    /**
     * Both request kinds start from this root: forecast files under a versioned path and the town
     * lookup script.
     */
    private final String baseUrl = "http://weather.example/";
    private final String charSet = "Windows-1251";
    private String platform;
    private final String appName = "climate";
    /**
     * optionOne to optionThree number the records for options, slots and cities in the appName
     * store, and optionFour numbers the version record. optionOne is also the forecast record
     * inside each city's own store.
     */
    private final short optionOne = 1;
    private final short optionTwo = 2;
    private final short optionThree = 3;
    private final short optionFour = 4;
    /**
     * Maps each user-added city name to the code returned by the town request. The default site
     * named in siteA is not kept here; cityCode handles it separately.
     */
    private java.util.Hashtable cityStore;
    /**
     * Shared by every record helper: each one opens a new RecordStorage into this field and closes
     * it. writeRecord therefore works only while saveAll holds the appName store open.
     */
    private RecordStorage rs;
    private Form optForm;
    private Form opForm;
    private Form tForm;
    private Form sForm;
    private List sList;
    private TextField tField;
    private TextField sName;
    private ChoiceGroup opts0;
    private ChoiceGroup opts1;
    private ChoiceGroup opts2;
    private ChoiceGroup opts3;
    private ChoiceGroup opts5;
    /**
     * Eight settings held as text in the layout given in buildUi's comment; each is parsed where
     * it is used.
     */
    static String[] options;
    /**
     * City names bound to the three quick keys, with "0" for an unbound key.
     */
    static String[] slot;
    /**
     * Index 0 is the default site's display name and index 1 its code for the forecast URL, both
     * read from def.ini.
     */
    static String[] siteA;
    /**
     * Icons for slots 0 to 2, with index 3 used for a city bound to no slot.
     */
    static Image[] slot_i;

    static {
        // Reports the class load to CalraRel before the static arrays are created, as
        // staticClinitSuperClone also does.
        CalraRel.classLoaded("ClimateControl");
        options = new String[8];
        slot = new String[3];
        siteA = new String[2];
        slot_i = new Image[4];
    }

    public ClimateControl() {
        display = FakeDisplay.getDisplay(this);
        // Sent as the m parameter of the town request.
        platform = System.getProperty("microedition.platform");
    }

    public void startApp() {
        // The colour count goes to the splash, which does its loading on its own thread.
        int cols = display.numColors();
        ClimateSplash splash = new ClimateSplash(this);
        splash.startLoading(cols);
        display.setCurrent(splash);
        splash.thread.start();
        // join blocks startApp until the splash thread ends, so startScreen reads options only
        // after loading. An interrupt ends the wait early and startScreen still runs.
        try {
            splash.thread.join();
        } catch (InterruptedException e) {
        }
        splash = null;
        startScreen();
    }

    /**
     * Returns null when the language pack has no entry for the key.
     */
    private String localize(String key) {
        return (String) ResourceCache.cache.get(key);
    }

    /**
     * Loads saved options, slots and cities, or bundled defaults when no record exists, then fills
     * the option forms. It uses forms, fields and the codec made in createComponents, so it must
     * run after it. options layout: 0 day index, 1 time-format index, 2 auto-load flag, 3 beep
     * flag, 4 current city key, 5 type flag, 6 bytes downloaded, 7 GMT text.
     */
    public void buildUi() {
        // A null result means the record is absent, which also happens after createComponents
        // deletes a store whose version text does not match.
        String savedOpts = readRecord(appName, optionOne);
        String savedSlots = readRecord(appName, optionTwo);
        String savedSites = readRecord(appName, optionThree);
        cityStore = new Hashtable();
        if (savedSites == null) {
            // On first run the starting cities come from the bundled file.ini, read up to 1000
            // bytes, split on pipes and passed to buildLimitedTable.
            String bundled = readResource("file.ini", 1000);
            String[] sites_a = UiHelper.splitPipes(bundled);
            cityStore = UiHelper.buildLimitedTable(sites_a);
            sites_a = null;
        } else {
            cityStore = UiHelper.parseKeyValues(savedSites);
        }
        // def.ini supplies the default site name and code, and key.ini supplies the key-code table
        // that ForecastCanvas uses.
        siteA = UiHelper.splitPipes(readResource("def.ini", 50));
        ForecastCanvas.keyCodes = UiHelper.parseKeyValues(readResource("key.ini", 100));
        if (savedOpts == null) {
            options[0] = "2";
            options[1] = "0";
            options[2] = "0";
            options[3] = "0";
            options[4] = siteA[0];
            options[5] = "0";
            options[6] = "0";
            options[7] = "+0000";
        } else {
            options = UiHelper.splitPipes(savedOpts);
        }
        if (savedSlots == null) {
            for (int k = 0; k < slot.length; k++) {
                slot[k] = "0";
            }
        } else {
            slot = UiHelper.splitPipes(savedSlots);
        }
        // Carries the byte total from earlier sessions, so collectOptions can add this session's
        // bytes to it.
        LoadingCanvas.earlierBytes = Integer.parseInt(options[6]);
        opts3 = new ChoiceGroup(localize("LOAD_HDR"), ChoiceGroup.MULTIPLE);
        opts3.append(localize("AUTO_MSG"), null);
        opts3.append(localize("BEEP_MSG"), null);
        opts5 = new ChoiceGroup(localize("TYPE_HDR"), ChoiceGroup.MULTIPLE);
        opts5.append(localize("TYPE_MSG"), null);
        opts1 = new ChoiceGroup(localize("DATE_HDR"), ChoiceGroup.EXCLUSIVE);
        opts1.append(localize("TIME_FRM1"), null);
        opts1.append(localize("TIME_FRM2"), null);
        opts1.append(localize("TIME_FRM3"), null);
        opts1.append(localize("TIME_FRM4"), null);
        opts1.append(localize("TIME_FRM5"), null);
        opts0 = new ChoiceGroup(localize("DAY_HDR"), ChoiceGroup.EXCLUSIVE);
        opts0.append("1", null);
        opts0.append("2", null);
        opts0.append("3", null);
        // Holds the default site at index 0 and stored cities after it, so each city's index in
        // this group is one more than its position in cityStore's enumeration.
        opts2 = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
        opts2.append(siteA[0], null);
        populateSavedCities();
        tField = new TextField("", "", 5, TextField.ANY);
        sName = new TextField(null, "", 30, TextField.ANY);
        optForm.append(opts0);
        optForm.append(opts1);
        // The type option appears on the form only when UiHelper.framesPerScreen is above 1.
        if (UiHelper.framesPerScreen > 1) {
            optForm.append(opts5);
        }
        optForm.append(opts3);
        // Empty string items reserve a slot after the controls; on tForm, item 1 is the preview
        // line that applyTimeZone replaces.
        optForm.append("");
        opForm.append(opts2);
        opForm.append("");
        tForm.append(tField);
        tForm.append("");
        sForm.append(sName);

        if (Integer.parseInt(options[2]) == 1) {
            opts3.setSelectedIndex(0, true);
        }
        if (Integer.parseInt(options[3]) == 1) {
            opts3.setSelectedIndex(1, true);
        }
        if (Integer.parseInt(options[5]) == 1) {
            opts5.setSelectedIndex(0, true);
        }
        // options[0] and options[1] are stored as indices, so the default "2" selects the third
        // day entry, labelled "3".
        opts0.setSelectedIndex(Integer.parseInt(options[0]), true);
        opts1.setSelectedIndex(Integer.parseInt(options[1]), true);
        tField.setString(options[7]);
        // Parses the restored GMT text now, so the offset and the preview exist before the first
        // screen appears.
        applyTimeZone();
    }

    /**
     * c_weather is offered only when the current city has a stored value of at least 2 characters.
     */
    private void showOptionsForm() {
        // Lengths 0 and 1 remove c_weather and lengths of 2 or more add it. Both checks read the
        // same record, so exactly one branch applies.
        if (readForecast(options[4]).length() < 2) {
            optForm.removeCommand(c_weather);
        }
        if (readForecast(options[4]).length() > 1) {
            optForm.addCommand(c_weather);
        }
        display.setCurrent(optForm);
    }

    private void startScreen() {
        // With the auto-load flag set, a download starts at once. Otherwise the options form opens
        // when no forecast is stored, and the stored forecast is shown in every other case.
        if (Integer.parseInt(options[2]) == 1) {
            fetchForecast();
        } else if (readForecast(options[4]).equals("0")) {
            showOptionsForm();
        } else {
            showReading(true, null);
        }
    }

    public void commandAction(Command c, Displayable s) {
        // CalraRel may consume the command, and then no handler here runs.
        if (CalraRel.previewCommandAction(this, c, s)) {
            return;
        }
        try {
            if (c == c_exit) {
                exitApp();
            } else if (c == c_do) {
                // The form choices are copied into options first, so the request URL uses the
                // current day and city.
                collectOptions();
                fetchForecast();
            } else if (c == c_opt) {
                showOptionsForm();
            } else if (c == c_opts) {
                showSavedCities();
            } else if (c == c_save) {
                collectOptions();
                saveAll();
                // With no stored forecast the canvas gets data with connect false and is brought
                // to the screen. Otherwise only its data is refreshed and the current screen
                // stays.
                if (readForecast(options[4]).equals("0")) {
                    showReading(false, null);
                    showReadingScreen();
                } else {
                    showReading(true, null);
                }
            } else if (c == c_help) {
                msgScreen.removeCommand(c_reset);
                showMessage(null, false, false);
            } else if (c == c_results) {
                msgScreen.addCommand(c_reset);
                showMessage(null, false, true);
            } else if (c == c_weather) {
                openReading();
            } else if (c == c_back) {
                showOptionsForm();
            } else if (c == c_back2) {
                showSavedCities();
            } else if (c == sList.SELECT_COMMAND) {
                // The chosen entry becomes the current city and is saved immediately.
                options[4] = sList.getString(sList.getSelectedIndex());
                saveAll();
                showSavedCities();
            } else if (c == c_weather2) {
                showCityList();
            } else if (c == c_sity) {
                showCityList();
            } else if (c == c_add) {
                showNewCityForm();
            } else if (c == c_savesity) {
                // Adding a city goes on only when freeStoreSpace() reports more than 300. An
                // empty name returns to the list without any request.
                if (UiHelper.freeStoreSpace() > 300) {
                    String town = sName.getString();
                    if (town.length() < 1) {
                        display.setCurrent(sList);
                    } else {
                        fetchTown(town);
                    }
                } else {
                    String warn = localize("NOSAVE_MSG") + " " + localize("NOFREE_MSG");
                    showMessage(warn, false, false);
                }
            } else if (c == c_del) {
                // Deleting the current city makes the default site current again.
                String key = sList.getString(sList.getSelectedIndex());
                if (options[4].equals(key)) {
                    options[4] = siteA[0];
                }
                // Every slot bound to the deleted city is cleared, so no quick key points to it.
                for (int j = 0; j < slot.length; j++) {
                    if (key.equals(slot[j])) {
                        slot[j] = "0";
                    }
                }
                // Removes the city's own store, which holds its forecast in record 1.
                RecordStorage.deleteStore(key);
                cityStore.remove(key);
                saveAll();
                showCityList();
            } else if (c == c_key1) {
                selectSlot(sList.getString(sList.getSelectedIndex()), 0);
            } else if (c == c_key2) {
                selectSlot(sList.getString(sList.getSelectedIndex()), 1);
            } else if (c == c_key3) {
                selectSlot(sList.getString(sList.getSelectedIndex()), 2);
            } else if (c == c_tim) {
                display.setCurrent(tForm);
            } else if (c == c_reset) {
                // Zeroes the carried-over byte total, then redraws the message screen with the
                // same flags c_results uses.
                LoadingCanvas.earlierBytes = 0;
                msgScreen.setMessage(null, false, true);
                msgScreen.repaint();
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Returns record 1 of the store named by key, or "0" when that record is absent. Callers treat
     * "0" as "nothing stored yet" and a result shorter than 2 characters as not worth offering
     * c_weather.
     */
    private String readForecast(String key) {
        String label = null;
        // the key "z" is returned as its own label
        String dummy = "z";
        // The key "z" short-circuits to the label "z" without opening any store.
        label = "z";
        if (dummy.equals(key) && label != "0") {
            if (label != null) {
                return label;
            }
        }
        // Reads the store that saveForecast writes for this key.
        label = readRecord(key, optionOne);
        if (label == null) {
            label = "0";
        }
        if (key == null) {
            key = "0";
        }
        return label;
    }

    private void collectOptions() {
        options[0] = String.valueOf(opts0.getSelectedIndex());
        options[1] = String.valueOf(opts1.getSelectedIndex());
        options[2] = opts3.isSelected(0) ? "1" : "0";
        options[3] = opts3.isSelected(1) ? "1" : "0";
        // The selected opts2 text, either the default site name or a city key, becomes the current
        // city.
        options[4] = opts2.getString(opts2.getSelectedIndex());
        options[5] = opts5.isSelected(0) ? "1" : "0";
        // The saved counter adds this session's bytes to the running total. c_reset resets
        // earlierBytes to 0.
        options[6] = String.valueOf(LoadingCanvas.earlierBytes + LoadingCanvas.bytesRead);
        // Stored as typed, even when applyTimeZone rejected the text.
        options[7] = tField.getString();
    }

    private void processCode(String scode) {
        // A 6-character reply is cut to its first 5, so "12345x" becomes "12345". Any reply that
        // is still not 5 long, or equals "00000", counts as no code found.
        if (scode.length() == 6) {
            scode = scode.substring(0, 5);
        }
        if (scode.equals("00000") | scode.length() != 5) {
            // destroyApp has an empty body in this class.
            destroyApp(false);
            if (scode.length() != 5) {
                String crypt_str = "";
                // For replies under 11 characters, the message shows the received text, its
                // length, and, joined by "-", the byte values of every character except the last.
                if (scode.length() < 11) {
                    byte[] s = new byte[10];
                    s = scode.getBytes();
                    for (int CT = 0; CT < (scode.length() - 1); CT++) {
                        crypt_str = crypt_str + "-" + String.valueOf(s[CT]);
                    }
                    s = null;
                }
                showMessage(localize("NOCODE_MSG") + " [Получено: " + scode + "]"
                        + " [Символов: " + scode.length() + "] [Коды: " + crypt_str + "]", false, false);
            } else {
                showMessage(localize("NOCODE_MSG"), false, false);
            }
        } else {
            // A valid code is stored under the name still in sName, then all settings are saved
            // and the city list is rebuilt.
            String label = sName.getString();
            cityStore.put(label, scode);
            saveAll();
            showCityList();
        }
    }

    /**
     * Saves settings first, then stores the forecast text under the current city's own store.
     * readForecast reads it back from there on later starts.
     */
    private void showResult(String wtr) {
        saveAll();
        saveForecast(options[4], wtr);
        // Plays the info alert sound only when the beep flag is "1".
        if (Integer.parseInt(options[3]) == 1) {
            AlertType.INFO.playSound(display.getRealDisplay());
        }
        showReading(true, wtr);
    }

    public void handleResponse(String dat, short mode) {
        if (mode == 0) {
            processCode(dat);
        } else if (mode == 1) {
            showResult(dat);
        }
    }

    private void fetchTown(String town) {
        // The city name is encoded as Windows-1251 for the t parameter of the town lookup.
        String enc = codec.encode(town, charSet);
        String url = baseUrl + "town.php?t=" + enc + "&m=" + platform;
        CalraRel.out.println(url);
        // A progress maximum of 10 for the short town reply, against 11 to 20 for forecasts.
        loader.progressMax = 10;
        openPage(url, (short) 0);
    }

    public void openPage(String url, short mode) {
        // The loader is given the URL and mode before it is shown and before its worker thread
        // starts.
        loader.start(url, mode);
        display.setCurrent(loader);
        loader.worker.start();
    }

    public void fetchForecast() {
        // Day index j picks file j+1 and a progress maximum: 0 gives "1.txt" with 11, 1 gives
        // "2.txt" with 17, and any other index gives 20. With the default "2", the request is
        // baseUrl + "mob0.6.3/" + code + "/3.txt".
        int j = Integer.parseInt(options[0]);
        String lang = "mob0.6.3/";
        String url = baseUrl + lang + cityCode(options[4]) + "/" + String.valueOf(j + 1) + ".txt";
        if (j == 0) {
            loader.progressMax = 11;
        } else if (j == 1) {
            loader.progressMax = 17;
        } else {
            loader.progressMax = 20;
        }
        openPage(url, (short) 1);
        url = null;
    }

    private void showSavedCities() {
        // Removes every entry after the default site, then re-adds the current cityStore keys so
        // additions and deletions show.
        while (opts2.size() > 1) {
            opts2.delete(1);
        }
        if (options[4].equals(siteA[0])) {
            opts2.setSelectedIndex(0, true);
        }
        populateSavedCities();
        if (readForecast(options[4]).length() < 2) {
            opForm.removeCommand(c_weather);
        }
        if (readForecast(options[4]).length() > 1) {
            opForm.addCommand(c_weather);
        }
        display.setCurrent(opForm);
    }

    private void populateSavedCities() {
        // sel starts at 1 because index 0 is the default site; the third key enumerated lands at
        // index 3. When the current city is the default site, index 0 is re-selected after each
        // append.
        int sel = 0;
        Enumeration keys = cityStore.keys();
        while (keys.hasMoreElements()) {
            sel += 1;
            String ke = String.valueOf(keys.nextElement());
            opts2.append(ke, null);
            if (options[4].equals(ke)) {
                opts2.setSelectedIndex(sel, true);
            }
            if (options[4].equals(siteA[0])) {
                opts2.setSelectedIndex(0, true);
            }
        }
        keys = null;
    }

    /**
     * Parses the "+HHMM" text from tField into ClockFormatter.timeOffset in seconds and shows a preview on
     * tForm. Item 1 of tForm is the preview slot that buildUi creates with an empty string, so it
     * must exist before the first call. On invalid input the previous offset is kept.
     */
    private void applyTimeZone() {
        // Only a 5-character text is parsed; anything else shows the NO_GMT message.
        String gmt = tField.getString();
        if (gmt.length() == 5) {
            byte[] s = new byte[5];
            s = gmt.getBytes();
            // Bytes 43 and 45 are '+' and '-', and 48 to 57 are '0' to '9'. The hour tens digit
            // must be 0 to 2 and the minute tens digit 0 to 5.
            if (((s[0] == 43) | (s[0] == 45)) & (s[1] > 47) & (s[1] < 51)
                    & (s[2] > 47) & (s[2] < 58) & (s[3] > 47) & (s[3] < 54)
                    & (s[4] > 47) & (s[4] < 58)) {
                // Example: "+0230" gives (0*10+2)*60 + 3*10+0 = 150 minutes, so 9000 seconds;
                // "-0100" gives -3600.
                long r = (((s[1] - 48) * 10) + (s[2] - 48)) * 60 + ((s[3] - 48) * 10) + (s[4] - 48);
                r = r * 60;
                if (s[0] == 45) {
                    r = r * -1L;
                }
                ClockFormatter.timeOffset = r;
                clock.setOffsetSeconds(0);
                s = null;
                // Replaces the preview item with the time and date formatted under the new offset,
                // joined by '.' in day, month, year order.
                tForm.delete(1);
                String out = clock.formatTime() + " "
                        + clock.formatDate(ClockFormatter.DAY_INDEX, ClockFormatter.MONTH_INDEX, ClockFormatter.YEAR_INDEX, '.');
                tForm.append(out);
                return;
            }
        }
        tForm.delete(1);
        tForm.append(localize("NO_GMT"));
    }

    public void itemStateChanged(Item i) {
        if (i == tField) {
            applyTimeZone();
        }
    }

    private void showCityList() {
        // A new List is built on each call, so its entries and commands match cityStore at that
        // moment. c_del and the key commands are added only when at least one city exists.
        sList = new List(localize("SITY_CMD"), List.IMPLICIT);
        sList.addCommand(c_add);
        sList.addCommand(c_back2);
        sList.setCommandListener(this);
        if (cityStore.size() > 0) {
            sList.addCommand(c_del);
            sList.addCommand(c_key1);
            sList.addCommand(c_key2);
            sList.addCommand(c_key3);
        }
        Enumeration keys = cityStore.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Each entry gets its slot's icon from pickImage.
            sList.append(key, pickImage(key));
        }
        keys = null;
        display.setCurrent(sList);
    }

    private void showNewCityForm() {
        sName.setString("");
        display.setCurrent(sForm);
    }

    public void saveAll() {
        // Opens the appName store once for all four writes, which writeRecord performs through the
        // shared rs.
        rs = new RecordStorage(appName);
        writeRecord(UiHelper.joinPipes(options), optionOne);
        writeRecord(UiHelper.joinPipes(slot), optionTwo);
        writeRecord(UiHelper.joinKeyValues(cityStore), optionThree);
        // The version text that createComponents compares on the next start.
        writeRecord("0.6.3", optionFour);
        rs.close();
    }

    public void writeRecord(String s, int i) {
        // A failed write shows the NOSAVE_MSG message, but saveAll still attempts the remaining
        // records.
        if (!rs.writeRecord(i, s)) {
            showMessage(localize("NOSAVE_MSG"), false, false);
        }
    }

    public void saveForecast(String name, String value) {
        // Each city has its own store named by its key, with the forecast text in record 1.
        rs = new RecordStorage(name);
        if (!rs.writeRecord(optionOne, value)) {
            showMessage(localize("NOSAVE_MSG"), false, false);
        }
        rs.close();
    }

    public String readRecord(String name, int i) {
        String value = null;
        rs = new RecordStorage(name);
        value = rs.readRecord(i);
        rs.close();
        return value;
    }

    public void showError(Throwable t) {
        String msg = "";
        if (t != null) {
            t.printStackTrace();
            // Example: a number parse failure shows "java.lang.NumberFormatException" followed by
            // a space and the exception's message.
            String s_item = t.getClass().getName();
            String detail = t.getMessage();
            if (detail == null) {
                detail = "";
            }
            msg = s_item + " " + detail;
        } else {
            msg = localize("ERROR_HDR");
        }
        showMessage(msg, false, false);
    }

    public synchronized void exitApp() {
        // Form choices are collected before saving, so edits that were never saved with c_save
        // still persist.
        collectOptions();
        saveAll();
        destroyApp(false);
        notifyDestroyed();
    }

    public void openReading() {
        // The forecast canvas is shown only when a forecast is stored; otherwise the options form
        // opens.
        if (!readForecast(options[4]).equals("0")) {
            showTemp.redraw = true;
            display.setCurrent(showTemp);
        } else {
            showOptionsForm();
        }
    }

    public void selectSlot(String name, int idx) {
        // A city sits in at most one slot. Binding a city held by slot 0 to key 3 leaves slot[0]
        // as "0" and slot[2] as the city.
        for (int j = 0; j < slot.length; j++) {
            if (name.equals(slot[j])) {
                slot[j] = "0";
            }
        }
        slot[idx] = name;
        showCityList();
    }

    private Image pickImage(String name) {
        Image out = slot_i[3];
        // Returns slot_i[i] for the first slot holding the name, or slot_i[3] when no slot does.
        for (int i = 0; i < slot.length; i++) {
            out = (name.equals(slot[i])) ? slot_i[i] : slot_i[3];
            if (name.equals(slot[i])) {
                break;
            }
        }
        return out;
    }

    public void selectCity(int k) {
        // k equal to 4 selects the default site; any other k reads slot[k].
        options[4] = (k == 4) ? siteA[0] : slot[k];
        while (opts2.size() > 1) {
            opts2.delete(1);
        }
        populateSavedCities();
        // connect is true only when the newly selected city has a stored forecast.
        showReading(!readForecast(options[4]).equals("0"), null);
    }

    public void showReading(boolean connect, String temp) {
        // Given text takes precedence over the stored forecast. The time-format index and type
        // flag are parsed from options on each call.
        showTemp.setData(temp != null ? temp : readForecast(options[4]),
                connect, Integer.parseInt(options[1]), options[4],
                Integer.parseInt(options[5]));
    }

    public void showReadingScreen() {
        display.setCurrent(showTemp);
    }

    public void showMessage(String s, boolean b, boolean t) {
        msgScreen.setMessage(s, b, t);
        display.setCurrent(msgScreen);
    }

    /**
     * The default site maps to siteA[1]. Other keys map to their stored code, and keys not in
     * cityStore or codes shorter than 2 characters become "unknown".
     */
    private String cityCode(String key) {
        // The default site uses the code from def.ini; other keys use their code in cityStore.
        if (key.equals(siteA[0])) {
            return siteA[1];
        }
        String label = (String) cityStore.get(key);
        if (label == null || label.length() < 2) {
            label = "unknown";
        }
        return label;
    }

    private String readResource(String inputFile, int maxSize) {
        String line = "";
        byte[] buf = new byte[maxSize];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        int read = 0;
        try {
            is = CalraRel.getResourceAsStream(this.getClass(), "/res/" + inputFile, "ClimateControl");
            // One read call fills at most maxSize bytes. Any exception is swallowed and leaves the
            // buffer empty, so an empty string is returned.
            read = is.read(buf);
            if (read > 0) {
                baos.write(buf, 0, read);
            }
            baos.close();
            is.close();
            is = null;
        } catch (Exception e) {
        }
        if (baos.size() == 0) {
            line = "";
        } else {
            // Resource bytes are decoded through the codec, which is why it is created first.
            line = codec.decode(baos.toByteArray());
        }
        buf = null;
        baos = null;
        return line;
    }

    public void createComponents() {
        codec = new Cp1251Codec();
        // The language pack loads first because every command label and form title comes from
        // localize.
        ResourceCache.cache = new Hashtable();
        String bundled = readResource("langpack.ini", 2000);
        ResourceCache.cache = UiHelper.parseKeyValues(bundled);
        // The third argument of each Command is its priority; c_save, c_do and c_sity use 1.
        c_exit = new Command(localize("EXIT_CMD"), Command.EXIT, 6);
        c_save = new Command(localize("SAVE_CMD"), Command.OK, 1);
        c_weather = new Command(localize("CHAN_CMD"), Command.BACK, 4);
        c_do = new Command(localize("DO_CMD"), Command.OK, 1);
        c_opt = new Command(localize("OPT_CMD"), Command.SCREEN, 2);
        c_opts = new Command(localize("OPTS_CMD"), Command.SCREEN, 2);
        c_help = new Command(localize("HELP_CMD"), Command.HELP, 5);
        c_results = new Command(localize("RES_CMD"), Command.HELP, 5);
        c_sity = new Command(localize("SITY_CMD"), Command.SCREEN, 1);
        c_tim = new Command(localize("TIM_CMD"), Command.SCREEN, 2);
        c_del = new Command(localize("DEL_CMD"), Command.OK, 1);
        c_add = new Command(localize("ADD_CMD"), Command.OK, 1);
        c_savesity = new Command(localize("SAVE_CMD"), Command.SCREEN, 1);
        c_back = new Command(localize("BACK_CMD"), Command.BACK, 4);
        c_back2 = new Command(localize("BACK_CMD"), Command.BACK, 4);
        c_weather2 = new Command(localize("CHAN_CMD"), Command.BACK, 4);
        c_key1 = new Command(localize("KEYS_CMD") + " 1", Command.OK, 4);
        c_key2 = new Command(localize("KEYS_CMD") + " 2", Command.OK, 4);
        c_key3 = new Command(localize("KEYS_CMD") + " 3", Command.OK, 4);
        c_reset = new Command(localize("RESET_CMD"), Command.OK, 4);
        clock = new ClockFormatter();
        loader = new LoadingCanvas(this);
        showTemp = new ForecastCanvas(this);
        showTemp.addCommand(c_do);
        showTemp.addCommand(c_tim);
        showTemp.addCommand(c_opts);
        showTemp.addCommand(c_opt);
        showTemp.addCommand(c_help);
        showTemp.addCommand(c_results);
        showTemp.addCommand(c_exit);
        showTemp.setCommandListener(this);
        msgScreen = new AboutCanvas(this);
        msgScreen.addCommand(c_exit);
        // The message screen offers c_weather, so the user can return to the forecast.
        msgScreen.addCommand(c_weather);
        msgScreen.setCommandListener(this);
        optForm = new Form(localize("OPT_CMD"));
        optForm.addCommand(c_save);
        optForm.addCommand(c_do);
        optForm.addCommand(c_opts);
        optForm.addCommand(c_tim);
        optForm.addCommand(c_weather);
        optForm.addCommand(c_help);
        optForm.addCommand(c_results);
        optForm.addCommand(c_exit);
        optForm.setCommandListener(this);
        opForm = new Form(localize("OPTS_CMD"));
        opForm.addCommand(c_save);
        opForm.addCommand(c_sity);
        opForm.addCommand(c_do);
        opForm.addCommand(c_weather);
        opForm.addCommand(c_help);
        opForm.addCommand(c_results);
        opForm.addCommand(c_exit);
        opForm.setCommandListener(this);
        tForm = new Form(localize("TIM_CMD"));
        tForm.addCommand(c_back);
        tForm.setCommandListener(this);
        tForm.setItemStateListener(this);
        sForm = new Form(localize("ENTER_SITY"));
        sForm.addCommand(c_savesity);
        sForm.addCommand(c_weather2);
        sForm.setCommandListener(this);
        // When the version record is missing or differs from "0.6.3", the whole appName store is
        // deleted, so buildUi falls back to defaults. The per-city forecast stores are not deleted
        // here.
        String version = readRecord(appName, optionFour);
        if (version == null || !version.equals("0.6.3")) {
            RecordStorage.deleteStore(appName);
        }
        version = null;
    }

    public void pauseApp() {
        // Clears the current screen while the application is paused.
        display.setCurrent(null);
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void staticSuperCleaningRoutine() {
        // Drops the static arrays, except slot_i, which keeps its reference.
        options = null;
        slot = null;
        siteA = null;
    }

    public static void staticClinitSuperClone() {
        // Repeats the static initializer: it reports the load and creates fresh arrays of sizes 8,
        // 3, 2 and 4.
        CalraRel.classLoaded("ClimateControl");
        options = new String[8];
        slot = new String[3];
        siteA = new String[2];
        slot_i = new Image[4];
    }
}
