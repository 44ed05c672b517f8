/*
 * Checks CrashHandler end to end under Robolectric. A recording default handler collects whatever
 * is passed on, and the record_error flag is cleared first. After a thread dies with a known
 * message, the test expects exactly one hand-on, the flag set, and a crash- file under
 * Onez.DataPath holding the message. The finally restores the process-wide default handler so
 * later tests see the one they had.
 */
package onez.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import onez.common.Onez;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An uncaught exception is recorded under Onez.DataPath, flagged and handed on. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsRecordedFlaggedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
            Onez.editor.putBoolean("record_error", false).commit();
            // Order matters: the test expects init to pass exceptions on to whichever handler is
            // the default at this point.
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());

            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom-21");
            });
            crashing.start();
            // The uncaught handler runs on the dying thread itself, so join makes the handling
            // finish before the asserts.
            crashing.join();

            assertEquals(1, handedOn.size());
            assertEquals("boom-21", handedOn.get(0).getMessage());
            assertTrue(Onez.mSharedPreferences.getBoolean("record_error", false));
            File[] logs = new File(Onez.DataPath).listFiles((d, n) -> n.startsWith("crash-"));
            boolean recorded = false;
            for (File log : logs) recorded |= new String(Files.readAllBytes(log.toPath())).contains("boom-21");
            assertTrue(recorded);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
