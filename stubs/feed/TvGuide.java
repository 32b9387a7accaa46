/*
 * STAND-IN for the TV guide service (host tv.guide.example) the TV programme guide (com.melterix)
 * downloads from. GET /mob2/<version>/<last date>/<channel id>.htm answers from the weekly schedule
 * in data/tv/<channel id>.txt (first line the channel's name, then "[N]" opening weekday N, 1 for
 * Monday, and its "HH:MM title" rows, running past midnight into the next morning).
 * The answer holds the days from yesterday to six days ahead, one block per day:
 * "^\n" YYYY-MM-DD "|" channel id "|" day heading "|" channel name "|" then each row and "|",
 * in Windows-1251, gzip-compressed. When the last date already reaches the last of these days,
 * nothing is newer and the answer is an empty gzip stream (20 bytes).
 */
package feed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;

public class TvGuide implements FeedServer.Service {
    private static final Pattern PATH = Pattern.compile("/mob2/[^/]+/([0-9-]{10})/([a-z0-9_]+)\\.htm");
    private static final String[] MONTHS = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля",
            "августа", "сентября", "октября", "ноября", "декабря"};

    public void serve(HttpExchange ex, File data) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        File file = m.matches() ? new File(data, "tv/" + m.group(2) + ".txt") : null;
        if (file == null || !file.isFile()) {
            FeedServer.reply(ex, 404, "no such channel".getBytes());
            return;
        }
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Map<Integer, List<String>> week = new HashMap<>();
        List<String> day = null;
        for (String line : lines.subList(1, lines.size())) {
            if (line.startsWith("[")) {
                day = new ArrayList<>();
                week.put(Integer.parseInt(line.substring(1, line.indexOf(']'))), day);
            } else if (day != null && !line.isBlank()) {
                day.add(line.trim());
            }
        }
        LocalDate today = LocalDate.now();
        StringBuilder sb = new StringBuilder();
        if (m.group(1).compareTo(today.plusDays(6).toString()) < 0) {
            for (LocalDate d = today.minusDays(1); !d.isAfter(today.plusDays(6)); d = d.plusDays(1)) {
                String weekday = d.getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("ru"));
                String heading = weekday.substring(0, 1).toUpperCase() + weekday.substring(1) + ", "
                        + d.getDayOfMonth() + " " + MONTHS[d.getMonthValue() - 1];
                sb.append("^\n").append(d).append('|').append(m.group(2)).append('|')
                        .append(heading).append('|').append(lines.get(0).trim()).append('|');
                for (String row : week.getOrDefault(d.getDayOfWeek().getValue(), List.of())) {
                    sb.append(row).append('|');
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(sb.toString().getBytes(Charset.forName("windows-1251")));
        }
        FeedServer.reply(ex, 200, out.toByteArray());
    }
}
