/*
 * Unit tests for standalone classes: jobs that run work under a TaskLock, SlotInvoker's error
 * reporting, the SaveData record format, a SHA-1 digest, LineReader, ConnectionSink and Signal.
 * The Controller subclass records each callback as a string in done, so one comparison checks both
 * the work and its order. runHeld holds the lock while a job starts, checks what the job did
 * before taking it, then releases it and proves the job let it go. The emulator is booted once
 * before any test of the class.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

public class LooseClassesTest {

    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    /** Records the work the jobs do for it. */
    static class Controller extends AppController {
        final List<String> done = new ArrayList<>();

        protected void runJob(int jobId) {
            done.add("job " + jobId);
        }

        protected void prepare() {
            done.add("prepare");
        }

        public void loadSlot(Options state, int slot) {
            done.add("load " + slot + (state != null));
        }
    }

    /** Runs job on a thread while the test holds the lock: before is the work done meanwhile. */
    static Controller runHeld(Job job, Controller c, String before) throws Exception {
        // The test takes the lock before the job thread starts, so any work the job does under the
        // lock has to wait.
        TaskLock lock = new TaskLock();
        lock.acquire();
        Thread t = new Thread(() -> job.run(lock));
        t.start();
        // The 200 ms sleep gives the job time to do whatever comes before the lock; done must then
        // hold exactly before, joined by commas.
        Thread.sleep(200);
        assertEquals(before, String.join(",", c.done));
        lock.release();
        // Once the lock is released, the job must finish within 5 s.
        t.join(5000);
        assertFalse(t.isAlive());
        // The job let go of the lock.
        Thread again = new Thread(() -> {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
            }
        });
        // A second thread can acquire only if the job released the lock; if it is still alive
        // after 5 s, the lock was still held.
        again.start();
        again.join(5000);
        assertFalse(again.isAlive());
        return c;
    }

    @Test
    public void jobsRunTheirOwnersWorkUnderTheLock() throws Exception {
        Controller c = new Controller();
        // LockedTask does nothing before the lock, so done stays empty while the test holds it and
        // then holds job 7.
        Job locked = new LockedTask(c, 7);
        assertEquals("[job 7]", runHeld(locked, c, "").done.toString());
        Controller s = new Controller();
        // StepTask calls prepare before it takes the lock, and calls loadSlot with its state and
        // slot under it.
        assertEquals("[prepare, load 3true]", runHeld(new StepTask(s, new Options(), 3), s, "prepare").done.toString());
    }

    @Test
    public void jobsLetGoOfTheLockWhenTheirWorkFails() throws Exception {
        // Both callbacks throw, so each job's run must pass the exception on and still release the
        // lock.
        Controller c = new Controller() {
            protected void runJob(int jobId) {
                throw new IllegalStateException("job");
            }

            public void loadSlot(Options state, int slot) {
                throw new IllegalStateException("load");
            }
        };
        TaskLock lock = new TaskLock();
        for (Job job : new Job[] {new LockedTask(c, 1), new StepTask(c, new Options(), 2)}) {
            assertThrows(IllegalStateException.class, () -> job.run(lock));
            // Acquires and releases in another thread. If the failing job had kept the lock, this
            // thread would block and still be alive after 5 s.
            Thread next = new Thread(() -> {
                try {
                    lock.acquire();
                    lock.release();
                } catch (InterruptedException e) {
                }
            });
            next.start();
            next.join(5000);
            assertFalse(next.isAlive());
        }
    }

    @Test
    public void slotInvokerShowsHandlerFailureOnScreen() {
        Controller c = new Controller();
        final List<String> shown = new ArrayList<>();
        final List<Request> handled = new ArrayList<>();
        // screen collects each message the invoker shows.
        c.screen = shown::add;
        // The invoker for slot i calls handlers[i]: one records the request, two throw, and the
        // last slot is null.
        c.handlers = new RequestHandler[] {
            handled::add,
            r -> { throw new ReadFailure("unreadable"); },
            r -> { throw new TransferException("lost"); },
            null };
        Request r = new Request();
        for (int i = 0; i < 4; i++) {
            new SlotInvoker(c, i, r).run(new TaskLock());
        }
        // The one recording handler got the same request object. Both a ReadFailure and a
        // TransferException end up as their message on screen, while the null slot shows nothing
        // and throws nothing.
        assertEquals(1, handled.size());
        assertSame(r, handled.get(0));
        assertEquals("[unreadable, lost]", shown.toString());
    }

    /** The bytes of one option, as Options.writeTo writes them. */
    static byte[] option(int key, long value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(key);
        out.writeLong(value);
        return bytes.toByteArray();
    }

    static byte[] written(Options o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        o.writeTo(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static byte[] record(SaveData s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        s.writeTo(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** A new SaveData that read the whole record. */
    static SaveData read(byte[] record) throws IOException {
        SaveData s = new SaveData();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        s.readFrom(in);
        // -1 here means readFrom consumed the record to its last byte and no further.
        assertEquals(-1, in.read());
        return s;
    }

    @Test
    public void saveDataReadsBackWhatItWroteAndOnlyTheSlotOnAnotherVersion() throws Exception {
        SaveData a = new SaveData();
        a.saveSlot = 2;
        a.timestamp = 1234L;
        a.locked = true;
        a.playerName = "Ann";
        a.mode = 5;
        a.soundEnabled = false;
        a.score = 99;
        a.level = 4;
        a.lives = 6;
        a.coins = 7;
        a.backgroundColor = 8;
        a.difficulty = 3;
        a.themeName = "Dark";
        a.maxSize = 9;
        a.tutorialDone = true;
        a.profile.name = "ann@x";
        // Fills a's options by reading one serialized option, key 138 with value 1.
        a.options.readFrom(new DataInputStream(new ByteArrayInputStream(option(138, 1))));
        // another SaveData with options of its own, made before the first is written
        SaveData other = new SaveData();
        other.options.readFrom(new DataInputStream(new ByteArrayInputStream(option(192, 32))));
        // After other's options are read, the static lookup of 138 gives 0, yet a's options still
        // write key 138 below, so each SaveData's options keep their own entries.
        assertEquals(0, Options.getLong(138));
        byte[] record = record(a);
        SaveData b = read(record);
        assertEquals(2, b.saveSlot);
        assertEquals(1234L, b.timestamp);
        assertEquals("Ann", b.playerName);
        // musicEnabled was never set on a, so the true here is its default carried through the
        // record.
        assertEquals("true 5 false true 99 4 6 7 8 9 3", b.locked + " " + b.mode + " " + b.soundEnabled + " " + b.musicEnabled + " "
                + b.score + " " + b.level + " " + b.lives + " " + b.coins + " " + b.backgroundColor + " " + b.maxSize + " " + b.difficulty);
        assertEquals("Dark", b.themeName);
        assertTrue(b.tutorialDone);
        assertEquals("ann@x", b.profile.name);
        // Options round-trip byte for byte, and other's record keeps its own option 192 rather
        // than a's.
        assertArrayEquals(option(138, 1), written(b.options));
        assertArrayEquals(option(192, 32), written(read(record(other)).options));
        // With a record of another version, readFrom still takes the slot but leaves the name and
        // score at their defaults.
        record[3] = 6; // version 6
        SaveData c = new SaveData();
        c.readFrom(new DataInputStream(new ByteArrayInputStream(record)));
        assertEquals(2, c.saveSlot);
        assertEquals("anonymous", c.playerName);
        assertEquals(0, c.score);
    }

    static String sha1(byte[] data) {
        Sha1Digest d = new Sha1Digest();
        // Feeds the digest one byte at a time, then has it write getDigestLength bytes into out.
        for (byte b : data) {
            d.update(b);
        }
        byte[] out = new byte[d.getDigestLength()];
        d.digestInto(out, 0);
        StringBuilder sb = new StringBuilder();
        for (byte b : out) {
            // b & 0xff turns each byte into 0 to 255, so each one prints as exactly two hex
            // digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void sha1GivesTheStandardDigests() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc".getBytes()));
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
                sha1("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes()));
    }

    @Test
    public void lineReaderSplitsCrLfAndCrLfLines() throws IOException {
        // The lines end with CR, LF, CRLF, and CRLF followed by a lone LF, and the last line has
        // no break.
        byte[] text = "one\rtwo\nthree\r\nfour\r\n\nlast".getBytes();
        // At 100, one read gets every byte. At 1, each byte comes alone, so the CR of three's CRLF
        // is read before its LF and must not yield an extra empty line.
        for (int chunk : new int[] {100, 1}) {
            // The stream hands out at most chunk bytes a read, so CR and LF may arrive apart.
            InputStream in = new ByteArrayInputStream(text) {
                public synchronized int read(byte[] b, int off, int len) {
                    return super.read(b, off, Math.min(len, chunk));
                }
            };
            LineReader r = new LineReader(in);
            List<String> lines = new ArrayList<>();
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                lines.add(line);
            }
            // Six lines: the lone LF after four gives the one empty line, and last is returned
            // without a terminator.
            assertEquals("chunk " + chunk, "[one, two, three, four, , last]", lines.toString());
        }
    }

    /** Records the calls; throws what it is told to. */
    static class Factory implements ConnectionFactory {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Exception fail;
        boolean flag;
        boolean closed;

        /**
         * Only an IOException or a StreamException is thrown; any other value of fail, null
         * included, does nothing.
         */
        void maybeFail() throws IOException, StreamException {
            if (fail instanceof IOException) {
                throw (IOException) fail;
            }
            if (fail instanceof StreamException) {
                throw (StreamException) fail;
            }
        }

        public OutputStream openStream(String url, boolean flag) throws IOException, StreamException {
            maybeFail();
            // flag is recorded only when opening succeeds.
            this.flag = flag;
            return out;
        }

        public void closeStream(OutputStream o) throws IOException, StreamException {
            maybeFail();
            // closed is true only when the sink closes the very stream that openStream handed it.
            closed = o == out;
        }

        /**
         * Fails only with an IOException, since its signature allows nothing else.
         */
        public void writeTo(byte[] data, int offset, int len, OutputStream o) throws IOException {
            if (fail instanceof IOException) {
                throw (IOException) fail;
            }
            o.write(data, offset, len);
        }
    }

    @Test
    public void connectionSinkWritesThroughItsFactoryAndMapsFailures() throws Exception {
        Factory f = new Factory();
        ByteSink sink = new ConnectionSink(f, "socket://h:1", true);
        // Although the sink was built with true, openStream was called with false.
        assertFalse(f.flag);
        // Offset 1 and length 3 of hello reach the factory's stream as ell.
        sink.write("hello".getBytes(), 1, 3);
        sink.close();
        assertEquals("ell", f.out.toString());
        assertTrue(f.closed);

        // An IOException becomes a TransferException. On construction its message gets the Ответ
        // сервера: prefix; on write and close it is the bare message.
        f.fail = new IOException("down");
        assertEquals("Ответ сервера: down",
                assertThrows(TransferException.class, () -> new ConnectionSink(f, "u", false)).getMessage());
        assertEquals("down", assertThrows(TransferException.class, () -> sink.write(new byte[1], 0, 1)).getMessage());
        assertEquals("down", assertThrows(TransferException.class, sink::close).getMessage());
        // A StreamException becomes a ServerException under the same prefix rule. write is not
        // tried, since the factory's writeTo never throws it.
        f.fail = new StreamException("busy");
        assertEquals("Ответ сервера: busy",
                assertThrows(ServerException.class, () -> new ConnectionSink(f, "u", false)).getMessage());
        assertEquals("busy", assertThrows(ServerException.class, sink::close).getMessage());
    }

    @Test
    public void signalWakesAWaiterAndIsSeenOnce() throws Exception {
        Signal s = new Signal();
        long start = System.currentTimeMillis();
        // The waiter would sleep up to 10 s, so the signal sent after 100 ms must release it well
        // before 5 s.
        Thread waiter = new Thread(() -> s.waitFor(10000));
        waiter.start();
        Thread.sleep(100);
        s.signal();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertTrue(System.currentTimeMillis() - start < 5000);
        // A signal sent before the wait ends the next wait at once, and only that one.
        s.signal();
        start = System.currentTimeMillis();
        s.waitFor(10000);
        assertTrue(System.currentTimeMillis() - start < 1000);
        start = System.currentTimeMillis();
        // The earlier signal is used up, so nothing ends this wait early and it runs close to its
        // full 300 ms; the 250 ms bound leaves room for timer granularity.
        s.waitFor(300);
        assertTrue(System.currentTimeMillis() - start >= 250);
    }
}
