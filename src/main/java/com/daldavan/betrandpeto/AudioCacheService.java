/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, and hands the slow work to
 * other services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read the map under a cache filename, and AudioCacheUpdater records downloads that finish for a
 * cache that is no longer current. Requests arrive through onStartCommand actions or through the
 * binder, and end in download, delete, save or load, each of which starts one of those services.
 * Their results come back as local broadcasts to four receivers registered in onCreate. The
 * receivers update entry states, the pending-key set and the foreground counter, then rebroadcast
 * under AudioCache actions. Every status change goes through statusDispatcher, which stamps
 * lastChangedTime; saveCurrent writes only when that stamp is newer than lastSavedTime. The static
 * cacheMaps registry ties filenames to maps and is shared by all instances of the service.
 */
package com.daldavan.betrandpeto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through ServiceBinder, and started clients reach it through
 * intent actions; both paths work on the same cacheMap field.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Being static, this registry outlives any one service instance. It is created lazily by
   * registerCache and read by getCache. ConcurrentHashMap rejects null keys and values, which is
   * why registerCache filters both.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Size argument passed to every AudioCacheMap built here: the field initializer, onCreate and
   * setCurrentFilename. What the 1024 limits is decided inside AudioCacheMap.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Name of the cache file a saver is running for, or empty when none is. startSaver refuses to
   * start a second saver for the same name, and AudioCacheSaverReceiver accepts results only for
   * this name.
   */
  private String savingFilename;
  /**
   * Name of the cache file a loader is running for, or empty. load drops a repeat request for this
   * name, and AudioCacheLoaderReceiver clears it when any result for that name arrives.
   */
  private String loadingFilename;
  /**
   * Wall-clock time of the last SAVED result for savingFilename. Saver results that are cancelled
   * or fail leave it unchanged, so unsaved changes stay pending.
   */
  private long lastSavedTime;
  /**
   * Set by statusDispatcher and by the loader receiver. For example, a change at 5000 ms after a
   * save at 4000 ms makes hasChangesSinceSave true.
   */
  private long lastChangedTime;

  /**
   * A null or empty filename is ignored. A null map removes the filename's entry. The registry is
   * created on the first valid call, even when that call is a removal.
   */
  public static void registerCache(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<>();
      if (map != null)
        cacheMaps.put(filename, map);
      else
        cacheMaps.remove(filename);
    }
  }

  /**
   * Sets the boolean "notfound_" + filename in the preferences named after this class. apply()
   * writes to disk asynchronously, and the call returns at once.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Runs before any start command or bind. The receivers must be registered here, before the
   * background services report, or their results would be lost. Each receiver field is checked for
   * null before registering, so a receiver is never registered twice.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // Channels exist only from Android O onward, and a notification posted there needs one. The id
    // "audio_cache" must match the one given to the builder in getNotificationBuilder. Low
    // importance with no lights, vibration or badge keeps the progress notification quiet.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    // The field initializer has already built a map, so this only replaces a null field or the
    // shared EMPTY_MAP placeholder.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    // Without this hook, state changes would neither be broadcast nor stamp lastChangedTime, and
    // saveCurrent would never find anything to write.
    cacheMap.statusListener = statusDispatcher;

    // Registering with LocalBroadcastManager means only broadcasts sent inside this process reach
    // the receiver.
    if (downloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.daldavan.betrandpeto.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.daldavan.betrandpeto.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.daldavan.betrandpeto.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.daldavan.betrandpeto.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.daldavan.betrandpeto.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.daldavan.betrandpeto.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.daldavan.betrandpeto.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.daldavan.betrandpeto.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, filter);
      // Registering the saver receiver afresh also clears any save marked as in flight, so the
      // next startSaver for that name is not blocked.
      savingFilename = "";
    }

    if (loaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.daldavan.betrandpeto.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.daldavan.betrandpeto.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.daldavan.betrandpeto.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.daldavan.betrandpeto.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, filter);
      // The loader receiver is reset the same way, so a load requested before it existed does not
      // block a later one.
      loadingFilename = "";
    }

    if (updaterReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.daldavan.betrandpeto.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.daldavan.betrandpeto.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.daldavan.betrandpeto.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * The receivers are removed first, so no result broadcast can touch cacheMap after it is nulled
   * below. saveCurrent must run before cacheMap is cleared, because save hands that map to
   * startSaver.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Starts a saver only when something changed since the last save. savingFilename was just
    // reset above, so the duplicate guard in startSaver cannot block this final save.
    saveCurrent();
    // The map may stay in the static registry after this instance is gone, so its listeners are
    // detached to stop it calling back into a destroyed service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  /**
   * Each bind gets a new ServiceBinder wrapping this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    final String action = intent.getAction();
    if (action.equals("com.daldavan.betrandpeto.AudioCache.action.START")) {
    } else if (action.equals("com.daldavan.betrandpeto.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.daldavan.betrandpeto.extra.FILENAME");
      // Falls back to the current cache name. For example, with no FILENAME extra and
      // currentFilename "a", cache "a" is saved. If both are empty, startSaver drops the request.
      if (filename == null || filename.length() == 0) 
        if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      final boolean onlyIfChanged = intent.getBooleanExtra("com.daldavan.betrandpeto.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set and no change since the last save, nothing is written.
      if (!onlyIfChanged || hasChangesSinceSave())
        save(filename);
    } else if (action.equals("com.daldavan.betrandpeto.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.daldavan.betrandpeto.extra.FILENAME");
      if (filename == null || filename.length() == 0) 
        if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      // Uses the same fallback as saving. load drops an empty name or a name that is already
      // loading.
      load(filename, intent.getBooleanExtra("com.daldavan.betrandpeto.extra.MERGE_AND_DELETE", false));
    } else if (action.equals("com.daldavan.betrandpeto.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.daldavan.betrandpeto.AudioCache.action.DOWNLOAD")) {
      // The FROM_URI extra doubles as the cache key, here and in DELETE.
      final String key = intent.getStringExtra("com.daldavan.betrandpeto.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.daldavan.betrandpeto.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.daldavan.betrandpeto.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.daldavan.betrandpeto.extra.AUTOPLAY_INTENT");
      download(key, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.daldavan.betrandpeto.AudioCache.action.DELETE")) {
      final String key = intent.getStringExtra("com.daldavan.betrandpeto.extra.FROM_URI");
      delete(key);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }


  // ! PUBLIC API from AudioCacheApi

  @Override
  public final CacheItem getItem(String key) {
    // Like the other getters below, this returns a neutral value (an empty item, false or "") when
    // cacheMap is null, which happens only after onDestroy.
    return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
  }

  @Override
  public final boolean isCached(String key) {
    return cacheMap != null ? cacheMap.hasFile(key) : false;
  }

  @Override
  public final String getPath(String key) {
    return cacheMap != null ? cacheMap.getPath(key) : "";
  }

  @Override
  public final String getFileName(String key) {
    return cacheMap != null ? cacheMap.getFileName(key) : "";
  }

  @Override
  public final boolean contains(String key) {
    return cacheMap != null ? cacheMap.contains(key) : false;
  }

  @Override
  public final void setCached(final String key, boolean isCached) {
    // Setters are dropped silently when no map exists.
    if (cacheMap != null)
      cacheMap.setCached(key, isCached);
  }

  @Override
  public final void setState(final String key, CacheItem.State state) {
    if (cacheMap != null)
      cacheMap.setState(key, state);
  }

  @Override
  public final void setProgress(final String key, int percent) {
    if (cacheMap != null)
      cacheMap.setProgress(key, percent);
  }

  @Override
  public final void setProgress(final String key, int percent, CacheItem.State state) {
    if (cacheMap != null)
      cacheMap.setProgress(key, percent, state);
  }
  
  /**
   * The filename decides where the map is registered and saved. Only the name travels in the
   * saver's intent; the map itself goes into the static registry.
   */
  final void save(final String filename) {
    startSaver(filename, cacheMap);
  }

  @Override
  public final String getCacheDirectory() {
    return cacheMap != null ? cacheMap.getDirectory() : "";
  }

  /**
   * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
   */
  private boolean hasChangesSinceSave() {
    return lastChangedTime > lastSavedTime;
  }

  /**
   * Called when the last active download ends and from onDestroy, always for currentFilename.
   */
  private void saveCurrent() {
    if (hasChangesSinceSave())
      save(currentFilename);
  }

  /**
   * A plain load, without merging.
   */
  final void load(final String filename) {
    load(filename, false);
  }

  /**
   * With mergeAndDelete, the loaded file is folded into the current map and then deleted.
   */
  final void load(final String filename, boolean mergeAndDelete) {
    // Null and empty names are skipped. A name already being loaded is also skipped, until
    // AudioCacheLoaderReceiver clears loadingFilename. The loader is started as an ordinary
    // service, unlike the saver, which is started as a foreground service.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.daldavan.betrandpeto.extra.FILENAME", filename);
      intent.putExtra("com.daldavan.betrandpeto.extra.MERGE_AND_DELETE", mergeAndDelete);
      loadingFilename = filename;
      startService(intent);
      // Consuming a matching pendingLoad stops the saver receiver from starting the same load a
      // second time.
      if (filename.equals(pendingLoad))
        pendingLoad = "";
    }
  }

  /**
   * A load to start once the current save finishes. The saver receiver consumes it after any saver
   * result, and load and the loader receiver clear it when they handle that name.
   */
  private String pendingLoad = "";

  /**
   * If no map is registered under filename, a fresh map is built, registered and loaded from disk;
   * the load flag has no effect on that path. If a map is registered, it takes over this service's
   * listeners and becomes current. With load set, it first absorbs the old current map.
   * currentFilename is assigned last, and the loader's LOADED broadcast, which needs that name to
   * match, arrives later on the main thread.
   */
  final void setCurrentFilename(final String filename, boolean load) {
    AudioCacheMap fromCache = getCache(filename);
    if (fromCache == null) {
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
      cacheMap.statusListener = statusDispatcher;
      registerCache(filename, cacheMap);
      load(filename);
    } else {
      fromCache.deleteListener = deleteListener;
      fromCache.statusListener = statusDispatcher;
      if (load && cacheMap != null && fromCache != cacheMap) {
        // The registered map receives the entries of the map it replaces. Which side wins on a
        // shared key is decided by AudioCacheMap.mergeFrom.
        fromCache.mergeFrom(cacheMap);
      }
      cacheMap = fromCache;
    }
    currentFilename = filename;
  }

  /**
   * Each download intent is tagged with this name, which lets the downloader receiver tell results
   * for the current cache from results for another one.
   */
  String currentFilename = "";

  /**
   * Counts downloads that entered the foreground and have not yet reported an end. Each ending
   * result decrements it, clamping at zero, and the foreground stops at zero.
   */
  private int activeDownloads;
  /**
   * Keys of downloads in flight. The set is reset to null when emptied, so every reader checks for
   * null first.
   */
  private Set<String> pendingDownloads;
  
  @Override
  public final boolean download(String key) {
    return download(key, false, false, null);
  }

  @SuppressWarnings("WeakerAccess")
  public final boolean download(String key, 
                          boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPending(key)) 
      return true;

    if (cacheMap != null) {
      if (key != null && key.length() > 0) {
        // For example, overwrite false with a recorded file still on disk goes to the else branch.
        // If the recorded file was removed from disk, it is downloaded again.
        if (overwrite || !cacheMap.hasFile(key) || !new File(cacheMap.getPath(key)).exists()) {
          if (NetworkChecker.isOnline()) {
            // Marked QUEUED before anything starts. The entry's path is pointed at getTempPath, so
            // the downloader receives that path as TO_PATH. The result of mkdirs is ignored,
            // because the directory may already exist.
            cacheMap.setState(key, CacheItem.State.QUEUED);
            final File baseDir = new File(cacheMap.getDirectory());
            baseDir.mkdirs();
            final String path = cacheMap.getTempPath(key);
            cacheMap.setPath(key, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.daldavan.betrandpeto.extra.FROM_URI", key);
            intent.putExtra("com.daldavan.betrandpeto.extra.TO_PATH", cacheMap.getPath(key));
            intent.putExtra("com.daldavan.betrandpeto.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.daldavan.betrandpeto.extra.AUTOPLAY", autoplay);
            // The receiver compares this tag with currentFilename. If the current cache changes
            // while the download runs, the result is forwarded to AudioCacheUpdater instead of
            // being handled as the current cache's.
            intent.putExtra("com.daldavan.betrandpeto.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.daldavan.betrandpeto.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
              intent.putExtra("com.daldavan.betrandpeto.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always receives false here. The overwrite argument only decides,
            // above, whether a download starts at all.
            intent.putExtra("com.daldavan.betrandpeto.extra.OVERWRITE", false);

            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.daldavan.betrandpeto.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            // Each download started enters the foreground and adds one to activeDownloads. The
            // receivers bring the count back down and stop the foreground at zero.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);
            // Recorded after the service is started. A second download call for this key now
            // returns true at once, without starting another download.
            addPendingDownload(key);
            return true;
          }
        } else {
          final String path = cacheMap.getPath(key);
          if (new File(path).exists()) {
            cacheMap.setState(key, CacheItem.State.READY);
            broadcastAlreadyInCache(key, path);
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public final boolean delete(String key) {
    if (cacheMap != null && key != null && key.length() > 0) {
      if (NetworkChecker.isOnline()) {
        if (cacheMap.hasFile(key)) {
          final String path = cacheMap.getPath(key);
          if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
              // The file is deleted asynchronously. The cached flag, state and broadcast are
              // updated only in the callback, on this map, which onDestroy may take from the field.
              final AudioCacheMap map = cacheMap;
              new FileDeleter(success -> {
                if (success) {
                  map.setCached(key, false);
                  map.setState(key, CacheItem.State.READY);
                  broadcastDeleted(key, path);
                } else
                  broadcastError(key,
                      getString(R.string.unable_to_delete_file, path));
              }).
                  execute(path);
            } else {
                // The file is already missing, so the flags are reset at once, without a DELETED
                // broadcast.
                cacheMap.setCached(key, false);
                cacheMap.setState(key, CacheItem.State.READY);
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Like the other broadcast helpers, this sends a local broadcast in the DEFAULT category through
   * broadcastManager, so it must not run before onCreate.
   */
  private void broadcastAlreadyInCache(final String key, final String path) {
    final Intent intent = new Intent();
    intent.setAction("com.daldavan.betrandpeto.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.betrandpeto.extra.FROM_URI", key);
    intent.putExtra("com.daldavan.betrandpeto.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(final String key, final String path) {
    final Intent intent = new Intent();
    intent.setAction("com.daldavan.betrandpeto.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.betrandpeto.extra.FROM_URI", key);
    intent.putExtra("com.daldavan.betrandpeto.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(final String key, final String path) {
    final Intent intent = new Intent();
    intent.setAction("com.daldavan.betrandpeto.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.betrandpeto.extra.FROM_URI", key);
    intent.putExtra("com.daldavan.betrandpeto.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Callers in this class pass the cache key as the first argument, which goes out in the FILE
   * extra.
   */
  final void broadcastError(final String path, final String message) {
    final Intent intent = new Intent();
    intent.setAction("com.daldavan.betrandpeto.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.betrandpeto.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.daldavan.betrandpeto.extra.FILE", path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Used when the source gave no detail: there is no ERROR_MESSAGE, and FILE is empty.
   */
  final void broadcastError() {
    final Intent intent = new Intent();
    intent.setAction("com.daldavan.betrandpeto.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.betrandpeto.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.daldavan.betrandpeto.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.betrandpeto.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.daldavan.betrandpeto.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.betrandpeto.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Set in onCreate and used by every broadcast in the class.
   */
  LocalBroadcastManager broadcastManager;

  private NotificationManager notificationManager;
  /**
   * Built once and reused. Download starts and progress updates share it and the one notification
   * id, so the shown notification is updated in place.
   */
  private NotificationCompat.Builder notificationBuilder;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;


  /**
   * Handed to each map this service owns. It turns a map's own file deletions into DELETED or
   * ERROR broadcasts keyed by cache key.
   */
  private AudioCacheMap.DeleteListener deleteListener = (key, path, success) -> {
    if (success) {
      broadcastDeleted(key, path);
    } else {
      broadcastError(key, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Field initializers run in textual order. deleteListener is declared above, so it is already
   * set when this map is built; declared below, it would still be null here.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

  /**
   * Optional second listener, called after the STATUS_CHANGE broadcast whenever it is non-null.
   */
  private StatusListener statusListener;

  /**
   * Every state change on a map wired to this service passes through here. Stamping
   * lastChangedTime is what makes later saveCurrent calls write. The broadcast carries the enum
   * name in STATUS and the key in FILE.
   */
  private StatusListener statusDispatcher = (key, status) -> {
    lastChangedTime = System.currentTimeMillis();
    final Intent intent = new Intent();
    intent.setAction("com.daldavan.betrandpeto.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.betrandpeto.extra.STATUS", status.name());
    intent.putExtra("com.daldavan.betrandpeto.extra.FILE", key);
    broadcastManager.sendBroadcast(intent);
    if (statusListener != null)
      statusListener.onStatusChanged(key, status);
  };

  private void startSaver(final String filename, final AudioCacheMap cacheMap) {
    // Requires a non-empty name, a non-null map, and no saver already running for that name.
    // Registering the map first makes getCache(filename) return it. savingFilename stays set until
    // AudioCacheSaverReceiver sees a result for that name.
    if (filename != null && filename.length() > 0 && cacheMap != null 
            && !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, cacheMap);
      intent.putExtra("com.daldavan.betrandpeto.extra.FILENAME", filename);
      savingFilename = filename;
      // ContextCompat uses startForegroundService on Android O and later, and plain startService
      // before it.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  private void startForegroundNotification(Notification notification) {
    // Each call adds one to activeDownloads. Calling startForeground again with the same id
    // replaces the notification rather than adding one.
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  public static AudioCacheMap getCache(String filename) {
    // Returns null when no registry exists yet, when the name is null or empty, or when the name
    // is unknown.
    return cacheMaps == null || filename == null || filename.length() == 0 
                ? null : cacheMaps.get(filename);
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Content text is reset to "" at each download start and set to the file's base name by
    // progress updates.
    if (notificationBuilder == null) { 
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
      
      notificationBuilder.
              setContentTitle(getString(R.string.status_downloading)).
              setCategory(NotificationCompat.CATEGORY_SERVICE).
              setSmallIcon(android.R.drawable.stat_sys_download).
              setTicker("").
              setOnlyAlertOnce(true).
              setOngoing(true).
              setShowWhen(false);
    }
    return notificationBuilder;
  }

  final boolean isPending(String key) {
    // Safe to call when the set is null or the key is null; both give false.
    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
  }

  private void addPendingDownload(String key) {
    // Created lazily. ArraySet ignores a duplicate key.
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(key);
  }


  // These receivers dispatch broadcasts from background services
  // so they can update their states
  // when these operations are complete.


  // FileDownloaderReceiver
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String fileName = intent.
           getStringExtra("com.daldavan.betrandpeto.extra.AUDIO_CACHE_FILENAME");
      // For example, a download tagged "a" that finishes after the current cache became "b" gives
      // sameCache false.
      final boolean sameCache = fileName != null &&
           fileName.equals(currentFilename);
      if ("com.daldavan.betrandpeto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String key = intent.getStringExtra("com.daldavan.betrandpeto.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (sameCache || cacheMap.contains(key)) {
              final String path = intent.getStringExtra("com.daldavan.betrandpeto.extra.TO_PATH");
            cacheMap.setState(key, CacheItem.State.DOWNLOADING);

            // Re-adding the key changes nothing if it is already recorded. It also records keys
            // this instance did not start itself.
            addPendingDownload(key);

            final Intent broadcast = new Intent();
            broadcast.setAction("com.daldavan.betrandpeto.AudioCache.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.daldavan.betrandpeto.extra.FROM_URI", key);
            broadcast.putExtra("com.daldavan.betrandpeto.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      if ("com.daldavan.betrandpeto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String key = intent.getStringExtra("com.daldavan.betrandpeto.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          final String path = intent.getStringExtra("com.daldavan.betrandpeto.extra.TO_PATH");
          // A result for another cache file goes on to AudioCacheUpdater below, and its
          // autoplay and DOWNLOADED broadcast come once, from AudioCacheUpdaterReceiver.
          final boolean forwarded = !sameCache && fileName != null && !fileName.isEmpty()
              && path != null && !path.isEmpty();
          // The current map is updated even for a forwarded result, as long as it holds the key.
          if (sameCache || cacheMap.contains(key)) {
            cacheMap.setCached(key, true);
            cacheMap.setState(key, CacheItem.State.DOWNLOADED);

            if (!forwarded && intent.getBooleanExtra("com.daldavan.betrandpeto.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.daldavan.betrandpeto.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                } // Ignore
              }
            }

            // Captured before the key is removed. A result tagged for the current cache counts as
            // pending even when its key is absent from the set.
            boolean wasPending = sameCache || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            if (!forwarded)
              broadcastDownloaded(key, path);

            // The last ending download saves the cache before stopForeground(true) removes the
            // notification. A forwarded result whose key is not in the current map skips this
            // block, so its pending entry is cleared by AudioCacheUpdaterReceiver.
            if (wasPending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
          if (forwarded) {
            final Intent updateIntent = 
                new Intent("com.daldavan.betrandpeto.AudioCacheUpdater.action.SET_DOWNLOADED", 
                        null, getApplicationContext(), AudioCacheUpdater.class);
            // Copies every downloader extra, autoplay included, then adds the tag, KEY and PATH.
            // AudioCacheUpdaterReceiver reads KEY, PATH and AUTOPLAY from the updater's results.
            updateIntent.putExtras(intent.getExtras());
            updateIntent.
              putExtra("com.daldavan.betrandpeto.extra.AUDIO_CACHE_FILENAME", fileName);
            updateIntent.putExtra("com.daldavan.betrandpeto.extra.KEY", key);
            updateIntent.putExtra("com.daldavan.betrandpeto.extra.PATH", path);
            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
          }
        }
      }
      if ("com.daldavan.betrandpeto.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String key = intent.getStringExtra("com.daldavan.betrandpeto.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (sameCache || cacheMap.contains(key)) {
            final long bytesReceived = intent.getLongExtra("com.daldavan.betrandpeto.extra.PROGRESS_BYTES", 0);
            final long bytesTotal = intent.getLongExtra("com.daldavan.betrandpeto.extra.TOTAL_BYTES", 0);
            final String path = intent.getStringExtra("com.daldavan.betrandpeto.extra.TO_PATH");

            // The base name is taken after the last '/', or after the last '\\' if there is no
            // '/'. For example, "/data/cache/abc.tmp" becomes "abc.tmp", and a path with neither
            // separator is used whole.
            String baseName = "";
            if (path != null) {
              baseName = path;
              int sepIndex = baseName.lastIndexOf('/');
              if (sepIndex < 0)
                sepIndex = baseName.lastIndexOf('\\');
              baseName = sepIndex >= 0 ? baseName.substring(sepIndex + 1) : baseName;
            }

            final Notification n = getNotificationBuilder().
              setContentText(baseName).
              setProgress((int)bytesTotal, (int)bytesReceived, false).
              build();
            // Uses the foreground notification id, so progress replaces the notification posted by
            // startForeground.
            notificationManager.notify(R.id.audio_download_notification, n);
          }
        }
      }

      if ("com.daldavan.betrandpeto.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.daldavan.betrandpeto.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (sameCache || cacheMap.contains(key)) {
            // Clients learn of the cancellation only through the STATUS_CHANGE broadcast raised by
            // this state change.
            cacheMap.setState(key, CacheItem.State.CANCELLED);
            boolean wasPending = sameCache || isPending(key);
            if (wasPending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
        }
      }

      if ("com.daldavan.betrandpeto.FileDownloader.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.daldavan.betrandpeto.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (sameCache || cacheMap.contains(key)) {
            // The ERROR state is set first, so the STATUS_CHANGE broadcast goes out before the
            // error broadcast.
            cacheMap.setState(key, CacheItem.State.ERROR);
            final String message = intent.getStringExtra("com.daldavan.betrandpeto.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              final Intent broadcast = new Intent();
              broadcast.setAction("com.daldavan.betrandpeto.AudioCache.broadcast.ERROR");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The key goes in the FILE extra, as in every other error broadcast, and the
              // downloader's message in ERROR_MESSAGE.
              broadcast.putExtra("com.daldavan.betrandpeto.extra.FILE", key);
              broadcast.putExtra("com.daldavan.betrandpeto.extra.ERROR_MESSAGE", message);
              broadcastManager.sendBroadcast(broadcast);
            } else broadcastError();

            boolean wasPending = sameCache || isPending(key);
            if (wasPending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
        }
      }

    }
  }

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Results for any name other than savingFilename are ignored, so a stale saver cannot clear a
     * newer save. All three outcomes free the save slot and start a pending load. Only SAVED
     * advances lastSavedTime, so after a cancel or error the changes are still written by the next
     * saveCurrent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.daldavan.betrandpeto.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra("com.daldavan.betrandpeto.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          lastSavedTime = System.currentTimeMillis();
          broadcastManager.sendBroadcast(new Intent()
                  .setAction("com.daldavan.betrandpeto.AudioCache.broadcast.SAVED")
                  .addCategory(Intent.CATEGORY_DEFAULT)
                  .putExtra("com.daldavan.betrandpeto.extra.FILENAME", filename));
          savingFilename = "";
          if (pendingLoad != null && pendingLoad.length() > 0) {
            load(pendingLoad);
            pendingLoad = "";
          }
        }
      } else if ("com.daldavan.betrandpeto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.daldavan.betrandpeto.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingLoad != null && pendingLoad.length() > 0) {
            load(pendingLoad);
            pendingLoad = "";
          }
        }
      } else if ("com.daldavan.betrandpeto.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.daldavan.betrandpeto.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingLoad != null && pendingLoad.length() > 0) {
            load(pendingLoad);
            pendingLoad = "";
          }
        }
      }
    }
  }
  
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Two modes. With MERGE_AND_DELETE, the map registered under the loaded name absorbs the
     * current map, takes its place under currentFilename, and the loaded file is deleted and
     * forgotten. Without it, a LOADED result counts only for the current cache, and
     * setCurrentFilename then merges the in-memory map into the loaded one.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String filename = intent.getStringExtra("com.daldavan.betrandpeto.extra.FILENAME");
      if ("com.daldavan.betrandpeto.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.daldavan.betrandpeto.extra.MERGE_AND_DELETE", false)) {
            boolean doBroadcast = false;
            // Merging a file into itself is skipped. In that case, and when no map is registered
            // for the name, nothing is broadcast.
            if (!filename.equals(currentFilename)) {
              final AudioCacheMap fromCache = getCache(filename);
              if (fromCache != null) {
                fromCache.deleteListener = deleteListener;
                fromCache.statusListener = statusDispatcher;
                if (fromCache != cacheMap && cacheMap != null)
                  fromCache.mergeFrom(cacheMap);
                cacheMap = fromCache;
                // Registering the merged map under the current name means the next save writes it
                // to the current file, not to the file that was merged in.
                registerCache(currentFilename, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion result is ignored.
                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  new FileDeleter((deleted) -> {
                  }).execute(path);
                }
                // The source is flagged as not found and dropped from the registry, so getCache no
                // longer returns its map.
                markNotFound(AudioCacheService.this, filename);
                if (cacheMaps != null) {
                  cacheMaps.remove(filename);
                }
                doBroadcast = true;
              }
            }
            if (doBroadcast) {
              // Stamping a change here makes the next saveCurrent write the merged result.
              lastChangedTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename)) {
            // For example, with "a" current and the loader reporting "a" loaded, the map
            // registered for "a" becomes current and absorbs the in-memory entries.
            setCurrentFilename(filename, true);
            lastChangedTime = System.currentTimeMillis();
            if (filename.equals(pendingLoad)) {
              pendingLoad = "";
            }
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      } else if ("com.daldavan.betrandpeto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // A cancel is reported only for the load in flight, and only for that name.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
        }
      } else if ("com.daldavan.betrandpeto.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        if (intent.getBooleanExtra("com.daldavan.betrandpeto.extra.MERGE_AND_DELETE", false)) {
          // A missing file during a merge is only flagged. For a plain load of the active name, it
          // is reported as an error.
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
          }
        }
      } else if ("com.daldavan.betrandpeto.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        // Errors during a merge are not reported to clients.
        if (!intent.getBooleanExtra("com.daldavan.betrandpeto.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
          }
        }
      }
      // Any result ends the load of its file, so a later request for that file starts a loader.
      if (filename != null && filename.equals(loadingFilename))
        loadingFilename = "";
    }
  }

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    /**
     * Handles results for downloads that were forwarded to AudioCacheUpdater. On SAVED, it sends
     * the autoplay intent and broadcasts DOWNLOADED whether or not the key is pending. The pending
     * set and foreground counter change only for a pending key.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.daldavan.betrandpeto.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.daldavan.betrandpeto.extra.KEY");
        if (key != null && key.length() > 0) {
          final String path = intent.getStringExtra("com.daldavan.betrandpeto.extra.PATH");

          if (intent.getBooleanExtra("com.daldavan.betrandpeto.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.daldavan.betrandpeto.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              } // Ignore
            }
          }
          if (isPending(key)) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;

            broadcastDownloaded(key, path);

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          } else broadcastDownloaded(key, path);
        }
      } else if ("com.daldavan.betrandpeto.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // A cancel or error only closes the bookkeeping for a pending key. No client broadcast is
        // sent.
        final String key = intent.getStringExtra("com.daldavan.betrandpeto.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      } else if ("com.daldavan.betrandpeto.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.daldavan.betrandpeto.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

}
