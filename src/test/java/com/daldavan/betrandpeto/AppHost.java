/*
 * Base class for Robolectric tests that stands in for the Android system. Before each test it
 * clears static state left by earlier tests and points java.io.tmpdir at the app's cache
 * directory; after each test it restores that property and stops any HTTP server. Subclasses
 * create components, then use runStartedServices, idle or idleUntil so that queued and background
 * work can finish. They use record to capture local broadcasts and serve to get URLs the app can
 * download from.
 */
package com.daldavan.betrandpeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: runs the services that the app starts, idles the main
 * looper, records local broadcasts and serves files over HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Saved when the test object is built, so that stopHost can restore this JVM-wide property after
   * startHost changes it.
   */
  private final String tmpdir = System.getProperty("java.io.tmpdir");
  /**
   * Stays null until a test calls serve, so stopHost only stops a server that was actually
   * started.
   */
  private HttpServer server;

  @Before
  public void startHost() {
    // The app's static state outlives a test in Robolectric's class loader.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // Clearing the static cacheMaps field drops maps registered by earlier tests, which getCache
    // would otherwise still return.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    Audioplayer_1597906538_e5e09bce4c_PlaylistManager.setCurrentPlaylist(null);
    // As Android does when it starts the app's process.
    System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
  }

  @After
  public void stopHost() {
    System.setProperty("java.io.tmpdir", tmpdir);
    if (server != null)
      server.stop(0);
  }

  /**
   * Runs each service that was started, as Android would, until no more are started. Robolectric
   * lists a binding of AudioCacheService among them; the tests build that service themselves.
   */
  void runStartedServices() throws Exception {
    // getNextStartedService removes each intent it returns, so the loop ends once the services it
    // ran have started no further services.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
        continue;
      // Every intent gets a fresh service instance, which is created and given one start command
      // with start id 1, as a first start would be.
      final ServiceController<? extends Service> controller = Robolectric.buildService(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
          .create().startCommand(0, 1);
      // An IntentService works on its own thread, so the loop waits up to the idleUntil limit for
      // it to stop itself before destroying it. Other services are left running.
      if (controller.get() instanceof IntentService) {
        idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
      }
      // Idling delivers the broadcasts and posts the service made; these may start more services
      // for the loop to pick up.
      idle();
    }
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Idles the main looper until the work of other threads is done.
   */
  void idleUntil(BooleanSupplier done) throws InterruptedException {
    // Polls every 5 ms for at most 10 s (10_000_000_000 ns) and idles the main looper between
    // checks, so callbacks posted by other threads get to run. The condition is checked before the
    // first idle, so a condition that is already true returns at once.
    for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(5)) {
      if (System.nanoTime() > end)
        throw new AssertionError("timed out");
      idle();
    }
  }

  List<Intent> record(String... actions) {
    final List<Intent> received = new ArrayList<>();
    final IntentFilter filter = new IntentFilter();
    for (String action : actions)
      filter.addAction(action);
    // A filter matches an intent only if it holds all of the intent's categories; adding DEFAULT
    // lets intents that carry that category be recorded too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is never unregistered. startHost clears the LocalBroadcastManager instance, so
    // the next test gets a new manager without this receiver.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    // The list fills as broadcasts are delivered on the main looper, so callers read it only after
    // idling.
    return received;
  }

  /**
   * Serves the body under the path; returns its URL.
   */
  String serve(String path, int status, String type, byte[] body) throws IOException {
    if (server == null) {
      // Port 0 lets the system pick a free port, which is read back into the URL. One server
      // serves every path in a test.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.start();
    }
    // createContext throws for a path that is already registered, so each path can be served only
    // once per test.
    server.createContext(path, exchange -> {
      exchange.getResponseHeaders().add("Content-Type", type);
      // For an empty body the length passed is 0, which makes the server use chunked encoding
      // instead of a fixed length.
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
