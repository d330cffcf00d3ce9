/*
 * Supplies rows for the widget's collection: every bind request gets a new
 * AgendaRemoteViewsFactory on the application context, and the intent's contents are ignored.
 */
package com.beltefen.beltefen_calendar;

import android.content.Intent;
import android.widget.RemoteViewsService;

import java.util.Objects;

import app.diag.AgendaRemoteViewsFactory;

public final class CalendarWidgetService extends RemoteViewsService {
    @Override
    public final RemoteViewsFactory onGetViewFactory(final Intent intent) {
        return new AgendaRemoteViewsFactory(Objects.requireNonNull(this.getApplicationContext()));
    }
    
}
