/*
 * Drives AudioCacheService and its helper services through intents, the binder and direct method
 * calls. It covers downloads into the cache directory, refused content, offline calls, deletion,
 * saving, loading and merging of index files, cancellation of the saver and updater, and the
 * size-bounded AudioCacheMap. Each test starts from a fresh service made by createService and
 * records broadcasts by their short names. It runs the worker services the cache starts through
 * runStartedServices, then checks the results as broadcasts, files on disk and map state.
 */
package com.daldavan.betrandpeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheTest extends AppHost {

  /**
   * Actions, extras and broadcasts are named by these prefixes plus a suffix; for example CACHE +
   * "broadcast.DOWNLOADED" is the download result.
   */
  private static final String EXTRA = "com.daldavan.betrandpeto.extra.";
  private static final String CACHE = "com.daldavan.betrandpeto.AudioCache.";
  private static final String SAVER = "com.daldavan.betrandpeto.AudioCacheSaver.";
  private static final String UPDATER = "com.daldavan.betrandpeto.AudioCacheUpdater.";
  /**
   * A key that no server ever serves; it is used where only map entries, not downloads, matter.
   */
  private static final String KEY = "http://127.0.0.1/track.mp3";

  /**
   * Created fresh for each test but never started through the system, so tests call onStartCommand
   * or the binder methods directly.
   */
  private AudioCacheService service;

  @Before
  public void createService() {
    service = Robolectric.buildService(AudioCacheService.class).create().get();
  }

  private static Intent action(String name) {
    return new Intent(CACHE + "action." + name);
  }

  private void start(Intent intent) {
    // Hands the intent straight to onStartCommand on the test thread, with flags 0 and start id 1,
    // instead of going through startService.
    service.onStartCommand(intent, 0, 1);
  }

  /**
   * Turns short names into the cache's broadcast actions and starts recording them; broadcasts
   * sent before this call are not captured.
   */
  private List<Intent> broadcasts(String... names) {
    final String[] actions = new String[names.length];
    for (int i = 0; i < names.length; i++)
      actions[i] = CACHE + "broadcast." + names[i];
    return record(actions);
  }

  @SuppressWarnings("unchecked")
  private AudioCacheService bind() {
    // Gets the service back through its ServiceBinder, as a client bound in the same process
    // would.
    return ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
  }

  /**
   * Loads an index file from the app's private files with an uncancelled flag, so tests can check
   * what a save actually wrote.
   */
  private AudioCacheMap read(String filename) throws Exception {
    final AudioCacheMap map = new AudioCacheMap();
    map.load(app, filename, new CancellationFlag());
    return map;
  }

  @Test
  public void aDownloadFetchesIntoTheCacheAndThenFindsItThere() throws Exception {
    final String url = serve("/a.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3});
    final List<Intent> results = broadcasts("DOWNLOADED", "ALREADY_IN_CACHE");
    final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"),
        PendingIntent.FLAG_IMMUTABLE);
    start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
        .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
    // The downloading notification is already posted when the start call returns, before any
    // worker has run.
    assertEquals(app.getString(R.string.status_downloading),
        shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
    runStartedServices();

    assertEquals(CACHE + "broadcast.DOWNLOADED", results.get(0).getAction());
    final String path = results.get(0).getStringExtra(EXTRA + "TO_PATH");
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
    assertTrue(path.startsWith(app.getCacheDir().getPath()));
    assertTrue(service.isCached(url));
    assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
    // Sending the autoplay PendingIntent shows up as the first broadcast the application saw, with
    // the action "autoplay".
    assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
    assertTrue(shadowOf(service).isForegroundStopped());

    assertTrue(service.download(url));
    idle();
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(CACHE + "broadcast.ALREADY_IN_CACHE", results.get(1).getAction());
  }

  @Test
  public void aPageIsRefusedWithAnErrorForTheKey() throws Exception {
    final String url = serve("/page", 200, "text/html; charset=utf-8", new byte[] {'<'});
    final List<Intent> errors = broadcasts("ERROR");
    start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    runStartedServices();

    assertEquals(url, errors.get(0).getStringExtra(EXTRA + "FILE"));
    assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    assertFalse(service.isCached(url));
    assertEquals(CacheItem.State.ERROR, service.getItem(url).state);
    assertFalse(new File(service.getPath(url)).exists());
  }

  @Test
  public void offlineNothingIsDownloadedOrDeleted() throws Exception {
    // Making "index" current first gives the service a file to save to later.
    bind().setCurrentFilename("index", true);
    runStartedServices();
    final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    // This network is kept so it can be restored below; the shadow reports no network until it is
    // set again.
    final NetworkInfo network = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    service.setCached(KEY, true);
    // With no active network, both download and delete return false and start nothing, even for a
    // key that is cached.
    assertFalse(service.download("http://127.0.0.1/other.mp3"));
    assertFalse(service.delete(KEY));
    assertNull(shadowOf(app).getNextStartedService());

    // The offline call leaves no download behind, so the next one to finish saves the index.
    shadowOf(connectivity).setActiveNetworkInfo(network);
    final List<Intent> saved = broadcasts("SAVED");
    // This download succeeds, and its finish saves the current "index" file, which the SAVED
    // broadcast names.
    service.download(serve("/a.mp3", 200, "audio/mpeg", new byte[] {1}));
    runStartedServices();
    assertTrue(shadowOf(service).isForegroundStopped());
    assertEquals("index", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
  }

  @Test
  public void aDeleteRemovesTheCachedFile() throws Exception {
    final String url = serve("/a.mp3", 200, "audio/mpeg", new byte[] {1});
    service.download(url);
    runStartedServices();
    final String path = service.getPath(url);
    final List<Intent> deleted = broadcasts("DELETED");

    start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
    // The deletion has not finished when start returns, so the test polls until the DELETED
    // broadcast, which carries the removed path, arrives.
    idleUntil(() -> !deleted.isEmpty());
    assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(service.isCached(url));
  }

  @Test
  public void aSaveWritesTheIndexOnlyIfChangedWhenAsked() throws Exception {
    final List<Intent> saved = broadcasts("SAVED");
    final Intent save = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "index")
        .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
    start(save);
    assertNull(shadowOf(app).getNextStartedService());

    service.setState(KEY, CacheItem.State.QUEUED);
    start(save);
    runStartedServices();
    assertEquals("index", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
    assertEquals(CacheItem.State.QUEUED, read("index").getItem(KEY).state);

    start(save);
    assertNull(shadowOf(app).getNextStartedService());
    Thread.sleep(5);
    service.setState(KEY, CacheItem.State.DOWNLOADING);
    // Without ONLY_IF_CHANGED, the save is requested regardless of whether the map changed.
    save.removeExtra(EXTRA + "ONLY_IF_CHANGED");
    start(save);
    runStartedServices();
    assertEquals(2, saved.size());
  }

  @Test
  public void cancelStopsTheSaverAndTheMapsWork() throws Exception {
    final List<Intent> results = record(SAVER + "broadcast.SAVED", SAVER + "broadcast.ERROR");
    final AudioCacheMap first = new AudioCacheMap();
    final AudioCacheMap second = new AudioCacheMap();
    AudioCacheService.registerCache("first", first);
    AudioCacheService.registerCache("second", second);
    final AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
    saver.onStartCommand(new Intent(SAVER + "action.CANCEL")
        .putExtra(EXTRA + "FILENAME", "index"), 0, 1);
    assertTrue(shadowOf(saver).isStoppedBySelf());
    saver.onStartCommand(new Intent(SAVER + "action.CANCEL"), 0, 2);

    // Of two saves in a row, the first ends while the second waits for its map.
    synchronized (second) {
      synchronized (first) {
        saver.onStartCommand(new Intent().putExtra(EXTRA + "FILENAME", "first"), 0, 3);
        saver.onStartCommand(new Intent().putExtra(EXTRA + "FILENAME", "second"), 0, 4);
      }
      // IntentService names its worker thread "IntentService[" plus the service name, so this
      // finds the saver's thread while it is blocked on "second".
      idleUntil(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
          thread.getName().equals("IntentService[AudioCacheSaver]")
              && thread.getState() == Thread.State.BLOCKED));
      assertFalse(shadowOf(saver).isForegroundStopped());
    }
    idleUntil(() -> results.size() == 2);
    assertEquals(List.of(SAVER + "broadcast.SAVED", SAVER + "broadcast.SAVED"),
        List.of(results.get(0).getAction(), results.get(1).getAction()));
    idleUntil(() -> shadowOf(saver).isForegroundStopped());

    final AudioCacheMap map = new AudioCacheMap();
    map.setCached(KEY, true);
    final CancellationFlag cancelled = new CancellationFlag();
    cancelled.cancel();
    // A save with a cancelled flag writes nothing, not even an empty file.
    map.save(app, "index", cancelled);
    assertFalse(app.getFileStreamPath("index").exists());
    map.save(app, "index", new CancellationFlag());
    final AudioCacheMap loaded = new AudioCacheMap();
    // A load with a cancelled flag leaves the map empty, even though the file now holds KEY.
    loaded.load(app, "index", cancelled);
    assertFalse(loaded.contains(KEY));
  }

  @Test
  public void theCurrentCacheFileIsLoadedThroughTheBinder() throws Exception {
    final AudioCacheMap stored = new AudioCacheMap();
    stored.setPath(KEY, "/music/track.mp3");
    stored.setCached(KEY, true);
    stored.save(app, "index", new CancellationFlag());
    final List<Intent> loaded = broadcasts("LOADED");

    bind().setCurrentFilename("index", true);
    runStartedServices();
    assertEquals("index", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.isCached(KEY));
    assertEquals("/music/track.mp3", service.getPath(KEY));
    assertEquals("track.mp3", service.getFileName(KEY));

    // A load of a file that was never saved leaves no map registered under its name.
    start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
    runStartedServices();
    assertNull(AudioCacheService.getCache("other"));
  }

  @Test
  public void aMissingOrBrokenCacheFileIsAnError() throws Exception {
    final List<Intent> errors = broadcasts("ERROR");
    bind().setCurrentFilename("index", true);
    runStartedServices();
    assertEquals(1, errors.size());

    try (FileOutputStream out = app.openFileOutput("broken", 0)) {
      out.write("no tabs here\n".getBytes());
    }
    start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken"));
    runStartedServices();
    assertEquals(2, errors.size());
    assertNull(AudioCacheService.getCache("broken"));
  }

  @Test
  public void aMergeFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
    bind().setCurrentFilename("index", true);
    runStartedServices();
    service.setCached(KEY, true);
    final AudioCacheMap old = new AudioCacheMap();
    old.setCached("http://127.0.0.1/old.mp3", true);
    old.save(app, "old", new CancellationFlag());
    final List<Intent> loaded = broadcasts("LOADED");

    start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "old")
        .putExtra(EXTRA + "MERGE_AND_DELETE", true));
    runStartedServices();
    assertEquals("old", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.isCached(KEY));
    assertTrue(service.isCached("http://127.0.0.1/old.mp3"));
    assertSame(service.cacheMap, AudioCacheService.getCache("index"));
    assertNull(AudioCacheService.getCache("old"));
    idleUntil(() -> !app.getFileStreamPath("old").exists());

    // The finished load lets a later one of that file start.
    start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "old"));
    assertNotNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
    final String url = serve("/a.mp3", 200, "audio/mpeg", new byte[] {1});
    bind().setCurrentFilename("first", true);
    runStartedServices();
    service.download(url);
    bind().setCurrentFilename("second", true);
    final List<Intent> downloaded = broadcasts("DOWNLOADED");
    runStartedServices();

    assertEquals(url, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
    final AudioCacheMap first = read("first");
    assertTrue(first.hasFile(url));
    assertEquals(CacheItem.State.DOWNLOADED, first.getItem(url).state);
    assertEquals(downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"), first.getPath(url));
    // This is false because the current map now belongs to "second", which never saw this URL.
    assertFalse(service.contains(url));

    // A download for "second" that the current "third" knows too plays and is announced once.
    final String other = serve("/b.mp3", 200, "audio/mpeg", new byte[] {2});
    start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", other).putExtra(EXTRA + "AUTOPLAY", true)
        .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0,
            new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)));
    bind().setCurrentFilename("third", true);
    // Putting the URL into the current map makes "third" know the key too, so one download now
    // concerns two maps.
    service.setState(other, CacheItem.State.QUEUED);
    runStartedServices();
    // Two DOWNLOADED broadcasts include the earlier one. The single application broadcast is the
    // autoplay intent, sent once even though two maps know the key.
    assertEquals(2, downloaded.size());
    assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    assertTrue(service.isCached(other));
    assertTrue(read("second").hasFile(other));
  }

  @Test
  public void theUpdaterKeepsItsNotificationForTheNextRequestAndStopsOnCancel() throws Exception {
    // getFilesDir creates the files directory so that mkfifo can make entries inside it.
    app.getFilesDir();
    final File first = app.getFileStreamPath("first");
    final File pipe = app.getFileStreamPath("other");
    // This needs an mkfifo command on the machine that runs the tests; exit status 0 means both
    // pipes were made.
    assertEquals(0, new ProcessBuilder("mkfifo", first.getPath(), pipe.getPath()).start().waitFor());
    final List<Intent> results = record(UPDATER + "broadcast.SAVED", UPDATER + "broadcast.CANCELLED");
    final ServiceController<AudioCacheUpdater> updater =
        Robolectric.buildService(AudioCacheUpdater.class).create();
    for (String filename : new String[] {"first", "other"})
      updater.get().onStartCommand(new Intent(UPDATER + "action.SET_DOWNLOADED")
          .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", filename).putExtra(EXTRA + "KEY", KEY)
          .putExtra(EXTRA + "PATH", "/music/track.mp3"), 0, 1);
    // Both files are pipes, so the updater reads each until the test closes it.
    try (FileOutputStream writer = new FileOutputStream(first)) {
      // Deleting the pipe while the writer is still open removes its name, so the file that read
      // loads later is a regular file with KEY in it.
      assertTrue(first.delete());
    }
    try (FileOutputStream writer = new FileOutputStream(pipe)) {
      assertFalse(shadowOf(updater.get()).isForegroundStopped());
      updater.get().onStartCommand(new Intent(UPDATER + "action.CANCEL"), 0, 2);
      updater.destroy();
      assertTrue(pipe.delete());
    }
    idleUntil(() -> results.size() == 2);
    // The first result is the SAVED for "first", and the second is the CANCELLED for "other".
    assertEquals(UPDATER + "broadcast.CANCELLED", results.get(1).getAction());
    assertTrue(read("first").hasFile(KEY));
    // The cancelled request does not recreate "other".
    assertFalse(pipe.exists());
  }

  @Test
  public void theApiAnswersFromTheMapAndBroadcastsStateChanges() {
    final List<Intent> changes = broadcasts("STATUS_CHANGE");
    final AudioCacheApi cache = bind();
    cache.setCached(KEY, true);
    cache.setProgress(KEY, 50, CacheItem.State.DOWNLOADING);
    cache.setState(KEY, CacheItem.State.DOWNLOADING);
    cache.setProgress(KEY, 60);
    idle();

    assertEquals(1, changes.size());
    assertEquals("DOWNLOADING", changes.get(0).getStringExtra(EXTRA + "STATUS"));
    assertEquals(KEY, changes.get(0).getStringExtra(EXTRA + "FILE"));
    assertTrue(cache.contains(KEY));
    assertTrue(cache.isCached(KEY));
    assertEquals(60, cache.getItem(KEY).progress);
    assertFalse(cache.contains("http://127.0.0.1/none"));
    // getItem on an unknown key still returns an item, with cached false, rather than null.
    assertFalse(cache.getItem("http://127.0.0.1/none").cached);
    // The cache directory is "audio" under the app's cache directory.
    assertEquals(new File(app.getCacheDir(), "audio").getPath(), cache.getCacheDirectory());
  }

  @Test
  public void pastItsSizeTheMapDropsTheEldestEntryAndItsFile() throws Exception {
    final List<String> deleted = new ArrayList<>();
    final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key));
    final File eldest = new File(app.getCacheDir(), "eldest");
    assertTrue(eldest.createNewFile());
    // setPath on a new key creates the entry, which makes "a" the eldest.
    map.setPath("a", eldest.getPath());
    map.setCached("b", true);
    map.setCached("c", true);
    idleUntil(() -> !deleted.isEmpty());

    assertEquals(List.of("a"), deleted);
    assertFalse(eldest.exists());
    assertFalse(map.contains("a"));
    assertTrue(map.contains("b") && map.contains("c"));
  }
}
