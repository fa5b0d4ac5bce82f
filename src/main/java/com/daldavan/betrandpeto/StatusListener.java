/*
 * Callback that receives a cache item's key together with its new state.
 */
package com.daldavan.betrandpeto;

/**
 * Told of each change of a cache item's state.
 */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.State state);
}
