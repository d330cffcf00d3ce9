/*
 * Checks two dated files under the app's files dir: the diagnostics log, which DiagLog writes on
 * its executor while the boolean on in the zc_diag preferences is true, and the crash log, which
 * the handler ZcApp installs writes. The tests drive DiagLog.info and warn or a real uncaught
 * exception, then read today's file back. The crash tests also require the previous default
 * handler to get the throwable, even when logging it fails.
 */
package app.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The crash log and the diagnostics log. */
@RunWith(RobolectricTestRunner.class)
public class DiagLogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void flagNotRead() {
        // DiagLog caches the flag in the static enabled; clearing it makes the next log call read
        // the preference again, so no test inherits another test's value.
        DiagLog.enabled = null;
    }

    static String readLog(Context context, String name) throws Exception {
        // Files are named diag/<name>-<yyyy-MM-dd>.log for the current day, with Locale.US digits;
        // a missing file yields null rather than an exception.
        File f = new File(context.getFilesDir(), "diag/" + name + "-"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    public static String diskLog(Context context) throws Exception {
        // Blocks until an empty task on DiagLog.executor has run, so writes queued before it are
        // on disk, provided the executor runs tasks in submission order.
        DiagLog.executor.submit(() -> { }).get();
        return readLog(context, "diag");
    }

    @Test
    public void flagOnWritesLinesInCallOrderAndMasksQuotesInWarnOnly() throws Exception {
        context.getSharedPreferences("zc_diag", Context.MODE_PRIVATE).edit().putBoolean("on", true).commit();

        DiagLog.info(context, "sync", "event \"Dentist\" saved");
        DiagLog.warn(context, "sync", "event \"Dentist\" failed");
        DiagLog.info(context, "sync", "third");

        // Three calls give three lines in call order; the warn line has its quoted text masked,
        // while the info line keeps it.
        String[] lines = diskLog(context).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} I sync: event \"Dentist\" saved"));
        assertTrue(lines[1], lines[1].endsWith(" W sync: event \"…\" failed"));
        assertTrue(lines[2], lines[2].endsWith(" I sync: third"));
    }

    @Test
    public void flagOffOrUnsetWritesOnlyLogcat() throws Exception {
        DiagLog.info(context, "widget", "unset");
        context.getSharedPreferences("zc_diag", Context.MODE_PRIVATE).edit().putBoolean("on", false).commit();
        DiagLog.enabled = null;
        DiagLog.warn(context, "widget", "off");

        // With the flag unset or false nothing reaches disk, yet both lines appear in logcat under
        // zc/ plus the tag.
        assertEquals(null, diskLog(context));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("zc/widget");
        assertEquals("unset", logs.get(0).msg);
        assertEquals("off", logs.get(1).msg);
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before onCreate, so this collector is the handler ZcApp finds and must hand
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        // ZcApp installs its handler over the one found at start.
        ((android.app.Application) context).onCreate();
        RuntimeException crash = chain(6);
        crash.setStackTrace(frames(42));
        try {
            // Throwing on a separate thread sends the crash to the default handler without failing
            // the test thread; join waits for that handler to finish.
            Thread worker = new Thread(() -> { throw crash; }, "worker");
            worker.start();
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }

        assertEquals(List.of(crash), handedOn);
        String log = readLog(context, "crash");
        assertTrue(log, log.startsWith("==== АВАРИЯ "));
        assertTrue(log, log.contains(" · поток worker ====\n"));
        // masked, then cut to 500 characters
        assertTrue(log, log.contains("java.lang.RuntimeException: level 0 \"…\" " + "x".repeat(488) + "\n"));
        assertFalse(log, log.contains("secret"));
        // 30 of the crash's 42 frames, 2 of each cause's
        assertEquals(30 + 4 * 2, log.split("\n    at f.C.m").length - 1);
        assertTrue(log, log.contains("    … ещё 12 кадров\n"));
        assertTrue(log, log.contains("Причина: java.lang.RuntimeException: level 4"));
        // The chain holds causes level 1 to 5, but only levels 1 to 4 are printed, each with its 2
        // frames, which gives the 4 * 2 above.
        assertFalse(log, log.contains("level 5"));
    }

    @Test
    public void failureWhileLoggingStillHandsOn() {
        List<Throwable> handedOn = new ArrayList<>();
        RuntimeException broken = new RuntimeException() {
            @Override
            public String getMessage() {
                throw new IllegalStateException("no message");
            }
        };
        // getMessage throws while the handler formats the crash, and the original throwable must
        // still reach the next handler.
        new CrashHandler(context, (t, e) -> handedOn.add(e)).uncaughtException(Thread.currentThread(), broken);
        assertSame(broken, handedOn.get(0));
    }

    private static RuntimeException chain(int depth) {
        RuntimeException cause = null;
        // Built from the innermost cause outward, so level 0 ends up on top with level 1 as its
        // cause, and only level 0 carries the quoted word and the 600 x's.
        for (int i = depth - 1; i >= 0; i--) {
            String text = i == 0 ? "level 0 \"secret\" " + "x".repeat(600) : "level " + i;
            cause = new RuntimeException(text, cause);
            cause.setStackTrace(frames(2));
        }
        return cause;
    }

    private static StackTraceElement[] frames(int n) {
        StackTraceElement[] frames = new StackTraceElement[n];
        for (int i = 0; i < n; i++) {
            frames[i] = new StackTraceElement("f.C", "m", "C.java", i + 1);
        }
        return frames;
    }
}
