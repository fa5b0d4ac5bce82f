/*
 * Holds the artist, album and genre tags of one audio file. Instances are made only by the static
 * read method, which opens the file with MediaMetadataRetriever, copies the three tags and always
 * releases the retriever, whether the read succeeds or fails.
 */
package com.daldavan.betrandpeto;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file that the player shows.
 */
final class TrackInfo {
  final String artist;
  final String album;
  final String genre;

  private TrackInfo(String artist, String album, String genre) {
    this.artist = artist;
    this.album = album;
    this.genre = genre;
  }

  /**
   * Reads the tags of the file; null when they can't be read.
   */
  static TrackInfo read(String path) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      // extractMetadata returns null for a tag the file lacks, so any of the three fields may be
      // null even when the read succeeds.
      return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
    } catch (RuntimeException e) {
      // A path that can't be opened or isn't audio fails in setDataSource with a RuntimeException
      // such as IllegalArgumentException, which becomes a null result.
      return null;
    } finally {
      // The retriever is released on both paths; an IOException from release is dropped because
      // the result has already been decided.
      try {
        retriever.release();
      } catch (IOException ignored) {
      }
    }
  }
}
