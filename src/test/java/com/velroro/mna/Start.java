package com.velroro.mna;

import static com.velroro.mna.PlaylistManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The start: plays the app's caller, and the host's part that Robolectric leaves out (it records
 * a started service but doesn't run it). Not a test; run it as
 * {@code mvn -B -q test -Dtest=Start} with -Dcache=NAME -Durls=U1,U2, -Dplaylist=NAME, or
 * -Dcolumns=N -Dqualifiers=Q. It prints each local broadcast of the app: its action, then its
 * extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Prefix of the playlist actions that host() listens for; a playlist broadcast whose action
     * does not start with it is not kept.
     */
    static final String PLAYLIST = "com.velroro.mna.Audioplayer_1603688778_3b2ab4fabc.PlaylistManager.broadcast.";
    static boolean print;
    /**
     * Shared by send() and runStartedServices() and never reset, so every startCommand in a run
     * gets a new id: 1, 2, 3 and so on.
     */
    private static int startId;

    @Test
    public void start() {
        print = true;
        // Must come first, so AsyncTasks already run inline and the receiver is registered before
        // any service broadcasts.
        host();
        String cache = System.getProperty("cache");
        String playlist = System.getProperty("playlist");
        String columns = System.getProperty("columns");
        // With no -Durls, "".split(",") gives one empty string, so urls[0] exists. With -Durls=a,b
        // the service is sent DOWNLOAD a, DOWNLOAD b, then DELETE a.
        if (cache != null) { cache(cache, System.getProperty("urls", "").split(",")); }
        if (playlist != null) { playlist(playlist); }
        // A value that is not a number throws NumberFormatException here.
        if (columns != null) { System.out.println("span count " + columns(Integer.parseInt(columns), System.getProperty("qualifiers"))); }
    }

    static void cache(String name, String[] urls) {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        send(service, cacheIntent("LOAD_CACHE").putExtra("com.velroro.mna.extra.FILENAME", name));
        for (String url : urls) { send(service, cacheIntent("DOWNLOAD").putExtra("com.velroro.mna.extra.FROM_URI", url)); }
        send(service, cacheIntent("DELETE").putExtra("com.velroro.mna.extra.FROM_URI", urls[0]));
        send(service, cacheIntent("SAVE_CACHE"));
        // Runs what the service started while it was being destroyed.
        service.destroy();
        runStartedServices();
        // As after a restart: the map held in memory is gone.
        AudioCacheService.putCacheMap(name, null);
        service = Robolectric.buildService(AudioCacheService.class).create();
        send(service, cacheIntent("LOAD_CACHE").putExtra("com.velroro.mna.extra.FILENAME", name));
        AudioCacheControl control = bind(service);
        for (String url : urls) {
            System.out.println(url + " isCached=" + control.isCached(url) + " getFilePath=" + control.getFilePath(url));
        }
        service.destroy();
        runStartedServices();
    }

    static void playlist(String name) {
        setCurrentPlaylist(new Playlist.ExpandTask(name, name).build());
        ServiceController<PlaylistManager> service =
                Robolectric.buildService(PlaylistManager.class).create();
        send(service, expandIntent(R.array.playlist_titles).putExtra(EXTRA_FILENAME, name));
        // Cleared after expanding, so the tracks printed below are whatever the load leaves as the
        // current playlist.
        setCurrentPlaylist(null);
        send(service, createLoadIntent(RuntimeEnvironment.getApplication(), name));
        for (Playlist.Track track : getCurrentPlaylist().tracks) {
            System.out.println("track " + track.file + " | " + track.title + " | " + track.description + " | " + track.trackType);
        }
        service.destroy();
    }

    /** Shows a RecyclerView with a ColumnGridLayoutManager in an Activity and gives the span count after its first layout. */
    static int columns(int columnCount, String qualifiers) {
        // Set before the Activity is built, so its configuration uses these qualifiers.
        if (qualifiers != null) { RuntimeEnvironment.setQualifiers(qualifiers); }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, columnCount);
        list.setLayoutManager(layoutManager);
        activity.setContentView(list);
        // The first layout pass happens only when the main looper runs. Reading the span count
        // before this would give the constructor's value.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    static Intent cacheIntent(String action) {
        return new Intent("com.velroro.mna.AudioCache.action." + action);
    }

    /** The playlist's four arrays, with the titles given by the caller, saved after expanding. */
    static Intent expandIntent(int titlesResId) {
        return new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, titlesResId)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheControl bind(ServiceController<AudioCacheService> service) {
        // onBind must return a ServiceBinder, or this throws ClassCastException.
        return ((ServiceBinder<AudioCacheControl>) service.get().onBind(service.getIntent())).getService();
    }

    /**
     * The host's part: AsyncTasks run on the calling thread, and each local broadcast of the app
     * is kept as a line, its action then its extras. Returns those lines.
     */
    static List<String> host() {
        // Runs each AsyncTask on the thread that executes it, so its result is ready once the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<String> lines = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR" }) {
            filter.addAction("com.velroro.mna.AudioCache.broadcast." + event);
        }
        for (String event : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR" }) {
            filter.addAction(PLAYLIST + event);
        }
        // Lets broadcasts that carry the default category match as well; ones with no category
        // match without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(intent.getAction());
                Bundle extras = intent.getExtras();
                // Keys are sorted so that lines compare the same from run to run. Null extras
                // leave just the action.
                for (String key : extras != null ? new TreeSet<String>(extras.keySet()) : new TreeSet<String>()) {
                    // Only the part after the last dot is kept: "com.velroro.mna.extra.FROM_URI"
                    // prints as FROM_URI. A key with no dot prints whole, since -1 + 1 is 0.
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
                lines.add(line.toString());
                if (print) { System.out.println(line); }
            }
        }, filter);
        return lines;
    }

    /** Hands the service an intent, as Android's startService does, then runs what it started. */
    static void send(ServiceController<?> service, Intent intent) {
        service.withIntent(intent).startCommand(0, ++startId);
        runStartedServices();
    }

    /** Runs each service that was started, in turn, until none is left. */
    static void runStartedServices() {
        idle();
        // Services started by one run join the queue and are run by this same loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                // The intent must name its component explicitly. A class that is not a Service
                // throws ClassCastException.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
                idle();
                service.destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /** Waits for the services' worker threads, then runs what they posted to the main thread. */
    static void idle() {
        // Worker loopers go first, so what they post to the main thread runs in the same call.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) { shadowOf(looper).idle(); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
