/*
 * Implemented by CancellationFlag and PlaylistExpander; workers poll it between units of work.
 */
package com.daldavan.betrandpeto;

/**
 * Work that can be asked to stop; the worker checks isCancelled as it goes.
 */
public interface Cancellable {
  void cancel();

  boolean isCancelled();
}
