/*
 * Runs the launcher activity against a bound AudioCacheService and the local HTTP server. It
 * checks the grid of playlist titles, loading of a saved playlist, the player dialog filled from
 * track tags, the error path recorded on failed loads, the toast for unreadable tags, the column
 * count of ColumnGridLayoutManager and the declared AudioIntentReceiver. Tags and media durations
 * come from Robolectric's shadow retriever and shadow player, keyed by the cache path each URL
 * will be downloaded to.
 */
package com.daldavan.betrandpeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PlayerScreenTest extends AppHost {

  /**
   * Set by start; grid and titles read the started activity's views through it.
   */
  private ActivityController<? extends Activity> controller;

  /**
   * Starts the app as Android's launcher does, with the audio cache service to bind to.
   */
  private Audioplayer_1597906538_e5e09bce4c start() throws Exception {
    final AudioCacheService cacheService =
        Robolectric.buildService(AudioCacheService.class).create().get();
    // When the activity binds to AudioCacheService, Robolectric hands it this instance's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The activity class is loaded by the name in the launch intent, so the test starts whatever
    // activity the manifest marks for launch.
    controller = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup();
    // Services started during setup run first, then layOut lets the grid lay out its children.
    runStartedServices();
    layOut();
    return (Audioplayer_1597906538_e5e09bce4c) controller.get();
  }

  private void layOut() {
    // Moves the main looper's clock forward by 100 ms, running all work that falls due within that
    // time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  private RecyclerView grid() {
    // The grid is taken as the first child of the content view, and the cast requires it to be a
    // RecyclerView.
    return (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content))
        .getChildAt(0);
  }

  private List<String> titles() {
    final List<String> titles = new ArrayList<>();
    // Only attached children are counted, so this lists the titles that were laid out, not the
    // whole playlist.
    for (int i = 0; i < grid().getChildCount(); i++)
      titles.add(((TextView) grid().getChildAt(i)).getText().toString());
    return titles;
  }

  /**
   * Saves the playlist that the app will load, with one track for each URL and track type.
   */
  private void savePlaylist(String[] urls, String[] trackTypes) throws Exception {
    // Tracks are titled "Track 0", "Track 1" and so on. The same array is passed for both title
    // arguments, and the playlist is saved as "playlist" in the app's files.
    final String[] titles = new String[urls.length];
    for (int i = 0; i < urls.length; i++)
      titles[i] = "Track " + i;
    new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("test", "Test")
        .expand(urls, titles, titles, trackTypes).build()).save(app, "playlist");
  }

  private static String cachedPath(String url) {
    // The path comes from a fresh map, so the shadow data is found only if the app's own map gives
    // the same URL this same temp path.
    return new AudioCacheMap().getTempPath(url);
  }

  private void tap(int index) throws Exception {
    // A click may start services, and those run before tap returns.
    grid().getChildAt(index).performClick();
    runStartedServices();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void theAppStartsWithThePlaylistsTitles() throws Exception {
    start();
    System.out.println("The screen shows: " + titles());
    assertTrue(grid().getLayoutManager() instanceof ColumnGridLayoutManager);
    assertEquals(List.of("Morning", "Noon", "Evening"), titles());
    assertTrue(app.getFileStreamPath("playlist").exists());
  }

  @Test
  public void aLaterStartLoadsTheSavedPlaylist() throws Exception {
    savePlaylist(new String[] {"http://127.0.0.1/a", "http://127.0.0.1/b"},
        new String[] {"tagged", "tagged"});
    final List<Intent> loaded = record(Audioplayer_1597906538_e5e09bce4c_PlaylistManager
        .getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    start();
    assertEquals(1, loaded.size());
    assertEquals(List.of("Track 0", "Track 1"), titles());
  }

  @Test
  public void aTapOpensThePlayerWithTheTracksInfo() throws Exception {
    final String tagged = serve("/tagged.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3});
    final String untagged = serve("/untagged.wav", 200, "audio/wav", new byte[] {4, 5});
    savePlaylist(new String[] {tagged, untagged}, new String[] {"tagged", "untagged"});
    ShadowMediaMetadataRetriever.addMetadata(cachedPath(tagged),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
    ShadowMediaMetadataRetriever.addMetadata(cachedPath(tagged),
        MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
    ShadowMediaMetadataRetriever.addMetadata(cachedPath(tagged),
        MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
    // The shadow player needs media info for a data source before it can prepare it; here the
    // duration is 1000 ms with no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedPath(tagged)),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    final List<MediaPlayer> players = new ArrayList<>();
    // Every MediaPlayer the app creates is recorded, so the last one in the list is the current
    // player.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    final Audioplayer_1597906538_e5e09bce4c activity = start();

    tap(0);
    idleUntil(() -> activity.playerVisible);
    final Dialog player = ShadowDialog.getLatestDialog();
    assertTrue(player.isShowing());
    assertEquals(List.of("Track 0", "The Artist", "The Album", "Jazz"), List.of(
        text(player, R.id.player_title), text(player, R.id.player_artist),
        text(player, R.id.player_album), text(player, R.id.player_genre)));
    player.findViewById(R.id.player_play).performClick();
    assertTrue(players.get(players.size() - 1).isPlaying());
    player.findViewById(R.id.player_pause).performClick();
    assertFalse(players.get(players.size() - 1).isPlaying());

    tap(1);
    idleUntil(() -> activity.playerVisible);
    // The dialog object from the first tap is read again, so the second item's info is shown in
    // that same dialog.
    assertEquals("Track 1", text(player, R.id.player_title));
    assertEquals("", text(player, R.id.player_artist));
  }

  @Test
  public void loadErrorsSetLastErrorPathButACancelDoesNot() throws Exception {
    final String missing = serve("/missing.mp3", 404, "text/plain", new byte[] {0});
    final String offline = "http://127.0.0.1/offline.mp3";
    final String other = serve("/other.mp3", 200, "audio/mpeg", new byte[] {1});
    savePlaylist(new String[] {missing, offline, other},
        new String[] {"tagged", "tagged", "tagged"});
    final Audioplayer_1597906538_e5e09bce4c activity = start();

    tap(0);
    assertEquals(missing, activity.lastErrorPath);

    final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    final NetworkInfo network = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    tap(1);
    assertEquals(offline, activity.lastErrorPath);

    shadowOf(connectivity).setActiveNetworkInfo(network);
    activity.lastErrorPath = null;
    // Unlike tap, these plain clicks run no started services, so neither load has finished when
    // lastErrorPath is checked.
    grid().getChildAt(2).performClick();
    grid().getChildAt(0).performClick();
    assertNull(activity.lastErrorPath);
  }

  @Test
  public void unreadableTrackInfoShowsTheToast() throws Exception {
    final String track = serve("/broken.mp3", 200, "audio/mpeg", new byte[] {1});
    savePlaylist(new String[] {track}, new String[] {"tagged"});
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedPath(track)),
        new IllegalArgumentException("not audio"));
    final Audioplayer_1597906538_e5e09bce4c activity = start();

    tap(0);
    idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(app.getString(R.string.unable_to_get_track_info),
        ShadowToast.getTextOfLatestToast());
    assertFalse(activity.playerVisible);
  }

  @Test
  public void theGridFitsItsColumnsToTheWidth() {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final RecyclerView view = new RecyclerView(activity);
    // Built directly with a base of 2 columns, so the count it derives can be checked without the
    // app's own layout.
    final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    view.setLayoutManager(manager);
    final FrameLayout frame = new FrameLayout(activity);
    // The RecyclerView is given a fixed size of 640 by 480 pixels.
    frame.addView(view, new FrameLayout.LayoutParams(640, 480));
    activity.setContentView(frame);
    layOut();
    // 320 target pixels for 2 columns make cells of 160; 640 pixels hold 4 of them.
    assertEquals(4, manager.getSpanCount());

    // Attached again, it starts from its 2 columns, not from the 4 it computed.
    frame.removeView(view);
    // If the count were computed from the 4 columns it had found, cells would be 320 / 4 = 80
    // pixels and 640 pixels would hold 8 columns; the result of 4 shows it starts from the base of
    // 2 again.
    frame.addView(view, new FrameLayout.LayoutParams(640, 480));
    layOut();
    assertEquals(4, manager.getSpanCount());
  }

  @Test
  public void theDeclaredReceiverIgnoresBroadcasts() throws Exception {
    // getReceiverInfo throws when the receiver is not declared in the manifest, so this line fails
    // unless the receiver is declared. A media button intent then starts no service.
    app.getPackageManager().getReceiverInfo(new ComponentName(app, AudioIntentReceiver.class), 0);
    new AudioIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON));
    assertNull(shadowOf(app).getNextStartedService());
  }
}
