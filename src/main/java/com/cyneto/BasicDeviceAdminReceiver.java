package com.cyneto;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Device admin component named in the managed-profile provisioning intent.
 */
public class BasicDeviceAdminReceiver extends DeviceAdminReceiver {

    public BasicDeviceAdminReceiver() {
    }

    public static ComponentName getComponentName(Context context) {
        // Only the package name is taken from the context.
        return new ComponentName(context.getApplicationContext(), BasicDeviceAdminReceiver.class);
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
  
    }

    
}
