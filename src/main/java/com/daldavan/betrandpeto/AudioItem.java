/*
 * An immutable value for one playlist track. Playlist builds these from a saved file or from
 * resource arrays, and path doubles as the track's audio cache key.
 */
package com.daldavan.betrandpeto;

/**
 * One track of a playlist: where its audio is (a URL), its title, description and track type.
 */
final class AudioItem {
  final String path;
  final String title;
  final String description;
  final String trackType;

  AudioItem(String path, String title, String description, String trackType) {
    this.path = path;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }
}
