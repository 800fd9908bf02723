package com.cyneto;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OpenSettingsModule extends ReactContextBaseJavaModule {
    private ReactContext reactContext;
      
      public OpenSettingsModule(ReactApplicationContext reactContext) {
          super(reactContext);
          this.reactContext = reactContext;
      }
  
      @Override
      public String getName() {
          return "OpenSettingsModule";
      }
  
      @ReactMethod
      public void openSettings(String action) {
          Intent intent = new Intent();
          // An action such as "wifi_settings" becomes "android.settings.WIFI_SETTINGS", while null
          // or empty opens the main settings screen.
          String actionString = TextUtils.isEmpty(action) ? Settings.ACTION_SETTINGS : "android.settings." + action.toUpperCase(Locale.ROOT);
          Log.i("open", actionString);
          // The app details screen needs this app's package URI, and the flags keep it out of
          // history and recents.
          if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(actionString)){
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
              intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
              intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          }
          intent.setAction(actionString);
          // NEW_TASK is required because the start goes through a non-activity context.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
              reactContext.startActivity(intent);
          } catch (Exception ex) {
              ex.printStackTrace();
              // the requested settings screen may not exist
          }
      }
  }
