/*
 * A static helper with no instances. It reaches the application context by reflection and asks the
 * connectivity manager whether the active network is connected.
 */
package com.daldavan.betrandpeto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class NetworkChecker {

  private NetworkChecker() {
  }

  /**
   * Asks the connectivity service of the process's application, which ActivityThread holds, so
   * that callers need no context.
   */
  @SuppressWarnings("deprecation")
  static boolean isOnline() {
    try {
      final Context context = (Context) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
      final ConnectivityManager manager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo info = manager.getActiveNetworkInfo();
      // Having no active network gives false, and so does any reflection failure below.
      return info != null && info.isConnected();
    } catch (ReflectiveOperationException e) {
      return false;
    }
  }
}
