/*
 * Wraps a service object in a Binder, so that a client in the same process can cast what onBind
 * returned and get that same object back.
 */
package com.daldavan.betrandpeto;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
