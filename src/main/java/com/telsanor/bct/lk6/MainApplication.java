package com.telsanor.bct.lk6;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          // With developer support off, the bundled JavaScript is loaded rather than a development
          // server.
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();

          // Packages that cannot be autolinked yet can be added manually here.
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          // Name of the JavaScript entry module inside the bundle.
          return "index";
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  protected void attachBaseContext(Context base) {
	super.attachBaseContext(base);
	// MultiDex has to be installed here, before any class from a secondary dex file is loaded.
	MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Forces the light theme regardless of the system dark-mode setting.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    // Native libraries must be initialised before the React instance manager is created on the
    // next line.
    SoLoader.init(this, false);
    initialize(this, getReactNativeHost().getReactInstanceManager());
  }

  // Does nothing in this build.
  private static void initialize(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
