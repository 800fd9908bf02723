package com.telsanor.bct.lk6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String REFUSED = "Sorry Split Screen not Supported";

  @Test
  public void refusesSplitScreenAtCreateAndOnModeChange() throws Exception {
    Activity activity = App.launch().get();
    assertFalse(activity.isFinishing());
    assertNull(ShadowToast.getTextOfLatestToast());

    activity.onMultiWindowModeChanged(true, new Configuration());
    assertTrue(activity.isFinishing());
    assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());

    ActivityController<MainActivity> split = Robolectric.buildActivity(MainActivity.class);
    shadowOf(split.get()).setInMultiWindowMode(true);
    assertTrue(split.setup().get().isFinishing());
    assertEquals(2, ShadowToast.shownToastCount());
  }

  @Test
  public void refusesSplitScreenAfterRecreation() {
    Bundle saved = new Bundle();
    saved.putBoolean("isMultiWindowed", true);
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();

    assertTrue(activity.isFinishing());
    assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void handsEveryKeyToJavaScript() throws Exception {
    Activity activity = App.launch().get();

    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));

    assertEquals(2, App.reactContext().getEmittedEvents().size());
    assertArrayEquals(new Object[] {"onKeyDown", KeyEvent.KEYCODE_VOLUME_UP}, App.reactContext().getEmittedEvents().get(0));
    assertArrayEquals(new Object[] {"onKeyUp", KeyEvent.KEYCODE_VOLUME_UP}, App.reactContext().getEmittedEvents().get(1));
  }
}
