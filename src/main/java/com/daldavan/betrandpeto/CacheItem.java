/*
 * A mutable record that AudioCacheMap keeps per key and changes while holding its lock.
 */
package com.daldavan.betrandpeto;

/**
 * One entry of the audio cache: where its file is, whether that file is cached, its state and its
 * download progress in percent.
 */
public class CacheItem {

  /**
   * The names are saved as text and read back with valueOf, so renaming a constant makes old saved
   * lines unreadable.
   */
  public enum State { QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  String path = "";
  boolean cached;
  State state = State.READY;
  int progress;

  /**
   * The item for a key the map doesn't hold.
   */
  static CacheItem empty() {
    return new CacheItem();
  }
}
