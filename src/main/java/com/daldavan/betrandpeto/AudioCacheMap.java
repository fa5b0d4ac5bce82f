/*
 * Keeps cache entries in insertion order. Once more than maxEntries are held, it drops the eldest
 * entry, deletes that entry's file in the background and tells deleteListener. Getters return a
 * default CacheItem for an unknown key without storing it, while setters create the entry on first
 * use, so a setter can evict another entry. Every access to items is synchronized on the map; load
 * and save hold the lock only around each put or the snapshot, so file I/O runs without it.
 */
package com.daldavan.betrandpeto;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a track's URL to its CacheItem, at most maxEntries of them. It is saved in a
 * private file of the app, one line per entry: key, path, cached, state and progress, separated by
 * tabs.
 */
public class AudioCacheMap {

  /**
   * Built with the default size and no delete listener.
   */
  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();

  /**
   * Told when the file of an entry that was dropped for the size limit has been deleted.
   */
  interface DeleteListener {
    void onDeleted(String key, String path, boolean success);
  }

  /**
   * Told by setState when a state actually changes; may be null.
   */
  StatusListener statusListener;
  DeleteListener deleteListener;

  private final Map<String, CacheItem> items;

  AudioCacheMap() {
    this(AudioCacheService.defaultCacheSize(), null);
  }

  AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
    items = new LinkedHashMap<String, CacheItem>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Called after every put, including the puts made by item() and putAll. For example, with
        // maxEntries 3 a fourth key gives size 4, which is above 3, so the eldest entry is
        // removed.
        if (size() <= maxEntries)
          return false;
        final String key = eldest.getKey();
        final String path = eldest.getValue().path;
        // Only a file that exists is deleted, but the entry is dropped either way. deleteListener
        // is read when the deletion finishes, so a listener set after eviction is still told.
        if (new File(path).exists())
          new FileDeleter(success -> {
            if (AudioCacheMap.this.deleteListener != null)
              AudioCacheMap.this.deleteListener.onDeleted(key, path, success);
          }).execute(path);
        return true;
      }
    };
  }

  synchronized CacheItem getItem(String key) {
    final CacheItem item = items.get(key);
    // An unknown key yields a fresh default item (empty path, not cached, READY, progress 0) that
    // is not stored, so lookups never grow the map or trigger eviction.
    return item != null ? item : CacheItem.empty();
  }

  synchronized boolean hasFile(String key) {
    return getItem(key).cached;
  }

  synchronized String getPath(String key) {
    return getItem(key).path;
  }

  /**
   * Not synchronized itself, because getPath takes the lock.
   */
  String getFileName(String key) {
    return new File(getPath(key)).getName();
  }

  /**
   * Unlike getItem, this tells a stored default entry apart from an absent one.
   */
  synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  synchronized void setCached(String key, boolean cached) {
    item(key).cached = cached;
  }

  synchronized void setState(String key, CacheItem.State state) {
    final CacheItem item = item(key);
    // The listener is told only on a change, so setting the same state again sends nothing.
    if (item.state != state) {
      item.state = state;
      if (statusListener != null)
        statusListener.onStatusChanged(key, state);
    }
  }

  synchronized void setProgress(String key, int percent) {
    item(key).progress = percent;
  }

  /**
   * Progress is stored before the state, so a listener called from setState already sees the new
   * percent.
   */
  synchronized void setProgress(String key, int percent, CacheItem.State state) {
    setProgress(key, percent);
    setState(key, state);
  }

  synchronized void setPath(String key, String path) {
    item(key).path = path;
  }

  /**
   * Android points java.io.tmpdir at the app's own cache directory.
   */
  String getDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
  }

  /**
   * The path that a download of the key is written to, named after the key.
   */
  String getTempPath(String key) {
    return new File(getDirectory(), key.replaceAll("[^\\w.-]", "_")).getPath();
  }

  /**
   * Takes in the other map's entries; they replace this map's entries of the same key.
   */
  synchronized void mergeFrom(AudioCacheMap other) {
    // Locks this map and then other. Keys new to this map are appended in other's order, and if
    // the total passes maxEntries this map's eldest entries are evicted.
    synchronized (other) {
      items.putAll(other.items);
    }
  }

  /**
   * Reads the entries of the app's private file of that name, until cancelled.
   */
  void load(Context context, String filename, Cancellable cancel) throws IOException {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        context.openFileInput(filename), StandardCharsets.UTF_8))) {
      // Cancellation is checked before each line, so a cancelled load stops with the entries read
      // so far left in the map.
      for (String line; !cancel.isCancelled() && (line = in.readLine()) != null; ) {
        // The limit of -1 keeps trailing empty fields, so they still count toward the five.
        final String[] fields = line.split("\t", -1);
        // One malformed line aborts the whole load with an IOException; the entries put before it
        // remain.
        if (fields.length != 5)
          throw new IOException("Not a cache entry: " + line);
        final CacheItem item = new CacheItem();
        item.path = fields[1];
        item.cached = Boolean.parseBoolean(fields[2]);
        // NumberFormatException extends IllegalArgumentException, so this one catch covers both an
        // unknown state name and a bad number.
        try {
          item.state = CacheItem.State.valueOf(fields[3]);
          item.progress = Integer.parseInt(fields[4]);
        } catch (IllegalArgumentException e) {
          throw new IOException("Not a cache entry: " + line, e);
        }
        // The lock is taken per entry, so readers are held up only briefly while the file is read;
        // each put may also evict an entry.
        synchronized (this) {
          items.put(fields[0], item);
        }
      }
    }
  }

  /**
   * Writes the entries to the app's private file of that name. Once cancelled, it stops before
   * the file is touched.
   */
  void save(Context context, String filename, Cancellable cancel) throws IOException {
    final StringBuilder text = new StringBuilder();
    // The whole text is built under the lock so the file gets one consistent snapshot; the write
    // then happens outside the lock.
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        // Returning here leaves the existing file as it was.
        if (cancel.isCancelled())
          return;
        final CacheItem item = entry.getValue();
        text.append(entry.getKey()).append('\t').append(item.path).append('\t')
            .append(item.cached).append('\t').append(item.state.name()).append('\t')
            .append(item.progress).append('\n');
      }
    }
    // MODE_PRIVATE replaces the file's previous contents.
    try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
      out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Callers hold the lock. Creating an entry here can evict the eldest entry when the map is full.
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }
}
