package com.cyneto;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;


/**
 * Starts managed-profile provisioning for JavaScript and settles the held promise from
 * onActivityResult.
 */
public class CyneToModule extends ReactContextBaseJavaModule implements ActivityEventListener {
  /**
   * Request code that marks the provisioning result in onActivityResult.
   */
  private static final int REQUEST_PROVISION_MANAGED_PROFILE = 1;

  private Promise workProfilePromise;
  private String mCode;
  private String mToken;

  public static final String REACT_CLASS = "CyneToModule";
  private String TAG = "MTT_LOCAL_EXTENSION_MODULE";
 /**
  * Counts failed provisioning results, and startWorkProfile resets it to zero.
  */
 private int provisioningFailures = 0;
  public static ReactApplicationContext reactContext;

  CyneToModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
    reactContext.addActivityEventListener(this);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
 
  @Override
  public void onNewIntent(Intent intent) {

  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
    if (requestCode == REQUEST_PROVISION_MANAGED_PROFILE) {
      if (resultCode == Activity.RESULT_OK) {
        workProfilePromise.resolve(true);
      } else {
        // retry provisioning once before rejecting
        if (provisioningFailures == 0) {
          startWorkProfile(getCurrentActivity());
        } else {
          workProfilePromise.reject("","");
        }
        // The increment runs after startWorkProfile has reset the counter. On the first failure it
        // goes 0, then 0, then 1, so the second failure rejects.
        provisioningFailures++;
      }
      return;
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void startWorkProfile(Activity activity) {
    provisioningFailures = 0;
    // The admin component and a bundle holding the code and token are handed to the provisioning
    // flow as admin extras.
    Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
    intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
        new ComponentName(activity, BasicDeviceAdminReceiver.class.getName()));
     PersistableBundle adminExtras = new PersistableBundle();
    adminExtras.putString("get_imei_code", mCode);
    adminExtras.putString("get_imei_token", mToken);

    intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
        adminExtras);
    // If no activity handles provisioning, a toast is shown and the promise is rejected.
    if (intent.resolveActivity(activity.getPackageManager()) != null) {
      activity.startActivityForResult(intent, REQUEST_PROVISION_MANAGED_PROFILE);
    } else {
      // Notify users the device doesn't support work profile.
      Toast.makeText(activity, "Device provisioning is not enabled. Stopping.",
          Toast.LENGTH_SHORT).show();
      workProfilePromise.reject("","");
    }
  }

  @ReactMethod
  public void provisionManagedProfile (String code,String token,Promise promise) {
    Activity currentActivity = getCurrentActivity();
    // Without an activity the call rejects the promise and returns.
    if (currentActivity== null) {
      promise.reject("","");
      return;
    }
    // Only one promise is held, so a second call before the result replaces the first.
    workProfilePromise = promise;
        mCode = code;
        mToken = token;
    startWorkProfile(currentActivity);
  }

  @ReactMethod
  public void getDrmId(Promise promise){
      if (promise != null){
          promise.resolve(DeviceIdHelper.getDeviceUniqueId());
      }
  }

  /**
   * Behaves the same as provisionManagedProfile.
   */
  @ReactMethod
  public void mttManageProfile (String code,String token,Promise promise) {
    Activity currentActivity = getCurrentActivity();
    if (currentActivity== null) {
      promise.reject("","");
      return;
    }
    workProfilePromise = promise;
        mCode = code;
        mToken = token;
    startWorkProfile(currentActivity);
  }

 /**
  * Clears the shared static context, then closes the current activity. Nothing happens without an
  * activity.
  */
 @ReactMethod
  public void finish() {
     Activity currentActivity = getCurrentActivity();
     if(currentActivity != null){
         reactContext = null;
         currentActivity.finish();
     }
  }
  
}
