/*
 * Handles zhedorcalendar uris from widget taps by updating the HomeWidgetPreferences store. It
 * then either finishes by itself or forwards the uri to MainActivity. The day and new hosts
 * cooperate through zc_pick_day and zc_pick_at: a day tap stores the day and its time, and a later
 * new tap rewrites its uri to that day. render stamps zc_busy_at, sends an update broadcast to
 * every CalendarWidgetProvider instance and fires the home_widget background receiver without
 * opening the app.
 */
package com.beltefen.beltefen_calendar;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.Objects;

import es.antonborri.home_widget.HomeWidgetBackgroundReceiver;

import app.diag.DiagLog;

import app.funcs.Failure;
import app.funcs.Result;
import app.funcs.UnitValue;

/**
 * Обработчик тапов по виджету: «+» — создать запись (на выбранный день, если его
 * выбрали меньше минуты назад), дата — запомнить выбранный день, render —
 * перерисовать виджет в фоне. Остальное передаётся в MainActivity.
 */
public final class WidgetActionActivity extends Activity {
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final Intent intent = this.getIntent();
        String pickedDay = null;
        Uri data = intent != null ? intent.getData() : null;

        final SharedPreferences dataStore = this.getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        // A null uri, another scheme, a null host or an unrecognised host skips every case, and
        // the uri goes to MainActivity unchanged.
        if (Objects.equals(data != null ? data.getScheme() : null, "zhedorcalendar")) {
            String host = data.getHost();
            if (host != null) {
                // The hash only narrows the case, and equals must still match before anything
                // happens.
                switch (host.hashCode()){
                    case 108960:
                        if (host.equals("new")) {
                            final String storedDay = dataStore.getString("zc_pick_day", null);
                            if (storedDay != null) {
                                final long pickAt = dataStore.getLong("zc_pick_at", 0L);
                                // A pickAt of 0 means no time was stored, so the stored day is
                                // ignored.
                                if (pickAt > 0L) {
                                    // Example: a day picked at 10000 ms and a new tap at 70000
                                    // gives an age of 60000, so the day is used. At 70001 the age
                                    // is 60001 and the plain new uri is sent. A negative age, such
                                    // as after the clock is set back, is also rejected.
                                    final long age = now - pickAt;
                                    // выбранный день действует не дольше минуты
                                    if (0L <= age && age < 60001) {
                                        pickedDay = storedDay;
                                    }
                                }
                            }
                            if (pickedDay != null) {
                                // Any other query on the incoming new uri is dropped, and only d
                                // is kept.
                                data = Uri.parse("zhedorcalendar://new?d=" + pickedDay);
                                DiagLog.info(this, "widget", "«+» на выбранный день");
                            }
                        }
                        break;
                    case 99228:
                        if (host.equals("day")) {
                            final String day = data.getQueryParameter("d");
                            // A missing or empty d leaves any earlier pick in place.
                            if (day != null && day.length() > 0) {
                                dataStore.edit().putString("zc_pick_day", day).putLong("zc_pick_at", now).apply();
                            }
                        }
                        break;
                    case -934592106:
                        if (host.equals("render")) {
                            dataStore.edit().putLong("zc_busy_at", now).apply();
                            final int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, CalendarWidgetProvider.class));
                            // With no widgets placed, no update broadcast is sent, but the
                            // background render is still attempted.
                            if (ids.length != 0) {
                                final Intent updateIntent = new Intent(this, CalendarWidgetProvider.class);
                                updateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                                updateIntent.putExtra("appWidgetIds", ids);
                                this.sendBroadcast(updateIntent);
                            }
                            Object value;
                            try {
                                final Uri renderUri = Uri.parse("zhedorcalendar://render");
                                final Intent backgroundIntent = new Intent(this, HomeWidgetBackgroundReceiver.class);
                                backgroundIntent.setData(renderUri);
                                backgroundIntent.setAction("es.antonborri.home_widget.action.BACKGROUND");
                                final PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, backgroundIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                broadcast.send();
                                value = UnitValue.INSTANCE;
                            }
                            catch (final Throwable t) {
                                // Any throwable from building or sending the PendingIntent is
                                // wrapped, so a failed background render only logs a warning with
                                // its class name.
                                value = new Failure(t);
                            }
                            final Throwable exceptionOrNull = Result.exceptionOrNull(value);
                            if (exceptionOrNull != null) {
                                DiagLog.warn(this, "widget", "фоновый рендер недоступен: " + exceptionOrNull.getClass().getSimpleName());
                            }
                            // render ends here without starting MainActivity, unlike every other
                            // path.
                            this.finish();
                            return;
                        }
                        break;
                }
            }
        }
        // Every other tap, day and new included, opens MainActivity with the LAUNCH action and the
        // uri, which may have been rewritten, and then this activity finishes.
        final Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setAction("es.antonborri.home_widget.action.LAUNCH");
        launchIntent.setData(data);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(launchIntent);
        this.finish();
    }

}
