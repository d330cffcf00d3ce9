/*
 * Redraws each agenda widget it is given: for each id it binds the list to CalendarWidgetService,
 * sets a click template for rows, fills a Sunday-to-Saturday strip for the current week with today
 * highlighted, wires the add and refresh buttons, and pushes the views. Each tap is an activity
 * PendingIntent whose data is a link, so the receiving activity tells taps apart by that link
 * alone. After all ids are pushed, one call asks their lists to reload.
 */
package com.beltefen.beltefen_calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.diag.AgendaUtils;

// Плитка-повестка: список из CalendarWidgetService, полоса недели, «+» и обновление.
// Все тапы идут в WidgetActionActivity.
public final class CalendarWidgetProvider extends AppWidgetProvider {
    @Override
    public final void onUpdate(final Context context, final AppWidgetManager manager, final int[] appWidgetIds) {
        for (final int id : appWidgetIds) {
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.calendar_widget);
            final Intent service = new Intent(context, CalendarWidgetService.class);
            service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // The data makes each widget's adapter intent distinct.
            service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.agenda_list, service);
            // Rows carry only fill-in links; this mutable template is what they are merged into.
            views.setPendingIntentTemplate(R.id.agenda_list, PendingIntent.getActivity(context, id,
                    new Intent(context, WidgetActionActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            // Неделя с воскресенья: ячейка i — день текущей недели с днём недели i.
            final Calendar day = Calendar.getInstance();
            // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so today is 0 to 6; on a Wednesday
            // it is 3, and adding -3 days moves the calendar back to Sunday.
            final int today = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            day.add(Calendar.DAY_OF_MONTH, -today);
            final SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // The one Calendar moves forward a day on each pass, and Calendar.add rolls over month
            // ends, so a week starting on the 30th of a 31-day month reads 30, 31, 1 and so on.
            for (int i = 0; i < 7; i++) {
                views.setTextViewText(AgendaUtils.dayLabelIds[i], AgendaUtils.dayNames[i] + "\n" + day.get(Calendar.DAY_OF_MONTH));
                views.setViewVisibility(AgendaUtils.dayBackgroundIds[i], i == today ? View.VISIBLE : View.INVISIBLE);
                views.setOnClickPendingIntent(AgendaUtils.dayCellIds[i], tap(context, "day?d=" + iso.format(day.getTime())));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            views.setOnClickPendingIntent(R.id.widget_add, tap(context, "new"));
            views.setOnClickPendingIntent(R.id.widget_refresh, tap(context, "render"));
            manager.updateAppWidget(id, views);
        }
        // The factory reads agenda_json again.
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.agenda_list);
    }

    /**
     * Every tap intent uses request code 0 and differs only in its data, which PendingIntent
     * matching compares, so each link keeps its own PendingIntent; it is immutable because, unlike
     * the row template, nothing fills it in.
     */
    private static PendingIntent tap(final Context context, final String link) {
        final Intent intent = new Intent(context, WidgetActionActivity.class);
        intent.setData(Uri.parse("zhedorcalendar://" + link));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
