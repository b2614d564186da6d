/*
 * Manages the stub server process and the polling wait the tests use. ensureRunning() is
 * synchronized and does nothing after the first success. It takes anything already listening on
 * local port 443 as the server. Otherwise it launches the single-file Java program with this JVM's
 * java binary, sends the program's output to a file, and polls the port for up to 30 s. await()
 * alternates condition checks with idling the main looper, and the stats helpers read the server's
 * log from a byte offset.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server of stubs/server in its own process, once per test JVM, and waits
 * for the main looper of a Robolectric test.
 */
public final class StubServerProcess {
    /**
     * Set only once the port has answered, so a failed start is tried again on the next call.
     */
    private static boolean started;
    private static Process process;
    private static final File STATS = new File("target/stub-stats.log");

    private StubServerProcess() {
    }

    public static synchronized void ensureRunning() throws Exception {
        // A server left running from elsewhere is reused, and process stays unset in that case.
        if (started || listening()) {
            started = true;
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs a single source file directly; its stdout and stderr go together
        // into target/stub-server.out.
        process = new ProcessBuilder(java, "stubs/server/StubServer.java", "target/stub.p12")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.out")).start();
        final Process server = process;
        // The hook destroys the child process when this JVM exits, so it does not outlive the test
        // run.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 30000;
        while (!listening()) {
            // Gives up early if the process has exited, instead of waiting the full 30 s.
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stub server did not start, see target/stub-server.out");
            }
            Thread.sleep(100);
        }
        started = true;
    }

    /** Stops the server this JVM started, so that requests meet a network error. */
    public static synchronized void stop() throws Exception {
        process.destroy();
        process.waitFor();
        started = false;
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // A 200 ms connect timeout keeps each probe short, and any failure counts as not
            // listening.
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The length of the server's stats log (target/stub-stats.log) now: a mark for statsSince. */
    public static long statsMark() {
        // File length in bytes, which is 0 when the log does not exist yet.
        return STATS.length();
    }

    /** The stats log's lines written after the mark, so that lines of earlier tests don't count. */
    public static List<String> statsSince(long mark) throws Exception {
        if (STATS.length() <= mark) {
            return Collections.emptyList();
        }
        byte[] log = Files.readAllBytes(STATS.toPath());
        // Decodes only the bytes after the mark; e.g. a mark of 120 on a 200-byte log gives the
        // lines in the last 80 bytes.
        return Arrays.asList(new String(log, (int) mark, log.length - (int) mark, StandardCharsets.UTF_8).split("\n"));
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition runs on this thread between idles, so it may read main-thread state, and
        // the 10 ms sleep gives other threads real time to deliver.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
