package com.telsanor.bct.lk6;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.github.kevinejohn.keyevent.KeyEventModule;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.devio.rn.splashscreen.SplashScreen;

/**
 * Host activity. It refuses split-screen and finishes itself whenever multi-window is detected at
 * creation, after recreation or on a mode change.
 */
public class MainActivity extends ReactActivity {

  private boolean multiWindowed = false;

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "MasterTukarTambah";
  }

    /**
   * Returns the {@link ReactActivityDelegate}, which creates a gesture-handler enabled
   * {@link ReactRootView}.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Cutout mode exists from API 28. Short-edges lets the window draw into the display cutout.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(lp);
    }
    SplashScreen.show(this);
    super.onCreate(savedInstanceState);

    // After recreation the saved flag or the current mode is used, so an activity restored from or
    // into split-screen still closes.
    if(savedInstanceState != null) {
      multiWindowed = savedInstanceState.getBoolean("isMultiWindowed", false)
          || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode());
      if(multiWindowed) {
        Toast.makeText(this, "Sorry Split Screen not Supported",Toast.LENGTH_LONG).show();
        finish();
      }
    } else {
      // isInMultiWindowMode exists only from API 24. Older devices are never treated as
      // multi-windowed.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        multiWindowed = isInMultiWindowMode();
        if(multiWindowed) {
          Toast.makeText(this, "Sorry Split Screen not Supported",Toast.LENGTH_LONG).show();
          finish();
        }
      }
    }
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Every key goes to KeyEventModule first so JavaScript sees it.
    KeyEventModule.getInstance().onKeyDownEvent(keyCode, event);
    
    super.onKeyDown(keyCode, event);
    // Returns true whatever super returns, so the key counts as handled.
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    KeyEventModule.getInstance().onKeyUpEvent(keyCode, event);
    
    super.onKeyUp(keyCode, event);
    return true;
  }


  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode,Configuration newConfig) {
    super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    
    multiWindowed = isInMultiWindowMode;
    if(isInMultiWindowMode) {
      Toast.makeText(this, "Sorry Split Screen not Supported",Toast.LENGTH_LONG).show();
      finish();
    }
  }

  @Override
  protected void onPause() {
    SplashScreen.hide(this);
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate to detect that the activity was in split-screen before recreation.
    outState.putBoolean("isMultiWindowed", multiWindowed);
  }
}
