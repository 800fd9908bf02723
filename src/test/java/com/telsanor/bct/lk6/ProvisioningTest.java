package com.telsanor.bct.lk6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;

import com.cyneto.BasicDeviceAdminReceiver;
import com.cyneto.ChannelClient;
import com.cyneto.CyneToModule;
import com.cyneto.ShuffleCodeExtensionModule;
import com.telsanor.bct.lk6.App.JsPromise;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

import standin.ChannelServer;
import standin.ShadowMediaDrm;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private ChannelServer server;

  @After
  public void stopServer() throws InterruptedException {
    if (server != null) server.stop(1000);
  }

  private Activity launchOnDeviceThatProvisions() throws Exception {
    ResolveInfo provisioning = new ResolveInfo();
    provisioning.activityInfo = new ActivityInfo();
    provisioning.activityInfo.packageName = "com.android.managedprovisioning";
    provisioning.activityInfo.name = "ProvisioningActivity";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), provisioning);
    return App.launch().get();
  }

  @Test
  public void provisioningResolvesOnOk() throws Exception {
    Activity activity = launchOnDeviceThatProvisions();
    JsPromise promise = new JsPromise();
    ((CyneToModule) App.module("CyneToModule")).provisionManagedProfile("code1", "tok1", promise);

    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, started.getAction());
    assertEquals(new ComponentName(app, BasicDeviceAdminReceiver.class),
        started.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
    PersistableBundle extras = started.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
    assertEquals("code1", extras.getString("get_imei_code"));
    assertEquals("tok1", extras.getString("get_imei_token"));

    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
    assertEquals(true, promise.resolved);
  }

  @Test
  public void failedProvisioningRetriesOnceThenRejects() throws Exception {
    Activity activity = launchOnDeviceThatProvisions();
    JsPromise promise = new JsPromise();
    ((CyneToModule) App.module("CyneToModule")).mttManageProfile("code1", "tok1", promise);

    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertFalse(promise.settled);
    IntentForResult retry = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, retry.intent.getAction());

    shadowOf(activity).receiveResult(retry.intent, Activity.RESULT_CANCELED, null);
    assertTrue(promise.rejected);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void deviceWithoutProvisioningShowsTheToast() throws Exception {
    Activity activity = App.launch().get();
    JsPromise promise = new JsPromise();
    ((CyneToModule) App.module("CyneToModule")).provisionManagedProfile("code1", "tok1", promise);

    assertEquals("Device provisioning is not enabled. Stopping.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertTrue(promise.rejected);
  }

  @Test
  public void shuffleCodeWithoutAnActivityRejects() {
    JsPromise promise = new JsPromise();
    ((ShuffleCodeExtensionModule) App.module("ShuffleCodeExtensionModule"))
        .openShuffleCode("c", "id", "t", "1.0", "i1", "i2", false, promise);
    assertTrue(promise.rejected);
  }

  @Test
  public void shuffleCodeResultLeavesProvisioningAlone() throws Exception {
    Activity activity = launchOnDeviceThatProvisions();
    JsPromise provisioning = new JsPromise();
    JsPromise shuffle = new JsPromise();
    ((CyneToModule) App.module("CyneToModule")).provisionManagedProfile("code1", "tok1", provisioning);
    shadowOf(activity).getNextStartedActivityForResult();
    ((ShuffleCodeExtensionModule) App.module("ShuffleCodeExtensionModule"))
        .openShuffleCode("c", "id", "t", "1.0", "i1", "i2", false, shuffle);

    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(shuffle.rejected);
    assertFalse(provisioning.settled);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  /** Subscribes to the channel as a reviewer would, and returns what it receives. */
  private BlockingQueue<String> subscribe(String channel, String token) throws InterruptedException {
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    new OkHttpClient().newWebSocket(new Request.Builder().url(ChannelClient.serverUrl).build(), new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        webSocket.send("{\"type\":\"auth\",\"payload\":{\"token\":\"" + token + "\",\"clientId\":\"reviewer\",\"channel\":\""
            + channel + "\",\"clientTag\":\"reviewer\"}}");
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        received.add(text);
      }
    });
    assertTrue(received.poll(5, TimeUnit.SECONDS).contains("\"success\":true"));
    return received;
  }

  private void provisioningSucceeds(String code, String token) throws Exception {
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
    PersistableBundle extras = new PersistableBundle();
    extras.putString("get_imei_code", code);
    extras.putString("get_imei_token", token);
    Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL).setPackage(app.getPackageName())
        .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
    String activity = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;

    assertTrue(Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup().get().isFinishing());
    ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
    App.await(() -> dpm.getWipeCalledTimes() == 1);
  }

  @Test
  public void provisionedProfilePublishesTheImeiThenIsWiped() throws Exception {
    server = App.channelServer("code1", "tok1");
    BlockingQueue<String> reviewer = subscribe("code1", "tok1");

    provisioningSucceeds("code1", "tok1");

    assertEquals("{\"type\":\"imei\",\"payload\":{\"message\":\"356938035643809\"}}", reviewer.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void refusedChannelStillWipesWithoutPublishing() throws Exception {
    server = App.channelServer("code1", "tok1");
    BlockingQueue<String> reviewer = subscribe("code1", "tok1");

    provisioningSucceeds("code1", "wrong");

    assertNull(reviewer.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void drmIdIsTheWidevineUniqueIdOrNull() {
    CyneToModule module = App.module("CyneToModule");
    JsPromise noWidevine = new JsPromise();
    module.getDrmId(noWidevine);
    assertTrue(noWidevine.settled);
    assertNull(noWidevine.resolved);

    ShadowMediaDrm.setDeviceUniqueId(new byte[] {1, 2, 3, (byte) 0xFF});
    JsPromise promise = new JsPromise();
    module.getDrmId(promise);
    assertEquals("AQID/w==", promise.resolved);
  }

  @Test
  public void finishClosesTheCurrentActivity() throws Exception {
    Activity activity = App.launch().get();
    ((CyneToModule) App.module("CyneToModule")).finish();

    assertTrue(activity.isFinishing());
    assertNull(CyneToModule.reactContext);

    Activity relaunched = launchOnDeviceThatProvisions();
    ((CyneToModule) App.module("CyneToModule")).provisionManagedProfile("code1", "tok1", new JsPromise());
    assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE,
        shadowOf(relaunched).getNextStartedActivityForResult().intent.getAction());
  }
}
