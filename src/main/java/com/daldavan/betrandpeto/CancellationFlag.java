/*
 * Once set, the flag stays set and has no reset, so each task needs a new flag.
 */
package com.daldavan.betrandpeto;

/**
 * A flag that one thread sets and another reads.
 */
public class CancellationFlag implements Cancellable {
  /**
   * volatile makes the write visible to the polling thread.
   */
  private volatile boolean cancelled;

  @Override
  public void cancel() {
    cancelled = true;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }
}
