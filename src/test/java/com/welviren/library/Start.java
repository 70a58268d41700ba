package com.welviren.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric is this app's device. Does the host's part of starting the app from the
 * launcher on a fresh device, and prints what the app shows and what it asked of the device.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Unlike the tests, no Device.reset: the device is as Robolectric makes it.
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the app's content providers when its process starts
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".androidx-startup").close();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Robolectric records startService without creating the service, so it is built here from
        // the recorded intent.
        ServiceController<InstallerService> service =
                Robolectric.buildService(InstallerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Runs what the activity and service posted before anything is printed; unlike
        // Device.idle, with no bound on tasks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Screen of " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.findViewById(android.R.id.content), "  ");
        // Prints null when the app started no activity.
        System.out.println("Started activity: " + shadowOf(app).getNextStartedActivity());
        // Throws NullPointerException if the service never called startForeground.
        System.out.println("Foreground notification on " + shadowOf(service.get()).getLastForegroundNotification().getChannelId()
                + ": " + shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("TwinPollingTask").get()) {
            System.out.println("Scheduled TwinPollingTask: " + work.getState() + " " + work.getTags());
        }
    }

    private static void print(View view, String indent) {
        // Views with NO_ID print without a name; getResourceEntryName throws for an id that isn't
        // a resource.
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
