// Stand-in for React Native's ReactRootView: the view that JavaScript renders the main component
// into. No JavaScript runs here, so it stays empty.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

  public ReactRootView(Context context) {
    super(context);
  }
}
