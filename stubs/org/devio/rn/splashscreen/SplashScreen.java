// Stand-in for the splash-screen library, under the two method names that the host activity
// calls: b shows a plain full-screen splash dialog over the activity, a hides it.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

public class SplashScreen {

  private static Dialog mSplashDialog;

  public static void b(Activity activity) {
    mSplashDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
    View splash = new View(activity);
    splash.setBackgroundColor(Color.rgb(0x1A, 0x23, 0x7E));
    mSplashDialog.setContentView(splash);
    mSplashDialog.setCancelable(false);
    mSplashDialog.show();
  }

  public static void a(Activity activity) {
    if (mSplashDialog != null && mSplashDialog.isShowing()) {
      mSplashDialog.dismiss();
    }
    mSplashDialog = null;
  }
}
