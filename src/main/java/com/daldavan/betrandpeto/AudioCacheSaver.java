/*
 * Writes an in-memory audio cache map, looked up through AudioCacheService.getCache by the
 * filename extra, back to storage on the IntentService worker thread. It reports SAVED, CANCELLED
 * or ERROR as a local broadcast that carries the request's extras. onStartCommand runs on the main
 * thread: it counts each non-null request, on Android O and later shows a low-importance
 * foreground notification on the channel that onCreate made, and for a CANCEL action trips the
 * running save's flag and stops the service. onHandleIntent takes queued intents one at a time and
 * lowers the count, dropping the notification after the last one.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy; volatile makes a new flag visible to a cancel.
	 */
	private volatile Cancellable cancelSignal;
	/**
	 * Same notification id and channel id as AudioCacheUpdater, so both services post under one
	 * channel and one notification id.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";
	private boolean foreground;
	/**
	 * Requests that onStartCommand queued and onHandleIntent has not finished; the foreground is
	 * left only when none is left, so a queued save keeps its notification.
	 */
	private int queuedRequests;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions neither a channel nor a foreground
        // notification is made.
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
		// Stops a save still running on the worker when the service goes away, for example after
		// stopSelf from a cancel.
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
		Intent complete_intent;

		String cache_filename;

		cache_filename = intent.getStringExtra(EXTRA_FILENAME);

		// Looked up before the filename is checked, so getCache may receive null; the result is
		// used only once the checks below pass.
		AudioCacheMap audioCacheMap_source = AudioCacheService.getCache(cache_filename);
		
		// A cancel was handled in onStartCommand. A missing map or a null or empty filename reports
		// ERROR without saving anything.
		if(AudioCacheSaver.ACTION_CANCEL.equals(intent.getAction()))
		{
		}
		else if(audioCacheMap_source == null || cache_filename == null || cache_filename.length() <= 0)
		{
			complete_intent = new Intent();
			complete_intent.setAction(AudioCacheSaver.BROADCAST_STATUS_ERROR);
			complete_intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Copying the request's extras, EXTRA_FILENAME included, lets a receiver tell which
			// save this reply belongs to.
			complete_intent.putExtras(intent.getExtras());
			broadcastManager.sendBroadcast(complete_intent);
		}
		else
		{
			// A new flag for each request, so a cancel aimed at an earlier save does not carry
			// over. The worker keeps its own reference, as onDestroy may clear the field.
			final Cancellable cancel = cancelSignal = new CancellationFlag();

			try
			{
				audioCacheMap_source.save(this, cache_filename, cancel);

				// A normal return from save is not enough to report SAVED: the flag decides
				// whether a cancel cut it short.
				if(cancel.isCancelled())
				{
					complete_intent = new Intent();
					complete_intent.setAction(AudioCacheSaver.BROADCAST_STATUS_CANCELLED);
					complete_intent.addCategory(Intent.CATEGORY_DEFAULT);
					complete_intent.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(complete_intent);
				}
				else
				{
					complete_intent = new Intent();
					complete_intent.setAction(AudioCacheSaver.BROADCAST_STATUS_SAVED);
					complete_intent.addCategory(Intent.CATEGORY_DEFAULT);
					complete_intent.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(complete_intent);
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				complete_intent = new Intent();
				complete_intent.setAction(AudioCacheSaver.BROADCAST_STATUS_ERROR);
				complete_intent.addCategory(Intent.CATEGORY_DEFAULT);
				complete_intent.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(complete_intent);
			}
		}

		// onStartCommand is synchronized on the same object, so its increment and this decrement
		// do not interleave. Example: two queued requests make the count 2; the first to finish
		// leaves 1 and the notification stays; the second makes 0 and it is removed.
		synchronized(this)
		{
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
		// A null intent is neither counted nor shown as foreground.
		if(intent != null)
		{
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
				// Trips the flag of the save running now; saves queued behind it get fresh flags
				// in onHandleIntent.
				if (action.equals(AudioCacheSaver.ACTION_CANCEL))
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

		// The base class queues the intent for onHandleIntent on the worker thread; a queued
		// CANCEL only lowers the count there.
		return super.onStartCommand(intent, flags, startId);
	}

	public final static String ACTION_CANCEL = "com.daldavan.betrandpeto.AudioCacheSaver.action.CANCEL";

	public final static String BROADCAST_STATUS_SAVED = "com.daldavan.betrandpeto.AudioCacheSaver.broadcast.SAVED";
	public final static String BROADCAST_STATUS_CANCELLED = "com.daldavan.betrandpeto.AudioCacheSaver.broadcast.CANCELLED";
	public final static String BROADCAST_STATUS_ERROR = "com.daldavan.betrandpeto.AudioCacheSaver.broadcast.ERROR";
	
	/**
	 * Names the cache both for the lookup in AudioCacheService and for the save call.
	 */
	public final static String EXTRA_FILENAME = "com.daldavan.betrandpeto.extra.FILENAME";
}
