// Stand-in for SoLoader, which unpacks and loads React Native's native libraries. Those libraries
// (the JavaScript engine among them) can't load on the JVM, so init has nothing to do.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {
  }
}
