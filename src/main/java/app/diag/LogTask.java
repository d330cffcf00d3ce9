/*
 * Writes one queued diagnostic line to the "diag" log as time, level letter, tag and message,
 * using the timestamp taken when the task was created.
 */
package app.diag;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Отложенная запись строки диагностики на фоновом диагностическом потоке. */
public final class LogTask implements Runnable {

    public final int level; // 0 = info, other = warn
    public final Context context;
    public final long timestamp;
    public final String tag, message;

    public LogTask(Context context, long timestamp, String tag, String message, int level) {
        this.level = level;
        this.context = context;
        this.timestamp = timestamp;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public void run() {
        // Level 0 writes the message as given with the letter I; any other level first turns every
        // sanitizer match into a quoted ellipsis and writes W.
        switch (level) {
            case 0:
                // A new SimpleDateFormat is made per line because that class is not thread-safe;
                // the time is formatted as HH:mm:ss.SSS.
                DiagLog.appendLog(
                        context, "diag", timestamp,
                        new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(timestamp)) +
                                " I " + tag + ": " + message + "\n"
                );
                break;
            default:
                String sanitized = DiagLog.sanitizer.pattern.matcher(message).replaceAll("\"…\"");
                DiagLog.appendLog(
                        context, "diag", timestamp,
                        new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(timestamp)) +
                                " W " + tag + ": " + sanitized + "\n"
                );
                break;
        }
    }

}
