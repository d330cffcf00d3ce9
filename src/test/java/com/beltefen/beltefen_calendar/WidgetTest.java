/*
 * Tests the home-screen calendar widget under Robolectric. Each test writes agenda JSON into the
 * HomeWidgetPreferences shared preferences, then drives one of three paths: an update broadcast to
 * the provider, the list service's row factory, or the tap activity launched with a link. Helpers
 * read the shadow widget manager's stored views and apply them in a widget host, as a launcher
 * would. Every tap is checked through the next started activity, so each helper call consumes one
 * recorded start. The tests also share the zc_pick_at and zc_busy_at keys in the same preferences
 * file.
 */
package com.beltefen.beltefen_calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import app.diag.AgendaUtils;

/** The placed widget, its agenda list, and its taps. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Taken once per test instance; event times and the stored pick time are offsets from it, so
     * the code under test must read a clock close to this value.
     */
    private final long now = System.currentTimeMillis();

    private void agenda(String json) {
        // commit() writes synchronously, so the next factory or provider read already sees this
        // JSON.
        app.getSharedPreferences("HomeWidgetPreferences", 0).edit().putString("agenda_json", json).commit();
    }

    /** Places a widget and sends it APPWIDGET_UPDATE, as the launcher and Android do. */
    private int placeAndUpdate() {
        int id = shadowOf(manager).createWidget(CalendarWidgetProvider.class, R.layout.calendar_widget);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, CalendarWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Idling the main looper delivers the queued broadcast, so the provider has set the
        // widget's views before the id is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The widget's list as a launcher shows it: its views applied in a widget host, laid out. */
    private ListView hostedList(int id) {
        // Reads the shadow's per-widget records by field name to get the last RemoteViews the
        // provider pushed for this id.
        Map<Integer, Object> widgets = ReflectionHelpers.getField(shadowOf(manager), "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
        AppWidgetHostView host = new AppWidgetHostView(app);
        // Binds the host to the widget id before applying, so views applied inside it belong to
        // this widget.
        host.setAppWidget(id, null);
        return views.apply(app, host).findViewById(R.id.agenda_list);
    }

    /** The rows as the launcher gets them: from the bound service's factory, after a data change. */
    private RemoteViewsService.RemoteViewsFactory rows() {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(CalendarWidgetService.class)
                .create().get().onGetViewFactory(new Intent());
        // Called first, as the launcher does, so the factory has loaded the current agenda before
        // getCount or getViewAt.
        factory.onDataSetChanged();
        return factory;
    }

    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // A null parent inflates the row on its own, enough for reading texts and visibilities.
        return factory.getViewAt(position).apply(app, null);
    }

    /**
     * Taps a view of a row shown in the widget's list. The launcher's adapter shows the factory's
     * rows there; Robolectric's loads no data, so the row is handed to the list directly.
     */
    private String tapInList(ListView list, RemoteViews row, int viewId) {
        // Marks the row as a collection child, so its click fill-in intents are wired the way they
        // are inside a launcher's list.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View view = row.apply(app, list);
        // A one-entry array only sets the count to one; getView returns the already applied row
        // for that position.
        list.setAdapter(new ArrayAdapter<String>(app, 0, new String[]{""}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return view;
            }
        });
        // Measuring and laying out makes the list attach its child, without which getChildAt(0)
        // would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        View target = list.getChildAt(0).findViewById(viewId);
        // a tap on a row's root is the list's item click
        if (target == view) {
            // An item click merges the row's fill-in intent into the list's pending intent
            // template, which is how a root tap reaches the tap activity.
            list.performItemClick(view, 0, 0);
        } else {
            target.performClick();
        }
        return startedLink();
    }

    private String tappedLink(View view, int id) {
        view.findViewById(id).performClick();
        return startedLink();
    }

    private String startedLink() {
        // Pops the oldest recorded start, so two taps need two calls, in tap order.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetActionActivity.class.getName(), started.getComponent().getClassName());
        return started.getDataString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    /**
     * Builds one event whose title doubles as the key k, which the event link uses, for example
     * id=Review. Its time text is the title plus " time", its room is "Room 4", and it has one
     * reminder, "10m".
     */
    private String event(long start, long end, String title) {
        return "{\"s\":" + start + ",\"e\":" + end + ",\"t\":\"" + title + " time\",\"ti\":\"" + title
                + "\",\"k\":\"" + title + "\",\"c\":-16711936,\"lo\":\"Room 4\",\"lp\":true,\"r\":[\"10m\"]}";
    }

    @Test
    public void updateGivesWeekStripTapsAndListFromTheService() {
        agenda("{\"today\":[" + event(now - 60_000, now + 60_000, "Review") + "]}");
        int id = placeAndUpdate();
        View widget = shadowOf(manager).getViewFor(id);

        Calendar today = Calendar.getInstance();
        // Cell index counts from Sunday: a Wednesday has DAY_OF_WEEK 4, so cell 3, and only that
        // cell's background is visible.
        int cell = today.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        for (int i = 0; i < 7; i++) {
            assertEquals(i == cell ? View.VISIBLE : View.INVISIBLE, visibility(widget, AgendaUtils.dayBackgroundIds[i]));
        }
        assertEquals(AgendaUtils.dayNames[cell] + "\n" + today.get(Calendar.DAY_OF_MONTH),
                text(widget, AgendaUtils.dayLabelIds[cell]));
        // Locale.US keeps the digits ASCII so the link matches the activity's day format.
        String iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertEquals("zhedorcalendar://day?d=" + iso, tappedLink(widget, AgendaUtils.dayCellIds[cell]));
        assertEquals("zhedorcalendar://new", tappedLink(widget, R.id.widget_add));
        assertEquals("zhedorcalendar://render", tappedLink(widget, R.id.widget_refresh));

        ListView list = hostedList(id);
        assertEquals(CalendarWidgetService.class.getName(),
                ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent().getComponent().getClassName());
        // Row 0 is the only event, and tapping its root opens the event link built from its key.
        assertEquals("zhedorcalendar://event?id=Review", tapInList(list, rows().getViewAt(0), R.id.row_root));
    }

    @Test
    public void factoryRowsFollowBuildRowsOrderAndStyles() {
        // Events are given out of order; the factory sorts them into past Standup, live Review, a
        // now marker and upcoming Lunch, then appends the gap from "up", for five rows.
        agenda("{\"dict\":{\"hdr\":\"TODAY\",\"now\":\"NOW\"},\"today\":["
                + event(now + 3_600_000, now + 7_200_000, "Lunch") + ","
                + event(now - 7_200_000, now - 1_800_000, "Standup") + ","
                + event(now - 600_000, now + 1_200_000, "Review") + "],"
                + "\"up\":[{\"gap\":true,\"gl\":\"3h\",\"gt\":\"Free\",\"gd\":\"2026-12-21\"}]}");
        RemoteViewsService.RemoteViewsFactory rows = rows();
        assertEquals(5, rows.getCount());

        View past = row(rows, 0);
        assertEquals("Standup", text(past, R.id.row_title));
        // Only the first row carries the rail title from dict.hdr; the live row's is gone.
        assertEquals("TODAY", text(past, R.id.row_rail_title));
        assertEquals(View.VISIBLE, visibility(past, R.id.row_done));
        assertEquals(View.GONE, visibility(past, R.id.row_loc_wrap));
        assertEquals(View.GONE, visibility(past, R.id.row_loc));

        View live = row(rows, 1);
        assertEquals("Review", text(live, R.id.row_title));
        assertEquals(View.GONE, visibility(live, R.id.row_rail_title));
        // A live row hides the plain time and shows the alternate time, the "now" text and the
        // location pill.
        assertEquals(View.GONE, visibility(live, R.id.row_time));
        assertEquals("Review time", text(live, R.id.row_time_b));
        assertEquals("NOW", text(live, R.id.row_now_txt));
        assertEquals("Room 4", text(live, R.id.row_loc_pill));
        assertEquals(View.VISIBLE, visibility(live, R.id.row_live_bg));

        // Row 2 is the marker between the live and upcoming events, and it holds a TextClock.
        assertTrue(row(rows, 2).findViewById(R.id.now_time) instanceof android.widget.TextClock);

        View next = row(rows, 3);
        assertEquals("Lunch", text(next, R.id.row_title));
        assertEquals(View.GONE, visibility(next, R.id.row_done));
        assertEquals(View.VISIBLE, visibility(next, R.id.row_bell));
        assertEquals("10m", text(next, R.id.row_rem1));
        assertEquals(View.GONE, visibility(next, R.id.row_rem2));

        assertEquals("Free", text(row(rows, 4), R.id.gap_txt));
    }

    @Test
    public void emptyTodayGivesEmptyBlockAndWhyLinksToSettings() {
        agenda("{\"today\":[],\"empty\":\"Nothing planned\",\"add\":\"Add event\"}");
        // With no events and no "why", the single block shows the empty text and the add text, and
        // the rail title falls back to TODAY.
        View empty = row(rows(), 0);
        assertEquals("Nothing planned", text(empty, R.id.empty_txt));
        assertEquals("Add event", text(empty, R.id.empty_add_txt));
        assertEquals("TODAY", text(empty, R.id.empty_rail_title));

        // A "why" reason replaces the empty text, and "fix" replaces the add label, whose tap
        // target links to settings.
        agenda("{\"today\":[],\"empty\":\"Nothing planned\",\"why\":\"No calendar access\",\"fix\":\"Allow\"}");
        RemoteViewsService.RemoteViewsFactory rows = rows();
        assertEquals(1, rows.getCount());
        View why = row(rows, 0);
        assertEquals("No calendar access", text(why, R.id.empty_txt));
        assertEquals("Allow", text(why, R.id.empty_add_txt));
        // The list comes from a freshly placed widget; the hosted list supplies the click template
        // that the row's fill-in intent joins.
        assertEquals("zhedorcalendar://settings", tapInList(hostedList(placeAndUpdate()), rows.getViewAt(0), R.id.empty_add_wrap));
    }

    @Test
    public void malformedAgendaFallsBackToDefaultRows() {
        // Truncated JSON makes parsing throw; the factory logs the exception class under zc/widget
        // and keeps zero rows.
        agenda("{\"today\":[");
        assertEquals(0, rows().getCount());
        assertEquals("список плитки не собрался: JSONException", ShadowLog.getLogsForTag("zc/widget").get(0).msg);
    }

    private WidgetActionActivity tap(String link) {
        // Only onCreate runs, in which the activity handles the link and finishes itself.
        return Robolectric.buildActivity(WidgetActionActivity.class,
                new Intent(app, WidgetActionActivity.class).setData(Uri.parse(link))).create().get();
    }

    private String openedMain() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Links reach the main activity as the home_widget launch action, with the link as the
        // intent data.
        assertEquals("es.antonborri.home_widget.action.LAUNCH", started.getAction());
        return started.getDataString();
    }

    @Test
    public void dayTapIsRememberedForPlusWithinAMinute() {
        // A day tap stores the picked day and its time, and a "new" tap within a minute gets ?d=
        // with that day appended.
        assertTrue(tap("zhedorcalendar://day?d=2026-12-20").isFinishing());
        assertEquals("zhedorcalendar://day?d=2026-12-20", openedMain());
        tap("zhedorcalendar://new");
        assertEquals("zhedorcalendar://new?d=2026-12-20", openedMain());

        // 61 seconds before now is just past the one-minute window, so the next "new" tap keeps
        // its bare link.
        app.getSharedPreferences("HomeWidgetPreferences", 0).edit().putLong("zc_pick_at", now - 61_000).commit();
        tap("zhedorcalendar://new");
        assertEquals("zhedorcalendar://new", openedMain());
        tap("zhedorcalendar://event?id=7");
        assertEquals("zhedorcalendar://event?id=7", openedMain());
    }

    @Test
    public void renderUpdatesWidgetAndBackgroundWithoutOpeningTheApp() {
        int id = shadowOf(manager).createWidget(CalendarWidgetProvider.class, R.layout.calendar_widget);
        // The widget is created without an update, and earlier broadcasts are cleared, so indexes
        // 0 and 1 can only be render's.
        shadowOf(app).clearBroadcastIntents();
        assertTrue(tap("zhedorcalendar://render").isFinishing());

        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // The busy timestamp is written at or after now, when the render tap starts.
        assertTrue(app.getSharedPreferences("HomeWidgetPreferences", 0).getLong("zc_busy_at", 0) >= now);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(0).getAction());
        assertEquals(CalendarWidgetProvider.class.getName(), sent.get(0).getComponent().getClassName());
        assertEquals(id, sent.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        // The second broadcast is addressed to the home_widget background action and carries the
        // render link as data.
        assertEquals("es.antonborri.home_widget.action.BACKGROUND", sent.get(1).getAction());
        assertEquals("zhedorcalendar://render", sent.get(1).getDataString());
    }
}
