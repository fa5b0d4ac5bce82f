/*
 * An IntentService that fills a fresh AudioCacheMap from a saved file and hands it to
 * AudioCacheService, one request at a time on its worker thread. Before each load, onHandleIntent
 * publishes a new CancellationFlag in cancelSignal, so that onDestroy on the main thread can stop
 * the read between lines. The result is sent as a local broadcast whose action ends in the status
 * and whose extras copy the request's, so a receiver can match the result to its own request.
 */
package com.daldavan.betrandpeto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the file named by FILENAME on the worker thread, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as a local broadcast
 * that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on the
   * main thread.
   */
  private volatile Cancellable cancelSignal;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stops a load still running on the worker thread.
    if (cancelSignal != null)
      cancelSignal.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("com.daldavan.betrandpeto.extra.FILENAME");
    final AudioCacheMap map = new AudioCacheMap();
    final Cancellable cancel = new CancellationFlag();
    cancelSignal = cancel;
    String status;
    try {
      map.load(this, filename, cancel);
      // A cancelled load may hold only part of the file, so the partial map is never registered.
      if (cancel.isCancelled()) {
        status = "CANCELLED";
      } else {
        AudioCacheService.registerCache(filename, map);
        status = "LOADED";
      }
    } catch (FileNotFoundException e) {
      // A missing file is reported without a stack trace; only other I/O failures are printed and
      // reported as ERROR.
      status = "FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
      status = "ERROR";
    }
    broadcastManager.sendBroadcast(
        new Intent("com.daldavan.betrandpeto.AudioCacheLoader.broadcast." + status)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(intent.getExtras()));
  }
}
