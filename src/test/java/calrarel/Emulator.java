package calrarel;

import javax.microedition.lcdui.Displayable;

/**
 * Boots MicroEmulator once in the test JVM with the launcher, and starts hosted MIDlets as the
 * launcher list does.
 */
public class Emulator {
    public static synchronized CalraRel boot() {
        if (CalraRel.calraRel == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "calrarel.CalraRel"});
        }
        return CalraRel.calraRel;
    }

    /** Chooses the entry of the launcher list, waits for its start, returns the MIDlet. */
    public static FakeMIDlet choose(String label) throws Exception {
        CalraRel launcher = boot();
        shown(); // an ended MIDlet is cleaned up on the event queue
        for (int i = 0; i < CalraRel.labels.length; i++) {
            if (CalraRel.labels[i].equals(label)) {
                launcher.list.setSelectedIndex(i, true);
                Thread t = launcher.launch(i);
                if (t != null) {
                    t.join(30000);
                }
                return launcher.running[i];
            }
        }
        throw new IllegalArgumentException(label);
    }

    /** The screen the phone shows now. */
    public static Displayable shown() throws InterruptedException {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(boot());
        // Screen changes are events: one served after them shows they are done. A MIDlet's end is
        // an event too, which queues the list and its clean-up: two rounds.
        for (int i = 0; i < 2; i++) {
            final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            display.callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            done.await(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        return display.getCurrent();
    }

    private static com.sun.net.httpserver.HttpServer feedServer;

    /**
     * Starts the feed stand-in (stubs/feed) on a free port once and points the JVM's HTTP proxy
     * setting at it, as the README's start command does for the emulator.
     */
    public static synchronized com.sun.net.httpserver.HttpServer startFeed() throws java.io.IOException {
        if (feedServer == null) {
            feedServer = feed.FeedServer.start(0, new java.io.File("stubs/feed/data"));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(feedServer.getAddress().getPort()));
        }
        return feedServer;
    }

    /** The labels of the commands on screen d, in the order they were added. */
    public static java.util.List commands(Displayable d) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        java.util.List labels = new java.util.ArrayList();
        for (Object c : (java.util.Vector) m.invoke(d)) {
            labels.add(((javax.microedition.lcdui.Command) c).getLabel());
        }
        return labels;
    }

    /** Waits until cond holds, up to ms milliseconds. */
    public static boolean waitFor(java.util.concurrent.Callable cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(cond.call())) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
