// Stand-in for the key-event library's KeyEventModule: the host activity hands it each key down
// and up, and it emits them to JavaScript as "onKeyDown" / "onKeyUp" with the key code.
package com.github.kevinejohn.keyevent;

import android.view.KeyEvent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class KeyEventModule extends ReactContextBaseJavaModule {

  private static KeyEventModule instance;

  protected KeyEventModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  public static KeyEventModule initKeyEventModule(ReactApplicationContext reactContext) {
    instance = new KeyEventModule(reactContext);
    return instance;
  }

  public static KeyEventModule getInstance() {
    return instance;
  }

  @Override
  public String getName() {
    return "KeyEventModule";
  }

  public void onKeyDownEvent(int keyCode, KeyEvent keyEvent) {
    emit("onKeyDown", keyCode);
  }

  public void onKeyUpEvent(int keyCode, KeyEvent keyEvent) {
    emit("onKeyUp", keyCode);
  }

  private void emit(String eventName, int keyCode) {
    getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, keyCode);
  }
}
