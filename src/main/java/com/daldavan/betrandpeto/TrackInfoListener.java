/*
 * Callback for a finished tag read; the value it receives is null when the read failed.
 */
package com.daldavan.betrandpeto;

/**
 * Gets the track info that was read from a file.
 */
interface TrackInfoListener {
  void onTrackInfo(TrackInfo trackInfo);
}
