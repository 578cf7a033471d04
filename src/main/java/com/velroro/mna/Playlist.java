package com.velroro.mna;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A {@link FileTask} loads or saves it among the app's private files,
 * and an {@link ExpandTask} builds it from the arrays of its files, titles, descriptions and
 * track types.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public final List<Track> tracks = new ArrayList<Track>();

    private Playlist() {
    }

    /** Builds the playlist that the FileTask loaded. */
    Playlist(final FileTask fileTask, final Context context) {
        final Playlist loaded = fileTask.playlist;
        this.id = loaded.id;
        this.name = loaded.name;
        this.title = loaded.title;
        this.author = loaded.author;
        this.description = loaded.description;
        this.artwork = loaded.artwork;
        this.tracks.addAll(loaded.tracks);
    }

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(final String file, final String title, final String description, final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Loads a playlist, or saves the one it was made with, together with the time of saving. Its
     * state is set from another thread, and a load whose state turns CANCELLED stops.
     */
    public static final class FileTask {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;

        public FileTask() {
            this(new Playlist());
        }

        public FileTask(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return (this.state == State.CANCELLED);
        }

        /** Throws FileNotFoundException when the app has no such private file. */
        public void load(final Context context, final String filename) throws IOException {
            if (this.isCancelled() == true) {
                return;
            }

            this.state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                this.timestamp = in.readLong();
                this.playlist.id = readString(in);
                this.playlist.name = readString(in);
                this.playlist.title = readString(in);
                this.playlist.author = readString(in);
                this.playlist.description = readString(in);
                this.playlist.artwork = readString(in);
                for (int count = in.readInt(); (count > 0) && (this.isCancelled() == false); count--) {
                    this.playlist.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
            }
            catch (final IOException iOException) {
                this.state = State.FAILED;
                throw iOException;
            }

            if (this.isCancelled() == false) {
                this.state = State.FINISHED;
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            this.state = State.RUNNING;
            this.timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(this.timestamp);
                writeString(out, this.playlist.id);
                writeString(out, this.playlist.name);
                writeString(out, this.playlist.title);
                writeString(out, this.playlist.author);
                writeString(out, this.playlist.description);
                writeString(out, this.playlist.artwork);
                out.writeInt(this.playlist.tracks.size());
                for (final Track track : this.playlist.tracks) {
                    writeString(out, track.file);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            }
            catch (final IOException iOException) {
                this.state = State.FAILED;
                throw iOException;
            }

            this.state = State.FINISHED;
        }

        private static void writeString(final DataOutputStream out, final String string) throws IOException {
            out.writeBoolean(string != null);
            if (string != null) {
                out.writeUTF(string);
            }
        }

        private static String readString(final DataInputStream in) throws IOException {
            return ((in.readBoolean() == true) ? in.readUTF() : null);
        }
    }

    /**
     * Builds a playlist from its id, name and details and from four arrays, one track per entry.
     * The arrays line up only when they are of one length.
     */
    public static final class ExpandTask {
        public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile State state = State.PENDING;
        public String title;
        public String author;
        public String description;
        public String artwork;
        private final String id;
        private final String name;
        /** Null once arrays that can't be lined up were added. */
        private List<Track> tracks = new ArrayList<Track>();

        public ExpandTask(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public ExpandTask addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            if (this.state == State.PENDING) {
                this.state = State.RUNNING;
            }

            if ((files.length != titles.length) || (files.length != descriptions.length) || (files.length != trackTypes.length)) {
                this.tracks = null;
                return this;
            }

            for (int i = 0; (i < files.length) && (this.isCancelled() == false); i++) {
                this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }

            return this;
        }

        /** Returns null where the arrays couldn't be lined up or the task was cancelled. */
        public Playlist build() {
            if ((this.tracks == null) || (this.isCancelled() == true)) {
                return null;
            }

            final Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.title = this.title;
            playlist.author = this.author;
            playlist.description = this.description;
            playlist.artwork = this.artwork;
            playlist.tracks.addAll(this.tracks);
            this.state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return (this.state == State.CANCELLED);
        }
    }
}
