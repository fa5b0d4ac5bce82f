/*
 * Declares how a client reads and updates cache entries by key and starts or removes a download;
 * AudioLoader relies on isCached, getPath and download.
 */
package com.daldavan.betrandpeto;

/**
 * What a client of the audio cache asks and sets, keyed by a track's URL.
 */
public interface AudioCacheApi {
  CacheItem getItem(String key);

  boolean isCached(String key);

  String getPath(String key);

  String getFileName(String key);

  boolean contains(String key);

  void setCached(String key, boolean isCached);

  void setState(String key, CacheItem.State state);

  void setProgress(String key, int percent);

  void setProgress(String key, int percent, CacheItem.State state);

  String getCacheDirectory();

  /**
   * Returns false when the download could not be started; AudioLoader then reports
   * ERROR_NOT_STARTED without waiting for a broadcast.
   */
  boolean download(String key);

  boolean delete(String key);
}
