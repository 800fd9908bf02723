package com.telsanor.bct.lk6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

import com.cyneto.BasicDeviceAdminReceiver;
import com.facebook.react.bridge.ReactContext;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Also the README's start command: it prints what started. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void startsTheLauncherActivityWithEveryModuleRegistered() throws Exception {
    ActivityController<? extends Activity> controller = App.launch();
    Activity activity = controller.get();
    ReactContext reactContext = App.reactContext();
    System.out.println("started " + RuntimeEnvironment.getApplication().getClass().getName()
        + ", resumed " + activity.getClass().getName()
        + ", native modules " + reactContext.getNativeModules().keySet());

    assertTrue(activity instanceof MainActivity);
    assertSame(activity, reactContext.getCurrentActivity());
    assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)
        instanceof RNGestureHandlerEnabledRootView);
    assertEquals(Set.of("CyneToModule", "OpenSettingsModule", "ShuffleCodeExtensionModule",
        "KeyEventModule", "RNHPListener"), reactContext.getNativeModules().keySet());
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

    Dialog splash = ShadowDialog.getLatestDialog();
    assertTrue(splash.isShowing());
    controller.pause();
    assertFalse(splash.isShowing());
  }

  @Test
  public void declaresTheDeviceAdminWithItsPolicies() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.getPackageName());
    List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA);

    assertEquals(1, receivers.size());
    DeviceAdminInfo admin = new DeviceAdminInfo(context, receivers.get(0));
    assertEquals(BasicDeviceAdminReceiver.getComponentName(context), admin.getComponent());
    assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, receivers.get(0).activityInfo.permission);
    assertTrue(admin.usesPolicy(DeviceAdminInfo.USES_POLICY_WIPE_DATA));
  }
}
