/*
 * Marks one key of a stored audio cache map as downloaded. It loads the map named by the filename
 * extra into a new AudioCacheMap, records the key's path, cached flag and DOWNLOADED state, and
 * saves the map back. It reports SAVED, CANCELLED or ERROR as a local broadcast that carries the
 * request's extras. A missing cache file is treated as an empty map. Load and save each get their
 * own CancellationFlag held in cancelSignal, which a CANCEL request trips from onStartCommand.
 * Foreground notification, request counting and teardown follow the same scheme as
 * AudioCacheSaver.
 */
package com.daldavan.betrandpeto;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Cancellable cancelSignal;
	private boolean foreground;
	/**
	 * Requests that onStartCommand queued and onHandleIntent has not finished; the foreground is
	 * left only when none is left, so a queued request keeps its notification.
	 */
	private int queuedRequests;
	/**
	 * Shared with AudioCacheSaver, so both services use one channel with identical settings and
	 * one notification id.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";
	
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	/**
	 * Both senders copy the request extras only when there is a request to copy from.
	 */
	private void sendCancelled(Intent intent)
	{
		Intent complete_intent;

		complete_intent = new Intent();
		complete_intent.setAction(AudioCacheUpdater.BROADCAST_STATUS_CANCELLED);
		complete_intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) complete_intent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(complete_intent);
	}

	private void sendError(Intent intent)
	{
		Intent complete_intent;

		complete_intent = new Intent();
		complete_intent.setAction(AudioCacheUpdater.BROADCAST_STATUS_ERROR);
		complete_intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) complete_intent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(complete_intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
			NotificationChannel notificationChannel = new NotificationChannel(
					channelId,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
        }
	}
	
	@Override
	public void onDestroy()
	{
		if(cancelSignal != null)
		{
			cancelSignal.cancel();
			cancelSignal = null;
		}

		if(foreground)
		{
			stopForeground(true);
			foreground = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// every exit from this block still leaves the foreground state below
		handle:
		if (intent != null)
		{
			final String action = intent.getAction();
			// Only SET_DOWNLOADED does any work; CANCEL and any other action fall through to the
			// counter update without a broadcast.
			if (AudioCacheUpdater.ACTION_SET_DOWNLOADED.equals(action))
			{
				final String cache_filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

				// Filename, key and path are checked in that order, and the first missing or empty
				// one reports ERROR before any file is read.
				if(cache_filename == null || cache_filename.length() <= 0)
				{
					sendError(intent);
				}
				else
				{
					final String key = intent.getStringExtra(EXTRA_KEY);

					if(key == null || key.length() <= 0)
					{
						sendError(intent);
					}
					else
					{
						final String path = intent.getStringExtra(EXTRA_PATH);

						if(path == null || path.length() <= 0)
						{
							sendError(intent);
						}
						else
						{
							// Starts empty; load fills it, and it stays empty if the cache file
							// does not exist.
							AudioCacheMap audioCacheMap = new AudioCacheMap();

							// The worker keeps its own reference, as onDestroy may clear the field.
							final Cancellable loadSignal = cancelSignal = new CancellationFlag();

							try
							{
								audioCacheMap.load(this, cache_filename, loadSignal);

								// A cancelled load ends the request before the key is set or
								// anything is saved.
								if(loadSignal.isCancelled())
								{
									sendCancelled(intent);
									cancelSignal = null;
									break handle;
								}

								// Between load and save no flag is held, so a cancel arriving in
								// that gap has nothing to trip.
								cancelSignal = null;
							}
							catch(FileNotFoundException ignored)
							{
								// a missing cache file is not an error; continue with the empty map
							}
							catch(IOException e)
							{
								e.printStackTrace();
								sendError(intent);
								cancelSignal = null;
								break handle;
							}

							// These changes exist only in memory until the save below.
							audioCacheMap.setPath(key, path);
							audioCacheMap.setCached(key, true);
							audioCacheMap.setState(key, CacheItem.State.DOWNLOADED);

							// A fresh flag for the save, since the load flag is not reused.
							final Cancellable saveSignal = cancelSignal = new CancellationFlag();

							try
							{
								audioCacheMap.save(this, cache_filename, saveSignal);

								if(saveSignal.isCancelled())
								{
									sendCancelled(intent);
									break handle;
								}

								cancelSignal = null;
								Intent complete_intent;

								complete_intent = new Intent();
								complete_intent.setAction(AudioCacheUpdater.BROADCAST_STATUS_SAVED);
								complete_intent.addCategory(Intent.CATEGORY_DEFAULT);
								complete_intent.putExtras(intent.getExtras());
								// The extras include the filename, key and path, so a receiver can
								// match the reply to its request.
								broadcastManager.sendBroadcast(complete_intent);
							}
							catch(IOException e)
							{
								e.printStackTrace();
								sendError(intent);
							}
						}
					}
				}

			}
			else if (AudioCacheUpdater.ACTION_CANCEL.equals(action))
			{
			}
		}
		synchronized(this)
		{
			// Same counter rule as AudioCacheSaver: the notification is removed only when the last
			// queued request has finished.
			if(--queuedRequests == 0 && foreground)
			{
				stopForeground(true);
				foreground = false;
			}
		}
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			// Counting, foreground and cancel handling match AudioCacheSaver.onStartCommand;
			// onHandleIntent lowers the count again.
			queuedRequests++;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				foreground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			if(action != null)
			{
				if (action.equals(AudioCacheUpdater.ACTION_CANCEL))
				{
					if(cancelSignal != null)
					{
						cancelSignal.cancel();
					}

					stopForeground(true);
					foreground = false;
					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public static final String ACTION_SET_DOWNLOADED = "com.daldavan.betrandpeto.AudioCacheUpdater.action.SET_DOWNLOADED";
	/**
	 * Private, so only code in this class can name this action.
	 */
	private static final String ACTION_CANCEL = "com.daldavan.betrandpeto.AudioCacheUpdater.action.CANCEL";
	
	public final static String BROADCAST_STATUS_SAVED = "com.daldavan.betrandpeto.AudioCacheUpdater.broadcast.SAVED";
	public final static String BROADCAST_STATUS_CANCELLED = "com.daldavan.betrandpeto.AudioCacheUpdater.broadcast.CANCELLED";
	public final static String BROADCAST_STATUS_ERROR = "com.daldavan.betrandpeto.AudioCacheUpdater.broadcast.ERROR";
							
	/**
	 * SET_DOWNLOADED requires all three extras; an empty string counts as missing.
	 */
	public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.daldavan.betrandpeto.extra.AUDIO_CACHE_FILENAME";
	public final static String EXTRA_KEY = "com.daldavan.betrandpeto.extra.KEY";
	public final static String EXTRA_PATH = "com.daldavan.betrandpeto.extra.PATH";
}
