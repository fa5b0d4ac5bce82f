/*
 * An immutable holder that AudioLoader passes to onLoaded; the activity reads its path to get the
 * track info.
 */
package com.daldavan.betrandpeto;

/**
 * What a load hands over: the file of the audio cache that now holds the track's audio.
 */
final class LoadResult {
  final String path;

  LoadResult(String path) {
    this.path = path;
  }
}
