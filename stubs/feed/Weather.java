/*
 * STAND-IN, not the real weather service (host weather.example), served by FeedServer.
 *   GET /mob<version>/<code>/<days>.txt  the forecast of a city code from today on, for 1-3 days,
 *       in the phone's format: "dd.mm.yyyy", the period digit of the first entry, 26-character
 *       entries (icon key, temperature, pressure, wind direction digit, wind speed, humidity),
 *       then a flag character ("X" when the phone's version is older than the current one).
 *   GET /town.php?t=<Windows-1251 URL-encoded name>&m=<platform>  the 5-character code of a
 *       known town, "00000" for an unknown one.
 * Data: data/weather/towns.txt ("name|code" lines) and data/weather/forecast.txt (one line per
 * city code, weekday 1-7 from Monday, and period 0-3 of the day: night, morning, day, evening).
 */
package feed;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;

public class Weather implements FeedServer.Service {
    static final String CURRENT_VERSION = "0.6.3";
    // The phone reads replies shorter than 275 characters: 11 + 10 * 26 + 1 fit.
    static final int MAX_ENTRIES = 10;

    public void serve(HttpExchange ex, File data) throws IOException {
        File dir = new File(data, "weather");
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");
        if (path.equals("/town.php")) {
            String t = FeedServer.param(ex, "t");
            String name = t == null ? "" : URLDecoder.decode(t, "windows-1251").trim();
            String code = "00000";
            for (String line : Files.readAllLines(new File(dir, "towns.txt").toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|");
                if (f.length == 2 && f[0].equalsIgnoreCase(name)) {
                    code = f[1];
                }
            }
            FeedServer.reply(ex, 200, code.getBytes(StandardCharsets.US_ASCII));
        } else if (parts.length == 4 && parts[1].startsWith("mob") && parts[3].matches("[123]\\.txt")) {
            String body = forecast(dir, parts[2], parts[3].charAt(0) - '0', parts[1].substring(3));
            if (body == null) {
                FeedServer.reply(ex, 404, "no such city".getBytes());
            } else {
                FeedServer.reply(ex, 200, body.getBytes("windows-1251"));
            }
        } else {
            FeedServer.reply(ex, 404, "not found".getBytes());
        }
    }

    /** The entries of code from today's first period on for the given days; null for an unknown code. */
    static String forecast(File dir, String code, int days, String version) throws IOException {
        List<String> lines = Files.readAllLines(new File(dir, "forecast.txt").toPath(), StandardCharsets.UTF_8);
        LocalDate today = LocalDate.now();
        StringBuilder sb = new StringBuilder(today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).append('0');
        int n = 0;
        for (int d = 0; d < days; d++) {
            int weekday = today.plusDays(d).getDayOfWeek().getValue();
            for (int period = 0; period < 4 && n < MAX_ENTRIES; period++) {
                String[] f = find(lines, code, weekday, period);
                if (f == null) {
                    return null;
                }
                // icon, temperature, pressure, wind direction, wind speed, humidity
                sb.append(String.format("%1s%8s%8s%1s%2s%6s", f[3], f[4], f[5], f[6], f[7], f[8]));
                n++;
            }
        }
        return sb.append(version.compareTo(CURRENT_VERSION) < 0 ? 'X' : '0').toString();
    }

    static String[] find(List<String> lines, String code, int weekday, int period) {
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 9 && f[0].equals(code) && f[1].equals(String.valueOf(weekday)) && f[2].equals(String.valueOf(period))) {
                return f;
            }
        }
        return null;
    }
}
