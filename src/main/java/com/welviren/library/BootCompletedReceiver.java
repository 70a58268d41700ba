package com.welviren.library;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class BootCompletedReceiver extends BroadcastReceiver {

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private Handler handler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = new ComponentName(context, MyDeviceAdminReceiver.class);

            // Check for admin privileges
            checkAdminPrivileges(context);
        }
    }

    private void checkAdminPrivileges(Context context) {
        // Check for the admin privileges
        if (!devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
            // If not admin, poll until it is set
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAdminPrivileges(context);
                }
            }, 1000); // Poll every second
        } else {
            // Continue with the app flow once admin is set
            continueAppExecution(context);
        }
    }

    private void continueAppExecution(Context context) {
        // Launch the main activity once the app is device owner
        Intent launchAppIntent = new Intent(context, MainActivity.class);
        launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchAppIntent);
    }
}
