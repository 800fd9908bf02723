// Stand-in for React Native's ReactActivityDelegate: makes the activity's root view and finds the
// React context of the application's ReactNativeHost.
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;

public class ReactActivityDelegate {

  private final Activity mActivity;

  /**
   * Ignores mainComponentName, which React Native renders into the root view.
   */
  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(mActivity);
  }

  void onCreate() {
    mActivity.setContentView(createRootView());
  }

  ReactContext getReactContext() {
    ReactApplication application = (ReactApplication) mActivity.getApplication();
    return application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
  }
}
