/*
 * Drives the PlaylistManager service as Android would and checks the local broadcasts it sends.
 * Before each test, Start.host runs AsyncTasks on the calling thread and records each broadcast as
 * a line, and then a service is created; it is destroyed after the test. Tests seed the shared
 * current playlist, hand intents over through Start.send, and compare the recorded lines with the
 * playlist state.
 */
package com.velroro.mna;

import static com.velroro.mna.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each line is the action, then the extras sorted by key, with each key cut after its last
     * dot, e.g. PLAYLIST + "PLAYLIST_SAVED FILENAME=expand".
     */
    private List<String> broadcasts;
    private ServiceController<PlaylistManager> service;

    @Before
    public void setUp() {
        broadcasts = Start.host();
        service = Robolectric.buildService(PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void expandGivesTheCurrentPlaylistItsTracksAndSavesIt() {
        setCurrentPlaylist(new Playlist.ExpandTask("expand", "Expand").build());
        // With save after expanding and a file name, one send fills the tracks from the four
        // arrays and then writes the file.
        Start.send(service, Start.expandIntent(R.array.playlist_titles).putExtra(EXTRA_FILENAME, "expand"));
        assertEquals(Arrays.asList(Start.PLAYLIST + "PLAYLIST_EXPANDED PLAYLIST_ID=expand", Start.PLAYLIST + "PLAYLIST_SAVED FILENAME=expand"), broadcasts);
        Playlist expanded = getCurrentPlaylist();
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertFalse(isSavingOrExpanding(app));
    }

    @Test
    public void unevenArraysAndASaveWithoutAFileNameEndInErrors() {
        setCurrentPlaylist(new Playlist.ExpandTask("uneven", "Uneven").build());
        // Titles from a framework array don't match the app's other three arrays, so expanding
        // fails.
        Start.send(service, Start.expandIntent(android.R.array.emailAddressTypes));
        // Without EXTRA_FILENAME the save fails, and its error carries only the status.
        Start.send(service, new Intent(ACTION_SAVE));
        assertEquals(Arrays.asList(Start.PLAYLIST + "ERROR PLAYLIST_ID=uneven STATUS=ERROR_EXPANDING", Start.PLAYLIST + "ERROR STATUS=ERROR_SAVING"), broadcasts);
    }

    @Test
    public void loadBringsBackTheSavedPlaylistAndItsTracks() {
        // Start.playlist expands and saves under this name, clears the current playlist, then
        // loads, so the load's line comes at index 2, after the expanded and saved lines.
        Start.playlist("load");
        assertEquals(Start.PLAYLIST + "PLAYLIST_LOADED FILENAME=load PLAYLIST_ID=load", broadcasts.get(2));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("track_2.mp3", loaded.tracks.get(1).file);
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
    }

    @Test
    public void aMissingOrStaleFileIsNotLoaded() throws InterruptedException {
        Start.send(service, createLoadIntent(app, "absent"));
        setCurrentPlaylist(new Playlist.ExpandTask("stale", "Stale").build());
        Start.send(service, new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "stale"));
        // Ages the file past the 1 ms limit of the next load, so it is reported STALE.
        Thread.sleep(5);
        Start.send(service, createLoadIntent(app, "stale").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(Arrays.asList(Start.PLAYLIST + "PLAYLIST_NOT_LOADED FILENAME=absent STATUS=NOT_FOUND",
                Start.PLAYLIST + "PLAYLIST_SAVED FILENAME=stale",
                Start.PLAYLIST + "PLAYLIST_NOT_LOADED FILENAME=stale STATUS=STALE"), broadcasts);
    }

    @Test
    public void cancelStopsTheLoadAndTheExpand() {
        setCurrentPlaylist(new Playlist.ExpandTask("cancel", "Cancel").build());
        Start.send(service, new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "cancel"));
        Start.send(service, new Intent(ACTION_CANCEL));
        // Drops what the save and the cancel sent, so only the later errors are compared.
        broadcasts.clear();
        // After the cancel, both the load and the expand end cancelled; the expand also reports
        // ERROR_EXPANDING.
        Start.send(service, createLoadIntent(app, "cancel"));
        Start.send(service, Start.expandIntent(R.array.playlist_titles));
        assertEquals(Arrays.asList(Start.PLAYLIST + "ERROR FILENAME=cancel STATUS=CANCELLED_LOADING",
                Start.PLAYLIST + "ERROR PLAYLIST_ID=cancel STATUS=CANCELLED_EXPANDING",
                Start.PLAYLIST + "ERROR PLAYLIST_ID=cancel STATUS=ERROR_EXPANDING"), broadcasts);
    }
}
