/*
 * Reacts to the app being enabled as a device administrator: one second later it checks whether
 * the app is device owner and, if so, sets the shared Globals.isDeviceOwner flag and opens the
 * main activity.
 */
package com.welviren.library;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
    private DevicePolicyManager devicePolicyManager;

    @Override
    public void onEnabled(Context context, Intent intent) {
        // After a short delay, open the main screen if this app has become device owner
        new Handler().postDelayed(() -> {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                Globals.isDeviceOwner = true;
                Intent launchIntent = new Intent(context, MainActivity.class);
                // The new-task flag is needed because a receiver's context is not an activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        }, 1000);
    }
}
