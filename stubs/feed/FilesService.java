/*
 * STAND-IN for a web site with files to download (host files.example). It serves the files of
 * data/files: /<name> answers the whole file, or with "Range: bytes=N-" its rest (206 and
 * Content-Range); /slow/<name> the same in small pieces with pauses, so that a download can be
 * stopped part way; /moved/<rest> redirects (302) to /<rest>; /loop/<n> redirects to /loop/<n+1>
 * without end.
 */
package feed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;

public class FilesService implements FeedServer.Service {
    public void serve(HttpExchange ex, File data) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/moved/")) {
            redirect(ex, "http://files.example/" + path.substring(7));
            return;
        }
        if (path.startsWith("/loop/")) {
            redirect(ex, "http://files.example/loop/" + (Integer.parseInt(path.substring(6)) + 1));
            return;
        }
        boolean slow = path.startsWith("/slow/");
        File f = new File(new File(data, "files"), path.substring(slow ? 6 : 1));
        if (!f.isFile() || path.contains("..")) {
            FeedServer.reply(ex, 404, ("no file " + path).getBytes());
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
            from = Math.min(all.length, Integer.parseInt(range.substring(6, range.length() - 1)));
        byte[] body = Arrays.copyOfRange(all, from, all.length);
        ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".html") ? "text/html" : "application/octet-stream");
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            for (int i = 0; i < body.length; i += slow ? 256 : body.length) {
                os.write(body, i, Math.min(slow ? 256 : body.length, body.length - i));
                os.flush();
                if (slow)
                    sleep();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    private static void redirect(HttpExchange ex, String to) throws IOException {
        ex.getResponseHeaders().set("Location", to);
        FeedServer.reply(ex, 302, ("moved to " + to).getBytes());
    }
}
