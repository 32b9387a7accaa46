/*
 * STAND-IN for the web search the reader asks (host www.search.example): /.../rawsearch?charset=
 * <charset>&string=<url-encoded in that charset>. It looks for the string, ignoring case, in the
 * text documents of data/search and answers in the same charset with each matching line and the
 * document it comes from.
 */
package feed;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;

public class SearchService implements FeedServer.Service {
    public void serve(HttpExchange ex, File data) throws IOException {
        String charset = FeedServer.param(ex, "charset");
        String raw = FeedServer.param(ex, "string");
        if (charset == null || raw == null) {
            FeedServer.reply(ex, 400, "charset and string wanted".getBytes());
            return;
        }
        String wanted;
        try {
            wanted = URLDecoder.decode(raw, charset);
        } catch (IllegalArgumentException e) {
            FeedServer.reply(ex, 400, ("bad string: " + raw).getBytes());
            return;
        }
        StringBuilder out = new StringBuilder("Search: " + wanted + "\r\n\r\n");
        int n = 0;
        File[] docs = new File(data, "search").listFiles();
        Arrays.sort(docs);
        for (File doc : docs) {
            for (String line : Files.readAllLines(doc.toPath(), StandardCharsets.UTF_8)) {
                if (line.toLowerCase().contains(wanted.toLowerCase())) {
                    out.append(doc.getName()).append(": ").append(line).append("\r\n");
                    n++;
                }
            }
        }
        out.append("\r\n").append(n).append(" matches\r\n");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset);
        FeedServer.reply(ex, 200, out.toString().getBytes(charset));
    }
}
