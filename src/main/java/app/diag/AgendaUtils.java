package app.diag;

import shared.WidgetDefaults;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.beltefen.beltefen_calendar.R;
import com.beltefen.beltefen_calendar.ReminderReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Общее для плиток календаря: раскладка строк списка и постановка напоминаний.
 */
public abstract class AgendaUtils {

    /**
     * Seven ids each, indexed 0..6, one per weekday cell.
     */
    public static final int[] dayLabelIds = {
        R.id.wk_t0, R.id.wk_t1, R.id.wk_t2, R.id.wk_t3,
        R.id.wk_t4, R.id.wk_t5, R.id.wk_t6,
    };
    public static final int[] dayBackgroundIds = {
        R.id.wk_bg0, R.id.wk_bg1, R.id.wk_bg2, R.id.wk_bg3,
        R.id.wk_bg4, R.id.wk_bg5, R.id.wk_bg6,
    };
    public static final int[] dayCellIds = {
        R.id.wk_c0, R.id.wk_c1, R.id.wk_c2, R.id.wk_c3,
        R.id.wk_c4, R.id.wk_c5, R.id.wk_c6,
    };
    /** Short weekday names, Sunday first. */
    public static final String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Стиль строки по режиму: 0 — только что прошедшая (приглушённая), 1 — идущая сейчас,
     * иначе — будущая. Цвета, «done», «live» и «bar» пишутся прямо в JSON строки.
     */
    public static void applyRowStyle(int type, JSONObject e) throws JSONException {
        // Mutates e in place. Type 0 is past, 1 is ongoing (the isLive flag), and any other value
        // is future.
        int c = e.optInt("c");
        int mCol = e.optInt("m");
        boolean isPast = (type == 0);
        boolean isLive = (type == 1);
        int dim;
        // 0.45 gives 0x73FFFFFF, 0.9 gives 0xE6FFFFFF.
        if (isPast) dim = alphaColor(0.45);
        else if (isLive) dim = c;
        else dim = alphaColor(0.9);
        e.put("dc", dim);
        int time = isPast ? alphaColor(0.5) : (isLive ? c : 0xFFFFFFFF);
        e.put("tc", time);
        e.put("tic", isPast ? alphaColor(0.6) : 0xFFFFFFFF);
        // Only past rows are marked done, which drives the done icon and the dimmed overdue
        // colours.
        e.put("done", isPast);
        e.put("lc", alphaColor(isPast ? 0.5 : 0.78));
        e.put("lb", alphaColor(isPast ? 0.07 : 0.1));
        int m;
        if (mCol == 0) m = 0;
        else if (isPast) {
            // A past marker keeps its RGB at alpha round(89.25) = 89 (0x59).
            int a = (int) Math.round(0.35 * 255);
            m = (mCol & 0x00FFFFFF) | (a << 24);
        } else m = mCol;
        e.put("m", m);
        e.put("live", isLive);
        e.put("bar", isLive);
        e.put("d", "");
        // "fs" is written only for ongoing rows, so others keep whatever value they arrived with.
        if (isLive) e.put("fs", 17.5);
    }

    /**
     * Раскладывает строки списка: только что прошедшее событие, идущие, будущие, линия
     * «сейчас» (или пустой блок, если событий нет), затем строки из {@code up}.
     */
    public static ArrayList<AgendaRow> buildRows(JSONObject data, long now) throws JSONException {
        JSONObject dict = (data != null) ? data.optJSONObject("dict") : null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);

        JSONArray arr = data != null ? data.optJSONArray("today") : null;
        List<JSONObject> timeline;
        if (arr == null) {
            timeline = WidgetDefaults.defaultItems;
        } else {
            ArrayList<JSONObject> ongoing = new ArrayList<>();
            ArrayList<JSONObject> upcoming = new ArrayList<>();
            JSONObject justPassed = null;
            for (int i = 0, n = arr.length(); i < n; i++) {
                // Items are sorted into three groups. An item that ended before now goes to
                // justPassed, one that started by now goes to ongoing, and anything else goes
                // to upcoming (not yet started). Input order is kept within each group.
                JSONObject item = arr.getJSONObject(i);
                long endMs = item.optLong("e");
                long startMs = item.optLong("s");
                if (endMs < now) {
                    long age = now - endMs;
                    // Прошлое сворачивается до одного события, которое закончилось последним
                    // (не старше часа); всё более старое отбрасываем.
                    if (age <= 60 * 60 * 1000L && (justPassed == null || endMs > justPassed.optLong("e"))) {
                        justPassed = item;
                    }
                } else if (startMs <= now) {
                    ongoing.add(item);
                } else {
                    upcoming.add(item);
                }
            }

            timeline = new ArrayList<>();
            if (justPassed != null) {
                applyRowStyle(0, justPassed);
                timeline.add(justPassed);
            }
            for (JSONObject item : ongoing) {
                applyRowStyle(1, item);
                timeline.add(item);
            }
            for (JSONObject item : upcoming) {
                applyRowStyle(2, item);
                timeline.add(item);
            }
        }

        ArrayList<AgendaRow> out = new ArrayList<>(timeline.size() + 8);
        String header = dict != null ? dict.optString("hdr") : null;
        String hdr = (header != null && header.length() > 0) ? header : "TODAY";

        // The timeline is empty when "today" is empty or only has events more than an hour old.
        // The empty block then takes the place of both the rows and the now line.
        if (timeline.isEmpty()) {
            JSONObject r = new JSONObject();
            r.put("rt", hdr); r.put("rs", ""); r.put("rtoday", true);
            r.put("txt", data != null ? data.optString("empty") : "");
            r.put("add", data != null ? data.optString("add", "+") : "+");
            r.put("why", data != null ? data.optString("why") : "");
            r.put("fix", data != null ? data.optString("fix") : "");
            out.add(new AgendaRow(2, r));
        } else {
            // Заголовок секции — только на первой строке; линия «сейчас» встаёт перед первой
            // строкой, которая начинается позже now.
            boolean nowInserted = false;
            int index = 0;
            for (JSONObject item : timeline) {
                if (index == 0) {
                    // The caller's row objects are overwritten, so any "rt"/"rs" they carried is
                    // lost.
                    item.put("rt", hdr); item.put("rs", ""); item.put("rtoday", true);
                } else {
                    item.put("rt", ""); item.put("rs", ""); item.put("rtoday", false);
                }
                // Past and ongoing rows all start at or before now, so the now line lands just
                // before the first future row.
                if (!nowInserted && item.optLong("s") > now) {
                    out.add(new AgendaRow(3, new JSONObject()));
                    nowInserted = true;
                }
                out.add(new AgendaRow(0, item));
                index += 1;
            }
            if (!nowInserted) {
                // Ни одна строка не начинается позже now — линия «сейчас» идёт в конец.
                out.add(new AgendaRow(3, new JSONObject()));
            }
        }

        JSONArray upArr = data != null ? data.optJSONArray("up") : null;
        if (upArr != null) {
            int index = 0;
            int upcomingCount = upArr.length();
            while (index < upcomingCount) {
                JSONObject item = upArr.getJSONObject(index);
                // "up" rows go in unstyled after the timeline or empty block. A "gap" flag makes
                // them gap rows.
                out.add(new AgendaRow(item.optBoolean("gap") ? 1 : 0, item));
                index += 1;
            }
        }

        return out;
    }

    /**
     * Cancels the previously scheduled reminders and schedules one AlarmManager PendingIntent
     * per future reminder from the JSON array (at most 400), delivered to {@link ReminderReceiver}.
     * The scheduled count and items are saved in prefs.
     */
    public static void scheduleReminders(Context context, String remindersJson) {
        SharedPreferences prefs =
            context.getSharedPreferences("zc_reminders", Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager)
            context.getSystemService(Context.ALARM_SERVICE);
        // Count from the previous run. The request codes 20000..20000+count-1 are exactly the ones
        // set below.
        int oldCount = prefs.getInt("count", 0);
        // Коды запросов начинаются с 20000 и совпадают с notifId.
        for (int i = 0; i < oldCount; i++) {
            try {
                // The bare intent still matches: PendingIntent matching ignores extras and
                // compares request code and component.
                PendingIntent pi = PendingIntent.getBroadcast(context,
                    20000 + i,
                    new Intent(context, ReminderReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.cancel(pi);
            } catch (Exception ignored) {}
        }
        // Точные будильники на Android 12+ требуют разрешения SCHEDULE_EXACT_ALARM;
        // без него ставим неточные.
        boolean exactOk;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            exactOk = true;
        } else {
            exactOk = false;
            try { exactOk = am.canScheduleExactAlarms(); } catch (Exception ignored) {}
        }
        JSONArray items;
        // Unparseable JSON becomes an empty array, which leaves everything cancelled and the count
        // at 0.
        try { items = new JSONArray(remindersJson); } catch (Exception e) { items = new JSONArray(); }
        long now = System.currentTimeMillis();
        int scheduled = 0;
        JSONArray keptItems = new JSONArray();
        // scheduled counts only kept reminders, so codes stay contiguous from 20000 and the next
        // cancel loop covers them all. At most 400 are set.
        for (int i = 0; i < items.length() && scheduled < 400; i++) {
            JSONObject r = items.optJSONObject(i);
            if (r == null) continue;
            long at = r.optLong("at", 0L);
            // Past reminders and ones without "at" (read as 0) are skipped and get no code.
            if (at <= now) continue;
            Intent intent = new Intent(context, ReminderReceiver.class);
            intent.putExtra("kind", r.optString("kind", "default"));
            intent.putExtra("value", r.optString("value", ""));
            intent.putExtra("mode", r.optString("mode", "normal"));
            intent.putExtra("title", r.optString("title", "Reminder"));
            intent.putExtra("body", r.optString("body", ""));
            intent.putExtra("notifId", 20000 + scheduled);
            PendingIntent pi = PendingIntent.getBroadcast(context,
                20000 + scheduled, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                if (exactOk) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } catch (Exception e) {
                // If the exact call throws, an inexact alarm is tried. The item is kept even if
                // that also fails.
                try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); } catch (Exception ignored) {}
            }
            keptItems.put(r);
            scheduled++;
        }
        // apply() saves asynchronously, so the count and items are written together without
        // blocking.
        prefs.edit().putInt("count", scheduled).putString("items", keptItems.toString()).apply();
        DiagLog.info(context, "reminder", "поставлено " + scheduled + " напоминаний (было " + oldCount + "), точные=" + exactOk);
    }

    /** Белый цвет с заданной альфой (0..1) в виде ARGB-int. */
    public static int alphaColor(double alpha) {
        // Alpha is not clamped. 1.0 gives 255, and values above 1 push bits past the top byte.
        int a = (int) Math.round(alpha * 255);
        return (a << 24) | 0xFFFFFF;
    }
}
