/*
 * Tests the playlist manager service by sending it intents and checking the broadcasts it sends
 * back, the status it keeps in shared preferences, the current playlist and the files it writes.
 * Helpers build action intents from the manager's action prefix, run the service to completion,
 * and reduce each recorded broadcast to its short name. The list from broadcasts() keeps growing
 * across calls within a test, so later assertions count on the earlier broadcasts still being
 * there. Each test installs a source playlist with setSource() where it needs one.
 */
package com.daldavan.betrandpeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PlaylistManagerTest extends AppHost {

  /**
   * Action and broadcast names are this prefix plus "action." or "broadcast." plus the short name.
   */
  private static final String PREFIX =
      Audioplayer_1597906538_e5e09bce4c_PlaylistManager.getActionPrefix();
  /**
   * Extra keys are this literal prefix plus a short name such as "STATUS" or "FILENAME".
   */
  private static final String EXTRA = "com.daldavan.betrandpeto.PlaylistManager.extra.";

  private List<Intent> broadcasts() {
    return record(PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR",
        PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        PREFIX + "broadcast.PLAYLIST_EXPANDED");
  }

  private static List<String> names(List<Intent> broadcasts) {
    final List<String> names = new ArrayList<>();
    // Strips the prefix and "broadcast.", so the full PLAYLIST_SAVED action becomes
    // "PLAYLIST_SAVED"; failures all come back as "ERROR" and differ only in their STATUS extra.
    for (Intent intent : broadcasts)
      names.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
    return names;
  }

  /**
   * Starts the service and runs it before returning, so each test can check the broadcasts right
   * after the call.
   */
  private void handle(Intent intent) throws Exception {
    app.startService(intent);
    runStartedServices();
  }

  private Intent action(String name) {
    return new Intent(PREFIX + "action." + name, null, app,
        Audioplayer_1597906538_e5e09bce4c_PlaylistManager.class);
  }

  private PlaylistStatus status() {
    return Audioplayer_1597906538_e5e09bce4c_PlaylistManager.readStatus(app);
  }

  /**
   * Builds the expand from the resource arrays; the assertions show the third item has the title
   * "Evening" and the track type "untagged".
   */
  private Intent expand(String filename) {
    return Audioplayer_1597906538_e5e09bce4c_PlaylistManager.createExpandIntent(app, filename,
        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
        R.array.playlist_track_types);
  }

  /**
   * The first argument shows up as the playlist id "source", the second as its name "Source".
   */
  private static void setSource() {
    Audioplayer_1597906538_e5e09bce4c_PlaylistManager.setCurrentPlaylist(
        new Playlist.PlaylistExpander("source", "Source").build());
  }

  private static Playlist current() {
    return Audioplayer_1597906538_e5e09bce4c_PlaylistManager.getCurrentPlaylist();
  }

  @Test
  public void anExpandMakesThePlaylistFromResAndSavesItWhenAsked() throws Exception {
    final List<Intent> broadcasts = broadcasts();
    setSource();
    handle(expand(""));
    assertEquals(List.of("PLAYLIST_EXPANDED"), names(broadcasts));
    assertEquals(PlaylistStatus.EXPANDED, status());
    assertEquals("source", current().id);
    assertEquals("Evening", current().items.get(2).title);
    assertEquals("untagged", current().items.get(2).trackType);
    // The expanded playlist must be the very object AudioService keeps in its static field, not a
    // copy.
    assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

    // The first expand, with an empty filename, sent only PLAYLIST_EXPANDED; naming a file also
    // sends PLAYLIST_SAVED and writes the file.
    handle(expand("saved"));
    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
        names(broadcasts));
    assertEquals(PlaylistStatus.SAVED, status());
    assertTrue(app.getFileStreamPath("saved").exists());
  }

  @Test
  public void aLoadGivesTheSavedPlaylistUnlessItIsTooOld() throws Exception {
    final List<Intent> broadcasts = broadcasts();
    setSource();
    handle(expand("saved"));
    // Clearing the current playlist means the load can only get its items from the file.
    Audioplayer_1597906538_e5e09bce4c_PlaylistManager.setCurrentPlaylist(null);

    handle(Audioplayer_1597906538_e5e09bce4c_PlaylistManager.createLoadIntent(app, "saved"));
    // Index 2 because the expand before it already sent PLAYLIST_EXPANDED and PLAYLIST_SAVED.
    assertEquals("PLAYLIST_LOADED", names(broadcasts).get(2));
    assertEquals("source", broadcasts.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, status());
    assertEquals(List.of("Morning", "Noon", "Evening"), List.of(current().items.get(0).title,
        current().items.get(1).title, current().items.get(2).title));

    // After five milliseconds the file is at least 5 ms old, more than the 1 ms limit below, so
    // the load is refused as STALE.
    Thread.sleep(5);
    handle(Audioplayer_1597906538_e5e09bce4c_PlaylistManager.createLoadIntent(app, "saved")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    assertEquals("PLAYLIST_NOT_LOADED", names(broadcasts).get(3));
    assertEquals("STALE", broadcasts.get(3).getStringExtra(EXTRA + "STATUS"));

    handle(Audioplayer_1597906538_e5e09bce4c_PlaylistManager.createLoadIntent(app, "missing"));
    assertEquals("NOT_FOUND", broadcasts.get(4).getStringExtra(EXTRA + "STATUS"));

    // A file of only eight bytes cannot be read as a saved playlist, so loading it ends as
    // ERROR_LOADING and clears the loading status.
    try (FileOutputStream out = app.openFileOutput("short", 0)) {
      out.write(new byte[8]);
    }
    handle(Audioplayer_1597906538_e5e09bce4c_PlaylistManager.createLoadIntent(app, "short"));
    assertEquals("ERROR_LOADING", broadcasts.get(5).getStringExtra(EXTRA + "STATUS"));
    assertFalse(Audioplayer_1597906538_e5e09bce4c_PlaylistManager.isLoadingOrExpanding(app));
  }

  @Test
  public void aSaveWritesTheCurrentPlaylist() throws Exception {
    final List<Intent> broadcasts = broadcasts();
    setSource();
    handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
    assertEquals(List.of("PLAYLIST_SAVED"), names(broadcasts));
    assertEquals("saved", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
    assertEquals(PlaylistStatus.SAVED, status());
    // Reading the file with a separate loader shows the playlist name was really written, not just
    // reported.
    final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(app, "saved");
    assertEquals("Source", new Playlist(loader, app).name);
  }

  @Test
  public void aCancelStopsTheManagersWork() throws Exception {
    final List<Intent> broadcasts = broadcasts();
    setSource();
    final Audioplayer_1597906538_e5e09bce4c_PlaylistManager manager =
        Robolectric.buildService(Audioplayer_1597906538_e5e09bce4c_PlaylistManager.class)
            .create().get();
    // Calls onStartCommand directly with start ids 1 to 4 rather than through handle, so the test
    // waits below for the results. The load and expand sent after the cancel end cancelled, while
    // the LOAD with no filename still runs and fails.
    manager.onStartCommand(action("CANCEL"), 0, 1);
    manager.onStartCommand(
        Audioplayer_1597906538_e5e09bce4c_PlaylistManager.createLoadIntent(app, "any"), 0, 2);
    manager.onStartCommand(expand(""), 0, 3);
    manager.onStartCommand(action("LOAD"), 0, 4);
    idleUntil(() -> broadcasts.size() >= 3);
    // The cancelled expand is not reported as an error too.
    assertEquals(List.of("CANCELLED_LOADING", "CANCELLED_EXPANDING", "ERROR_LOADING"), List.of(
        broadcasts.get(0).getStringExtra(EXTRA + "STATUS"),
        broadcasts.get(1).getStringExtra(EXTRA + "STATUS"),
        broadcasts.get(2).getStringExtra(EXTRA + "STATUS")));
  }

  @Test
  public void withoutAFilenameOrAPlaylistTheManagerReportsAnError() throws Exception {
    final List<Intent> broadcasts = broadcasts();
    handle(action("LOAD"));
    handle(expand(""));
    handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
    assertEquals(List.of("ERROR", "ERROR", "ERROR"), names(broadcasts));
    assertEquals(List.of("ERROR_LOADING", "ERROR_EXPANDING", "ERROR_SAVING"), List.of(
        broadcasts.get(0).getStringExtra(EXTRA + "STATUS"),
        broadcasts.get(1).getStringExtra(EXTRA + "STATUS"),
        broadcasts.get(2).getStringExtra(EXTRA + "STATUS")));
    assertFalse(app.getFileStreamPath("saved").exists());
    assertNull(current());
  }

  @Test
  public void theStoredStatusTellsWhatTheManagerIsDoing() {
    // The manager keeps its status under the key "STATUS" in this preferences file. commit()
    // writes it at once, so status() sees each value straight away.
    final SharedPreferences preferences = app.getSharedPreferences(
        "com.daldavan.betrandpeto.Audioplayer_1597906538_e5e09bce4c.PlaylistManager",
        Context.MODE_PRIVATE);
    assertEquals(PlaylistStatus.UNKNOWN, status());
    for (PlaylistStatus status : PlaylistStatus.values()) {
      preferences.edit().putString("STATUS", status.name()).commit();
      assertEquals(status, status());
      assertEquals(status == PlaylistStatus.EXPANDING,
          Audioplayer_1597906538_e5e09bce4c_PlaylistManager.isExpanding(app));
      // EXPANDING counts as both loading and saving, so it is the only status that makes all three
      // checks true.
      assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
          Audioplayer_1597906538_e5e09bce4c_PlaylistManager.isLoadingOrExpanding(app));
      assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
          Audioplayer_1597906538_e5e09bce4c_PlaylistManager.isSavingOrExpanding(app));
    }
  }
}
