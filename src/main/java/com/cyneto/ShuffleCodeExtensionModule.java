/*
 * React Native module whose openShuffleCode starts ShuffleCodeActivity for a result, with its
 * arguments as intent extras. It registers itself for activity results, so onActivityResult
 * settles the stored promise: true on RESULT_OK, and a rejection for any other result under the
 * same request code. The module holds only one promise at a time.
 */
package com.cyneto;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ShuffleCodeExtensionModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * This request code matches the one used in onActivityResult, and differs from CyneToModule's
     * provisioning request code.
     */
    private static final int REQUEST_SHUFFLE_CODE = 2;

    private ReactApplicationContext reactContext;

    /**
     * Only the promise from the latest openShuffleCode call is kept; an earlier pending one can no
     * longer be settled here.
     */
    private Promise promise;

    ShuffleCodeExtensionModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        // Results from every activity reach this module, and onActivityResult filters them by
        // request code.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        // The module name that JavaScript uses to look it up.
        return "ShuffleCodeExtensionModule";
    }

    @ReactMethod
    public void openShuffleCode(String channel, String clientId, String token, String version, String instruction1, String instruction2, Boolean secondaryScreen, Promise promise) {
        // The promise is stored before the activity check. If there is no current activity, the
        // promise is rejected.
        this.promise = promise;

        Activity currentActivity = reactContext.getCurrentActivity();
        if (currentActivity == null) {
            // Rejects with an empty code and an empty message.
            promise.reject("", "");
            return;
        }

        Intent intent = new Intent(currentActivity, ShuffleCodeActivity.class);
        intent.putExtra("Channel", channel);
        intent.putExtra("ClientId", clientId);
        intent.putExtra("Token", token);
        intent.putExtra("Version", version);
        intent.putExtra("Instruction1", instruction1);
        intent.putExtra("Instruction2", instruction2);
        // A null value arrives as false, because getBooleanExtra returns its default for a null
        // entry.
        intent.putExtra("SecondaryScreen", secondaryScreen);

        currentActivity.startActivityForResult(intent, REQUEST_SHUFFLE_CODE);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHUFFLE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (promise != null) {
                    //success
                    promise.resolve(true);
                }
            } else {
                // ShuffleCodeActivity sets RESULT_OK only for a "reviewed" status, so leaving it
                // with back, or any other exit, rejects here.
                if (promise != null)
                    promise.reject("", "");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
