/*
 * STAND-IN, not the real messaging server: a plain TCP listener for the Messenger MIDlet
 * (jimm.Jimm). It accepts each connection and holds it until the client closes it, logging both;
 * it speaks no protocol. The MIDlet finds it through -Djimm.server=socket://127.0.0.1:<port>.
 *
 * Start: java -cp target/classes messenger.MessengerServer [port]   (default 5190)
 */
package messenger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessengerServer {
    private final ServerSocket server;
    /** The log lines, also printed. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    public MessengerServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log("listening on 127.0.0.1:" + server.getLocalPort());
        Thread t = new Thread(this::accept, "messenger-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void log(String line) {
        System.out.println("messenger: " + line);
        log.add(line);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> hold(s), "messenger-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void hold(Socket s) {
        String who = s.getRemoteSocketAddress().toString();
        log("connected " + who);
        try (Socket c = s; InputStream in = c.getInputStream()) {
            byte[] buf = new byte[512];
            while (in.read(buf) >= 0) {
                // nothing to answer
            }
        } catch (IOException e) {
            log("error " + who + ": " + e.getMessage());
        }
        log("closed " + who);
    }

    public static void main(String[] args) throws Exception {
        new MessengerServer(args.length > 0 ? Integer.parseInt(args[0]) : 5190);
        Thread.currentThread().join();
    }
}
