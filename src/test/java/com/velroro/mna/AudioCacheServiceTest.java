package com.velroro.mna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A 100 KiB body; the download's last progress must equal its length.
     */
    private static final byte[] AUDIO = new byte[100 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    private List<String> broadcasts;
    private ServiceController<AudioCacheService> service;

    /** A server on this machine: /a.mp3 is audio, /page.html a page, and anything else is missing. */
    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every path gets the same body, so only the status code and Content-Type mark a
            // failure.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) { body.write(AUDIO); }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        broadcasts = Start.host();
        service = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        Start.runStartedServices();
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheUrlShowsItsProgressAndSavesTheBatch() throws IOException {
        Start.send(service, load("download"));
        // Heard after the service's own receiver, while the download's notification is up.
        final List<Integer> shown = new ArrayList<Integer>();
        IntentFilter progress = new IntentFilter("com.velroro.mna.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progress);
        Start.send(service, download(url));
        // The first ERROR comes from loading a file that was never saved; the download then saves
        // the batch.
        assertEquals(Arrays.asList("ERROR", "STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), events());
        AudioCacheControl control = Start.bind(service);
        assertTrue(control.isCached(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(control.getFilePath(url)).toPath()));
        // The last progress shown equals the body length, so the notification reaches full.
        assertEquals(AUDIO.length, (int) shown.get(shown.size() - 1));
    }

    @Test
    public void serverErrorsAndUnacceptableTypesEndInError() {
        Start.send(service, load("errors"));
        for (String failing : new String[] { url.replace("a.mp3", "missing.mp3"), url.replace("a.mp3", "page.html") }) {
            // Cleared each round so each failure's events are checked alone.
            broadcasts.clear();
            Start.send(service, download(failing));
            assertEquals(CacheItem.CacheStatus.ERROR, Start.bind(service).getItem(failing).status);
            assertTrue(events().contains("ERROR"));
        }
    }

    @Test
    public void autoplaySendsItsIntentAndACachedUrlIsAlreadyInCache() {
        Start.send(service, load("autoplay"));
        // The pending intent is sent once the started work runs, so "play" is the first broadcast.
        Start.bind(service).download(url, false, true, PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        Start.runStartedServices();
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        broadcasts.clear();
        // The URL is now cached, so a second download only reports READY and ALREADY_IN_CACHE.
        Start.send(service, download(url));
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events());
        // No download was started, so none is left counted in the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        Start.send(service, load("delete"));
        Start.send(service, download(url));
        String path = Start.bind(service).getFilePath(url);
        broadcasts.clear();
        Start.send(service, Start.cacheIntent("DELETE").putExtra("com.velroro.mna.extra.FROM_URI", url));
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), events());
        assertFalse(new File(path).exists());
        assertFalse(Start.bind(service).isCached(url));
    }

    @Test
    public void saveAndLoadBringTheMapBackAfterARestart() {
        String other = url.replace("a.mp3", "b.mp3");
        Start.cache("restart", new String[] { url, other });
        List<String> events = events();
        // The file did not exist on its first load, hence the leading ERROR.
        assertEquals("ERROR", events.get(0));
        assertEquals(Arrays.asList("SAVED", "LOADED"), events.subList(events.size() - 2, events.size()));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("restart");
        assertFalse(loaded.isCached(url));
        assertTrue(loaded.isCached(other));
    }

    @Test
    public void aLoadWaitsForTheRunningSave() {
        Start.send(service, load("saving"));
        // Start IDs 1 and 2 are sent without running started services, so the save is still
        // running when the load arrives.
        service.withIntent(Start.cacheIntent("SAVE_CACHE")).startCommand(0, 1);
        service.withIntent(load("waiting")).startCommand(0, 2);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Only the saver was started; the load is held until the save ends.
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        broadcasts.clear();
        Start.runStartedServices();
        // The held load then runs and finds no "waiting" file, hence ERROR.
        assertEquals(Arrays.asList("SAVED", "ERROR"), events());
    }

    @Test
    public void aFileLeftWhileItLoadedCanBeLoadedAgain() {
        Start.send(service, load("left"));
        Start.send(service, Start.cacheIntent("SAVE_CACHE"));
        Start.send(service, load("stay"));
        // Dropping the held map makes the next load of "left" read the file again.
        AudioCacheService.putCacheMap("left", null);
        // "stay" is requested while "left" is still loading.
        service.withIntent(load("left")).startCommand(0, 1);
        service.withIntent(load("stay")).startCommand(0, 2);
        Start.runStartedServices();
        Start.send(service, load("left"));
        broadcasts.clear();
        // After the reload, another load of "left" reports only LOADED.
        Start.send(service, load("left"));
        assertEquals(Arrays.asList("LOADED"), events());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        Start.send(service, load("first"));
        service.withIntent(download(url)).startCommand(0, 1);
        // The download runs after the switch to "second", yet it is recorded in "first".
        service.withIntent(load("second")).startCommand(0, 2);
        Start.runStartedServices();
        assertTrue(events().contains("DOWNLOADED"));
        assertTrue(AudioCacheMap.load(app, "first").isCached(url));
        assertFalse(Start.bind(service).hasItem(url));
    }

    @Test
    public void theBinderHandsOnTheServiceAndItsSettersReportTheStatus() {
        Start.send(service, load("bound"));
        broadcasts.clear();
        AudioCacheControl control = Start.bind(service);
        control.setProgressWithStatus("key", 40, CacheItem.CacheStatus.QUEUED);
        // Sets the cached flag without a status broadcast; only the setter above reports one.
        control.setItemFlag("key", true);
        assertEquals(40, control.getItem("key").progress);
        assertTrue(control.isCached("key"));
        // Broadcasts are delivered only once the main looper idles.
        Start.idle();
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED"), events());
    }

    private static Intent load(String filename) {
        return Start.cacheIntent("LOAD_CACHE").putExtra("com.velroro.mna.extra.FILENAME", filename);
    }

    private static Intent download(String url) {
        return Start.cacheIntent("DOWNLOAD").putExtra("com.velroro.mna.extra.FROM_URI", url);
    }

    /** Each broadcast's last word of its action, and its status where it has one. */
    private List<String> events() {
        List<String> events = new ArrayList<String>();
        for (String line : broadcasts) {
            // E.g. "a.b.STATUS_CHANGE STATUS=QUEUED KEY=x" gives "STATUS_CHANGE QUEUED"; other
            // extras are dropped.
            String action = line.split(" ")[0];
            String event = action.substring(action.lastIndexOf('.') + 1);
            Matcher status = Pattern.compile(" STATUS=(\\w+)").matcher(line);
            events.add(status.find() ? event + " " + status.group(1) : event);
        }
        return events;
    }
}
