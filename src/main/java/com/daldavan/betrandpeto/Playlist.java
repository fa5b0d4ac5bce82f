/*
 * An immutable playlist whose items are a read-only list. PlaylistLoader reads and writes it in a
 * binary data-stream format: a long save time, then id and name, the play settings, a track count
 * and four strings per track. save writes the fields in exactly the order load reads them, so the
 * two must change together. PlaylistExpander builds a playlist from parallel arrays. Both helpers
 * poll a volatile state, so another thread can cancel them, and both record in that state how far
 * they got.
 */
package com.daldavan.betrandpeto;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and name, how it plays (shuffle, the track and the position in milliseconds
 * it starts at, repeat) and its tracks.
 */
final class Playlist {
  final String id;
  final String name;
  final boolean shuffle;
  final int startIndex;
  final boolean repeat;
  final int startPosition;
  final List<AudioItem> items;

  /**
   * The playlist that the loader read.
   */
  Playlist(PlaylistLoader loader, Context context) {
    // Copies the loader's playlist fields. The loader must hold a playlist, which either a load
    // that read the header or the one-argument constructor supplies.
    this(loader.playlist.id, loader.playlist.name, loader.playlist.shuffle,
        loader.playlist.startIndex, loader.playlist.repeat, loader.playlist.startPosition,
        loader.playlist.items);
  }

  private Playlist(String id, String name, boolean shuffle, int startIndex, boolean repeat,
                   int startPosition, List<AudioItem> items) {
    this.id = id;
    this.name = name;
    this.shuffle = shuffle;
    this.startIndex = startIndex;
    this.repeat = repeat;
    this.startPosition = startPosition;
    // Only a read-only view is kept; the given list is not copied, so the caller must not change
    // it afterwards. build passes in a fresh copy.
    this.items = Collections.unmodifiableList(items);
  }

  /**
   * Loads a playlist from, or saves one to, the app's private file of a name. The file holds the
   * time it was saved, the playlist's fields and then the four fields of each track.
   */
  static final class PlaylistLoader {

    enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Set to CANCELLED from another thread to stop a running load.
     */
    volatile LoadState state = LoadState.PENDING;
    /**
     * When the file was saved, in milliseconds since the epoch.
     */
    long timestamp;
    /**
     * Set by load once the header and tracks have been read, even if the load was cancelled
     * partway through the tracks; in that case it holds only the tracks read.
     */
    private Playlist playlist;

    PlaylistLoader() {
    }

    PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    /**
     * A file that ends too early leaves the state FAILED; it throws FileNotFoundException when
     * there is no file.
     */
    void load(Context context, String filename) throws IOException {
      // A load cancelled before it starts keeps the CANCELLED state and reads nothing.
      if (isCancelled())
        return;
      state = LoadState.RUNNING;
      try (DataInputStream in = new DataInputStream(
          new BufferedInputStream(context.openFileInput(filename)))) {
        // The fields are read in the same order that save writes them.
        timestamp = in.readLong();
        final String id = in.readUTF();
        final String name = in.readUTF();
        final boolean shuffle = in.readBoolean();
        final int startIndex = in.readInt();
        final boolean repeat = in.readBoolean();
        final int startPosition = in.readInt();
        // count comes from the file; if it exceeds the tracks actually present, the read ends in
        // EOFException and FAILED.
        final int count = in.readInt();
        final List<AudioItem> items = new ArrayList<>();
        // Stops early when cancelled; the playlist then holds only the tracks read so far.
        for (int i = 0; i < count && !isCancelled(); i++)
          items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        playlist = new Playlist(id, name, shuffle, startIndex, repeat, startPosition, items);
        // A cancel during the read keeps the state CANCELLED rather than DONE.
        if (!isCancelled())
          state = LoadState.DONE;
      } catch (EOFException e) {
        // Only a truncated file is caught here; other IOExceptions, including a missing file, pass
        // to the caller.
        state = LoadState.FAILED;
      }
    }

    void save(Context context, String filename) throws IOException {
      // The saved time is the moment of saving, and this loader's timestamp field is updated to
      // match.
      timestamp = System.currentTimeMillis();
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
          context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
        out.writeLong(timestamp);
        // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes.
        out.writeUTF(playlist.id);
        out.writeUTF(playlist.name);
        out.writeBoolean(playlist.shuffle);
        out.writeInt(playlist.startIndex);
        out.writeBoolean(playlist.repeat);
        out.writeInt(playlist.startPosition);
        // save needs a playlist, either from the one-argument constructor or from an earlier load.
        out.writeInt(playlist.items.size());
        for (AudioItem item : playlist.items) {
          out.writeUTF(item.path);
          out.writeUTF(item.title);
          out.writeUTF(item.description);
          out.writeUTF(item.trackType);
        }
      }
    }
  }

  /**
   * Makes a playlist of the tracks that parallel arrays describe.
   */
  static final class PlaylistExpander implements Cancellable {

    enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

    volatile ExpandState state = ExpandState.PENDING;
    /**
     * The play settings start as false and 0, and they can be set before build.
     */
    boolean shuffle;
    int startIndex;
    boolean repeat;
    int startPosition;
    private final String id;
    private final String name;
    private final List<AudioItem> items = new ArrayList<>();

    PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * Adds one track for each entry of the arrays, until cancelled.
     */
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                            String[] trackTypes) {
      // A cancelled expander adds nothing and stays CANCELLED. Calling expand again appends more
      // tracks.
      if (!isCancelled()) {
        state = ExpandState.RUNNING;
        // files sets the count, and every other array must be at least as long; with three files,
        // indices 0 to 2 of each array are read.
        for (int i = 0; i < files.length && !isCancelled(); i++)
          items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
        if (!isCancelled())
          state = ExpandState.DONE;
      }
      return this;
    }

    Playlist build() {
      // Copies items, so later expand calls do not change a playlist already built.
      return new Playlist(id, name, shuffle, startIndex, repeat, startPosition,
          new ArrayList<>(items));
    }

    @Override
    public void cancel() {
      // The state is checked between tracks, so an expand running on another thread stops after
      // its current track.
      state = ExpandState.CANCELLED;
    }

    @Override
    public boolean isCancelled() {
      return state == ExpandState.CANCELLED;
    }
  }
}
