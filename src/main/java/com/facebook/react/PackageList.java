package com.facebook.react;

import com.cyneto.CyneToPackage;
import com.github.kevinejohn.keyevent.KeyEventPackage;
import com.zenvotra.RNHPListener.RNHPListenerPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's React Native packages, as autolinking lists them.
 */
public class PackageList {

  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new CyneToPackage(),
        new KeyEventPackage(),
        new RNHPListenerPackage()
    ));
  }
}
