/*
 * An IntentService that handles one download at a time on its worker thread. Each request gets a
 * fresh CancellationFlag published in cancelSignal, which onDestroy sets to stop the copy loop
 * between chunks. Every status broadcast copies the request's extras, so receivers can match it by
 * FROM_URI or TO_PATH. A failed or cancelled download deletes the file at TO_PATH, and the
 * connection is disconnected in every case.
 */
package com.daldavan.betrandpeto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH on the worker thread and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras. A response
 * whose type is in UNACCEPTABLE_MIME_TYPES, or an HTTP error, ends in ERROR.
 */
public class FileDownloader extends IntentService {

  private LocalBroadcastManager broadcastManager;
  /**
   * volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile Cancellable cancelSignal;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stops a download still running on the worker thread.
    if (cancelSignal != null)
      cancelSignal.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final File file = new File(intent.getStringExtra("com.daldavan.betrandpeto.extra.TO_PATH"));
    final List<String> unacceptableTypes =
        intent.getStringArrayListExtra("com.daldavan.betrandpeto.extra.UNACCEPTABLE_MIME_TYPES");
    final String accept = intent.getStringExtra("com.daldavan.betrandpeto.extra.ACCEPT_HEADER");
    final Cancellable cancel = new CancellationFlag();
    cancelSignal = cancel;
    // Sent before connecting, so receivers learn of the attempt even if connecting fails.
    broadcastManager.sendBroadcast(status(intent, "DOWNLOADING"));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(
          intent.getStringExtra("com.daldavan.betrandpeto.extra.FROM_URI")).openConnection();
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      final int code = connection.getResponseCode();
      // A status of 400 or above becomes an IOException whose text holds the code and the server's
      // message, and the catch below turns it into ERROR.
      if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      final String type = connection.getContentType();
      // Only the media type before any parameters is compared, so "text/html; charset=utf-8" is
      // checked as "text/html". A missing type or a missing list lets the download go on.
      if (type != null && unacceptableTypes != null
          && unacceptableTypes.contains(type.split(";")[0].trim()))
        throw new IOException("Unacceptable type " + type);
      // This is -1 when the length is unknown, and it is sent as TOTAL_BYTES unchanged.
      final long total = connection.getContentLengthLong();
      long received = 0;
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        final byte[] buffer = new byte[65536];
        // Cancellation is checked before each read, and a read of -1 ends the copy.
        for (int n; !cancel.isCancelled() && (n = in.read(buffer)) >= 0; ) {
          out.write(buffer, 0, n);
          received += n;
          // One PROGRESS broadcast is sent per chunk with the running total; for example, after
          // reads of 65536 and 1000 bytes, PROGRESS_BYTES is 66536.
          broadcastManager.sendBroadcast(status(intent, "PROGRESS")
              .putExtra("com.daldavan.betrandpeto.extra.PROGRESS_BYTES", received)
              .putExtra("com.daldavan.betrandpeto.extra.TOTAL_BYTES", total));
        }
      }
      // The streams are already closed here, so the partial file can be deleted.
      if (cancel.isCancelled()) {
        file.delete();
        broadcastManager.sendBroadcast(status(intent, "CANCELLED"));
      } else
        broadcastManager.sendBroadcast(status(intent, "DOWNLOADED"));
    } catch (IOException e) {
      // Any failure, including the status and type checks above, deletes whatever is at TO_PATH.
      file.delete();
      broadcastManager.sendBroadcast(status(intent, "ERROR")
          .putExtra("com.daldavan.betrandpeto.extra.ERROR_MESSAGE", e.toString()));
    } finally {
      if (connection != null)
        connection.disconnect();
    }
  }

  /**
   * The action is the class prefix plus the status, such as
   * "com.daldavan.betrandpeto.FileDownloader.broadcast.ERROR", with the request's extras copied
   * in.
   */
  private static Intent status(Intent request, String status) {
    return new Intent("com.daldavan.betrandpeto.FileDownloader.broadcast." + status)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtras(request.getExtras());
  }
}
