/*
 * Hosts the Flutter UI and answers its method-channel calls, which read pairing links, pick and
 * preview sounds, schedule reminders and toggle diagnostics. configureFlutterEngine creates the
 * channel and registers this activity as its handler. Until that happens, a pair link that arrives
 * in onNewIntent waits in pendingLink for the next "link" call. Sound picks keep the channel's
 * callback in pendingPickCallback and answer it later from onActivityResult. mediaPlayer and
 * ringtone hold the preview that is sounding, and releasePlayers clears both before each preview,
 * on stopPreview and on pause.
 */
package com.beltefen.beltefen_calendar;

import collections.MapUtils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import embedding.FlutterBaseActivity;

import startup.Initializer;

import callbacks.ResultCallback;

import channels.MethodCaller;

import closeable.CloseHelper;

import app.diag.AgendaUtils;
import app.diag.DiagLog;
import app.funcs.Pair;
import app.funcs.SynchronizedLazy;

import java.util.Map;
import java.util.Objects;

public final class MainActivity extends FlutterBaseActivity implements MethodCaller.CallHandler {
    public static final int NO_RESULT = 0;
    public final SynchronizedLazy lazyState;
    public MediaPlayer mediaPlayer;
    public MethodCaller methodChannel;
    public String pendingLink;
    public ResultCallback pendingPickCallback;
    public Ringtone ringtone;
    
    public MainActivity() {
        this.lazyState = new SynchronizedLazy(new Initializer(9));
    }
    
    public static String extractPairUri(final Intent intent) {
        if (intent != null && Objects.equals(intent.getAction(), "android.intent.action.VIEW")) {
            Uri data = intent.getData();
            if (data != null && Objects.equals(data.getScheme(), "zhedorcalendar") && Objects.equals(data.getHost(), "pair")) {
                return data.toString();
            }
        }
        return null;
    }
    
    /**
     * Each step has its own try, so a player in a bad state is still released and the ringtone is
     * still stopped. Both fields end null, so a second call finds nothing to stop.
     */
    public final void releasePlayers() {
        try {
            MediaPlayer mp = this.mediaPlayer;
            if (mp != null) {
                mp.stop();
            }
        }
        catch (final Exception ex) {
        }
        try {
            MediaPlayer mp = this.mediaPlayer;
            if (mp != null) {
                mp.release();
            }
        }
        catch (final Exception ex) {
        }
        this.mediaPlayer = null;
        try {
            final Ringtone ringtone = this.ringtone;
            if (ringtone != null) {
                ringtone.stop();
            }
        }
        catch (final Exception ex2) {
        }
        this.ringtone = null;
    }
    
    @Override
    public final void configureFlutterEngine() {
        // methodChannel stays null until this runs, and that null is what makes onNewIntent hold
        // links in pendingLink.
        final MethodCaller channel = new MethodCaller();
        channel.setMethodCallHandler(this);
        this.methodChannel = channel;
    }

    // Вызовы со стороны Flutter.
    @Override
    public final void onMethodCall(final String method, final Object arguments, final ResultCallback result) {
        // The picker calls return without replying, and their reply comes from onActivityResult.
        // Every other call, including an unknown method name, falls through to reply null.
        switch (method) {
            case "link": {
                // A link held before the channel existed goes first, once; else the link that
                // started the activity.
                final String link = this.pendingLink;
                this.pendingLink = null;
                result.reply(link != null ? link : extractPairUri(this.getIntent()));
                return;
            }
            case "pickSound":
                // A second pick started before the first returns overwrites the stored callback,
                // so only the latest caller gets an answer.
                this.pendingPickCallback = result;
                this.startActivityForResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION), 7811);
                return;
            case "pickFile":
                this.pendingPickCallback = result;
                this.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), 7812);
                return;
            case "preview": {
                // arguments must be a Map. String.valueOf turns a missing key into the text
                // "null", which preview treats as an unknown kind and plays as the default
                // notification sound.
                final Map args = (Map) arguments;
                this.preview(String.valueOf(args.get("kind")), String.valueOf(args.get("value")));
                break;
            }
            case "stopPreview":
                this.releasePlayers();
                break;
            case "schedule":
                // The argument is cast to String and passed unchanged, so a non-string argument
                // throws ClassCastException.
                AgendaUtils.scheduleReminders(this, (String) arguments);
                break;
            case "diag": {
                // Any value other than Boolean.TRUE, null included, turns diagnostics off. The
                // flag is saved under "on" in zc_diag and is also set on DiagLog.enabled for the
                // running process.
                final boolean on = Boolean.TRUE.equals(arguments);
                this.getSharedPreferences("zc_diag", Context.MODE_PRIVATE).edit().putBoolean("on", on).apply();
                DiagLog.enabled = on;
                break;
            }
        }
        result.reply(null);
    }

    /**
     * Plays a sound as a reminder item names it: a raw resource or a uri through MediaPlayer; the
     * default notification sound, or a uri MediaPlayer could not open, as a Ringtone.
     */
    public final void preview(final String kind, final String value) {
        this.releasePlayers();
        if (kind.equals("silent")) {
            return;
        }
        MediaPlayer mp = null;
        try {
            if (kind.equals("raw")) {
                // getIdentifier returns 0 for an unknown name. mp then stays null and the fallback
                // below plays the default notification sound.
                final int identifier = this.getResources().getIdentifier(value, "raw", this.getPackageName());
                mp = identifier == 0 ? null : MediaPlayer.create(this, identifier);
            }
            else if (kind.equals("uri")) {
                // prepare is synchronous, so an unreadable uri throws here and lands in the catch.
                mp = new MediaPlayer();
                mp.setDataSource(this, Uri.parse(value));
                mp.prepare();
            }
            if (mp != null) {
                mp.start();
            }
        }
        catch (final Exception ex) {
            mp.release();
            mp = null;
        }
        this.mediaPlayer = mp;
        // Example: a uri that fails to prepare is retried as a Ringtone on the same uri, and an
        // empty uri value or any other kind uses the default notification sound. If getRingtone
        // returns null, nothing plays.
        if (mp == null) {
            final Uri uri = kind.equals("uri") && value.length() > 0 ? Uri.parse(value) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            this.ringtone = RingtoneManager.getRingtone(this, uri);
            if (this.ringtone != null) {
                this.ringtone.play();
            }
        }
    }

    // 7811 — системный выбор мелодии, uri приходит через RingtoneManager.EXTRA_RINGTONE_PICKED_URI;
    // 7812 — SAF-выбор файла, там uri приходит в data самого intent'а.
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only the two picker codes are handled here. Any other code goes to the superclass.
        if (requestCode == 7811 || requestCode == 7812) {
            // The callback is taken and cleared before the uri is read, so a repeated result for
            // the same request finds null and sends no second reply.
            final ResultCallback pendingPickCallback = this.pendingPickCallback;
            this.pendingPickCallback = null;
            if (pendingPickCallback != null) {
                Uri uri;
                if (requestCode == 7811) {
                    uri = intent != null ? intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
                }
                else {
                    uri = intent != null ? intent.getData() : null;
                }
                // A cancelled pick or a missing uri replies null.
                if (resultCode == RESULT_OK && uri != null) {
                    String title = null;
                    // A ringtone pick takes its title from the Ringtone. It falls back to "Phone
                    // sound" when the Ringtone is null, has no title or throws.
                    if (requestCode != 7812) {
                        try {
                            final Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                            if (ringtone != null) {
                                final String ringtoneTitle = ringtone.getTitle(this);
                                if (ringtoneTitle != null) {
                                    title = ringtoneTitle;
                                }
                                else {
                                    title = "Phone sound";
                                }
                            }
                            else {
                                title = "Phone sound";
                            }
                        }
                        catch (final Exception ex) {
                            title = "Phone sound";
                        }
                    }
                    else {
                        try {
                            // Lasting read access keeps the file readable after restarts. If the
                            // provider refuses, the file is still used for now.
                            this.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        catch (final Exception ex) {
                        }
                        try {
                            // The _display_name column gives the file name, so a picked song.mp3
                            // replies with the title song.mp3. A null cursor, no row, a missing
                            // column or an exception gives "Audio file".
                            final Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
                            if (cursor == null) {
                                title = "Audio file";
                            }
                            else {
                                String displayName = null;
                                try {
                                    final int columnIndex = cursor.getColumnIndex("_display_name");
                                    if (cursor.moveToFirst() && columnIndex >= 0) {
                                        displayName = cursor.getString(columnIndex);
                                    }
                                }
                                catch (final Throwable t) {
                                    // The cursor is closed with the throwable attached, and the
                                    // throwable is rethrown. An Exception then reaches the outer
                                    // catch, which sets the fallback title.
                                    CloseHelper.closeFinally(cursor, t);
                                    throw t;
                                }
                                cursor.close();
                                if (displayName != null) {
                                    title = displayName;
                                }
                                else {
                                    title = "Audio file";
                                }
                            }
                        }
                        catch (final Exception ex2) {
                            title = "Audio file";
                        }
                    }
                    pendingPickCallback.reply(MapUtils.mapOf(new Pair("uri", uri.toString()), new Pair("title", title)));
                    return;
                }
                pendingPickCallback.reply(null);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, a later "link" call with no pending link reads this newest intent
        // instead of the one that started the activity.
        this.setIntent(intent);
        final String extractPairUri = extractPairUri(intent);
        if (extractPairUri != null) {
            // If the channel exists, the link is pushed to Flutter at once. Otherwise it waits in
            // pendingLink, and a newer link overwrites an older one.
            final MethodCaller methodChannel = this.methodChannel;
            if (methodChannel != null) {
                methodChannel.invokeMethod("link", extractPairUri, null);
            }
            else {
                this.pendingLink = extractPairUri;
            }
        }
    }
    
    @Override
    public final void onPause() {
        this.releasePlayers();
        super.onPause();
    }

}
