package com.telsanor.bct.lk6;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyneto.ChannelClient;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ChannelServer;

/** Plays Android's and JavaScript's parts for the tests: starts the app, finds its modules. */
public final class App {

  /** Starts the launcher activity that the manifest names, as Android starts it. */
  public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(launcher, launch).setup();
  }

  public static ReactContext reactContext() {
    ReactApplication application = (ReactApplication) RuntimeEnvironment.getApplication();
    return application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
  }

  @SuppressWarnings("unchecked")
  public static <T> T module(String name) {
    return (T) reactContext().getNativeModule(name);
  }

  /** Runs the main looper until the condition holds, for work that comes back from other threads. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
    }
    fail("timed out");
  }

  /** Starts the channel server stand-in on a free port and points the app at it. */
  public static ChannelServer channelServer(String channel, String token) throws InterruptedException {
    ChannelServer server = new ChannelServer(0, Map.of(channel, token));
    ChannelClient.serverUrl = "ws://127.0.0.1:" + server.open();
    return server;
  }

  /** The JavaScript side's promise. */
  public static class JsPromise implements Promise {
    public volatile boolean settled;
    public volatile Object resolved;
    public volatile boolean rejected;

    @Override
    public void resolve(Object value) {
      resolved = value;
      settled = true;
    }

    @Override
    public void reject(String code, String message) {
      rejected = true;
      settled = true;
    }
  }
}
