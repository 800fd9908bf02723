package com.telsanor.bct.lk6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyneto.ChannelClient;
import com.cyneto.R;
import com.cyneto.ShuffleCodeActivity;
import com.cyneto.ShuffleCodeExtensionModule;
import com.telsanor.bct.lk6.App.JsPromise;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.ChannelServer;

@RunWith(RobolectricTestRunner.class)
public class ShuffleCodeTest {

  private ChannelServer server;
  private Activity main;
  private Intent started;
  private final JsPromise promise = new JsPromise();

  @Before
  public void startServerAndApp() throws Exception {
    // Only token "tok" is accepted on "chan"; refusedTokenNeverConnects opens with another token.
    server = App.channelServer("chan", "tok");
    main = App.launch().get();
  }

  @After
  public void stopServer() throws InterruptedException {
    // Waits up to 1000 ms for the server to close.
    server.stop(1000);
  }

  /** JavaScript opens the screen; Android creates the activity that the module started. */
  private ActivityController<ShuffleCodeActivity> open(String token, boolean secondaryScreen) {
    ((ShuffleCodeExtensionModule) App.module("ShuffleCodeExtensionModule"))
        .openShuffleCode("chan", "client1", token, "v1.2", "Take a photo", "Keep still", secondaryScreen, promise);
    // Robolectric records the start but creates nothing, so the activity is built from the very
    // intent the module sent.
    started = shadowOf(main).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(ShuffleCodeActivity.class, started);
  }

  /**
   * The tests expect this to give the screen's own client while it is connected, and a different
   * one after back.
   */
  private static ChannelClient client() {
    return ChannelClient.create("chan", "client1", "app", "tok");
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static int overlay(Activity activity) {
    return activity.findViewById(R.id.lay_prevention).getVisibility();
  }

  @Test
  public void showsTheCodeAndResolvesOnceReviewed() throws Exception {
    ActivityController<ShuffleCodeActivity> controller = open("tok", true).setup();
    ShuffleCodeActivity screen = controller.get();
    assertEquals("v1.2", text(screen, R.id.lbl_current_version));
    assertEquals("Take a photo", text(screen, R.id.lbl_photo_upload_top_title));
    assertEquals("Keep still", text(screen, R.id.lbl_instruction_below));
    App.await(() -> client().getState() == ChannelClient.STATE_CONNECTED);
    ChannelClient connected = client();
    // The connection must outlast this life cycle round trip, because the later publishes still
    // have to reach the screen.
    controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();

    // An empty code must leave the label empty and the loading bar showing.
    server.publish("chan", "unique_code", "");
    server.publish("chan", "photo_step", "front_secondary");
    App.await(() -> overlay(screen) == View.VISIBLE);
    assertEquals("", text(screen, R.id.lbl_unique_code));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pgb_loading).getVisibility());

    server.publish("chan", "unique_code", "4821");
    server.publish("chan", "photo_step", "back");
    // "pending" keeps the screen open; only "reviewed" finishes it.
    server.publish("chan", "review_status", "pending");
    App.await(() -> overlay(screen) == View.GONE);
    assertEquals("4821", text(screen, R.id.lbl_unique_code));
    assertEquals(View.GONE, screen.findViewById(R.id.pgb_loading).getVisibility());
    assertFalse(screen.isFinishing());

    server.publish("chan", "review_status", "reviewed");
    App.await(screen::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    // Robolectric does not pass the result back by itself; delivering it lets the module settle
    // the promise.
    shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), null);
    assertEquals(true, promise.resolved);
    controller.pause().stop().destroy();
    assertEquals(ChannelClient.STATE_DISCONNECTED, connected.getState());
  }

  @Test
  public void fetchesWhatWasKeptBeforeItConnected() throws Exception {
    // This is published before the screen exists; the server keeps it, and the screen has to fetch
    // it once connected.
    server.publish("chan", "review_status", "reviewed");
    ShuffleCodeActivity screen = open("tok", false).setup().get();

    App.await(screen::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }

  @Test
  public void backDisconnectsAndRejects() throws Exception {
    ShuffleCodeActivity screen = open("tok", false).setup().get();
    App.await(() -> client().getState() == ChannelClient.STATE_CONNECTED);
    ChannelClient connected = client();

    screen.onBackPressed();
    assertTrue(screen.isFinishing());
    assertEquals(ChannelClient.STATE_DISCONNECTED, connected.getState());
    // After back, the disconnected client is no longer the one client() gives.
    assertNotEquals(connected, client());
    shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), null);
    assertTrue(promise.rejected);
  }

  @Test
  public void refusedTokenNeverConnects() throws Exception {
    ShuffleCodeActivity screen = open("wrong", false).setup().get();
    // Nothing will change to await, so fixed sleeps give the refused auth and the publish time to
    // arrive; idle then runs anything they posted.
    Thread.sleep(500);
    server.publish("chan", "unique_code", "4821");
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(ChannelClient.STATE_DISCONNECTED, client().getState());
    assertEquals("", text(screen, R.id.lbl_unique_code));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pgb_loading).getVisibility());
  }

  @Test
  public void protectsTheScreen() {
    ActivityController<ShuffleCodeActivity> controller = open("tok", false);
    // This is set before setup, so the overlay has to show from creation.
    shadowOf(controller.get()).setInMultiWindowMode(true);
    ShuffleCodeActivity screen = controller.setup().get();
    assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertEquals(View.VISIBLE, overlay(screen));

    screen.onMultiWindowModeChanged(false, new Configuration());
    assertEquals(View.GONE, overlay(screen));
    // Adding a second display must show the overlay, and removing it must hide the overlay again.
    int external = ShadowDisplayManager.addDisplay("w640dp-h360dp");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, overlay(screen));
    ShadowDisplayManager.removeDisplay(external);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, overlay(screen));

    // Immersive mode is expected within 500 ms of main-looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue((screen.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

    // After destroy, a new display must leave the overlay alone, so the display listener has to be
    // gone.
    controller.pause().stop().destroy();
    ShadowDisplayManager.addDisplay("w640dp-h360dp");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, overlay(screen));
  }

  @Test
  public void externalDisplayAtStartShowsTheOverlay() {
    ShadowDisplayManager.addDisplay("w640dp-h360dp");
    assertEquals(View.VISIBLE, overlay(open("tok", false).setup().get()));
  }

  @Test
  public void brightnessFollowsTheLightSensor() {
    ShadowSensorManager sensors = shadowOf((SensorManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    sensors.addSensor(light);
    ShuffleCodeActivity screen = open("tok", false).setup().get();
    // Before any reading, the brightness is 0.5.
    assertEquals(0.5f, screen.getWindow().getAttributes().screenBrightness, 0f);

    // Pairs of lux and expected brightness, compared exactly. 50 after 95 must give 0.5, so each
    // reading replaces the last; both 95 and 150 give 1.
    float[][] luxToBrightness = {{1, 0}, {30, 0.4f}, {60, 0.6f}, {95, 1}, {50, 0.5f}, {150, 1}};
    for (float[] reading : luxToBrightness) {
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(light).setValues(new float[] {reading[0]}).build());
      assertEquals("at " + reading[0] + " lux", reading[1], screen.getWindow().getAttributes().screenBrightness, 0f);
    }
  }
}
