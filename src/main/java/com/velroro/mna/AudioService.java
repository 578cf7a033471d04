package com.velroro.mna;

/**
 * The player's side of the playlist manager: it keeps the playlist it was last told of as the
 * one that it plays.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
