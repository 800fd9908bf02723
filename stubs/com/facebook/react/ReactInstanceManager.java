// Stand-in for React Native's ReactInstanceManager: makes the React context and registers the
// native modules of every package in it. No JavaScript engine is started.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {

  private final ReactApplicationContext mReactContext;

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    mReactContext = new ReactApplicationContext(context);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
        mReactContext.registerNativeModule(module);
      }
    }
  }

  /**
   * Never null here, unlike React Native's before its context is built.
   */
  public ReactContext getCurrentReactContext() {
    return mReactContext;
  }
}
