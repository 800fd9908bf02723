// Stand-in for React Native's ReactContext. It does the host's part for real: it keeps the native
// modules by name, the current activity (set on the host's resume, cleared on its destroy), hands
// the host's results and new intents to every ActivityEventListener, and hands each event that a
// module emits through RCTDeviceEventEmitter to the JavaScript side, which here is the list that
// getEmittedEvents returns (name and data, in order).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
  private final List<Object[]> mEmittedEvents = Collections.synchronizedList(new ArrayList<>());
  private final RCTDeviceEventEmitter mEmitter = (eventName, data) -> {
    Log.i("ReactNativeJS", "event " + eventName + ": " + data);
    mEmittedEvents.add(new Object[] {eventName, data});
  };
  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void registerNativeModule(NativeModule module) {
    mNativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public Map<String, NativeModule> getNativeModules() {
    return Collections.unmodifiableMap(mNativeModules);
  }

  /**
   * Only the emitter can be had: any other interface throws ClassCastException, unlike React
   * Native, which returns a proxy.
   */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(mEmitter);
  }

  public List<Object[]> getEmittedEvents() {
    return mEmittedEvents;
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (mCurrentActivity == activity) {
      mCurrentActivity = null;
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Intent intent) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onNewIntent(intent);
    }
  }
}
