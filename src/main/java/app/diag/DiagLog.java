/*
 * Sends diagnostics to the Android log and, when enabled, to per-day files in a "diag" folder
 * under the app's files directory. info and warn always write to logcat, then check a cached
 * on/off flag and hand disk writes to a background thread as LogTask objects. formatCrash builds a
 * crash report and writes it at once on the calling thread, without checking the flag. appendLog
 * is the shared file writer for both paths.
 */
package app.diag;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import text.Sanitizer;
import text.StringUtils;

/**
 * Класс {@link DiagLog}:
 * <br>
 * Хранит строки диагностики и перехват вылетов (в каталоге data/files/diag/).
 */
public abstract class DiagLog {

    /**
     * Null until the first info or warn call, which reads the "on" key of the "zc_diag"
     * preferences (default false) and caches the result here.
     */
    public static volatile Boolean enabled;

    /**
     * A single worker thread, so queued lines reach the file in the order info and warn were
     * called.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new DiagnosticsThreadFactory());

    public static final Sanitizer sanitizer = new Sanitizer();

    /** Дописывает строку {@code message} в журнал диагностики с именем {@code name} */
    public static void appendLog(Context context, String name, long timestamp, String message) {
        // Every exception, such as a failed mkdirs or write, is swallowed, so logging never throws
        // to its caller.
        try {
            File dir = new File(context.getFilesDir(), "diag");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The name is the log name plus the day of timestamp, so each day gets its own file;
            // opening with append true adds to a file that already exists.
            File f = new File(dir, name + "-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date(timestamp)) + ".log");
            try (FileOutputStream stream = new FileOutputStream(f, true)) {
                stream.write(message.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    /** Пишет строку в основной журнал Android + дисковый журнал */
    public static void info(Context context, String tag, String message) {
        Log.i("zc/".concat(tag), message);
        Boolean en = enabled;
        if (en == null) {
            en = enabled = context.getSharedPreferences("zc_diag", Context.MODE_PRIVATE)
                    .getBoolean("on", false);
        }
        if (!en) {
            return; // дисковый журнал выключен
        }
        // The time is taken before queueing, so the line's time and its file's day reflect the
        // call, not when the worker runs.
        long ts = System.currentTimeMillis();
        executor.execute(new LogTask(context, ts, tag, message, 0));
    }

    /** Аналогично {@link #info}, но с уровнем warning. */
    public static void warn(Context context, String tag, String message) {
        Log.w("zc/".concat(tag), message);
        Boolean en = enabled;
        if (en == null) {
            en = enabled = context.getSharedPreferences("zc_diag", Context.MODE_PRIVATE)
                    .getBoolean("on", false);
        }
        if (!en) {
            return; // дисковый журнал выключен
        }
        long ts = System.currentTimeMillis();
        executor.execute(new LogTask(context, ts, tag, message, 1));
    }

    /** Записывает в журнал «crash» аварийное завершение потока {@code thread} */
    public static void formatCrash(Context context, Thread thread, Throwable e) {
        long ts = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("==== АВАРИЯ ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                        .format(new Date(ts))).append(" · Sample Planner (натив)")
                .append(" · Android ").append(Build.VERSION.RELEASE)
                .append(" · поток ").append(thread.getName()).append(" ====\n");
        Throwable cur = e;
        // Follows the cause chain for at most five throwables; each one after the first gets a
        // "Причина: " prefix.
        for (int depth = 0; cur != null && depth < 5; depth++) {
            if (depth > 0) {
                sb.append("Причина: ");
            }
            sb.append(cur.getClass().getName());
            String msg = cur.getMessage();
            if (msg != null) {
                // Every match of the sanitizer pattern becomes a quoted ellipsis before
                // StringUtils.truncate cuts the message to 500.
                sb.append(": ").append(StringUtils.truncate(
                        DiagLog.sanitizer.pattern.matcher(msg).replaceAll("\"…\""), 500));
            }
            sb.append('\n');
            StackTraceElement[] stackTrace = cur.getStackTrace();
            // не больше 30 кадров на каждое исключение
            Iterable<StackTraceElement> frames = stackTrace.length <= 30
                    ? Arrays.asList(stackTrace)
                    : Arrays.asList(Arrays.copyOfRange(stackTrace, 0, 30));
            for (StackTraceElement el : frames) {
                sb.append("    at ").append(el).append('\n');
            }
            // For example, a 45-frame trace prints the first 30 frames and then a line counting
            // the 15 left out.
            if (stackTrace.length > 30) {
                sb.append("    … ещё ").append(stackTrace.length - 30).append(" кадров\n");
            }
            cur = cur.getCause();
        }
        DiagLog.appendLog(context, "crash", ts, sb.toString());
    }

}
