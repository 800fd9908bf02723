package com.zenvotra.RNHPListener;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvotra.RNHPListener.watcher.HomePowerListener;
import com.zenvotra.RNHPListener.watcher.HomePowerWatcher;

/**
 * Bridge module registered as "RNHPListener". Each start call watches one broadcast action and
 * stops itself after the first home or power event it reports.
 */
public class RNHPListenerModule extends ReactContextBaseJavaModule {
  final String TAG = "RNHPListener";

  /**
   * A home press is detected through the close-system-dialogs broadcast, and a power press through
   * screen-off.
   */
  final String HomePressedAction = Intent.ACTION_CLOSE_SYSTEM_DIALOGS;
  final String PowerPressedAction = Intent.ACTION_SCREEN_OFF;

  private HomePowerWatcher mHomePowerWatcher;

  /**
   * Static so that sendEvent can emit without an instance. It holds the context of the most
   * recently constructed module.
   */
  public static ReactApplicationContext reactContext;

  RNHPListenerModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    return TAG;
  }

  private void observers(String action) {
    // Without a context nothing is registered and no event will ever arrive.
    if (reactContext != null) {
      //Initialize HomePowerWatcher, after stopping one that is still registered
      stopWatch();
      mHomePowerWatcher = new HomePowerWatcher(reactContext, action);
      mHomePowerWatcher.setListener(new HomePowerListener() {

        @Override
        public void onHomeKey() {
          Log.e(TAG, "onKeyHome");
          RNHPListenerModule.sendEvent("onKeyHome", "onKeyHome Detected");
          // One-shot: the watcher unregisters after the first event, so JavaScript must call start
          // again to hear the next press.
          stopWatch();
        }

        @Override
        public void onRecentApps() {
        }

        @Override
        public void onPowerKey() {
          Log.e(TAG, "onKeyPower");
          RNHPListenerModule.sendEvent("onKeyPower", "onKeyPower Detected");
          stopWatch();
        }

      });
      //run watcher
      mHomePowerWatcher.start();
    }
  }

  /**
   * Events are dropped silently when no context is set.
   */
  public static void sendEvent(String eventName, @Nullable String params) {
    if (reactContext != null) {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
    
  }

  private void stopWatch() {
    if (mHomePowerWatcher != null) {
      mHomePowerWatcher.stop();
      // Clearing the field makes repeated stop calls do nothing.
      mHomePowerWatcher = null;
    }
  }

  @ReactMethod
  public void startWatchHome() {
    observers(HomePressedAction);
  }

  @ReactMethod
  public void startWatchPower() {
    observers(PowerPressedAction);
  }

  @ReactMethod
  public void stopListener() {
    stopWatch();
  }
}
