package com.telsanor.bct.lk6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.cyneto.OpenSettingsModule;
import com.zenvotra.RNHPListener.RNHPListenerModule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHomePowerTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private Intent openSettings(String action) {
    OpenSettingsModule module = App.module("OpenSettingsModule");
    module.openSettings(action);
    // getNextStartedActivity removes the intent it returns, so each call sees only the intent this
    // openSettings started.
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void opensSettingsScreensByName() {
    Intent wifi = openSettings("wifi_settings");
    assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());
    // This is exact equality, so no flag other than FLAG_ACTIVITY_NEW_TASK may be set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, wifi.getFlags());
    assertNull(wifi.getData());

    // Empty and null names both fall back to the general settings screen.
    assertEquals(Settings.ACTION_SETTINGS, openSettings("").getAction());
    assertEquals(Settings.ACTION_SETTINGS, openSettings(null).getAction());

    Intent details = openSettings("application_details_settings");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals(Uri.parse("package:com.telsanor.bct.lk6"), details.getData());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, details.getFlags());
  }

  private List<Object[]> broadcast(Intent intent) {
    app.sendBroadcast(intent);
    // Broadcast receivers run on the main looper, so it is idled before the events are read.
    shadowOf(Looper.getMainLooper()).idle();
    // This list is only ever appended to, so sizes count every event of the test so far.
    return App.reactContext().getEmittedEvents();
  }

  @Test
  public void homeKeyIsEmittedOnceAndOtherReasonsAreIgnored() {
    RNHPListenerModule module = App.module("RNHPListener");
    module.startWatchHome();
    Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    assertTrue(broadcast(new Intent(closeDialogs).putExtra("reason", "recentapps")).isEmpty());
    assertTrue(broadcast(closeDialogs).isEmpty());
    assertEquals(1, broadcast(new Intent(closeDialogs).putExtra("reason", "homekey")).size());
    assertEquals("onKeyHome", App.reactContext().getEmittedEvents().get(0)[0]);
    // The size is still one, so the second home key must emit nothing.
    assertEquals(1, broadcast(new Intent(closeDialogs).putExtra("reason", "homekey")).size());
  }

  @Test
  public void powerKeyIsEmittedUntilStopListener() {
    RNHPListenerModule module = App.module("RNHPListener");
    module.startWatchPower();
    // Started twice and stopped once, no screen-off receiver may remain afterwards.
    module.startWatchPower();
    module.stopListener();
    assertTrue(broadcast(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());

    module.startWatchPower();
    assertEquals(1, broadcast(new Intent(Intent.ACTION_SCREEN_OFF)).size());
    assertEquals("onKeyPower", App.reactContext().getEmittedEvents().get(0)[0]);
  }
}
