package onez;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import onez.common.Onez;
import stubs.StubServer;

/** The tests' backend: stubs/server on a free port with the test's own data; Onez.homepage points at it. */
public class Backend {
    public final File dir;
    private final HttpServer server;

    public Backend() throws IOException {
        dir = Files.createTempDirectory("onez-backend").toFile();
        server = StubServer.start(dir, 0);
        StubServer.requests.clear();
        Onez.homepage = url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Writes a file of the data folder (A.json answers onez.php?action=A). */
    public Backend put(String name, String content) throws IOException {
        Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** The lines that submit-* requests appended, one a request. */
    public List<String> submitted() throws IOException {
        File log = new File(dir, "submitted.log");
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    /** The requests answered so far whose uri contains part. */
    public List<String> requests(String part) {
        List<String> found = new ArrayList<String>();
        synchronized (StubServer.requests) {
            for (String r : StubServer.requests) if (r.contains(part)) found.add(r);
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    /** Lets the app run for 50 ms: its clock, its main looper and its background threads. */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Steps until done holds (at most 10 s); true when it did. */
    public static boolean until(BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) return true;
            step();
        }
        return done.getAsBoolean();
    }
}
