/*
 * An AsyncTask whose background step tries every path, even after a failure, and whose
 * post-execute step hands the combined result to the listener.
 */
package com.daldavan.betrandpeto;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener on the main thread whether all of them
 * were deleted.
 */
@SuppressWarnings("deprecation")
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

  interface Listener {
    void onDeleted(boolean success);
  }

  private final Listener listener;

  FileDeleter(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    // The non-short-circuit & keeps deleting the later files after one fails. A path that does not
    // exist counts as a failure.
    for (String path : paths)
      success &= new File(path).delete();
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    listener.onDeleted(success);
  }
}
