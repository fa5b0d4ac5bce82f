/*
 * Activity that starts a playlist load and shows the current playlist as a two-column grid once
 * the playlist manager broadcasts it. When no saved playlist exists, it builds one from resource
 * arrays. The cache is reached through a bound AudioCacheService, so cache is null until the
 * service connects. One AudioLoader at a time fetches a tapped track, and a new tap cancels the
 * previous one. Track info is read on a plain thread, and the result is posted back to the UI
 * thread before the player dialog opens.
 */
package com.daldavan.betrandpeto;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

/**
 * The player screen: a grid of the playlist's titles. A tap loads the track through the audio
 * cache, reads its info and opens the player dialog.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1597906538_e5e09bce4c extends Activity {

  static final String PLAYLIST_FILENAME = "playlist";
  static final String CACHE_FILENAME = "audio_cache";
  /**
   * Tracks of this type have tags to read; the player opens other tracks with their title only.
   */
  static final String TRACK_TYPE_TAGGED = "tagged";
  private static final int GRID_COLUMNS = 2;
  static final int DIALOG_PLAYER = 2;
  static final int DIALOG_READING_INFO = 3;

  String lastErrorPath;
  String playerTitle = "";
  String playerArtist = "";
  String playerAlbum = "";
  String playerGenre = "";
  String playerComment = "";
  String playerPath = "";
  /**
   * Cleared by resetPlayer.
   */
  boolean playerVisible;

  private RecyclerView grid;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheApi cache;
  private AudioLoader audioLoader;
  private MediaPlayer player;
  /**
   * True once the current player has its data source set and is prepared; preparePlayer resets it.
   */
  private boolean playerPrepared;
  private Dialog playerDialog;

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // PLAYLIST_NOT_LOADED means there is no saved playlist, so one is expanded from resources;
      // LOADED and EXPANDED both show the manager's current playlist.
      if (playlistBroadcast("PLAYLIST_NOT_LOADED").equals(intent.getAction()))
        expandPlaylist();
      else
        showPlaylist(Audioplayer_1597906538_e5e09bce4c_PlaylistManager.getCurrentPlaylist());
    }
  };

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
      final AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
      // Points the service at this screen's cache file as soon as it binds.
      service.setCurrentFilename(CACHE_FILENAME, true);
      // Until this runs, loads receive a null cache and fail as not started.
      cache = service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cache = null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    grid = new RecyclerView(this);
    grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
    setContentView(grid);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    final IntentFilter filter = new IntentFilter(playlistBroadcast("PLAYLIST_LOADED"));
    filter.addAction(playlistBroadcast("PLAYLIST_NOT_LOADED"));
    filter.addAction(playlistBroadcast("PLAYLIST_EXPANDED"));
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered before the load service is started, so the result broadcast cannot be missed.
    broadcastManager.registerReceiver(playlistReceiver, filter);

    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    startService(Audioplayer_1597906538_e5e09bce4c_PlaylistManager.createLoadIntent(
        this, PLAYLIST_FILENAME));
  }

  @Override
  protected void onDestroy() {
    broadcastManager.unregisterReceiver(playlistReceiver);
    if (audioLoader != null)
      audioLoader.cancel();
    unbindService(cacheConnection);
    // Releases the MediaPlayer so it does not outlive the activity.
    resetPlayer();
    super.onDestroy();
  }

  private static String playlistBroadcast(String name) {
    return Audioplayer_1597906538_e5e09bce4c_PlaylistManager.getActionPrefix() + "broadcast." + name;
  }

  /**
   * Expands the playlist from the string arrays in res into an empty playlist and saves it.
   */
  private void expandPlaylist() {
    // Makes a playlist with no tracks, named after the app, current before the manager is asked to
    // expand the resource arrays.
    Audioplayer_1597906538_e5e09bce4c_PlaylistManager.setCurrentPlaylist(
        new Playlist.PlaylistExpander(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
    startService(Audioplayer_1597906538_e5e09bce4c_PlaylistManager.createExpandIntent(this,
        PLAYLIST_FILENAME, R.array.playlist_files, R.array.playlist_titles,
        R.array.playlist_descriptions, R.array.playlist_track_types));
  }

  private void showPlaylist(final Playlist playlist) {
    grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(
            getLayoutInflater().inflate(R.layout.grid_item, parent, false)) {
        };
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The playlist is captured when the adapter is made, and its items list is unmodifiable,
        // so positions stay valid.
        final AudioItem item = playlist.items.get(position);
        ((TextView) holder.itemView).setText(item.title);
        // The listener is set on every bind because recycled views show other tracks.
        holder.itemView.setOnClickListener(view -> loadTrack(item));
      }

      @Override
      public int getItemCount() {
        return playlist.items.size();
      }
    });
  }

  private void loadTrack(AudioItem item) {
    // Only one load runs at a time: the previous one is told ERROR_CANCELLED first.
    if (audioLoader != null)
      audioLoader.cancel();
    // Uses cache as it is now; if the service is not bound yet, the load fails at once.
    audioLoader = new AudioLoader(this, cache);
    audioLoader.load(item.path, new TrackLoadListener(this, item));
  }

  /**
   * Shows the reading-info dialog while the track info is read off the main thread, then opens
   * the player.
   */
  void onTrackLoaded(final AudioItem item, final LoadResult loadResult) {
    showDialog(DIALOG_READING_INFO);
    // Tracks that are not tagged skip the read, and the title-only opener takes over right away.
    if (!TRACK_TYPE_TAGGED.equals(item.trackType)) {
      new TitleOnlyPlayerOpener(this, item).run();
      return;
    }
    final TrackInfoListener listener = new TrackInfoPlayerOpener(this, item);
    final Runnable unreadable = new TrackInfoErrorToast(this);
    // TrackInfo.read runs on its own thread; only the callbacks posted to the UI thread touch
    // views.
    new Thread(() -> {
      final TrackInfo trackInfo = TrackInfo.read(loadResult.path);
      // A null result means the info could not be read, so TrackInfoErrorToast runs instead of the
      // opener.
      runOnUiThread(trackInfo != null ? () -> listener.onTrackInfo(trackInfo) : unreadable);
    }).start();
  }

  void resetPlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
    playerVisible = false;
  }

  /**
   * Makes a new player; it takes the cached file of playerPath at the first play.
   */
  void preparePlayer() {
    player = new MediaPlayer();
    // Marks the new player unprepared, so the first play sets its source.
    playerPrepared = false;
  }

  void updatePlayerInfo() {
    if (playerDialog != null) {
      ((TextView) playerDialog.findViewById(R.id.player_title)).setText(playerTitle);
      ((TextView) playerDialog.findViewById(R.id.player_artist)).setText(playerArtist);
      ((TextView) playerDialog.findViewById(R.id.player_album)).setText(playerAlbum);
      ((TextView) playerDialog.findViewById(R.id.player_genre)).setText(playerGenre);
    }
  }

  /**
   * The player is prepared lazily. The first play sets the data source to the cached file for
   * playerPath and prepares synchronously; later plays just resume.
   */
  private void play() {
    try {
      if (!playerPrepared) {
        // playerPath is a cache key, and the cache maps it to the file on disk.
        player.setDataSource(cache.getPath(playerPath));
        player.prepare();
        playerPrepared = true;
      }
      player.start();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // showDialog creates each dialog once per id and reuses it afterwards, so this code runs only
    // the first time.
    if (id == DIALOG_READING_INFO) {
      final ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.reading_track_info));
      return dialog;
    }
    if (id == DIALOG_PLAYER) {
      playerDialog = new Dialog(this);
      playerDialog.setContentView(R.layout.player);
      playerDialog.findViewById(R.id.player_play).setOnClickListener(view -> play());
      // Pausing before any play is ignored, because the player has no source yet.
      playerDialog.findViewById(R.id.player_pause).setOnClickListener(view -> {
        if (playerPrepared)
          player.pause();
      });
      // Dismissing the dialog releases the player; preparePlayer must make a new one before play
      // works again.
      playerDialog.setOnDismissListener(dialog -> resetPlayer());
      // Fills the labels from the player fields at creation; later changes to those fields need
      // another call to updatePlayerInfo.
      updatePlayerInfo();
      return playerDialog;
    }
    return super.onCreateDialog(id);
  }
}
