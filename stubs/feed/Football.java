/*
 * STAND-IN for the football results feed (host football-feed.example), part of the feed server.
 * From a small data file per league (stubs/feed/data/football/<league>.txt: one match a line,
 * "round|home|away|home goals|away goals|scorers" with scorers "Name (Team)" comma-separated) it
 * computes what the service answers:
 *   futbol3.php  the league table (played, won, drawn, lost, goals, points; sorted),
 *   futbol32.php the results by round, a '#' ending each round,
 *   futbol33.php the scorers counted from the matches.
 * Each line ends with '/', and Cyrillic is written in the Latin letters and symbols the MIDlet maps
 * back. An unknown league or page gives 404.
 */
package feed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class Football implements FeedServer.Service {
    // Cyrillic letters and the Latin letters or symbols that stand for them
    private static final String CYRIL = "бвгдзийклнмпрстуфхъыБВГДЗИЙЛНПРСУФХЖЦЧШЩЫЭЮЯжцчшщьЬюяаеоАЕКМОТёЁ";
    private static final String LATIN = "bvgdzijklnmprstufh\"yBVGDZIJLNPRSUFH@$%^&Y*~=\\!?<>{}[]aeoAEKMOTeE";

    static String latin(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            int i = CYRIL.indexOf(c);
            b.append(i >= 0 ? LATIN.charAt(i) : c);
        }
        return b.toString();
    }

    public void serve(HttpExchange ex, File data) throws IOException {
        String path = ex.getRequestURI().getPath();
        String league = FeedServer.param(ex, "param1");
        File f = new File(data, "football/" + league + ".txt");
        if (league == null || !league.matches("[a-z_]+") || !f.isFile()) {
            FeedServer.reply(ex, 404, new byte[0]);
            return;
        }
        List<String[]> matches = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                matches.add((line + "| ").split("\\|"));
            }
        }
        String body;
        if (path.endsWith("/futbol3.php")) {
            body = table(matches);
        } else if (path.endsWith("/futbol32.php")) {
            body = results(matches);
        } else if (path.endsWith("/futbol33.php")) {
            body = scorers(matches);
        } else {
            FeedServer.reply(ex, 404, new byte[0]);
            return;
        }
        FeedServer.reply(ex, 200, latin(body).getBytes(StandardCharsets.ISO_8859_1));
    }

    static String table(List<String[]> matches) {
        // team -> played, won, drawn, lost, scored, conceded
        Map<String, int[]> rows = new LinkedHashMap<>();
        for (String[] m : matches) {
            int hg = Integer.parseInt(m[3].trim()), ag = Integer.parseInt(m[4].trim());
            add(rows, m[1], hg, ag);
            add(rows, m[2], ag, hg);
        }
        List<Map.Entry<String, int[]>> sorted = new ArrayList<>(rows.entrySet());
        sorted.sort((a, b) -> {
            int[] x = a.getValue(), y = b.getValue();
            int c = Integer.compare(points(y), points(x));
            if (c == 0) c = Integer.compare(y[4] - y[5], x[4] - x[5]);
            if (c == 0) c = Integer.compare(y[4], x[4]);
            return c;
        });
        StringBuilder b = new StringBuilder("Команда И В-Н-П М О#/");
        int place = 1;
        for (Map.Entry<String, int[]> e : sorted) {
            int[] r = e.getValue();
            b.append(place++).append('.').append(e.getKey()).append(' ').append(r[0]).append(' ')
                    .append(r[1]).append('-').append(r[2]).append('-').append(r[3]).append(' ')
                    .append(r[4]).append(':').append(r[5]).append(' ').append(points(r)).append('/');
        }
        return b.toString();
    }

    private static void add(Map<String, int[]> rows, String team, int scored, int conceded) {
        int[] r = rows.computeIfAbsent(team, k -> new int[6]);
        r[0]++;
        r[scored > conceded ? 1 : scored == conceded ? 2 : 3]++;
        r[4] += scored;
        r[5] += conceded;
    }

    private static int points(int[] r) {
        return 3 * r[1] + r[2];
    }

    static String results(List<String[]> matches) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < matches.size(); i++) {
            String[] m = matches.get(i);
            if (i == 0 || !matches.get(i - 1)[0].equals(m[0])) {
                b.append(m[0]).append(" тур/");
            }
            b.append(m[1]).append(" - ").append(m[2]).append(' ').append(m[3]).append(':').append(m[4]);
            boolean last = i == matches.size() - 1 || !matches.get(i + 1)[0].equals(m[0]);
            b.append(last ? "#/" : "/");
        }
        return b.toString();
    }

    static String scorers(List<String[]> matches) {
        Map<String, Integer> goals = new LinkedHashMap<>();
        for (String[] m : matches) {
            for (String s : m[5].split(",")) {
                if (!s.isBlank()) {
                    goals.merge(s.trim(), 1, Integer::sum);
                }
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(goals.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder b = new StringBuilder("Игрок Голы#/");
        for (Map.Entry<String, Integer> e : sorted) {
            b.append(e.getKey()).append(' ').append(e.getValue()).append('/');
        }
        return b.toString();
    }
}
