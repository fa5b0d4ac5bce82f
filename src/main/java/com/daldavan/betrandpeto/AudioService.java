/*
 * Holds, in a volatile static, the playlist last passed to either callback; each call replaces the
 * previous one.
 */
package com.daldavan.betrandpeto;

/**
 * Knows which playlist the playlist manager loaded or expanded last.
 */
final class AudioService {

  private static volatile Playlist playlist;

  private AudioService() {
  }

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
