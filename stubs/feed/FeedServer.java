/*
 * STAND-IN, not the real services. One small HTTP server for the web services the MIDlets call
 * (every address in their code names a *.example host). The emulator reaches it through the JVM's
 * proxy setting -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, and it tells the services apart
 * by the host of each request. Each service does its work from small data files in stubs/feed/data.
 *
 * Start: java -cp target/classes feed.FeedServer [port] [data folder]   (defaults 8089, stubs/feed/data)
 */
package feed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FeedServer {

    /** One service behind one host. */
    public interface Service {
        void serve(HttpExchange ex, File data) throws IOException;
    }

    static final Map<String, Service> SERVICES = new HashMap<>();

    static {
        SERVICES.put("football-feed.example", new Football());
        SERVICES.put("weather.example", new Weather());
        SERVICES.put("tv.guide.example", new TvGuide());
        SERVICES.put("www.search.example", new SearchService());
        SERVICES.put("files.example", new FilesService());
    }

    public static HttpServer start(int port, final File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                String host = ex.getRequestURI().getHost();
                if (host == null) {
                    host = ex.getRequestHeaders().getFirst("Host");
                }
                if (host != null && host.indexOf(':') >= 0) {
                    host = host.substring(0, host.indexOf(':'));
                }
                Service s = host == null ? null : SERVICES.get(host);
                System.out.println("feed: " + ex.getRequestMethod() + " " + ex.getRequestURI());
                if (s == null) {
                    reply(ex, 404, "no such host".getBytes());
                } else {
                    s.serve(ex, data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, String.valueOf(e).getBytes());
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** The query parameter name of the request, still URL-encoded; null when absent. */
    public static String param(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) {
            return null;
        }
        for (String p : q.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).equals(name)) {
                return p.substring(eq + 1);
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/feed/data");
        start(port, data);
        System.out.println("feed server on 127.0.0.1:" + port + ", data " + data);
    }
}
