/*
 * Handles boot broadcasts: after checking the action, it reads the "items" string from the
 * "zc_reminders" preferences, zeroes "count" and passes the string to
 * AgendaUtils.scheduleReminders, logging each step through DiagLog.
 */
package com.beltefen.beltefen_calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.diag.AgendaUtils;
import app.diag.DiagLog;

// После перезагрузки запланированные напоминания теряются — ставим их заново
// из сохранённого списка. Списка нет — ничего не делаем.
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        boolean isBootAction;
        // A null action skips everything. The hash only narrows the case and equals must still
        // match, so any other action leaves isBootAction false.
        if (action != null) {
            switch (action.hashCode()){
                case 798292259:
                    isBootAction = action.equals("android.intent.action.BOOT_COMPLETED");
                    break;
                case -905063602:
                    isBootAction = action.equals("android.intent.action.LOCKED_BOOT_COMPLETED");
                    break;
                case -1787487905:
                    isBootAction = action.equals("android.intent.action.QUICKBOOT_POWERON");
                    break;
                default:
                    isBootAction = false;
                    break;
            }
            if (isBootAction) {
                // A failure while reading preferences or scheduling is logged as a warning and not
                // thrown out of onReceive.
                try {
                    DiagLog.info(context, "reminder", "перезагрузка (" + intent.getAction() + ") — ставлю напоминания заново");
                    SharedPreferences sp = context.getSharedPreferences("zc_reminders", Context.MODE_PRIVATE);
                    String blob = sp.getString("items", null);
                    // When no list was ever stored, the method returns here and count is left as
                    // it was.
                    if (blob == null) return;
                    // Счётчик сбрасывается перед повторной постановкой списка.
                    sp.edit().putInt("count", 0).apply();
                    AgendaUtils.scheduleReminders(context, blob);
                } catch (final Exception e) {
                    DiagLog.warn(context, "reminder", "после перезагрузки не поставились: " + e);
                }
            }
        }
    }
}
