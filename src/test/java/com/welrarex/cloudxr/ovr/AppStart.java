/*
 * Keeps the app running under Robolectric in an endless loop instead of checking anything. It sets
 * up MActivity, then every 100 ms it drains the main looper, builds each activity the app has
 * asked to start with that activity's intent, and destroys and drops any activity that is
 * finishing.
 */
package com.welrarex.cloudxr.ovr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.*;

/** The start, not a test (mvn -q test -Dtest=AppStart): runs the app's activities as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Turns System.exit into an exception: MainActivity's exit ends that activity alone. */
    static class NoExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // The message carries the status; AppTest checks for "System.exit(0)".
            throw new SecurityException("System.exit(" + status + ")");
        }

        /**
         * Left empty so that every other permission check passes once this manager is installed.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        System.setSecurityManager(new NoExit());
        List<ActivityController<?>> running = new ArrayList<>(List.of(Robolectric.buildActivity(MActivity.class).setup()));
        while (true) {
            // Idling runs the runnables posted to the main thread, such as Router's runOnUiThread
            // calls, which is how new activity starts get requested.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // The intent names the activity class. setup() takes it through create, start and
                // resume with that intent, as a real launch would.
                running.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
            }
            // A finishing activity is destroyed once and removed, because destroyed() returns true
            // even when onDestroy exits.
            running.removeIf(controller -> controller.get().isFinishing() && destroyed(controller));
            Thread.sleep(100);
        }
    }

    private static boolean destroyed(ActivityController<?> controller) {
        try {
            controller.destroy();
        } catch (SecurityException e) {
            System.out.println(e.getMessage());
        }
        return true;
    }
}
