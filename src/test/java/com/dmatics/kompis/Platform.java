/*
 * Runs one shared platform server for the whole test JVM and gives tests their ways to act on it.
 * start copies the example data and launches the server process, and putDocument changes its data
 * while it runs. log and count read its request log, and await pumps the Android main looper while
 * background threads finish. start must be called first; a system property marks the server as
 * running, so later calls only redo the cheap device settings.
 */
package com.dmatics.kompis;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Starts the stand-in platform server (stubs/server) once per test JVM, in its own JVM, on a fresh
 * copy of the example data folder, and helps tests wait for the app's background work.
 */
public final class Platform {

    /** The running server's data folder: tests may add or change documents in it. */
    public static final Path DATA = Paths.get("target/platform-data").toAbsolutePath();
    public static final String ORG = "tkab";

    private Platform() {
    }

    public static synchronized void start() throws Exception {
        // The device has mounted storage, as the sync needs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A lookup in the hosts file that a cancelled login interrupts must not be remembered.
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
        // A system property is visible to every test class in the JVM, and synchronized keeps two
        // callers from launching the server at once.
        if (System.getProperty("kompis.platform") != null) {
            return;
        }
        // The server listens where the hosts file the tests run with puts platform.example.
        String address = "127.0.0.1";
        // Reads the hosts file the JVM runs with; the last line naming the platform host decides
        // the address, and the loopback default stays if no line does.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file")))) {
            if (line.trim().endsWith(" platform.example")) {
                address = line.trim().split("\\s+")[0];
            }
        }
        // Every run starts from fresh data: copy first deletes the previous folder, so documents
        // added by an earlier run do not carry over.
        copy(Paths.get("stubs/server/data"), DATA);
        File log = new File("target/platform-server.log");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the server's single source file with the same Java installation, passing the data
        // folder, a TLS folder and the bind address. Its output goes to the log file that log()
        // and count() read.
        final Process server = new ProcessBuilder(java, "stubs/server/PlatformServer.java", DATA.toString(), "target/platform-tls", address)
                .redirectErrorStream(true).redirectOutput(log).start();
        // The server lives as long as the JVM and is destroyed by this hook at exit.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 120_000;
        // Polls every 200 ms for the ready line, and fails if the process dies or 120 seconds
        // pass.
        while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("platform server ready")) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("The platform server did not start: see " + log);
            }
            Thread.sleep(200);
        }
        // One connection to the HTTPS port confirms that the server accepts connections before any
        // test goes on.
        new Socket(address, 443).close();
        System.setProperty("kompis.platform", "started");
    }

    /** What the server has logged so far: one line per request. */
    public static String log() throws IOException {
        return new String(Files.readAllBytes(Paths.get("target/platform-server.log")), StandardCharsets.UTF_8);
    }

    /** How often the server has logged this text so far: a test waits for one more than before its step. */
    public static int count(String text) throws IOException {
        // With limit -1, split keeps trailing empty parts, so n occurrences always give n + 1
        // pieces. For example, a log ending in one of two matching lines gives 3 pieces, and 3 - 1
        // = 2.
        return log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** Writes a server document (docs/SOLUTION/TYPE/ID.json) the way a running server expects. */
    public static void putDocument(String solution, String type, String id, String json) throws IOException {
        Path dir = DATA.resolve(ORG).resolve("docs").resolve(solution).resolve(type);
        Files.createDirectories(dir);
        // The document is written to a temporary file and then moved atomically, so the running
        // server never reads a half-written document.
        Path tmp = dir.resolve(id + ".json.tmp");
        Files.write(tmp, json.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, dir.resolve(id + ".json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // The main looper is idled before each check, so callbacks posted by background
            // threads run. The condition is checked every 20 ms, and the wait fails after 30
            // seconds.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                // Reverse order puts each child before its parent, so every directory is already
                // empty when its turn to be deleted comes.
                old.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Files.walk visits a directory before its contents, so each target directory
                // exists before its files are copied. Symbolic links are recreated rather than
                // followed.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isSymbolicLink(p)) {
                    Files.createSymbolicLink(target, Files.readSymbolicLink(p));
                } else if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }
}
