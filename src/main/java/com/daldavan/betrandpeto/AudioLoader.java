/*
 * Waits for one track's audio at a time, holding key and listener while it is registered as a
 * local broadcast receiver. stop unregisters the receiver and clears listener before the listener
 * is called, so a waiting load reports only once and a later cancel does nothing. A cached track
 * whose file exists is reported at once, without registering.
 */
package com.daldavan.betrandpeto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track's audio through the audio cache: a cached file is handed over at once; else the
 * cache downloads it and the loader hands it over on the cache's DOWNLOADED or ALREADY_IN_CACHE
 * broadcast for the track.
 */
final class AudioLoader extends BroadcastReceiver {

  interface LoadListener {
    void onLoaded(LoadResult loadResult);

    /**
     * errorCode is one of the negative ERROR_ constants below.
     */
    void onError(String source_path, int errorCode);
  }

  /**
   * The cache could not start the download, as when there is no network.
   */
  static final int ERROR_NOT_STARTED = -1;
  static final int ERROR_CANCELLED = -2;
  static final int ERROR_DOWNLOAD_FAILED = -3;

  private final LocalBroadcastManager broadcastManager;
  private final AudioCacheApi cache;
  private String key;
  /**
   * Set only while the loader waits for the cache.
   */
  private LoadListener listener;

  AudioLoader(Context context, AudioCacheApi cache) {
    broadcastManager = LocalBroadcastManager.getInstance(context);
    this.cache = cache;
  }

  void load(String key, LoadListener listener) {
    // The cached flag alone is not enough: the file must also still exist, or the track is
    // downloaded again.
    if (cache != null && cache.isCached(key) && new File(cache.getPath(key)).exists()) {
      listener.onLoaded(new LoadResult(cache.getPath(key)));
      return;
    }
    this.key = key;
    this.listener = listener;
    // The receiver is registered before the download is requested, so a result cannot arrive
    // before the receiver exists.
    final IntentFilter filter =
        new IntentFilter("com.daldavan.betrandpeto.AudioCache.broadcast.DOWNLOADED");
    filter.addAction("com.daldavan.betrandpeto.AudioCache.broadcast.ALREADY_IN_CACHE");
    filter.addAction("com.daldavan.betrandpeto.AudioCache.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(this, filter);
    // A cache that is not yet bound (null), or a download that could not start, ends the load at
    // once.
    if (cache == null || !cache.download(key))
      stop().onError(key, ERROR_NOT_STARTED);
  }

  void cancel() {
    // Does nothing once the load has ended.
    if (listener != null)
      stop().onError(key, ERROR_CANCELLED);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // ERROR broadcasts name the track in FILE, and the success broadcasts name it in FROM_URI.
    // Broadcasts for other tracks are ignored, and the loader keeps waiting.
    if ("com.daldavan.betrandpeto.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
      if (key.equals(intent.getStringExtra("com.daldavan.betrandpeto.extra.FILE")))
        stop().onError(key, ERROR_DOWNLOAD_FAILED);
    } else if (key.equals(intent.getStringExtra("com.daldavan.betrandpeto.extra.FROM_URI"))) {
      stop().onLoaded(new LoadResult(
          intent.getStringExtra("com.daldavan.betrandpeto.extra.TO_PATH")));
    }
  }

  private LoadListener stop() {
    // Returns the listener to report to and clears it, so cancel afterwards is a no-op.
    broadcastManager.unregisterReceiver(this);
    final LoadListener waiting = listener;
    listener = null;
    return waiting;
  }
}
