/*
 * Supplies the rows of a home-screen list widget as RemoteViews. onDataSetChanged reads a JSON
 * string from shared preferences, takes the accent color and the live-badge label from it, and
 * hands it to AgendaUtils.buildRows, which returns typed rows. The resulting items list is the
 * state that getCount and getViewAt then read. getViewAt picks one of four layouts by row type and
 * styles each row from payload keys written by buildRows and applyRowStyle, while taps open app
 * URIs through fill-in intents.
 */
package app.diag;

import shared.WidgetDefaults;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.funcs.Failure;
import app.funcs.Result;

import com.beltefen.beltefen_calendar.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Данные списка виджета календаря. Строки читаются из shared prefs
 * ({@code HomeWidgetPreferences}, ключ {@code agenda_json}) заново при каждом
 * {@link #onDataSetChanged}.
 */
public final class AgendaRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    public final Context context;
    /**
     * Replaced as a whole on each refresh; holds the defaults until the first onDataSetChanged.
     */
    public List<AgendaRow> items = WidgetDefaults.defaultItems;
    /**
     * Accent RGB; every use ORs it with 0xFF000000, so any alpha byte in the stored value is
     * ignored.
     */
    public int accentColor = 0xFF8FD8FF;
    /**
     * Text of the badge on live event rows; replaced from dict.now when that string is non-empty.
     */
    public String nowLabel = "NOW";

    public AgendaRemoteViewsFactory(Context context) {
        this.context = context;
    }

    @Override public void onCreate() {}
    @Override public void onDestroy() {}

    @Override
    public void onDataSetChanged() {
        Object built;
        try {
            SharedPreferences prefs =
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
            String json = prefs.getString("agenda_json", null);
            // With no stored JSON the defaults are shown, and accentColor and nowLabel keep
            // whatever values they already had.
            if (json == null) {
                built = WidgetDefaults.defaultItems;
            } else {
                JSONObject root = new JSONObject(json);
                // Zero, which is also what a missing or non-numeric accent yields, selects the
                // default accent.
                int color = root.optInt("accent", 0);
                accentColor = (color != 0) ? color : 0xFF8FD8FF;
                JSONObject dict = root.optJSONObject("dict");
                String now = dict != null ? dict.optString("now") : null;
                nowLabel = (now != null && now.length() > 0) ? now : "NOW";
                // The clock is read once here, so the past, live and upcoming split and the now
                // line all use the same instant.
                built = AgendaUtils.buildRows(root, System.currentTimeMillis());
            }
        } catch (Throwable e) {
            // Any throwable, from parsing or from buildRows, is wrapped as a Failure; accentColor
            // and nowLabel may already have been updated from the same JSON before the throw.
            built = new Failure(e);
        }
        // Ошибку сборки пишем в диагностику, а список откатываем на значение по умолчанию.
        Throwable failure = Result.exceptionOrNull(built);
        // The warning records only the exception's simple class name.
        if (failure != null) {
            DiagLog.warn(context, "widget",
                "список плитки не собрался: " + failure.getClass().getSimpleName());
        }
        // A Failure falls back to the default list; otherwise built is either the buildRows list
        // or the defaults, which is why the unchecked cast holds.
        @SuppressWarnings("unchecked")
        List<AgendaRow> result = (List<AgendaRow>)
            (built instanceof Failure ? WidgetDefaults.defaultItems : built);
        items = result;
        DiagLog.info(context, "widget", "список плитки: " + items.size() + " строк");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Row types are 1 for a gap, 3 for the now line and 2 for the empty-day block; any other
        // value, such as the 0 that buildRows gives events, is drawn as an event row.
        AgendaRow entry = items.get(position);

        if (entry.type == 1) {
            return buildGapRow(entry.payload);
        }
        if (entry.type == 3) {
            return buildNowRow();
        }

        if (entry.type == 2) {
            JSONObject payload = entry.payload;
            // Нет событий — предлагаем добавить. Если задана причина (why) — показываем её
            // и ведём в настройки.
            String perm = payload.optString("why");
            // A non-empty why switches the block to permission mode: the why text in amber, the
            // fix label on the button, and a tap that opens settings instead of the new-event
            // link.
            boolean needsCal = (perm != null) && (perm.length() > 0);
            RemoteViews r = new RemoteViews(context.getPackageName(), R.layout.widget_empty_row);
            r.setTextViewText(R.id.empty_rail_title, payload.optString("rt"));
            r.setTextColor(R.id.empty_rail_title, 0xFF000000 | accentColor);
            r.setTextViewText(R.id.empty_rail_sub, payload.optString("rs"));
            String sub = payload.optString("rs");
            r.setViewVisibility(R.id.empty_rail_sub, (sub != null) && (sub.length() != 0) ? View.VISIBLE : View.GONE);
            r.setInt(R.id.empty_dot, "setColorFilter", 0xFF000000 | accentColor);
            r.setTextViewText(R.id.empty_txt, needsCal ? perm : payload.optString("txt"));
            r.setTextColor(R.id.empty_txt, needsCal ? 0xFFF2B872 : 0x66FFFFFF);
            r.setTextViewText(R.id.empty_add_txt, needsCal ? payload.optString("fix") : payload.optString("add"));
            r.setTextColor(R.id.empty_add_txt, 0xFF000000 | accentColor);
            r.setInt(R.id.empty_add_bg, "setColorFilter", 0xFF000000 | accentColor);
            // An alpha of 30 out of 255 keeps the accent tint of the button background at about
            // 12%.
            r.setInt(R.id.empty_add_bg, "setImageAlpha", 30);
            Uri deep = Uri.parse(needsCal ? "zhedorcalendar://settings" : "zhedorcalendar://new");
            // The whole row and the button carry the same deep link, so either one is a tap
            // target.
            r.setOnClickFillInIntent(R.id.empty_root, new Intent().setData(deep));
            r.setOnClickFillInIntent(R.id.empty_add_wrap, new Intent().setData(deep));
            return r;
        }

        JSONObject payload = entry.payload;
        int accent = accentColor;

        RemoteViews r = new RemoteViews(context.getPackageName(), R.layout.widget_event_row);

        // Левая рельса: заголовок и подзаголовок секции; пустые прячем.
        String railTitle = payload.optString("rt");
        String railSub = payload.optString("rs");
        r.setViewVisibility(R.id.row_rail_title, (railTitle != null) && (railTitle.length() != 0) ? View.VISIBLE : View.GONE);
        r.setViewVisibility(R.id.row_rail_sub, (railSub != null) && (railSub.length() != 0) ? View.VISIBLE : View.GONE);
        r.setTextViewText(R.id.row_rail_title, railTitle);
        r.setTextViewText(R.id.row_rail_sub, railSub);
        boolean rToday = payload.optBoolean("rtoday");
        boolean rWe = payload.optBoolean("rwe");
        // Today's section title uses the accent, a weekend section (rwe) uses amber, and any other
        // title is white at alpha round(0.82*255)=209.
        r.setTextColor(R.id.row_rail_title, rToday ? (0xFF000000 | accent)
            : (rWe ? 0xFFF2B872 : AgendaUtils.alphaColor(0.82)));

        // Вертикальная линия таймлайна (#FFFFFF 0.09) и точка на ней: accent для сегодняшней
        // секции, белая для остальных.
        r.setInt(R.id.row_line, "setColorFilter", 0xFFFFFFFF);
        // An alpha of 23 out of 255 gives the 0.09 opacity named above.
        r.setInt(R.id.row_line, "setImageAlpha", 23);
        // The dot appears only on rows with rail text; buildRows gives that text only to today's
        // first row, while up rows bring their own rt and rs.
        boolean hasRail = (railTitle != null && railTitle.length() != 0) || (railSub != null && railSub.length() != 0);
        if (!hasRail) {
            r.setViewVisibility(R.id.row_dot, View.GONE);
        } else {
            r.setViewVisibility(R.id.row_dot, View.VISIBLE);
            r.setImageViewResource(R.id.row_dot, rToday ? R.drawable.zw_dot_ring : R.drawable.zw_dot);
            int dotColor = rToday ? (0xFF000000 | accent) : 0xFFFFFFFF;
            r.setInt(R.id.row_dot, "setColorFilter", dotColor);
            // Non-today dots take the alpha byte of alphaColor(0.45), which is round(114.75)=115.
            r.setInt(R.id.row_dot, "setImageAlpha", rToday ? 255 : (AgendaUtils.alphaColor(0.45) >>> 24));
        }

        boolean done = payload.optBoolean("done");
        r.setViewVisibility(R.id.row_done, done ? View.VISIBLE : View.GONE);

        // m is an ARGB marker color and 0 hides it. The RGB part is drawn opaque and the top byte
        // becomes the image alpha, so a past row restyled by applyRowStyle shows its marker at 89
        // of 255.
        int marker = payload.optInt("m");
        if (marker == 0) r.setViewVisibility(R.id.row_marker, View.GONE);
        else {
            r.setViewVisibility(R.id.row_marker, View.VISIBLE);
            r.setInt(R.id.row_marker, "setColorFilter", 0xFF000000 | marker);
            r.setInt(R.id.row_marker, "setImageAlpha", (marker >>> 24));
        }

        boolean live = payload.optBoolean("live");
        // Live rows write their time into row_time_b and hide row_time; all other rows do the
        // reverse.
        int timeId = live ? R.id.row_time_b : R.id.row_time;
        r.setViewVisibility(R.id.row_time, live ? View.GONE : View.VISIBLE);
        r.setViewVisibility(R.id.row_time_b, live ? View.VISIBLE : View.GONE);
        r.setTextViewText(timeId, payload.optString("t"));
        // optInt returns 0 for a missing key, and 0 as a color is fully transparent; today's rows
        // get tc, tic and lc from applyRowStyle, while up rows supply them in their own JSON.
        r.setTextColor(timeId, payload.optInt("tc"));

        r.setTextViewText(R.id.row_title, payload.optString("ti"));
        r.setTextColor(R.id.row_title, payload.optInt("tic"));

        String loc = payload.optString("lo");
        r.setTextViewText(R.id.row_loc, loc);
        r.setTextColor(R.id.row_loc, payload.optInt("lc"));
        // The pill replaces the plain location only on rows that are not done. Example: with
        // lo="Room 4" and lp=true, done=false shows the pill, but done=true hides both the pill
        // and row_loc, because row_loc hides whenever lp applies to a non-empty location.
        boolean showPill = (loc != null) && (loc.length() > 0) && payload.optBoolean("lp") && !done;
        r.setViewVisibility(R.id.row_loc, (showPill || (done && (loc != null) && (loc.length() > 0) && payload.optBoolean("lp"))) ? View.GONE : View.VISIBLE);
        r.setViewVisibility(R.id.row_loc_wrap, showPill ? View.VISIBLE : View.GONE);
        r.setViewVisibility(R.id.row_spacer, showPill ? View.VISIBLE : View.GONE);
        if (showPill) {
            r.setTextViewText(R.id.row_loc_pill, loc);
            r.setTextColor(R.id.row_loc_pill, AgendaUtils.alphaColor(0.85));
            r.setInt(R.id.row_loc_bg, "setColorFilter", 0xFFFFFFFF);
            r.setInt(R.id.row_loc_bg, "setImageAlpha", 26);
        }

        String overdue = payload.optString("ovt");
        boolean showOv = overdue != null && overdue.length() > 0;
        r.setViewVisibility(R.id.row_ov_wrap, showOv ? View.VISIBLE : View.GONE);
        if (showOv) {
            r.setTextViewText(R.id.row_ov, overdue);
            // Done rows draw the overdue text in the same pink at alpha round(0.6*255)=153, giving
            // 0x99E07A9E, over a fainter background (26 instead of 46).
            r.setTextColor(R.id.row_ov, done ? (0xFFE07A9E & 0x00FFFFFF) | ((int) Math.round(0.6 * 255) << 24) : 0xFFE07A9E);
            r.setInt(R.id.row_ov_bg, "setColorFilter", 0xFFE07A9E);
            r.setInt(R.id.row_ov_bg, "setImageAlpha", done ? 26 : 46);
        }

        // До трёх меток напоминаний; колокольчик — если есть хоть одна.
        JSONArray rems = payload.optJSONArray("r");
        int[] remIds = {R.id.row_rem1, R.id.row_rem2, R.id.row_rem3};
        boolean anyRem = false;
        // optString past the end of the array yields an empty string, so the spare labels are
        // hidden when there are fewer than three entries; any entries after the third are not
        // shown.
        for (int i = 0; i < 3; i++) {
            String s = (rems != null) ? rems.optString(i) : null;
            if (s == null || s.length() <= 0) {
                r.setViewVisibility(remIds[i], View.GONE);
            } else {
                anyRem = true;
                r.setViewVisibility(remIds[i], View.VISIBLE);
                r.setTextViewText(remIds[i], s);
            }
        }
        r.setViewVisibility(R.id.row_bell, anyRem ? View.VISIBLE : View.GONE);
        if (anyRem) {
            r.setInt(R.id.row_bell, "setColorFilter", 0xFFFFFFFF);
            r.setInt(R.id.row_bell, "setImageAlpha", 87);
        }

        // c is the event's own color and tints the live background, the badge text and the side
        // bar.
        int c = payload.optInt("c");
        if (live) {
            r.setViewVisibility(R.id.row_live_bg, View.VISIBLE);
            r.setInt(R.id.row_live_bg, "setColorFilter", 0xFF000000 | c);
            r.setInt(R.id.row_live_bg, "setImageAlpha", 36);
            r.setViewVisibility(R.id.row_now_wrap, View.VISIBLE);
            r.setViewVisibility(R.id.row_now_bg, View.GONE);
            r.setTextColor(R.id.row_now_txt, 0xFF000000 | c);
            r.setTextViewText(R.id.row_now_txt, nowLabel);
        } else {
            r.setViewVisibility(R.id.row_live_bg, View.GONE);
            r.setViewVisibility(R.id.row_now_wrap, View.GONE);
        }
        // The bar uses the event color when bar is set, which applyRowStyle does for live rows;
        // otherwise an overdue label gives a pink bar, and with neither there is no bar.
        if (payload.optBoolean("bar")) {
            r.setViewVisibility(R.id.row_bar, View.VISIBLE);
            r.setInt(R.id.row_bar, "setColorFilter", 0xFF000000 | c);
        } else if (showOv) {
            r.setViewVisibility(R.id.row_bar, View.VISIBLE);
            r.setInt(R.id.row_bar, "setColorFilter", 0xFFE07A9E);
        } else {
            r.setViewVisibility(R.id.row_bar, View.GONE);
        }

        // The key k goes into an encoded id query parameter; fill-in intents only take effect when
        // merged with the list's pending-intent template.
        Intent fill = new Intent().setData(Uri.parse("zhedorcalendar://event").buildUpon()
            .appendQueryParameter("id", payload.optString("k")).build());
        r.setOnClickFillInIntent(R.id.row_root, fill);

        return r;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the platform show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // This count must cover the four layouts that getViewAt can return: event, gap, empty and
        // now.
        return 4;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and hasStableIds is false, so the host cannot match a row across
        // refreshes by its id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private RemoteViews buildGapRow(JSONObject payload) {
        RemoteViews r = new RemoteViews(context.getPackageName(), R.layout.widget_gap_row);
        r.setTextViewText(R.id.gap_len, payload.optString("gl"));
        r.setTextViewText(R.id.gap_txt, payload.optString("gt"));
        // gw selects amber at alpha 0xBF instead of white at 0x5C.
        r.setTextColor(R.id.gap_txt, payload.optBoolean("gw") ? 0xBFF2B872 : 0x5CFFFFFF);

        // Вертикальный пунктир: отрезки по 3 dp с шагом 8 dp, рисуется в bitmap.
        float density = context.getResources().getDisplayMetrics().density;
        // Example at density 2.0: the bitmap is 2 by 96 px with a 6 px dash and a 16 px step, so
        // dashes start at y=0, 16, and so on up to 80, and the last one spans 80 to 86.
        int height = (int) (48 * density);
        int width = Math.max(1, (int) (1 * density));
        Bitmap dash = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dash);
        Paint paint = new Paint();
        // round(0.22*255)=56, so the paint color is 0x38FFFFFF.
        paint.setColor(0xFFFFFFFF & (0x00FFFFFF | ((int) Math.round(0.22 * 255) << 24)));
        float dashLen = 3 * density;
        float stepLen = dashLen + 5 * density;
        for (float y = 0; y < height; y += stepLen) {
            canvas.drawRect(0, y, width, Math.min(y + dashLen, height), paint);
        }
        r.setImageViewBitmap(R.id.gap_dash, dash);

        // Tap opens the calendar on the given day.
        String gd = payload.optString("gd");
        // A tap target is set only when gd is non-empty, and gd is placed into the d query
        // parameter exactly as given.
        if (gd != null && gd.length() > 0) {
            Intent fill = new Intent().setData(Uri.parse("zhedorcalendar://day?d=" + gd));
            r.setOnClickFillInIntent(R.id.gap_root, fill);
        }
        return r;
    }

    private RemoteViews buildNowRow() {
        RemoteViews r = new RemoteViews(context.getPackageName(), R.layout.widget_now_row);
        // The now line is styled only from accentColor, and its row payload is never read.
        int c = accentColor;
        r.setTextColor(R.id.now_time, 0xFF000000 | c);
        r.setInt(R.id.now_dot, "setColorFilter", 0xFF000000 | c);
        r.setInt(R.id.now_dot, "setImageAlpha", 255);
        r.setInt(R.id.now_line, "setColorFilter", 0xFF000000 | c);
        // An alpha of 178 out of 255 is about 70% opacity, fainter than the fully opaque dot.
        r.setInt(R.id.now_line, "setImageAlpha", 178);
        return r;
    }
}
